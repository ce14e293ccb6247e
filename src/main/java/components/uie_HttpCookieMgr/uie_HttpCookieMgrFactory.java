/*
 * Builds a new uie_HttpCookieMgr for each request, handing the implementation details straight to
 * its constructor.
 */
package components.uie_HttpCookieMgr;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_HttpCookieMgrFactory implements Factory {

	@Override
	public Component createInstance(Object implementationDetails) {
		return new uie_HttpCookieMgr(implementationDetails);
	}

}
