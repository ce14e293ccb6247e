/*
 * Wraps one Android View for the player: show() and hide() queue operations on the PlayerApp view
 * queue that attach the view to its parent, or detach it, on a later run rather than on the
 * calling thread. Style bits, integer properties, zoom, scroll and paging calls are forwarded to
 * the view only when it is a VersionedViewDelegate; otherwise setters do nothing and getters
 * return 0, -1 or the caller's default. The fields thisView, parentView, layoutParams and
 * needsReparenting are copied into finals before each queued operation, so later field changes do
 * not affect an operation already queued. The styles word carries a read-only bit that only
 * setIsSubView changes, and getViewOrRootId caches an event id that hide() clears.
 */
package dalvavan.player.android;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dalvavan.player.component.PaintContext;

import java.util.ArrayList;

import dalvavan.player.Player;
import dalvavan.player.generic.ViewObserver;

/**
 * Android implementation of UIB ViewElement
 */
public class ViewElement implements dalvavan.player.generic.ViewElement, PlayerElement {

    /**
     * Bit kept in styles while this element is a sub view; changeStyle and setStyle strip it from
     * their input and keep its current state, so only setIsSubView turns it on or off. It has the
     * same value as VIEW_SUBVIEW (16).
     */
    private static final int STYLES_READONLY_MASK = 0x10;

    private static final String LOGTAG="uie";

    public static View currentView = null;

    public static int currentEventViewId = -1;

    /**
     * The style bits tested by applyStyle are 1, 2, 4, 8, 32 and 256; the small values also serve
     * as integer property keys, passed as decimal strings, so one number such as 4 means scroll
     * enabling as a style but animation enabling as a property key.
     */
    public static final int VIEW_AUTOSIZE       =      8; 
    public static final int VIEW_ENABLESCROLL   =      4; 
    public static final int VIEW_SHOW_VERT_SCROLLERS = 1;
    public static final int VIEW_SHOW_HORIZ_SCROLLERS = 0;
    public static final int VIEW_VERTICALSCROLL =      1;
    public static final int VIEW_HORIZONTALSCROLL =    2;
    public static final int VIEW_ANIMATION_ENABLED =   4;
    public static final int VIEW_IS_SCROLLING =        2;
    public static final int VIEW_IS_ZOOMING =          3;
    public static final int VIEW_FLASH_SCROLLBAR =    32;
    public static final int VIEW_PAGEMODE =          256;
    public static final int VIEW_PAGE_HORIZONTALLY = 5;
    public static final int VIEW_PAGE_VERTICALLY =   6;
    public static final int VIEW_ANDROID_AUTO_ZOOM  = 700;
	public static final int VIEW_ADD_TO_BACK =         -1;
	public static final int VIEW_ADD_TO_TOP =          -2;

    public static final int VIEW_TAG_MASK       = 0xFFFF;
    public static final int VIEW_FLAGS_MASK     = 0xFFFF;

    public static final int VIEW_ALIGN_PARENT   =     128;
    /**
     * Each align value is VIEW_ALIGN_ENABLE (-32768) plus one low bit: TOP adds 1, CENTER 2,
     * BOTTOM 4, LEFT 8, RIGHT 16 and MAX 256, e.g. -32768 + 16 = -32752.
     */
    public static final int VIEW_ALIGN_ENABLE   = -32768; // 0's as no-op 
    public static final int VIEW_ALIGN_TOP      = -32767;
    public static final int VIEW_ALIGN_CENTER   = -32766;
    public static final int VIEW_ALIGN_BOTTOM   = -32764;
    public static final int VIEW_ALIGN_LEFT     = -32760;
    public static final int VIEW_ALIGN_RIGHT    = -32752;
    public static final int VIEW_ALIGN_MAX      = -32512;

