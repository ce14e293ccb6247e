package com.dalvavan.microserver;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Arguments of a streaming-control request. command is one audio library command line; uri and
 * headers travel with it as in HttpRequest.
 */
public class AudioCommand implements XdrArg {
	public String uri;
	public HttpHeader[] headers;
	public String command;

	public AudioCommand() {
	}
	public AudioCommand(XdrParser xdr) throws IOException {
		xdrDecode(xdr);
	}

	/**
	 * Wire order, which xdrDecode mirrors: uri, header count, each header, command.
	 */
	public void xdrEncode(XdrParser xdr) throws IOException {
		xdr.xdrEncodeString(uri);
		xdr.xdrEncodeInt(headers.length);
		for (int i = 0; i < headers.length; i++) {
			headers[i].xdrEncode(xdr);
		}
		xdr.xdrEncodeString(command);
	}
	public void xdrDecode(XdrParser xdr) throws IOException {
		uri = xdr.xdrDecodeString();

		int size = xdr.xdrDecodeInt();
		// A negative count is rejected the same way as in HttpRequest.
		if (size < 0) {
			throw new IOException("invalid header count: " + size);
		}
		ArrayList<HttpHeader> list = new ArrayList<HttpHeader>();
		for (int i = 0; i < size; i++) {
			list.add(new HttpHeader(xdr));
		}
		headers = list.toArray(new HttpHeader[list.size()]);

		command = xdr.xdrDecodeString();
	}
}
