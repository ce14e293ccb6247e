/*
 * Wraps an integer request id that is written and read as one XDR int; StreamingControlThread keys
 * its replies by it.
 */
package com.dalvavan.microserver;

import java.io.IOException;

public class RequestId implements XdrArg{
	public int id;

	public RequestId() {
	}
	public RequestId(XdrParser xdr) throws IOException {
		xdrDecode(xdr);
	}

	public void xdrEncode(XdrParser xdr) throws IOException {
		xdr.xdrEncodeInt(id);
	}
	public void xdrDecode(XdrParser xdr) throws IOException {
		id = xdr.xdrDecodeInt();
	}
}
