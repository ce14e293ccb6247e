/*
 * Receives soft keyboard visibility changes, with zoom bounds when it is shown.
 */
package dalvavan.player.android;

import android.graphics.Rect;

public interface KeyboardListener {
	void keyboardHidden();
	void keyboardShown(Rect screenZoomBounds);
}
