/*
 * Creates a fresh uie_Twitter for each request, passing the player details straight to its
 * constructor.
 */
package components.uie_Share;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_TwitterFactory implements Factory {

	@Override
	public Component createInstance(final Object uieplayerImplementationDetails) {
		return new uie_Twitter(uieplayerImplementationDetails);
	}
}
