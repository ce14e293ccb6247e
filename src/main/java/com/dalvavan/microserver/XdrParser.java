/*
 * Decodes the header of an RPC call held in a byte array and builds the matching reply as a
 * growing big-endian byte array. The constructor reads the header fields, which leaves the decode
 * cursor at the first argument, and then writes a seven-word success reply header. The decode
 * methods read forward from that cursor. The encode methods append to the reply, and a fail method
 * replaces the reply header. getRpcResponse must come last, because it writes the length word into
 * the first four bytes of the finished reply.
 */
package com.dalvavan.microserver;

import java.io.IOException;

public class XdrParser {

	private byte[] rpcCommand;
	private byte[] rpcResponse;
	public int messageId;
	public int rpcvers;
	public int program;
	public int version;
	public int procedure;

	/**
	 * Read cursor into rpcCommand. Each decode call advances it by the bytes it consumed, rounded
	 * up to a multiple of four for opaque data and strings.
	 */
	private int decIdx;

	public XdrParser(byte[] rpcCommand) throws IOException {
		this.rpcCommand = rpcCommand;
		this.rpcResponse = new byte[0];
		decIdx = 0;
		// Parsing must run first, because respHeaderBuild copies messageId into the reply.
		headerParse();
		respHeaderBuild();
	}

	private void headerParse() throws IOException {

		// Skips the first four bytes, so messageId is read at offset 4 and the next four fields at
		// offsets 12, 16, 20 and 24; the word at offset 8 is skipped by the += 4.
		decIdx = 4;
		messageId = xdrDecodeInt();
		decIdx += 4;
		rpcvers = xdrDecodeInt();
		program = xdrDecodeInt();
		version = xdrDecodeInt();
		procedure = xdrDecodeInt();
		// Jumps over 16 more bytes, leaving the cursor at offset 44, where argument decoding
		// starts. A call whose header area has a different size would be misread.
		decIdx += 16;
	}

	private void respHeaderBuild() throws IOException {
		xdrEncodeInt(0); // レコードマーク(getRpcResponseで設定)
		xdrEncodeInt(messageId); // rpcCommandのXID
		// The words after the XID are fixed. A success reply ends in 0, and the fail methods end
		// in 3 or 1 instead.
		xdrEncodeInt(1);
		xdrEncodeInt(0);
		xdrEncodeInt(0);
		xdrEncodeInt(0);
		xdrEncodeInt(0);
	}

	public byte[] getRpcResponse() {

		// The length excludes the four-byte mark itself. For example, a 28-byte reply gives 24,
		// which is written as 0x80 0x00 0x00 0x18 once the OR below sets the top bit.
		int packetLen = this.rpcResponse.length - 4;
		byte b3 = (byte) (packetLen & 0xff);
		byte b2 = (byte) ((packetLen >> 8) & 0xff);
		byte b1 = (byte) ((packetLen >> 16) & 0xff);
		byte b0 = (byte) ((packetLen >> 24) & 0xff);
		b0 = (byte) (b0 | 0x80);
		this.rpcResponse[0] = b0;
		this.rpcResponse[1] = b1;
		this.rpcResponse[2] = b2;
		this.rpcResponse[3] = b3;

		// Returns the internal array itself. Later encode calls build a new array, so this one
		// keeps a length word that matches only its own contents.
		return this.rpcResponse;
	}

	public void failProcedureUnavailable() throws IOException {
		// Discards anything already encoded and rebuilds a header that differs from the success
		// header only in its final word.
		this.rpcResponse = new byte[0];
		xdrEncodeInt(0); // レコードマーク(getRpcResponseで設定)
		xdrEncodeInt(messageId); // rpcCommandのXID
		xdrEncodeInt(1);
		xdrEncodeInt(0);
		xdrEncodeInt(0);
		xdrEncodeInt(0);
		xdrEncodeInt(3);
	}

	public void failProgramUnavailable() throws IOException {
		this.rpcResponse = new byte[0];
		xdrEncodeInt(0); // レコードマーク(getRpcResponseで設定)
		xdrEncodeInt(messageId); // rpcCommandのXID
		xdrEncodeInt(1);
		xdrEncodeInt(0);
		xdrEncodeInt(0);
		xdrEncodeInt(0);
		xdrEncodeInt(1);
	}

