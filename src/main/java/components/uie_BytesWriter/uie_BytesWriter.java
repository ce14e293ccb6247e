/*
 * Collects bytes appended through numbered component calls and hands them out as a new uie_Bytes
 * instance. Function 0 appends a string in the current encoding, 1 appends one byte, 2 appends the
 * bytes of another component, 3 returns the collected bytes and empties the writer, and 4 sets or
 * queries the encoding. Every append goes through appendLocal, which grows one array and counts
 * its valid bytes in mContentLength. Function 3 then uses generateBytes to wrap that array.
 */
package components.uie_BytesWriter;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import components.uie_Bytes.uie_Bytes;

import java.io.UnsupportedEncodingException;


public class uie_BytesWriter extends Component {
	private final static String InterfaceName = "uie_IBytesWriter";
	private final static int InterfaceId = 0;
	
	private final static int DEFALLOCSIZE = 256;
	private final static int mMaxReallocHeadroom = 256;

	/**
	 * Encoding ids exchanged with callers through function 4; getEncodingString maps 1 and 2 to
	 * charset names.
	 */
	private final static int UTF_8_CHARACTER_ENCODING  = 1;
	private final static int ISO_8859_1_CHARACTER_ENCODING = 2;
	private final static int ISO_LATIN_1_CHARACTER_ENCODING = ISO_8859_1_CHARACTER_ENCODING;
	private final static int DEFENCODING = UTF_8_CHARACTER_ENCODING;


	/**
	 * 0 is both the result function 4 returns for a rejected id and the argument that asks for the
	 * current encoding without changing it.
	 */
	private final static int INVALID_CHARACTER_ENCODING = 0;
	private final static int QUERY_CHARACTER_ENCODING = INVALID_CHARACTER_ENCODING;

	/**
	 * Only the first mContentLength bytes hold content. It stays null until the first append, and
	 * again after function 3 or a failed allocation.
	 */
	private byte[] mLocalByteBuffer = null;

	private int mContentLength = 0;

	private int mEncoding = DEFENCODING;

	/**
	 * Once set, appendLocal drops every later append, and nothing in this class clears it.
	 */
	private boolean mOutOfMemory = false;

	
	public uie_BytesWriter(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);

