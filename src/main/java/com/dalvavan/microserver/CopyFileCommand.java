package com.dalvavan.microserver;

import java.io.IOException;

/**
 * Arguments of a copy-file request. direction 0 writes data to the app's private file filename,
 * and direction 1 reads that file back.
 */
public class CopyFileCommand implements XdrArg {
	public String filename;
	public int direction;
	public int dataLength;
	public byte[] data;

	public CopyFileCommand() {
	}
	public CopyFileCommand(XdrParser xdr) throws IOException {
		xdrDecode(xdr);
	}

	/**
	 * Wire order, which xdrDecode mirrors: filename, direction, dataLength, then the dataLength
	 * bytes of data.
	 */
	public void xdrEncode(XdrParser xdr) throws IOException {
		xdr.xdrEncodeString(filename);
		xdr.xdrEncodeInt(direction);
		xdr.xdrEncodeInt(dataLength);
		xdr.xdrEncodeOpaque(data, dataLength);
	}
	public void xdrDecode(XdrParser xdr) throws IOException {
		filename = xdr.xdrDecodeString();
		direction = xdr.xdrDecodeInt();
		dataLength = xdr.xdrDecodeInt();
		data = xdr.xdrDecodeOpaque(dataLength);
	}
}
