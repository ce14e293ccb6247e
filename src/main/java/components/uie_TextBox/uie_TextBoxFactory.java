package components.uie_TextBox;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the text box component.
 */
public class uie_TextBoxFactory implements Factory {

	/**
	 * Create a <code>uie_TextBox</code> instance
	 * 
	 * @param in
	 *            the implementation details passed on to the component
	 * @return the component instance
	 */
	@Override
	public Component createInstance(final Object in) {

		// Each call returns a new uie_TextBox that receives the given details unchanged.
		return new uie_TextBox(in);
	}
}
