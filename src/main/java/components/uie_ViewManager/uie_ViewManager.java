/*
 * Connects script calls to the platform view manager and reports that manager's view changes back
 * as events. An incoming call is routed by call and processViewManagerFunction to one handler per
 * function id. Each handler lists the parameter types it expects in an Object array, has the
 * CallContext fill that array, casts the filled slots and forwards them to the shared sysViewMgr.
 * A getter then sets the result as the return value, and any handler signals an exception when the
 * parameters cannot be read. The constructor registers the component as a ViewObserver, so page,
 * scroll and zoom callbacks from the view manager become events fired through getServices.
 */
package components.uie_ViewManager;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import dalvavan.player.android.ViewManager;
import dalvavan.player.generic.ViewObserver;

/**
 * Serves as a script component through Component (call, getInterfaceId) and as a listener through
 * ViewObserver (the four callbacks at the end), and both roles share the one sysViewMgr.
 */
public final class uie_ViewManager extends Component implements ViewObserver{

	/**
	 * The only name getInterfaceId accepts; any other name, including null, gets -1.
	 */
	private static final String VIEWMANAGER_INTERFACE_NAME = "uie_ViewManager";
	/**
	 * The one interface id that call acts on; any other id passed to call is ignored.
	 */
	private static final int VIEWMANAGER_INTERFACE_ID = 0;
	
	/**
	 * Set once in the constructor from ViewManager.getViewManager(); every handler forwards to it
	 * and the observer registration is made on it.
	 */
	private ViewManager sysViewMgr;
	
	/* functions */
	private static final int FUNCTION_CHANGE_STYLE = 0;
	/**
	 * Each id is written as the previous value plus one, so the ids run from 0 (changeStyle) to 28
	 * (setZoomLevel) with no gaps; inserting a function in the middle shifts every later id by
	 * one.
	 */
	private static final int FUNCTION_GET_HEIGHT = 0 + 1;
	private static final int FUNCTION_GET_HORZ_CONTENT_SIZE = 1 + 1;
	private static final int FUNCTION_GET_HORZ_SCROLL_POS = 2 + 1;
	private static final int FUNCTION_GET_INT_PROP = 3 + 1;
	private static final int FUNCTION_GET_MAXZOOM_LEVEL = 4 + 1;
	private static final int FUNCTION_GET_MINZOOM_LEVEL = 5 + 1;
	private static final int FUNCTION_GET_PAGENUMBER = 6 + 1;
	private static final int FUNCTION_GET_PAGESIZE = 7 + 1;
	private static final int FUNCTION_GET_STRING_PROP = 8 + 1;
	private static final int FUNCTION_GET_STYLE = 9 + 1;
	private static final int FUNCTION_GET_VERT_CONTENT_SIZE = 10 + 1;
	/**
	 * Despite the missing GET in its name, this id (12) selects the vertical scroll position
	 * getter, as the switch shows.
	 */
	private static final int FUNCTION_VERT_SCROLL_POS = 11 + 1;
	private static final int FUNCTION_GET_WIDTH = 12 + 1;
	private static final int FUNCTION_GET_X = 13 + 1;
	private static final int FUNCTION_GET_Y = 14 + 1;
	private static final int FUNCTION_GET_ZOOM_LEVEL = 15 + 1;
	/**
	 * Spelled as it stands; id 17 selects setHorizontalContentSize.
	 */
	private static final int FUNCTION_SET_HORZ_CONENT_SIZE = 16 + 1;
	private static final int FUNCTION_SET_HORZ_SCROLL_POS = 17 + 1;
	private static final int FUNCTION_SET_INT_PROP = 18 + 1;
	private static final int FUNCTION_SET_MAXZOOM_LEVEL = 19 + 1;
	private static final int FUNCTION_SET_MINZOOM_LEVEL = 20 + 1;
	private static final int FUNCTION_SET_PAGENUMBER = 21 + 1;
	private static final int FUNCTION_SET_PAGESIZE = 22 + 1;
	private static final int FUNCTION_SET_STRING_PROP = 23 + 1;
	private static final int FUNCTION_SET_STYLE = 24 + 1;
	private static final int FUNCTION_SET_VERT_CONTENT_SIZE = 25 + 1;
	private static final int FUNCTION_SET_VERT_SCROLL_POS = 26 + 1;
	private static final int FUNCTION_SET_ZOOM_LEVEL = 27 + 1;

