/*
 * Parses a text key map of lines such as "name=id,id" into two static tables, one from accelerator
 * name to a list of numeric key ids and one from id back to name. The tables are static, so every
 * KeyMapping instance and every static lookup share them, and loading a later map replaces the ids
 * of any name it repeats. The lookups fall back to single-character names or to the
 * Integer.MIN_VALUE sentinel when nothing is mapped.
 */
package dalvavan.player;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public final class KeyMapping {
    /**
     * The encoding used to read the key map.
     */
    public static final String UTF8_ENCODING = "UTF-8";

    private static final int TOKEN_EQUALS = '=';
    private static final int TOKEN_COMMA = ',';
    private static final int TOKEN_CR = '\r';
    private static final int TOKEN_NEWLINE = '\n';
    private static final int TOKEN_EOF = -1;
    private static final Hashtable ACCEL_TO_ID_MAP = new Hashtable();
    private static final Hashtable ID_TO_ACCEL_MAP = new Hashtable();

    // the latest token read from the keymap
    private int currentToken;

    public void onKeymapArrived(RemoteObject res) {
        InputStream stream = new ByteArrayInputStream(res.data());
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(stream, UTF8_ENCODING);
        }
        catch (UnsupportedEncodingException x) {
            // If UTF-8 is not supported, the platform's default charset is used instead.
            reader = new InputStreamReader(stream);
        }

        while (reader != null) {
            String accel = nextToken(reader, TOKEN_EQUALS);

            if (accel == null)
                break;

            // A line that ends or runs out before any '=' is skipped, and the loop goes on with
            // the next line.
            if(currentToken != TOKEN_EQUALS)
                continue;

            // Old ids for the name are dropped first, so a name that appears again replaces its
            // earlier mapping; for example, "F1=-6,-21" leaves [-6,-21], and ids that are not
            // numbers are skipped.
            unregisterAccel(accel);

            String nidToken = nextToken(reader, TOKEN_COMMA);
            while (nidToken != null) {
                try {
                    int nId = Integer.parseInt(nidToken);
                    registerAccel(accel, nId);
                }
                catch (NumberFormatException x) {
                    // skip this key
                }
             
                if(currentToken == TOKEN_NEWLINE)
                    break;
                nidToken = nextToken(reader, TOKEN_COMMA);
            }
        }
    }

    private String nextToken(InputStreamReader in, int cDelim) {
        try {
            // Characters are read up to the delimiter, newline or end of input, with '\r' dropped.
            // The character that ended the token stays in currentToken for the caller. Null comes
            // back only on an immediate end of input or an IOException, and a delimiter read first
            // gives an empty string.
            currentToken = in.read();
            if (currentToken == TOKEN_EOF)
                return null;

            StringBuffer buffer =  new StringBuffer();
            while(currentToken != TOKEN_EOF
                  && currentToken != cDelim
                  && currentToken != TOKEN_NEWLINE) {
                if (currentToken != '\r')
                    buffer.append((char)currentToken);
                currentToken = in.read();
            }
            return buffer.toString();
        }
        catch (IOException ioe) {
            return null;
        }
    }

    public static final void registerAccel(String strName, int nCode) {
        Integer   id = new Integer(nCode);
        Vector    vecIds = (Vector)ACCEL_TO_ID_MAP.get(strName);

        if ( null == vecIds ) {
            vecIds = new Vector(1);
            ACCEL_TO_ID_MAP.put(strName, vecIds);
        }

        // Ids are appended, so duplicates can build up, and the reverse map points each id at the
        // last name that registered it.
        vecIds.addElement(id);
        ID_TO_ACCEL_MAP.put(id, strName);
    }

    public static final void unregisterAccel(String strName) {
        Vector  vecIds = (Vector)ACCEL_TO_ID_MAP.get(strName);

        ACCEL_TO_ID_MAP.remove(strName);

        if ( null != vecIds ) {
            for (int i=0; i < vecIds.size(); i++) {
                Object id = vecIds.elementAt(i);
                // A reverse entry is removed only while it still points at this name, so an id
                // later taken by another accelerator keeps that mapping.
                if (strName.equals(ID_TO_ACCEL_MAP.get(id)))
                    ID_TO_ACCEL_MAP.remove(id);
            }
        }
    }

    public static final String getAccel(int keyCode) {
        String accel = (String)ID_TO_ACCEL_MAP.get(new Integer(keyCode));

        if (accel == null) {
            // An unmapped code becomes decimal text when negative and a single character
            // otherwise, so 65 gives "A" and -6 gives "-6".
            if (keyCode < 0)
                accel = String.valueOf(keyCode);
            else
                accel = String.valueOf((char)keyCode);
        }

        return accel;
    }

    public static final boolean hasAccel(int keyCode) {
        Object o = ID_TO_ACCEL_MAP.get(new Integer(keyCode));

        if (o != null)
            return true;
        else
            return false;
    }

    public static final int getPlayerKeyCount(String accel) {
        Vector vec = (Vector)ACCEL_TO_ID_MAP.get(accel);

        if (vec != null)
            return vec.size();

        // If 1 char, just assume this.

        if (accel.length() == 1)
            return 1;

        return 0;
    }

    // If 1 char, just assume this char.

    public static final Integer getNthPlayerKey(String accel, int index) {
        if (accel.length() == 1)
            return new Integer(accel.charAt(0));

        Vector vec = (Vector)ACCEL_TO_ID_MAP.get(accel);

        // An unknown name or an index past the end gives the Integer.MIN_VALUE sentinel, the same
        // one getKeyMapValue uses.
        if (vec == null || vec.size() <= index)
            return new Integer(Integer.MIN_VALUE);

        Integer out = (Integer)vec.elementAt(index);
        if (out == null)
            out = new Integer(Integer.MIN_VALUE);
        return out;
    }

    public static final int getKeyMapValue(String strName) {
        Vector vec = (Vector)ACCEL_TO_ID_MAP.get(strName);

        if (vec == null)
            return Integer.MIN_VALUE;

        // Returns the last registered id; a stored list is never empty, because it is created only
        // just before an id is added and is removed whole on unregister.
        return ((Integer)vec.lastElement()).intValue();
    }
}
