/*
 * Checked exception whose only state is the message passed to Exception.
 */
package com.dalvavan.microserver;

/**
 * MicroServerの内部で発生した例外 
 */
public class MicroServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public MicroServerException(String message) {
		super(message);
	}
}
