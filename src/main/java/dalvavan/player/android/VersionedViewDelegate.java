package dalvavan.player.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.dalvavan.player.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import dalvavan.player.DisplayElement;
import dalvavan.player.InstanceElement;
import dalvavan.player.MultiElement;
import dalvavan.player.Player;
import dalvavan.player.ViewState;
import dalvavan.player.generic.ViewObserver;

/**
 * Abstracts scrolling and zooming behavior.  Two implementations are 
 * provided, one for versions of Android OS starting at API 11 and one
 * for earlier versions.
 * 
 * Each implementation is a UieLayout that implements:
 * 		UieLayout getChildContainer();
 * 		float getScale();
 * 		void zoom(float scaleFactor, float pivotX, float pivotY, boolean center);
 * 		void resizeOptimizedView(int w, int h);
 * 		boolean shouldScroll();
 * 		void switchToUnoptimized();
 * 		void setPageNumber(int pageNum, boolean WAIT);
 * 		void setVerticalScrollPosition(int pos, boolean WAIT);
 * 		void setHorizontalScrollPosition(int pos, boolean WAIT);
 * 		void scrollStarted();
 * 		void scrollStopped();
 * 		void executePendingScroll();
 * 		void optimizedScrollTo(int x, int y);
 * 		void initialize(Context context, AttributeSet attrs, Integer defStyle);
 */
