/*
 * Displays a rectangle with a background color and optional stroked border, or backs a scrollable
 * main view or a sub view placed inside one. prepareArgs pops its arguments from player as argMask
 * says and sets size and position. prepareView then chooses a plain ElementView, a
 * VersionedViewDelegate registered with ViewManager as a main view, or a SubElementView that
 * forwards touches to its main view. display runs any pending transition, retries a sub view's
 * parent lookup and, for clipped boxes, narrows the clip while children paint; unprepareArgs
 * undoes the ViewManager registration. The static VersionedViewDelegate.lastView carries one main
 * view into the next transition.
 */
package dalvavan.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dalvavan.player.component.PaintContext;

import java.util.Vector;

import dalvavan.player.android.ElementView;
import dalvavan.player.android.PlayerApp;
import dalvavan.player.android.UieLayout;
import dalvavan.player.android.VersionedViewDelegate;
import dalvavan.player.android.ViewManager;

public final class BoxElement extends DisplayElement {

    /**
     * Stroke paint for the border, set only together with boxToPaint.
     */
    private Paint paintForForeground;
    /**
     * Border rectangle in view coordinates; null means no border is drawn.
     */
    private Rect boxToPaint = null;
    private int backgroundColor;
    private int borderColor;
    /**
     * Pending transition bits set by prepareMainView and consumed by the next display.
     */
    private int transitionStyle = 0;
    /**
     * When true, children are clipped to this box both for painting and for pointer hits.
     */
    boolean isClipped;

    @Override
    protected void prepareArgs(Player elementIterator, Player player, Application containingApp,
            byte type, short argMask, EventElement eventList, int x, int y) {

        // Each bit of argMask says whether a value was pushed on player. Pops run from bit 0x0040 down to
        // 0x0001, so this order must mirror the push order. Absent values default to an opaque
        // white background, an opaque black border, zero size and no offset.
        isClipped = (argMask & 0x0040) != 0 ? player.popBoolean() : false;
        backgroundColor = (argMask & 0x0020) != 0 ? player.popInt() : 0xffffffff;
        borderColor = (argMask & 0x0010) != 0 ? player.popInt() : 0xff000000;
        int h = (argMask & 0x0008) != 0 ? player.popInt() : 0;
        int w = (argMask & 0x0004) != 0 ? player.popInt() : 0;

        setWidthHeight(w, h);
        y += (argMask & 0x0002) != 0 ? player.popInt() : 0;
        x += (argMask & 0x0001) != 0 ? player.popInt() : 0;
        setXY(x, y);

        // A border is prepared only when it differs from the background, PlayerApp.hasAlpha
        // reports true for it, and the box has some size.
        if (borderColor != backgroundColor &&
                PlayerApp.hasAlpha(borderColor) &&
                h + w > 0) {

            paintForForeground = new Paint();
            paintForForeground.setColor(borderColor);
            paintForForeground.setStyle(Paint.Style.STROKE);

            // Both paths pull the far edges in by one, e.g. w=10 gives right=9; only under
            // hardware acceleration does a width or height of 1 stay 1 instead of dropping to 0.
            if (PlayerApp.isHardwareAccelerated()) {
                int boxW = (w == 1 ? 1 : w - 1);
                int boxH = (h == 1 ? 1 : h - 1);
                boxToPaint = new Rect(0, 0, boxW, boxH);
            } else {
                boxToPaint = new Rect(0, 0, w - 1, h - 1);
            }
        }

        // Runs after setXY because prepareSubView reads getX and getY to grow its main view's
        // scroll content, and before the shift below so it sees the unshifted x.
        prepareView(player, w, h, borderColor, backgroundColor);        
        // main and sub views are stored shifted by 20000; show() takes the shift back off
        if ((isMainView || isSubView) && x < VIEW_OFFSET_LIMIT) {
            x += VIEW_OFFSET;
            setXY(x, y);
        }

    }

