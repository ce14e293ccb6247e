/*
 * Factory the player calls to create uie_Dialog components, each with its own new delegate.
 */
package components.uie_Dialog;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_DialogFactory implements Factory {
	@Override
	public Component createInstance(Object uieplayerImplementationDetails) {
		return new uie_Dialog(uieplayerImplementationDetails);
	}
}
