package components.uie_BytesWriter;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the bytes writer component.
 */
public class uie_BytesWriterFactory implements Factory {

	/**
	 * Create a <code>uie_BytesWriter</code> instance
	 * 
	 * @param in
	 *            the implementation details passed on to the component
	 * @return the component instance
	 */
	@Override
	public Component createInstance(final Object in) {

		// Each call returns a new uie_BytesWriter that receives the given details unchanged.
		return new uie_BytesWriter(in);
	}
}
