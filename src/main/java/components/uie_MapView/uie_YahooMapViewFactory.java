/*
 * Creates each map component with its own new map implementation, differing only in which
 * implementation it uses.
 */
package components.uie_MapView;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_YahooMapViewFactory implements Factory {
	public Component createInstance(Object imp) {
		return new uie_MapView(imp, new YahooMapViewImpl());
	}
}
