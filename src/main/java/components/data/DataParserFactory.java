package components.data;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the data parser component.
 */
public class DataParserFactory implements Factory {

	/**
	 * Create a <code>DataParser</code> instance
	 * 
	 * @param in
	 *            the implementation details passed on to the component
	 * @return the component instance
	 */
	@Override
	public Component createInstance(final Object in) {

		// Each call returns a new DataParser that receives the given details unchanged.
		return new DataParser(in);
	}
}
