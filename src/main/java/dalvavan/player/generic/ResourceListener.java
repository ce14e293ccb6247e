/*
 * Callback pair told about a RemoteObject when a resource is loaded or unloaded.
 */
package dalvavan.player.generic;

import dalvavan.player.RemoteObject;

public interface ResourceListener {
	public void loaded(RemoteObject res);
	public void unloaded(RemoteObject res);
}
