/*
 * Base class for player components, and also the services the player offers them. prepare and show
 * set up an Android view and queue its attachment to a parent; hide queues its removal. The queued
 * view operations run later through the player app, so the reparenting flags and the parent are
 * copied at queue time. Image and byte-array fetches are tracked in two places: a per-URL table of
 * requests still in flight, and a list of requests whose callback is already queued.
 * dispatchCallback only delivers a result while its entry is still in that pending list, which is
 * how the cancel methods suppress callbacks. Events fired by a component go to every active
 * handler registered for the same interface ID and event index.
 */
package com.dalvavan.player.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import dalvavan.player.Application;
import dalvavan.player.Code;
import dalvavan.player.Player;
import dalvavan.player.PlayerComponentCallContext;
import dalvavan.player.RemoteObject;
import dalvavan.player.ViewState;
import dalvavan.player.android.ElementView;
import dalvavan.player.android.PlayerApp;
import dalvavan.player.android.PlayerElement;
import dalvavan.player.android.UieLayout;
import dalvavan.player.android.UieLayoutable;
import dalvavan.player.android.ViewElement;

/**
 * Base class of player components. It also provides the services the player offers to components.
 */
public abstract class Component implements Services, PlayerElement {
	
    /**
     * The player that every service method here delegates to; it is set once in the constructor
     * and never changes.
     */
    private final Player mPlayer;
	
    /**
     * The untyped argument must be the Player instance; any other object makes this cast throw
     * ClassCastException.
     */
    public Component(Object uieplayerImplementationDetails) {
        mPlayer = (Player)uieplayerImplementationDetails;
    }

    /**
     * Subclasses dispatch an engine call here by interface ID and function index, using the call
     * context for arguments and result.
     */
    public abstract void call(int interfaceId, int functionIndex,
                              CallContext callContext);

    public void release() {
    }

    /**
     * Subclasses map an interface name to the ID that call() receives.
     */
    public abstract int getInterfaceId(String interfaceName);

    /**
     * The component serves as its own Services implementation, so this returns the component
     * itself.
     */
    public Services getServices() {
        return this;
    }

    /**
     * The engine passes names as char arrays; this copies them into a String and uses the abstract
     * String overload.
     */
    public int getInterfaceId(char[] interfaceName) {
        return getInterfaceId(new String(interfaceName));
    }
    
  	/*
  	 * Prepares the component's view for being shown under the current parent view.
  	 * An already existing view is marked for reparenting.
  	 */
    public void prepare() {
    	// On the first prepare the view is created. Later calls keep the same view and record the
    	// current parent, so the next show can move the view to its new parent.
    	if (thisView == null) {
    		
    		// The player app object doubles as the Android Context, so the view is built in the
    		// app's context.
    		thisView = new ElementView((Context) mPlayer.getPlayerApp());
    		
    		// A zero minimum size and a transparent background mean the view itself draws nothing
    		// until a subclass adds content or sizes it.
    		thisView.setMinimumWidth(0);
    		thisView.setMinimumHeight(0);
    		thisView.setBackgroundColor(Color.TRANSPARENT);
    		thisView.setVisibility(View.VISIBLE);
    		
    		((ElementView) thisView).componentElement = this;
    	} else {
    		// These two fields are read and cleared by queueShowOp, so a repeated prepare before
    		// show keeps only the latest old parent.
    		needsReparenting = true;
    		oldParent = parentView;
    	}
    	
    	// The parent is whatever static current view the view tree holds at call time, so prepare
    	// must run while that points at the intended container.
    	parentView = ViewElement.currentView;
    }

	/**
	 * Queues the component's view to be shown at the given position inside its parent view.
	 */
    public void show(int absoluteX, int absoluteY) {
    	// If prepare has not run, or no current view was set, show does nothing and queues
    	// nothing.
    	if ((thisView != null) && (parentView != null)) {
    		
    		int width  = 0;
    		int height = 0;
    		
        	// Layout params are computed once and reused on later show calls, until hide clears
        	// them.
        	if (layoutParams == null) {
           		// Get width and height from bottom layer ElementView instead of 
           		// from parent View using getLayoutParams()
           		if (parentView instanceof ElementView) {
           			// The size comes first from the parent ElementView's own reported width and
           			// height.
           			width  = ((ElementView) parentView).getTheWidth();
           			height = ((ElementView) parentView).getTheHeight();
           			
           			// If either dimension is not positive, the element behind the parent view is
           			// asked instead. For example, a parent reporting 0x0 whose element reports
           			// 320x240 ends up using 320x240.
           			if ((width <= 0) || (height <= 0)) {
           				ViewElement el = ((ElementView) parentView).getElement();
           				if (el != null) {
           					width  = el.getViewWidth();
           					height = el.getViewHeight();
           				}
           			}
           		}
           		
        		// Android layout params may hold the negative MATCH_PARENT or WRAP_CONTENT values,
        		// so this fallback can yield non-positive sizes.
        		ViewGroup.LayoutParams pp = parentView.getLayoutParams();
        		
        		// The parent's layout params are used only when the earlier sources still left a
        		// non-positive width or height; both dimensions are then replaced together.
        		if ((pp != null) && ((width <= 0) || (height <= 0))) {
        			width  = pp.width;
        			height = pp.height;
        		}
    			
    			// The absolute coordinates are stored in the params, so they are fixed from the
    			// first show until hide resets layoutParams.
    			layoutParams = new UieLayout.LayoutParams(width, height, absoluteX, absoluteY);
    		} else {
        		// With cached params, later show calls ignore the new absoluteX and absoluteY and
        		// keep the first position.
        		width  = layoutParams.width;
        		height = layoutParams.height;
    		}
        	
        	// The chosen size is pushed into the ElementView before the attach is queued, so the
        	// view already has its size when it is added.
        	if (thisView instanceof ElementView) ((ElementView) thisView).setSize(width, height);

			// The attach is only queued here; it happens later, when the player app runs its view
			// operations.
			queueShowOp(parentView, thisView, layoutParams);
    	}
    }
    
