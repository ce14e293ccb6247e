/*
 * Routes reads and writes of view properties by integer id through one shared instance. When a
 * ViewElement with that id is registered, each call goes straight to it. Otherwise writes are kept
 * in a per-id ViewSettings record, and reads return the kept value or a default. addView applies
 * any kept settings once and then drops them, and it points waiting sub-views with the same id at
 * the new view. The manager also observes every registered view and passes its page, scroll and
 * zoom events on to its own observers. getViewManager returns null until initViewManager has run.
 */
package dalvavan.player.android;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalvavan.player.generic.ViewObserver;

public class ViewManager implements ViewObserver {
	/**
	 * Set once by initViewManager and never replaced afterwards.
	 */
	private static ViewManager INSTANCE;

	// Settings stored for a view id until the view itself is registered
	private static class ViewSettings {
		/**
		 * For numeric fields -1 means "never set", and applySettings skips any negative value. A
		 * null animation flag is applied as false.
		 */
		Integer horizontalContentSize = -1;
		Integer horizontalScrollPos = -1;
		Boolean horizontalScrollAnim = null;
		Map<String, Integer> intProps = new HashMap<String, Integer>();
		Integer maxZoomLevel = -1;
		Integer minZoomLevel = -1;
		Integer pageNumber = -1;
		Boolean pageAnim = null;
		Integer pageSize = -1;
		Map<String, String> strProps = new HashMap<String, String>();
		/**
		 * A plain int, unlike the other fields; changeStyle treats -1 as an empty bit set and
		 * starts from 0.
		 */
		int style = -1;
		Integer verticalContentSize = -1;
		Integer verticalScrollPos = -1;
		Boolean verticalScrollAnim = null;
		Integer zoomLevel = -1;
		Boolean zoomAnim = null;
	}

	/**
	 * Holds entries only for ids with no registered view. addView removes the entry for its id, so
	 * buffered values are applied exactly once.
	 */
	private SparseArray<ViewSettings> mainViewSettings = new SparseArray<ViewSettings>();

	/**
	 * Duplicates are allowed: an observer added twice receives each event twice.
	 */
	private List<ViewObserver> observers = new ArrayList<ViewObserver>();

	/**
	 * Holds only views whose thisView is a VersionedViewDelegate; a second view with the same id
	 * replaces the first.
	 */
	private SparseArray<ViewElement> mainViews = new SparseArray<ViewElement>();

	/**
	 * Keyed by the sub-view's own getId(), which addView matches against the parent's id. These
	 * lists are not cleared when the parent is registered or removed.
	 */
	private SparseArray<List<ViewElement>> subViews =
			new SparseArray<List<ViewElement>>();
	
	/**
	 * Returns null if initViewManager has not been called yet.
	 */
	public static ViewManager getViewManager() {
		return INSTANCE;
	}

	/**
	 * Later calls are ignored, so their player argument is never used.
	 */
	static void initViewManager(PlayerApp player) {
		if(INSTANCE == null) {
			INSTANCE = new ViewManager(player);
		}
	}

	/**
	 * Sets the static ViewElement.currentView, which every ViewElement shares, to the player's
	 * frame.
	 */
	private ViewManager(PlayerApp player) {
		ViewElement.currentView = player.getFrame();
	}


	public void addViewObserver(ViewObserver observer) {
		if(observer != null) {
			observers.add(observer);
		}
	}
	
	/**
	 * Removes a single occurrence of the observer; a null observer is ignored.
	 */
	public void removeViewObserver(ViewObserver observer) {
		if(observer != null) {
			observers.remove(observer);
		}
	}

	/**
	 * Views that fail the check are dropped silently. Registering makes this manager an observer
	 * of the view, which is how the event methods at the end get called.
	 */
	public void addView(ViewElement view) {
		if(view != null && view.thisView instanceof VersionedViewDelegate) {
			view.addViewObserver(this);
			mainViews.put(view.getId(), view);
			// The settings are fetched and removed before they are applied. Later setters for this
			// id then reach the view directly rather than a stale buffer.
			ViewSettings settings = mainViewSettings.get(view.getId());
			mainViewSettings.remove(view.getId());
			if(settings != null) {
				applySettings(view, settings);
			}
			List<ViewElement> subViewList = subViews.get(view.getId());
			if(subViewList != null) {
				// Only sub-views already waiting under this id are updated here; sub-views added
				// later keep whatever parentView they had.
				for(ViewElement subView : subViewList) {
					subView.parentView = view.thisView;
					subView.needsReparenting = true;
				}
			}
		}
	}

