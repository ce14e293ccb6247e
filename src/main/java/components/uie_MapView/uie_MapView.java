/*
 * Connects a scriptable map component to a platform map implementation held in mImpl. Settings
 * live in the component's property store under the KEY_ names. readPropertiesFromIComponent copies
 * them into fields on init, show and update, and the write methods push fields back from the
 * constructor, setMapRegion and setUserLocation. Script calls arrive through call, which unpacks
 * parameters and converts between script Hash/List objects and Annotation before delegating to
 * mImpl. The fire methods and loadImage turn map activity into script events and image requests,
 * and imageStatus hands finished images back to mImpl.
 */
package components.uie_MapView;

import com.dalvavan.player.component.BaseComponent;
import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Image;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.PaintContext;
import com.dalvavan.player.component.Services;

import components.data.Hash;
import components.data.List;

import java.util.ArrayList;

import dalvavan.player.android.PlayerApp;
import dalvavan.player.android.UieLayout;
import dalvavan.player.android.ViewElement;

public class uie_MapView extends BaseComponent {
	/**
	 * Each field from here to mApiKey caches one property-store value under its matching KEY_
	 * constant; the constructor publishes these defaults.
	 */
	private int mX = 0;
	private int mY = 0;
	private int mWidth = 100;
	private int mHeight = 100;
	private boolean mEnabled = true;
	private int mMapType = 0;
	private int mCenterLat = 0;
	private int mCenterLon = 0;
	private int mSpanLat = 0;
	private int mSpanLon = 0;
	private boolean mAnimate = false;
	private boolean mUserShowLocation = false;
	/**
	 * User latitude, longitude and visibility are set only by setUserLocation;
	 * readPropertiesFromIComponent never reads them back.
	 */
	private int mUserLat = 0;
	private int mUserLon = 0;
	private boolean mUserLocationVisible = false;
	private boolean mTraffic = false;
	private String mApiKey = "";
	/**
	 * Field initializers run after super(imp) returns and before the constructor body, so this is
	 * already set when mImpl.init receives it.
	 */
	private final PlayerApp mApp = (PlayerApp)uieInternal_getPlayer().getPlayerApp();
	private MapViewImpl mImpl;

	public static final String INTERFACE_NAME = "uie_IMapView";
	/**
	 * Only INTERFACE_NAME maps to this id; call passes any other interface id to the base class.
	 */
	public static final int INTERFACE_ID = 0;

	public static final String KEY_SYS_WIDTH				= "sys.width";
	public static final String KEY_SYS_HEIGHT				= "sys.height";
	public static final String KEY_SYS_ENABLED				= "sys.enabled";
	public static final String KEY_MAPTYPE 					= "mapview.maptype";
	public static final String KEY_CENTER_LAT				= "mapview.center.lat";
	public static final String KEY_CENTER_LON				= "mapview.center.lon";
	public static final String KEY_SPAN_LAT					= "mapview.span.lat";
	public static final String KEY_SPAN_LON					= "mapview.span.lon";
	public static final String KEY_ANIMATE					= "mapview.animate";
	public static final String KEY_USER_SHOWLOCATION		= "mapview.user.showlocation";
	public static final String KEY_USER_LAT					= "mapview.user.lat";
	public static final String KEY_USER_LON					= "mapview.user.lon";
	public static final String KEY_USER_LOCATIONVISIBLE		= "mapview.user.locationvisible";
	public static final String KEY_TRAFFIC					= "mapview.traffic";
	public static final String KEY_APIKEY					= "mapview.apikey";
	
	/**
	 * These ids are the case labels in call; a script's function index picks the branch.
	 */
	public static final int FUNCTION_ADD_ANNOTATION = 0;
	public static final int FUNCTION_ADD_ANNOTATIONS = 1;
	public static final int FUNCTION_GET_ALL_ANNOTATIONS = 2;
	public static final int FUNCTION_GET_ANNOTATION_GROUP_IMAGE = 3;
	public static final int FUNCTION_GET_ANNOTATIONS_BY_TAG = 4;
	public static final int FUNCTION_GET_ANNOTATIONS_BY_GROUP = 5;
	public static final int FUNCTION_HIDE_ANNOTATION_GROUP = 6;
	public static final int FUNCTION_REMOVE_ALL_ANNOTATIONS = 7;
	public static final int FUNCTION_REMOVE_ANNOTATION = 8;
	public static final int FUNCTION_REMOVE_ANNOTATIONS = 9;
	public static final int FUNCTION_REMOVE_ANNOTATIONS_BY_GROUP = 10;
	public static final int FUNCTION_REMOVE_ANNOTATIONS_BY_TAG = 11;
	public static final int FUNCTION_SET_ANNOTATION_GROUP_IMAGE = 12;
	public static final int FUNCTION_SHOW_ANNOTATION_GROUP = 13;