abstract public class VersionedViewDelegate extends UieLayout 
	implements UieLayout.CollapseAncestor, KeyboardListener
{
	//---------------------------------------------------------------
	// Data Members
	
	/* Boolean indicating whether the view delegates are allowed to use transitions */
	protected boolean transitionsEnabled; 
	
	/* The id of this view. */
	private int viewId = -1;
	
	/* The current mode of operation. */
	protected Mode mode = Mode.OFF;
	
	/* Whether the view delegate is allowed to scroll at all. */
	protected  boolean scrollable = true;
	
	/* Whether this view has a horizontal scroll bar. */
	private boolean horizScrollBar = false;
	
	/* Whether this view has a vertical scroll bar. */
	private boolean vertScrollBar = false;
	
	/* The width of the view's contents. */
	protected int sizeX = -1;

	/* The height of the view's content. */
	protected int sizeY = -1;
	/**
	 * The actual width of this View (not the width of the contents in the
	 * View), kept by setMinimumWidth(...).
	 */
	protected int viewWidth;

	/**
	 * The actual height of this View (not the height of the contents in the
	 * View), kept by setMinimumHeight(...).
	 */
	protected int viewHeight;

	/* The minimum allowed scaling of the view contents. */
	protected float minScale = 1;

	/* The maximum allowed scaling of the view contents. */
	protected float maxScale = 1;

	/* The ViewElement associated with this view delegate. */
	private ViewElement viewElement = null;
	
	/* Used to compute minScale setting */
	private boolean minAutoScaleOverride = true;
	private boolean minScaleSet = false;
	
	/* A flag used to enable auto-sizing to contents. */
	private boolean autoSize = false;

	/* A flag used to enable auto-zooming to fill the view. */
	protected boolean autoZoom = false;

	/* Flag used to enable paging mode. */
	protected boolean pageMode = false;

	/* The direction to page */
	private int pagingDirection = 0;
	
	/* Whether paging should move horizontally. */
	protected boolean pagingHorizontal = true;

	/* The size of a page. */
	protected int pageSize = -1;

	/* The current page number. */
	protected int currentPage = 0;

	/* The next page number to show. */
	protected int newPage = Integer.MIN_VALUE;

	/* The maximum allowed page number. */
	protected int maxPageNum = -1;

	/* A flag used to enable flashing of the scroll bars. */
	private boolean flashScrollbars = false;
	
	/** Set again once a scroll or fling has finished **/
	protected boolean allowDump = true;
	
	/** Optimize view wherever possible **/
	protected boolean optimized = true;
	
	/** Listeners notified when the keyboard resizes this view **/
	private List<KeyboardListener> listeners;
	
	/** Cached location of this view on screen */
	private int[] screenLoc;
	
	/** Set when the content size changes, so the next layout re-applies the scroll position **/
	private boolean recenter;
	
	/** Vertical scroll before the keyboard resized the view **/
	private int originalYScroll;
	
	/** Layout before the keyboard resized the view **/
	private UieLayout.LayoutParams originalLayout;
	
	public static UieLayout lastView = null;
	
	/** Set when the keyboard is attempting to resize the view **/
	private boolean keyboardResize;
	
	/** Whether or not auto scroll should be applied **/
	protected boolean autoScrollLogicEnabled = false;
	
	/** Indicates that scrolling is waiting for the view queue to clear **/
	private boolean waitingForViewQueue = false;
	
	/** Tracks the users velocity for possible fling action **/
	protected Velocity velocity = null;
	
	/** Used to pass initial location to scroll calls **/
	protected int initialX, initialY;

	/** Signalled once a requested scroll has been applied **/
	private FlagWrapper scrollingSemaphor = new FlagWrapper();
	
	/**
	 * Used to notify observers of app events.
	 */
	private List<ViewObserver> observers = new ArrayList<ViewObserver>();
	
	private static final float LIMIT_FRACTION = 0.7f; // page fraction deciding whether paging snaps back
	protected static PlayerApp playerApp;
	protected static Player player;

	protected VersionedViewDelegate(Context context) {
		super(context);
		// init runs before initialize, so scroll bars exist when the subclass sets up. Subclass
		// field initializers have not yet run when initialize is called from here.
		init();
		initialize(context, null, null);
	}

	protected VersionedViewDelegate(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		initialize(context, attrs, null);
	}

	protected VersionedViewDelegate(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		initialize(context, attrs, defStyle);
	}

	/** Picks the implementation matching the running OS version **/
	public static final VersionedViewDelegate newInstance(Context context) {
		// API 10 and below gets the Eclair delegate, and later versions get the Honeycomb one.
		return Build.VERSION.SDK_INT <= 10 ? new EclairViewDelegate(context) : new HoneycombViewDelegate(context);
	}

	public static final VersionedViewDelegate newInstance(Context context, AttributeSet attrs) {
		return Build.VERSION.SDK_INT <= 10 ? new EclairViewDelegate(context, attrs)
				: new HoneycombViewDelegate(context, attrs);
	}

	public static final VersionedViewDelegate newInstance(Context context, AttributeSet attrs, int defStyle) {
		return Build.VERSION.SDK_INT <= 10 ? new EclairViewDelegate(context, attrs, defStyle)
				: new HoneycombViewDelegate(context, attrs, defStyle);
	}

	public void setPlayer(Player player) {
		// Static, so shared by every delegate; the last call wins.
		VersionedViewDelegate.player = player;
		playerApp = (PlayerApp)player.getPlayerApp();
		
		int[] fLoc = new int[2];
		playerApp.getFrame().getLocationOnScreen(fLoc);
	}

	//---------------------------------------------------------------
	// Methods
	
	public void setViewElement(ViewElement viewElement) {
		this.viewElement = viewElement;
	}

	public final void notifyViewOpsDone(){
		// Runs the pending scroll only if setWaitForViewQueue was called first. It fires once per
		// request.
		if (waitingForViewQueue){
			executePendingScroll();
			waitingForViewQueue = false;
		}
	}

	protected final void setWaitForViewQueue() {
		waitingForViewQueue = true;
	}
	
	@Override
	public ViewElement getViewElement() {
		return viewElement;
	}

	public void setViewId(int viewId) {
		this.viewId = viewId;
		// Negative ids are stored but not applied as the Android view id.
		if (viewId >= 0) {
			this.setId(viewId);
		}
	}

	public int getViewId() {
		return viewId;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewElement != null) {
			viewElement.displayView(canvas);
		}
		/** Whenever the keyboard is resized notify listeners **/
		if (keyboardResize){
			// Listeners get a copy of the list, so they may add or remove listeners while being
			// notified. They are called 50 ms later with the visible rect captured now.
			final List<KeyboardListener> list = listeners == null ? new ArrayList<KeyboardListener>()
					: new ArrayList<KeyboardListener>(listeners);
			final Rect r = playerApp.getVisibleRect();
			postDelayed(new Runnable() {
				@Override
				public void run() {
					for (KeyboardListener listener : list) {
						listener.keyboardShown(r);
					}
				}
			}, 50);
			keyboardResize = false;
		}
	}

	/** Enables drawing and sets up the scroll bars **/
	private void init() {
		// Without this a ViewGroup skips onDraw, so displayView would never run.
		setWillNotDraw(false);
		isClipped = true;
		TypedArray a = getContext().obtainStyledAttributes(R.styleable.View);
		initializeScrollbars(a);
		a.recycle();
	}

	/**
	 * Set the minimum width.  Overrides the minimum width AND 
	 * the view width.  The view width is kept so scrolling can
	 * properly be calculated.
	 */
	@Override
	public void setMinimumWidth(int minWidth){
		viewWidth = minWidth;
		super.setMinimumWidth(minWidth);
	}
	
	/**
	 * Set the minimum height.  Overrides the minimum height AND 
	 * the view height.  The view height is kept so scrolling can
	 * properly be calculated.
	 */
	@Override
	public void setMinimumHeight(int minHeight){
		viewHeight = minHeight;
		super.setMinimumHeight(minHeight);
	
	}

	/**
	 * Returns the furthest right and bottom edges. For the view itself these are its own width and
	 * height. For children the x and y offsets are added. Layout params must be
	 * UieLayout.LayoutParams.
	 */
	private static final Size measureView(View view, boolean self){
		/** Keep track of the largest sizes for the sub elements and return them **/
		Size mySize = new Size();
		
		UieLayout.LayoutParams lp = (UieLayout.LayoutParams)view.getLayoutParams();
		
		// get suggested height and width for your own view
		if (self){
			mySize.width = lp.width;
			mySize.height = lp.height;
		}else{
			mySize.width = lp.width + lp.x;
			mySize.height = lp.height + lp.y;
		}
		
		if (view instanceof UieLayout){
			UieLayout layout = (UieLayout)view;
			/** Search over every child **/
			for(int i = 0; i < layout.getChildCount(); i++){
				View v = layout.getChildAt(i);
				if (v instanceof ElementView){
					ElementView ev = (ElementView)v;
					/** Selective path filter.  Dont look at these things **/
					boolean keepSearching = false;
					// Only display elements are searched. Instance, view-state and multi elements
					// are skipped even when they are also display elements.
					if (ev.getElement() instanceof DisplayElement) keepSearching = true;
					if (ev.getElement() instanceof InstanceElement) keepSearching = false;
					if (ev.getElement() instanceof ViewState) keepSearching = false;
					if (ev.getElement() instanceof MultiElement) keepSearching = false;
					if (keepSearching){
						Size childSize = measureView(v, false);
						if (childSize.height > mySize.height)
							mySize.height = childSize.height;
						if (childSize.width > mySize.width)
							mySize.width = childSize.width;
					}
				}
			}
		}
		return mySize;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		/** Measure the maximum content size */
		Size s = measureView(this, true);
		/** Scrolling */
		notifySizeChange(s.width, s.height);
	}
	
	@Override
	protected void notifySizeChange(int newWidth, int newHeight){
		// Content size only grows here, never shrinks. In page mode the axis across the paging
		// direction is left alone.
		if (autoSize) {
			if (sizeY < newHeight && !(pageMode && pagingHorizontal))
				VersionedViewDelegate.this.setVerticalContentSize(newHeight);
			if (sizeX < newWidth && !(pageMode && !pagingHorizontal))
				VersionedViewDelegate.this.setHorizontalContentSize(newWidth);
		}
	}
	
	/**
	 * Accepted range is 1 to maxScale * 100 percent. Rejected values leave the scale unchanged but
	 * still re-evaluate optimization.
	 */
	public void setMinimumZoomLevel(int percent) {
		// Only support minimum zoom that's less than or equal to max
		if (percent > 0 && !(percent > maxScale * 100)) {
			// Set true so onLayout no longer derives minScale from the content.
			minAutoScaleOverride = true;
			minScale = percent / 100F;
			minScaleSet = true;
		}
		applyOptimizedAttribute();
	}

	public int getMinimumZoomLevel() {
		return (int)(minScale * 100);
	}

	public void setMaximumZoomLevel(int percent) {
		// Only support maximum zoom that's greater than or equal to min
		if (!(percent < minScale * 100))
			maxScale = percent / 100F;
		applyOptimizedAttribute();
	}

	public int getMaximumZoomLevel() {
		return (int)(maxScale * 100);
	}

	public void setZoomLevel(int percent, boolean animate) {
		// Do nothing if percent is out of range
		if (!(percent < minScale * 100)
				&& !(percent > maxScale * 100)) {
			// Zooms about the view centre. Values outside min..max are ignored.
			float scale = percent / 100F;
			zoom(scale, getWidth() / 2F, getHeight() / 2F, animate);
		}
	}

	public int getZoomLevel() {
		return (int)(getScale() * 100);
	}

	public void setHorizontalContentSize(int width) {
		if (width > 0) {
			// Account for the minimum allowed width for this view
			if (width < viewWidth)
				width = viewWidth;
			if (sizeX != width) {
				sizeX = width;
				recenter = true;
			}
			if (pageMode && pagingHorizontal)
				calcMaxPage(sizeX);
		}
	}

	public int getHorizontalContentSize() {
		return sizeX;
	}

	public void setVerticalContentSize(int height) {
		if (height > 0) {
			// Account for the minimum allowed height for this view
			if (height < viewHeight)
				height = viewHeight;
			if (sizeY != height) {
				sizeY = height;
				recenter = true;
			}
			if (pageMode && !pagingHorizontal)
				calcMaxPage(sizeY);
		}
	}
	
	/**
	 * Partial trailing pages are dropped. Content 1000 with pageSize 320 gives 3 - 1 = 2, so pages
	 * 0..2. A pending page is retried against the new limit.
	 */
	private void calcMaxPage(int size) {
		maxPageNum = pageSize > 0 ? size / pageSize - 1 : -1;
		pendingPage();
	}

	/**
	 * Move to the page identified by newPage, if set
	 */
	protected boolean pendingPage() {
		boolean pageChanged = false;
		if (newPage != Integer.MIN_VALUE) {
			int pageNum = newPage;
			boolean negative = newPage < 0;
			// A negative newPage encodes a page together with the wait flag: -(n + 1) selects page
			// n with wait set, so -1 means page 0 with wait and -3 means page 2 with wait.
			// Integer.MIN_VALUE means no page is pending. A page above maxPageNum stays pending
			// until a later calcMaxPage allows it.
			if (negative)
				pageNum = -(newPage + 1);	// This allows us to set -0
			if (pageNum <= maxPageNum) {
				setPageNumber(pageNum, negative);
				pageChanged = true;
			}
		}
		return pageChanged;
	}

	public int getVerticalContentSize() {
		return sizeY;
	}

	public int getHorizontalScrollPosition() {
		// Position in unscaled content units, from the negated translation divided by the
		// multiplier.
		float x = getXTranslation();
		float mult = getScrollMultiplier(true);
		float pos = -x / mult;
		return (int)pos;
	}

	public int getVerticalScrollPosition() {
		float y = getYTranslation();
		float mult = getScrollMultiplier(false);
		float pos = -y / mult;
		return (int)pos;
	}
	
	public void setVertScrollBar(boolean vert) {
		setVerticalScrollBarEnabled(vert);
		vertScrollBar = vert;
		// Automatic fitting of the minimum scale needs both scroll bars. An explicit minimum zoom
		// disables this recalculation for good.
		if (!minScaleSet)
			minAutoScaleOverride = !horizScrollBar || !vertScrollBar;
		applyOptimizedAttribute();
	}

	public void setHorizScrollBar(boolean horiz) {
		setHorizontalScrollBarEnabled(horiz);
		horizScrollBar = horiz;
		if (!minScaleSet)
			minAutoScaleOverride = !horizScrollBar || !vertScrollBar;
		applyOptimizedAttribute();
	}

	/**
	 * Ratio of the scaled scrollable range to the unscaled one, used to map translation back to
	 * content positions. Example: scale 2, sizeX 1000, width 400 gives (2000 - 400) / 600, about
	 * 2.67. At scale 1 with content equal to the view size it is 0/0, and NaN is replaced by 1.
	 */
	protected float getScrollMultiplier(boolean horizontalValue) {
		float numerator;
		float denominator;
		if (horizontalValue){
			numerator = (getScale() * sizeX) - getWidth();
			denominator = sizeX - getWidth();
		}
		else {
			numerator = (getScale() * sizeY) - getHeight();
			denominator = sizeY - getHeight();
		}
		float result = numerator / denominator;
		if (Float.isNaN(result))
			result = 1;
		return result;
	}	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs once per content size change. It is applied only on an axis whose content size does
		// not exceed the current maximum scroll.
		if (recenter){
			if (sizeX <= getMaxHScroll())
				setHorizontalScrollPosition(sizeX, false);
			if (sizeY <= getMaxVScroll())
				setVerticalScrollPosition(sizeY, false);
			recenter = false;
		}
		
		doPostLayoutCalculations();
		
		// Without an explicit minimum and with both scroll bars on, the minimum scale fits the
		// whole content in the view. Example: 480/960 = 0.5 and 800/1000 = 0.8 give 0.5. It is
		// capped at maxScale.
		if (!minAutoScaleOverride && getHorizontalContentSize() > 0 && getVerticalContentSize() > 0) {
			// Fit contents to fill view
			float wScale = viewWidth / ((float)getHorizontalContentSize());
			float hScale = viewHeight / ((float)getVerticalContentSize());
			if (wScale < hScale)
				minScale = wScale;
			else
				minScale = hScale;
			if (minScale > maxScale)
				minScale = maxScale;
		}
	}
	
	private void doPostLayoutCalculations() {
		/**
		 * If size of contents is unknown then loop through all
		 * children and take the furthest right and bottom edges
		 * as the size of the contents.
		 */
		if (sizeX <= 0){
			// Used only while the content width is unknown. It takes the furthest child right and
			// bottom edges as the content size.
			int children = getChildCount();
			for (int i = 0; i < children; i++){
				View child = getChildAt(i);
				int cBottom = child.getBottom();
				int cRight = child.getRight();
				if (cRight > sizeX)
					sizeX = cRight;
				if (cBottom > sizeY)
					sizeY = cBottom;
			}
		}
	}
	
	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public boolean isScrollable() {
		return scrollable;
	}

	public void setPageMode(boolean paging) {
		pageMode = paging;
		// Without an explicit page size, one page is the view size along the paging axis.
		if (pageMode && pageSize < 0)
			pageSize = pagingHorizontal ? viewWidth : viewHeight;
		// Reset so no pending page can be applied until a maximum is recomputed from a positive
		// page size.
		maxPageNum = -1;
		if (pageSize > 0 && pageMode)
			calcMaxPage(pagingHorizontal ? sizeX : sizeY);
		applyOptimizedAttribute();
	}

	public boolean isPageMode() {
		return pageMode;
	}
	
	/**
	 * Bit 0x2 marks horizontal paging and 0x1 vertical. Paging is horizontal unless only the
	 * vertical bit is set, so with no bits set it is still horizontal.
	 */
	public void setPagingDirection(int direction, boolean horizontal) {
		if (horizontal) {
			if (direction != 0)
				pagingDirection |= 0x2;
			else
				pagingDirection &= (~0x2);
		} else {
			if (direction != 0)
				pagingDirection |= 0x1;
			else
				pagingDirection &= (~0x1);			
		}
		pagingHorizontal = pagingDirection != 0x1;
	}

	public int getPagingDirection(boolean horizontal) {
		int value = 0;
		if (horizontal) {
			if (pagingDirection != 0x1)
				value = 1;
		} else {
			if (pagingDirection == 0x1)
				value = 1;
		}
		return value;
	}

	public void setPageSize(int size) {
		pageSize = size;
		maxPageNum = -1;
		if (pageSize > 0 && pageMode)
			calcMaxPage(pagingHorizontal ? sizeX : sizeY);
	}

	public int getPageSize() {
		return pageSize;
	}
	
	public int getPageNumber() {
		return currentPage;
	}
	
	public void setTransitionsEnabled(boolean transitionsEnabled){
		this.transitionsEnabled = transitionsEnabled;
	}
	
	public boolean isTransitionsEnabled(){
		return transitionsEnabled;
	}
	
	public void setAutoSize(boolean autoSize) {
		this.autoSize = autoSize;
	}

	public boolean isAutoSize() {
		return autoSize;
	}

	public void setAutoZoom(boolean autoZoom) {
		this.autoZoom = autoZoom;
	}

	public boolean isAutoZoom() {
		return autoZoom;
	}

	public void setFlashScrollBars(boolean enable) {
		flashScrollbars = enable;
		if (enable)
			if (getVisibility() == View.VISIBLE)
				awakenScrollBars();
	}

	public boolean isFlashScrollBars() {
		return flashScrollbars;
	}

	public void setAnimation(int viewTransition) {
		DisplayMetrics metrics = new DisplayMetrics();
		playerApp.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		setAnimation(viewTransition, this, metrics);
	}
	
	public static void setAnimation(int viewTransition,
			View viewToAnimate,
			DisplayMetrics metrics) {
		// No animation is applied
	}
	
	/*********************For all the ScrollObservers**************************/
	protected enum AppEvent{ VIEW_PAGE_CHANGE, VIEW_SCROLL_START, VIEW_SCROLL_STOP, VIEW_ZOOM_LEVEL_CHANGE };	
	protected void fireAppEvent(AppEvent type){
		for (ViewObserver observer : observers){
			switch(type){
			case VIEW_PAGE_CHANGE:
				observer.pageChanged(viewId);
				break;
			case VIEW_SCROLL_START:
				observer.scrollStarted(viewId);
				break;
			case VIEW_SCROLL_STOP:
				observer.scrollStopped(viewId);
				break;
			case VIEW_ZOOM_LEVEL_CHANGE:
				observer.zoomChanged(viewId);
				break;
			}
		}
	}
	public void setViewObserver(ViewObserver observer){
		// Null is ignored. The same observer added twice is notified twice.
		if (observer != null) observers.add(observer);
	}
	public void removeViewObserver(ViewObserver observer){
		if (observer != null) observers.remove(observer);
	}
	/***********************For all the ScrollObservers************************/
	
	/* Simple container for the event information needed to be given to the player*/
	static protected final class PlayerEvent {
		public int action;
		public float x;
		public float y;
		
		/**
		 * Copies the fields so later changes to the caller's event do not alter the stored down
		 * event.
		 */
		void DeepCopy(PlayerEvent event){
			this.action = event.action;
			this.x = event.x;
			this.y = event.y;
		}
	}
	
	/** Fires the down event on the UI thread unless the touch has since moved too far */
	protected class FireDownEventTask extends TimerTask {
		/**
		 * The down event is fired by a timer and then moved to the UI thread. All state is guarded
		 * by this task's monitor so setLatestEvent cannot race the decision.
		 */
		private PlayerEvent latestEvent;
		private PlayerEvent downEvent = new PlayerEvent();
		private boolean started = false, canceled = false;
		
		public FireDownEventTask(PlayerEvent event){ downEvent.DeepCopy(event); }
		
		@Override public void run() { 
			final FireDownEventTask task = this;
			
			playerApp.runOnUiThread(
				new Runnable(){
					@Override
					public void run() {
						synchronized(task){
							if (!canceled){
								started = true;
								boolean shouldStart = true;
								if (latestEvent != null){
									shouldStart = false;
									// A later event that moved MOVE_THRESHOLD (30) or more on
									// either axis suppresses the down event, since the touch
									// became a drag.
									if (Math.abs(latestEvent.x-downEvent.x) < MOVE_THRESHOLD
										&& Math.abs(latestEvent.y-downEvent.y) < MOVE_THRESHOLD){
										shouldStart = true;
									}
									latestEvent = null;
								}
									
								if (shouldStart){
									ViewElement.currentEventViewId = getViewId();
									playerApp.processTouchEvent(downEvent.action, downEvent.x, downEvent.y);
								}
							}
							// Cleared so the stored down event is used at most once.
							downEvent = null;
						}
					}
				}
			);
		}
		
		@Override public boolean cancel(){
			canceled = true;
			return super.cancel();
		}
		
		/**
		 * Ignored once the task has fired or been canceled, so a late move cannot change a
		 * decision already made.
		 */
		public synchronized void setLatestEvent(PlayerEvent event){ if (!canceled && !started) latestEvent = event; }
		public synchronized boolean hasStarted(){ return started; }
		public synchronized boolean stop(){ return super.cancel(); }
	}
	
	/**
	 * Animates a fling, slowing the velocity down until it stops.
	 */
	protected class ApplyVelocity extends AsyncTask<Velocity, Velocity, Velocity>{
		static final float howFastScale = 10f;
		static final float howMuchDeceleration = 2f;
		Velocity deceleration;
		
		@Override
		protected Velocity doInBackground(Velocity... arg0) {
			// The magnitude is multiplied by 10 for the per-step distance. The deceleration is a
			// fixed 2 per step opposite the motion. A magnitude of 3 gives 30 per step and stops
			// after about 15 steps of 50 ms.
			Velocity vel = arg0[0];  

			vel.setMagnitude((vel.getMagnitude()*howFastScale));
			/** Figure the deceleration */
			deceleration = new Velocity(vel).setMagnitude(howMuchDeceleration).invert();

			/** Keep moving until stopped or replaced by a new velocity */
			while (vel.getMagnitude() > .01 && velocity == vel){
				// The loop also ends when the velocity field is replaced or cleared, so a new
				// touch or fling stops this one.
				translateAndSleep(initialX, initialY,
						initialX+vel.x, initialY+vel.y, 50L);
				initialX+=vel.x;
				initialY+=vel.y;
				
				/** Calculate new velocity */
				vel.decelerateBy(deceleration);
			}
			
			// Returns the current field, which is null if it was cleared. In that case no
			// scroll-stop event is fired.
			return velocity;
		}
		
		@Override protected void onPostExecute(Velocity v){ 
			if (v != null) fireAppEvent(AppEvent.VIEW_SCROLL_STOP);
			allowDump = true;	
		}
	}

	/** Used to apply the acceleration */
	protected class Velocity extends PointF{
		Velocity(float x1, float y1,float x2, float y2, int timeDelta){ init(x1,y1,x2,y2,timeDelta); }
		Velocity(Velocity v){ x=v.x; y=v.y; }
		/**
		 * Velocity from the second point toward the first. (110 - 100) over 20 ms gives 0.5 per
		 * ms.
		 */
		void init(float x1, float y1,float x2, float y2, int timeDelta){ x = (x1-x2)/timeDelta; y=(y1-y2)/timeDelta; }
		@SuppressLint("FloatMath")
		public Velocity setMagnitude(float magnatude){
			// A zero vector has atan2(0, 0) = 0, so setting its magnitude points it along +x.
			float theta = (float) Math.atan2(y, x);
			if (magnatude < 0) throw new IllegalArgumentException();
			x = FloatMath.cos(theta)*magnatude;
			y = FloatMath.sin(theta)*magnatude;
			return this;
		}
		float getAngle(){ return (float) Math.toDegrees(Math.atan2(y, x)); }
		@SuppressLint("FloatMath")
		void setAngle(float angle) {
			float theta = (float)Math.toRadians(angle);
			float magnatude = FloatMath.sqrt(x*x + y*y);
			x = FloatMath.cos(theta)*magnatude;
			y = FloatMath.sin(theta)*magnatude;
		}
		@SuppressLint("FloatMath")
		public float getMagnitude(){ return FloatMath.sqrt(x*x + y*y); }
		public Velocity invert(){ setAngle(getAngle()+180); return this; }
		public void decelerateBy(Velocity deceleration){
			// Only the instance held in velocity decelerates. Each component goes to 0 instead of
			// crossing its sign, so the two axes can stop at different times.
			if (this != velocity) return;
			float newVelocity = x+deceleration.x;
			/** If we overshot we're finished */
			if ((x<0 && newVelocity > 0)
				|| (x>0 && newVelocity < 0)
				|| x == 0){
				x = 0f;
			}else{
				x=newVelocity;
			}
			
			newVelocity = y+deceleration.y;
			if ((y<0 && newVelocity > 0)
				|| (y>0 && newVelocity < 0)
				|| y == 0){
				y = 0f;
			}else{
				y=newVelocity;
			}
		}
	}
	
	/**
	 * Finishes a scroll in the background; in page mode the view is snapped to a page.
	 */
	protected class FinishScroll extends AsyncTask<ScrollingDetails, Void, Integer> {
		
		@Override
		protected Integer doInBackground(ScrollingDetails... params) {
			// Returns 0 when scrolling is off or no details are given. With no remaining amount in
			// page mode, it snaps to a page. In page mode an explicit scroll is accepted only in
			// whole pages, and the returned direction reports the page change.
			int result = 0;
			if (!shouldScroll()) {
				result = 0;
			} else if ((params == null || params.length == 0 || params[0] == null)){
				result = 0;
			} else if (params[0].remaining == null && pageMode){
				result = finishPage(params[0].horizontally);
			} else if (params[0].remaining == null || params[0].direction == null){
					result = 0;
			} else if (!pageMode) {
				if (params[0].remaining != 0)
					fireAppEvent(AppEvent.VIEW_SCROLL_START);
				return doScroll(params[0].horizontally, params[0].remaining, params[0].direction);
			} else if (params[0].remaining % pageSize == 0 && params[0].direction != 0){
				doScroll(params[0].horizontally, params[0].remaining, params[0].direction);
				return params[0].direction;
			} else {
				result = 0;
			}
			return result;
		}
		
		/**
		 * Snaps to the nearest page boundary. Moves shorter than 30% of a page (1 -
		 * LIMIT_FRACTION) return to the current page. Example with pageSize 320 at page 1
		 * (boundary -320): at translation -400 the overshoot is 80 and the rest to the next page
		 * is 240, which exceeds 224, so it scrolls 80 back and stays on page 1. At -600 the
		 * overshoot is 280 and the rest is 40, so it moves 40 on to page 2 and returns -1.
		 */
		private Integer finishPage(boolean horizontally) {
			int curPage = currentPage;
			int curPageLoc = -pageSize * curPage;
			float curLoc;
			if (horizontally)
				curLoc = getXTranslation();
			else
				curLoc = getYTranslation();
			int fractionalMove = 0;
			int direction = 0;
			if (curLoc < curPageLoc){
				fractionalMove = (int) (curPageLoc - curLoc); 
				direction = -1;
			}else if (curLoc > curPageLoc){
				fractionalMove = (int)(curLoc - curPageLoc);
				direction = 1;
			}
			// Whole pages passed during the drag are counted here first, so only the fraction past
			// the last boundary decides the snap.
			int pages = fractionalMove/pageSize;
			if (pages > 0){
				fractionalMove -= (pageSize)*pages;
			}
			int remainingFraction = pageSize - fractionalMove;
			if (remainingFraction > pageSize*LIMIT_FRACTION){
				currentPage -= direction*pages;
				remainingFraction = fractionalMove;
				direction = -direction;
			}else{
				currentPage -= direction*(pages+1);
			}
			doScroll(horizontally, remainingFraction, direction);
			// The result is the signed page change; zero means no page event is fired.
			return  (curPage-currentPage);
		}

		/**
		 * Moves in steps of 60 pixels and then the remainder. 130 gives two steps of 60 and one of
		 * 10. With SLEEP at 0, each step only waits until its scroll has been applied. A zero or
		 * negative amount does not move.
		 */
		private Integer doScroll(boolean horizontally, int scrollAmount, int direction) {
			int reps = scrollAmount/60;
			int rem = scrollAmount%60;
			if(horizontally && scrollAmount>0){
				for (int i=0; i<reps; i++){
					translateAndSleep(0, 0, direction*60, 0, SLEEP);
				}
				translate(0, 0, direction*rem, 0);
			}else if(scrollAmount>0){
				for (int i=0; i<reps; i++){
					translateAndSleep(0, 0, 0, direction*60, SLEEP);
				}
				translate(0, 0, 0, direction*rem);
			}
			return scrollAmount*direction;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (pageMode) {
				if (result != 0)
					fireAppEvent(AppEvent.VIEW_PAGE_CHANGE);
			}else{
				if (result != 0) fireAppEvent(AppEvent.VIEW_SCROLL_STOP);
			}
			allowDump = true;
		}
	}

	/** Lock object carrying a flag */
	private class FlagWrapper {
		/**
		 * Serves as the monitor; the flag is true while a scroll is outstanding.
		 */
		public boolean flag = false;
	}

	/**
	 * Utility class used to track scrolling on the view
	 * */
	protected class ScrollingDetails{
		final boolean horizontally;
		final Integer remaining;
		final Integer direction;
		/**
		 * Null remaining and direction mark a request to snap to the nearest page.
		 */
		public ScrollingDetails(boolean horizontal){
			horizontally = horizontal;
			remaining = direction = null;
		}
		
		public ScrollingDetails(boolean horizontal, int remain, boolean positive){
			horizontally = horizontal;
			remaining = remain;
			direction = positive ? 1 : -1; 
		}
	}
	
	protected Mode getMode(){ return mode; }
	/**
	 * The screen location is read on the first call and reused afterwards.
	 */
	protected int[] getScreenLocation(){ 
		if (screenLoc == null){  screenLoc = new int[2]; getLocationOnScreen(screenLoc); } 
		return screenLoc; 
	}
	/**
	 * Maps a touch to content coordinates by removing the translation and dividing by the scale.
	 * It then moves the point into screen space.
	 */
	protected void translateEventCoordinates(MotionEvent evt, float[] out){
		int[] screenPos = getScreenLocation();
		float xScroll = getXTranslation();
		float yScroll = getYTranslation();
		
		out[0] = evt.getX();
		out[1] = evt.getY();
		
		out[0]-=xScroll; out[1]-=yScroll;
		out[0]/=getScale(); out[1]/=getScale();
		out[0]+=screenPos[0]; out[1]+=screenPos[1];
		out[0]+=ViewElement.VIEW_OFFSET;
	}

	/*************************Basic Transformation space***************************/
	protected abstract float getScale();
	protected float getXTranslation(){ return -getScrollX(); }
	protected float getYTranslation(){ return -getScrollY(); }
	protected void translate(float x, float y, float newX, float newY){ translate(x, y, newX, newY, false); }
	public abstract void setVerticalScrollPosition(int value, boolean anim);
	public abstract void setHorizontalScrollPosition(int value, boolean anim);
	/**
	 * Scaled content width minus the visible width, never below 0. Example: sizeX 1000 at scale
	 * 1.5 in a 480-wide view gives 1020.
	 */
	protected int getMaxHScroll(){ 
		int maxHScroll = ((int) (sizeX*getScale())) - viewWidth;
		if (maxHScroll < 0) maxHScroll = 0;
		return maxHScroll;
	}
	protected int getMaxVScroll(){ 
		int maxVScroll = ((int) (sizeY*getScale())) - viewHeight;
		if (maxVScroll < 0) maxVScroll = 0;
		return maxVScroll;
	}
	
	/**
	 * The arguments are in translation space, the negative of the scroll offset. Moving content
	 * right by dx lowers the scroll by dx. The result is clamped to 0..getMaxHScroll() and
	 * 0..getMaxVScroll(), so out-of-range moves stop at the edge.
	 */
	protected void translate(float x, float y, float newX, float newY, boolean animate){
		float dx = (newX-x), dy = (newY-y);
		int maxXScroll =  getMaxHScroll();
		int maxYScroll =  getMaxVScroll();
		
		int currentXScroll = ((int) (-(getXTranslation())));
		int newXScroll = currentXScroll - ((int) (dx));
		if ( newXScroll > maxXScroll ) newXScroll = maxXScroll;
		if ( newXScroll < 0 ) newXScroll = 0;
		int currentYScroll = ((int) (-(getYTranslation())));
		int newYScroll = currentYScroll - ((int) (dy));
		if ( newYScroll > maxYScroll ) newYScroll = maxYScroll;
		if ( newYScroll < 0 ) newYScroll = 0;
		
		/** Scroll now, or queue the scroll behind the pending view operations */
		if (!animate) scrollTo(newXScroll,newYScroll);
		else synchedScrollTo(newXScroll,newYScroll);
	}
	
	protected abstract void executePendingScroll();
	
	
	/**
	 * Queued behind pending view operations so the scroll lands after them.
	 */
	private void synchedScrollTo(final int x, final int y){
		playerApp.queueViewOperation(new PlayerApp.ViewOperation() {
			@Override public String getOperationType() { return "SynchedScrollTo"; }
			@Override public String getRequestor() { return "ViewDelegate"; }
			@Override public void run() { callSuperScrollTo(x, y); }
		});
		player.repaintAll();
	}
	
	/**
	 * Every scroll goes through the UI thread, and the waiting caller is released only after it
	 * has been applied.
	 */
	@Override public void scrollTo(final int x, final int y){
		playerApp.runOnUiThread(
			new Runnable(){
				@Override
				public void run() {
					callSuperScrollTo(x, y);
				}
			}
		);
	}
	protected void callSuperScrollTo(int x, int y){
		if (optimized) optimizedScrollTo(x, y);
		else super.scrollTo(x, y);
		// Wakes any translateAndSleep caller blocked on this scroll. This happens on every scroll,
		// including scrolls nobody waits for.
		synchronized(scrollingSemaphor){
			scrollingSemaphor.flag = false;
			scrollingSemaphor.notify();
		}
	}
	protected abstract boolean shouldScroll();
	protected abstract void scrollStarted();
	protected abstract void scrollStopped();
	protected abstract void initialize(Context context, AttributeSet attrs, Integer defStyle);
	protected abstract void switchToUnoptimized();
	public abstract void setPageNumber(int page, boolean wait);
	protected abstract void resizeOptimizedView(int w, int h);
	protected abstract void optimizedScrollTo(int x, int y);
	protected abstract void zoom(float scaleFactor, float pivotX, float pivotY, boolean center);
	protected abstract UieLayout getChildContainer();
	/*************************Basic Transformation space***************************/
	
	private static final int SLEEP = 0;
	/**
	 * Must run off the UI thread. The flag is set while holding the monitor, and wait() releases
	 * it so callSuperScrollTo can clear the flag and notify. The loop ends only once the scroll
	 * has been applied and the sleep time is used up. When sleep is 0, wait(0) blocks until that
	 * notify arrives. Interrupts are ignored and the loop goes on.
	 */
	protected void translateAndSleep(float x, float y, float newX, float newY, long sleep){
		synchronized(scrollingSemaphor){
			scrollingSemaphor.flag=true;
			long start = System.currentTimeMillis();
			translate(x, y, newX, newY);
			
			/* Wait until the scroll is applied and the sleep time has passed */
			while (sleep > 0 || scrollingSemaphor.flag){
				try { scrollingSemaphor.wait(sleep); } catch (InterruptedException e) { }
				long end = System.currentTimeMillis();
				if (end-start < sleep){
					sleep-=(end-start);
				}else{
					sleep=0;
				}
			}
		}
	}

	/** Children go to the child container when there is one **/
	@Override public void addView(View child) {
		UieLayout container = getChildContainer();
		if (container != null)
			container.addView(child);
		else
			super.addView(child);
	}

	@Override public void addView(View child, int index) {
		UieLayout container = getChildContainer();
		if (container != null)
			container.addView(child, index);
		else
			super.addView(child, index);
	}

	@Override public synchronized void addView(View child, int index, ViewGroup.LayoutParams params) {
		UieLayout container = getChildContainer();
		if (container != null)
			container.addView(child, index, params);
		else
			super.addView(child, index, params);
	}

	@Override public void addView(View child, int width, int height) {
		UieLayout container = getChildContainer();
		if (container != null)
			container.addView(child, width, height);
		else
			super.addView(child, width, height);
	}

	@Override public void addView(View child, ViewGroup.LayoutParams params) {
		UieLayout container = getChildContainer();
		if (container != null)
			container.addView(child, params);
		else
			super.addView(child, params);
	}

	@Override public synchronized void removeView(View view) {
		UieLayout container = getChildContainer();
		if (container != null)
			container.removeView(view);
		else
			super.removeView(view);
	}

	@Override public void removeViewAt(int index) {
		UieLayout container = getChildContainer();
		if (container != null)
			container.removeViewAt(index);
		else
			super.removeViewAt(index);
	}

	@Override public void removeViewInLayout(View view) {
		UieLayout container = getChildContainer();
		if (container != null)
			container.removeViewInLayout(view);
		else
			super.removeViewInLayout(view);
	}

	@Override public void removeViews(int start, int count) {
		UieLayout container = getChildContainer();
		if (container != null)
			container.removeViews(start, count);
		else
			super.removeViews(start, count);
	}

	@Override public void removeViewsInLayout(int start, int count) {
		UieLayout container = getChildContainer();
		if (container != null)
			container.removeViewsInLayout(start, count);
		else
			super.removeViewsInLayout(start, count);
	}

	@Override public void removeAllViews() {
		UieLayout container = getChildContainer();
		if (container != null)
			container.removeAllViews();
		else
			super.removeAllViews();
	}

	@Override public void removeAllViewsInLayout() {
		UieLayout container = getChildContainer();
		if (container != null)
			container.removeAllViewsInLayout();
		else
			super.removeAllViewsInLayout();
	}

	protected enum Mode{OFF, DRAG, ZOOM}
	
	/** Distance a touch may move and still fire its down event **/
	protected static final float MOVE_THRESHOLD = 30f; 
	
	protected static final int DRAG_THRESHOLD = 500;
	
	protected static final int DOWN_DELAY_MS = 150;

	/**
	 * @see android.view.View#onWindowVisibilityChanged(int)
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE)
			if (flashScrollbars)
				awakenScrollBars();
	}
	
	@Override
	protected int computeVerticalScrollRange() {
		return (int) (sizeY*getScale());
	}
	
	@Override
	protected int computeHorizontalScrollRange() {
		return (int) (sizeX*getScale());
	}
	
	@Override
	protected int computeVerticalScrollOffset() {
		return (int) (-getYTranslation());
	}
	
	@Override
	protected int computeHorizontalScrollOffset() {
		return (int) (-getXTranslation());
	}
	
	@Override
	protected int computeVerticalScrollExtent() {
		// The extent is the kept view size, not the measured size, so it matches the content size
		// used for the range.
		return viewHeight;
	}
	
	@Override
	protected int computeHorizontalScrollExtent() {
		return viewWidth;
	}
	
	/*********************************PagingMode***********************************/
	
	protected void finishScroll(MotionEvent event) {
		new FinishScroll().execute(new ScrollingDetails[] { new ScrollingDetails(pagingHorizontal) });
	}
	
	protected void scrollAnimate(final boolean horizontally, final int remaining, final boolean direction) {
		playerApp.runOnUiThread(
			new Runnable(){
				@Override
				public void run() {
					new FinishScroll().execute(new ScrollingDetails[]{
							new ScrollingDetails(horizontally, remaining, direction)
						});
					
				}
			}
		);
	}

	/**
	 *   Optimization scroll for this view
	 * **/
	protected class OptimizingScrollView extends ScrollView
	{
		private Timer scrollWatcher;
		private int lastX = -1, lastY = -1;
		private int thisX, thisY;
		private boolean upReceived = false;
		
		public OptimizingScrollView(Context context) { super(context); }
		public OptimizingScrollView(Context context, AttributeSet attrs) { super(context, attrs); }
		public OptimizingScrollView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

		@Override 
		protected void onScrollChanged(int l, int t, int oldl, int oldt){ 
			super.onScrollChanged(l, t, oldl, oldt);
			thisX = l; thisY = t;
		}
		
		private void startWatchingScroll(){
			scrollStarted();
			scrollWatcher = new Timer("scollWatcher");
			upReceived = false;
			
			TimerTask task = new TimerTask(){
				@Override
				public void run() {
					// Scrolling counts as stopped once a finger has lifted and the position was
					// unchanged across two 100 ms polls. scrollStopped then runs on the timer
					// thread.
					if (upReceived	&&  lastX == thisX	&& lastY == thisY){
						scrollWatcher.cancel(); scrollWatcher.purge(); scrollWatcher=null;
						scrollStopped();
					}else { lastX = thisX; lastY = thisY; thisX=getScrollX(); thisY= getScrollY(); }
				}
			};
			
			scrollWatcher.schedule(task, 0L, 100L);
		}
		
		@Override public boolean onTouchEvent(MotionEvent ev){
			/** Start watching the scroll if not already */
			if (scrollWatcher == null) startWatchingScroll();
			final int action = ev.getAction() & MotionEvent.ACTION_MASK;
			boolean res = false;
			switch (action){
				case MotionEvent.ACTION_POINTER_UP: upReceived=true; break;
				case MotionEvent.ACTION_UP: upReceived=true; break;
			}
			res = super.onTouchEvent(ev);
			
			return res;
		}
	}
	
	/**
	 *   Optimization scroll for this view
	 * **/
	protected class OptimizingHorizontalScrollView extends HorizontalScrollView
	{
		private Timer scrollWatcher;
		private int lastX = -1, lastY = -1;
		private int thisX, thisY;
		private boolean upReceived = false;
		
		public OptimizingHorizontalScrollView(Context context) { super(context); }
		public OptimizingHorizontalScrollView(Context context, AttributeSet attrs) { super(context, attrs); }
		public OptimizingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

		@Override 
		protected void onScrollChanged (int l, int t, int oldl, int oldt){
			super.onScrollChanged(l, t, oldl, oldt);
			thisX = l; thisY = t;
		}
		
		private void startWatchingScroll(){
			scrollStarted();
			scrollWatcher = new Timer("scollWatcher");
			upReceived = false;
			
			TimerTask task = new TimerTask(){
				@Override
				public void run() {
					if (upReceived	&&  lastX == thisX	&& lastY == thisY){
						scrollWatcher.cancel(); scrollWatcher.purge(); scrollWatcher=null;
						scrollStopped();
					}else { lastX = thisX; lastY = thisY; thisX=getScrollX(); thisY= getScrollY(); }
				}
			};
			
			scrollWatcher.schedule(task, 0L, 100L);
		}
		
		@Override public boolean onTouchEvent(MotionEvent ev){
			/** Start watching the scroll if not already */
			if (scrollWatcher == null) startWatchingScroll();
			final int action = ev.getAction() & MotionEvent.ACTION_MASK;
			boolean res = false;
			switch (action){
				case MotionEvent.ACTION_POINTER_UP: upReceived=true; break;
				case MotionEvent.ACTION_UP: upReceived=true; break;
			}
			res = super.onTouchEvent(ev);
			
			return res;
		}
	}
	
	protected class ChildContainer extends UieLayout implements UieLayout.CollapseAncestor {
		public ChildContainer(Context context) {
			super(context);
		}
		public ChildContainer(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		public ChildContainer(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// In the optimized path the single scrolling axis is measured exactly at the content
			// size, so the wrapping scroll view has that much to scroll.
			if (optimized) {
				if (horizScrollBar)
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(sizeX, MeasureSpec.EXACTLY);
				else
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(sizeY, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		@Override
		public ViewElement getViewElement() {
			return VersionedViewDelegate.this.getViewElement();
		}
	}
	
	/*************************Keyboard listeners************************************/
	@Override
	public void keyboardHidden() {
		// Has effect only after keyboardShown shrank this view. It restores the saved layout and
		// animates back to the saved scroll.
		if (originalLayout != null){
			setLayoutParams(originalLayout);
			
			setMinimumHeight(originalLayout.height);
			
			if (optimized)
				resizeOptimizedView(originalLayout.width, originalLayout.height);
			
			originalLayout = null;
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
			setVerticalScrollPosition(originalYScroll, true);
			autoScrollLogicEnabled = false;
		}
		
	}

	/**
	 * Shrinks this view so it ends at the top of the keyboard. Example: visible area 0..500 and
	 * the view at y 300 with height 400 gives a new height of 200.
	 */
	@Override
	public void keyboardShown(Rect visible) {
		
		/** Only react when the focused edit view is inside this view **/
		if (!isDescendant(VersionedViewDelegate.this, PlayerApp.currentFocusedEditView)) return;
		
		int[] loc = new int[2];
		// We need to use the in window coords to determine if parts of this view
		// are hidden by soft-keyboard.
		getLocationInWindow(loc);
		UieLayout.LayoutParams layoutParams = (UieLayout.LayoutParams) getLayoutParams();
		int w = layoutParams.width;
		int h = layoutParams.height;
		
		/** If we overlap shrink ourselves **/
		if(loc[1] < visible.bottom && loc[1] + h > visible.bottom){
			// Saved only the first time, so repeated keyboard events still restore the layout from
			// before the keyboard.
			if (originalLayout == null) {
				originalYScroll = getVerticalScrollPosition();
				originalLayout = layoutParams;
			}
			h = visible.height()-(loc[1]-visible.top);
			
			layoutParams = new UieLayout.LayoutParams(
					w, h, originalLayout.x, originalLayout.y);
			setLayoutParams(layoutParams);
			setMinimumHeight(h);
			
			if (optimized)
				resizeOptimizedView(w, h);

			post(new Runnable() {
				@Override
				public void run() {
					// The flag is set after requestLayout so that listeners are notified from the
					// draw that follows the new layout.
					requestLayout();
					// Notify the keyboard listeners on the next draw
					keyboardResize = true;
				}
			});
			
			autoScrollLogicEnabled = true;
		}
	}
	
	private static final boolean isDescendant(VersionedViewDelegate ancestor, View child){
		// The child itself does not count as its own descendant. Only its parents are compared.
		boolean isDescendant = false;
		if (child != null){
			/** Get parent **/
			ViewParent parent = child.getParent();
			while(parent != null && !isDescendant){
				isDescendant = parent == ancestor? true:false;
				if (!isDescendant) parent = parent.getParent();
			}
		}
		return isDescendant;
	}
	
	public void addKeyboardSizeChangeListener(KeyboardListener sizeChangeListener){
		if (listeners == null) listeners = new ArrayList<KeyboardListener>();
		listeners.add(sizeChangeListener);
	}
	public void removeKeyboardSizeChangeListener(KeyboardListener listener){
		if (listeners != null) listeners.remove(listener);
	}
	/*************************Keyboard listeners************************************/

	/**
	 * Is this the optimized state?
	 */
	private boolean isOptimized(){
		// The optimized path needs exactly one scroll bar (XOR), no zoom range (min = max = 1), no
		// paging and scrolling allowed. Any setter that changes these re-evaluates it through
		// applyOptimizedAttribute.
		return !pageMode
		&& minScale == maxScale && maxScale == 1
		&& (vertScrollBar^horizScrollBar)
		&& scrollable;
	}
	
	/**
	 * Configure state of optimization
	 */
	private void applyOptimizedAttribute(){
		optimized = isOptimized();
		if (!optimized)	playerApp.queueViewOperation(new PlayerApp.ViewOperation() {
			@Override public String getOperationType() { return "SwitchToUnoptimized"; }
			@Override public String getRequestor() { return "ViewDelegate"; }
			@Override public void run() {
				switchToUnoptimized();
				// The view takes back the scroll bar that the optimized scroller had shown.
				setVerticalScrollBarEnabled(vertScrollBar);
				setHorizontalScrollBarEnabled(horizScrollBar);
			}
		});
	}
}
