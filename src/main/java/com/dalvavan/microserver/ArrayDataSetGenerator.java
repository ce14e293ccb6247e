/*
 * Collects string arrays, each under a key, and renders the set as a component in two forms: UJML
 * text from toUJML and a UJBC byte image from toUJBC. add appends an entry, records the first
 * index seen for each key in mKeyHash and mUniqueKeys, and tracks the longest array. toUJBC builds
 * a fresh UJBCGenerator and calls its section writers in a fixed order. generateStrings must come
 * before generateCode, because the code looks up string table indices. generateCode must come
 * before generateExecute and generateStates, because they read the code offsets it records. The
 * convert helpers supply the byte encodings every section uses.
 */
package com.dalvavan.microserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ArrayDataSetGenerator {
	protected String mSignature;
	protected List<ArrayData> mArrayData;
	/**
	 * Maps each key to the position of the first entry added under it; a later entry with the same
	 * key leaves that position unchanged.
	 */
	protected Map<String, Integer> mKeyHash;
	/**
	 * Replaced by generateStrings with the string-to-index table that generateCode and
	 * generateStates read; it stays empty until toUJBC runs.
	 */
	protected Map<String, Integer> mStringTableHash;
	/**
	 * Keys in first-seen order, without duplicates; this order fixes both the key code blocks and
	 * the key transitions in the binary form.
	 */
	protected List<String> mUniqueKeys;
	protected UJBCGenerator mUjbc;
	protected UJMLGenerator mUjml;
	/**
	 * Length of the longest array passed to add; it sizes the elements variable in both output
	 * forms.
	 */
	protected int mMaxElementCount;

	public ArrayDataSetGenerator(String signature) {
		mSignature = signature;
		// The text generator is created once here, while toUJBC creates a new binary generator on
		// every call.
		mUjml = new UJMLGenerator(this);
		mArrayData = new ArrayList<ArrayData>();
		mKeyHash = new HashMap<String, Integer>();
		mStringTableHash = new HashMap<String, Integer>();
		mUniqueKeys = new ArrayList<String>();
		mMaxElementCount = 0;
	}
	
	/**
	 * Scans entries in insertion order and returns the array of the first entry whose key matches,
	 * or null when none does; the array returned is the one stored by add, not a copy.
	 */
	public String[] get(String key) {
		String[] elements = null;
		for (ArrayData each : mArrayData) {
			if (each.getKey().equals(key)) {
				elements = each.getElements(); 
				break;
			}
		}
		return elements;
	}
	
	/**
	 * Uses the entry's position, written in decimal, as its key: the third entry added gets index
	 * 2 and key "2". If the two-argument add already used that key, the earlier index is kept.
	 */
	public void add(String[] elements) {
		int count = elements.length;
		if (count > mMaxElementCount) {
			mMaxElementCount = count;
		}
		int index = mArrayData.size();
		String key = new Integer(index).toString();
		if (!mKeyHash.containsKey(key)) {
			mKeyHash.put(key, Integer.valueOf(index));
			mUniqueKeys.add(key);
		}
		ArrayData new_data = new ArrayData(index, key, elements);
		mArrayData.add(new_data);
	}

	/**
	 * The entry is appended even when the key already exists, so it gets its own index and index
	 * transition, but the key still resolves to the first index.
	 */
	public void add(String key, String[] elements) {
		int count = elements.length;
		if (count > mMaxElementCount) {
			mMaxElementCount = count;
		}
		int index = mArrayData.size();
		String s = key;
		if (!mKeyHash.containsKey(s)) {
			mKeyHash.put(s, Integer.valueOf(index));
			mUniqueKeys.add(s);
		}
		mArrayData.add(new ArrayData(index, s, elements));
	}
	
	/**
	 * A fresh generator per call keeps output and offsets from earlier calls out of this one;
	 * generateStrings also replaces mStringTableHash as a side effect.
	 */
	public byte[] toUJBC() throws IOException {
		mUjbc = new UJBCGenerator(this);
		mUjbc.generateFileHeader();
		mUjbc.beginComponent();
		mUjbc.generateStrings();
		mUjbc.generateCode();
		mUjbc.generateInterfaces();
		mUjbc.generateStateVariables();
		mUjbc.generateVariables();
		mUjbc.generateFunctions();
		mUjbc.generateExecute();
		mUjbc.generateStates();
		mUjbc.endComponent();
		mUjbc.generateFileFooter();
		return mUjbc.toBytes();
	}

	public String toUJML() throws IOException {
		return mUjml.toUJML();
	}
	
	// Length byte (1, 2 or 4) followed by the big-endian two's complement value
	protected byte[] convertSigned(int value) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Example: 200 does not fit one signed byte, so it becomes 02 00 C8; -1 becomes 01 FF, and
		// -200 becomes 02 FF 38.
		if (value >= 0) {
			if (value < 128) {
				os.write(1);
				os.write((byte)value);
			} else if (value < (1 << 15)) {
				os.write(2);
				os.write((byte)((value & 0xFF00) >> 8));
				os.write((byte)(value & 0x00FF));
			} else {
				os.write(4);
				os.write((byte)((value & 0xFF000000) >> 24));
				os.write((byte)((value & 0x00FF0000) >> 16));
				os.write((byte)((value & 0x0000FF00) >>  8));
				os.write((byte)((value & 0x000000FF) >>  0));
			}
		} else {
			// As int literals, 0xFFFFFF80 is -128 and 0xFFFF8000 is -32768, and 0x80000000 is
			// Integer.MIN_VALUE, so the last branch catches every remaining negative value.
			if (value >= 0xFFFFFF80) {
				os.write(1);
				os.write((byte)value);
			} else if (value >= 0xFFFF8000) {
				os.write(2);
				os.write((byte)((value & 0xFF00) >> 8));
				os.write((byte)(value & 0x00FF));
			} else if (value >= 0x80000000) {
				os.write(4);
				os.write((byte)((value & 0xFF000000) >> 24));
				os.write((byte)((value & 0x00FF0000) >> 16));
				os.write((byte)((value & 0x0000FF00) >>  8));
				os.write((byte)((value & 0x000000FF) >>  0));
			}
		}
		return os.toByteArray();
	}
	
	// 7-bit groups, most significant first; every group except the last has the high bit set
	protected byte[] convertUnsigned(int value) {
		// Picks one to four 7-bit groups according to the size of the value.
		int bytesNeed = 0;
		if (value < 0x80) {
			bytesNeed = 1;
		} else if (value < 0x4000) {
			bytesNeed = 2;
		} else if (value < 0x200000) {
			bytesNeed = 3;
		} else if (value < 0x10000000) {
			bytesNeed = 4;
		}

		ByteArrayOutputStream retval = new ByteArrayOutputStream();
		List<Integer> bytes = new ArrayList<Integer>(); 
		// Each pass takes the low seven bits and inserts them at the front, so the list ends up
		// most significant first. The high bit is set on every group after the first one taken,
		// which is every group but the last one written. Example: 300 gives 0x2C, then 0x02|0x80,
		// so the output is 82 2C.
		for (int i = 0; i < bytesNeed; i++) {
			byte byteHolder = (byte)(value & 0x7F);
			if (i > 0) {
				byteHolder |= 0x80;
			}
			bytes.add(0, Integer.valueOf(byteHolder));
			value = value >> 7;
		}
		Iterator<Integer> iter = bytes.iterator();
		while (iter.hasNext()) {
			retval.write(iter.next().byteValue());
		}
		return convertBytes(retval.toByteArray());
	}

	/**
	 * Writes the low 32 bits in big-endian order; the callers here pass int values widened to
	 * long. Example: 300 becomes 00 00 01 2C.
	 */
	protected byte[] convertLong(long value) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		bs.write((byte)((0xFF000000 & value) >> 24));
		bs.write((byte)((0xFF0000 & value) >> 16));
		bs.write((byte)((0xFF00 & value) >> 8));
		bs.write((byte)(0xFF & value));
		return bs.toByteArray();
	}

	/**
	 * Two bytes, high byte first.
	 */
	protected byte[] convertShort(short value) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		bs.write((byte)((0xFF00 & value) >> 8));
		bs.write((byte)(0xFF & value));
		return bs.toByteArray();
	}
	
	protected byte[] convertByte(byte b) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		bs.write(b);
		return bs.toByteArray();
	}
	
	protected byte[] convertBytes(byte[] bytes) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		bs.write(bytes, 0, bytes.length);
		return bs.toByteArray();
	}
	
	/**
	 * Prefixes the UTF-8 bytes with their count as two big-endian bytes, so the length counts
	 * bytes, not characters: "abc" gives 00 03 61 62 63.
	 */
	protected byte[] convertString(String str) throws IOException {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		byte[] octet = str.getBytes("UTF-8");
		bs.write((octet.length & 0xFF00) >> 8);
		bs.write(octet.length & 0xFF);
		bs.write(octet);
		return bs.toByteArray();
	}

	public String getSignature() {
		return mSignature;
	}
	
	/**
	 * Returns the live list, which the binary generator reads directly.
	 */
	public List<ArrayData> getArrayDataSet() {
		return mArrayData;
	}
	
	public Map<String, Integer> getStringTableHash() {
		return mStringTableHash;
	}
	
	public Map<String, Integer> getKeyHash() {
		return mKeyHash;
	}
	
	public List<String> getUniqueKeys() {
		return mUniqueKeys;
	}
	
	public int getMaxElementCount() {
		return mMaxElementCount;
	}
	
	/**
	 * Called by generateStrings to publish the table it built.
	 */
	public void setStringTableHash(Map<String, Integer> map) {
		mStringTableHash = map;
	}
	
	public void setUniqueKeys(List<String> keys) {
		mUniqueKeys = keys;
	}

	/**
	 * Shared parent of the two output generators, which gives both of them escapeXML.
	 */
	protected class BaseGenerator {
		protected String escapeXML(String val) {
			StringBuffer out = new StringBuffer();
			for (int i = 0; i < val.length(); i++) {
				char ch = val.charAt(i);
				if (ch == '&') {
					out.append("");
				} else if (ch == '<') {
					out.append("");
				} else if (ch == '>') {
					out.append("");
				} else if (ch == '"') {
					out.append("");
				} else {
					out.append(ch);
				}
			}
			return out.toString();
		}
	}
	
	/**
	 * One added array, with its position in mArrayData and its key; the array is held exactly as
	 * it was passed to add.
	 */
	protected class ArrayData {
		protected int mIndex;
		protected String mKey;
		protected String[] mElements;
		
		ArrayData(int index, String key, String[] elements) {
			mIndex = index;
			mKey = key;
			mElements = elements;
		}
		
		public int getIndex() {
			return mIndex;
		}
		
		public String getKey() {
			return mKey;
		}
		
		public String[] getElements() {
			return mElements;
		}
	}
	
	/**
	 * Writes the binary form section by section into mOutput. generateCode fills the offset fields
	 * and generateExecute and generateStates read them, so those two must run after it.
	 */
	protected class UJBCGenerator extends BaseGenerator {
		private ArrayDataSetGenerator mGenerator;
		private ByteArrayOutputStream mOutput;
		/**
		 * Absolute offsets, measured from the first byte after CODE_SIZE, which is the start of
		 * the default code block.
		 */
		protected int mCodeOffsetOfInitialScriptBlock;
		protected int mCodeOffsetOfArrayDataIndexCodeBlock;
		protected int mCodeOffsetOfArrayDataKeyCodeBlock;
		/**
		 * Start of each key's block relative to the key code block, beginning with 0; it ends with
		 * one more element than there are unique keys, the last being the block's total size.
		 */
		protected List<Integer> mArrayDataKeyCodeBlockOffsets;
		/**
		 * Start of each entry's block relative to the first index code block, one element per
		 * entry.
		 */
		protected List<Integer> mArrayDataIndexCodeBlockOffsets;
		
		UJBCGenerator(ArrayDataSetGenerator generator) {
			mGenerator = generator;
			mOutput = new ByteArrayOutputStream();
			mCodeOffsetOfArrayDataIndexCodeBlock = 0;
			mCodeOffsetOfArrayDataKeyCodeBlock = 0;
			mArrayDataKeyCodeBlockOffsets = new ArrayList<Integer>();
			mArrayDataIndexCodeBlockOffsets = new ArrayList<Integer>();
		}
		
		public byte[] toBytes() throws IOException {
			mOutput.flush();
			return mOutput.toByteArray();
		}
		
		/**
		 * After a reset, toBytes returns an empty array until more is written.
		 */
		public void close() throws IOException {
			mOutput.reset();
		}
		
		public void generateFileHeader() throws IOException {
			String signature = "";
			String copyright = "Copyright Example Vendor Inc.";
			mOutput.write(convertBytes(signature.getBytes("UTF-8")));
			mOutput.write(convertBytes(new byte[] { }));
			mOutput.write(convertString(copyright));
		}
		
		public void beginComponent() throws IOException {
			byte TAG = 0x0C;
			mOutput.write(TAG);
			mOutput.write(0);
			mOutput.write(1);
		}
		
		public void endComponent() throws IOException {
			byte END_OF_COMPONENT_TAG = 0x00;
			mOutput.write(convertByte(END_OF_COMPONENT_TAG));
		}

		/*
		 * STRINGS TAG 
		 * |  TAG NUMBER: 1[BYTE]
		 * |  STRING COUNT 
		 * |  strings 
		 * +--------------------------- 
		 */
		public void generateStrings() throws IOException {
			byte STRINGS_TAG = 0x0A;
			String[] STRINGS = { "uie_IArrayDataSet", "ArrayDataSet" };
			mOutput.write(STRINGS_TAG);
			
			String sig = mGenerator.getSignature();
			Map<String, Integer> string_table = new HashMap<String, Integer>();
			List<String> unique_keys = mGenerator.getUniqueKeys();
			List<ArrayData> array_data = mGenerator.getArrayDataSet();
			List<String> sorted_strings = new ArrayList<String>();
			
			// Indices 0 and 1 always belong to the interface and component names. Keys follow from
			// 2, then the signature, then each element string not seen before. Example: signature
			// "S" with arrays {"a","b"} and {"b","c"} added without keys gives "0"→2, "1"→3,
			// "S"→4, "a"→5, "b"→6, "c"→7 and a count of 8.
			string_table.put(STRINGS[0], Integer.valueOf(0));
			string_table.put(STRINGS[1], Integer.valueOf(1));
			sorted_strings.add(STRINGS[0]);
			sorted_strings.add(STRINGS[1]);
			int index = 0x02;
			Iterator<String> iter = unique_keys.iterator();
			while (iter.hasNext()) {
				String str = iter.next();
				if (!string_table.containsKey(str)) {
					string_table.put(str, Integer.valueOf(index));
					sorted_strings.add(str);
				}
				index++;
			}
			if (!string_table.containsKey(sig)) {
				string_table.put(sig, Integer.valueOf(index));
				sorted_strings.add(sig);
				index++;
			}
			Iterator<ArrayData> ad_iter = array_data.iterator();
			while (ad_iter.hasNext()) {
				ArrayData data = ad_iter.next();
				String[] elements = data.getElements();
				for (int i = 0; i < elements.length; i++) {
					String elem = elements[i];
					if (!string_table.containsKey(elem)) {
						string_table.put(elem, Integer.valueOf(index));
						sorted_strings.add(elem);
						index++;
					}
				}
			}
			// The count written is the final index. Strings are then written in insertion order,
			// so in the example above each string's position in the stream equals its table index.
			mOutput.write(convertUnsigned(index));
			iter = sorted_strings.iterator();
			while (iter.hasNext()) {
				mOutput.write(convertString(iter.next()));
			}
			// Publishes the table for generateCode and generateStates, which look up the keys, the
			// signature and the elements in it.
			mGenerator.setStringTableHash(string_table);
			mGenerator.setUniqueKeys(unique_keys);
		}

		/*
		 * CODE TAG
		 * |   TAG NUMBER     : 1[BYTE]
		 * |   CODE_SIZE      : unsigned variable length
		 * |       Default Code Block      : 1[BYTE] RET
		 * |       Functions Code Block
		 * |       Initial Script Code Block
		 * |       ArrayData Index Code Block
		 * |       ArrayData Key Code Block
		 * +---------------------------
		 */
		public void generateCode() throws IOException {
			byte CODE_TAG = 0x10;
			byte RET = 0x00;

			byte PUSH  = 0x01;
			byte PUSHB = 0x02;
			byte PUSHT = 0x03;

			byte LOADC  = 0x60;
			byte LOADCI = 0x70;

			byte STOREI = 0x48;
			byte STORES = 0x49;
			byte STOREB = 0x4A;
			
			// The default block is a single RET at code offset 0.
			ByteArrayOutputStream bytes_DefaultCodeBlock = new ByteArrayOutputStream();
			bytes_DefaultCodeBlock.write(convertByte(RET));
			
			Map<String, Integer> string_table = mGenerator.getStringTableHash();
			
			// Functions Code Block
			ByteArrayOutputStream bytes_Functions = new ByteArrayOutputStream();
			// The functions block concatenates FUNCTION_OPCODES in list order; its length shifts
			// every later offset.
			Iterator<byte[]> iter = FUNCTION_OPCODES.iterator(); 
			while (iter.hasNext()) {
				bytes_Functions.write(iter.next());
			}
			
			// Initial Script Code Block
			ByteArrayOutputStream bytes_InitialScriptBlock = new ByteArrayOutputStream();
			{
				// Constant indices below 0x100 fit LOADC's one-byte operand; larger ones are
				// pushed as four bytes and loaded with LOADCI. The lookup relies on
				// generateStrings having added the signature.
				int string_table_index = string_table.get(mGenerator.getSignature()).intValue();
				if (string_table_index < 0x100) { // LOADC
					bytes_InitialScriptBlock.write(convertByte(LOADC));
					bytes_InitialScriptBlock.write(convertByte((byte)string_table_index));
				} else { // LOADCI
					bytes_InitialScriptBlock.write(convertByte(PUSH));
					bytes_InitialScriptBlock.write(convertLong(string_table_index));
					bytes_InitialScriptBlock.write(convertByte(LOADCI));
				}
				bytes_InitialScriptBlock.write(convertByte(STORES));
				bytes_InitialScriptBlock.write(convertByte((byte)0x05));

				// PUSHB takes a signed byte, so counts from 128 up use PUSH with four bytes
				// instead. Example: 5 entries give 02 05, and 200 entries give 01 00 00 00 C8.
				int count = mGenerator.getArrayDataSet().size();
				if (count < 128) { // PUSHB
					bytes_InitialScriptBlock.write(convertByte(PUSHB));
					bytes_InitialScriptBlock.write(convertByte((byte)count));					
				} else { // PUSH
					bytes_InitialScriptBlock.write(convertByte(PUSH));
					bytes_InitialScriptBlock.write(convertLong(count));					
				}
				bytes_InitialScriptBlock.write(convertByte(STOREI));
				bytes_InitialScriptBlock.write(convertByte((byte)0x06));
				
				bytes_InitialScriptBlock.write(convertByte(RET));
			}
			
			// ArrayData Index Code Block
			List<ByteArrayOutputStream> bytes_ArrayDataIndexCodeBlocks = new ArrayList<ByteArrayOutputStream>();
			int offset = 0;
			// Builds one block per entry in entry order, so block i belongs to the entry at index
			// i. Like the UJML transition script, it stores the key, then the element count, then
			// each element, then a true flag.
			for (int array_data_index = 0; array_data_index < mArrayData.size(); array_data_index++) {
				ByteArrayOutputStream bytes_SingleArrayDataIndexCode = new ByteArrayOutputStream();
				{
					String key = mArrayData.get(array_data_index).getKey();
					/*
					 * LOADC(LOADCI) + <key> STORES <key> PUSHB(PUSH) + <size> +
					 * <code for elements>
					 */
					// key
					int string_table_index = mStringTableHash.get(key).intValue();
					// Example: a key with table index 2 gives 60 02 49 02.
					if (string_table_index < 0x100) { // LOADC
						byte[] bytes = { LOADC, (byte)string_table_index, STORES, 0x02 };
						bytes_SingleArrayDataIndexCode.write(convertBytes(bytes));
					} else { // LOADCI
						byte[] bytes = { LOADCI, STORES, 0x02 };
						bytes_SingleArrayDataIndexCode.write(convertByte(PUSH));
						bytes_SingleArrayDataIndexCode.write(convertLong(string_table_index));
						bytes_SingleArrayDataIndexCode.write(bytes);
					}
					
					// count of elements
					ArrayData array_data = mArrayData.get(array_data_index);
					int element_count = array_data.getElements().length;
					if (element_count < 128) { // PUSHB
						byte[] bytes = { PUSHB, (byte) element_count, STOREI, 0x03 };
						bytes_SingleArrayDataIndexCode.write(convertBytes(bytes));
					} else { // PUSH
						byte[] bytes = { STOREI, 0x03 };
						bytes_SingleArrayDataIndexCode.write(convertByte(PUSH));
						bytes_SingleArrayDataIndexCode.write(convertLong(element_count));
						bytes_SingleArrayDataIndexCode.write(bytes);
					}

					// elements code
					ByteArrayOutputStream bytes_for_elements = new ByteArrayOutputStream();
					// Each element loads its string constant, then pushes the element position and
					// 1 before STORES 0x04. Example: "b" (table index 6) at position 1 gives 60 06
					// 02 01 02 01 49 04.
					for (int element_index = 0; element_index < element_count; element_index++) {
						String str = array_data.getElements()[element_index];
						// Relies on generateStrings having put every element string into the
						// table.
						string_table_index = mStringTableHash.get(str).intValue();
						if (string_table_index < 0x100) { // LOADC
							byte[] bytes = {  LOADC, (byte)string_table_index };
							bytes_for_elements.write(convertBytes(bytes));
						} else { // PUSH, LOADCI
							bytes_for_elements.write(convertByte(PUSH));
							bytes_for_elements.write(convertLong(string_table_index));
							bytes_for_elements.write(convertByte(LOADCI));
						}
						if (element_index < 0x80) { // PUSHB
							byte[] bytes = { PUSHB, (byte)element_index, PUSHB, 0x01, STORES, 0x04 };
							bytes_for_elements.write(convertBytes(bytes));
						} else { // PUSH
							byte[] bytes = {                             PUSHB, 0x01, STORES, 0x04 };
							bytes_for_elements.write(convertByte(PUSH));
							bytes_for_elements.write(convertLong(element_index));
							bytes_for_elements.write(convertBytes(bytes));
						}
					}
					bytes_SingleArrayDataIndexCode.write(bytes_for_elements.toByteArray());
					
					// Ends the block the way the UJML transition ends: push true, store it as a
					// boolean, return.
					byte[] bytes = { PUSHT, STOREB, 0x07, RET };
					bytes_SingleArrayDataIndexCode.write(bytes);
				}
				// Records where this block starts before adding its length, so the offsets run 0,
				// len0, len0+len1 and so on.
				mArrayDataIndexCodeBlockOffsets.add(Integer.valueOf(offset));
				offset += bytes_SingleArrayDataIndexCode.toByteArray().length;
				bytes_ArrayDataIndexCodeBlocks.add(bytes_SingleArrayDataIndexCode);
			}
			
			// ArrayData Key Code Block
			ByteArrayOutputStream bytes_ArrayDataKeyCodeBlock = new ByteArrayOutputStream();
			{
				// Seeded with 0; after each key the running size is appended, so element i is
				// where key i's block starts.
				mArrayDataKeyCodeBlockOffsets.add(Integer.valueOf(0));

				Iterator<String> iter1 = mUniqueKeys.iterator();
				while (iter1.hasNext()) {
					String key = iter1.next();
					/*
					 * PUSHB(PUSH) + <array data index> STOREI RET
					 */
					int array_data_index = mKeyHash.get(key).intValue();
					if (array_data_index < 128) { // PUSHB
						byte[] bytes = {   PUSHB, (byte)array_data_index, STOREI, 0x00, RET };
						bytes_ArrayDataKeyCodeBlock.write(convertBytes(bytes));
					} else { // PUSH
						byte[] bytes = {                                  STOREI, 0x00, RET };
						bytes_ArrayDataKeyCodeBlock.write(convertByte(PUSH));
						bytes_ArrayDataKeyCodeBlock.write(convertLong(array_data_index));
						bytes_ArrayDataKeyCodeBlock.write(bytes);
					}
					mArrayDataKeyCodeBlockOffsets.add(Integer.valueOf(bytes_ArrayDataKeyCodeBlock.size()));
				}
			}

			// Sums block sizes in the same order the blocks are written below and records absolute
			// starts along the way. With an empty functions block, the initial script starts at 1,
			// right after the default RET.
			int opcodeDataLength = 0;
			opcodeDataLength += bytes_DefaultCodeBlock.size();
			opcodeDataLength += bytes_Functions.size();
			mCodeOffsetOfInitialScriptBlock = opcodeDataLength;
			opcodeDataLength += bytes_InitialScriptBlock.size();
			Iterator<ByteArrayOutputStream> bs_iter = bytes_ArrayDataIndexCodeBlocks.iterator();
			mCodeOffsetOfArrayDataIndexCodeBlock = opcodeDataLength;
			while (bs_iter.hasNext()) {
				opcodeDataLength += bs_iter.next().size();
			}
			mCodeOffsetOfArrayDataKeyCodeBlock = opcodeDataLength;
			opcodeDataLength += bytes_ArrayDataKeyCodeBlock.size();

			ByteArrayOutputStream state_code_blocks = new ByteArrayOutputStream();
			state_code_blocks.write(convertByte(CODE_TAG));
			// CODE_SIZE counts only the blocks, not the tag or the size bytes themselves.
			state_code_blocks.write(convertUnsigned(opcodeDataLength));
			state_code_blocks.write(bytes_DefaultCodeBlock.toByteArray());
			state_code_blocks.write(bytes_Functions.toByteArray());
			state_code_blocks.write(bytes_InitialScriptBlock.toByteArray());
			
			bs_iter = bytes_ArrayDataIndexCodeBlocks.iterator();
			while (bs_iter.hasNext()) {
				state_code_blocks.write(bs_iter.next().toByteArray());
			}
			state_code_blocks.write(bytes_ArrayDataKeyCodeBlock.toByteArray());
			
			mOutput.write(state_code_blocks.toByteArray());
		}

		/**
		 * Fixed section declaring one interface.
		 */
		public void generateInterfaces() throws IOException {
			byte INTERFACE_TAG = 0x0D;
			byte NUMBER_OF_INTERFACE = 1;
			byte[] bytes = {
					INTERFACE_TAG,
					NUMBER_OF_INTERFACE,
					0x00, 0x08,
					0x00
			};
			mOutput.write(convertBytes(bytes));
		}

		/*
		 * STATE VARIABLES TAG 
		 * |  TAG NUMBER: 1[BYTE]
		 * |  STATE VARIABLE COUNT: 1[BYTE] 
		 * +--------------------------- 
		 */
		public void generateStateVariables() throws IOException {
			// Two state variables, matching the two state-var elements of the UJML form.
			byte STATE_VARIABLES_TAG = 0x04;
			byte STATE_VARIABLE_COUNT = 2;
			
			mOutput.write(convertByte(STATE_VARIABLES_TAG));
			mOutput.write(convertUnsigned(STATE_VARIABLE_COUNT));
			
			mOutput.write(convertBytes(new byte[] { }));
		}
		
		/**
		 * Six variables, matching the six var elements of the UJML form, followed by the dimension
		 * of the elements array.
		 */
		public void generateVariables() throws IOException {
			byte VARIABLES_TAG = 0x05;
			byte VARIABLE_COUNT = 6;
			
			mOutput.write(convertByte(VARIABLES_TAG));
			mOutput.write(convertByte(VARIABLE_COUNT));
			
			mOutput.write(convertBytes(new byte[] { }));
			
			mOutput.write(convertBytes(new byte[] { }));
			
			// Dimension
			if (mGenerator.getMaxElementCount() < 128) {
				mOutput.write(convertByte((byte)mGenerator.getMaxElementCount()));
			} else {
				mOutput.write(convertUnsigned(mGenerator.getMaxElementCount()));
			}
			
			mOutput.write(new byte[] { });
		}
		
		/**
		 * Writes the descriptors after their count of 8, in the same order as FUNCTION_OPCODES and
		 * the UJML interface's function list.
		 */
		public void generateFunctions() throws IOException {
			byte FUNCTIONS_TAG = 0x06;
			List<byte[]> FUNCTIONS = new ArrayList<byte[]>() {
				{
					add(FUNCTION_GET_SIGNATURE);
					add(FUNCTION_GET_COUNT);
					add(FUNCTION_SELECT_BY_INDEX);
					add(FUNCTION_SELECT_BY_KEY);
					add(FUNCTION_GET_KEY);
					add(FUNCTION_GET_INDEX);
					add(FUNCTION_GET_ELEMENT_COUNT);
					add(FUNCTION_GET_ELEMENT_VALUE);
				}
			};
			mOutput.write(convertByte(FUNCTIONS_TAG));
			mOutput.write(convertUnsigned(FUNCTIONS.size()));
			Iterator<byte[]> iter = FUNCTIONS.iterator();
			while(iter.hasNext()) {
				mOutput.write(convertBytes(iter.next()));
			}
		}
		
		/**
		 * Points execution at the initial script block; mCodeOffsetOfInitialScriptBlock is only
		 * set once generateCode has run.
		 */
		public void generateExecute() throws IOException {
			byte EXECUTE_TAG = 0x08;
			mOutput.write(convertByte(EXECUTE_TAG));
			mOutput.write(convertUnsigned(mCodeOffsetOfInitialScriptBlock));
		}

		/*
		 * STATES TAG 
		 * |  TAG NUMBER: 1[BYTE] TRANSITION COUNT: unsigned variable length 
		 * +---------------------------
		 */
		public void generateStates() throws IOException {
			byte STATES_TAG = 0x09;
			byte TRANSITION_EXECUTE_TAG = 0x04;
			byte END_OF_STATE_MARKER = 0;
			
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			
			List<ArrayData> array_data_set = mGenerator.getArrayDataSet();

			// One transition per entry plus one per unique key; with no entries both lists are
			// empty and the whole section is left out.
			int size = array_data_set.size() + mGenerator.getUniqueKeys().size();
			if (size > 0) {
				mOutput.write(convertByte(STATES_TAG));
				mOutput.write(convertUnsigned(size));
			}
			// Entry transitions use state 0, the entry's index as a signed value and the absolute
			// code offset of its index block. Example: if index blocks start at absolute offset 20
			// with relative offsets 0 and 30, the second transition points at 50.
			int offset = mCodeOffsetOfArrayDataIndexCodeBlock;
			int array_data_index = 0;
			while (array_data_index < array_data_set.size()) {
				mOutput.write(convertUnsigned(0));
				mOutput.write(convertSigned(array_data_index));
				mOutput.write(convertByte(TRANSITION_EXECUTE_TAG));
				mOutput.write(convertUnsigned(0));
				mOutput.write(convertUnsigned(0));
				mOutput.write(convertUnsigned(offset + mArrayDataIndexCodeBlockOffsets.get(array_data_index).intValue()));
				mOutput.write(convertByte(END_OF_STATE_MARKER));
				array_data_index++;
			}
			
			// Key transitions use state 1, the key's string table index as the value and its key
			// block's offset. index walks mArrayDataKeyCodeBlockOffsets in the same mUniqueKeys
			// order generateCode used.
			offset = mCodeOffsetOfArrayDataKeyCodeBlock;
			int index = 0;
			Iterator<String> iter = mUniqueKeys.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				mOutput.write(convertUnsigned(1));
				mOutput.write(convertUnsigned(mStringTableHash.get(key).intValue()));
				mOutput.write(convertByte(TRANSITION_EXECUTE_TAG));
				mOutput.write(convertUnsigned(0));
				mOutput.write(convertUnsigned(0));
				mOutput.write(convertUnsigned(offset + mArrayDataKeyCodeBlockOffsets.get(index).intValue()));
				mOutput.write(convertByte(END_OF_STATE_MARKER));
				index++;
			}
		}

		public void generateFileFooter() throws IOException {
			byte END_OF_FILE = 0x00;
			mOutput.write(convertByte(END_OF_FILE));
		}

		final byte FUNCTION_OPCODE_GET_SIGNATURE[] = {};
		final byte FUNCTION_OPCODE_GET_COUNT[] = {};
		final byte FUNCTION_OPCODE_SELECT_BY_INDEX[] = {};
		final byte FUNCTION_OPCODE_SELECT_BY_KEY[] = {};
		final byte FUNCTION_OPCODE_GET_KEY[] = {};
		final byte FUNCTION_OPCODE_GET_INDEX[] = {};
		final byte FUNCTION_OPCODE_GET_ELEMENT_COUNT[] = {};
		final byte FUNCTION_OPCODE_GET_ELEMENT_VALUE[] = {};

		/**
		 * Field initializers run in textual order, so the arrays above must stay declared before
		 * this list; if they came after it, the list would hold nulls and generateCode's write
		 * would fail.
		 */
		final List<byte[]> FUNCTION_OPCODES = new ArrayList<byte[]>() {
			{
				add(FUNCTION_OPCODE_GET_SIGNATURE);
				add(FUNCTION_OPCODE_GET_COUNT);
				add(FUNCTION_OPCODE_SELECT_BY_INDEX);
				add(FUNCTION_OPCODE_SELECT_BY_KEY);
				add(FUNCTION_OPCODE_GET_KEY);
				add(FUNCTION_OPCODE_GET_INDEX);
				add(FUNCTION_OPCODE_GET_ELEMENT_COUNT);
				add(FUNCTION_OPCODE_GET_ELEMENT_VALUE);
			}
		};

		final byte FUNCTION_GET_SIGNATURE[] = {};
		final byte FUNCTION_GET_COUNT[] = {};
		final byte FUNCTION_SELECT_BY_INDEX[] = {};
		final byte FUNCTION_SELECT_BY_KEY[] = {};
		final byte FUNCTION_GET_KEY[] = {};
		final byte FUNCTION_GET_INDEX[] = {};
		final byte FUNCTION_GET_ELEMENT_COUNT[] = {};
		final byte FUNCTION_GET_ELEMENT_VALUE[] = {};
	}

	/**
	 * Builds the text form by string concatenation and reads the outer generator at call time, so
	 * it reflects every add made before toUJML is called.
	 */
	protected class UJMLGenerator extends BaseGenerator {
		private ArrayDataSetGenerator mGenerator;
		
		UJMLGenerator(ArrayDataSetGenerator generator) {
			mGenerator = generator;
		}
		
		public String toUJML() throws IOException {
			String ujml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
			ujml += "<!DOCTYPE ujml PUBLIC \"-//DALVAVAN//DTD UJML 2.1//EN\" \"http://www.dtd-vendor.example/dtd/ujml-2.1.dtd\" []>\n";
			ujml += "<ujml>\n";
			ujml += "  <interfaces>\n";
			ujml += "    <interface name=\"uie_IArrayDataSet\">\n";
			ujml += "      <functions>\n";
			ujml += "        <function name=\"get_signature\" type=\"string\"/>\n";
			ujml += "        <function name=\"get_count\" type=\"int\"/>\n";
			ujml += "        <function name=\"select_by_index\" type=\"boolean\">\n";
			ujml += "          <parameters>\n";
			ujml += "            <var name=\"index\" type=\"int\"/>\n";
			ujml += "          </parameters>\n";
			ujml += "        </function>\n";
			ujml += "        <function name=\"select_by_key\" type=\"boolean\">\n";
			ujml += "          <parameters>\n";
			ujml += "            <var name=\"key\" type=\"string\"/>\n";
			ujml += "          </parameters>\n";
			ujml += "        </function>\n";
			ujml += "        <function name=\"get_key\" type=\"string\"/>\n";
			ujml += "        <function name=\"get_index\" type=\"int\"/>\n";
			ujml += "        <function name=\"get_element_count\" type=\"int\"/>\n";
			ujml += "        <function name=\"get_element_value\" type=\"string\">\n";
			ujml += "          <parameters>\n";
			ujml += "            <var name=\"index\" type=\"int\"/>\n";
			ujml += "          </parameters>\n";
			ujml += "        </function>\n";
			ujml += "      </functions>\n";
			ujml += "    </interface>\n";
			ujml += "  </interfaces>\n";
			ujml += "  <component name=\"ArrayDataSet\">\n";
			ujml += "    <interfaces>\n";
			ujml += "      <interface name=\"uie_IArrayDataSet\" access=\"export\"/>\n";
			ujml += "    </interfaces>\n";
			ujml += "    <state-variables>\n";
			ujml += "      <state-var name=\"sArrayDataIndex\" type=\"int\" />\n";
			ujml += "      <state-var name=\"sArrayDataKey\"   type=\"string\" />\n";
			ujml += "    </state-variables>\n";
			ujml += "    <variables>\n";
			ujml += "      <var name=\"mKey\" type=\"string\" />\n";
			ujml += "      <var name=\"mElementCount\" type=\"int\" />\n";
			// The elements array is sized by the longest added array, so any entry fits.
			ujml += "      <var name=\"mElements\" type=\"string\" size=\"" + new Integer(mGenerator.getMaxElementCount()).toString() + "\" />\n";
			ujml += "      <var name=\"mSignature\" type=\"string\" />\n";
			ujml += "      <var name=\"mArrayDataCount\" type=\"int\" />\n";
			ujml += "      <var name=\"bArrayDataFound\" type=\"boolean\" />\n";
			ujml += "    </variables>\n";
			ujml += "    <functions>\n";
			ujml += "      <function name=\"uie_IArrayDataSet.get_signature\" type=\"string\" >\n";
			ujml += "        <return><eval>mSignature</eval></return>\n";
			ujml += "      </function>\n";
			ujml += "      <function name=\"uie_IArrayDataSet.get_count\" type=\"int\" >\n";
			ujml += "        <return><eval>mArrayDataCount</eval></return>\n";
			ujml += "      </function>\n";
			ujml += "      <function name=\"uie_IArrayDataSet.select_by_index\" type=\"boolean\" >\n";
			ujml += "        <parameters>\n";
			ujml += "          <var name=\"index\" type=\"int\"/>\n";
			ujml += "        </parameters>\n";
			ujml += "        <script>\n";
			// Resets the flag before assigning the state variable; only a matching transition
			// below sets it to true, so the return value reports whether that index exists.
			ujml += "          _clear_state( sArrayDataIndex );\n";
			ujml += "          bArrayDataFound = false;\n";
			ujml += "          sArrayDataIndex = index;\n";
			ujml += "        </script>\n";
			ujml += "        <return>\n";
			ujml += "          <eval>bArrayDataFound</eval>\n";
			ujml += "        </return>\n";
			ujml += "      </function>\n";
			ujml += "      <function name=\"uie_IArrayDataSet.select_by_key\" type=\"boolean\" >\n";
			ujml += "        <parameters>\n";
			ujml += "          <var name=\"key\" type=\"string\"/>\n";
			ujml += "        </parameters>\n";
			ujml += "        <script>\n";
			// A key transition only assigns sArrayDataIndex, so the element data comes from the
			// index transition it leads to.
			ujml += "          _clear_state( sArrayDataIndex );\n";
			ujml += "          _clear_state( sArrayDataKey );\n";
			ujml += "          bArrayDataFound = false;\n";
			ujml += "          sArrayDataKey = key;\n";
			ujml += "        </script>\n";
			ujml += "        <return>\n";
			ujml += "          <eval>bArrayDataFound</eval>\n";
			ujml += "        </return>\n";
			ujml += "      </function>\n";
			ujml += "      <function name=\"uie_IArrayDataSet.get_key\" type=\"string\" >\n";
			ujml += "        <return><eval>mKey</eval></return>\n";
			ujml += "      </function>\n";
			ujml += "      <function name=\"uie_IArrayDataSet.get_index\" type=\"int\" >\n";
			ujml += "        <return><eval>sArrayDataIndex</eval></return>\n";
			ujml += "      </function>\n";
			ujml += "      <function name=\"uie_IArrayDataSet.get_element_count\" type=\"int\" >\n";
			ujml += "        <return><eval>mElementCount</eval></return>\n";
			ujml += "      </function>\n";
			ujml += "      <function name=\"uie_IArrayDataSet.get_element_value\" type=\"string\" >\n";
			ujml += "        <parameters>\n";
			ujml += "          <var name=\"index\" type=\"int\"/>\n";
			ujml += "        </parameters>\n";
			ujml += "        <return>\n";
			ujml += "          <eval>mElements[index]</eval>\n";
			ujml += "        </return>\n";
			ujml += "      </function>\n";
			ujml += "    </functions>\n";
			ujml += "    <script>\n";
			ujml += "       mSignature = \"" + mGenerator.getSignature() + "\";\n";
			ujml += "       mArrayDataCount = " + mGenerator.getArrayDataSet().size() + ";\n";
			ujml += "    </script>\n";
			ujml += "    <states>\n";
			ujml += "      <state var=\"sArrayDataIndex\">\n";
			
			String state_ujml = "";
			// index counts up with the entries, so transition values equal entry positions,
			// matching the binary form's index transitions.
			int index = 0;
			Iterator<ArrayData> iter = mGenerator.getArrayDataSet().iterator();
			while (iter.hasNext()) {
				ArrayData data = iter.next();
				
				state_ujml += "        <transition value=\"" + index + "\">\n";
				state_ujml += "          <script>\n";
				state_ujml += "            mKey = \"" + escapeXML(data.getKey()) + "\";\n";
				state_ujml += "            mElementCount = " + data.getElements().length + ";\n";
				String element_ujml = "";
				for (int i = 0; i < data.getElements().length; i++) {
					String element = data.getElements()[i];
					element_ujml += "            mElements["+ i +"" + escapeXML(element) + "\";\n";
				}
				state_ujml += element_ujml;
				state_ujml += "            bArrayDataFound = true;\n";
				state_ujml += "          </script>\n";
				state_ujml += "        </transition>\n";
				index++;
			}
			ujml += state_ujml;

			ujml += "\n";
			ujml += "      </state>\n";
			ujml += "      <state var=\"sArrayDataKey\">\n";
			
			state_ujml = "";
			// One transition per unique key, assigning the first index stored for that key in the
			// key hash.
			Iterator<String> iter2 = mGenerator.getUniqueKeys().iterator();
			while (iter2.hasNext()) {
				String key = iter2.next();

				state_ujml += "        <transition value=\"" + escapeXML(key) + "\">\n";
				state_ujml += "          <script>\n";
				state_ujml += "            sArrayDataIndex = " + mGenerator.getKeyHash().get(key) + ";\n";
				state_ujml += "          </script>\n";
				state_ujml += "        </transition>\n";
			}
			ujml += state_ujml;
			ujml += "\n";
			ujml += "      </state>\n";
			
			ujml += "    </states>\n";
			ujml += "  </component>\n";
			ujml += "</ujml>\n";
			
			return ujml;
		}
	}
}