    @Override
    protected int show(Player elementIterator, Player player, byte type,
            int instanceX, int instanceY, int clipXstart, int clipYstart,
            int clipXend, int clipYend) {

        // Only an x above VIEW_OFFSET_LIMIT is reduced, so a box whose stored x was never shifted
        // keeps it.
        if ((isMainView || isSubView) && instanceX > VIEW_OFFSET_LIMIT) {
            instanceX -= VIEW_OFFSET;
        }
        return super.show(elementIterator, player, type, instanceX, instanceY, clipXstart, clipYstart, clipXend, clipYend);
    }

    @Override
    protected void showCallback() {                
        // Records a main view placed at the origin as lastView, the view the next transition
        // animates out.
        if (isMainView) {
            UieLayout.LayoutParams params = (UieLayout.LayoutParams) thisView.getLayoutParams();
            if (params != null && params.x == 0 && params.y == 0) {
                VersionedViewDelegate.lastView = (VersionedViewDelegate) thisView;
            }
        }
    }

    @Override
    protected void unprepareArgs(Player player, byte type) {
        // A non-sub box whose view is a VersionedViewDelegate, i.e. a main view, leaves
        // ViewManager and has its keyboard listener unregistered; a sub view only leaves the sub
        // view list.
        if (!isSubView) {
            if (thisView instanceof VersionedViewDelegate) {
                ViewManager.getViewManager().removeView(this);
                PlayerApp playerApp = (PlayerApp) player.getPlayerApp();
                playerApp.unregisterKeyboardListener((VersionedViewDelegate) thisView);
            }
        }
        if (isSubView) {
            ViewManager.getViewManager().removeSubView(this);
        }
        super.unprepareArgs(player, type);
    }

    @Override
    protected int hide(Player elementIterator, Player player, byte type,
            int instanceX, int instanceY, int clipXstart, int clipYstart,
            int clipXend, int clipYend) {

        return super.hide(elementIterator, player, type,
                instanceX, instanceY, clipXstart, clipYstart,
                clipXend, clipYend);
    }

    @Override
    protected int display(Player elementIterator, Player player, byte type, PaintContext paintContext) {

        int x = getX();
        int y = getY();
        int width = getWidth();
        int height = getHeight();

        if (isMainView) {
            // The bits are consumed once, so the animation runs only on the first display after
            // prepareMainView set them.
            if (transitionStyle != 0) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                Activity activity = (Activity) player.getPlayerApp();
                WindowManager windwoMgr = activity.getWindowManager();
                Display display = windwoMgr.getDefaultDisplay();
                display.getMetrics(displayMetrics);
                View lView = VersionedViewDelegate.lastView;
                // The outgoing animation targets the previous origin main view only while it is
                // attached and visible; lastView is then cleared so the next transition does not
                // animate it again.
                if (lView != null && lView.getParent() != null && lView.getVisibility() == View.VISIBLE) {
                    VersionedViewDelegate.setAnimation(VIEW_TRANSITION_OUT | transitionStyle, lView, displayMetrics);
                }
                VersionedViewDelegate.lastView = null;
                VersionedViewDelegate.setAnimation(VIEW_TRANSITION_IN | transitionStyle, thisView, displayMetrics);
                transitionStyle = 0;
            }

        } else if (isSubView && parentView == null) {
            // A sub view whose main view was not registered when prepareArgs ran retries the
            // lookup here, while parentView is still null.
            prepareSubView(player, getWidth(), getHeight(), thisViewID);
        }

