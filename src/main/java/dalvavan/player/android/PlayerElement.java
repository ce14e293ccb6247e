/*
 * Lets a player element hand out its own view and the view of its parent.
 */
package dalvavan.player.android;

import android.view.View;

public interface PlayerElement {

	public View getThisView();
	public View getParentView(); 
}