	/* events */
	private static final int EVENT_ON_CHANGE = 0;
	/**
	 * Event ids run from 0 to 3, and EVENT_ON_CHANGE (0) is the general event whose second
	 * parameter says what changed.
	 */
	private static final int EVENT_ON_ANIMATION_STOPPED = 0 + 1;
	private static final int EVENT_ON_SCROLL_START = 1 + 1;
	private static final int EVENT_ON_SCROLL_STOP = 2 + 1;
	/* for EVENT_ON_CHANGE */
	private static final int EVENT_ON_CHANGE_PAGE = 100 + 1;
	/**
	 * These sub-codes run from 101 to 104 and travel as the second element of an EVENT_ON_CHANGE
	 * parameter array, never as event ids themselves, so they sit in a range apart from 0 to 3.
	 */
	private static final int EVENT_ON_CHANGE_SCROLL_START = 101 + 1;
	private static final int EVENT_ON_CHANGE_SCROLL_STOP = 102 + 1;
	private static final int EVENT_ON_CHANGE_ZOOM = 103 + 1;

	/**
	 * uie_ViewManagerFactory caches the instance it builds, so creating the component through that
	 * factory makes this observer registration only once.
	 */
	public uie_ViewManager(Object impl) {
		super(impl);
		// The view manager is fetched before the registration below, which needs it.
		sysViewMgr = ViewManager.getViewManager();
		// From here on the view manager can call pageChanged, scrollStarted, scrollStopped and
		// zoomChanged on this object.
		sysViewMgr.addViewObserver(this);
	}

	@Override
	public int getInterfaceId(String name) {
		// With the constant on the left, a null name compares false and returns -1 instead of
		// throwing.
		if (VIEWMANAGER_INTERFACE_NAME.equals(name)) {
			return VIEWMANAGER_INTERFACE_ID;
		}
		// -1 marks a name this component does not provide.
		return -1;
	}

	@Override
	public void call(int interfaceId, int functionId, CallContext context) {
		// Unknown interface ids fall to the default branch and do nothing, with no exception and
		// no return value.
		switch (interfaceId) {
			case VIEWMANAGER_INTERFACE_ID:
				// For this interface the function id alone picks the handler.
				processViewManagerFunction(functionId, context);
				break;
			default:
				break;
		}
	}