    /**
     * Transition bits passed to setAnimation by applyStyle; they do not overlap the scroll, size
     * or page style bits.
     */
    public static final int VIEW_TRANSITION_LEFT  =   0x40;
    public static final int VIEW_TRANSITION_RIGHT =   0x80;
    public static final int VIEW_TRANSITION_TOP    = 0x400;
    public static final int VIEW_TRANSITION_BOTTOM = 0x200;
    public static final int VIEW_TRANSITION_LEFT_FLIP  = 0x800;
    public static final int VIEW_TRANSITION_RIGHT_FLIP  = 0x1000;

    public static final int VIEW_TRANSITION_IN =         0x2000;
    public static final int VIEW_TRANSITION_OUT =        0x4000;

    public static final int VIEW_SUBVIEW =             16;
	public static final int VIEW_X_OFFSET =         10000;
	public static final int VIEW_OFFSET =           20000;
	public static final int VIEW_OFFSET_LIMIT =     15000;
    public static final int VIEW_ISVIEW =           16384000;
    public static final int VIEW_ISVIEW_MASK =      0xFFFF0000;

    /**
     * The wrapped view; when it is a VersionedViewDelegate, most ViewElement calls are forwarded
     * to it.
     */
    public View thisView = null; 
	/**
	 * Container that show() adds thisView to; hide() falls back to the view's real parent when
	 * this is null.
	 */
	public View parentView = null; 
	/**
	 * Read and cleared by show(); when true and the view is already attached, the queued operation
	 * detaches it and adds it again.
	 */
	protected boolean needsReparenting = false;
	protected int thisViewID = 0;	
    protected int parentViewID = 0;  
	/**
	 * Passed to setLayoutParams and addView in show(); hide() sets it to null, so a later show()
	 * uses whatever value is set by then.
	 */
	public UieLayout.LayoutParams layoutParams = null;
    public boolean isMainView = false;
    public boolean isSubView = false;    
    protected Player _player = null; 
    /**
     * Cached result of getViewOrRootId; null means not yet computed.
     */
    private Integer viewOrRootID;
    /**
     * Last applied style bits plus the read-only bit; changed even when the view is not a
     * delegate, so getStyle reports requested bits, not confirmed ones.
     */
    private int styles = 0;

	//TODO reset the view and viewObserver
	protected void setView(View view) {
		// Only swaps the reference; observers set on the earlier view are not moved to the new
		// one.
		this.thisView = view;
	}
    
    /**
     * Convenience method to return ViewElement#getThisView() cast to VersionedViewDelegate
     * 
     * <p>Returns null if thisView is null or is not a VersionedViewDelegate</p>
     * @return the view delegate, or null
     */
    private final VersionedViewDelegate getViewDelegate() {
        VersionedViewDelegate vdelegate = null;
        if(this.thisView != null) {
            if(thisView instanceof VersionedViewDelegate) {
                vdelegate = (VersionedViewDelegate) thisView;
            }
        }
        return vdelegate;
    }
    
	/**
	 * Keeps the read-only bit in styles in step with the sub-view flag.
	 */
	protected void setIsSubView(boolean b) {
        isSubView = b;
        if (isSubView) {
            styles |= STYLES_READONLY_MASK;
        } else {
            styles &= ~STYLES_READONLY_MASK;
        }
    }
    
    /********** PlayerElement Methods *****************************/

