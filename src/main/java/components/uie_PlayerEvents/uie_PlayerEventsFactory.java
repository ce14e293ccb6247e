package components.uie_PlayerEvents;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the player events component.
 */
public class uie_PlayerEventsFactory implements Factory {

	/**
	 * Create a <code>uie_PlayerEvents</code> instance
	 * 
	 * @param in
	 *            the implementation details passed on to the component
	 * @return the component instance
	 */
	@Override
	public Component createInstance(final Object in) {

		// Each call returns a new uie_PlayerEvents that receives the given details unchanged.
		return new uie_PlayerEvents(in);
	}
}
