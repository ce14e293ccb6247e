package com.dalvavan.player.component;

/**
 * Raw bytes handed to components.
 */
public interface ByteArray {

	public byte[] data();

	public int length();
}
