package com.dalvavan.microserver;

import java.io.IOException;

/**
 * Result of a synchronous streaming-control request: err, then the reply text in command.
 */
public class AudioControlResponse implements XdrArg {
	public int err;
	public String command;

	public AudioControlResponse() {
	}
	public AudioControlResponse(XdrParser parser) throws IOException {
		xdrDecode(parser);
	}

	@Override
	public void xdrEncode(XdrParser parser) throws IOException {
		parser.xdrEncodeInt(err);
		parser.xdrEncodeString(command);
	}
	@Override
	public void xdrDecode(XdrParser parser) throws IOException {
		err = parser.xdrDecodeInt();
		command = parser.xdrDecodeString();
	}
}