	/**
	 * Removal is by id, so it drops whatever view is registered under that id. Values buffered
	 * before registration are not restored, and later reads of this id start from a fresh, unset
	 * record.
	 */
	public void removeView(ViewElement view) {
		if(view != null && view.thisView instanceof VersionedViewDelegate) {
			view.removeViewObserver(this);
			mainViews.remove(view.getId());
		}
	}

	/**
	 * The same element added twice appears twice in its list, and removeSubView removes one
	 * occurrence at a time.
	 */
	public void addSubView(ViewElement subView) {
		if(subView != null && subView.isSubView) {
			List<ViewElement> list = subViews.get(subView.getId());
			if(list == null) {
				list = new ArrayList<ViewElement>();
				subViews.put(subView.getId(), list);
			}
			list.add(subView);
		}
	}

	public void removeSubView(ViewElement subView) {
		if(subView != null && subView.isSubView) {
			List<ViewElement> list = subViews.get(subView.getId());
			if(list != null) {
				list.remove(subView);
			}
		}
	}
	
	public ViewElement getViewById(int id) {
		return mainViews.get(id);
	}
	
	/**
	 * Creates the record on demand. Even a getter on an unknown id leaves an empty entry behind,
	 * which applies nothing when addView later finds it.
	 */
	private ViewSettings getSettings(int id) {
		ViewSettings settings = mainViewSettings.get(id);
		if(settings == null) {
			settings = new ViewSettings();
			mainViewSettings.put(id, settings);
		}
		return(settings);
	}
	
	/**
	 * Style is applied first and property maps last; the int and string maps are walked in HashMap
	 * order, which is unspecified. Example: setZoomLevel(7, 150, null) before view 7 exists stores
	 * 150 with a null flag, which is applied here as setZoomPercent(150, false).
	 */
	private void applySettings(ViewElement view, ViewSettings settings) {
		if(settings.style >= 0) {
			view.setStyle(settings.style);
		}
		if(settings.horizontalContentSize >= 0) {
			view.setHorizontalContentSize(settings.horizontalContentSize);
		}
		if(settings.horizontalScrollPos >= 0) {
			boolean anim = false;
			if(settings.horizontalScrollAnim != null) anim = settings.horizontalScrollAnim;
			view.setHorizontalScrollPosition(settings.horizontalScrollPos, anim);
		}
		if(settings.maxZoomLevel >= 0) {
			view.setMaxZoomPercent(settings.maxZoomLevel);
		}
		if(settings.minZoomLevel >= 0) {
			view.setMinZoomPercent(settings.minZoomLevel);
		}
		if(settings.pageNumber >= 0) {
			boolean anim = false;
			if(settings.pageAnim != null) anim = settings.pageAnim;
			view.setPageNumber(settings.pageNumber, anim);
		}
		if(settings.pageSize >= 0) {
			view.setPageSize(settings.pageSize);
		}
		if(settings.verticalContentSize >= 0) {
			view.setVerticalContentSize(settings.verticalContentSize);
		}
		if(settings.verticalScrollPos >= 0) {
			boolean anim = false;
			if(settings.verticalScrollAnim != null) anim = settings.verticalScrollAnim;
			view.setVerticalScrollPosition(settings.verticalScrollPos, anim);
		}
		if(settings.zoomLevel >= 0) {
			boolean anim = false;
			if(settings.zoomAnim != null) anim = settings.zoomAnim;
			view.setZoomPercent(settings.zoomLevel, anim);
		}
		if(settings.intProps.size() > 0) {
			for(String key : settings.intProps.keySet()) {
				view.setIntProperty(key, settings.intProps.get(key).intValue());
			}
		}
		if(settings.strProps.size() > 0) {
			for(String key : settings.strProps.keySet()) {
				view.setStringProperty(key, settings.strProps.get(key));
			}
		}
	}

	/**
	 * Buffered example: style is -1, so it starts at 0. Then styles 0x5 with flag true gives 5,
	 * and a later styles 0x4 with flag false gives 1.
	 */
	public void changeStyle(Integer viewId, int styles,
			Boolean flag) {
		ViewElement view = getViewById(viewId);
		if(view != null) {
			view.changeStyle(styles, flag);
		} else {
			ViewSettings settings = getSettings(viewId);
			if(settings.style < 0) {
				settings.style = 0;
			}
			if(flag) {
				settings.style |= styles;
			} else {
				settings.style &= ~styles;
			}
		}
	}

	/**
	 * Geometry (height, width, x, y) is never buffered, so an unregistered id always reads -1.
	 */
	public Integer getHeight(Integer id) {
		Integer value;
		ViewElement view = getViewById(id);
		if(view != null) {
			value = view.getViewHeight();
		} else {
			value = -1;
		}
		return(value);
	}

