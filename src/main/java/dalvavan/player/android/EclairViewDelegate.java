/*
 * Hosts a scrollable, zoomable content container whose children are drawn through a Matrix that
 * holds the current scale and translation. Touch input drives that matrix: one-finger drags
 * translate it, two-finger pinches rescale it around the pinch midpoint, and lifting a drag can
 * start a fling. Taps that are not part of a drag or pinch are forwarded to the player app, with
 * the press delayed on a shared timer so that a drag starting soon after can still update or
 * cancel it. In optimized mode the container is instead placed inside a platform horizontal or
 * vertical scroll view, and the translation and scroll bars come from that scroller. Scroll
 * requests past the scroller's current reach are parked and replayed by executePendingScroll.
 */
package dalvavan.player.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.util.Timer;

@SuppressWarnings("deprecation")
public class EclairViewDelegate extends VersionedViewDelegate {
    private static final boolean DEBUG_MATRIX = false;
    
    /**
     * Live transform applied to children while drawing: scale plus translation, expressed in this
     * view's own coordinates between frames.
     */
    private Matrix matrix;
    /**
     * Snapshot of matrix taken at touch-down and before programmatic scrolls; pinch zooming
     * restores from it on every move so scaling is relative to the pinch start rather than
     * compounding.
     */
    private Matrix savedMatrix;
    private Matrix debugMatrix = new Matrix();
    /**
     * Null until the first draw captures the canvas transform, and reset to null by onLayout when
     * the view moves; non-null enables shouldScroll and lets setPageNumber act immediately.
     */
    private float[] canvasMatrix;
    /**
     * Last coordinates sent to the player; used to drop repeated moves and as the release point
     * when a gesture is cancelled.
     */
    private float[] lastMovedLocation = new float[2];
    
    /**
     * One daemon timer shared by every instance, used to delay press events.
     */
    private static Timer timer = new Timer(true);
    /**
     * Pending delayed press; guarded by synchronizing on the task itself, because the timer thread
     * may run it at the same moment.
     */
    private FireDownEventTask downTask;
    /**
     * Single reusable event holder filled by onTouchEvent and read by the dispatch step that
     * follows it.
     */
    private PlayerEvent playerEvent = new PlayerEvent();
    private boolean processPlayerEvent = false;
    private ChildContainer container;
    /**
     * Holds UieLayout params when the container sits directly in this view, and FrameLayout params
     * when it sits inside the optimized scroller.
     */
    private ViewGroup.LayoutParams containerParams;
    private float[] translatedEventCoords = new float[2];
    private FrameLayout optimizedScroller;
    /**
     * Deferred scroll requests; each field keeps only the latest request for its axis until
     * executePendingScroll runs and clears it.
     */
    private Runnable futureVScroll;
    private Runnable futureHScroll;
    
    /**
     * Scratch array reused for every Matrix.getValues/setValues round trip.
     */
    private float[] floats = new float[9];
    /**
     * Indices into Android's 3x3 matrix value array: 0 is the x scale, 2 the x translation, 5 the
     * y translation. Only the x scale is read, which is enough because zoom always scales both
     * axes by the same factor.
     */
    private static final int MATRIX_SCALE = 0;
    private static final int MATRIX_X = 2;
    private static final int MATRIX_Y = 5;
    
    private float initialPinchDistance;

    private float lastMotionXPosition;
    private float lastMotionYPosition;
    private long lastMotionTime;
    /**
     * The last two move samples and their event times are kept so a released drag can derive a
     * fling velocity from the final movement step.
     */
    private float secondToLastMotionXPosition;
    private float secondToLastMotionYPosition;
    private long secondToLastMotionTime;

    
    public EclairViewDelegate(Context context) {
        super(context);
    }