	/**
	 * Passed as the event id to fireEvent by the matching fire method.
	 */
	public static final int EVENT_ON_ANNOTATION_SELECTED = 0;
	public static final int EVENT_ON_LOCATION_LONGPRESSED = 1;
	public static final int EVENT_ON_CALLOUT_SELECTED = 2;

	@SuppressWarnings("unchecked")
	public uie_MapView(Object imp, MapViewImpl impl) {
		super(imp);
		
		mImpl = impl;
		// The implementation is bound to this component before any property is written, so it
		// exists for the later prepare, show and update calls.
		mImpl.init(this, mApp);
		// Publishes every field, including region and user-location keys, so the store starts with
		// the defaults.
		writePropertiesToIComponent();
	}

	public int getX() { 
		return mX;
	}

	public int getY() { 
		return mY;
	}

	public int getWidth() { 
		return mWidth; 
	}
	
	public int getHeight() { 
		return mHeight;
	}

	public boolean getEnabled() {
		return mEnabled;
	}

	public int getMapType() {
		return mMapType;
	}

	public int getCenterLat() {
		return mCenterLat;
	}

	public int getCenterLon() {
		return mCenterLon;
	}

	public int getSpanLon() {
		return mSpanLon;
	}

	public int getSpanLat() {
		return mSpanLat;
	}
	
	public boolean getAnimate() {
		return mAnimate;
	}

	public boolean getUserShowLocation() {
		return mUserShowLocation;
	}

	public int getUserLat() {
		return mUserLat;
	}

	public int getUserLon() {
		return mUserLon;
	}

	public boolean getUserLocationVisible() {
		return mUserLocationVisible;
	}

	public boolean getTraffic() {
		return mTraffic;
	}

	public String getApiKey() {
		return mApiKey;
	}
	
	public int getInterfaceId(String name) {
		if (INTERFACE_NAME.equals(name)) {
			return INTERFACE_ID;
		} else {
			return super.getInterfaceId(name);
		}
	}

