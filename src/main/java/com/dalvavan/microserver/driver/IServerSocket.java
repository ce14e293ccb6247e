/*
 * Abstracts a listening socket so Bluetooth and TCP listeners can be used interchangeably.
 */
package com.dalvavan.microserver.driver;

import java.io.IOException;

public interface IServerSocket {
	public ISocket accept() throws IOException;
	public void close() throws IOException;
}
