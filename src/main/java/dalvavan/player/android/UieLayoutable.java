package dalvavan.player.android;

import android.view.View;
import android.view.ViewGroup;

/**
 * This is what the children of a UIELayout will use to talk to it so that the UIELayout is in charge of maintaining their positions and child views
 *
 */
public interface UieLayoutable {
		
	/**
	 * In UieLayout, index -1 or past the end appends; params must be UieLayout.LayoutParams.
	 */
	public void addView(View child, int index, ViewGroup.LayoutParams params);
	public void removeView(View view);
}
