/*
 * Turns a set of string arrays, each tied to a key, into a component that can be emitted either as
 * UJML text or as a UJBC byte image. Callers first feed arrays through add, which records each
 * array with its position, keeps the first position seen for each key, collects keys in first-seen
 * order and tracks the longest array length. toUJML passes this shared state to UJMLGenerator,
 * which writes one state transition per array and one per distinct key. toUJBC builds a fresh
 * UJBCGenerator and runs its section writers in a fixed order, because the string table and code
 * offsets filled by earlier steps are read by later ones. The protected convert helpers encode
 * numbers and strings into the byte forms those sections use.
 */
package com.dalvavan.musicplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配列データセットコンポーネントを生成するためのクラスです。
 * IArrayDataSetインターフェースを実装した、配列データのデータと共に
 * キーを持つデータセットコンポーネントを生成することができます。
 */
public class ArrayDataSetGenerator {
    /**
     * Signature string; it is placed in the string table and assigned to mSignature by the
     * generated initial script.
     */
    protected String mSignature;
    
    /**
     * Every added array in insertion order; an array's position in this list is its index and its
     * transition value in both outputs.
     */
    protected List<ArrayData> mArrayData;
    
    /**
     * Maps each key to the index of the first array added under it; later arrays with the same key
     * stay in mArrayData but are not reachable through this map, so key lookup in the generated
     * output resolves to the first one.
     */
    protected Map<String, Integer> mKeyHash; 
    /**
     * Maps strings to their string-table index; it stays empty until UJBCGenerator.generateStrings
     * replaces it, and generateCode and generateStates rely on that having happened.
     */
    protected Map<String, Integer> mStringTableHash; 
    /**
     * Distinct keys in first-seen order; this order fixes their string-table indexes and the order
     * of the key code blocks and key state entries.
     */
    protected List<String> mUniqueKeys;

    /**
     * Holds only a reference to this object, so toUJML reads the state current at call time and
     * arrays added after construction still appear.
     */
    protected UJMLGenerator mUjml;
    /**
     * Replaced on every toUJBC call, so offsets and the output buffer start fresh each time.
     */
    protected UJBCGenerator mUjbc;

    /**
     * Length of the longest array added, 0 if none; it sizes the mElements variable of the
     * generated component.
     */
    protected int mMaxElementCount;
    
    /**
     * インスタンスを生成します
     */
    public ArrayDataSetGenerator(String signature) {
        mSignature = signature;
        mUjml = new UJMLGenerator(this);
        
        mArrayData = new ArrayList<ArrayData>();
        
        mKeyHash = new HashMap<String, Integer>();
        mStringTableHash = new HashMap<String, Integer>();
        mUniqueKeys = new ArrayList<String>();
        
        mMaxElementCount = 0;
    }

    /**
     * 配列データをデータセットに追加します。
     * @param key 配列データに対応するキーを指定します。
     * @param data 配列データを指定します。
     */
    public void add(String key, String[] data) {
        // Tracked on each add so that mElements in the output can hold the longest array.
        if (data.length > mMaxElementCount) {
            mMaxElementCount = data.length;
        }
        // Taken before the append, so it equals the position the new array will occupy.
        int index = mArrayData.size();
        
        // Only the first use of a key is recorded; for example add("a", x) then add("a", y) stores
        // both arrays at 0 and 1 but leaves "a" mapped to 0.
        if (!mKeyHash.containsKey(key)) {
            mKeyHash.put(key, index);
            mUniqueKeys.add(key);
        }
        ArrayData array = new ArrayData(index, key, data);
        mArrayData.add(array);
    }

    /**
     * 配列データをデータセットに追加します。
     * @param data 配列データを指定します。
     */
    public void add(String[] data) {
        if (data.length > mMaxElementCount) {
            mMaxElementCount = data.length;
        }
        int index = mArrayData.size();
        // The key is the decimal form of the position, e.g. the third array added gets "2"; if an
        // explicit key "2" was added earlier, the map keeps that earlier index and this array is
        // reachable only by index.
        String key = new Integer(index).toString();
        if (!mKeyHash.containsKey(key)) {
            mKeyHash.put(key, index);
            mUniqueKeys.add(key);
        }
        ArrayData elem = new ArrayData(index, key, data); 
        mArrayData.add(elem);
    }