    public EclairViewDelegate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EclairViewDelegate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw (Canvas canvas) {
        Matrix oldMatrix = null,
        		tweakMatrix = null;
        boolean animOver = true;
        
    	// While a view animation is running, the custom matrix is not applied, so the animation's
    	// own transform is left untouched.
    	Animation anim = getAnimation();
    	if (anim != null) {
    		animOver = !(anim.hasStarted() && !anim.hasEnded());
    	}
    	if (animOver) {
	    	oldMatrix = canvas.getMatrix();
	        canvas.drawColor(Color.TRANSPARENT);
	
	        // On the first draw after creation or relayout, the canvas transform is folded into
	        // matrix and the translation entries of both are zeroed. This keeps the scale and skew
	        // from the canvas but discards its offset, which the canvas applies again on each
	        // draw.
	        if (canvasMatrix == null) {
	            canvasMatrix = new float[9];
	            canvas.getMatrix().getValues(canvasMatrix);
	            matrix.postConcat(canvas.getMatrix());
	            
	            canvasMatrix[MATRIX_X] = 0f;
	            canvasMatrix[MATRIX_Y] = 0f;
	            matrix.getValues(floats);
	            floats[MATRIX_X] = 0f;
	            floats[MATRIX_Y] = 0f;
	            matrix.setValues(floats);
	            
	            if (pendingPage()) {
	            	// Can't draw the contents of this view until the page has been
	            	// reset, so instead just bail here.
	            	return;
	            }
	        }
	        // matrix is combined with the canvas transform only for this frame; the copy taken
	        // here is restored after the children draw, so the canvas offset never accumulates
	        // across frames.
	        tweakMatrix = new Matrix(matrix);
	        matrix.postConcat(oldMatrix);
	        
	        if (allowDump && LogLevels.DEBUG) {
	        }
	        canvas.setMatrix(matrix);
    	}
        
        super.dispatchDraw(canvas);
        
        // oldMatrix is non-null only when the custom matrix was applied, so the canvas and matrix
        // are restored only in that case.
        if (oldMatrix != null) {
        	canvas.setMatrix(oldMatrix);
	        matrix.set(tweakMatrix);
        }
    }
    
    @Override
    protected boolean shouldScroll() {
        return canvasMatrix != null;
    }
    
    @Override
    protected void initialize (Context context, AttributeSet attrs, Integer defStyle) {
        // Uses the same constructor arity as this view, so the child container receives the same
        // attributes and style.
        if (defStyle != null) {
            container = new ChildContainer(context, attrs, defStyle.intValue());
        } else if (attrs != null) {
            container = new ChildContainer(context, attrs);
        } else {
            container = new ChildContainer(context);
        }
        container.isClipped = false;
        // containerParams must be initialized so that minWidth/minHeight can be set on the container
        containerParams = new UieLayout.LayoutParams(0, 0, 0, 0);
        callInternalAddView(container, 0, containerParams);

        // Both matrices start as identity: scale 1 and no translation.
        matrix = new Matrix();
        matrix.reset();
        savedMatrix = new Matrix();
        savedMatrix.reset();
    }

	@Override
    public void setMinimumHeight (int minHeight) {
        super.setMinimumHeight(minHeight);
        container.setMinimumHeight(minHeight);
        // Width and height are mirrored into containerParams so later growth checks in
        // setContainerSize compare against the current minimum.
        containerParams.height = minHeight;
    }

    @Override
    public void setMinimumWidth (int minWidth) {
        super.setMinimumWidth(minWidth);
        container.setMinimumWidth(minWidth);
        containerParams.width = minWidth;
    }
    
    @Override
    public void setHorizontalContentSize(int width) {
    	super.setHorizontalContentSize(width);
    	setContainerSize(sizeX, sizeY);
    }
    
    @Override
    public void setVerticalContentSize(int height) {
    	super.setVerticalContentSize(height);
    	setContainerSize(sizeX, sizeY);
    }
    
    /**
     * Only grows the container: a dimension changes just when the new content size exceeds the
     * current one. For example, params of 0x0 with a content size of 800x600 grow both values and
     * post one update. Layout params are applied on the UI thread, and only while the container is
     * attached and the app exists. The runnable checks its fields again because it runs later.
     */
    private void setContainerSize(int x, int y) {
    	boolean doPost = false;
    	if (x > containerParams.width) {
    		containerParams.width = x;
    		doPost = true;
    	}
    	if (y > containerParams.height) {
    		containerParams.height = y;
    		doPost = true;
    	}
    	if (doPost && container.getParent() != null && playerApp != null) {
    		playerApp.runOnUiThread(new Runnable() {
    			@Override public void run() {
    				if (container != null && containerParams != null) {
    					container.setLayoutParams(containerParams);
    				}
    			}
    		});
    	}
    }
    
