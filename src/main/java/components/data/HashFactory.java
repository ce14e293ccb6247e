package components.data;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the hash component.
 */
public class HashFactory implements Factory {

	/**
	 * Create a <code>Hash</code> instance
	 * 
	 * @param in
	 *            the implementation details passed on to the component
	 * @return the component instance
	 */
	@Override
	public Component createInstance(final Object in) {

		// Each call returns a new Hash that receives the given details unchanged.
		return new Hash(in);
	}
}