    /*
     * Queue show op to PlayerApp class.
     */
    protected final void queueShowOp(final View parent, final View child, final dalvavan.player.android.UieLayout.LayoutParams params) {
        // The reparenting state is copied into finals and cleared at once. This way a second show
        // queued before the first one runs does not detach the view again.
        final boolean forceReparenting = this.needsReparenting;
        final View oldParentView = this.oldParent;
        
        this.oldParent = null;
        this.needsReparenting = false;
        
    	((PlayerApp) mPlayer.getPlayerApp()).queueViewOperation(
    		new ComponentViewOperation() {
				public void run() {
		    		// A view stored in the child's tag takes its place and is attached instead of
		    		// the child. This casts the tag to View, so any tag that is not a View throws
		    		// ClassCastException.
		    		View cview = (child != null) ? (child.getTag() != null ? (View) child.getTag() : child) : thisView;
		    		
		    		if (cview != null) {
		    		
			    		final ArrayList<View> children = new ArrayList<View>();
			    		
			    		// Detaching happens only when reparenting was requested and the view is
			    		// still attached somewhere.
			    		if (forceReparenting && (cview.getParent() != null)) {
			    			// Remove all child views
			    			if (cview instanceof UieLayout) {
			    				// The child count is read once, and index 0 is taken on each pass
			    				// because every removal shifts the rest down. Three children, for
			    				// example, means three removals at index 0.
			    				int childCount = ((UieLayout) cview).getChildCount();
			    				
			    				for (int i=0; i<childCount; i++) {
			    					// The children are kept in order, so the loop after the add
			    					// can put them back in the same order.
			    					View descendant = ((UieLayout) cview).getChildAt(0);
			    					children.add(descendant);
			    					((UieLayout) cview).removeView(descendant);
			    				}
			    			}
			    			
			    			// The parent recorded in prepare is preferred. When none was recorded,
			    			// the view's current parent is used.
			    			if (oldParentView != null) {
				    			((ViewGroup) oldParentView).removeView(cview);
			    			} else {
				    			((ViewGroup) cview.getParent()).removeView(cview);
			    			}
			    		}
			    		
			    		// A parent that is not a ViewGroup cannot take children, so the view then
			    		// stays detached.
			    		if (parent instanceof ViewGroup) {
			    			// Adding a view that already has a parent throws in Android, so the
			    			// add is skipped while the view is still attached.
			    			if (cview.getParent() == null) {
					    		cview.setLayoutParams(params);
					    		((ViewGroup) parent).addView(cview, params);
					    		// Visibility is restored here because hide leaves the view GONE.
					    		cview.setVisibility(View.VISIBLE);
			    			}
			    		}
			    		
			    		// Re-attach all child views
			    		for (View descendant : children) {
			    			((UieLayout) cview).addView(descendant, descendant.getLayoutParams());
			    		}
			    		
			    		// The subclass hook runs inside the queued operation, after the attach,
			    		// and only when a view was found.
			    		Component.this.showCallback();
		    		}
				}
				
				// This label identifies the kind of operation to the player app's queue.
				public String getOperationType() {
					return "show()";
				}
    	});
    }

    /*
     * Override this method for implementing the specific operation after show operation have been performed. 
     */
    protected void showCallback() {
    }

    /*
     * Paint implementation.
     */
    public void paint(PaintContext pc) {
    }
    
    /*
     * Hide the component.
     */
    public void hide() {
    	// hide does nothing when prepare never created a view.
    	if (thisView != null) {
    		// As in show, a View stored in the tag is the view actually attached, so that view is
    		// the one hidden.
    		final View view = (View) (thisView.getTag() != null ? thisView.getTag() : thisView);
    		final View cview = view;
    		// The parent is captured now, because a later prepare may change parentView before the
    		// operation runs.
    		final View pview = parentView;

    		((PlayerApp) mPlayer.getPlayerApp()).queueViewOperation(
    				
    			new ComponentViewOperation() {
					public void run() {
						// The view is made GONE before removal, and it stays GONE until a later
						// show makes it visible again.
						cview.setVisibility(View.GONE);
						
						View parent = pview;
						
						// When no parent was recorded, the view's actual Android parent is used,
						// if it is a View.
						if (parent == null) {
							if (cview.getParent() instanceof View) parent = (View) cview.getParent();
						}
			    		// Removal works only through a UieLayoutable parent. Any other parent, or
			    		// none at all, makes the queued operation throw IllegalStateException.
			    		if (parent instanceof UieLayoutable) {
				    		((UieLayoutable) parent).removeView(cview);
			    		} else {
			    			throw new IllegalStateException();
			    		}
					}
					
					public String getOperationType() {
						return "hide()";
					}
    		});
    		
    		// Clearing the cached params makes the next show compute the size and position again.
    		layoutParams = null;
    	}
    }

    /*
     * Unprepare the component for re-use.
     */
    public void unprepare() {
    	// Do nothing by default. Will do different operation according to the type of component.
    }
    
    /**
     * dispatchCallback calls this with the RemoteObject as the Image when the content is usable,
     * and with null otherwise.
     */
    public void imageStatus(Object userDefined, Image result) {
        // Intentionally unimplemented.
    }

    /**
     * dispatchCallback calls this with the RemoteObject as the ByteArray when its content is a
     * byte[], and with null otherwise.
     */
    public void byteArrayStatus(Object userDefined,
                                ByteArray byteArray) {
        // Intentionally unimplemented.
    }