    @Override
	protected void zoom (float scale, float midX, float midY, boolean animate) {
   		// Turns the requested absolute scale into a relative factor. For example, a current scale
   		// of 2 and a requested scale of 3 give 1.5, which is applied around (midX, midY).
   		float currentScale = getScale();
        float multiplier = scale / currentScale;
        
        matrix.postScale(multiplier, multiplier, midX, midY);
        dumpMatrix(matrix, "zoom pre-adjust");
        
        if (isShown()) {
    	// If this view is not shown, then the correct width and height values are not
    	// accessible, so no need to do the extra bounds checking.
	
	        matrix.getValues(floats);
	        floats[MATRIX_X] = 0f;
	        floats[MATRIX_Y] = 0f;
	        matrix.setValues(floats);
	        dumpMatrix(matrix, "zoom post-adjust");
	        
	        int maxH = getMaxHScroll();
	        int maxV = getMaxVScroll();
	        int xscroll = (int) -getXTranslation();
	        
	        if (xscroll > maxH) {
	            xscroll = maxH;
	        }
	        int yscroll = (int) -getYTranslation();
	        if (yscroll > maxV) {
	            yscroll = maxV;
	        }
	        
	        if (xscroll != (int)-getXTranslation() || yscroll != (int)-getYTranslation()) {
	            scrollTo(xscroll, yscroll);
	        } else {
	            postInvalidate();
	        }
        }
    }
    
