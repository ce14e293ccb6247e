/*
 * Forwards each call unchanged to the Bluetooth socket given at construction, so its IOExceptions
 * reach the caller; unlike WiFiSocket, connect does real work here.
 */
package com.dalvavan.microserver.driver;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Adapts a connected Bluetooth socket to ISocket.
 */
public class BluetoothSPPSocket implements ISocket {
	private BluetoothSocket mSocket;
	public BluetoothSPPSocket(BluetoothSocket socket) {
		mSocket = socket;
	}

	/**
	 * Android's BluetoothSocket.connect blocks until the link is made or fails.
	 */
	public void connect() throws IOException {
		mSocket.connect();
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
