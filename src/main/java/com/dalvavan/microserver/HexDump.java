/*
 * Logs a byte array as hex text through ARPLog, one log line per group of up to unit bytes, each
 * byte written as a space and two lowercase hex digits.
 */
package com.dalvavan.microserver;

public class HexDump {
    public static String encodeLine(byte[] src, int index, int bytes) {
        String dst = new String();
        String num;

        for (int i = index; i < index + bytes; i++) {
            // Example: bytes 0x45 and (byte)0xc0 give " 45 c0"; masking with 0xFF turns the signed
            // -64 into 192 so it prints as c0 rather than ffffffc0.
            num = Integer.toHexString(0xFF & src[i]);
            if (num.length() == 1) {
                num = "0" + num;
            }
            dst += " " + num;
        }
        return dst;
    }

    public synchronized static void disp(String tag, byte[] src, int bytes, int unit) {
        String log;

        int index = 0;
        int logunit;

        int maxlogunit = unit;
        int leftbytes = bytes;

        // With 36 bytes and unit 16 the lines hold 16, 16 and 4 bytes; because the test comes at
        // the end, a bytes of 0 still logs one empty line.
        do {
            if (leftbytes - maxlogunit >= 0) {
                logunit = maxlogunit;
            } else {
                logunit = leftbytes;
            }

            log = encodeLine(src, index, logunit);
            ARPLog.put(tag, log);

            index += logunit;
            leftbytes -= logunit;
        } while (leftbytes > 0);
    }

    public static void main(String[] args) {
        byte[] fixedUDPIPHeader = {
                0x45, 0x00, 0x00, 0x00, 0x00, 0x12, 0x00, 0x00, 0x40, 0x11, 0x00, 0x00, (byte)0xc0, (byte)0xa8, 0x01, 0x02, (byte)0xc0, (byte)0xa8, 0x01, 0x01,
                0x00, 0x50, (byte)0xd9, (byte)0x96, 0x00, 0x00, 0x00, 0x00, 0x00, 0x50, (byte)0xd9, (byte)0x97, 0x00, 0x50, (byte)0xd9, (byte)0x98
        };
        disp("DUMP TEST", fixedUDPIPHeader, fixedUDPIPHeader.length, 16);
    }
}
