/*
 * A TextView that passes its touches on to a parent view or the PlayerApp when it carries
 * hotspots. Child adds and removes are handed to the surrounding layouts, since a text view holds
 * no children itself.
 */
package dalvavan.player.android;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CustomTextView extends TextView implements ElementViewInterface, UieLayoutable {
    private ViewElement element;
    private boolean hasHotspots = false;
    private PlayerApp app;
    private View touchParent;

    public CustomTextView(Context context) {
        super(context);
    }

    @Override
    public UieLayout.LayoutParams getLayoutParams() {
        return (UieLayout.LayoutParams) super.getLayoutParams();
    }

    public void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // TextView handles the touch first, so normal text behaviour stays whether or not hotspots
        // are on.
        super.onTouchEvent(event);

        if (hasHotspots) {
            // Raw coordinates are screen-relative, so the forwarded copy carries the absolute
            // position rather than one local to this view.
            float newX = event.getRawX();
            float newY = event.getRawY();

            // A copy is moved so the caller's event keeps its own location; the copy is recycled
            // once dispatch returns.
            MotionEvent playerEvent = MotionEvent.obtain(event);
            playerEvent.setLocation(newX, newY);

            if(touchParent != null) {
                touchParent.onTouchEvent(playerEvent);
            } else {
                app.onTouchEvent(playerEvent);
            }
            playerEvent.recycle();
        }

        // Returning false when there are no hotspots leaves the gesture to the views beneath.
        return hasHotspots;
    }

    @Override
    public void setElement(ViewElement element) {
        this.element = element;
    }

    @Override
    public ViewElement getElement() {
        return element;
    }

    /**
     * New children go to the parent, which must be a UieLayout.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        ((UieLayout) this.getParent()).addView(child, index, params);
    }

    @Override
    public void removeView(View view) {
        // A view with no parent is left as it is.
        if(view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void setHotspots(boolean hotspots) {
        hasHotspots = hotspots;
    }

    public void setTouchParents(View parent, PlayerApp playerApp) {
        touchParent = parent;
        app = playerApp;
    }
}