	/**
	 * In every branch that takes parameters, nothing runs and no return value is set when
	 * getParameters returns false.
	 */
	@Override
	public void call(int interfaceId, int function, CallContext callctx) {
		if (interfaceId != INTERFACE_ID) {
            super.call(interfaceId, function, callctx);
			return;
		}
		switch (function) {
			case FUNCTION_ADD_ANNOTATION: {
	            Object[] params = {TYPE_REFERENCE};
	            if (callctx.getParameters(params)) {
	                Component param0 = ((InterfaceReference)params[0]).getComponent();
	                // An argument that is not a Hash is ignored. The hash's image path is made
	                // absolute before it becomes an Annotation.
	                if (param0 != null && Hash.class.isInstance(param0)) {
	                	Hash datum = (Hash)param0;
	                	modifyUrls(callctx, datum);
	                	addAnnotation(datum);
	                }
	            }
			}
			break;
			case FUNCTION_ADD_ANNOTATIONS: {
	            Object[] params = {TYPE_REFERENCE};
	            if (callctx.getParameters(params)) {
	                Component param0 = ((InterfaceReference)params[0]).getComponent();
	                if (param0 != null && List.class.isInstance(param0)) {
	                	List list  = (List)param0;
				    	int len = list.size();
				    	// Each element is checked on its own, so non-Hash entries are skipped
				    	// while the rest are still added.
				    	for (int i = 0; i < len; i++) {
							InterfaceReference ifx = list.getReference(i);
							if (ifx != null && Hash.class.isInstance(ifx.getComponent())) {
					        	Hash datum = (Hash)ifx.getComponent();
			                	modifyUrls(callctx, datum);
			                	addAnnotation(datum);
					    	}
				    	}
	                }
	            }
			}
			break;
			case FUNCTION_GET_ALL_ANNOTATIONS: {
				List list = getAllAnnotations();
	            // The list is wrapped for return, then the instance from createInstance is
	            // released. If creation failed, the return value wraps null.
	            callctx.setReturnValue(new InterfaceReference(list, -1));
	            if (list != null) {
	                getServices().releaseInstance(list);
	            }
			}
			break;
			case FUNCTION_GET_ANNOTATIONS_BY_TAG: {
	            Object[] params = {TYPE_INTEGER};
	            if (callctx.getParameters(params)) {
	                int param0 = ((Integer)params[0]).intValue();
	                List list = getAnnotationsByTag(param0);
		            callctx.setReturnValue(new InterfaceReference(list, -1));
		            if (list != null) {
		                getServices().releaseInstance(list);
		            }
	            }
			}
			break;
			case FUNCTION_GET_ANNOTATIONS_BY_GROUP: {
	            Object[] params = {TYPE_INTEGER};
	            if (callctx.getParameters(params)) {
	                int param0 = ((Integer)params[0]).intValue();
	                List list = getAnnotationsByGroup(param0);
		            callctx.setReturnValue(new InterfaceReference(list, -1));
		            if (list != null) {
		                getServices().releaseInstance(list);
		            }
		        }
			}
			break;
			case FUNCTION_REMOVE_ANNOTATION: {
	            Object[] params = {TYPE_REFERENCE};
	            if (callctx.getParameters(params)) {
	                Component param0 = ((InterfaceReference)params[0]).getComponent();
	                // Stays false when the argument is not a Hash or matches no annotation.
	                boolean isRemoved = false;
	                if (param0 != null && Hash.class.isInstance(param0)) {
	                	Hash param = (Hash)param0;
	                	isRemoved |= removeAnnotation(param);
	                }
		            callctx.setReturnValue(isRemoved);
	            }
			}
			break;
			case FUNCTION_REMOVE_ANNOTATIONS: {
	            Object[] params = {TYPE_REFERENCE};
	            if (callctx.getParameters(params)) {
	                Component param0 = ((InterfaceReference)params[0]).getComponent();
	                boolean isRemoved = false;
	                if (param0 != null && List.class.isInstance(param0)) {
	                	List list  = (List)param0;
				    	int len = list.size();
				    	for (int i = 0; i < len; i++) {
							InterfaceReference ifx = list.getReference(i);
							if (ifx != null && Hash.class.isInstance(ifx.getComponent())) {
					        	Hash param = (Hash)ifx.getComponent();
		                		// The OR makes the result true if any hash in the list removed at
		                		// least one annotation.
		                		isRemoved |= removeAnnotation(param);
					    	}
				    	}
	                }
	                callctx.setReturnValue(isRemoved);
	            }
			}
			break;
			case FUNCTION_REMOVE_ALL_ANNOTATIONS: {
				// The boolean from removeAllAnnotations is not used, and this function sets no
				// return value.
				removeAllAnnotations();
			}
			break;
			case FUNCTION_REMOVE_ANNOTATIONS_BY_TAG: {
	            Object[] params = {TYPE_INTEGER};
	            if (callctx.getParameters(params)) {
	                int param0 = ((Integer)params[0]).intValue();
	                boolean isRemoved = removeAnnotationsByTag(param0);
		            callctx.setReturnValue(isRemoved);
		        }
			}
			break;
			case FUNCTION_REMOVE_ANNOTATIONS_BY_GROUP: {
	            Object[] params = {TYPE_INTEGER};
	            if (callctx.getParameters(params)) {
	                int param0 = ((Integer)params[0]).intValue();
	                boolean isRemoved = removeAnnotationsByGroup(param0);
		            callctx.setReturnValue(isRemoved);
	            }
			}
			break;
			case FUNCTION_SET_ANNOTATION_GROUP_IMAGE: {
	            Object[] params = {TYPE_INTEGER, TYPE_STRING};
	            if (callctx.getParameters(params)) {
	                int param0 = ((Integer)params[0]).intValue();
	                String param1 = ((String)params[1]);
	   	            // A null or empty path passes null for the group; any other path is resolved
	   	            // relative to the call context first.
	   	            if (param1 == null || param1.length() == 0) {
		                setAnnotationGroupImage(param0, null);
	   	            } else {
	   	            	setAnnotationGroupImage(param0, callctx.urlFromRelativeReference(param1));
	   	            }
	            }
			}
			break;
			case FUNCTION_GET_ANNOTATION_GROUP_IMAGE: {
	            Object[] params = {TYPE_INTEGER};
	            if (callctx.getParameters(params)) {
	                int param0 = ((Integer)params[0]).intValue();
	                String result = getAnnotationGroupImage(param0);
	                // A group with no image returns an empty string to the script instead of null.
	                if (result == null) {
	                	result = "";
	                }
		            callctx.setReturnValue(result);
	            }
			}
			break;
			case FUNCTION_SHOW_ANNOTATION_GROUP: {
	            Object[] params = {TYPE_INTEGER};
	            if (callctx.getParameters(params)) {
	                int param0 = ((Integer)params[0]).intValue();
	                showAnnotationGroup(param0);
	            }
			}
			break;
			case FUNCTION_HIDE_ANNOTATION_GROUP: {
	            Object[] params = {TYPE_INTEGER};
	            if (callctx.getParameters(params)) {
	                int param0 = ((Integer)params[0]).intValue();
	                hideAnnotationGroup(param0);
	            }
			}
			break;
		}
	}

