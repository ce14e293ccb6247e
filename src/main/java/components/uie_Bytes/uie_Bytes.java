/*
 * Wraps a byte array plus a logical length as a player component with interface "uie_IBytes". Its
 * call() serves function 0 (decoded text), 1 (byte at an index) and 2 (length). createInstance
 * builds one around an existing buffer through the services. toBytes turns a component with that
 * interface back into a byte array, reading fields directly for uie_Bytes and calling functions 2
 * and 1 for others. mContentLength, not the array length, bounds the reads and the text
 * conversion, and setByteBuffer stores the array without copying.
 */
package components.uie_Bytes;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.Services;

import java.io.UnsupportedEncodingException;

/**
 * uie_Bytes component implementation.
 */
public class uie_Bytes extends Component {

    private static final String interfaceName = "uie_IBytes";
    private static final int interfaceId = 0;
        
    // bytes property
    byte[] mByteBuffer = null;
    int    mContentLength = 0;
    /**
     * Returns the stored array itself, which may be longer than count().
     */
    public final byte[] getByteBuffer(){ return mByteBuffer; }
    /**
     * length may be smaller than b.length; later writes to b show through, since the array is kept
     * as given.
     */
    public void setByteBuffer(byte[] b, int length) 
    {
        mContentLength = length;
        mByteBuffer = b;
    }

    public uie_Bytes(Object playerImplementationDetails) {
        super(playerImplementationDetails);
    }

    @Override
    public int getInterfaceId(String name) {
        return (interfaceName.compareTo(name) == 0 ? interfaceId : -1);
    }

    // uie_IBytes
    public int at(int index) {
        // Returns the byte as an unsigned value from 0 to 255 (0xFE gives 254), or -1 when the
        // index is outside 0..count()-1 or the content is empty.
        int len = count();
        int result = -1;
        if ((len > 0) && (index >= 0) && (index < len)) {
            result = (mByteBuffer[index]) & 0xFF;
        } 
        return result;
    }

    public int count() {
        return mContentLength;
    }

    public String bytesString() {
        return bytesToString();
    }

    @Override
    public void call(int ifxId, int fncId, CallContext context) {
        // Only fncId is examined, because the component has a single interface.
        switch (fncId) {
            case 0: {
                String result =  bytesToString();
                context.setReturnValue(result);
                break;
            }
        
            case 1: { // at
                Object[] parameters = {Component.TYPE_INTEGER };
                if(!context.getParameters(parameters))
                {
                    break;
                }
                Integer ofs = (Integer)parameters[0];
                int result = at(ofs.intValue());
                // The -1 from at() becomes a script exception rather than a returned value.
                if ( result < 0 ){
                    context.signalUJMLException();
                } else {
                    context.setReturnValue(new Integer(result));
                }
                break;
            }
            case 2: { // count
                Integer rtn = new Integer(count());
                context.setReturnValue(rtn);
                break;
            }
            default:
            {
                context.signalUJMLException();
                break;
            }
        }
    }
    
    String bytesToString(){
        return convertCurrentByteArrayToString();
    }

    public static InterfaceReference createInstance(
            Services services,
            byte[] buffer, int length)
    {
        // Stays NULL_INSTANCE when the services cannot produce a uie_Bytes.
        InterfaceReference ifRef = InterfaceReference.NULL_INSTANCE;
        Component component = 
            services.createInstance("uie_Bytes");
        if (    (component != null)
             && (component instanceof uie_Bytes))
        {
            uie_Bytes cmp = (uie_Bytes) component;
            cmp.setByteBuffer(buffer, length);
            ifRef = new InterfaceReference(component, 0);
        }
        return ifRef;
    }
    
    public static byte[] toBytes(Services services, InterfaceReference interfaceRef){
        byte[] result = null;
        Component c = interfaceRef.getComponent();
        if(c instanceof uie_Bytes){
            uie_Bytes bs = (uie_Bytes)c;
            int count = bs.count();
            byte[] buffer = bs.getByteBuffer();
            if (buffer != null) {
                // The array is returned without copying when its length equals count; otherwise
                // the first count bytes are copied, for example 10 of a 16-byte buffer.
                if (buffer.length == count) {
                    result = buffer;
                } else {
                    result = new byte[count];
                    System.arraycopy(buffer, 0, result, 0, count);
                }
            }
        } else if (c != null) {
            int iid = c.getInterfaceId("uie_IBytes");
            if(iid >= 0){
                Object[] params = new Object[1];
                InterfaceReference ifRef = new InterfaceReference(c, iid);
                // Uses the same numbering as call(): function 2 returns the length and function 1
                // returns one byte.
                Integer size = (Integer)services.call(ifRef, 2, null, Component.TYPE_INTEGER);
                int count = size.intValue();
                byte[] data = new byte[count];
                for(int i=0; i<count; i++){
                    params[0] = new Integer(i);
                    Integer byt = (Integer)services.call(ifRef, 1, params, Component.TYPE_INTEGER);
                    // A negative answer leaves 0 in that position.
                    if(byt.intValue() >= 0){
                        data[i] = (byte)byt.intValue();
                    }
                }
                result = data;
            }
        }
        return result;
    }

    //-----------------------------------------------------
    // Convert the byte array into a string.  This function detects and attempts 
    // to read UTF-16 (in Big or Little Endian) and UTF-8.  If any of these
    // encodings work, then the string will have converted properly.  If none
    // work, then ISO-8859-1 (Latin1) is used. So it at 
    // least gets something that is readable. 
    //-----------------------------------------------------
    String convertCurrentByteArrayToString() {
        String result = null;
        if (mByteBuffer != null) {
            byte[] input  = mByteBuffer;
            int inputSize = mContentLength;
            try {
                // Example: FF FE 41 00 has a byte-order mark and an even length above 2; the
                // "UTF-16" decoder reads the mark and yields "A". Odd or two-byte inputs skip to
                // the UTF-8 path.
                if ((inputSize > 2) && (inputSize % 2 == 0) && ((0xFF == (input[0] & 0xFF)) && (0xFE == (input[1] & 0xFF)))) {
                    // NUL characters become spaces so the result has no embedded terminators.
                    result = (new String(input, 0,inputSize, "UTF-16")).replace('\0',' ');
                } 
                else if ((inputSize > 2) && (inputSize % 2 == 0) && ((0xFE == (input[0] & 0xFF)) && (0xFF == (input[1] & 0xFF)))) {
                    result = (new String(input, 0,inputSize, "UTF-16")).replace('\0',' ');
                } else {
                    result = null;
                    try{
                        // The decoder reports bytes that are not UTF-8, so Latin-1 text falls back below.
                        result = java.nio.charset.Charset.forName("UTF-8").newDecoder().decode(java.nio.ByteBuffer.wrap(input,0,inputSize)).toString(); 
                    } catch(java.nio.charset.CharacterCodingException e) {;}
                    if ((result != null)) {
                        result = result.replace('\0',' ');
                    } else {
                        result = (new String(input, 0,inputSize, "ISO-8859-1")).replace('\0',' ');
                    }
                }
            } catch (java.io.UnsupportedEncodingException e) {
                result = null;
            } catch (Throwable e) {
                result = null;
            }               
        }       
        // A null buffer or any decoding failure returns an empty string instead of null.
        if (result == null) { result = new String(""); }
        return result;
    }
}
