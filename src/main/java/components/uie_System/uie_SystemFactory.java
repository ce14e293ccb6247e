package components.uie_System;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

import dalvavan.player.Player;

/**
 * Hands out one shared uie_System per player, created on its first call and registered with the
 * player as a singleton reference.
 */
public class uie_SystemFactory implements Factory
{
	private static uie_System INSTANCE = null;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvavan.player.component.Factory#createInstance(java.lang.
	 * Object)
	 */
	public Component createInstance(Object uieplayerImplementationDetails)
	{
		// Arguments to later calls are not used once the instance exists for their player.
		if (INSTANCE == null || INSTANCE.uieInternal_getPlayer() != uieplayerImplementationDetails)
		{
			INSTANCE = new uie_System(uieplayerImplementationDetails);
			((Player) uieplayerImplementationDetails).addSingletonReference(INSTANCE);

		} //if Processes end here.

		return INSTANCE;
	}
}