        if (isClipped) {
            dalvavan.player.generic.PlayerApp playerApp = (dalvavan.player.generic.PlayerApp) paintContext;
            // The clip is saved and put back after the children paint, so siblings drawn later are
            // not confined to this box.
            Object clip = playerApp.getClip(paintContext);
            paintContext.reduceClip(x, y, width, height);

            int result = super.display(elementIterator, player, type, paintContext);

            playerApp.setClip(paintContext, clip);
            return result;
        }
        else {
            return super.display(elementIterator, player, type, paintContext);
        }

    }

    @Override
    synchronized public int displayView(Canvas canvas) {
        // Draws only the border; the background color was set on the view itself when it was
        // prepared.
        if (layoutParams != null && boxToPaint != null) {
            canvas.drawRect(boxToPaint, paintForForeground);
        }
        return 0;
    }

    @Override
    protected int getMouseHitCandidates(Player elementIterator, Player player, Application containingApp,
            byte type, EventElement eventList, int[] mouseCoordinates, 
            Vector candidates_out, Vector eventElements_out, Vector containingApps_out) {

        // A clipped box passes no pointer outside its bounds to its children. For a box at x=10,
        // width 50, mouseCoordinates[0]=60 misses, since 60-10=50 is not below 50.
        if (isClipped) {
            int mx = mouseCoordinates[0] - getX();
            int my = mouseCoordinates[1] - getY();

            if (mx < 0 || mx >= getWidth() || my < 0 || my >= getHeight()) {
                return 0;
            }
        }

        return super.getMouseHitCandidates(elementIterator, player, containingApp, type, eventList, mouseCoordinates, candidates_out, eventElements_out, containingApps_out);
    }

    @Override
    public boolean isClipped() {
        return isClipped;
    }

    /**
     * border is the border color, background the background. A top half of 0x00fa in background
     * marks a view: border's low 16 bits are the view ID and background's low 16 bits are flags,
     * where 0x0010 means sub view. E.g. background=0x00fa0010 with border=0x00000007 makes a sub
     * view inside main view 7. Any other background gives a plain ElementView under currentView.
     */
    private void prepareView(Player player, int width, int height, int border, int background) {
        ElementView theView = null;

        if ((background & VIEW_ISVIEW_MASK) == VIEW_ISVIEW) {
            int viewId = (border & VIEW_TAG_MASK);
            int viewFlags = (background & VIEW_FLAGS_MASK);

            if ((viewFlags & VIEW_SUBVIEW) != 0) {
                prepareSubView(player, width, height, viewId);
            } else {
                prepareMainView(player, width, height, viewId, viewFlags);
            }
        } else {
            Context activity = (Context) player.getPlayerApp();

            theView = new ElementView(activity);
            theView.setElement(this);
            thisView = theView;
            isSubView = false;
            isMainView = false;
            // Plain boxes attach under whatever view is current, whereas sub views attach to their
            // main view.
            parentView = currentView;

            theView.setMinimumWidth(width);
            theView.setMinimumHeight(height);
            theView.setSize(width, height);
            // a clipped box holds its children's views itself, so Android clips them to it
            theView.isClipped = isClipped;
        
            theView.setBackgroundColor(backgroundColor);
            theView.setVisibility(View.VISIBLE);
        }
    }

    private void prepareMainView(Player player, int width, int height, int viewId, int viewFlags) {
        thisViewID = viewId;
        VersionedViewDelegate theView = null;
        // A re-prepared main view keeps its existing delegate, flagging needsReparenting when the
        // current view differs from the one it was attached under.
        if (thisView == null) {
            Context activity = (Context) player.getPlayerApp();
            theView = VersionedViewDelegate.newInstance(activity);
            theView.setZoomLevel(100, false);
        } else {
            theView = (VersionedViewDelegate) thisView;
            needsReparenting = parentView != currentView;
        }

        thisView = theView;
        isMainView = true;
        isSubView = false;
        parentView = currentView;
        theView.setPlayer(player);
        theView.setViewId(viewId);
        theView.setViewElement(this);

        theView.setMinimumWidth(width);
        theView.setMinimumHeight(height);
        
        // Content size only grows, so a smaller re-prepare keeps the earlier scrollable extent.
        if (theView.getHorizontalContentSize() < width) {
            theView.setHorizontalContentSize(width);
        }

        if (theView.getVerticalContentSize() < height) {
            theView.setVerticalContentSize(height);
        }

        // Main views pass the clip flag to their view, as plain boxes do.
        theView.isClipped = isClipped;
        theView.setBackgroundColor(backgroundColor);
        ViewManager.getViewManager().addView(this);

        boolean verticalconsume = (viewFlags & VIEW_VERTICALSCROLL) != 0;
        boolean horizontalconsume = (viewFlags & VIEW_HORIZONTALSCROLL) != 0;
        boolean regularscroll = (viewFlags & VIEW_ENABLESCROLL) != 0;
        boolean autosize = (viewFlags & VIEW_AUTOSIZE) != 0;
        boolean flashscrollbar = (viewFlags & VIEW_FLASH_SCROLLBAR) != 0;
        boolean pagemode = ((viewFlags & VIEW_PAGEMODE) != 0);

        // Each style is given its current on/off state, so a flag absent from this viewFlags is
        // passed false.
        changeStyle(VIEW_VERTICALSCROLL, verticalconsume);
        changeStyle(VIEW_HORIZONTALSCROLL, horizontalconsume);
        changeStyle(VIEW_ENABLESCROLL, regularscroll);
        changeStyle(VIEW_AUTOSIZE, autosize);
        changeStyle(VIEW_FLASH_SCROLLBAR, flashscrollbar);
        changeStyle(VIEW_PAGEMODE, pagemode);        
        
        // Transition bits are ORed into any bits not yet consumed rather than replacing them.
        transitionStyle |= (viewFlags & VIEW_TRANSITION_LEFT);
        transitionStyle |= (viewFlags & VIEW_TRANSITION_RIGHT);
        transitionStyle |= (viewFlags & VIEW_TRANSITION_BOTTOM);
        transitionStyle |= (viewFlags & VIEW_TRANSITION_TOP);
    }

    /**
     * Creates the view only the first time. If the main view with ID viewId exists, touches go
     * to it and its scroll content grows to reach this box's far edge, measured from the main
     * view's position.
     */
    private void prepareSubView(Player player, int width, int height, int viewId) {
        isSubView = true;
        isMainView = false;
        thisViewID = viewId;

        ViewManager viewMgr = ViewManager.getViewManager();
        // Registered with ViewManager before its main view is looked up, on every call including
        // retries from display.
        viewMgr.addSubView(this);

        if (thisView == null) {

            Context activity = (Context) player.getPlayerApp();
            final ElementView theView = new SubElementView(activity);
            theView.setElement(this);
            thisView = theView;
            theView.setBackgroundColor(backgroundColor);

            theView.setMinimumWidth(width);
            theView.setMinimumHeight(height);
            theView.setSize(width, height);
        
            theView.setVisibility(View.VISIBLE);
        }

        BoxElement currentScrollView = (BoxElement) viewMgr.getViewById(viewId);
        if (currentScrollView != null) {
            // parentViewID and parentView are set only when the main view is found; display checks
            // parentView for null to retry.
            parentViewID = viewId;
            VersionedViewDelegate theView = (VersionedViewDelegate) currentScrollView.thisView;

            parentView = theView;
            SubElementView thisSubView = (SubElementView) thisView;
            thisSubView.setTouchParent(theView);

            // E.g. a sub box at x=30 and width 100 inside a main view at x=10 needs a horizontal
            // content size of at least 120.
            int maxX = getX() - currentScrollView.getX() + width;
            int maxY = getY() - currentScrollView.getY() + height;

            if (theView.getHorizontalContentSize() < maxX) {
                theView.setHorizontalContentSize(maxX);
            }
            if (theView.getVerticalContentSize() < maxY) {
                theView.setVerticalContentSize(maxY);
            }
        }

    }

    /**
     * View of a sub view box that hands touches to the scrolling main view once setTouchParent has
     * linked it.
     */
    private class SubElementView extends ElementView {
        private VersionedViewDelegate touchParent;

        public SubElementView(Context context) {
            super(context);
        }

        public SubElementView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SubElementView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A cancel on a view that is not GONE is handled locally rather than forwarded.
            if (getVisibility() != View.GONE && event.getAction() == MotionEvent.ACTION_CANCEL) {
                return super.onTouchEvent(event);
            }

            if (touchParent == null) {
                return super.onTouchEvent(event);
            }

            // hand the touch to the scrolling parent in screen coordinates
            event.setLocation(event.getRawX(), event.getRawY());
            return touchParent.onTouchEvent(event);
        }

        public void setTouchParent(VersionedViewDelegate parent) {
            touchParent = parent;
        }
    }


    @Override
    public String extraDebug1() {
        // Labels the element for debug output with its view ID.
        if (isSubView) {
            return " Subview(" + thisViewID + ")";
        }
        else if (isMainView) {
            return " Mainview(" + thisViewID + ")";
        }
        else {
            return super.extraDebug1();
        }
    }
    
}