        mLocalByteBuffer = null;
		mContentLength  = 0;
        mEncoding = DEFENCODING;
	}

	/**
	 * Function 4 stores only ids 1 and 2 in mEncoding, so calls through mEncoding never reach the
	 * default branch.
	 */
	private String getEncodingString(int encoding_ID){
		String	result	= "nul";
		switch(encoding_ID){
			case UTF_8_CHARACTER_ENCODING:
				result	= "UTF-8";
				break;
			case ISO_8859_1_CHARACTER_ENCODING:
				result	= "ISO-8859-1";
				break;
			default:
				break;
		}
		return	result;
	}

	/**
	 * A bLen of -1 means the whole array. Each growth allocates exactly the new length: with 10
	 * bytes held, appending 5 makes a 15-byte array, copies the 10 old bytes, then copies the 5
	 * new ones at offset 10.
	 */
	private synchronized void appendLocal(byte[] b, int bLen) {
		if (!mOutOfMemory) {
			if (-1 == bLen) {
				bLen = b.length;
			}
			int newContentLength = bLen + mContentLength;
			int bufferLength = (mLocalByteBuffer != null) ? 
					mLocalByteBuffer.length : 0;
			if (newContentLength > bufferLength) {
				int newBufferLength = newContentLength <=  
										bufferLength + DEFALLOCSIZE ? 
							bufferLength + mMaxReallocHeadroom : newContentLength;
				try {
					byte[] newbuf = new byte[newContentLength];
					if (mContentLength > 0)
						System.arraycopy(mLocalByteBuffer, 0, newbuf, 0, mContentLength);
        			mLocalByteBuffer = newbuf;
				} catch (OutOfMemoryError e) {
					mOutOfMemory = true;
					mLocalByteBuffer = null;
					mContentLength = 0;
					return;
				}
			}
			if (bLen > 0) {
				System.arraycopy(b, 0, mLocalByteBuffer, mContentLength, bLen);
				mContentLength += bLen;
			}
		}
	}

	/**
	 * When nothing was appended the buffer is null, and the new instance is returned with no
	 * content set. A null from createInstance is passed straight through.
	 */
	private synchronized uie_Bytes generateBytes() {
		uie_Bytes comp
			= (uie_Bytes) this.getServices().createInstance("uie_Bytes");
		if (comp != null && mLocalByteBuffer != null) 
            comp.setByteBuffer(mLocalByteBuffer, mContentLength);
		return comp;
	}

	public int getInterfaceId(String ifxName) {
		return
			(InterfaceName.compareTo(ifxName) == 0) ? InterfaceId :  -1;
	}

	/**
	 * ifxId is not checked here; getInterfaceId only ever hands out id 0.
	 */
	public void call(int ifxId, int functionIndex, CallContext callContext) {
		switch (functionIndex) {
		case 0 :
		{
			Object[] parameters = new Object[] {
				TYPE_STRING,
			};
			if (callContext.getParameters(parameters)) {
				if (parameters[0] != null) {
					String newText = (String) parameters[0];
					try {
						// Null text is ignored. If the charset name is rejected, the platform
						// default charset encodes the text instead.
						appendLocal(newText.getBytes(getEncodingString(mEncoding)), -1);
					} catch (UnsupportedEncodingException e) {
						appendLocal(newText.getBytes(), -1);
					}
				}
			}
		}
			break;
		case 1 :
		{
			Object[] parameters = new Object[] {
					TYPE_INTEGER,
			};
			if (callContext.getParameters(parameters)) {
				Integer newByte = (Integer) parameters[0];
				byte[] b = new byte[1];
				// byteValue keeps the low 8 bits, so 300 appends 44 and -1 appends 0xFF.
				b[0] = newByte.byteValue();
				appendLocal(b, 1);
			}
		}
			break;
	case 2 :
	{
		Object[] parameters = new Object[] {
				TYPE_REFERENCE,
		};
		if (callContext.getParameters(parameters)) {
			boolean ok = true;
			InterfaceReference ifx = (InterfaceReference) parameters[0];
			Component comp = ifx.getComponent();
			if (comp == null) ok = false;
			// A uie_Bytes is read directly from its buffer and count. Any other component must
			// expose uie_IBytes: function 2 gives the count, function 1 the byte at an index, and
			// negative results are skipped. A null component, or one without that interface,
			// signals an exception.
			if (comp instanceof uie_Bytes) {
				uie_Bytes bytes = (uie_Bytes) comp;
				appendLocal(bytes.getByteBuffer(), bytes.count());
			} else if (comp != null) {
				// Generic uie_IBytes implementation: read it byte by byte
				int iid = comp.getInterfaceId("uie_IBytes");
				if (iid >= 0) {
					Object[] params = new Object[1];
					InterfaceReference bytesRef = new InterfaceReference(comp, iid);
					Integer ct = (Integer) this.getServices().call(bytesRef, 2, null, Component.TYPE_INTEGER);
					for (int i = 0; i < ct.intValue(); i++) {
						params[0] = new Integer(i);
						Integer byt = (Integer) this.getServices().call(bytesRef, 1, params, Component.TYPE_INTEGER);
						if (byt.intValue() >= 0) {
							byte[] b = new byte[1];
							b[0] = byt.byteValue();
							appendLocal(b, 1);
						}
					}
				} else {
					ok = false;
				}
			}
			if (!ok) {
				callContext.signalUJMLException();
			}
		}
	}
		break;
	case 3:
	{
		final uie_Bytes newBytes = generateBytes();
		InterfaceReference ifx = new InterfaceReference(newBytes,
				newBytes.getInterfaceId("uie_IBytes"));
		// The writer drops its reference, leaving the array to the returned instance, and the next
		// append starts a new one.
		mLocalByteBuffer = null;
		mContentLength  = 0;
		callContext.setReturnValue(ifx);
		getServices().releaseInstance(newBytes);
	}
		break;
	case 4:
	{
		Object[] parameters = new Object[] {
				TYPE_INTEGER,
		};
		if (callContext.getParameters(parameters)) {
			// Returns the encoding in force before the call. With UTF-8 set, passing 2 returns 1
			// and switches to ISO-8859-1, passing 0 returns 1 and changes nothing, and passing 7
			// returns 0. A null argument returns the current id.
			int	oldEncoding	= mEncoding;
			Integer	targetEncoding	= (Integer)parameters[0];
			if( null != targetEncoding) {
				try{
					switch(targetEncoding.intValue()) {
						case	QUERY_CHARACTER_ENCODING:
							break;
						case	UTF_8_CHARACTER_ENCODING:
						case	ISO_8859_1_CHARACTER_ENCODING:
							byte	tmp[]	= new byte[1]; tmp[0]	= (byte)'X';
							// throws if the encoding is not supported
							new String( tmp, getEncodingString(targetEncoding.intValue()) );
							// mEncoding is assigned only after the trial decode succeeds, so a
							// failed switch keeps the old encoding.
							mEncoding	= targetEncoding.intValue();
							break;
						default:
							oldEncoding	= INVALID_CHARACTER_ENCODING;
							break;
					}
				}catch( UnsupportedEncodingException e ){ 
					oldEncoding	= INVALID_CHARACTER_ENCODING;
				}
			}
			callContext.setReturnValue(new Integer(oldEncoding));
		}
	}
		break;
	default:
		// Any function index outside 0 to 4 signals an exception.
		callContext.signalUJMLException();
		break;
	}
    }
}