	/**
	 * For an unregistered id this returns the buffered value, or -1 if it was never set.
	 */
	public Integer getHorizontalContentSize(Integer id) {
		Integer value;
		ViewElement view = getViewById(id);
		if(view != null) {
			value = new Integer(view.getHorizontalContentSize());
		} else {
			ViewSettings settings = getSettings(id);
			value = settings.horizontalContentSize;
		}
		return(value);
	}

	public Integer getHorizontalScrollPosition(Integer id) {
		Integer value;
		ViewElement view = getViewById(id);
		if(view != null) {
			value = view.getHorizontalScrollPosition();
		} else {
			ViewSettings settings = getSettings(id);
			value = settings.horizontalScrollPos;
			// A null stored by setHorizontalScrollPosition reads back as -1 here; the other
			// buffered getters return whatever was stored.
			if(value == null) value = -1;
		}
		return(value);
	}

	/**
	 * For an unregistered id this falls back to def when no value was buffered under prop;
	 * getStringProperty works the same way.
	 */
	public Integer getIntProperty(Integer id, String prop, Integer def) {
		Integer value;
		ViewElement view = getViewById(id);
		if(view != null) {
			value = view.getIntProperty(prop, def);
		} else {
			ViewSettings settings = getSettings(id);
			value = settings.intProps.get(prop);
			if(value == null) value = def;
		}
		return(value);
	}

	public Integer getMaxZoomLevel(Integer id) {
		Integer value;
		ViewElement view = getViewById(id);
		if(view != null) {
			value = view.getMaxZoomPercent();
		} else {
			ViewSettings settings = getSettings(id);
			value = settings.maxZoomLevel;
		}
		return(value);
	}

	public Integer getMinZoomLevel(Integer id) {
		Integer value;
		ViewElement view = getViewById(id);
		if(view != null) {
			value = view.getMinZoomPercent();
		} else {
			ViewSettings settings = getSettings(id);
			value = settings.minZoomLevel;
		}
		return(value);
	}

	public Integer getPageNumber(Integer id) {
		Integer value;
		ViewElement view = getViewById(id);
		if(view != null) {
			value = view.getPageNumber();
		} else {
			ViewSettings settings = getSettings(id);
			value = settings.pageNumber;
		}
		return(value);
	}

	public Integer getPageSize(Integer id) {
		Integer value;
		ViewElement view = getViewById(id);
		if(view != null) {
			value = view.getPageSize();
		} else {
			ViewSettings settings = getSettings(id);
			value = settings.pageSize;
		}
		return(value);
	}

	public String getStringProperty(Integer id, String prop, String def) {
		String value;
		ViewElement view = getViewById(id);
		if(view != null) {
			value = view.getStringProperty(prop, def);
		} else {
			ViewSettings settings = getSettings(id);
			value = settings.strProps.get(prop);
			if(value == null) value = def;
		}
		return(value);
	}

	/**
	 * For an unregistered id this returns the buffered style, or -1 when neither setStyle nor
	 * changeStyle has touched it.
	 */
	public Integer getStye(Integer id) {
		Integer value;
		ViewElement view = getViewById(id);
		if(view != null) {
			value = view.getStyle();
		} else {
			ViewSettings settings = getSettings(id);
			value = settings.style;
		}
		return(value);
	}

	public Integer getVerticalContentSize(Integer id) {
		Integer value;
		ViewElement view = getViewById(id);
		if(view != null) {
			value = view.getVerticalContentSize();
		} else {
			ViewSettings settings = getSettings(id);
			value = settings.verticalContentSize;
		}
		return(value);
	}

	public Integer getVerticalScrollPosition(Integer id) {
		Integer value;
		ViewElement view = getViewById(id);
		if(view != null) {
			value = view.getVerticalScrollPosition();
		} else {
			ViewSettings settings = getSettings(id);
			value = settings.verticalScrollPos;
		}
		return(value);
	}

	public Integer getWidth(Integer id) {
		Integer value;
		ViewElement view = getViewById(id);
		if(view != null) {
			value = view.getViewWidth();
		} else {
			value = -1;
		}
		return(value);
	}

	public Integer getXPos(Integer id) {
		Integer value;
		ViewElement view = getViewById(id);
		if(view != null) {
			value = view.getViewX();
		} else {
			value = -1;
		}
		return(value);
	}

	public Integer getYPos(Integer id) {
		Integer value;
		ViewElement view = getViewById(id);
		if(view != null) {
			value = view.getViewY();
		} else {
			value = -1;
		}
		return(value);
	}

	public Integer getZoomLevel(Integer id) {
		Integer value;
		ViewElement view = getViewById(id);
		if(view != null) {
			value = view.getZoomPercent();
		} else {
			ViewSettings settings = getSettings(id);
			value = settings.zoomLevel;
		}
		return(value);
	}

