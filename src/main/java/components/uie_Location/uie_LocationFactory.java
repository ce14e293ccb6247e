package components.uie_Location;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the location component.
 */
public class uie_LocationFactory implements Factory {

	/**
	 * Create a <code>uie_Location</code> instance
	 * 
	 * @param in
	 *            the implementation details passed on to the component
	 * @return the component instance
	 */
	@Override
	public Component createInstance(final Object in) {

		// Each call returns a new uie_Location that receives the given details unchanged.
		return new uie_Location(in);
	}
}
