package components.com_dalvavan_Properties;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the properties component.
 */
public class com_dalvavan_PropertiesFactory implements Factory {

	/**
	 * Create a <code>com_dalvavan_Properties</code> instance
	 * 
	 * @param in
	 *            the implementation details passed on to the component
	 * @return the component instance
	 */
	@Override
	public Component createInstance(final Object in) {

		// Each call returns a new com_dalvavan_Properties that receives the given details unchanged.
		return new com_dalvavan_Properties(in);
	}
}
