package components.uie_DateTime2;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the date and time component.
 */
public class uie_DateTime2Factory implements Factory {

	/**
	 * Create a <code>uie_DateTime2</code> instance
	 * 
	 * @param in
	 *            the implementation details passed on to the component
	 * @return the component instance
	 */
	@Override
	public Component createInstance(final Object in) {

		// Each call returns a new uie_DateTime2 that receives the given details unchanged.
		return new uie_DateTime2(in);
	}
}
