/*
 * Declares one callback that takes a MotionEvent and returns a boolean.
 */
package dalvavan.player.android.util;

import android.view.MotionEvent;

public interface TouchInterceptor {
    public boolean handleTouchEvent(MotionEvent event);
}
