/*
 * Creates a new ux_NavSystem component on each request, passing the player's opaque details
 * through unchanged.
 */
package components.ux_NavSystem;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class ux_NavSystemFactory implements Factory {
    public Component createInstance(Object uieplayerImplementationDetails) {
        return new ux_NavSystem(uieplayerImplementationDetails);
    }
}
