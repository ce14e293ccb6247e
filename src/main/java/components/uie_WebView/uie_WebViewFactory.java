package components.uie_WebView;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the web view component.
 */
public class uie_WebViewFactory implements Factory {

	/**
	 * Create a <code>uie_WebView</code> instance
	 * 
	 * @param in
	 *            the implementation details passed on to the component
	 * @return the component instance
	 */
	@Override
	public Component createInstance(final Object in) {

		// Each call returns a new uie_WebView that receives the given details unchanged.
		return new uie_WebView(in);
	}
}
