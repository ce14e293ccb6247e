package components.data;

import com.dalvavan.player.component.ByteArray;
import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import components.uie_Bytes.uie_Bytes;

import java.io.UnsupportedEncodingException;

/**
 * Parses strings, bytes or URL contents into a Data Reference
 * 
 */
public class DataParser extends Component {
    
	private static final int INTERFACE_ID = 0;
	private static final String INTERFACE_DATAPARSER = "DataParser";
    /**
     * Other components are probed for this interface name to see whether they offer bytes.
     */
    private static final String INTERFACE_BYTES = "uie_IBytes";

	// DataParser functions
	private static final int DATAPARSER_parse = 0;
	private static final int DATAPARSER_parseBytes = 1;
	private static final int DATAPARSER_parseUrl = 2;
	private static final int DATAPARSER_cancel = 3;

	// Events
	private final int EVENT_SUCCESS = 0;
	private final int EVENT_FAIL = 1;

	public DataParser(Object param) {
		super(param);
	}

	public void call(int iid, int fid, CallContext callContext) {
		switch (iid) {
		case INTERFACE_ID:
			switch (fid) {

			case DATAPARSER_parse: {
				Object[] inParams = { Component.TYPE_STRING };
				if (callContext.getParameters(inParams)) {
					callContext.setReturnValue(DataHelper.referenceFromString((String) inParams[0], getServices()));
				}
			}
			break;
			
			case DATAPARSER_parseBytes: {
				Object[] inParams = { Component.TYPE_REFERENCE };
				if(callContext.getParameters(inParams)) {
					InterfaceReference ifc = (InterfaceReference)inParams[0];
					
					if(ifc.getComponent() != null) {
						
						// Both checks must pass: the interface must be reported and the class must
						// be uie_Bytes. Otherwise NULL_INSTANCE is returned; break leaves the
						// function switch.
						int ibytesType = ifc.getComponent().getInterfaceId(INTERFACE_BYTES);
						if(ibytesType < 0) {
							callContext.setReturnValue(InterfaceReference.NULL_INSTANCE);
							break;
						}
						
						byte[] bytes = null;
						Component component = ifc.getComponent();
						if(component instanceof uie_Bytes) {
							bytes = ((uie_Bytes)component).getByteBuffer();
						}
						else{
							callContext.setReturnValue(InterfaceReference.NULL_INSTANCE);
							break;
						}
						callContext.setReturnValue(DataHelper.referenceFromString(getEncodedStringFromBytes(bytes), getServices()));
					}
					else {
						callContext.setReturnValue(InterfaceReference.NULL_INSTANCE);
					}
				}
			}
			break;
			
			case DATAPARSER_parseUrl: {
				Object[] inParams = { Component.TYPE_STRING };
				if(callContext.getParameters(inParams)) {
					String templateUrl = callContext.urlFromRelativeReference((String) inParams[0]);
					// The result arrives later through byteArrayStatus. userDefined is the
					// caller's original string, not the resolved URL, interned so that cancel
					// can match it by identity.
					getServices().retrieveByteArray(templateUrl, ((String) inParams[0]).intern());
				}
			}
			break;
			
			case DATAPARSER_cancel: {
				Object[] inParams = { Component.TYPE_STRING };
				if(callContext.getParameters(inParams)) {
					String templateUrl = callContext.urlFromRelativeReference((String) inParams[0]);
					// To match a pending retrieval, pass the same string that was given to
					// parseUrl.
					getServices().cancelByteArrayRetrieval(templateUrl, ((String) inParams[0]).intern());
				}
			}
			break;

			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	public void byteArrayStatus(Object userDefined, ByteArray obj) {
		// A null or empty array fires EVENT_FAIL with [userDefined, -1]. Success fires
		// EVENT_SUCCESS with [userDefined, parsed reference].
		if (obj == null || obj.length() == 0) {
			// Return Fail Event
			Object[] retVal = new Object[2];
			retVal[0] = userDefined;
			retVal[1] = new Integer(-1);
			
			getServices().fireEvent(INTERFACE_ID, EVENT_FAIL, retVal);
			if (obj != null) {
				getServices().releaseByteArray(obj);
			}
		} else {
			// Return Success Event
			Object[] retVal = new Object[2];
			retVal[0] = userDefined;

			StringBuffer encodedStringBuffer = new StringBuffer();
			String encodedString = getEncodedStringFromBytes(obj.data());
			encodedStringBuffer.append(encodedString);
			
			// Get a reference to the parsed data
			retVal[1] = DataHelper.referenceFromString(encodedStringBuffer.toString(), getServices());
			
			getServices().fireEvent(INTERFACE_ID,
					EVENT_SUCCESS, retVal);
			getServices().releaseByteArray(obj);
		}
	}

	/**
	 * Return an encoded string based on the BOM of a bytearray's data
	 * 
	 * @param byteData The byte array
	 * @return The string encoded
	 */
	private static String getEncodedStringFromBytes(byte[] byteData) {
		String dataString = null;

		// A null array decodes to "", never null.
		if (byteData == null) {
			// Result is an empty string, not null
			byteData = new byte[0];
		}
		
		BytesWrapper bw = new BytesWrapper();
		bw.bytes = byteData;
		// Choose the encoding to use
		String charSet = getCharsetFromBOM(bw);
		byteData = bw.bytes;
		
		if (charSet != null) {
			try {
				dataString = new String(byteData, charSet);
			}
			catch (UnsupportedEncodingException e) {
				// If the JRE lacks the charset, the BOM-stripped bytes are decoded with the
				// platform default.
				dataString = new String(byteData);
			}
		}
		else {
			dataString = new String(byteData);
		}
		
		return dataString;
	}

	/**
	 * Helper function to determine the charset from the byte-order mark
	 * (UTF-32LE, UTF-32BE, etc) and remove the BOM from the wrapped bytes
	 * 
	 * @param bw The wrapper holding the byte array; its bytes are replaced
	 *           by the data without the byte-order mark
	 * @return The charset
	 */
	private static String getCharsetFromBOM(BytesWrapper bw) {
		String charSet = null;
		byte[] byteData = bw.bytes;

		// Check for 4-byte Byte Order Marks (UTF-32xx)
		// =======================================================
		if (byteData.length >= 4) {
			// Check for UTF32BE
			if (byteData[0] == (byte) 0x00 &&
				byteData[1] == (byte) 0x00 &&
				byteData[2] == (byte) 0xFE &&
				byteData[3] == (byte) 0xFF) {
				charSet = "UTF-32BE";
				byteData = copyBytes(byteData, 4);
			}
			else if (byteData[0] == (byte) 0xFF &&
				byteData[1] == (byte) 0xFE &&
				byteData[2] == (byte) 0x00 &&
				byteData[3] == (byte) 0x00) {
				charSet = "UTF-32LE";
				byteData = copyBytes(byteData, 4);
			}
		}

		// Check for 3-byte Byte Order Marks (UTF8)
		// =======================================================
		if ((charSet == null) && (byteData.length >= 3)) {
			// Check for UTF8
			if (byteData[0] == (byte) 0xEF &&
				byteData[1] == (byte) 0xBB &&
				byteData[2] == (byte) 0xBF) {
				charSet = "UTF-8";
				byteData = copyBytes(byteData, 3);
			}
		}

		// Check for 2-byte Byte Order Marks (UTF16xx)
		// =======================================================
		if ((charSet == null) && (byteData.length >= 2)) {
			// Check for UTF16BE
			if (byteData[0] == (byte) 0xFE &&
				byteData[1] == (byte) 0xFF) {
				charSet = "UTF-16BE";
				byteData = copyBytes(byteData, 2);
			}
			// Check for UTF16LE
			else if (byteData[0] == (byte) 0xFF &&
				byteData[1] == (byte) 0xFE) {
				charSet = "UTF-16LE";
				byteData = copyBytes(byteData, 2);
			}
		}

		// Check for 0-byte Byte Order Marks (ASCII orEBCIDIC in some cases)
		// =======================================================
		if (charSet == null) {
			// With no mark, the bytes are left unchanged and read as UTF-8.
			charSet = "UTF-8"; // default
		}

		// The stripped array goes back through the wrapper. Example: EF BB BF 41 returns "UTF-8"
		// and leaves {41}.
		bw.bytes = byteData;
		return charSet;
	}

	/*
	 * Make a new byte array from the existing byte array, starting with the
	 * byte at startByte (inclusive)
	 */
	private static byte[] copyBytes(byte[] origArray, int startByte) {
		byte[] newArray = new byte[0];

		// A start at or past the end gives an empty array. For example, length 4 with start 4
		// returns new byte[0].
		if (origArray == null || origArray.length - startByte <= 0) {
			return newArray;
		}

		newArray = new byte[origArray.length - startByte];
		for (int i = startByte, j = 0; i < origArray.length; i++, j++) {
			newArray[j] = origArray[i];
		}

		return newArray;
	}

	public int getInterfaceId(String inf) {
		if (INTERFACE_DATAPARSER.equals(inf)) {
			return 0; // plugin interface ID 0
		}
		return -1;
	}
	
    /**
     * This holder lets getCharsetFromBOM return the stripped array alongside the charset name.
     */
    static private class BytesWrapper {
        byte[] bytes;
	}
}