    public void prepare() {
    	// The implementation is prepared before the base class; unprepare keeps the same order.
    	mImpl.prepare();
        super.prepare();
	}

    public void unprepare() {
    	mImpl.unprepare();
        super.unprepare();
    }

	public void show(final int x, final int y) {
		// Properties are reread first so the layout uses the current width and height.
		readPropertiesFromIComponent();

		mX = x;
		mY = y;
		// Only the layout coordinate is shifted back by VIEW_OFFSET; both super.show calls receive
		// the original x.
		if( mX > ViewElement.VIEW_OFFSET_LIMIT ) {
			mX = mX - ViewElement.VIEW_OFFSET;
		}

		layoutParams = new UieLayout.LayoutParams( getWidth(), getHeight(), getX(), getY() );

		super.show(x, y);
		mImpl.show();
		
		// On the UI thread the view is read under mImpl's lock, then the base show runs a second
		// time, after thisView is assigned.
		mApp.runOnUiThread( new Runnable() {
			public void run() {
				synchronized(mImpl) {
					thisView = mImpl.getView();	
				}
				uie_MapView.this.showSuper(x, y);
			}
		});
	
	}

	/**
	 * Needed because super inside the anonymous Runnable would refer to the Runnable's superclass,
	 * not BaseComponent.
	 */
	private void showSuper(int x, int y) {
		super.show(x, y);
	}

	public final void paint(PaintContext p) {
		super.paint(p);
	}

	public void hide() {
        // The base class hides before the implementation, the reverse of the show order.
        super.hide();
        mImpl.hide();
	}

	public void init(InterfaceReference data, InterfaceReference style, InterfaceReference style_override) {
		super.init(data, style, style_override);
		// Runs after super.init so the reads see the data and style that init just applied.
		readPropertiesFromIComponent();
	}

	public void update() {
		// Fields are refreshed before mImpl.update so the implementation sees current values.
		readPropertiesFromIComponent();
		mImpl.update();
	}
	
	public void addAnnotation(Hash datum) {
		mImpl.addAnnotation(Annotation.fromHash(datum));
	}
	
	/**
	 * Each query returns a new script List of fresh Hash copies built by listFromAnnotations, or
	 * null if the List could not be created.
	 */
	public List getAnnotationsByTag(int tag) {
		return listFromAnnotations(getServices(), mImpl.getAnnotationsByTag(tag));
	}
	
	public List getAnnotationsByGroup(int groupId) {
		return listFromAnnotations(getServices(), mImpl.getAnnotationsByGroup(groupId));
	}
	
	public List getAllAnnotations() {
		return listFromAnnotations(getServices(), mImpl.getAnnotations());
	}
	
	/**
	 * Matches on lat, lon, tag and group together; title, image and callout are ignored, and every
	 * match is removed. Matches are collected first and removed in one call, so mImpl's list is
	 * not changed while it is being iterated. Returns true when at least one was found.
	 */
	public boolean removeAnnotation(Hash datum) {
		ArrayList<Annotation> removeScheduled = new ArrayList<Annotation>();
		int lat = datum.getInteger("lat");
		int lon = datum.getInteger("lon");
		int tag = datum.getInteger("tag");
		int group = datum.getInteger("group");
		
		for (Annotation item : mImpl.getAnnotations()) {
			if (item.getLat() == lat &&
					item.getLon() == lon &&
					item.getTag() == tag &&
					item.getGroupId() == group) {
				removeScheduled.add(item);
			}
		}
		
		mImpl.removeAnnotations(removeScheduled);
		
		return removeScheduled.size() != 0;
	}
	
