package com.dalvavan.player.component;

/**
 * Creates instances of one native component.
 */
public interface Factory {

	/**
	 * The opaque argument is the player, which the new Component keeps.
	 */
	public Component createInstance(Object uieplayerImplementationDetails);
}