	/**
	 * The switch has no default, so a function id outside 0 to 28, such as 29, runs no handler,
	 * sets no return value and signals nothing.
	 */
	private void processViewManagerFunction(int functionId, CallContext context) {
		switch (functionId) {
			case FUNCTION_CHANGE_STYLE:
				this.changeStyle(context);
				break;

			case FUNCTION_GET_HEIGHT:
				this.getHeight(context);
				break;

			case FUNCTION_GET_HORZ_CONTENT_SIZE:
				this.getHorizontalContentSize(context);
				break;

			case FUNCTION_GET_HORZ_SCROLL_POS:
				this.getHorizontalScrollPosition(context);
				break;

			case FUNCTION_GET_INT_PROP:
				this.getIntProperty(context);
				break;

			case FUNCTION_GET_MAXZOOM_LEVEL:
				this.getMaxZoomLevel(context);
				break;

			case FUNCTION_GET_MINZOOM_LEVEL:
				this.getMinZoomLevel(context);
				break;

			case FUNCTION_GET_PAGENUMBER:
				this.getPageNumber(context);
				break;

			case FUNCTION_GET_PAGESIZE:
				this.getPageSize(context);
				break;

			case FUNCTION_GET_STRING_PROP:
				this.getStringProperty(context);
				break;

			case FUNCTION_GET_STYLE:
				this.getStyle(context);
				break;

			case FUNCTION_GET_VERT_CONTENT_SIZE:
					this.getVerticalContentSize(context);
				break;

			// Id 12, the one named without GET, is read here.
			case FUNCTION_VERT_SCROLL_POS:
					this.getVerticalScrollPosition(context);
				break;

			case FUNCTION_GET_WIDTH:
					this.getWidth(context);
				break;

			case FUNCTION_GET_X:
					this.getXPos(context);
				break;

			case FUNCTION_GET_Y:
					this.getYPos(context);
				break;

			case FUNCTION_GET_ZOOM_LEVEL:
					this.getZoomLevel(context);
				break;

			// Id 17 is the first setter; the setters run from 17 to 28 in alphabetical order after
			// the getters.
			case FUNCTION_SET_HORZ_CONENT_SIZE:
					this.setHorizontalContentSize(context);
				break;

			case FUNCTION_SET_HORZ_SCROLL_POS:
					this.setHorizontalScrollPosition(context);
				break;

			case FUNCTION_SET_INT_PROP:
					this.setIntProperty(context);
				break;

			case FUNCTION_SET_MAXZOOM_LEVEL:
					this.setMaxZoomLevel(context);
				break;

			case FUNCTION_SET_MINZOOM_LEVEL:
					this.setMinZoomLevel(context);
				break;

			case FUNCTION_SET_PAGENUMBER:
					this.setPageNumber(context);
				break;

			case FUNCTION_SET_PAGESIZE:
					this.setPageSize(context);
				break;

			case FUNCTION_SET_STRING_PROP:
					this.setStringProperty(context);
				break;

			case FUNCTION_SET_STYLE:
					this.setStyle(context);
				break;

			case FUNCTION_SET_VERT_CONTENT_SIZE:
					this.setVerticalContentSize(context);
				break;

			case FUNCTION_SET_VERT_SCROLL_POS:
					this.setVerticalScrollPosition(context);
				break;

			case FUNCTION_SET_ZOOM_LEVEL:
					this.setZoomLevel(context);
				break;
		}
	}

	/**
	* Change the display style of the view.
	*/
	private void changeStyle(CallContext context) {
		/*
		Function changeStyle(Integer id, Integer style, Boolean animated)
		*/
		Object[] args = new Object[3];
		// The array first holds type markers; only after getParameters returns true are the slots
		// read back as Integer, Integer and Boolean, so the context puts the converted values in
		// the same slots.
		args[0] = Component.TYPE_INTEGER;
		args[1] = Component.TYPE_INTEGER;
		args[2] = Component.TYPE_BOOLEAN;
		// If the arguments cannot be read as these three types, no view manager method runs.
		if (context.getParameters(args)) {
			Integer id = (Integer)args[0];
			// The style is unboxed to an int here, while id stays boxed.
			int style = ((Integer)args[1]);
			Boolean animated = (Boolean)args[2];
			// The Boolean is unboxed with booleanValue(), because this view manager method is
			// called with a primitive; the other animated setters pass the Boolean itself.
			sysViewMgr.changeStyle(id, style, animated.booleanValue());
		} else {
			// On failure the handler signals an exception to the script instead of forwarding
			// partial arguments.
			context.signalUJMLException();
		}
	}
	