    /**
     * dispatchCallback routes primary-thread requests here as code 5, player events as code 6 and
     * system events as code 7. The base class ignores all of them and returns 0.
     */
    public int callback(int callbackCode, Object callbackParameter) {
      	// Do nothing by default. Will do possibly different operation according to the callback type.
    	return 0;
    }

    /**
     * The base implementation returns false for every key.
     */
    public boolean onSelect(int key) {
    	// Do nothing by default. Will do possibly different operation according to the callback.
    	return false;
    }
    
    /**
     * The base implementation returns false for every point.
     */
    public boolean onSelect(int x, int y) {
    	// Do nothing by default. Will do possibly different operation according to the callback.
    	return false;
    }
    
    /**
     * The base implementation returns false for every event.
     */
    public boolean onEvent(int eventCode, Object eventData) {
		return false;
	}
    
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Do nothing by default. Will do different operation according to the type of component.
	}

    /**
     * The container this component's view is attached to; prepare sets it.
     */
    public View parentView = null;
    
    /**
     * The component's own view; it is created lazily by prepare, and a null value means prepare
     * has never run.
     */
    public View thisView = null;
    
    /**
     * Layout params cached by show and cleared by hide.
     */
    public dalvavan.player.android.UieLayout.LayoutParams layoutParams = null;
    
    /**
     * Set by prepare when the view already exists. queueShowOp reads it and resets it.
     */
    public boolean needsReparenting = false;
    
    /**
     * The parent the view had before a repeated prepare, used to detach it; queueShowOp resets it.
     */
    public View oldParent = null;
    
    /**
     * Tags each queued view operation with the component's view, or with the operation itself if
     * there is no view yet.
     */
    protected abstract class ComponentViewOperation implements PlayerApp.ViewOperation { 
    	public String getRequestor() {
        	return (thisView != null) ? thisView.toString() : this.toString();
        }
    }
	
  	//////////////////////////////////////////////////////////////////////////////////////////
  	// Component.Services methods for creating and using fixed resources
  	//////////////////////////////////////////////////////////////////////////////////////////
  
    public static final int FONT_SIZE_MEDIUM = 0;
    
    /**
     * Font sizes are exclusive choices and are not bit flags.
     */
    public static final int FONT_SIZE_SMALL  = 1;
    
    public static final int FONT_SIZE_LARGE  = 2;
    
    public static final int FONT_FACE_SYSTEM = 0;
    
    public static final int FONT_STYLE_PLAIN = 0;
    
    /**
     * Style values are bit flags that can be combined with OR. For example, BOLD|ITALIC is 3.
     */
    public static final int FONT_STYLE_BOLD  = 1 << 0;
    
    public static final int FONT_STYLE_ITALIC = 1 << 1;
    
    public static final int FONT_STYLE_UNDERLINED = 1 << 2;
    
    public static final int FONT_STYLE_OUTLINED   = 1 << 3;
    
    public static final int FONT_STYLE_RICHTEXT   = 1 << 4;
    
    public static final int FONT_STYLE_ALIGNLEFT  = 1 << 5;
    
    public static final int FONT_STYLE_ALIGNCENTER = 1 << 6;
    
    public static final int FONT_STYLE_ALIGNRIGHT = 1 << 7;
    
    /**
     * Drop shadow sits at bit 12, which leaves bits 8 to 11 out of this set.
     */
    public static final int FONT_STYLE_DROPSHADOW = 1 << 12;

    /**
     * Font metrics are computed by the player; these final methods only pass the arguments
     * through.
     */
    @Override
  	public final int getFontHeight(int fontSize, int fontStyle, int fontFace) {
  		return mPlayer._getFontHeight(fontSize, fontStyle, fontFace);
  	}

    @Override
  	public final int getFontBaseline(int fontSize, int fontStyle, int fontFace) {
  		return mPlayer._getFontBaseline(fontSize, fontStyle, fontFace);
  	}

    @Override
  	public final int getTextWidth(String text, int fontSize, int fontStyle, int fontFace) {
  		return mPlayer._getTextWidth(text, fontSize, fontStyle, fontFace);
  	}

    @Override
  	public final int getMultilineTextHeight(String text, int width, int fontSize , int fontStyle, int fontFace) {
  		return mPlayer._getMultilineTextHeight(text, width, fontSize, fontStyle, fontFace);
  	}

    @Override
  	public final int countFittingCharacters(String text, int width, int fontSize, int fontStyle, int fontFace) {
  		return mPlayer._countFittingCharacters(text, width, fontSize, fontStyle, fontFace);
  	}

    @Override
  	public final void invalidate(int x, int y, int width, int height) {
  		// The player takes corner coordinates, so width and height become a right and bottom edge.
  		// For example, x=10 and width=20 give a right edge of 30.
  		mPlayer.addToDirtyRect(x, y, x + width, y + height);
  	}

    /**
     * This is synchronized with handler activation and deactivation, so the handler list cannot
     * change while events are being matched.
     */
    @Override
  	public final synchronized void fireEvent(int ifxId, int eventIndex, Object[] args) {
        Object[] engineArgs;
        if (args != null) {
            engineArgs = new Object[args.length];
            // The loop walks backwards, but each converted value keeps its index, so the argument
            // order is preserved.
            int i = args.length;
            // Strings are handed to the engine as char arrays
            while (i-- > 0) {
                if (args[i] instanceof String) {
                    // The engine takes strings as char arrays. Every other value is passed through
                    // unchanged.
                    engineArgs[i] = ((String)args[i]).toCharArray();
                } else {
                    engineArgs[i] = args[i];
                }
            }
        } else {
            // A null argument array stays null when it is passed on.
            engineArgs = null;
        }
        queueComponentEvents(ifxId, eventIndex, engineArgs);
    }

    /**
     * Arguments are popped from the engine stack one by one, so the value on top of the stack
     * becomes args[0].
     */
    public final synchronized void fireEvent(int ifxId, int eventIndex,
                                             int nargs, Player stack) {
        Object[] args = new Object[nargs];
        for (int i = 0; i < nargs; ++i) {
            args[i] = stack.popBoxed();
        }
        queueComponentEvents(ifxId, eventIndex, args);
    }

    private void queueComponentEvents(final int ifxId, final int eventIndex,
                                      final Object[] args) {
        // Every matching handler gets its own queued event, and they all share the same argument
        // array.
        final int activeEventHandlersSize = getActiveEventHandlersSize();
        for (int i=0; i<activeEventHandlersSize; i++) {
            Object[] activeEventHandler = (Object[]) mActiveEventHandlers.elementAt(i);
            int[] handler = (int[]) activeEventHandler[0];
            int handlerIfxId = handler[0];
            int handlerEventIndex = handler[1];
            // A handler matches only when both its interface ID and its event index are equal to
            // the ones fired.
            if (handlerIfxId == ifxId && handlerEventIndex == eventIndex) {
                Application app = (Application) activeEventHandler[1];
                final Code action = (Code) activeEventHandler[2];
                final ViewState state = (ViewState) activeEventHandler[3];
                mPlayer.queueComponentEvent(app, action, state, args);
            }
        }
    }

    /**
     * The request is stored as a marker, the user data and the RemoteObject. Other code reads
     * these three slots by position.
     */
    @Override
    public final void retrieveImage(String url, Object userDefinedData) {
        boolean asImage = true;
        // prepareContent places a hold on the content. For images, that hold is released only
        // through releaseImage or a cancel that finds the request still in flight.
        RemoteObject remoteObject = mPlayer.prepareContent(url, this, asImage);
        Object[] rrd = new Object[] { RequestedImageData_callbackDetailsMarker, userDefinedData, remoteObject};
        // Content that is already present skips the wait: the request goes straight to the pending
        // list and its callback is queued.
        if (remoteObject.getContent() != null) {
            addResourcePendingCallback(rrd);
            mPlayer.queueComponentCallback(this, rrd);
        } else {
            // In-flight requests are filed under the RemoteObject's URL. Several requests for one
            // URL share a single vector, and each one gets its own callback on arrival.
            Vector requestedResourceDataEntriesForURL = getIncomingResource(remoteObject.getURL());
            if (requestedResourceDataEntriesForURL == null) {
                requestedResourceDataEntriesForURL = new Vector(1);
                putIncomingResource(remoteObject.getURL(), requestedResourceDataEntriesForURL);
            }
            requestedResourceDataEntriesForURL.addElement(rrd);
        }
    }

    /**
     * At most one request is cancelled, the first whose URL is equal and whose user data is the
     * same object reference.
     */
    @Override
    public final void cancelImageRetrieval(String url, Object userDefinedData) {
        boolean foundEntryToRemove = false;

        if (!foundEntryToRemove) {
            // The first pass searches requests still in flight and releases the content hold of
            // the one it removes.
            Vector requestedResourceDataEntriesForURL = getIncomingResource(url);
            if (requestedResourceDataEntriesForURL != null) {
                int requestedResourceDataEntriesForURLSize = requestedResourceDataEntriesForURL.size();
                // The loop stops right after a removal, so the shifted indexes and the stale size
                // bound are never used.
                for (int i=0; i<requestedResourceDataEntriesForURLSize && !foundEntryToRemove; i++) {
                    Object[] rrd = (Object[]) requestedResourceDataEntriesForURL.elementAt(i);
                    if (RequestedImageData_callbackDetailsMarker == rrd[0]) {
                        if (((RemoteObject)rrd[2]).getURL().equals(url)
                             && rrd[1] == userDefinedData) {
                            foundEntryToRemove = true;
                            requestedResourceDataEntriesForURL.removeElementAt(i);
                            mPlayer.unprepareContent(((RemoteObject)rrd[2]), Component.this);
                        }
                    }
                }
            }
        }

        // The second pass removes a request whose callback is already queued. dispatchCallback
        // then no longer finds it, so no callback is delivered.
        if (!foundEntryToRemove) {
            int resourcesPendingCallbackSize = getResourcePendingCallbackSize();
            for (int i=0; i<resourcesPendingCallbackSize && !foundEntryToRemove; i++) {
                Object[] rrd = getResourcePendingCallback(i);
                if (RequestedImageData_callbackDetailsMarker == rrd[0]) {
                    if (((RemoteObject)rrd[2]).getURL().equals(url)
                    	    && rrd[1] == userDefinedData) {
                        foundEntryToRemove = true;
                        removeResourcePendingCallbackAt(i);
                    }
                }
            }
        }
    }

    @Override
    public final void releaseImage(Image image) {
        // The Image handed to imageStatus is the RemoteObject itself, so this cast undoes that and
        // releases the hold placed by prepareContent.
        mPlayer.unprepareContent(((RemoteObject)image), Component.this);
    }

    @Override
    public final void releaseUrl(String url) {
    }

    @Override
    public final void addRefInstance(Component o) {
        if (o != null) {
            if (mCompReferenced == null) {
                mCompReferenced = new Vector(1);
            }
            mCompReferenced.addElement(o);
        }
    }

    @Override
    public final void releaseInstance(Component o) {
        if (o != null) {
            if (mCompReferenced != null) {
	            // Vector.removeElement drops only the first equal occurrence, so a component that
	            // was added twice needs two releases.
	            mCompReferenced.removeElement(o);
            }
        }
    }

    @Override
    public final Component createInstance(String format)  {
        // The new instance is recorded as referenced, so markReferenced keeps it alive during
        // collection.
        Component comp = mPlayer.createComponentInstance(format);
        addRefInstance(comp);
        return comp;
    }

    @Override
    public final Object call(InterfaceReference component, int index, Object[] params, Object returnTypeObject) {
        // Parameters are pushed from last to first, so params[0] ends up on top of the engine
        // stack.
        if (params != null) {
            for (int i = params.length; i-- > 0; ) {
                // Stack nulls are not valid in UIEngine.
                if (params[i] == null) {
                    // A null parameter throws here, and so does any type other than Integer,
                    // String, Boolean or InterfaceReference.
                    throw new RuntimeException();
                }
                if (params[i] instanceof Integer) {
                    Integer integerObj = (Integer)params[i];
                    mPlayer.pushInt(integerObj.intValue());
                } else if (params[i] instanceof String) {
                    mPlayer.pushString(((String)params[i]).toCharArray());
                } else if (params[i] instanceof Boolean) {
                    Boolean booleanObj = (Boolean)params[i];
                    mPlayer.pushBoolean(booleanObj.booleanValue());
                } else if (params[i] instanceof InterfaceReference){
                    InterfaceReference componentImpl = (InterfaceReference)params[i];
                    mPlayer.pushReference(componentImpl);
                } else {
                    throw new RuntimeException();
                }
            }
        }
        Component subjectComponent = component.getComponent();
        int ifxId = component.getInterfaceId();
        // The call runs synchronously through the player's call context, and its result is left on
        // the engine stack.
        PlayerComponentCallContext callContext = new PlayerComponentCallContext(mPlayer, mPlayer.getApp());
        callContext.callAndPushResult(new InterfaceReference(subjectComponent, ifxId), index);

        // The expected result type is given by identity with one of the TYPE_ tokens, and the
        // matching value is popped. Any other token returns null and pops nothing.
        return TYPE_INTEGER == returnTypeObject ?
            (Object)new Integer(mPlayer.popInt()) :
            TYPE_STRING == returnTypeObject ?
            (Object)new String(mPlayer.popString()) :
            TYPE_BOOLEAN == returnTypeObject ?
            (Object)new Boolean(mPlayer.popBoolean()) :
            TYPE_REFERENCE == returnTypeObject ?
            (Object)mPlayer.popReference() :
            null;
    }

    @Override
    public final void retrieveByteArray(String url, Object userDefinedData) {
        boolean asImage = false;
        // A byte-array fetch uses the same request layout as an image, but with its own marker, so
        // the two kinds are told apart later.
        RemoteObject remoteObject = mPlayer.prepareContent(url, this, asImage);
        Object[] rbad = new Object[] { RequestedByteArrayData_callbackDetailsMarker, userDefinedData, remoteObject};
        if (remoteObject.getContent() != null) {
            addResourcePendingCallback(rbad);
            // Unlike images, a byte array's hold is released as soon as the content is known to be
            // present, so releaseByteArray has nothing to release.
            mPlayer.unprepareContent(remoteObject, Component.this);
            mPlayer.queueComponentCallback(this, rbad);
        } else {
            Vector requestedResourceDataEntriesForURL = getIncomingResource(remoteObject.getURL());
            if (requestedResourceDataEntriesForURL == null) {
                requestedResourceDataEntriesForURL = new Vector(1);
                putIncomingResource(remoteObject.getURL(), requestedResourceDataEntriesForURL);
            }
            requestedResourceDataEntriesForURL.addElement(rbad);
        }
    }

    /**
     * This works the same way as cancelImageRetrieval, but only entries carrying the byte-array
     * marker can match.
     */
    @Override
    public final void cancelByteArrayRetrieval(String url, Object userDefinedData) {
        boolean foundEntryToRemove = false;

        if (!foundEntryToRemove) {
            Vector requestedResourceDataEntriesForURL = getIncomingResource(url);
            if (requestedResourceDataEntriesForURL != null) {
                int requestedResourceDataEntriesForURLSize = requestedResourceDataEntriesForURL.size();
                for (int i=0; i<requestedResourceDataEntriesForURLSize && !foundEntryToRemove; i++) {
                    Object[] rrd = (Object[]) requestedResourceDataEntriesForURL.elementAt(i);
                    if (RequestedByteArrayData_callbackDetailsMarker == rrd[0]) {
                        if (((RemoteObject)rrd[2]).getURL().equals(url)
                                && rrd[1] == userDefinedData) {
                            foundEntryToRemove = true;
                            requestedResourceDataEntriesForURL.removeElementAt(i);
                            // Requests still in flight hold their content, so removing one here
                            // also releases that hold.
                            mPlayer.unprepareContent(((RemoteObject)rrd[2]), Component.this);
                        }
                    }
                }
            }
        }

        if (!foundEntryToRemove) {
            int resourcesPendingCallbackSize = getResourcePendingCallbackSize();
            for (int i=0; i<resourcesPendingCallbackSize && !foundEntryToRemove; i++) {
                Object[] rrd = getResourcePendingCallback(i);
                if (RequestedByteArrayData_callbackDetailsMarker == rrd[0]) {
                    if (((RemoteObject)rrd[2]).getURL().equals(url)
                            && rrd[1] == userDefinedData) {
                        foundEntryToRemove = true;
                        // A pending byte-array entry had its hold released already, so only the
                        // list entry is removed.
                        removeResourcePendingCallbackAt(i);
                    }
                }
            }
        }
    }

    @Override
    public final void releaseByteArray(ByteArray byteArray) {
    }

    /**
     * Dispatches on the request type. Types not listed return 0, and most listed types expect
     * requestData to be an Object array laid out as each case reads it.
     */
    @Override
    public final int extra(int requestType, Object requestData) {
        int status = 0;
        switch(requestType) {
        	// Request type 3 does nothing more than report 1.
        	case 3: {
            	status=1;
	            break;
            }
            // The request data is wrapped with a marker and queued. dispatchCallback later passes
            // it to callback with code 5.
            case 5: {
                // Run the callback on the primary thread
                Object[] primaryThreadCallback = new Object[2];
                status = 1;
                primaryThreadCallback[0] = PrimaryThreadCallback_callbackDetailsMarker;
                primaryThreadCallback[1] = requestData;
                mPlayer.queueComponentCallback(Component.this, primaryThreadCallback);
                break;
            }
            // Expects {Component, Boolean} and turns player event delivery to that component on or
            // off.
            case 34: {
                Object paramsObject = requestData;
                Object[] p = (Object[])paramsObject;
                Component c = (Component)p[0];
                boolean enable = ((Boolean)p[1]).booleanValue();
                mPlayer.registerPlayerEventListener(c, enable);
                break;
            }
            // Expects {Component, Boolean} and turns system event delivery on or off, just as type
            // 34 does for player events.
            case 43: {
                Object paramsObject = requestData;
                Object[] p = (Object[])paramsObject;
                Component c = (Component)p[0];
                boolean enable = ((Boolean)p[1]).booleanValue();
                mPlayer.registerUIESystemEventListener(c, enable);
                break;
            }
            // Expects {Component, URL}. It fetches the content with an ID of -1 and returns the ID
            // of the resulting RemoteObject as the status.
            case 6: {
                Object paramsObject = requestData;
                Object[] p = (Object[])paramsObject;
                Component c = (Component)p[0];
                String url = (String)p[1];
                RemoteObject ro = mPlayer.fetchAndHold(url, c, -1);
                status = ro.getID();
                break;
            }
            // Same as type 6, but the caller gives the ID as an Integer at p[2]; a null there
            // throws when it is unboxed.
            case 7: {
                Object paramsObject = requestData;
                Object[] p = (Object[])paramsObject;
                Component c = (Component)p[0];
                String url = (String)p[1];
                Integer id = (Integer)p[2];
                RemoteObject ro = mPlayer.fetchAndHold(url, c, id);
                status = ro.getID();
                break;
            }
            // Expects {URL, Boolean}. True locks the cache item and returns 1 or 0 depending on
            // whether the lock succeeded; false unlocks it and always returns 1.
            case 8: {
                Object paramsObject = requestData;
                Object[] p = (Object[])paramsObject;
                String url = (String)p[0];
                Boolean hold = (Boolean)p[1];
                if (hold.booleanValue()) {
                    status=mPlayer.pcacheItemLock(url)?1:0;
                } else {
                    mPlayer.pcacheItemUnlock(url);
                    status=1;
                }
                break;
            }
            // Returns the available cache space as the status value.
            case 9: {
                status=mPlayer.pcacheGetAvailableSpace();
                break;
            }
            // The whole parameter array goes to the player app unchanged, and the status stays 0.
            case 41: {
                Object paramsObject = requestData;
                Object[] paramaters = (Object[])paramsObject;
                mPlayer.getPlayerApp().registerOptionsMenuCommands(paramaters);
                break;
            }
            // The property named at p[0] is written back into p[1], so the caller reads the result
            // out of its own array.
            case 21: {
                Object paramsObject = requestData;
                Object[] p = (Object[])paramsObject;
                p[1] = mPlayer.getPlayerApp().getAppProperty((String)p[0]);
                break;
            }
            // Like type 21, but p[1] is passed as a second argument and the result goes into p[2].
            case 42: {
                Object paramsObject = requestData;
                Object[] p = (Object[])paramsObject;
                p[2] = mPlayer.getPlayerApp().getAppProperty((String)p[0], (String)p[1]);
                break;
            }
            
            // Unknown request types fall through and return 0.
            default:
        }
        return status;
    }

    // Resource retrieval convenience methods
    public final void onIncomingResourceArrived(RemoteObject res) {
        // The whole URL entry is removed, so every request waiting on it is dispatched exactly
        // once, and later arrivals for that URL find nothing.
        Vector requestedResourceDataEntriesForURL = removeIncomingResource(res.getURL());
        if (requestedResourceDataEntriesForURL != null) {
            int requestCount = requestedResourceDataEntriesForURL.size();
            for (int i=0; i<requestCount; i++) {
                Object[] rrd = (Object[]) requestedResourceDataEntriesForURL.elementAt(i);
                // Each request moves to the pending list before its callback is queued, so a
                // cancel made in between can still suppress it.
                addResourcePendingCallback(rrd);
                // The hold from prepareContent is released on arrival only for byte arrays; an
                // image keeps its hold until releaseImage.
                if (RequestedByteArrayData_callbackDetailsMarker == rrd[0]) {
                    mPlayer.unprepareContent(((RemoteObject)rrd[2]), Component.this);
                }
                // Delivery is deferred: dispatchCallback is reached through the player's callback
                // queue, not called here.
                mPlayer.queueComponentCallback(this, rrd);
            }
        }
    }

    public void onUIESystemEvent(int eventCode, Object eventData) {
        // The event is queued as {Integer code, data} and reaches callback with code 7.
        Object[] systemEventParameters = new Object[] { (Object)(new Integer(eventCode)), eventData};
        Object[] systemEventCallback = new Object[] { uie_SystemCallback_callbackDetailsMarker, systemEventParameters};
        mPlayer.queueComponentCallback(this, systemEventCallback);
    }

    public void onPlayerEvent(int eventCode, Object eventData) {
        // The event is queued as {Integer code, data} and reaches callback with code 6.
        Object[] playerEventParameters = new Object[] { (Object)(new Integer(eventCode)), eventData};
        Object[] playerEventCallback = new Object[] { PlayerEventsCallback_callbackDetailsMarker, playerEventParameters};
        mPlayer.queueComponentCallback(this, playerEventCallback);
    }

    /**
     * The first slot of each queued array selects how it is handled. These markers are compared by
     * reference, so only arrays built in this class are accepted.
     */
    public final void dispatchCallback(Object queuedDetails) {
        Object[] detailsAsObjectArray = (Object[])queuedDetails;
        if (RequestedByteArrayData_callbackDetailsMarker == detailsAsObjectArray[0]) {
            // Resource callbacks fire only if the exact same array was still pending. A cancel
            // that removed it beforehand makes this return false and skips the callback.
            if (removeResourcePendingCallback(detailsAsObjectArray)) {
                RemoteObject remoteObject = (RemoteObject)detailsAsObjectArray[2];
                // Only byte[] content counts as a result; anything else is reported to the
                // component as null.
                if (remoteObject.getContent() != null && (remoteObject.getContent() instanceof byte[])) {
                    byteArrayStatus(detailsAsObjectArray[1], remoteObject);
                } else {
                    byteArrayStatus(detailsAsObjectArray[1], null);
                }
            }
        } else if (RequestedImageData_callbackDetailsMarker == detailsAsObjectArray[0]) {
            if (removeResourcePendingCallback(detailsAsObjectArray)) {
                RemoteObject remoteObject = (RemoteObject)detailsAsObjectArray[2];
                // If imageStatus is called with a non-null argument
                // then the argument is presumed to be a usable image.
                if (remoteObject.getContent() != null &&
                    !(remoteObject.getContent() instanceof byte[]) && remoteObject.getContent() != RemoteObject.BROKEN_RES ) {
                    // Only images arrive here, since the check above excludes byte[] content and
                    // the broken-resource marker.
                    imageStatus(detailsAsObjectArray[1], remoteObject);
                } else {
                    imageStatus(detailsAsObjectArray[1], null);
                }
            }
        } else if (PrimaryThreadCallback_callbackDetailsMarker == detailsAsObjectArray[0]) {
            callback(5, detailsAsObjectArray[1]);
        } else if (uie_SystemCallback_callbackDetailsMarker == detailsAsObjectArray[0]) {
            callback(7, detailsAsObjectArray[1]);
        } else if (PlayerEventsCallback_callbackDetailsMarker == detailsAsObjectArray[0]) {
            callback(6, detailsAsObjectArray[1]);
        } else {
            // A marker that matches none of the five kinds throws.
            throw new RuntimeException();
        }
    }
    
  	//////////////////////////////////////////////////////////////////////////////////////////
  	// Helper methods; part 1 of 3
  	//////////////////////////////////////////////////////////////////////////////////////////

    public final Player uieInternal_getPlayer() {
    	// Gives code outside this class direct access to the owning player.
    	return mPlayer;
    }
    
  	//////////////////////////////////////////////////////////////////////////////////////////
  	// Helper methods
  	//////////////////////////////////////////////////////////////////////////////////////////

  	// Fields for helper methods
  	private Vector mActiveEventHandlers = null; // int[2] (Either:  Application's interface IDs and event indexes or all elements will be null)
                                                // Application
                                                // Code
                                                // View State
    private Hashtable mIncomingResources = null; // String (URL) -> Vector of Objects[] details of dispatch upon completion
    /**
     * Requests whose callback is queued but not yet delivered. Entries are removed by identity
     * with Vector.removeElement.
     */
    private Vector mResourcesPendingCallback = null; //Objects[] representing details of interested Components awaiting a callback
    /**
     * Components created or added as referenced, so markReferenced can visit them during
     * collection.
     */
    private Vector mCompReferenced = null; // Vector of Components referenced
  	
  	/**
  	 * The lazily created collections may be null, so every helper here treats null as empty.
  	 */
  	private int getActiveEventHandlersSize() {
  		return (mActiveEventHandlers != null) ? mActiveEventHandlers.size() : 0;
  	}
  	private Vector getIncomingResource(String url) {
  		return (mIncomingResources != null) ? (Vector) mIncomingResources.get(url) : null;
  	}
  	private void putIncomingResource(String url, Vector data) {
  		if (mIncomingResources == null) {
  			mIncomingResources = new Hashtable();
  		}
  		mIncomingResources.put(url, data);
  	}
                                                
                                                
                                                
  	/**
  	 * Removing a URL that has no entry, or removing before the table exists, returns null.
  	 */
  	private Vector removeIncomingResource(String url) {
        Vector result = null;
        if (mIncomingResources != null) {
            result = (Vector) mIncomingResources.remove(url);
        }
        return result;
  	}
  	
  	private Object[] getResourcePendingCallback(int i) {
  		// This returns null only when the list was never created, and callers stay within the size
  		// that getResourcePendingCallbackSize reports.
  		return (mResourcesPendingCallback != null) ? (Object[]) mResourcesPendingCallback.elementAt(i) : null;
  	}
  	private int getResourcePendingCallbackSize() {
  		return (mResourcesPendingCallback != null) ? mResourcesPendingCallback.size() : 0;
  	}
  	private void addResourcePendingCallback(Object[] rrd) {
  		if (mResourcesPendingCallback == null) {
  			mResourcesPendingCallback = new Vector(1);
  		}
  		mResourcesPendingCallback.addElement(rrd);
  	}
  	private void removeResourcePendingCallbackAt(int i) {
  		if (mResourcesPendingCallback != null) {
  			mResourcesPendingCallback.removeElementAt(i);
  		}
  	}
  	private boolean removeResourcePendingCallback(Object[] rrd) {
  		// Object[] uses identity equality, so only the very same array that was queued is removed.
  		return (mResourcesPendingCallback != null) ? mResourcesPendingCallback.removeElement(rrd) : false;
  	}

  	
    /**
     * Each call adds a new handler without checking for duplicates. Registering the same pair
     * twice makes each fired event queue two times.
     */
    public final synchronized void activateEventHandler(int ifxId,
                                                        int eventIndex,
                                                        Application app,
                                                        Code action,
                                                        ViewState viewState) {
        if (mActiveEventHandlers == null) {
            mActiveEventHandlers = new Vector(1);
        }
        // The layout {int[]{ifxId, eventIndex}, app, action, viewState} is read by position in
        // queueComponentEvents and deactivateEventHandlers.
        Object[] eventHandler = new Object[] {new int[] {ifxId, eventIndex}, app, action, viewState };
        mActiveEventHandlers.addElement(eventHandler);
    }

    public final synchronized void deactivateEventHandlers(ViewState viewState) {
    	// Remove the most recently registered event handler whose view state matches the given view state
        int activeEventHandlersSize = getActiveEventHandlersSize();
        // The loop walks backwards from the newest entry, and the break ensures that one call
        // removes at most one handler.
        for (int i=activeEventHandlersSize; i-->0; ) {
            Object[] currentHandlerObjects = (Object[]) mActiveEventHandlers.elementAt(i);
            ViewState mayBeRemoved = (ViewState)currentHandlerObjects[3];
            // View states are compared with equals, not identity, and each stored state must be
            // non-null for this call to work.
            if (mayBeRemoved.equals(viewState)) {
                mActiveEventHandlers.removeElementAt(i);
                break;
            }
        }
    }
  
  	/*
  	 * Mark flag of this Component for the mark-and-sweep collection of components.
  	 */
    protected boolean _cgcMarked = false;
    /**
     * The player's collector sets and clears this flag during a mark-and-sweep pass.
     */
    public void setMarked() {
		_cgcMarked = true;
	}
    public void clearMarked() {
		_cgcMarked = false;
	}
    public boolean isMarked() {
		return _cgcMarked;
	}
    /*
     * Marks all referenced instances of Component.
     */
    public void markReferenced() {
    	// Each referenced component is handed to the player's collector, which decides what to
    	// mark.
    	if (mCompReferenced != null) {
    		int n = mCompReferenced.size();
    		for(int i=0 ; i<n ; i++) {
    			Component comp = (Component) mCompReferenced.elementAt(i);
    			// A component referenced several times is processed once for each occurrence.
    			mPlayer.cgc_process_component(comp);
    		}
    	}
    }

    @Override
    public View getThisView() {
        // Returns null until prepare has created the view.
        return thisView;
    }

    @Override
    public View getParentView() {
        return parentView;
    }
    
  	/////////////////////////////////////////////////////////////////////////////////////////////
  	// Internal constants and helper methods; part 2 of 3
  	/////////////////////////////////////////////////////////////////////////////////////////////

    // These marker objects help distinguish and delineate cached and queued callback information objects
    private final static Object RequestedImageData_callbackDetailsMarker = new Object();
    /**
     * Private marker objects that tag queued callback arrays. Since they are compared by
     * reference, no outside value can pretend to be one of them.
     */
    private final static Object RequestedByteArrayData_callbackDetailsMarker = new Object();
    private final static Object PrimaryThreadCallback_callbackDetailsMarker = new Object();
    private final static Object uie_SystemCallback_callbackDetailsMarker = new Object();
    private final static Object PlayerEventsCallback_callbackDetailsMarker = new Object();

    // These indexes assume great stability of the data they support, so changes to their
    // corresponding data structures should be made with great caution to prevent disaster
    private final static int INDEXOF_callbackDetailsMarker = 0;
    // Index for Object[] of {callbackDetailsMarker, userDefinedData, remoteObject}
    private final static int INDEXOF_RequestedResourceData_remoteObject = 2;
    /**
     * These positions match the arrays built in retrieveImage, retrieveByteArray and the event
     * queuing methods, where slot 1 holds user data or parameters and slot 2 the RemoteObject.
     */
    private final static int INDEXOF_RequestedResourceData_userDefined = 1;
    // Index for Object[] of {PrimaryThreadCallback_callbackDetailsMarker, callbackParameter}
    private final static int INDEXOF_PrimaryThreadCallback_callbackParameter = 1;
    // Index for Object[] of {uie_SystemCallback_callbackDetailsMarker, callbackParameter}
    private final static int INDEXOF_UIE_SYSTEMCallback_callbackParameter = 1;
    // Index for Object[] of {PlayerEventsCallback_callbackDetailsMarker, callbackParameter}
    private final static int INDEXOF_PlayerEventsCallback_callbackParameter = 1;    
  	
  	/////////////////////////////////////////////////////////////////////////////////////////////
  	// Internal constants and helper methods; part 3 of 3 (i.e. enums)
  	/////////////////////////////////////////////////////////////////////////////////////////////
    public final static int ON_KEY_DOWN = 0;
    /**
     * Plain sequential codes starting at 0, not bit flags.
     */
    public final static int ON_KEY_UP = 1;
    public final static int ON_REQUEST_STARTED = 2;
    public final static int ON_REQUEST_SUCCEEDED = 3;
    public final static int ON_REQUEST_FAILED = 4;
    public final static int ON_SOUND_STARTED = 5;
    public final static int ON_SOUND_FINISHED = 6;
    
    /**
     * Opaque tokens that pick the result type in call(). They are compared by identity, so only
     * these exact objects select a type.
     */
    public final static Object TYPE_INTEGER   = new Object();
    public final static Object TYPE_STRING    = new Object();
    public final static Object TYPE_BOOLEAN   = new Object();
    public final static Object TYPE_REFERENCE = new Object();
  
}// End of class
