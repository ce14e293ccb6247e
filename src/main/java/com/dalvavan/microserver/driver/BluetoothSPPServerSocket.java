/*
 * Adapts a Bluetooth server socket to IServerSocket so the same accept loop can take Bluetooth
 * connections.
 */
package com.dalvavan.microserver.driver;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

public class BluetoothSPPServerSocket implements IServerSocket {
	private BluetoothServerSocket mServerSocket;
	public BluetoothSPPServerSocket(BluetoothServerSocket server) {
		mServerSocket = server;
	}

	/**
	 * Blocks until a client connects, then wraps that socket.
	 */
	public ISocket accept() throws IOException {
		BluetoothSocket socket = mServerSocket.accept();
		ISocket sppsocket = new BluetoothSPPSocket(socket);
		return sppsocket;
	}

	public void close() throws IOException {
		mServerSocket.close();
	}
}
