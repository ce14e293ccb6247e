/*
 * Touch-driven scrolling, paging and pinch-zoom for a player view on API level 11 and up, where
 * content sits in a ScalingView scaled with setScaleX/setScaleY around a top-left pivot.
 * onTouchEvent runs a mode machine (OFF, DRAG, ZOOM): drags translate the content, two-finger
 * gestures rescale it, and plain single-finger events go to the player app, with down events
 * delayed on a shared static timer so a drag can intercept them. With the optimized flag, the
 * scaler is moved into a platform ScrollView or HorizontalScrollView whose scroll offsets stand in
 * for translation. Scroll requests beyond the reachable range are parked as runnables until
 * executePendingScroll runs them.
 */
package dalvavan.player.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.util.Timer;

/**
 * The annotation marks the use of setScaleX and setPivotX, which View offers from API level 11.
 */
@TargetApi(11)
public class HoneycombViewDelegate extends VersionedViewDelegate {

	/**
	 * Overrides setScaleX/setScaleY as plain forwards to View; zoom and getScale work through the
	 * one instance held in scaler.
	 */
	private class ScalingView extends ChildContainer {

		public ScalingView(Context context) {
			super(context);
		}

		public ScalingView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ScalingView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public void setScaleX(float scaleX) {
			super.setScaleX(scaleX);
		}

		public void setScaleY(float scaleY) {
			super.setScaleY(scaleY);
		}

	}
	
	public HoneycombViewDelegate(Context context) {
		super(context);
	}

