/*
 * Creates a ux_File component on each request, handing the player's opaque details straight to its
 * constructor.
 */
package components.ux_File;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory class for ux_File.
 */
public class ux_FileFactory implements Factory
{
    public Component createInstance(Object uieplayerImplementationDetails)
    {
        return new ux_File(uieplayerImplementationDetails);
    }
}