	public boolean removeAnnotationsByTag(int tag) {
		// Removes whatever the implementation's tag query returns; false when that list is empty.
		java.util.List<Annotation> removeScheduled = mImpl.getAnnotationsByTag(tag);
		mImpl.removeAnnotations(removeScheduled);
		return removeScheduled.size() != 0;
	}
	
	public boolean removeAnnotationsByGroup(int groupId) {
		java.util.List<Annotation> removeScheduled = mImpl.getAnnotationsByGroup(groupId);
		mImpl.removeAnnotations(removeScheduled);
		return removeScheduled.size() != 0;
	}
	
	public boolean removeAllAnnotations() {
		// The copy stays apart from the list being removed from, and its size still counts the
		// removed annotations afterwards.
		java.util.List<Annotation> removeScheduled = new ArrayList<Annotation>(mImpl.getAnnotations());
		mImpl.removeAnnotations(removeScheduled);
		return removeScheduled.size() != 0;
	}

	public void showAnnotationGroup(int groupId) {
		mImpl.showAnnotationGroup(groupId);
	}
	
	public void hideAnnotationGroup(int groupId) {
		mImpl.hideAnnotationGroup(groupId);
	}

	public String getAnnotationGroupImage(int groupId) {
		return mImpl.getImageUrlForGroup(groupId);  
	}

	public void setAnnotationGroupImage(int groupId, String imageUrl) {
		// The implementation takes the URL first and the group id second, the reverse of this
		// method.
		mImpl.setImageUrlForGroup(imageUrl, groupId);
	}

	public void fireOnAnnotationSelectedEvent(Hash datum) {
    	// The event payload is the hash wrapped in a single reference.
    	InterfaceReference data = new InterfaceReference(datum, -1);
        Object[] params = {data};
        getServices().fireEvent(0, EVENT_ON_ANNOTATION_SELECTED, params);
	}

	public void fireOnLocationLongPressedEvent(int lat, int lon) {
		// The payload is two Integers, latitude then longitude.
		Object[] datas = {
			new Integer(lat),
			new Integer(lon),
		};
        getServices().fireEvent(0, EVENT_ON_LOCATION_LONGPRESSED, datas);
	}

	public void fireOnCalloutSelectedEvent(Hash datum, int tag) {
    	InterfaceReference data = new InterfaceReference(datum, -1);
        // The payload is the wrapped hash followed by the tag as an Integer.
        Object[] params = {data, new Integer(tag)};
        getServices().fireEvent(0, EVENT_ON_CALLOUT_SELECTED, params);
	}

    public void loadImage(String url) {
    	// The URL is both the image to fetch and the token that imageStatus receives back as
    	// userDefined.
    	getServices().retrieveImage(url, url);
    }
    
    public void imageStatus(Object userDefined, Image image) {
    	String url = (String)userDefined;
    	// A null image means the load failed. On success the image is released right after
    	// onImageLoaded, so the implementation must take what it needs during that call.
    	if (image == null) {
    		mImpl.onImageLoadFailed(url);
    	} else {
        	mImpl.onImageLoaded(url, image);
            getServices().releaseImage(image);
    	}
    }
	    
	public void setMapRegion(int lat, int lon, int spanLat, int spanLon) {
		mCenterLat = lat;
		mCenterLon = lon;
		mSpanLat = spanLat;
		mSpanLon = spanLon;
		
		// Only the four region keys are written; other stored properties keep their last values.
		writeMapRegionPropertiesToIComponent();
	}
	
	public void setUserLocation(int userLat, int userLon) {
		mUserLat = userLat;
		mUserLon = userLon;
		// Latitude has no wraparound, so a plain absolute difference is used.
		int delta = Math.abs(mCenterLat - mUserLat);
		// longitude wraps around at 360 degrees
		int deltaLon = Math.min(
				Math.abs(mCenterLon - mUserLon),
				360000000 - Math.abs(mCenterLon - mUserLon));
		// Both differences must be strictly under half the span, and the halving uses integer
		// division, so a zero span is never visible. Example: center lon 179000000 and user lon
		// -179000000 give a raw difference of 358000000, reduced to 360000000 - 358000000 =
		// 2000000, which is then compared with mSpanLon / 2.
		mUserLocationVisible = delta < mSpanLat / 2 && deltaLon < mSpanLon / 2;
		
		writeUserLocationPropertiesToIComponent();
	}
	