	public HoneycombViewDelegate(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HoneycombViewDelegate(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean shouldScroll() {
		return true;
	}

	/** The last (x,y) coordinate that generated a Down or Move touch event */
	private float[] lastMovedLocation = new float[2];
	
	/** Player touch event */
	private PlayerEvent playerEvent = new PlayerEvent();
	/**
	 * Set by the first switch in onTouchEvent when an event should reach the player, and cleared
	 * again by the second switch when it is held back or after it is posted.
	 */
	private boolean processPlayerEvent = false;
	
	/**
	 * Finger distance when the second pointer went down; ACTION_MOVE divides the current distance
	 * by it to get the pinch ratio.
	 */
	private float initialPinchDistance;
	
	/**
	 * Scratch buffer reused by translateEventCoordinates, so each call overwrites the previous
	 * result.
	 */
	private float[] translatedEventCoords = new float[2];

	/** Delays delivery of down events to the player */
	private static Timer timer = new Timer(true);
	/**
	 * Pending delayed down event; set when a down is scheduled, cleared when an up fires it, when
	 * scrollStarted cancels it, or when a drag finds it already started.
	 */
	private FireDownEventTask downTask;

	/**
	 * The last two ACTION_MOVE samples; ACTION_UP builds the fling Velocity from their positions
	 * and time gap. Down events zero the positions but leave the times.
	 */
	private long lastMotionTime;
	private float lastMotionXPosition;
	private float lastMotionYPosition;
	private long secondToLastMotionTime;
	private float secondToLastMotionXPosition;
	private float secondToLastMotionYPosition;
	
	/**
	 * Picks the ScalingView constructor matching which of defStyle and attrs were given. The pivot
	 * at (0,0) makes scaling grow right and down from the top-left corner, so scroll offsets stay
	 * measured from the origin. The params start at zero size and grow through setScalerSize.
	 */
	@Override
	protected void initialize(Context context, AttributeSet attrs, Integer defStyle)
	{
		if (defStyle != null) {
			scaler = new ScalingView(context, attrs, defStyle.intValue());
		}
		else if (attrs != null) {
			scaler =  new ScalingView(context, attrs);
		}
		else
			scaler =  new ScalingView(context);
		scaler.isClipped = false;
		scalerParams = new UieLayout.LayoutParams(0, 0, 0, 0);
		scaler.setPivotX(0.0f);
		scaler.setPivotY(0.0f);
		callInternalAddView(scaler, 0, scalerParams);
	}
	
	/**
	 * Keeps the scaler's minimum and its layout height in step with this view's minimum;
	 * setMinimumWidth does the same for width.
	 */
	@Override
	public void setMinimumHeight(int minHeight) {
		super.setMinimumHeight(minHeight);
		scaler.setMinimumHeight(minHeight);
		scalerParams.height = minHeight;
	}
	
	@Override
	public void setMinimumWidth(int minWidth) {
		super.setMinimumWidth(minWidth);
		scaler.setMinimumWidth(minWidth);
		scalerParams.width = minWidth;
	}
	
	/**
	 * After a content size change, grows the scaler to sizeX/sizeY where they are larger.
	 */
	@Override
	public void setHorizontalContentSize(int width) {
		super.setHorizontalContentSize(width);
		setScalerSize(sizeX, sizeY);
	}

	@Override
	public void setVerticalContentSize(int height) {
		super.setVerticalContentSize(height);
		setScalerSize(sizeX, sizeY);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		setScalerSize(sizeX, sizeY);
	}

	/**
	 * Only ever grows the params: a dimension is raised to x or y when larger and never reduced,
	 * e.g. width 300 with x 200 stays 300. The params are reapplied on the UI thread, and only
	 * when something grew, the scaler is attached and playerApp exists.
	 */
	private void setScalerSize(int x, int y) {
		boolean changed = false;
		if (x > scalerParams.width) {
			scalerParams.width = x;
			changed = true;
		}
		if (y > scalerParams.height) {
			scalerParams.height = y;
			changed = true;
		}
		if (changed && scaler.getParent()!=null && playerApp!=null) {
			playerApp.runOnUiThread(new Runnable() {
				public void run() {
					// Checked again because the runnable runs later, when switchToUnoptimized or
					// getChildContainer may have replaced the params.
					if (scaler!=null && scalerParams!=null) {
						scaler.setLayoutParams(scalerParams);
					}
				}
			});
		}
	}
	
	/**
	 * Ignores x, y and animate: scales about the top-left pivot, then, when shown, pulls the
	 * scroll offset back within the new maximum. Example: an offset of 800 with a new max of 500
	 * leads to scrollTo(500, y).
	 */
	@Override
	protected void zoom(float newScale, float x, float y, boolean animate){
		scaler.setScaleX(newScale);
		scaler.setScaleY(newScale);
	
		if (isShown())
		{
			int maxH = getMaxHScroll();
			int maxV = getMaxVScroll();
			
			int xscroll = (int)-getXTranslation();
			if (xscroll > maxH) xscroll = maxH;
			int yscroll = (int)-getYTranslation();
			if (yscroll > maxV) yscroll = maxV;
			
			// Scrolls only when clamping changed an offset, so an in-range position is left as is.
			if (xscroll != (int)-getXTranslation() || yscroll != (int)-getYTranslation()) {
				scrollTo(xscroll, yscroll);
			}
		}
	}

	/**
	 * Deferred scroll requests for targets the scroller cannot reach yet; a newer request replaces
	 * an older one, and executePendingScroll runs vertical before horizontal and clears both.
	 */
	private Runnable futureVScroll;
	private Runnable futureHScroll;
	
	/**
	 * Ignored unless horizontal scroll bars or page mode are on. In optimized mode the reachable
	 * range is the platform scroller's getMaxScrollAmount; when both the content range and the
	 * requested position exceed it, setWaitForViewQueue is called and the scroll is deferred.
	 */
	public void setHorizontalScrollPosition(final int position, final boolean animate) {
		if (isHorizontalScrollBarEnabled() || pageMode) {
			boolean waitingForViewQueue = false;
			int scrollWidth = getMaxHScroll();
			int maxScroll = optimized ? ((HorizontalScrollView)getOptimizedScroller()).getMaxScrollAmount() : getMaxHScroll();

			if (scrollWidth > maxScroll && position > maxScroll)
				waitingForViewQueue = true;

			if (waitingForViewQueue) {
				setWaitForViewQueue();

				futureHScroll = new Runnable() {
					public void run() {
						executeHorizontalScroll(position, animate);
					}
				};
			} else {
				executeHorizontalScroll(position, animate);
			}
		}
	}
	
	/**
	 * Clamps position to [0, getMaxHScroll()], e.g. -20 becomes 0. In page mode only exact page
	 * boundaries move anything: with pageSize 400, position 800 goes to page 2 while 850 is
	 * dropped. Otherwise the position is scaled by getScrollMultiplier and negated, because
	 * translation runs opposite to the scroll offset.
	 */
	private void executeHorizontalScroll(int position, boolean animate) {
		if (position < 0)
			position = 0;
		else if (position > getMaxHScroll())
			position = getMaxHScroll();
		
		if (pageMode)
		{
			if (pagingHorizontal && position % pageSize == 0)
			{
				int page = position / pageSize;
				if (page >= 0 && page <= maxPageNum) {
					setPageNumber(page, animate);
				}
			}
		}
		else
		{
			if (autoScrollLogicEnabled && !playerApp.isKeyboardVisible()) {
				float x = getXTranslation();
				translate(x, 0, getMaxHScroll(), 0);
			}
			float mult = getScrollMultiplier(true);
			float pos = -mult*position;
	
			float x = getXTranslation();
			
			// With animate the distance goes to scrollAnimate as an absolute amount plus a
			// direction flag from its sign; without it translate jumps straight to the target.
			if (x != pos && (!animate || !transitionsEnabled)) {
				if (animate) {
					int remain = (int) (pos - x);
					boolean z = (remain >= 0);
					scrollAnimate(true, Math.abs(remain), z);
				} else
					translate(x, 0 , pos, 0);
			}
		}
	}
	
	/**
	 * Vertical twin of setHorizontalScrollPosition, checked against the vertical scroll bar and
	 * ScrollView limits.
	 */
	public void setVerticalScrollPosition(final int position, final boolean animate) {
		if (isVerticalScrollBarEnabled() || pageMode) {
			boolean waitingForViewQueue = false;
			int scrollHeight = getMaxVScroll();
			int maxScroll = optimized ? ((ScrollView)getOptimizedScroller()).getMaxScrollAmount() : getMaxVScroll();

			if (scrollHeight > maxScroll && position > maxScroll)
				waitingForViewQueue = true;

			if (waitingForViewQueue) {
				setWaitForViewQueue();

				futureVScroll = new Runnable() {
					public void run() {
						executeVerticalScroll(position, animate);
					}
				};
			} else {
				executeVerticalScroll(position, animate);
			}
		}
	}

	/**
	 * Same clamping as executeHorizontalScroll; page moves apply only when paging is vertical.
	 */
	private void executeVerticalScroll(int position, boolean animate) {
		if (position < 0)
			position = 0;
		else if (position > getMaxVScroll())
			position = getMaxVScroll();

		if (pageMode)
		{
			if (!pagingHorizontal && position % pageSize == 0)
			{
				int page = position / pageSize;
				if (page >= 0 && page <= maxPageNum) {
					setPageNumber(page, animate);
				}
			}
		}
		else
		{
			if (autoScrollLogicEnabled && !playerApp.isKeyboardVisible()) {
				float y = getYTranslation();
				translate(0, y, 0, getMaxVScroll());
			}
			float mult = getScrollMultiplier(false);
			float pos = -mult*position;
			
			float y = getYTranslation();
			if (y != pos && (!animate || !transitionsEnabled)) {
				if (animate) {
					int remain = (int) (pos - y);
					boolean z = (remain >= 0);
					scrollAnimate(false, Math.abs(remain), z);
				} else
					translate(0, y, 0, pos);
			}
		}
	}

	/**
	 * Runs and clears scrolls parked while waiting for the view queue; each runnable re-clamps its
	 * position against the range at run time.
	 */
	protected void executePendingScroll() {
		if (futureVScroll != null) {
			futureVScroll.run();
			futureVScroll = null;
		}

		if (futureHScroll != null) {
			futureHScroll.run();
			futureHScroll = null;
		}
	}
	
	/**
	 * In optimized mode translation is the negated scroll offset of the platform scroller, so a
	 * scroll of 120 px right reads as -120.
	 */
	protected float getXTranslation() {
		return optimized ? -getOptimizedScroller().getScrollX() : super.getXTranslation();
	}

	protected float getYTranslation() {
		return optimized ? -getOptimizedScroller().getScrollY() : super.getYTranslation();
	}

	/**
	 * For a page in range, computes the pixel distance and direction between current and target
	 * page, e.g. page 1 to 3 with pageSize 400 gives distance 800 with dir -1, records the new
	 * page, then moves. A page above maxPageNum is stored in newPage instead, encoded as -(page+1)
	 * when animated.
	 */
	public void setPageNumber(final int pageNum, final boolean animate)
	{
		if (pageMode && pageNum >= 0 && pageNum <= maxPageNum)	{
			
			if (currentPage != pageNum) {

				int newPos = pageNum * -pageSize;
				int currentPos = currentPage * -pageSize;

				int dir;
				if (newPos < currentPos) {
					dir = -1;
					newPos = currentPos - newPos;
				} else {
					dir = 1;
					newPos = newPos - currentPos;
				}

				currentPage = pageNum;
				
				final int pos = newPos;

				if (!animate || !transitionsEnabled) {
					if (animate) {
						int remain = pos;
						boolean z = (dir > 0);
						boolean horizontally = pagingHorizontal;
						scrollAnimate(horizontally, remain, z);
					} else {
						if (pagingHorizontal) {
							translate(0, 0, dir*pos, 0, true);
						} else {
							translate(0, 0, 0, dir*pos, true);
						}
					}
				}
			}
			// Clears any stored out-of-range page once a page in range has been handled.
			newPage = Integer.MIN_VALUE;
		} 
		else if (pageMode && pageNum >= 0) {
			if (currentPage != pageNum) { 
				newPage = pageNum;
				if (animate) newPage = -(newPage + 1); // 0 -> -1, negative values for animate. Subtract 1 to support page 0
			}
		}
	}

	/**
	 * Returns true for every event once attached, so this view keeps the whole gesture; a detached
	 * view hides itself and declines the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.getParent() == null) {
			setVisibility(View.GONE);
			return false;
		}

		processPlayerEvent = false;
		final int action = event.getActionMasked();

		// If the event still carries raw screen coordinates, make them relative to this view
		int[] screenPos = getScreenLocation();
		
		// An event counts as raw when local and screen coordinates match within 0.01 on both axes;
		// only then, and only when the view is off the screen origin, are coordinates shifted by
		// the view's screen position.
		boolean rawEventX = Math.abs(event.getX()-event.getRawX()) < 0.01f;
		boolean rawEventY = Math.abs(event.getY()-event.getRawY()) < 0.01f;
		if(rawEventX && rawEventY && (screenPos[0]!=0 || screenPos[1]!=0)) {
			event.offsetLocation(-screenPos[0], -screenPos[1]);
		}
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: // multiple points
			allowDump = false;
			// Stops ancestors from intercepting the rest of this gesture.
			requestDisallowInterceptTouchEvent(true);

			// A second pointer starts a pinch: finger distance and midpoint are saved, and an
			// active drag is ended first, with finishScroll called in page mode.
			if (event.getPointerCount() == 2) {
				// two fingers on screen
				initialPinchDistance = (float) Math.sqrt((event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1)) + (event.getY(0) - event.getY(1)) * (event.getY(0) - event.getY(1)));

				initialX = (int) ((event.getX(0) + event.getX(1)) / 2.0f);
				initialY = (int) ((event.getY(0) + event.getY(1)) / 2.0f);
				
				if (mode == Mode.DRAG) {
					fireAppEvent(AppEvent.VIEW_SCROLL_STOP);

					if (pageMode)
						finishScroll(event);
				}
				mode = Mode.ZOOM;
			} else if (event.getPointerCount() == 1) {
				// one finger on screen
				if (mode == Mode.OFF) {
					processPlayerEvent = true;
					playerEvent.action = event.getActionMasked();

					translateEventCoordinates(event, translatedEventCoords);
					playerEvent.x = translatedEventCoords[0];
					playerEvent.y = translatedEventCoords[1];
				}
				mode = Mode.OFF;	// dragging disabled
				lastMotionXPosition = 0f;
				lastMotionYPosition = 0f;
				secondToLastMotionXPosition = 0f;
				secondToLastMotionYPosition = 0f;

				initialX = (int) event.getX();	// initial x location of this event
				initialY = (int) event.getY();	// initial y location of this event

				// Prevents flinging when user touches the screen again
				if(scrollable && velocity!=null && (velocity.getMagnitude() > 0.01))
				{
					velocity = null;

					fireAppEvent(AppEvent.VIEW_SCROLL_STOP);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP: 
				 
			// Ending a drag: page mode calls finishScroll, a drag under 500 ms with autoZoom
			// resets scale to min(maxScale, 1), and otherwise a non-optimized view flings using
			// the last two move samples.
			if (mode == Mode.DRAG) {
				boolean doFling = true;
				if (pageMode) {
					finishScroll(event);
					doFling = false;
				}
				
				// Short drag with auto zoom enabled: zoom back
				if (autoZoom && event.getEventTime() - event.getDownTime() < 500) 
				{
					float scaleFactor = Math.min(maxScale, 1);

					zoom(scaleFactor, event.getX(),	event.getY(), false);
					fireAppEvent(AppEvent.VIEW_ZOOM_LEVEL_CHANGE);
					doFling = false;
				} 		
				if (doFling && !optimized) {
					velocity = new Velocity(
							lastMotionXPosition, 
							lastMotionYPosition, 
							secondToLastMotionXPosition, 
							secondToLastMotionYPosition, 
							(int) (lastMotionTime - secondToLastMotionTime));

					new ApplyVelocity().execute(velocity);
				} 
				else
				{
					fireAppEvent(AppEvent.VIEW_SCROLL_STOP);
					allowDump = true;						
				}
			} 
			else if (mode == Mode.ZOOM) {
				fireAppEvent(AppEvent.VIEW_ZOOM_LEVEL_CHANGE);
				allowDump = true;						
			} 
			else if (event.getPointerCount() == 1) {
				processPlayerEvent = true;
				playerEvent.action = event.getActionMasked();

				translateEventCoordinates(event, translatedEventCoords);
				playerEvent.x = translatedEventCoords[0];
				playerEvent.y = translatedEventCoords[1];
				allowDump = true;						
			}
			mode = Mode.OFF;
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (!optimized) {
				awakenScrollBars();
			}
			
			if (scrollable) {

				// A 30 px move on either axis turns a touch into a drag; initialX/initialY are
				// then reset to the current point so the first drag step starts from here.
				if (mode == Mode.OFF && (Math.abs(event.getX() - initialX) >= 30 || Math.abs(event.getY() - initialY) >= 30))
				{
					// A delayed down that has not fired yet is kept but handed the current
					// coordinates; one that already fired is dropped, so the later up finds no
					// task.
					if (downTask != null) {
						synchronized (downTask) {
							if (!downTask.hasStarted()) {
								PlayerEvent evt = new PlayerEvent();	// TODO optimize
								
								translateEventCoordinates(event, translatedEventCoords);
								evt.x = translatedEventCoords[0];
								evt.y = translatedEventCoords[1];
								downTask.setLatestEvent(evt);
							} else {
								downTask = null;
							}
						}
					}

					mode = Mode.DRAG;
					initialX = (int) event.getX();
					initialY = (int) event.getY();

					fireAppEvent(AppEvent.VIEW_SCROLL_START);
				}								
			}
			
			// The move history shifts on every move, whatever the mode.
			secondToLastMotionXPosition = lastMotionXPosition;
			secondToLastMotionYPosition   = lastMotionYPosition;
			secondToLastMotionTime    = lastMotionTime;
			lastMotionTime    = event.getEventTime();
			lastMotionXPosition = event.getX();
			lastMotionYPosition = event.getY();

			if (mode == Mode.DRAG) {
				int eventX = (int) event.getX();
				int eventY = (int) event.getY();

				// translate gets the previous and current points as one step; in optimized mode
				// only the anchor points are updated here.
				if(!optimized)
					translate(initialX, initialY, eventX, eventY);
				
				initialX = eventX;
				initialY = eventY;
			} 
			else if (mode == Mode.ZOOM) {
				// two fingers on screen
				float scaleFactor = (float) Math.sqrt((event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1)) + (event.getY(0) - event.getY(1)) * (event.getY(0) - event.getY(1)));

				// Distances of 10 px or less are skipped. The ratio multiplies the current scale,
				// floored at minScale, and the result is clamped to [minScale, maxScale]; e.g.
				// distance 300 against an initial 200 at scale 1.0 gives 1.5.
				if (scaleFactor > 10) {
					scaleFactor = scaleFactor / initialPinchDistance;
					float oldscale, newscale;
					oldscale = Math.max(minScale, getScale());
					newscale = scaleFactor * oldscale;
					if (newscale < minScale)
						newscale = minScale;
					else if (newscale > maxScale)
						newscale = maxScale;
					zoom(newscale, initialX, initialY, false);
				}
			} else { // ACTION_MOVE without gesture
				// Single-finger moves below the drag threshold reach the player as moves.
				processPlayerEvent = true;
				playerEvent.action = event.getActionMasked();

				translateEventCoordinates(event, translatedEventCoords);
				playerEvent.x = translatedEventCoords[0];
				playerEvent.y = translatedEventCoords[1];
			}
			break;
		// A cancel reaches the player as an up at the last delivered down or move point.
		case MotionEvent.ACTION_CANCEL:
			processPlayerEvent = true;
			playerEvent.action = MotionEvent.ACTION_UP;
			playerEvent.x = lastMovedLocation[0];
			playerEvent.y = lastMovedLocation[1];
			break;
		default:

			break;
		}

		// Player UI events
		if (processPlayerEvent && playerApp != null) {
			// Downs are not posted here: the timer task delivers them 150 ms later unless a drag
			// cancels it first. An up stops a still-pending task and, when stop() returns true,
			// runs it synchronously before the up is posted.
			switch (playerEvent.action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				lastMovedLocation[0] = playerEvent.x;
				lastMovedLocation[1] = playerEvent.y;

				if (downTask == null) {
					downTask = new FireDownEventTask(playerEvent);

					timer.schedule(downTask, 150);
				}
				
				processPlayerEvent = false;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (downTask != null) {
					synchronized (downTask) {
						if (downTask.stop()) {
							// runs synchronously
							downTask.run();
						}
					}

					downTask = null;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves that repeat the last delivered point are dropped.
				if (playerEvent.x == lastMovedLocation[0] && playerEvent.y == lastMovedLocation[1]) {
					processPlayerEvent = false;
				}
				else{
					lastMovedLocation[0] = playerEvent.x;
					lastMovedLocation[1] = playerEvent.y;
				}
				break;
			}
	
			// Post the touch event to the application layer
			if (processPlayerEvent) {
				// Set the last view Id
				ViewElement.currentEventViewId = getViewId();	// set the id of view consuming the event
				playerApp.processTouchEvent(playerEvent.action, playerEvent.x, playerEvent.y);
				processPlayerEvent = false;
			}
		}

		return true;
	}

	/**
	 * Scale is uniform, so the X scale stands for both axes.
	 */
	protected float getScale() {
		return scaler.getScaleX();
	}

	/**
	 * Undoes the wrapping done in getChildContainer: removes the platform scroller, takes the
	 * scaler out of it and reattaches the scaler directly with UieLayout params sized to the
	 * content.
	 */
	@Override
	protected void switchToUnoptimized()
	{
		if (optimizedScroller != null) {
			callInternalRemoveView(optimizedScroller);

			optimizedScroller.removeView(scaler);
			optimizedScroller = null;

			scalerParams = new UieLayout.LayoutParams(sizeX, sizeY, 0, 0);
			scaler.setLayoutParams(scalerParams);
			callInternalAddView(scaler, 0, scalerParams);

		}
	}

	/**
	 * A scroll driven from outside the touch path cancels a down event that has not fired, so that
	 * press is never delivered.
	 */
	protected void scrollStarted() {
		if (downTask != null) {
			synchronized (downTask) {
				if (!downTask.hasStarted()) {
					downTask.cancel();	// cancels FireDownEvent TimerTask (if possible)
					downTask = null;
				}
			}
		}
		mode = Mode.DRAG;

		fireAppEvent(AppEvent.VIEW_SCROLL_START);
	}

	protected void scrollStopped() {
		mode = Mode.OFF;

		fireAppEvent(AppEvent.VIEW_SCROLL_STOP);
	}

	/**
	 * In optimized mode the scaler lives inside optimizedScroller, otherwise it is a direct child;
	 * scalerParams switches between UieLayout and FrameLayout params to match.
	 */
	private FrameLayout optimizedScroller;
	private ScalingView scaler;
	private ViewGroup.LayoutParams scalerParams;

	/**
	 * Creates the platform scroller on first use through getChildContainer; returns null when not
	 * optimized.
	 */
	FrameLayout getOptimizedScroller() {
		if (optimized) {
			if (optimizedScroller == null) {
				getChildContainer();
			}
			return optimizedScroller;
		}
		return null;
	}

	/**
	 * Builds the optimized wrapper lazily: a horizontal scroller if horizontal scroll bars are on,
	 * else a vertical one. The bar setting moves to the scroller and is turned off on this view.
	 * The scroller takes the view size and the scaler the content size, pinned top-left.
	 */
	@Override
	protected UieLayout getChildContainer() {
		if (optimized && optimizedScroller == null) {

			callInternalRemoveView(scaler);

			if (isHorizontalScrollBarEnabled()) {
				optimizedScroller = new OptimizingHorizontalScrollView(playerApp);
				// super is used because the override below would already read from the new,
				// unconfigured scroller.
				optimizedScroller.setHorizontalScrollBarEnabled(super.isHorizontalScrollBarEnabled());
				setHorizontalScrollBarEnabled(false);
			} else {
				optimizedScroller = new OptimizingScrollView(playerApp);
				optimizedScroller.setVerticalScrollBarEnabled(super.isVerticalScrollBarEnabled());
				setVerticalScrollBarEnabled(false);
			}
			UieLayout.LayoutParams scrollerParams = new UieLayout.LayoutParams(viewWidth, viewHeight, 0, 0);
			optimizedScroller.setLayoutParams(scrollerParams);
			callInternalAddView(optimizedScroller, 0, scrollerParams);

			scalerParams = new FrameLayout.LayoutParams(sizeX, sizeY, Gravity.TOP | Gravity.LEFT);
			scaler.setLayoutParams(scalerParams);
			optimizedScroller.addView(scaler, scalerParams);
		}

		return scaler;
	}

	/**
	 * Once a platform scroller exists, the setting goes to it and this view's own bar stays
	 * disabled.
	 */
	@Override
	public void setVertScrollBar(boolean verticalScrollBarEnabled) {
		super.setVertScrollBar(verticalScrollBarEnabled);
		
		if (optimized && optimizedScroller != null) {
			optimizedScroller.setVerticalScrollBarEnabled(verticalScrollBarEnabled);
			super.setVerticalScrollBarEnabled(false);
		}
	}

	/**
	 * Reads the platform scroller whenever one exists, since this view's own bar is kept off then.
	 */
	public boolean isVerticalScrollBarEnabled() {
		return optimizedScroller != null ? optimizedScroller.isVerticalScrollBarEnabled() : super.isVerticalScrollBarEnabled();
	}

	@Override
	public void setHorizScrollBar(boolean horizontalScrollBarEnabled) {
		super.setHorizScrollBar(horizontalScrollBarEnabled);
		
		if (optimized && optimizedScroller != null) {
			optimizedScroller.setHorizontalScrollBarEnabled(horizontalScrollBarEnabled);
			super.setHorizontalScrollBarEnabled(false);
		}
	}

	public boolean isHorizontalScrollBarEnabled() {
		return optimizedScroller != null ? optimizedScroller.isHorizontalScrollBarEnabled() : super.isHorizontalScrollBarEnabled();
	}
	
	/**
	 * Changes the scroller params' size in place; no layout request is made here.
	 */
	@Override
	protected void resizeOptimizedView(int newWidth, int newHeight)
	{
		UieLayout.LayoutParams params = (UieLayout.LayoutParams) optimizedScroller.getLayoutParams();
		params.width = newWidth;
		params.height = newHeight;
	}

	/**
	 * Needs optimizedScroller to exist; it is created by getChildContainer.
	 */
	@Override
	protected void optimizedScrollTo(int x, int y) {
		optimizedScroller.scrollTo(x, y);
	}

}
