/*
 * Transport-neutral connection: callers read and write through the two streams and close it when
 * done.
 */
package com.dalvavan.microserver.driver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ISocket {
	public void connect() throws IOException;
	public void close() throws IOException;
	public InputStream getInputStream() throws IOException;
	public OutputStream getOutputStream() throws IOException;
}