	private void readPropertiesFromIComponent() {
		// Each read passes the current field as the default, so a missing key keeps the previous
		// value.
		mWidth			= getInt(KEY_SYS_WIDTH, mWidth);
		mHeight			= getInt(KEY_SYS_HEIGHT, mHeight);
		mEnabled		= getBool(KEY_SYS_ENABLED, mEnabled);
		mMapType		= getInt(KEY_MAPTYPE, mMapType);
		mCenterLat		= getInt(KEY_CENTER_LAT, mCenterLat);
		mCenterLon		= getInt(KEY_CENTER_LON, mCenterLon);
		mSpanLat		= getInt(KEY_SPAN_LAT, mSpanLat);
		mSpanLon		= getInt(KEY_SPAN_LON, mSpanLon);
		mAnimate		= getBool(KEY_ANIMATE, mAnimate);
		mUserShowLocation	= getBool(KEY_USER_SHOWLOCATION, mUserShowLocation);
		mTraffic		= getBool(KEY_TRAFFIC, mTraffic);
		mApiKey			= getString(KEY_APIKEY, mApiKey);
	}
	
	private void writePropertiesToIComponent() {
		// Writes every key, including those readPropertiesFromIComponent never reads, through the
		// two helpers below.
		setInt(KEY_SYS_WIDTH, mWidth);
		setInt(KEY_SYS_HEIGHT, mHeight);
		setBool(KEY_SYS_ENABLED, mEnabled);
		setInt(KEY_MAPTYPE, mMapType);
		setBool(KEY_ANIMATE, mAnimate);
		setBool(KEY_USER_SHOWLOCATION, mUserShowLocation);
		setBool(KEY_TRAFFIC, mTraffic);
		setString(KEY_APIKEY, mApiKey);
		
		writeMapRegionPropertiesToIComponent();
		writeUserLocationPropertiesToIComponent();
	}
	
	private void writeMapRegionPropertiesToIComponent() {
		setInt(KEY_CENTER_LAT, mCenterLat);
		setInt(KEY_CENTER_LON, mCenterLon);
		setInt(KEY_SPAN_LAT, mSpanLat);
		setInt(KEY_SPAN_LON, mSpanLon);
	}
	
	private void writeUserLocationPropertiesToIComponent() {
		setInt(KEY_USER_LAT, mUserLat);
		setInt(KEY_USER_LON, mUserLon);
		setBool(KEY_USER_LOCATIONVISIBLE, mUserLocationVisible);
	}
	
	public static Hash hashFromAnnotation(Services services, Annotation annotation) {
    	// Returns null if the Hash cannot be created. Keys match what removeAnnotation reads back;
    	// title and image are left out when null.
    	Hash datum = (Hash)services.createInstance("Hash");
    	if (datum != null) {
        	datum.put("lat", new Integer(annotation.getLat()));
    		datum.put("lon", new Integer(annotation.getLon()));
    		datum.put("tag", new Integer(annotation.getTag()));
    		datum.put("group", new Integer(annotation.getGroupId()));
    		if (annotation.getTitle() != null) {
    			datum.put("title", annotation.getTitle());
    		}
    		if (annotation.getImageUrl() != null) {
    			datum.put("image", annotation.getImageUrl());
    		}
    		datum.put("callout", new Integer(annotation.getCallout()));
    	}
    	return datum;
	}
	
	public static List listFromAnnotations(Services services, java.util.List<Annotation> annotations) {
    	List list = (List)services.createInstance("List");
        if (list != null) {
            // Annotations whose Hash cannot be created are skipped, so the list can be shorter
            // than the input. Each hash is released once it is in the list.
            for (Annotation item : annotations) {
                Hash datum = hashFromAnnotation(services, item);
                if (datum != null) {
                	list.add(new InterfaceReference(datum, -1));
                	services.releaseInstance(datum);
                }
            }
        }
        return list;
	}

	public static void modifyUrls(CallContext callctx, Hash datum) {
        String relativeReference1 = datum.getString("image");
        // An empty image path is left unchanged; any other value is replaced by its URL resolved
        // against the call context.
        if( relativeReference1.length()>0 ){
        	datum.put("image", callctx.urlFromRelativeReference(relativeReference1));
        }
	}
}
