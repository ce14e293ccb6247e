package com.dalvavan.player.component;

/**
 * An image handed to components and to the paint context.
 */
public interface Image {

	/**
	 * The decoded content, or null while it is not (or could not be) loaded.
	 */
	public Object getAvailableContent();
}
