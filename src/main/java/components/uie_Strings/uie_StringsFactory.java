package components.uie_Strings;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the strings component.
 */
public class uie_StringsFactory implements Factory {

	/**
	 * Create a <code>uie_Strings</code> instance
	 * 
	 * @param in
	 *            the implementation details passed on to the component
	 * @return the component instance
	 */
	@Override
	public Component createInstance(final Object in) {

		// Each call returns a new uie_Strings that receives the given details unchanged.
		return new uie_Strings(in);
	}
}
