package components.uie_NativeMenu;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the native menu component.
 */
public class uie_NativeMenuFactory implements Factory {

	/**
	 * Create a <code>uie_NativeMenu</code> instance
	 * 
	 * @param in
	 *            the implementation details passed on to the component
	 * @return the component instance
	 */
	@Override
	public Component createInstance(final Object in) {

		// Each call returns a new uie_NativeMenu that receives the given details unchanged.
		return new uie_NativeMenu(in);
	}
}
