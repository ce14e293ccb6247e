package components.uie_Alert;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the alert component.
 */
public class uie_AlertFactory implements Factory {

	/**
	 * Create a <code>uie_Alert</code> instance
	 * 
	 * @param in
	 *            the implementation details passed on to the component
	 * @return the component instance
	 */
	@Override
	public Component createInstance(final Object in) {

		// Each call returns a new uie_Alert that receives the given details unchanged.
		return new uie_Alert(in);
	}
}
