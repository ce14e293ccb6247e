/*
 * Contract for types that write themselves to, and read themselves from, an XdrParser.
 */
package com.dalvavan.microserver;

import java.io.IOException;

public interface XdrArg {
	void xdrEncode(XdrParser parser) throws IOException;
	void xdrDecode(XdrParser parser) throws IOException;
}
