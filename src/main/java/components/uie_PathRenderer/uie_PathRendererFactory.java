/*
 * Factory the player uses to create a path renderer component, passing its implementation details
 * through to the constructor.
 */
package components.uie_PathRenderer;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_PathRendererFactory implements Factory {

	/*
	 * (non-Javadoc)
	 * @see com.dalvavan.player.component.Factory#createInstance(java.lang.Object)
	 */
	@Override
	public Component createInstance(Object uieplayerImplementationDetails) {
		return new uie_PathRenderer(uieplayerImplementationDetails);
	}

}
