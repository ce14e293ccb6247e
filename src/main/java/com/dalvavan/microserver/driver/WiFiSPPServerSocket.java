/*
 * Adapts a java.net.ServerSocket to IServerSocket, so TCP connections reach the same code as
 * Bluetooth ones.
 */
package com.dalvavan.microserver.driver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class WiFiSPPServerSocket implements IServerSocket {
    private ServerSocket mServerSocket;
	public WiFiSPPServerSocket(ServerSocket server) {
		mServerSocket = server;
	}

	/**
	 * Blocks until a TCP client connects, then wraps it.
	 */
	public ISocket accept() throws IOException {
		Socket socket = mServerSocket.accept();
		ISocket sppsocket = new WiFiSocket(socket);
		return sppsocket;
	}

	public void close() throws IOException {
		mServerSocket.close();
	}
}