	/**
	 * Each setter forwards to the view when it is registered and otherwise overwrites the buffered
	 * field, so the last write before addView wins.
	 */
	public void setHorizontalContentSize(Integer id, Integer size) {
		ViewElement view = getViewById(id);
		if(view != null) {
			view.setHorizontalContentSize(size);
		} else {
			ViewSettings settings = getSettings(id);
			settings.horizontalContentSize = size;
		}
	}

	/**
	 * The position and anim flag are buffered together; a null anim is applied as false.
	 */
	public void setHorizontalScrollPosition(Integer id, Integer pos,
			Boolean anim) {
		ViewElement view = getViewById(id);
		if(view != null) {
			view.setHorizontalScrollPosition(pos, anim);
		} else {
			ViewSettings settings = getSettings(id);
			settings.horizontalScrollPos = pos;
			settings.horizontalScrollAnim = anim;
		}
	}

	/**
	 * Buffered properties accumulate by key, and a repeated key keeps only its latest value.
	 */
	public void setIntProperty(Integer id, String prop, Integer val) {
		ViewElement view = getViewById(id);
		if(view != null) {
			view.setIntProperty(prop, val);
		} else {
			ViewSettings settings = getSettings(id);
			settings.intProps.put(prop, val);
		}
	}

	public void setMaxZoom(Integer id, Integer percent) {
		ViewElement view = getViewById(id);
		if(view != null) {
			view.setMaxZoomPercent(percent);
		} else {
			ViewSettings settings = getSettings(id);
			settings.maxZoomLevel = percent;
		}

	}

	public void setMinZoom(Integer id, Integer percent) {
		ViewElement view = getViewById(id);
		if(view != null) {
			view.setMinZoomPercent(percent);
		} else {
			ViewSettings settings = getSettings(id);
			settings.minZoomLevel = percent;
		}
	}

	public void setPageNumber(Integer id, Integer num, Boolean anim) {
		ViewElement view = getViewById(id);
		if(view != null) {
			view.setPageNumber(num, anim);
		} else {
			ViewSettings settings = getSettings(id);
			settings.pageNumber = num;
			settings.pageAnim = anim;
		}
	}

	public void setPageSize(Integer id, Integer size) {
		ViewElement view = getViewById(id);
		if(view != null) {
			view.setPageSize(size);
		} else {
			ViewSettings settings = getSettings(id);
			settings.pageSize = size;
		}
	}

	public void setStringProperty(Integer id, String prop, String val) {
		ViewElement view = getViewById(id);
		if(view != null) {
			view.setStringProperty(prop, val);
		} else {
			ViewSettings settings = getSettings(id);
			settings.strProps.put(prop, val);
		}
	}

	/**
	 * This replaces the buffered style outright, discarding bits set earlier by changeStyle.
	 */
	public void setStyle(Integer id, int style) {
		ViewElement view = getViewById(id);
		if(view != null) {
			view.setStyle(style);
		} else {
			ViewSettings settings = getSettings(id);
			settings.style = style;
		}
	}

	public void setVerticalContentSize(Integer id, Integer size) {
		ViewElement view = getViewById(id);
		if(view != null) {
			view.setVerticalContentSize(size);
		} else {
			ViewSettings settings = getSettings(id);
			settings.verticalContentSize = size;
		}
	}

	public void setVerticalScrollPosition(Integer id, Integer pos,
			Boolean anim) {
		ViewElement view = getViewById(id);
		if(view != null) {
			view.setVerticalScrollPosition(pos, anim);
		} else {
			ViewSettings settings = getSettings(id);
			settings.verticalScrollPos = pos;
			settings.verticalScrollAnim = anim;
		}
	}

	public void setZoomLevel(Integer id, Integer percent, Boolean animate) {
		ViewElement view = getViewById(id);
		if(view != null) {
			view.setZoomPercent(percent, animate);
		} else {
			ViewSettings settings = getSettings(id);
			settings.zoomLevel = percent;
			settings.zoomAnim = animate;
		}
	}

	/**
	 * Each event from a registered view is passed to every observer in the order they were added.
	 * An observer must not add or remove observers from inside the callback, because the ArrayList
	 * iterator would throw ConcurrentModificationException.
	 */
	@Override
	public void pageChanged(int viewId) {
		for(ViewObserver view : observers) {
			view.pageChanged(viewId);
		}
	}

	@Override
	public void scrollStarted(int viewId) {
		for(ViewObserver view : observers) {
			view.scrollStarted(viewId);
		}
	}

	@Override
	public void scrollStopped(int viewId) {
		for(ViewObserver view : observers) {
			view.scrollStopped(viewId);
		}
	}

	@Override
	public void zoomChanged(int viewId) {
		for(ViewObserver view : observers) {
			view.zoomChanged(viewId);
		}
	}
}
