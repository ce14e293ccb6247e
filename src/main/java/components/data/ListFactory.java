package components.data;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the list component.
 */
public class ListFactory implements Factory {

	/**
	 * Create a <code>List</code> instance
	 * 
	 * @param in
	 *            the implementation details passed on to the component
	 * @return the component instance
	 */
	@Override
	public Component createInstance(final Object in) {

		// Each call returns a new List that receives the given details unchanged.
		return new List(in);
	}
}
