/*
 * Pairs a component with an interface id, mapping any negative id to GENERIC_INSTANCE_ID;
 * NULL_INSTANCE holds no component.
 */
package com.dalvavan.player.component;

public final class InterfaceReference {
	
	public static final int GENERIC_INSTANCE_ID = -1;

	/**
	 * Type codes of data values: string, integer, boolean, component, hash, list and number.
	 */
	public static final int API_STRING = 0;
	public static final int API_INTEGER = 1;
	public static final int API_BOOL = 2;
	public static final int API_COMPONENT = 3;
	public static final int API_HASH = 4;
	public static final int API_LIST = 5;
	public static final int API_FLOAT = 6;

	public static final InterfaceReference NULL_INSTANCE = new InterfaceReference(null, GENERIC_INSTANCE_ID);
	
	private final Component _comp;
	private final int _id;
	
	public InterfaceReference(Component comp, int id)
	{
		_comp = comp;
		// For example, an id of -5 is stored as -1, while 0 and above are kept as given.
		_id = id < 0 ? GENERIC_INSTANCE_ID : id;
	}
	
	public final Component getComponent()
	{
		return _comp;
	}

	public final int getInterfaceId()
	{
		return _id;
	}	

}
