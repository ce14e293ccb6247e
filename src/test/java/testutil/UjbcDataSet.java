package testutil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a data set that com.dalvavan.musicplayer.ArrayDataSetGenerator wrote as UJBC: the string
 * table, then the code that pushes the signature and, per key, its elements. Only small sets
 * (string indexes below 256, fewer than 128 entries) are read, which is what the tests make.
 */
public class UjbcDataSet {

    public final String signature;
    /** Key to its first element, in the order the generator added them. */
    public final Map<String, String> values = new LinkedHashMap<>();

    public UjbcDataSet(byte[] ujbc) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ujbc));
        in.readUTF(); // copyright
        expect(in, 0x0C, 0x00, 0x01, 0x0A);
        String[] strings = new String[unsigned(in)];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        expect(in, 0x10);
        unsigned(in); // code length
        expect(in, 0x00, 0x60);
        signature = strings[in.readUnsignedByte()];
        expect(in, 0x49, 0x05, 0x02);
        int count = in.readUnsignedByte();
        expect(in, 0x48, 0x06, 0x00);
        for (int i = 0; i < count; i++) {
            expect(in, 0x60);
            String key = strings[in.readUnsignedByte()];
            expect(in, 0x49, 0x02, 0x02);
            int n = in.readUnsignedByte();
            expect(in, 0x48, 0x03);
            for (int j = 0; j < n; j++) {
                expect(in, 0x60);
                String value = strings[in.readUnsignedByte()];
                if (j == 0) {
                    values.put(key, value);
                }
            }
        }
    }

    public String get(String key) {
        return values.get(key);
    }

    private static int unsigned(DataInputStream in) throws IOException {
        int v = 0, b;
        do {
            b = in.readUnsignedByte();
            v = (v << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return v;
    }

    private static void expect(DataInputStream in, int... bytes) throws IOException {
        for (int b : bytes) {
            int got = in.readUnsignedByte();
            if (got != b) {
                throw new IOException("expected " + Integer.toHexString(b) + ", got " + Integer.toHexString(got));
            }
        }
    }
}
