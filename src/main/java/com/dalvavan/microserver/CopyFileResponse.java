package com.dalvavan.microserver;

/**
 * Result of a copy-file request: err is 0 on success and 4 when the file could not be written or
 * read, and body holds the bytes read (empty after a write).
 */
public class CopyFileResponse {
	public int err;
	public byte[] body;
}
