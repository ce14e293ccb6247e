package components.uie_Bytes;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the bytes component.
 */
public class uie_BytesFactory implements Factory {

	/**
	 * Create a <code>uie_Bytes</code> instance
	 * 
	 * @param in
	 *            the implementation details passed on to the component
	 * @return the component instance
	 */
	@Override
	public Component createInstance(final Object in) {

		// Each call returns a new uie_Bytes that receives the given details unchanged.
		return new uie_Bytes(in);
	}
}