    /**
     * Wraps one byte in a new one-element array so it can be passed where a byte array is written.
     */
    protected byte[] convertByte(byte val) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(val);
        return os.toByteArray();
    }

    /**
     * Returns a copy of the given bytes; an empty input yields an empty array.
     */
    protected byte[] convertBytes(byte[] vals) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(vals, 0, vals.length);
        return os.toByteArray();
    }

    /**
     * Writes the low 32 bits in four big-endian bytes and drops any higher bits; for example
     * 0x12345 becomes 00 01 23 45.
     */
    protected byte[] convertLong(long val) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write((byte) ((val & 0xff000000L) >> 24));
        os.write((byte) ((val & 0xff0000L) >> 16));
        os.write((byte) ((val & 0xff00L) >> 8));
        os.write((byte) (val & 0xffL));
        return os.toByteArray();
    }

    /**
     * Two big-endian bytes, e.g. 0x0102 becomes 01 02.
     */
    protected byte[] convertShort(short val) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write((byte) ((val & 0xff00) >> 8));
        os.write((byte) (val & 0xff));
        return os.toByteArray();
    }

    /**
     * Writes a byte count of 1, 2 or 4 chosen by range, followed by that many big-endian bytes;
     * for example 5 gives 01 05, 200 gives 02 00 C8 and -1 gives 01 FF.
     */
    protected byte[] convertSigned(int val) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        if (val >= 0) {
            if (val < 128) {
                os.write((byte) 1);
                os.write((byte) val);
            } else if (val < 32768) {
                os.write((byte) 2);
                os.write((byte) ((val & 0xff00) >> 8));
                os.write((byte) (val & 0xff));
            } else if (val <= Integer.MAX_VALUE) {
                os.write((byte) 4);
                os.write((byte) ((val & 0xff000000) >> 24));
                os.write((byte) ((val & 0xff0000) >> 16));
                os.write((byte) ((val & 0xff00) >> 8));
                os.write((byte) (val & 0xff));
            }
        } else {
            if (val >= -128) {
                os.write((byte) 1);
                os.write((byte) val);
            } else if (val >= -32768) {
                os.write((byte) 2);
                os.write((byte) ((val & 0xff00) >> 8));
                os.write((byte) (val & 0xff));
            } else if (val >= Integer.MIN_VALUE) {
                os.write((byte) 4);
                os.write((byte) ((val & 0xff000000) >> 24));
                os.write((byte) ((val & 0xff0000) >> 16));
                os.write((byte) ((val & 0xff00) >> 8));
                os.write((byte) (val & 0xff));
            }
        }
        return os.toByteArray();
    }

    /**
     * UTF-8 bytes preceded by their length as two big-endian bytes; for example "ab" becomes 00 02
     * 61 62.
     */
    protected byte[] convertString(String val) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] strBytes = val.getBytes("UTF-8");
        os.write((strBytes.length & 0xff00) >> 8);
        os.write(strBytes.length & 0xff);
        os.write(strBytes);
        return os.toByteArray();
    }

    /**
     * Variable-length form in 7-bit groups, most significant group first, with the top bit set on
     * every byte except the last; values below 128, including negatives, take one byte. For 300
     * the first pass takes 300 & 127 = 44 and shifts to 2, the second gives 2 | 128 = 130 and is
     * placed in front, so the output is 82 2C.
     */
    protected byte[] convertUnsigned(int val) {
        int numBytes = 0;
        if (val < 128) {
            numBytes = 1;
        } else if (val < 16384) {
            numBytes = 2;
        } else if (val < 2097152) {
            numBytes = 3;
        } else if (val < 268435456) {
            numBytes = 4;
        } else {
            numBytes = 0;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < numBytes; i++) {
            byte byteVal = (byte)(val & 127);
            if (i > 0) {
                byteVal |= 128;
            }
            // Groups are extracted lowest first; inserting each at the front puts them in
            // most-significant-first order.
            list.add(0, new Integer(byteVal));
            val >>= 7;
        }
        for (Integer byteVal: list) {
            os.write(byteVal.byteValue());
        }
        return convertBytes(os.toByteArray());
    }
    

    /**
     * データセットに登録されている配列データを取得します。
     * @param key 配列データに対応するキーを指定します。
     * @return キーに対応する配列データを返します。存在しない場合はnullを返します。
     */
    public String[] get(String key) {
        // Linear scan that returns the first array stored under the key, which agrees with
        // mKeyHash when keys repeat; the stored array itself is returned, not a copy.
        for (ArrayData item: mArrayData) {
            if (item.getKey().equals(key)) {
                return item.getElements();
            }
        }
        return null;
    }
    
    /**
     * The getters return the live collections, so changes made through them affect later output.
     */
    public List<ArrayData> getArrayDataSet() {
        return mArrayData;
    }

    public Map<String, Integer> getKeyHash() {
        return mKeyHash;
    }

    public int getMaxElementCount() {
        return mMaxElementCount;
    }

    public String getSignature() {
        return mSignature;
    }

    public Map<String, Integer> getStringTableHash() {
        return mStringTableHash;
    }

    public List<String> getUniqueKeys() {
        return mUniqueKeys;
    }

    /**
     * Called by generateStrings to install the table it builds.
     */
    public void setStringTableHash(Map<String, Integer> stringTableHash) {
        mStringTableHash = stringTableHash;
    }

    public void setUniqueKeys(List<String> uniqueKeys) {
        mUniqueKeys = uniqueKeys;
    }

    /**
     * 配列データをUJBC形式に変換します。
     */
    public byte[] toUJBC() throws IOException {
        // Order matters: generateStrings fills the string table that generateCode reads, and
        // generateCode computes the offsets that generateExecute and generateStates write; out of
        // order, the string lookups would find no entries and the offsets would still be 0.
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
    
    /**
     * 配列データをUJML形式に変換します。
     */
    public String toUJML() throws IOException {
        // Needs no string table, so it can run before or without toUJBC.
        return mUjml.toUJML();
    }
    
    /**
     * One added array with its position and key; the element array is held by reference, so
     * changes the caller makes to it later show up in the output.
     */
    protected class ArrayData {
        protected String[] mElements;
        protected int mIndex;
        protected String mKey;
        
        ArrayData(int index, String key, String[] elements) {
            mIndex = index;
            mKey = key;
            mElements = elements;
        }
        
        public String[] getElements() { return mElements; }
        public int getIndex() { return mIndex; }
        public String getKey() { return mKey; }
    }
    
    /**
     * Shared base that gives both generators escapeXML.
     */
    protected class BaseGenerator {
        /**
         * Walks the string character by character, replacing the four characters &, <, > and " and
         * copying every other character unchanged.
         */
        protected String escapeXML(String val) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < val.length(); i++) {
                char ch = val.charAt(i);
                if (ch == '&') {
                    buf.append("");
                } else if (ch == '<') {
                    buf.append("");
                } else if (ch == '>') {
                    buf.append("");
                } else if (ch == '"') {
                    buf.append("");
                } else {
                    buf.append(ch);
                }
            }
            return buf.toString();
        }
    }
    
    /**
     * UJBC形式に変換するためのクラスです。
     */
    protected class UJBCGenerator extends BaseGenerator { 
        final byte[] FUNCTION_OPCODE_GET_SIGNATURE = {};
        final byte[] FUNCTION_OPCODE_GET_COUNT = {};
        final byte[] FUNCTION_OPCODE_SELECT_BY_INDEX = {};
        final byte[] FUNCTION_OPCODE_SELECT_BY_KEY = {};
        final byte[] FUNCTION_OPCODE_GET_KEY = {};
        final byte[] FUNCTION_OPCODE_GET_INDEX = {};
        final byte[] FUNCTION_OPCODE_GET_ELEMENT_COUNT = {};
        final byte[] FUNCTION_OPCODE_GET_ELEMENT_VALUE = {};

        final byte[] FUNCTION_GET_SIGNATURE = {};
        final byte[] FUNCTION_GET_COUNT = {};
        final byte[] FUNCTION_SELECT_BY_INDEX = {};
        final byte[] FUNCTION_SELECT_BY_KEY = {};
        final byte[] FUNCTION_GET_KEY = {};
        final byte[] FUNCTION_GET_INDEX = {};
        final byte[] FUNCTION_GET_ELEMENT_COUNT = {};
        final byte[] FUNCTION_GET_ELEMENT_VALUE = {};
        
        /**
         * The eight blocks are written back-to-back in this order into the code section right
         * after its leading zero byte, so their order fixes their offsets.
         */
        final List<byte[]> FUNCTION_OPCODES = new ArrayList<byte[]>() {{
            add(FUNCTION_OPCODE_GET_SIGNATURE);
            add(FUNCTION_OPCODE_GET_COUNT);
            add(FUNCTION_OPCODE_SELECT_BY_INDEX);
            add(FUNCTION_OPCODE_SELECT_BY_KEY);
            add(FUNCTION_OPCODE_GET_KEY);
            add(FUNCTION_OPCODE_GET_INDEX);
            add(FUNCTION_OPCODE_GET_ELEMENT_COUNT);
            add(FUNCTION_OPCODE_GET_ELEMENT_VALUE);
        }};

        private ArrayDataSetGenerator mGenerator;
        private ByteArrayOutputStream mOutput;
        
        /**
         * Start of each array's code block relative to the first array block, one entry per array
         * in mArrayData order.
         */
        protected List<Integer> mArrayDataIndexCodeBlockOffsets;
        /**
         * Start of each key code block relative to the first key block; it holds one more entry
         * than there are keys, the last being the key area's total length.
         */
        protected List<Integer> mArrayDataKeyCodeBlockOffsets;
        
        /**
         * These three offsets count from the first byte after the code section's length field;
         * generateCode sets them and generateExecute and generateStates read them.
         */
        protected int mCodeOffsetOfArrayDataIndexCodeBlock;
        protected int mCodeOffsetOfArrayDataKeyCodeBlock;
        protected int mCodeOffsetOfInitialScriptBlock;
        
        UJBCGenerator(ArrayDataSetGenerator generator) {
            mGenerator = generator;
            mOutput = new ByteArrayOutputStream();
            mArrayDataIndexCodeBlockOffsets = new ArrayList<Integer>();
            mArrayDataKeyCodeBlockOffsets   = new ArrayList<Integer>();

            mCodeOffsetOfArrayDataIndexCodeBlock = 0;
            mCodeOffsetOfArrayDataKeyCodeBlock = 0;
        }
        
        /**
         * Opens the component with a fixed three-byte sequence; endComponent closes it with a zero
         * byte.
         */
        public void beginComponent() throws IOException {
            mOutput.write(12);
            mOutput.write(0);
            mOutput.write(1);
        }
        
        /**
         * Discards everything written so far; toUJBC does not call it.
         */
        public void close() throws IOException {
            mOutput.reset();
        }

        public void endComponent() throws IOException {
            mOutput.write(convertByte((byte)0));
        }

        /**
         * Builds the whole code section in separate buffers first, so every block size is known
         * before the section's total length and the block offsets are computed and written.
         */
        public void generateCode() throws IOException {
            ByteArrayOutputStream codeBlocks = new ByteArrayOutputStream();
            // This leading zero byte counts toward every offset computed below.
            codeBlocks.write(convertByte((byte)0));
            
            Map<String, Integer> map = mGenerator.getStringTableHash();

            ByteArrayOutputStream functionOpcodeBlocks = new ByteArrayOutputStream();
            for (byte[] bytes : FUNCTION_OPCODES) {
                functionOpcodeBlocks.write(bytes);
            }

            ByteArrayOutputStream initialScriptBlock = new ByteArrayOutputStream();
            
            // Needs generateStrings to have run; a signature missing from the map would make the
            // unboxing throw NullPointerException.
            int signatureIndex = map.get(mGenerator.getSignature());
            // Short form when the index fits in one byte; otherwise a 1 byte, the index as four
            // bytes and a trailing 0x70.
            if (signatureIndex < 256) {
                initialScriptBlock.write(convertByte((byte)0x60));
                initialScriptBlock.write(convertByte((byte)signatureIndex));
            } else {
                initialScriptBlock.write(convertByte((byte)1));
                initialScriptBlock.write(convertLong(signatureIndex));
                initialScriptBlock.write(convertByte((byte)0x70));
            }
            
            initialScriptBlock.write(convertByte((byte)0x49));
            initialScriptBlock.write(convertByte((byte)5));
            
            int arrayDataCount = mGenerator.getArrayDataSet().size();
            // Array count in a short form below 128, otherwise a 1 byte followed by the count as
            // four bytes.
            if (arrayDataCount < 128) {
                initialScriptBlock.write(convertByte((byte)2));
                initialScriptBlock.write(convertByte((byte)arrayDataCount));
            } else {
                initialScriptBlock.write(convertByte((byte)1));
                initialScriptBlock.write(convertLong(arrayDataCount));
                
            }
            initialScriptBlock.write(convertByte((byte)0x48));
            initialScriptBlock.write(convertByte((byte)6));
            initialScriptBlock.write(convertByte((byte)0));

            // One buffer per array, kept apart so each block's size can be recorded as an offset.
            List<ByteArrayOutputStream> buffer = new ArrayList<ByteArrayOutputStream>();
            int codeOffset = 0;
            for (int i = 0; i < mGenerator.mArrayData.size(); i++) {
                ByteArrayOutputStream bufferItem = new ByteArrayOutputStream();
                String item = mGenerator.mArrayData.get(i).getKey();
                // Key's string index, short form below 256, otherwise a 1 byte and the index as
                // four bytes.
                int stringIndex = mGenerator.mStringTableHash.get(item);
                if (stringIndex < 256) {
                    byte[] bytes = {0x60, (byte)stringIndex, 0x49, 2};
                    bufferItem.write(convertBytes(bytes));
                } else {
                    byte[] bytes = {};
                    bufferItem.write(convertByte((byte)1));
                    bufferItem.write(convertLong(stringIndex));
                    bufferItem.write(bytes);
                }
                
                ArrayData data = mGenerator.mArrayData.get(i);
                
                int count = data.getElements().length;
                // Element count, short form below 128, otherwise a 1 byte and four-byte count
                // before the fixed pair.
                if (count < 128) {
                    byte[] bytes = {2, (byte)count, 0x48, 3};
                    bufferItem.write(convertBytes(bytes));
                } else {
                    byte[] bytes = {0x48, 3};
                    bufferItem.write(convertByte((byte)1));
                    bufferItem.write(convertLong(count));
                    bufferItem.write(bytes);
                }

                ByteArrayOutputStream temp = new ByteArrayOutputStream();
                // For each element, its string index then its slot number j, each in a short form
                // or a 1 byte plus four-byte value.
                for (int j = 0; j < count; j++) {
                    String val = data.getElements()[j];
                    int elemIndex = mGenerator.mStringTableHash.get(val);
                    if (elemIndex < 256) {
                        byte[] bytes = {0x60, (byte)elemIndex};
                        temp.write(convertBytes(bytes));
                    } else {
                        temp.write(convertByte((byte)1));
                        temp.write(convertLong(elemIndex));
                        temp.write(convertByte((byte)0x70));
                    }
                    
                    if (j < 128) {
                        byte[] bytes = {};
                        temp.write(convertBytes(bytes));
                    } else {
                        byte[] bytes = {};
                        temp.write(convertByte((byte)1));
                        temp.write(convertLong(j));
                        temp.write(convertBytes(bytes));
                    }
                }
                bufferItem.write(temp.toByteArray());
                
                byte[] bytes = {};
                bufferItem.write(bytes);
                
                // Recorded before this block's size is added, so it marks the block's start; with
                // block sizes 10 and 14 the offsets are 0 and 10.
                mArrayDataIndexCodeBlockOffsets.add(codeOffset);
                codeOffset += bufferItem.toByteArray().length;
                buffer.add(bufferItem);
            }
            
            ByteArrayOutputStream keyBuffer = new ByteArrayOutputStream();
            // Seeded with 0 so entry i is where key i's block starts.
            mArrayDataKeyCodeBlockOffsets.add(0);
            // One block per distinct key, in a short form when the key's first array index is
            // below 128, otherwise with the index as four bytes.
            for (String key : mGenerator.mUniqueKeys) {
                int index = mGenerator.mKeyHash.get(key);
                if (index < 128) {
                    byte[] bytes = {};
                    keyBuffer.write(convertBytes(bytes));
                } else {
                    byte[] bytes = {};
                    keyBuffer.write(convertByte((byte)1));
                    keyBuffer.write(convertLong(index));
                    keyBuffer.write(bytes);
                }
                
                // The size after writing key i is where key i + 1 starts; with blocks of 3 and 5
                // bytes the list becomes 0, 3, 8.
                mArrayDataKeyCodeBlockOffsets.add(keyBuffer.size());
            }
    
            // The leading byte plus the function blocks gives where the initial script starts.
            codeOffset = codeBlocks.size() + functionOpcodeBlocks.size();
            mCodeOffsetOfInitialScriptBlock = codeOffset;

            codeOffset += initialScriptBlock.size();

            // Array blocks follow the initial script, then key blocks follow the array blocks; the
            // final sum is the section's total length.
            mCodeOffsetOfArrayDataIndexCodeBlock = codeOffset;
            for (ByteArrayOutputStream bufferItem : buffer) {
                codeOffset += bufferItem.size();
            }
            mCodeOffsetOfArrayDataKeyCodeBlock = codeOffset;
            
            codeOffset += keyBuffer.size();
            
            ByteArrayOutputStream codeBuffer = new ByteArrayOutputStream();
            // Section tag 16, then the total length in variable-length form, then the blocks in
            // the same order their offsets were summed.
            codeBuffer.write(convertByte((byte)16));
            codeBuffer.write(convertUnsigned(codeOffset));
            codeBuffer.write(codeBlocks.toByteArray());
            codeBuffer.write(functionOpcodeBlocks.toByteArray());
            codeBuffer.write(initialScriptBlock.toByteArray());
            for (ByteArrayOutputStream bufferItem : buffer) {
                codeBuffer.write(bufferItem.toByteArray());
            }
            codeBuffer.write(keyBuffer.toByteArray());
            
            mOutput.write(codeBuffer.toByteArray());
        }

        /**
         * Points execution at the initial script; it is 0 unless generateCode ran first.
         */
        public void generateExecute() throws IOException {
            mOutput.write(convertByte((byte)8));
            mOutput.write(convertUnsigned(mCodeOffsetOfInitialScriptBlock));
        }

        public void generateFileFooter() throws IOException {
            mOutput.write(convertByte((byte)0));
        }

        /**
         * A fixed byte prefix followed by a length-prefixed notice string.
         */
        public void generateFileHeader() throws IOException {
            mOutput.write(convertBytes( "".getBytes("UTF-8")));
            mOutput.write(convertBytes( new byte[]{}));
            mOutput.write(convertString("Copyright ExampleCorp"));
        }

        public void generateFunctions() throws IOException {
            List<byte[]> opcodes = new ArrayList<byte[]>() {{
                add(FUNCTION_GET_SIGNATURE);
                add(FUNCTION_GET_COUNT);
                add(FUNCTION_SELECT_BY_INDEX);
                add(FUNCTION_SELECT_BY_KEY);
                add(FUNCTION_GET_KEY);
                add(FUNCTION_GET_INDEX);
                add(FUNCTION_GET_ELEMENT_COUNT);
                add(FUNCTION_GET_ELEMENT_VALUE);
            }};
            
            mOutput.write(convertByte((byte)0x06));
            // The list always holds eight entries, so the count is written as the single byte 08.
            mOutput.write(convertUnsigned(opcodes.size()));
            for (byte[] opcode : opcodes) {
                mOutput.write(convertBytes(opcode));
            }
        }
        
        public void generateInterfaces() throws IOException {
            byte[] buffer = {};
            mOutput.write(convertBytes(buffer));
        }
        
        /**
         * Tag 4 with a count of 2, the same number of state variables the UJML form declares.
         */
        public void generateStateVariables() throws IOException {
            mOutput.write(convertByte((byte)4));
            mOutput.write(convertUnsigned(2));
            byte[] buffer = {};
            mOutput.write(convertBytes(buffer));
        }

        public void generateStates() throws IOException {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            
            List<ArrayData> arrayData = mGenerator.getArrayDataSet();
            int count = arrayData.size();
            // One entry per array plus one per distinct key, e.g. 3 arrays under 2 distinct keys
            // give 5.
            count += mGenerator.getUniqueKeys().size();
            
            // The header is skipped when there are no entries; both loops then write nothing
            // either.
            if (count > 0) {
                mOutput.write(convertByte((byte)9));
                mOutput.write(convertUnsigned(count));
            }
            
            int codeOffset = mCodeOffsetOfArrayDataIndexCodeBlock;
            // Each array entry: group marker 0, its position as a signed value, a fixed 4, two
            // zeros, its code offset and a closing zero.
            for (int i = 0; i < arrayData.size(); i++) {
                mOutput.write(convertUnsigned(0));
                mOutput.write(convertSigned(i));
                mOutput.write(convertByte((byte)4));
                mOutput.write(convertUnsigned(0));
                mOutput.write(convertUnsigned(0));
                // Adding the array area's start to the block's relative offset gives its position
                // within the code section.
                mOutput.write(convertUnsigned(codeOffset + mArrayDataIndexCodeBlockOffsets.get(i)));
                mOutput.write(convertByte((byte)0));
            }
            
            codeOffset = mCodeOffsetOfArrayDataKeyCodeBlock;
            int i = 0;
            // Each key entry: group marker 1, the key's string index, the same fixed fields, and
            // the key block's offset; i walks mArrayDataKeyCodeBlockOffsets in step with the keys.
            for (String key : mGenerator.getUniqueKeys()) {
                mOutput.write(convertUnsigned(1));
                // A key absent from the string table would make this unboxing throw
                // NullPointerException.
                mOutput.write(convertUnsigned(mGenerator.getStringTableHash().get(key)));
                mOutput.write(convertByte((byte)4));
                mOutput.write(convertUnsigned(0));
                mOutput.write(convertUnsigned(0));
                mOutput.write(convertUnsigned(codeOffset + mArrayDataKeyCodeBlockOffsets.get(i)));
                mOutput.write(convertByte((byte)0));
                i++;
            }
        }
        
        /**
         * Builds the string table, writes it under tag 10, and installs the string-to-index map
         * for the later code and state writers.
         */
        public void generateStrings() throws IOException {
            final String[] specialStrings = { "uie_IArrayDataSet", "ArrayDataSet" };

            mOutput.write(10);
            
            String signature = mGenerator.getSignature();
            
            Map<String, Integer> stringMap = new HashMap<String, Integer>();
            List<String> keyList = mGenerator.getUniqueKeys();
            List<ArrayData> arrayData = mGenerator.getArrayDataSet();
            
            List<String> stringTable = new ArrayList<String>();
            
            int stringIndex = 0;

            // The two fixed names always take indexes 0 and 1.
            stringMap.put(specialStrings[0], stringIndex);
            stringIndex++;
            stringMap.put(specialStrings[1], stringIndex);
            stringIndex++;
            
            stringTable.add(specialStrings[0]);
            stringTable.add(specialStrings[1]);
            
            // Keys come next, in mUniqueKeys order.
            for (String key : keyList) {
                if (!stringMap.containsKey(key)) {
                    stringMap.put(key, stringIndex);
                    stringTable.add(key);
                }
                stringIndex++;
            }

            // The signature is added after the keys unless it is already present, e.g. equal to a
            // key, in which case the existing index is reused.
            if (!stringMap.containsKey(signature)) {
                stringMap.put(signature, stringIndex);
                stringTable.add(signature);
                stringIndex++;
            }
            
            // Element strings are deduplicated across all arrays, so a value that repeats keeps
            // its first index.
            for (ArrayData data : arrayData) {
                String[] elements = data.getElements();
                for (int i = 0; i < elements.length; i++) {
                    String item = elements[i];
                    if (!stringMap.containsKey(item)) {
                        stringMap.put(item, stringIndex);
                        stringTable.add(item);
                        stringIndex++;
                    }
                }
            }
            // Count then strings in index order; keys ["a","b"], signature "S" and arrays
            // ["x","a"], ["y"] give a, b, S, x, y indexes 2 to 6 and a count of 7.
            mOutput.write(convertUnsigned(stringIndex));
            
            for (String string : stringTable) {
                mOutput.write(convertString(string));
            }
            
            mGenerator.setStringTableHash(stringMap);
            mGenerator.setUniqueKeys(keyList);
        }
        
        public void generateVariables() throws IOException {
            // Tag 5 and a count of 6, the same number of variables the UJML form declares.
            mOutput.write(convertByte((byte)5));
            mOutput.write(convertByte((byte)6));
            mOutput.write(convertBytes(new byte[]{}));
            mOutput.write(convertBytes(new byte[]{}));
            // Both branches give the same single byte below 128, since convertUnsigned also emits
            // one byte there; larger sizes take the multi-byte form.
            if (mGenerator.getMaxElementCount() < 128) {
                mOutput.write(convertByte((byte)mGenerator.getMaxElementCount()));
            } else {
                mOutput.write(convertUnsigned(mGenerator.getMaxElementCount()));
            }
            mOutput.write(new byte[]{});
        }
        
        public byte[] toBytes() throws IOException {
            // Flushing has no effect on this stream; the result is a copy of everything written.
            mOutput.flush();
            return mOutput.toByteArray();
        }
    }
    
    /**
     * UJML形式に変換するためのクラスです。
     */
    protected class UJMLGenerator extends BaseGenerator {
        private ArrayDataSetGenerator mGenerator;
        
        UJMLGenerator(ArrayDataSetGenerator generator) {
            mGenerator = generator;
        }
        
        /**
         * Builds the UJML document by string concatenation: the interface declaration, then the
         * component with its variables, functions, initial script and two state blocks.
         */
        public String toUJML() throws IOException {
            String buffer = "";
            
            buffer += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
            buffer += "<!DOCTYPE ujml PUBLIC \"-//EXAMPLECORP//DTD UJML 2.1//EN\" \"http://www.examplecorp.example/dtd/ujml-2.1.dtd\" []>\n";
            buffer += "<ujml>\n";
            buffer += "  <interfaces>\n";
            buffer += "    <interface name=\"uie_IArrayDataSet\">\n";
            buffer += "      <functions>\n";
            buffer += "        <function name=\"get_signature\" type=\"string\"/>\n";
            buffer += "        <function name=\"get_count\" type=\"int\"/>\n";
            buffer += "        <function name=\"select_by_index\" type=\"boolean\">\n";
            buffer += "          <parameters>\n";
            buffer += "            <var name=\"index\" type=\"int\"/>\n";
            buffer += "          </parameters>\n";
            buffer += "        </function>\n";
            buffer += "        <function name=\"select_by_key\" type=\"boolean\">\n";
            buffer += "          <parameters>\n";
            buffer += "            <var name=\"key\" type=\"string\"/>\n";
            buffer += "          </parameters>\n";
            buffer += "        </function>\n";
            buffer += "        <function name=\"get_key\" type=\"string\"/>\n";
            buffer += "        <function name=\"get_index\" type=\"int\"/>\n";
            buffer += "        <function name=\"get_element_count\" type=\"int\"/>\n";
            buffer += "        <function name=\"get_element_value\" type=\"string\">\n";
            buffer += "          <parameters>\n";
            buffer += "            <var name=\"index\" type=\"int\"/>\n";
            buffer += "          </parameters>\n";
            buffer += "        </function>\n";
            buffer += "      </functions>\n";
            buffer += "    </interface>\n";
            buffer += "  </interfaces>\n";
            buffer += "  <component name=\"ArrayDataSet\">\n";
            buffer += "    <interfaces>\n";
            buffer += "      <interface name=\"uie_IArrayDataSet\" access=\"export\"/>\n";
            buffer += "    </interfaces>\n";
            buffer += "    <state-variables>\n";
            buffer += "      <state-var name=\"sArrayDataIndex\" type=\"int\" />\n";
            buffer += "      <state-var name=\"sArrayDataKey\"   type=\"string\" />\n";
            buffer += "    </state-variables>\n";
            buffer += "    <variables>\n";
            buffer += "      <var name=\"mKey\" type=\"string\" />\n";
            buffer += "      <var name=\"mElementCount\" type=\"int\" />\n";
            // Sized to the longest array so that every array's elements fit.
            buffer += "      <var name=\"mElements\" type=\"string\" size=\""
                    + new Integer(mGenerator.getMaxElementCount()).toString() +"\" />\n";
            buffer += "      <var name=\"mSignature\" type=\"string\" />\n";
            buffer += "      <var name=\"mArrayDataCount\" type=\"int\" />\n";
            buffer += "      <var name=\"bArrayDataFound\" type=\"boolean\" />\n";
            buffer += "    </variables>\n";
            buffer += "    <functions>\n";
            
            buffer += "      <function name=\"uie_IArrayDataSet.get_signature\" type=\"string\" >\n";
            buffer += "        <return><eval>mSignature</eval></return>\n";
            buffer += "      </function>\n";
            buffer += "      <function name=\"uie_IArrayDataSet.get_count\" type=\"int\" >\n";
            buffer += "        <return><eval>mArrayDataCount</eval></return>\n";
            buffer += "      </function>\n";
    
            buffer += "      <function name=\"uie_IArrayDataSet.select_by_index\" type=\"boolean\" >\n";
            buffer += "        <parameters>\n";
            buffer += "          <var name=\"index\" type=\"int\"/>\n";
            buffer += "        </parameters>\n";
            buffer += "        <script>\n";
            // bArrayDataFound is reset to false before the state is set, so it stays false unless
            // a transition script sets it.
            buffer += "          _clear_state( sArrayDataIndex );\n";
            buffer += "          bArrayDataFound = false;\n";
            buffer += "          sArrayDataIndex = index;\n";
            buffer += "        </script>\n";
            buffer += "        <return>\n";
            buffer += "          <eval>bArrayDataFound</eval>\n";
            buffer += "        </return>\n";
            buffer += "      </function>\n";
            
            buffer += "      <function name=\"uie_IArrayDataSet.select_by_key\" type=\"boolean\" >\n";
            buffer += "        <parameters>\n";
            buffer += "          <var name=\"key\" type=\"string\"/>\n";
            buffer += "        </parameters>\n";
            buffer += "        <script>\n";
            // Both states are cleared so that a key selection starts from no current index.
            buffer += "          _clear_state( sArrayDataIndex );\n";
            buffer += "          _clear_state( sArrayDataKey );\n";
            buffer += "          bArrayDataFound = false;\n";
            buffer += "          sArrayDataKey = key;\n";
            buffer += "        </script>\n";
            buffer += "        <return>\n";
            buffer += "          <eval>bArrayDataFound</eval>\n";
            buffer += "        </return>\n";
            buffer += "      </function>\n";
            

            buffer += "      <function name=\"uie_IArrayDataSet.get_key\" type=\"string\" >\n";
            buffer += "        <return><eval>mKey</eval></return>\n";
            buffer += "      </function>\n";
            buffer += "      <function name=\"uie_IArrayDataSet.get_index\" type=\"int\" >\n";
            buffer += "        <return><eval>sArrayDataIndex</eval></return>\n";
            buffer += "      </function>\n";
            buffer += "      <function name=\"uie_IArrayDataSet.get_element_count\" type=\"int\" >\n";
            buffer += "        <return><eval>mElementCount</eval></return>\n";
            buffer += "      </function>\n";
            
            buffer += "      <function name=\"uie_IArrayDataSet.get_element_value\" type=\"string\" >\n";
            buffer += "        <parameters>\n";
            buffer += "          <var name=\"index\" type=\"int\"/>\n";
            buffer += "        </parameters>\n";
            buffer += "        <return>\n";
            buffer += "          <eval>mElements[index]</eval>\n";
            buffer += "        </return>\n";
            buffer += "      </function>\n";
            buffer += "    </functions>\n";
            buffer += "    <script>\n";
            // Initial script setting the signature and array count that get_signature and
            // get_count return.
            buffer += "       mSignature = \"" + mGenerator.getSignature() + "\";\n";
            buffer += "       mArrayDataCount = " + mGenerator.getArrayDataSet().size() + ";\n";
            buffer += "    </script>\n";
    
            buffer += "    <states>\n";
            buffer += "      <state var=\"sArrayDataIndex\">\n";
            int index = 0;
            // One transition per array whose value is its position, filling mKey, mElementCount
            // and mElements.
            for (ArrayData arrayData : mGenerator.getArrayDataSet()) {
                buffer += "        <transition value=\"" + index + "\">\n";
                buffer += "          <script>\n";
                buffer += "            mKey = \"" + escapeXML(arrayData.getKey()) + "\";\n";
                buffer += "            mElementCount = " + arrayData.getElements().length + ";\n";
                for (int j = 0; j < arrayData.getElements().length; j++) {
                    buffer += "            mElements[" + j + ""
                            + escapeXML(arrayData.getElements()[j]) + "\";\n";
                }
    
                buffer += "            bArrayDataFound = true;\n";
                buffer += "          </script>\n";
                buffer += "        </transition>\n";
                index++;
            }
    
            buffer += "\n      </state>\n";
    
            buffer += "      <state var=\"sArrayDataKey\">\n";
            // One transition per distinct key, setting sArrayDataIndex to the first array index
            // stored under that key.
            for (String key : mGenerator.getUniqueKeys()) {
                buffer += "        <transition value=\"" + escapeXML(key) + "\">\n";
                buffer += "          <script>\n";
                buffer += "            sArrayDataIndex = " + mGenerator.getKeyHash().get(key) + ";\n";
                buffer += "          </script>\n";
                buffer += "        </transition>\n";
            }
    
            buffer += "\n      </state>\n";
            buffer += "    </states>\n";
            buffer += "  </component>\n";
            buffer += "</ujml>\n";
            return buffer;
        }
    }
}
