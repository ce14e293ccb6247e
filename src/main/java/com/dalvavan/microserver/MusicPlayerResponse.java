/*
 * Carries a raw byte reply for XDR output.
 */
package com.dalvavan.microserver;

import java.io.IOException;

public class MusicPlayerResponse implements XdrArg {
	public byte[] response;

	public MusicPlayerResponse() {
	}
	public MusicPlayerResponse(XdrParser parser) throws IOException {
		xdrDecode(parser);
	}

	@Override
	public void xdrEncode(XdrParser parser) throws IOException {
		// Always writes an int 0 first; the length and opaque bytes follow only when response is
		// non-null, so a null payload encodes as that single int.
		int dummy = 0;
		parser.xdrEncodeInt(dummy);
		if (response != null) {
			parser.xdrEncodeInt(response.length);
			parser.xdrEncodeOpaque(response, response.length);
		}
	}
	@Override
	public void xdrDecode(XdrParser parser) throws IOException {
		
	}
}
