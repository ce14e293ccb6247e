/*
 * Holds one command string decoded from an XdrParser; the parsing constructor reads it at once, so
 * the parser must be positioned at that string.
 */
package com.dalvavan.microserver;

import java.io.IOException;

public class MusicPlayerCommand implements XdrArg{
	public String command;

	public MusicPlayerCommand() {
	}
	public MusicPlayerCommand(XdrParser xdr) throws IOException {
		xdrDecode(xdr);
	}

	public void xdrEncode(XdrParser xdr) throws IOException {
	}
	public void xdrDecode(XdrParser xdr) throws IOException {
		command = xdr.xdrDecodeString();
	}
}