    @Override
    public void setHorizontalScrollPosition (final int position,
                                             final boolean animate) {
    	// Scroll requests are honoured only when a horizontal scroll bar is enabled or the view is
    	// paged.
    	if (isHorizontalScrollBarEnabled() || pageMode) {
    		boolean wait = false;
    		int scrollWidth = getMaxHScroll();
    		// Without optimization both bounds come from getMaxHScroll, so the request is never
    		// deferred. In optimized mode, a position beyond what the scroller can currently reach
    		// is parked until the view queue has been processed.
    		int maxScroll = optimized?
    				((HorizontalScrollView)getOptimizedScroller()).getMaxScrollAmount() :
    					getMaxHScroll();
    		if (scrollWidth > maxScroll &&
    				position > maxScroll) {
    			wait = true;
    		}
    		if (wait) {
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
     * Clamps the position to [0, getMaxHScroll()]. For example, -5 becomes 0.
     */
    private void executeHorizontalScroll(int position, boolean animate) {
        if (position < 0) {
            position = 0;
        } else if (position > getMaxHScroll()) {
            position = getMaxHScroll();
        }
        // In page mode, only exact page boundaries move anything. For example, with pageSize 320,
        // position 640 selects page 2, while 650 is ignored.
        if (pageMode) {
            if (pagingHorizontal &&
                    (position % pageSize) == 0) {
                int x = position / pageSize;
                if (x >= 0 && x <= maxPageNum) {
                    setPageNumber(x, animate);
                }
            }
        } else {
            // translate receives the current translation and a target, the same from/to order that
            // the drag path uses.
            if (autoScrollLogicEnabled && !playerApp.isKeyboardVisible()) {
                float x = getXTranslation();
                translate(x, 0, getMaxHScroll(), 0);
            }

            // The target translation is negative because scrolling right shifts content left. The
            // multiplier comes from the base class for the horizontal axis.
            float mult = getScrollMultiplier(true);
            float pos = mult * -position;
            float x = getXTranslation();
            savedMatrix.set(matrix);
            
            // A move happens only when the target differs from the current translation. When both
            // animate and transitionsEnabled are true, nothing moves in this branch.
            if (x != pos && (!animate || !transitionsEnabled)) {
	            if (animate) {
	                // The signed distance to the target gives both the animation length and its
	                // direction.
	                int remain = (int) (pos - x);
	                boolean forward = remain >= 0;
	                   scrollAnimate (true, Math.abs(remain), forward);
	            } else {
	            	translate(x, 0, pos, 0);
	            }
            }
        }
    }

    @Override
    public void setVerticalScrollPosition (final int position,
                                           final boolean animate) {
    	// Same structure as setHorizontalScrollPosition, using the vertical scroll bar and a
    	// ScrollView bound.
    	if (isVerticalScrollBarEnabled() || pageMode) {
    		boolean wait = false;
    		int scrollHeight = getMaxVScroll();
    		int maxScroll = optimized?
    				((ScrollView)getOptimizedScroller()).getMaxScrollAmount() :
    					getMaxVScroll();
    		if (scrollHeight > maxScroll &&
    				position > maxScroll) {
    			wait = true;
    		}
    		if (wait) {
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
     * Vertical counterpart of executeHorizontalScroll. In page mode it acts only when paging is
     * vertical and the position is an exact multiple of pageSize.
     */
    private void executeVerticalScroll(int position, boolean animate) {
        if (position < 0) {
            position = 0;
        } else if (position > getMaxVScroll()) {
            position = getMaxVScroll();
        }

        if (pageMode) {
            if (!pagingHorizontal &&
                    (position % pageSize) == 0) {
                int x = position / pageSize;
                if (x >= 0 && x <= maxPageNum) {
                    setPageNumber(x, animate);
                }
            }
        } else {
            if (autoScrollLogicEnabled && !playerApp.isKeyboardVisible()) {
                float y = getYTranslation();
                translate(0, y, 0, getMaxVScroll());
            }

            float mult = getScrollMultiplier(false);
            float pos = mult * -position;
            float y = getYTranslation();
            
            savedMatrix.set(matrix);
            if (y != pos && (!animate || !transitionsEnabled)) {
	            if (animate) {
	                int remain = (int) (pos - y);
	                boolean forward = remain >= 0;
	                   scrollAnimate (false, Math.abs(remain), forward);
	            } else {
	            	translate(0, y, 0, pos);
	            }
            }
        }
    }

    /**
     * Runs parked scrolls vertical first, then horizontal, clearing each field once its request
     * has run.
     */
    @Override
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
    
    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
    	// The old position must be read before super.onLayout, so a move can be detected by
    	// comparing it with the new left and top.
    	int oldLeft = getLeft();
    	int oldTop = getTop();
    	super.onLayout(changed, left, top, right, bottom);
    	setContainerSize(sizeX, sizeY);
    	
    	// If the view changes position, then simply updating via the translation
    	// matrix will result in strange behaviour (since the view will now be
    	// somewhere where the touch coordinates are not being mapped to correctly).
    	// Hence, the matrix is recomputed from scratch on the next draw, to ensure
    	// that the touch area fully agrees with what the user is seeing on screen.
    	if (canvasMatrix != null &&
    		(oldLeft != left || oldTop != top)) {
    		canvasMatrix = null;
    	}
    }

    @Override
    protected float getXTranslation() {
    	// In optimized mode the translation is the negated scroll offset of the platform scroller,
    	// matching the sign that the matrix translation uses.
    	return optimized?
    			-getOptimizedScroller().getScrollX() :
    				super.getXTranslation();
    }

    @Override
    protected float getYTranslation() {
    	return optimized?
    			-getOptimizedScroller().getScrollY() :
    				super.getYTranslation();
    }
    
    @Override
    public void setPageNumber (int x, boolean animate) {
        // A page change applies immediately only once the canvas matrix has been captured.
        // Otherwise it is recorded in newPage for later.
        if (pageMode &&
        		x >= 0 &&
        		x <= maxPageNum &&
        		canvasMatrix != null) {
            if (currentPage != x) {
                // Distances are measured between page offsets. For example, with pageSize 100,
                // moving from page 3 to page 5 compares -500 with -300, giving direction -1 and a
                // distance of 200, so the content moves by -200.
                int direction = 1;
                int translation = x * (-pageSize);
                int current = currentPage * (-pageSize);
                if (translation < current) {
                    direction = -1;
                    translation = (current - translation);
                } else {
                    translation = (translation - current);
                }
                currentPage = x;
        		savedMatrix.set(matrix);
                if (!animate || !transitionsEnabled) {
	                if (animate) {
	                    boolean forward = direction > 0;
	                    scrollAnimate(pagingHorizontal, translation, forward);
	                } else if (pagingHorizontal) {
	                	translate(0, 0, translation * direction, 0, true);
	                } else {
	                	translate(0, 0, 0, translation * direction, true);
	                }
                }
            }
            // Integer.MIN_VALUE marks that no page change is waiting.
            newPage = Integer.MIN_VALUE;
        } else if (pageMode &&
        		x >= 0) {
        	if (currentPage != x) {
        		// A deferred animated request is stored as -(x + 1) so it stays distinguishable
        		// from a non-animated one; page 0 animated becomes -1, and page 4 becomes -5.
        		newPage = x;
        		if (animate) {
        			newPage = -(newPage + 1);
        		}
        	}
        }
    }
    
    @SuppressLint("FloatMath")
    @Override
    public boolean onTouchEvent (MotionEvent ev) {
        if (getParent() == null) {
        	// If the parent has been removed but the view was not released properly,
        	// keep it in the same visible state as a "removed" view, namely GONE.
        	setVisibility(GONE);
        	return false;
        }
        
        final int action = ev.getAction();
        final int evCode = action & MotionEvent.ACTION_MASK;
        processPlayerEvent = false;

        boolean zeroedX,
        		zeroedY;
        int[] screenLoc = getScreenLocation();
        // When the local and raw coordinates coincide while the view is not at the screen origin,
        // the event is taken to carry screen coordinates and is shifted into view space. For
        // example, a view at (0,100) with a touch at (50,300) gives (50,200).
        zeroedX = Math.abs(ev.getX() - ev.getRawX()) < 0.01f;
        zeroedY = Math.abs(ev.getY() - ev.getRawY()) < 0.01f;

        if (zeroedX && zeroedY &&
        	(screenLoc[0] != 0 ||
        	screenLoc[1] != 0)) {
            ev.offsetLocation(-screenLoc[0], -screenLoc[1]);
        }

        switch (evCode) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Disable matrix dumping while the user is fiddling with the view
                allowDump = false;
                
                // Every new down, including a second finger, snapshots the matrix that the pinch
                // will restore from.
                savedMatrix.set(matrix);
                
            	// A pinch starts only with exactly two pointers, from their distance and midpoint.
            	// A drag in progress is ended first, and in page mode it is snapped to a page.
            	if (ev.getPointerCount() == 2) {
	                initialPinchDistance = FloatMath.sqrt ((ev.getX (0) - ev.getX (1)) * (ev.getX (0) - ev.getX (1)) +
	                                                       (ev.getY (0) - ev.getY (1)) * (ev.getY (0) - ev.getY (1)));
	                
	                initialX = (int) ((ev.getX (0) + ev.getX (1)) / 2.0f);
	                initialY = (int) ((ev.getY (0) + ev.getY (1)) / 2.0f);
	                
	                if (mode == Mode.DRAG) {
	                	fireAppEvent(AppEvent.VIEW_SCROLL_STOP);
	                    if (pageMode) { finishScroll(ev); }
	                }
	                mode = Mode.ZOOM;
            	} else if (ev.getPointerCount() == 1) {
                    // A first finger is reported to the player only if no gesture was active.
                    // Motion history is cleared so a later fling cannot reuse stale samples.
                    if (mode == Mode.OFF) {
                        processPlayerEvent = true;
                        playerEvent.action = (ev.getAction() & MotionEvent.ACTION_MASK);
                        translateEventCoordinates(ev, translatedEventCoords);
                        playerEvent.x = translatedEventCoords[0];
                        playerEvent.y = translatedEventCoords[1];
                    }
                    
                    mode = Mode.OFF;
                    lastMotionXPosition = 0.0f;
                    lastMotionYPosition = 0.0f;
                    secondToLastMotionXPosition = 0.0f;
                    secondToLastMotionYPosition = 0.0f;
                    
	                initialX = (int) ev.getX ();
	                initialY = (int) ev.getY ();
	                // Touching during a fling faster than 0.01 stops it and reports the scroll as
	                // stopped.
	                if (scrollable && velocity != null &&
	                	velocity.getMagnitude() > 0.01d) {
	                	velocity = null;
	                	fireAppEvent(AppEvent.VIEW_SCROLL_STOP);
	                }
            	}
            } break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                boolean zoomClick = false,
                		stopEvent = false;
                // Releasing a drag normally starts a fling. Page mode snaps instead, and a drag
                // shorter than 500 ms with autoZoom zooms to min(maxScale, 1) at the touch point.
                if (mode == Mode.DRAG) {
                    zoomClick = true;
                    if (pageMode) { finishScroll(ev); zoomClick = false; }
                    // FIXME: Measure distance and scale from both initial DOWN and last
                    // MOVEMENT, so that we can flick it.
                    if (autoZoom && (ev.getEventTime() - ev.getDownTime() < 500)) {
                        // Detected tap zoom.
                        float autoScale = Math.min(maxScale, 1.0f);
                        zoom(autoScale, ev.getX(), ev.getY(), false);
                        fireAppEvent(AppEvent.VIEW_ZOOM_LEVEL_CHANGE);
                        zoomClick = false;
                    }
                    // Velocity is built from the last two move samples and the time between them.
                    // Optimized mode skips this, and the scroll is reported as stopped instead.
                    if (zoomClick && !optimized) {
	                    velocity = new Velocity(
	                    			lastMotionXPosition,
	                    			lastMotionYPosition,
	                    			secondToLastMotionXPosition,
	                    			secondToLastMotionYPosition,
	                    			(int)(lastMotionTime - secondToLastMotionTime));
	                    new ApplyVelocity().execute(velocity);
                    } else {
                    	fireAppEvent(AppEvent.VIEW_SCROLL_STOP);
                    	stopEvent = true;
                    }
                } else if (mode == Mode.ZOOM) {
                    fireAppEvent(AppEvent.VIEW_ZOOM_LEVEL_CHANGE);
                    stopEvent = true;
                } else if (ev.getPointerCount() == 1) {
                    processPlayerEvent = true;
                    playerEvent.action = (ev.getAction() & MotionEvent.ACTION_MASK);
                    translateEventCoordinates(ev, translatedEventCoords);
                    playerEvent.x = translatedEventCoords[0];
                    playerEvent.y = translatedEventCoords[1];
                    stopEvent = true;
                }
                
                if (stopEvent) {
                	allowDump = true;
                }
                
                mode = Mode.OFF;
            } break;
            case MotionEvent.ACTION_CANCEL: {
                // We fake it here so that we'll commit the event to the engine,
                // but using the last position we received so we don't trigger another press.
                processPlayerEvent = true;
                playerEvent.action = MotionEvent.ACTION_UP;
                playerEvent.x = lastMovedLocation[0];
                playerEvent.y = lastMovedLocation[1];
            } break;
            case MotionEvent.ACTION_MOVE: {
            	if (!optimized) {
            		awakenScrollBars();
            	}
                // A move of 30 pixels or more on either axis from the down point turns the touch
                // into a drag, provided the view is scrollable and idle.
                if (scrollable &&
                	mode == Mode.OFF &&
                    (Math.abs (ev.getX() - initialX) >= 30 ||
                    Math.abs(ev.getY() - initialY) >= 30)) {
                	
                	// A press not yet fired by the timer is updated with the current coordinates.
                	// If it has already fired, the reference is dropped so the release will not
                	// fire it again.
                	if (downTask != null) {
                		synchronized (downTask) {
                			if (!downTask.hasStarted()) {
		            			PlayerEvent ev2 = new PlayerEvent();
		            			translateEventCoordinates(ev, translatedEventCoords);
		            			ev2.x = translatedEventCoords[0];
		            			ev2.y = translatedEventCoords[1];
            					downTask.setLatestEvent(ev2);
                			} else {
                				downTask = null;
                			}
                		}
                	}
                	
                    mode = Mode.DRAG;
	                
	                initialX = (int) ev.getX ();
	                initialY = (int) ev.getY ();
                    fireAppEvent(AppEvent.VIEW_SCROLL_START);
                }
                
                // Shifts the motion history by one sample before recording the current event.
                secondToLastMotionXPosition = lastMotionXPosition;
                secondToLastMotionYPosition = lastMotionYPosition;
                secondToLastMotionTime = lastMotionTime;
                lastMotionTime = ev.getEventTime();
                lastMotionXPosition = ev.getX();
                lastMotionYPosition = ev.getY();
                
                // Drags are incremental: each move translates from the previous point to the
                // current one, and that point becomes the next origin. In optimized mode the
                // matrix is not moved here.
                if (mode == Mode.DRAG) {
	                int scrollX = (int) ev.getX ();
	                int scrollY = (int) ev.getY ();
                                    
                    if (!optimized) {
                    	translate(initialX, initialY, scrollX, scrollY);
                    }
                    
                    initialX = scrollX;
                    initialY = scrollY;
                    
                } else if (mode == Mode.ZOOM) {
                    // Pinch updates are ignored while the fingers are 10 pixels or less apart. The
                    // ratio to the starting distance multiplies the scale read from savedMatrix,
                    // which is at least minScale, and the result is clamped to [minScale,
                    // maxScale]. For example, 100 to 150 pixels at scale 2 requests 3.
                    float newDist = FloatMath.sqrt ((ev.getX (0) - ev.getX (1)) * (ev.getX (0) - ev.getX (1)) +
                                                    (ev.getY (0) - ev.getY (1)) * (ev.getY (0) - ev.getY (1)));
                    if (newDist > 10f) {
                        float scale = newDist / initialPinchDistance;
                        
                        matrix.set(savedMatrix);
                        float oldscale = Math.max(minScale, getScale());
                        float newscale = scale * oldscale;
                        
                        if (newscale < minScale) {
                        	newscale = minScale;
                        } else if (newscale > maxScale) {
                        	newscale = maxScale;
                        }
                        zoom(newscale, initialX, initialY, false);
                    }
                } else {
                    // Moves below the drag threshold are reported to the player as moves.
                    processPlayerEvent = true;
                    playerEvent.action = (ev.getAction() & MotionEvent.ACTION_MASK);
                    translateEventCoordinates(ev, translatedEventCoords);
                    playerEvent.x = translatedEventCoords[0];
                    playerEvent.y = translatedEventCoords[1];
                }
                
            } break;
        }

        if (processPlayerEvent && playerApp != null) {
            switch (playerEvent.action) {
	            // Presses are not sent at once: a task fires them after 150 ms, so a drag detected
	            // first can still update or cancel the press.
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
	            	// On release, a press that has not fired yet is stopped and run synchronously,
	            	// so the player always sees the down before this up.
	            	if (downTask != null) {
	            		synchronized (downTask) {
		            		if (downTask.stop()) {
		            			downTask.run();
		            		}
	            		}
	            		downTask = null;
	            	}
	            	break;
	            case MotionEvent.ACTION_MOVE:
	            	// Moves whose translated coordinates match the last reported location are
	            	// dropped.
	            	if (playerEvent.x != lastMovedLocation[0] ||
	            		playerEvent.y != lastMovedLocation[1]) {
	            		lastMovedLocation[0] = playerEvent.x;
	            		lastMovedLocation[1] = playerEvent.y;
	            	} else {
	            		processPlayerEvent = false;
	            	}
	            	break;
            }

            if (processPlayerEvent) {
                // The view id is recorded just before dispatch so the player can associate the
                // touch with this view.
                ViewElement.currentEventViewId = getViewId();
                playerApp.processTouchEvent (playerEvent.action, playerEvent.x, playerEvent.y);
                processPlayerEvent = false;
            }
        }
        
        // Every event is consumed while the view is attached, including ones it ignores.
        return true;
    }

	@Override
	protected float getScale() {
		return getValue(MATRIX_SCALE);
	}
	/**
	 * Reads one entry of the live matrix through the shared scratch array.
	 */
	private float getValue(int which) {
        matrix.getValues(floats);
        return floats[which] ;
	}
	
	// Matrix debug dump; produces no output in this build.
	private void dumpMatrix(Matrix mat, String label) {
    }
	
	@Override
	protected UieLayout getChildContainer() {
		// Optimized mode moves the container into a platform scroller on first use. A horizontal
		// scroller is chosen when a horizontal scroll bar is enabled; otherwise a vertical one is
		// used. The scroll bar setting moves to the scroller and is switched off on this view, so
		// only one bar is shown.
		if (optimized && optimizedScroller == null) {
			callInternalRemoveView(container);
			if (isHorizontalScrollBarEnabled()) {
				optimizedScroller = new OptimizingHorizontalScrollView(playerApp);
				optimizedScroller.setHorizontalScrollBarEnabled(super.isHorizontalScrollBarEnabled());
				setHorizontalScrollBarEnabled(false);
			} else {
				optimizedScroller = new OptimizingScrollView(playerApp);
				optimizedScroller.setVerticalScrollBarEnabled(super.isVerticalScrollBarEnabled());
				setVerticalScrollBarEnabled(false);
			}
			
			UieLayout.LayoutParams scroll = new UieLayout.LayoutParams(viewWidth, viewHeight, 0, 0);
			optimizedScroller.setLayoutParams(scroll);
			
			callInternalAddView(optimizedScroller, 0, scroll);

			int gravity = Gravity.LEFT | Gravity.TOP;
	        // Inside the scroller, the container takes the full content size anchored at the top
	        // left, so the scroller's range covers all of the content.
	        containerParams = new FrameLayout.LayoutParams(sizeX, sizeY, gravity);
			container.setLayoutParams(containerParams);
			
			optimizedScroller.addView(container, containerParams);
			
		}
		return container;
	}

	@Override
	protected void switchToUnoptimized() {
		if (optimizedScroller != null) {
			callInternalRemoveView(optimizedScroller);
			optimizedScroller.removeView(container);
			optimizedScroller = null;
			containerParams = new UieLayout.LayoutParams(sizeX, sizeY, 0, 0);
			container.setLayoutParams(containerParams);
			callInternalAddView(container, 0, containerParams);
		}
	}

	@Override
	protected void scrollStarted() {
		// A scroll started by the optimized scroller cancels any press that has not fired yet, so
		// a drag does not also register as a tap.
		if (downTask != null) {
			synchronized (downTask) {
				if (!downTask.hasStarted()) {
					downTask.cancel();
					downTask = null;
				}
			}
		}
		mode = Mode.DRAG;
		fireAppEvent(AppEvent.VIEW_SCROLL_START);
	}

	@Override
	protected void scrollStopped() {
		mode = Mode.OFF;
		fireAppEvent(AppEvent.VIEW_SCROLL_STOP);
	}

	/**
	 * Returns null when not optimized; otherwise builds the scroller on first use. Callers that
	 * cast the result to a HorizontalScrollView or ScrollView rely on this.
	 */
	FrameLayout getOptimizedScroller() {
		FrameLayout old = optimized ? optimizedScroller : null;
		if (optimized) {
			if (optimizedScroller == null) {
				getChildContainer(); // populates ==> optimizedScroller
			}
			old = optimizedScroller;
		}
		return old;
	}
	
	@Override
	public void setVertScrollBar(boolean verticalScrollBarEnabled) {
		super.setVertScrollBar(verticalScrollBarEnabled);
		// Once a scroller exists, the scroll bar setting is forwarded to it and disabled on this
		// view.
		if (optimized && optimizedScroller != null) {
			optimizedScroller.setVerticalScrollBarEnabled(verticalScrollBarEnabled);
			super.setVerticalScrollBarEnabled(false);
		}
	}
	
	@Override
	public boolean isVerticalScrollBarEnabled() {
		// Reports the scroller's scroll bar state when it exists, so callers see the bar that is
		// actually shown.
		return optimized && optimizedScroller != null ?
				optimizedScroller.isVerticalScrollBarEnabled() :
					super.isVerticalScrollBarEnabled();
	}
	
	@Override
	public void setHorizScrollBar(boolean horizontalScrollBarEnabled) {
		super.setHorizScrollBar(horizontalScrollBarEnabled);
		if (optimized && optimizedScroller != null) {
			optimizedScroller.setHorizontalScrollBarEnabled(horizontalScrollBarEnabled);
			super.setHorizontalScrollBarEnabled(false);
		}
	}
	
	@Override
	public boolean isHorizontalScrollBarEnabled() {
		return optimized && optimizedScroller != null ?
				optimizedScroller.isHorizontalScrollBarEnabled() :
					super.isHorizontalScrollBarEnabled();
	}

	@Override
	protected void resizeOptimizedView(int newWidth, int newHeight) {
        // Requires the scroller to exist with the UieLayout params set in getChildContainer. The
        // existing params object is changed in place, and no new params are assigned.
        UieLayout.LayoutParams params = (UieLayout.LayoutParams)optimizedScroller.getLayoutParams();
        
        params.width = newWidth;
        params.height = newHeight;
	}

	@Override
	protected void optimizedScrollTo(int sx, int sy) {
		optimizedScroller.scrollTo(sx, sy);
	}
}
