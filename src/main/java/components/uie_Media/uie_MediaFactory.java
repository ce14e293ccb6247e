package components.uie_Media;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the media component.
 */
public class uie_MediaFactory implements Factory {

	/**
	 * Create a <code>uie_Media</code> instance
	 * 
	 * @param in
	 *            the implementation details passed on to the component
	 * @return the component instance
	 */
	@Override
	public Component createInstance(final Object in) {

		// Each call returns a new uie_Media that receives the given details unchanged.
		return new uie_Media(in);
	}
}
