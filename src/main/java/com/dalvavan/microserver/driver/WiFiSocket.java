package com.dalvavan.microserver.driver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * TCP counterpart of BluetoothSPPSocket; adapts an accepted java.net socket to ISocket.
 */
public class WiFiSocket implements ISocket {
	private Socket mSocket;
	public WiFiSocket(Socket socket) {
		mSocket = socket;
	}

	/**
	 * The socket is already connected when the server socket accepts it, so there is nothing to do.
	 */
	public void connect() throws IOException {
	}

	public void close() throws IOException {
		mSocket.close();
	}

	public InputStream getInputStream() throws IOException {
		return mSocket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return mSocket.getOutputStream();
	}
}
