/*
 * Creates status bar notification components for the player, building one new instance for each
 * request.
 */
package components.uie_StatusBarNotification;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_StatusBarNotificationFactory implements Factory {
	@Override
	public Component createInstance(Object uieplayerImplementationDetails) {
		// Each instance keeps its own notification, ID and settings.
		return new uie_StatusBarNotification(uieplayerImplementationDetails);
	}
}
