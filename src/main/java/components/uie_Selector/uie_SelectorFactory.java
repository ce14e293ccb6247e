/*
 * Creates each selector component for the player, always wiring it to a fresh default delegate.
 */
package components.uie_Selector;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_SelectorFactory implements Factory
{
	@Override
	public Component createInstance(Object uieplayerImplementationDetails) {
		return new uie_Selector(uieplayerImplementationDetails);
	}
	
}
