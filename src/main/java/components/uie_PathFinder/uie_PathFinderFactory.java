/*
 * Creates a new uie_PathFinder for each request, passing the player's implementation details on
 * unchanged.
 */
package components.uie_PathFinder;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_PathFinderFactory implements Factory {
    public Component createInstance(Object uieplayerImplementationDetails) {
        return new uie_PathFinder(uieplayerImplementationDetails);
    }
}
