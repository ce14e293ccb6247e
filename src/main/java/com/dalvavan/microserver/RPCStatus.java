/*
 * Carries an integer status that xdrEncode writes to the parser as one XDR int.
 */
package com.dalvavan.microserver;

import java.io.IOException;

public class RPCStatus implements XdrArg{
	public int status;

	public RPCStatus() {
	}
	public RPCStatus(XdrParser xdr) throws IOException {
		xdrDecode(xdr);
	}

	public void xdrEncode(XdrParser xdr) throws IOException {
		xdr.xdrEncodeInt(status);
	}

	public void xdrDecode(XdrParser xdr) throws IOException {
	}
}