	/**
	* Get the height of the view.
	*/
	private void getHeight(CallContext context) {
		/*
		Function getHeight(Integer id):(Integer height)
		*/
		Object[] args = new Object[1];
		args[0] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			// The initial 0 is replaced by the view manager's answer on the next lines, so the
			// script receives whatever getHeight returns.
			Integer height = Integer.valueOf(0);
			Integer id = (Integer)args[0];
			height = sysViewMgr.getHeight(id);
			// The result goes back to the script caller through the same context that carried the
			// arguments.
			context.setReturnValue(height);
		} else {
			context.signalUJMLException();
		}
	}
	
    /**
	* Get the horizontal content size of the view in pixels.
     */
    private void getHorizontalContentSize(CallContext context) {
		/*
		Function getHorizontalContentSize(Integer id):(Integer contentSize)
		*/
		Object[] args = new Object[1];
		args[0] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer contentSize = Integer.valueOf(0);
			Integer id = (Integer)args[0];
			// The id from the script selects the view whose horizontal content size is read.
			contentSize = sysViewMgr.getHorizontalContentSize(id);
			context.setReturnValue(contentSize);
		} else {
			context.signalUJMLException();
		}
    }
	
    /**
	* Get the horizontal scrolling position of the view in pixels, the position has the same unit as the contentSize.  
     */
    private void getHorizontalScrollPosition(CallContext context) {
		/*
		Function getHorizontalScrollPosition(Integer id):(Integer position)
		*/
		Object[] args = new Object[1];
		args[0] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer position = Integer.valueOf(0);
			Integer id = (Integer)args[0];
			// The view manager returns the position in the same units as the content size.
			position = sysViewMgr.getHorizontalScrollPosition(id);
			context.setReturnValue(position);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Get the integer property value of a given key. 
     */
    private void getIntProperty(CallContext context) {
		/*  Function getIntProperty(Integer id, String key, Integer defaultValue):(Integer value) */
		Object[] args = new Object[3];
		args[0] = Component.TYPE_INTEGER;
		args[1] = Component.TYPE_STRING;
		// The third slot is an Integer default, so the call has three typed parameters: id, key
		// and default.
		args[2] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer value = Integer.valueOf(0);
			Integer id = (Integer)args[0];
			String key = (String)args[1];
			Integer defaultValue = (Integer) args[2];
			// The key and the script's default are both passed on unchanged, so the value returned
			// is the one the view manager produces for this id, key and default.
			value = sysViewMgr.getIntProperty(id, key, defaultValue);
			context.setReturnValue(value);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Get the max zoom level. 
     */
    private void getMaxZoomLevel(CallContext context) {
		/* Function getMaxZoomLevel(Integer id):(Integer percent) */
		Object[] args = new Object[1];
		args[0] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			// The zoom limits are read per view id, like every other getter here.
			Integer maxZoomLevel = Integer.valueOf(0);
			Integer id = (Integer)args[0];
			maxZoomLevel = sysViewMgr.getMaxZoomLevel(id);
			context.setReturnValue(maxZoomLevel);
		} else {
			context.signalUJMLException();
		}
    }
	
    /**
	* Get the min zoom level. 
     */
    private void getMinZoomLevel(CallContext context) {
		/* Function getMinZoomLevel(Integer id):(Integer percent) */
		Object[] args = new Object[1];
		args[0] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer minZoomLevel = Integer.valueOf(0);
			Integer id = (Integer)args[0];
			minZoomLevel = sysViewMgr.getMinZoomLevel(id);
			context.setReturnValue(minZoomLevel);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Get the current page number.
     */
    private void getPageNumber(CallContext context) {
		/* Function getPageNumber(Integer id):(Integer number) */
		Object[] args = new Object[1];
		args[0] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			// The view manager gives the current page number for the view; it is not computed
			// here.
			Integer num = Integer.valueOf(0);
			Integer id = (Integer)args[0];
			num = sysViewMgr.getPageNumber(id);
			context.setReturnValue(num);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Get the page size.
     */
    private void getPageSize(CallContext context) {
		/* Function getPageSize(Integer id):(Integer size) */
		Object[] args = new Object[1];
		args[0] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer size = Integer.valueOf(0);
			Integer id = (Integer)args[0];
			// Page size is read per view, in the units the view manager uses.
			size = sysViewMgr.getPageSize(id);
			context.setReturnValue(size);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Get the string property value of a given key.
     */
    private void getStringProperty(CallContext context) {
		/*  Function getStringProperty(Integer id, String key, String defaultValue):(String value) */
		Object[] args = new Object[3];
		args[0] = Component.TYPE_INTEGER;
		args[1] = Component.TYPE_STRING;
		// Unlike getIntProperty, both the default and the result are strings.
		args[2] = Component.TYPE_STRING;
		if (context.getParameters(args)) {
			// Not initialized because the view manager call below always assigns it before use.
			String value;
			Integer id = (Integer)args[0];
			String key = (String)args[1];
			String defaultValue = (String)args[2];
			value = sysViewMgr.getStringProperty(id, key, defaultValue);
			context.setReturnValue(value);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Get the display style of the view.
     */
    private void getStyle(CallContext context) {
		/* Function getStyle(Integer id):(Integer style) */
		Object[] args = new Object[1];
		args[0] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer style = Integer.valueOf(0);
			Integer id = (Integer)args[0];
			// The view manager method is spelled getStye; this handler is the only caller shown.
			style = sysViewMgr.getStye(id);
			context.setReturnValue(style);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Get the vertical content size of the view in pixels.
     */
    private void getVerticalContentSize(CallContext context) {
		/* Function getVerticalContentSize(Integer id):(Integer contentSize) */
		Object[] args = new Object[1];
		args[0] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer contentSize = Integer.valueOf(0);
			Integer id = (Integer)args[0];
			// Mirrors getHorizontalContentSize for the vertical axis.
			contentSize = sysViewMgr.getVerticalContentSize(id);
			context.setReturnValue(contentSize);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Get the vertical scrolling position of the view in pixels.
     */
    private void getVerticalScrollPosition(CallContext context) {
		/* Function getVerticalScrollPosition(Integer id):(Integer position) */
		Object[] args = new Object[1];
		args[0] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer scrollPos = Integer.valueOf(0);
			Integer id = (Integer)args[0];
			// Mirrors getHorizontalScrollPosition for the vertical axis.
			scrollPos = sysViewMgr.getVerticalScrollPosition(id);
			context.setReturnValue(scrollPos);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Get the display width of the view.
     */
    private void getWidth(CallContext context) {
		/* Function getWidth(Integer id):(Integer width) */
		Object[] args = new Object[1];
		args[0] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer width = Integer.valueOf(0);
			Integer id = (Integer)args[0];
			// The width is returned as the view manager gives it, with no conversion.
			width = sysViewMgr.getWidth(id);
			context.setReturnValue(width);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Get the X position of the view.
     */
    private void getXPos(CallContext context) {
		/* Function getXPos(Integer id):(Integer pos) */
		Object[] args = new Object[1];
		args[0] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer xPos = Integer.valueOf(0);
			Integer id = (Integer)args[0];
			// The X position is returned as the view manager gives it.
			xPos = sysViewMgr.getXPos(id);
			context.setReturnValue(xPos);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Get the Y position of the view.
     */
    private void getYPos(CallContext context) {
		/* Function getYPos(Integer id):(Integer pos) */
		Object[] args = new Object[1];
		args[0] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer yPos = Integer.valueOf(0);
			Integer id = (Integer)args[0];
			// The Y position is returned as the view manager gives it.
			yPos = sysViewMgr.getYPos(id);
			context.setReturnValue(yPos);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Get the current zoom level in percent.
     */
    private void getZoomLevel(CallContext context) {
		/* Function getZoomLevel(Integer id):(Integer percent) */
		Object[] args = new Object[1];
		args[0] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer zoomLevel = Integer.valueOf(0);
			Integer id = (Integer)args[0];
			// The zoom level is in percent, per the script signature above.
			zoomLevel = sysViewMgr.getZoomLevel(id);
			context.setReturnValue(zoomLevel);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Set the horizontal content size of the view in pixels.
     */
    private void setHorizontalContentSize(CallContext context) {
 		/* Function setHorizontalContentSize(Integer id, Integer size) */
		Object[] args = new Object[2];
		args[0] = Component.TYPE_INTEGER;
		args[1] = Component.TYPE_INTEGER;
		// A setter sets no return value even on success; only a failure is reported back, through
		// the exception.
		if (context.getParameters(args)) {
			Integer id = (Integer)args[0];
			Integer size = (Integer)args[1];
			sysViewMgr.setHorizontalContentSize(id, size);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Set the horizontal scrolling position of the view in pixels, the position has the same unit as the contentSize.  
     */
    private void setHorizontalScrollPosition(CallContext context) {
		/* Function setHorizontalScrollPosition(Integer id, Integer position, Boolean animated) */
		Object[] args = new Object[3];
		args[0] = Component.TYPE_INTEGER;
		args[1] = Component.TYPE_INTEGER;
		args[2] = Component.TYPE_BOOLEAN;
		if (context.getParameters(args)) {
			Integer id = (Integer)args[0];
			Integer pos = (Integer)args[1];
			Boolean animated = (Boolean)args[2];
			// The animated flag goes to the view manager as a Boolean, not unboxed.
			sysViewMgr.setHorizontalScrollPosition(id, pos, animated);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Set the integer property value of a given key.
     */
    private void setIntProperty(CallContext context) {
		/* Function setIntProperty(Integer id, String key, Integer value) */
		Object[] args = new Object[3];
		args[0] = Component.TYPE_INTEGER;
		args[1] = Component.TYPE_STRING;
		args[2] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer id = (Integer)args[0];
			String key = (String)args[1];
			Integer val = (Integer)args[2];
			// The key and value reach the view manager as given; nothing here checks the key.
			sysViewMgr.setIntProperty(id, key, val);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Set the max zoom level. 
     */
    private void setMaxZoomLevel (CallContext context) {
		/* Function setMaxZoomLevel(Integer id, Integer percent) */
		Object[] args = new Object[2];
		args[0] = Component.TYPE_INTEGER;
		args[1] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer id = (Integer)args[0];
			Integer percent = (Integer)args[1];
			// The view manager method is setMaxZoom, not setMaxZoomLevel.
			sysViewMgr.setMaxZoom(id, percent);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Set the min zoom level.
     */
    private void setMinZoomLevel(CallContext context) {
		/* Function setMinZoomLevel(Integer id, Integer percent) */
		Object[] args = new Object[2];
		args[0] = Component.TYPE_INTEGER;
		args[1] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer id = (Integer)args[0];
			Integer percent = (Integer)args[1];
			// Likewise, the minimum is set through setMinZoom.
			sysViewMgr.setMinZoom(id, percent);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Set the page number.
     */
    private void setPageNumber(CallContext context) {
		/* Function setPageNumber(Integer id, Integer num, Boolean animated) */
		Object[] args = new Object[3];
		args[0] = Component.TYPE_INTEGER;
		args[1] = Component.TYPE_INTEGER;
		args[2] = Component.TYPE_BOOLEAN;
		if (context.getParameters(args)) {
			Integer id = (Integer)args[0];
			Integer num = (Integer)args[1];
			Boolean animated = (Boolean)args[2];
			// Like the scroll and zoom setters, this one takes an animated flag that is passed on
			// as a Boolean.
			sysViewMgr.setPageNumber(id, num, animated);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Set the page size.
     */
    private void setPageSize(CallContext context) {
		/* Function setPageSize(Integer id, Integer size) */
		Object[] args = new Object[2];
		args[0] = Component.TYPE_INTEGER;
		args[1] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer id = (Integer)args[0];
			Integer size = (Integer)args[1];
			// Only the page size is forwarded; this handler does not change the page number.
			sysViewMgr.setPageSize(id, size);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Set the string property value of a given key.
     */
    private void setStringProperty(CallContext context) {
		/* Function setStringProperty(Integer id, String key, String value) */
		Object[] args = new Object[3];
		args[0] = Component.TYPE_INTEGER;
		args[1] = Component.TYPE_STRING;
		args[2] = Component.TYPE_STRING;
		if (context.getParameters(args)) {
			Integer id = (Integer)args[0];
			String key = (String)args[1];
			String val = (String)args[2];
			// Setting a string property forwards id, key and value in the order the script passed
			// them.
			sysViewMgr.setStringProperty(id, key, val);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Set the display style of the view.
     */
    private void setStyle(CallContext context) {
		/* Function setStyle(Integer id, Integer style) */
		Object[] args = new Object[2];
		args[0] = Component.TYPE_INTEGER;
		args[1] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer id = (Integer)args[0];
			// As in changeStyle, the style is unboxed to an int, but here no animated flag is
			// taken.
			int style = ((Integer)args[1]);
			sysViewMgr.setStyle(id, style);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Set the vertical content size of the view in pixels.
     */
    private void setVerticalContentSize(CallContext context) {
		/* Function setVerticalContentSize(Integer id, Integer content) */
		Object[] args = new Object[2];
		args[0] = Component.TYPE_INTEGER;
		args[1] = Component.TYPE_INTEGER;
		if (context.getParameters(args)) {
			Integer id = (Integer)args[0];
			Integer content = (Integer)args[1];
			// The parameter is named content but carries the vertical content size.
			sysViewMgr.setVerticalContentSize(id, content);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Set the vertical scrolling position of the view in pixels.
     */
    private void setVerticalScrollPosition(CallContext context) {
		/* Function setVerticalScrollPosition(Integer id, Integer content, Boolean animated) */
		Object[] args = new Object[3];
		args[0] = Component.TYPE_INTEGER;
		args[1] = Component.TYPE_INTEGER;
		args[2] = Component.TYPE_BOOLEAN;
		if (context.getParameters(args)) {
			Integer id = (Integer)args[0];
			Integer content = (Integer)args[1];
			Boolean animated = (Boolean)args[2];
			// The second parameter, named content, is the scroll position forwarded to the view
			// manager.
			sysViewMgr.setVerticalScrollPosition(id, content, animated);
		} else {
			context.signalUJMLException();
		}
    }

    /**
	* Set the current zoom level in percent.
     */
    private void setZoomLevel (CallContext context) {
		/* Function setZoomLevel(Integer id, Integer percent, Boolean animated) */
		Object[] args = new Object[3];
		args[0] = Component.TYPE_INTEGER;
		args[1] = Component.TYPE_INTEGER;
		args[2] = Component.TYPE_BOOLEAN;
		if (context.getParameters(args)) {
			Integer id = (Integer)args[0];
			Integer percent = (Integer)args[1];
			Boolean animated = (Boolean)args[2];
			// The percent value goes to the view manager as given; this handler does not clamp it
			// between the min and max zoom levels.
			sysViewMgr.setZoomLevel(id, percent, animated);
		} else {
			context.signalUJMLException();
		}
    }

	/**
	 * Called by the view manager through the observer registration made in the constructor.
	 */
	@Override
	public void pageChanged(int id) {
		Object[] eventParam = new Object[2];
		eventParam[0] = Integer.valueOf(id);
		// The int sub-code is autoboxed to an Integer, so for view 5 the parameters are [5, 101].
		eventParam[1] = EVENT_ON_CHANGE_PAGE;
	  // A page change produces only the general change event, with no dedicated event.
	  getServices().fireEvent(0, EVENT_ON_CHANGE, eventParam);
	}

	@Override
	public void scrollStarted(int id) {
		Object[] eventParam = new Object[2];
		eventParam[0] = Integer.valueOf(id);
		eventParam[1] = EVENT_ON_CHANGE_SCROLL_START;
	  getServices().fireEvent(0, EVENT_ON_CHANGE, eventParam);
		// The dedicated event carries only the view id, so a new one-element array is built for
		// it.
		eventParam = new Object[1];
		eventParam[0] = Integer.valueOf(id);
      // Fired after the change event, so listeners see the change with sub-code 102 before
      // onScrollStart for the same id.
      getServices().fireEvent(0, EVENT_ON_SCROLL_START, eventParam);
	}

	@Override
	public void scrollStopped(int id) {
		Object[] eventParam = new Object[2];
		eventParam[0] = Integer.valueOf(id);
		eventParam[1] = EVENT_ON_CHANGE_SCROLL_STOP;
	  getServices().fireEvent(0, EVENT_ON_CHANGE, eventParam);
		eventParam = new Object[1];
		eventParam[0] = Integer.valueOf(id);
      // The stop event follows the change event, carrying only the id.
      getServices().fireEvent(0, EVENT_ON_SCROLL_STOP, eventParam);
	}

	@Override
	public void zoomChanged(int id) {
		Object[] eventParam = new Object[2];
		eventParam[0] = Integer.valueOf(id);
		// For view 2 the parameters are [2, 104].
		eventParam[1] = EVENT_ON_CHANGE_ZOOM;
	  getServices().fireEvent(0, EVENT_ON_CHANGE, eventParam);
	}

}