	protected int show(Player elementIterator, Player player, byte type, int instanceX, int instanceY, int clipXstart, int clipYstart, int clipXend, int clipYend) {
        // Kept so later calls can reach the player; set on every show() even when there is no
        // view.
        this._player = player;
		if (thisView != null) {
            // Registers the delegate for post-view operations; hide() removes it again.
            if(thisView instanceof VersionedViewDelegate){
                ((PlayerApp)player.getPlayerApp()).addPostViewOps((VersionedViewDelegate)thisView);
            }
		    // The operation runs later on the queue, so the current fields are copied into finals
		    // here; changes made after this call do not alter the queued work.
		    final View pview = parentView;
		    final View cview = thisView;
		    final UieLayout.LayoutParams cparams = layoutParams;
		    final boolean forceReparenting = needsReparenting;
            // Cleared now so that each request causes at most one reparent, even if show() is
            // called again before the queue runs.
            needsReparenting = false;
            final boolean startingVisible = startVisible();

			((PlayerApp)player.getPlayerApp()).queueViewOperation(new ViewElementOperation(){

				public void run() {
				    //TODO plumb an interface into popovers to stash and unstash sub views  
				    ArrayList<View> children = new ArrayList<View>();

				    // To reparent an attached view, a UieLayout first has its children moved into
				    // a list and removed, then the view itself is removed from its parent.
				    if (forceReparenting && cview.getParent() != null){
				    	if (cview instanceof UieLayout){
                            final int childCount = ((UieLayout)cview).getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                // Index 0 is taken each time because removal shifts the rest down;
                                // with three children the list ends up in their original order.
                                final View child = ((UieLayout)cview).getChildAt(0);
				    			children.add(child);
                                ((UieLayout)cview).removeView(child);
                            }
                        }
                    	((ViewGroup)cview.getParent()).removeView(cview);
	                }
                    
					// Adds the view only when it has no parent, that is on the first show or after
					// the forced removal above; an attached view is left where it is.
					if (pview != null && 
                        (pview instanceof ViewGroup) &&
                        cview.getParent() == null) {

                        // Layout params are set on the view as well as passed to addView.
                        cview.setLayoutParams(cparams);
                        ((ViewGroup)pview).addView(cview, cparams);

                        //TODO transitions
                        if (startingVisible) {
                            // INVISIBLE keeps the view's space in layout, unlike the GONE used by
                            // hide().
                            cview.setVisibility(View.VISIBLE);
                        } else {
                            cview.setVisibility(View.INVISIBLE);
                        }
					}

                    //TODO check for linear layout
					for (View child : children){
                        ((UieLayout)cview).addView(child, child.getLayoutParams());
                    }

                    // Runs on the queue after the view has been attached, so subclasses can rely
                    // on it being in the hierarchy.
                    showCallback();
                }
                @Override  public String getOperationType() { return "show()"; }
			});
		} else {
            // With no view, any parent set earlier is dropped.
            parentView = null;
        }
		// Always returns 0.
		return 0;
	}
	
    protected void showCallback() {

    }

    /**
     * Subclasses return false to have the view added as INVISIBLE instead of VISIBLE.
     */
    protected boolean startVisible() {
        return true;
    }

	/**
	 * Synchronized on this element, but the removal itself runs later when the queue runs the
	 * operation.
	 */
	protected synchronized int hide(Player elementIterator, 
            Player player, byte type, int instanceX, int instanceY, 
            int clipXstart, int clipYstart, int clipXend, int clipYend) {
		if (thisView != null) {
            if(thisView instanceof VersionedViewDelegate){
                ((PlayerApp)player.getPlayerApp()).removePostViewOps((VersionedViewDelegate)thisView);
            }
		    final View cview = thisView;
			final View pview = parentView;
			((PlayerApp)player.getPlayerApp()).queueViewOperation(new ViewElementOperation() {
				
				public void run() {
                    //TODO transitions
                    cview.setVisibility(View.GONE);
                    // Lets the element behind an ElementView release its resources before the view
                    // is detached.
                    if (cview instanceof ElementView && ((ElementView)cview).getElement()!=null){
                        ((ElementView)cview).getElement().freeResources();
				    }
					// Falls back to the view's current parent when no parentView was set.
					View parent = pview;
					if (parent==null && cview.getParent() instanceof View) {
						parent = (View)cview.getParent();
					}

                    // Removal needs a UieLayoutable parent; for any other parent, or none, the
                    // queued operation throws IllegalStateException.
                    if (parent instanceof UieLayoutable){
                        ((UieLayoutable)parent).removeView(cview);
				    } else {
                        throw new IllegalStateException();
				    }
				}
                @Override  public String getOperationType() { return "hide()"; }
			});
		    layoutParams = null;
		}
		// Cleared even without a view, so the next getViewOrRootId walks the hierarchy again.
		viewOrRootID = null;
		return 0;
	}
	
	/**
	 * The base class draws nothing and returns 0.
	 */
	protected int display(Player elementIterator, Player player, byte type, PaintContext paintContext) {
		return 0;
	}
	
	protected int displayView(Canvas canvas) {
		return 0;
	}
	
	public void freeResources(){
	}

	/********** end PlayerElement Methods *****************************/
	
	
	/********** ViewElement Methods *****************************/

	public void setParentView(View view) {
        this.parentView = view;
	}
	
	public int getId() {
		return this.thisViewID;
	}

	/**
	 * The observer is only handed to setViewObserver on the delegate; with no delegate it is
	 * dropped and not stored here.
	 */
	public void addViewObserver(ViewObserver viewObserver) {
        final VersionedViewDelegate vdelegate = getViewDelegate();
		if(vdelegate != null){
			vdelegate.setViewObserver(viewObserver);
		}
	}

	public void removeViewObserver(ViewObserver viewObserver) {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        // A null observer or a non-delegate view makes this a no-op.
        if (vdelegate != null && viewObserver != null) {
            vdelegate.removeViewObserver(viewObserver);
        }
	}

    /**
     * Example: with styles 0x10 (sub view), changeStyle(0x11, false) applies 0x01 off, turning the
     * vertical scroll bar off, and ORing STYLES_READONLY_MASK into the clear mask keeps 0x10,
     * leaving styles 0x10.
     */
    public void changeStyle(int deltaStyle, boolean bSet) {
        applyStyle(deltaStyle & ~STYLES_READONLY_MASK, bSet);
        if (bSet) {
            styles |= (deltaStyle & ~STYLES_READONLY_MASK);
        } else {
            styles &= ~deltaStyle | STYLES_READONLY_MASK;
        }
    }

    public void setStyle(int style) {
        // The check compares the full value including the read-only bit, so a style differing only
        // in bit 0x10 still goes through the reapply below.
        if (style != styles) {
            // remove the "read only" bit
            int newStyle = style & ~STYLES_READONLY_MASK;
            // Every bit not in the new style, minus the read-only bit, is applied as off; e.g.
            // styles 0x05 and setStyle(0x0C) turn scrolling and autosize on and the vertical and
            // horizontal scroll bars, flash and page mode off.
            int clearStyle = ~newStyle;
            clearStyle &= ~STYLES_READONLY_MASK;

            applyStyle(newStyle, true);
            applyStyle(clearStyle, false);

            // The stored value is newStyle plus the read-only bit as it was before.
            styles = newStyle | (styles & STYLES_READONLY_MASK);
        }
    }

    /**
     * Each set bit calls its matching delegate setter with bSet; without a delegate nothing
     * happens.
     */
    private void applyStyle(int style, boolean bSet){
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            if ((style & VIEW_VERTICALSCROLL)!=0) {
                vdelegate.setVertScrollBar(bSet);
            }
            if ((style & VIEW_HORIZONTALSCROLL)!=0) {
                vdelegate.setHorizScrollBar(bSet);
            }
            if ((style & VIEW_ENABLESCROLL)!=0) {
                vdelegate.setScrollable(bSet);
            }
            if ((style & VIEW_AUTOSIZE)!=0) {
                vdelegate.setAutoSize(bSet);
            }
            if ((style & VIEW_FLASH_SCROLLBAR)!=0) {
                vdelegate.setFlashScrollBars(bSet);
            }
            if ((style & VIEW_PAGEMODE) != 0) {
                vdelegate.setPageMode(bSet);
            }

            //TODO is transition style the same as direction?
            if((style & VIEW_TRANSITION_LEFT) != 0) {
                vdelegate.setAnimation(VIEW_TRANSITION_LEFT);
            }
            if((style & VIEW_TRANSITION_RIGHT) != 0) {
                vdelegate.setAnimation(VIEW_TRANSITION_RIGHT);
            }
            if((style & VIEW_TRANSITION_BOTTOM) != 0) {
                vdelegate.setAnimation(VIEW_TRANSITION_BOTTOM);
            }
            if((style & VIEW_TRANSITION_TOP) != 0) {
                vdelegate.setAnimation(VIEW_TRANSITION_TOP);
            }
            if((style & VIEW_TRANSITION_LEFT_FLIP) != 0) {
                vdelegate.setAnimation(VIEW_TRANSITION_LEFT_FLIP);
            }
            if((style & VIEW_TRANSITION_RIGHT_FLIP) != 0) {
                vdelegate.setAnimation(VIEW_TRANSITION_RIGHT_FLIP);
            }
        }
    }

    public int getStyle() {
        return styles;
    }
    
    //TODO reverse function 
    public void setIntProperty(String key, int value) {
        // Only keys 700, 4, 5 and 6 are writable; e.g. setIntProperty("5", 2) calls
        // setPagingDirection(2, true), and any other key is ignored.
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            int akey = -1;
            try {
                // A key that is not a decimal number leaves akey at -1, which matches no case.
                akey = Integer.parseInt(key);
            }
            catch (NumberFormatException e) {
                //swallow
            }
            switch(akey){
                case VIEW_ANDROID_AUTO_ZOOM:
                    vdelegate.setAutoZoom((value != 0));
                    break;
                case VIEW_ANIMATION_ENABLED:
                    vdelegate.setTransitionsEnabled((value != 0));
                    break;
                case VIEW_PAGE_HORIZONTALLY:
                    vdelegate.setPagingDirection(value, true);
                    break;
                case VIEW_PAGE_VERTICALLY:
                    vdelegate.setPagingDirection(value, false);
                    break;
            }
        }
    }

    final static String[] getIntPropertyKeys(){
        // Returns the eight readable keys as decimal strings: "0", "1", "2", "3", "4", "5", "6"
        // and "700".
        String[] keys = new String[]{
            Integer.toString(VIEW_SHOW_HORIZ_SCROLLERS),
            Integer.toString(VIEW_SHOW_VERT_SCROLLERS),
            Integer.toString(VIEW_IS_SCROLLING),
            Integer.toString(VIEW_IS_ZOOMING),
            Integer.toString(VIEW_ANIMATION_ENABLED),
            Integer.toString(VIEW_PAGE_HORIZONTALLY),
            Integer.toString(VIEW_PAGE_VERTICALLY),
            Integer.toString(VIEW_ANDROID_AUTO_ZOOM),
        };
        return keys;
    }

    final static String[] getStringPropertyKeys(){
        // No string properties are supported, so the list is empty.
        final String[] keys = new String[]{};
        return keys;
    }

    
    //TODO readonly and write only
    public int getIntProperty(String key, int defaultValue) {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        // Without a delegate the default is returned even for known keys.
        if (vdelegate != null) {
            int akey = -1;
            try {
                akey = Integer.parseInt(key);
            }
            catch (NumberFormatException e) {
            }
            int value = 0;
            switch(akey){
                // Both scroller keys always read as 0.
                case VIEW_SHOW_HORIZ_SCROLLERS:
                case VIEW_SHOW_VERT_SCROLLERS:
                    value = 0;
                    break;
                case VIEW_IS_SCROLLING:
                    // Reads 1 only while the delegate reports DRAG mode; key 3 does the same for
                    // ZOOM.
                    value = (vdelegate.getMode() == VersionedViewDelegate.Mode.DRAG ?
                        1 : 0);
                    break;
                case VIEW_IS_ZOOMING:
                    value = (vdelegate.getMode() == VersionedViewDelegate.Mode.ZOOM ?
                        1 : 0);
                    break;
                case VIEW_ANIMATION_ENABLED:
                    value = vdelegate.isTransitionsEnabled() ? 1 : 0;
                    break;
                case VIEW_PAGE_HORIZONTALLY:
                    value = vdelegate.getPagingDirection(true);
                    break;
                case VIEW_PAGE_VERTICALLY:
                    value = vdelegate.getPagingDirection(false);
                    break;
                case VIEW_ANDROID_AUTO_ZOOM:
                    value = vdelegate.isAutoZoom() ? 1 : 0;
                    break;
                default:
                    // Unknown or unparsable keys, e.g. getIntProperty("abc", 7), return the
                    // default 7.
                    value = defaultValue;
            }
            return value;
        }else{
            return defaultValue;
        }
    }
    public void setStringProperty(String key, String value) {
    }
    /**
     * String properties are not stored, so the default always comes back.
     */
    public String getStringProperty(String key, String defaultValue) {
        return defaultValue;
    }

    // TODO confirm and debt
    public int getViewHeight() {
        // Without a view the height is 0, the same value an Android view reports before layout.
        int r = 0;
        if (thisView != null) {
            r = thisView.getHeight();
        }
        return r;
    }
    
    // TODO confirm and debt
    public int getViewWidth() {
        int r = 0;
        if (thisView != null) {
            r = thisView.getWidth();
        }
        return r;
    }
    
    // TODO confirm and debt
    //TODO x relative to root view
    public int getViewX() {
        // Position is in screen coordinates and is -1 without a view, unlike the 0 returned for
        // width and height.
        int r = -1;
        if (thisView != null) {
            int[] loc = new int[]{0, 0}; 
            // Fills loc with the view's x and y on screen.
            thisView.getLocationOnScreen(loc);
            r = loc[0];
        }
        return r;
    }

    // TODO confirm and debt
    public int getViewY() {
        int r = -1;
        if (thisView != null){
            int[] loc = new int[]{0, 0}; 
            thisView.getLocationOnScreen(loc);
            r = loc[1];
        }
        return r;
    }

    public void setZoomPercent(int z, boolean animate) {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            // Zoom calls go straight to the delegate; each getter here returns 0 when there is
            // none.
            vdelegate.setZoomLevel(z, animate);
        }
    }

    public int getZoomPercent() {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            return vdelegate.getZoomLevel();
        }
        return 0;
    }


    public void setMinZoomPercent(int z) {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            vdelegate.setMinimumZoomLevel(z);
        }
    }

    public int getMinZoomPercent() {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            return vdelegate.getMinimumZoomLevel();
        }
        return 0;
    }

    public void setMaxZoomPercent(int z) {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            vdelegate.setMaximumZoomLevel(z);
        }
    }

    public int getMaxZoomPercent() {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            return vdelegate.getMaximumZoomLevel();
        }
        return 0;
    }
    
    public void setHorizontalContentSize(int offset) {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            // The value is passed through to the delegate unchanged.
            vdelegate.setHorizontalContentSize(offset);
        }
    }

    public int getHorizontalContentSize() {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            return vdelegate.getHorizontalContentSize();
        }
        return 0;
    }

    public void setVerticalContentSize(int offset) {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            vdelegate.setVerticalContentSize(offset);
        }
    }

    public int getVerticalContentSize() {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null) {
            return vdelegate.getVerticalContentSize();
        }
        return 0;
    }
    
    public void setHorizontalScrollPosition(int offset, boolean animate) {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            vdelegate.setHorizontalScrollPosition(offset, animate);
        }
    }

    public int getHorizontalScrollPosition() {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            return vdelegate.getHorizontalScrollPosition();
        }
        return 0;
    }
    
    public void setVerticalScrollPosition(int offset, boolean animate) {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            vdelegate.setVerticalScrollPosition(offset, animate);
        }
    }

    public int getVerticalScrollPosition() {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            return vdelegate.getVerticalScrollPosition();
        }
        return 0;
    }

    public void setScrollPosition(int x, int y, boolean animate) {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            // Horizontal position is set before vertical, both with the same animate flag.
            vdelegate.setHorizontalScrollPosition(x, animate);
            vdelegate.setVerticalScrollPosition(y, animate);
        }
    }

    public void setPageSize(int size) {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            vdelegate.setPageSize(size);
        }
    }

    public int getPageSize() {
        int res = 0;
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            res = vdelegate.getPageSize();
        }
        return res;
    }

    public void setPageNumber(int number, boolean animate) {
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            // Forwarded as given; no range check is made here.
            vdelegate.setPageNumber(number, animate);
        }
    }

    public int getPageNumber() {
        int res = 0;
        final VersionedViewDelegate vdelegate = getViewDelegate();
        if(vdelegate != null){
            res = vdelegate.getPageNumber();
        }
        return res;
    } 

    /********** end ViewElement Methods *****************************/

    /********** debug Methods *****************************/

    public final int getXLoc() {
        // Final wrappers so debug callers always go through the overridable getX and getY.
        return getX();
    }

    public final int getYLoc() {
        return getY();
    }

    /**
     * The base class reports zero geometry and no clipping; subclasses override these.
     */
    protected int getX(){ return 0;}
    protected int getY(){ return 0;} 
    protected int getWidth(){ return 0;} 
    protected int getHeight(){ return 0;} 
    protected boolean isClipped(){return false;}

    public String extraDebug1(){return "";}

    /********** end debug Methods *****************************/
    
    protected abstract class ViewElementOperation implements PlayerApp.ViewOperation {
        /**
         * Names the operation for the queue by the view's current text form, or by the operation's
         * own when the element has no view.
         */
        public String getRequestor(){
             return (ViewElement.this.thisView != null ?
                ViewElement.this.thisView.toString() : this.toString());
        }
    }
    
    public View getThisView() {
        return this.thisView;
    }
    
    public View getParentView() {
        return this.parentView;
    }

    /**
     * Get id of a root view or the tag id of of an epv view that contains this
     * view.  This view id is added to an event arg for event lookups.
     * @return passable vid id for events
     */
    public int getViewOrRootId() {
        // Returns the cached id; only hide() clears it.
        if (viewOrRootID != null) {
            return viewOrRootID; 
        }
        // Walks up from this view until a parent gives an id holder.
        View checkView = this.thisView;
        View p = null;
        while (checkView != null && p == null) {
            View nextParent = null;
            ViewParent parent = checkView.getParent();
            // A delegate parent ends the walk at once.
            if (parent instanceof VersionedViewDelegate) {
                //this will always be root
                p = ((View)parent);
            } else if (parent instanceof View) {
                View childView = (View)parent;
                // UieLayout ancestors are skipped; the first ancestor of any other view type ends
                // the walk.
                if (childView instanceof dalvavan.player.android.UieLayout) {
                    //discard and continue
                } else {
                    //get id on either root, epv element id, or epvelement renderer
                    p = childView;
                }
                // Moves up one level; a non-View parent leaves this null and ends the loop.
                nextParent = (View)parent;
            }
            checkView = nextParent;
        }
        // Example: view, UieLayout, delegate gives the delegate's view id; view, UieLayout, some
        // other view type ends on that view and gives -1.
        if (p instanceof VersionedViewDelegate) {
            viewOrRootID = ((VersionedViewDelegate)p).getViewId();
        } else {
            // Also -1 when there is no view or it is detached; this -1 is cached until hide()
            // clears it.
            viewOrRootID = -1;
        }
        return viewOrRootID;
    }

}
