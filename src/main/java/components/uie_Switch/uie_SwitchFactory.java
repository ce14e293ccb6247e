package components.uie_Switch;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the switch component.
 */
public class uie_SwitchFactory implements Factory {

	/**
	 * Create a <code>uie_Switch</code> instance
	 * 
	 * @param in
	 *            the implementation details passed on to the component
	 * @return the component instance
	 */
	@Override
	public Component createInstance(final Object in) {

		// Each call returns a new uie_Switch that receives the given details unchanged.
		return new uie_Switch(in);
	}
}
