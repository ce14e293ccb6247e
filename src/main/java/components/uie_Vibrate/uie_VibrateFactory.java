package components.uie_Vibrate;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the vibrate component.
 */
public class uie_VibrateFactory implements Factory {

	/**
	 * Create a <code>uie_Vibrate</code> instance
	 * 
	 * @param in
	 *            the implementation details passed on to the component
	 * @return the component instance
	 */
	@Override
	public Component createInstance(final Object in) {

		// Each call returns a new uie_Vibrate that receives the given details unchanged.
		return new uie_Vibrate(in);
	}
}