	public int xdrDecodeInt() throws IOException {
		byte b0 = this.rpcCommand[decIdx];
		byte b1 = this.rpcCommand[decIdx + 1];
		byte b2 = this.rpcCommand[decIdx + 2];
		byte b3 = this.rpcCommand[decIdx + 3];
		// Big-endian: the bytes 00 00 01 02 decode to 258. Masking each byte with 0xff prevents
		// sign extension.
		int ret = (((b0 & 0xff) << 8 | (b1 & 0xff)) << 8 | (b2 & 0xff)) << 8
				| (b3 & 0xff);
		decIdx += 4;
		return ret;
	}

	public byte[] xdrDecodeOpaque(int dataLength) throws IOException {

		int len = dataLength;
		// Rejects a negative length or one longer than the bytes left after the cursor. The check
		// does not count the padding skipped below.
		if (len < 0 || this.rpcCommand.length - decIdx < len) {
			throw new IOException();
		}
		byte[] data = new byte[len];
		System.arraycopy(this.rpcCommand, decIdx, data, 0, len);
		byte[] ret = data;

		decIdx += len;
		// Skips the pad bytes so the cursor stays four-aligned; a 5-byte item advances it by 8.
		int mod = len % 4;
		if (mod > 0) {
			decIdx += (4 - mod);
		}

		return ret;
	}

	public String xdrDecodeString() throws IOException {
		// Unlike xdrDecodeOpaque, the length comes from the data's own prefix word.
		int len = xdrDecodeInt();

		if (len < 0 || this.rpcCommand.length - decIdx < len) {
			throw new IOException();
		}
		byte[] str = new byte[len];
		System.arraycopy(this.rpcCommand, decIdx, str, 0, len);
		// Decoded with the platform default charset.
		String ret =  new String(str);

		decIdx += len;
		int mod = len % 4;
		if (mod > 0) {
			decIdx += (4 - mod);
		}

		return ret;
	}

	public void  xdrEncodeInt(int val) throws IOException {
		byte b3 = (byte) (val & 0xff);
		byte b2 = (byte) ((val >> 8) & 0xff);
		byte b1 = (byte) ((val >> 16) & 0xff);
		byte b0 = (byte) ((val >> 24) & 0xff);

		// Each call allocates a whole new reply four bytes longer and writes the value big-endian
		// into its last four bytes.
		byte[] temp = new byte[rpcResponse.length + 4];

		temp[rpcResponse.length] = b0;
		temp[rpcResponse.length + 1] = b1;
		temp[rpcResponse.length + 2] = b2;
		temp[rpcResponse.length + 3] = b3;

		try {
			System.arraycopy(rpcResponse, 0, temp, 0, rpcResponse.length);
		} catch (java.lang.ArrayIndexOutOfBoundsException e) {
			throw new IOException("ArrayIndexOutOfBoundsException");
		}

		rpcResponse = temp;
	}

	public void xdrEncodeOpaque(byte[] data, int dataLen) throws IOException {

		// No length word is written. The data is padded with zero bytes to a multiple of four, so
		// dataLen 6 appends 8 bytes.
		int convLen = dataLen;
		int mod = convLen % 4;
		if (mod > 0) {
			convLen = convLen + (4 - mod);
		}

		byte[] temp = new byte[rpcResponse.length + convLen];

		try {
			// Copies at most data.length bytes, so a dataLen larger than the array leaves the
			// extra space zero-filled.
			System.arraycopy(data, 0, temp, rpcResponse.length,
					Math.min(data.length, dataLen));
			System.arraycopy(rpcResponse, 0, temp, 0, rpcResponse.length);
		} catch (java.lang.ArrayIndexOutOfBoundsException e) {
			throw new IOException("ArrayIndexOutOfBoundsException");
		}

		rpcResponse = temp;
	}

	public void xdrEncodeString(String str) throws IOException {

		// Uses the platform default charset. The prefix is the byte count, not the character
		// count.
		byte[] convStr = str.getBytes();
		int convLen = convStr.length;
		int mod = convLen % 4;

		// The length word is appended before temp is sized, so the string bytes land after it.
		xdrEncodeInt(convStr.length);

		if (mod > 0) {
			convLen = convLen + (4 - mod);
		}

		byte[] temp = new byte[rpcResponse.length + convLen];

		try {
			System.arraycopy(convStr, 0, temp, rpcResponse.length,
					convStr.length);
			System.arraycopy(rpcResponse, 0, temp, 0, rpcResponse.length);
		} catch (java.lang.ArrayIndexOutOfBoundsException e) {
			throw new IOException("ArrayIndexOutOfBoundsException");
		}

		rpcResponse = temp;
	}
}
