/*
 * Holds one map marker: its position, tag, group, title, image URL and callout value. It also
 * holds two pieces of display state that are set later, the hidden flag and the loaded image.
 * fromHash builds it from a player Hash, and GoogleMapViewImpl adds an overlay for it only once
 * readyToShow is true.
 */
package components.uie_MapView;

import android.graphics.drawable.Drawable;

import components.data.Hash;

public class Annotation {
	public static final int CALLOUT_LEFT = 1;
	public static final int CALLOUT_RIGHT = 2;
	
	// Hash keys
	public static final String KEY_LAT = "lat";
	public static final String KEY_LON = "lon";
	public static final String KEY_TAG = "tag";
	public static final String KEY_GROUP = "group";
	public static final String KEY_TITLE = "title";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_CALLOUT = "callout";
	
	public int getLat() { return mLat; };
	public int getLon() { return mLon; };
	public int getTag() { return mTag; };
	public int getGroupId() { return mGroupId; };
	public String getTitle() { return mTitle; };
	public String getImageUrl() { return mImageUrl; };
	public int getCallout() { return mCallout; };
	
	public Drawable getDrawable() {
		return mDrawable;
	}
	
	/**
	 * GoogleAnnotation passes lat and lon straight to GeoPoint, so they are microdegrees; for
	 * example, 48.8566 degrees is 48856600. A new annotation is visible but has no drawable, so it
	 * is not ready until setDrawable is called.
	 */
	public Annotation(int lat, int lon, int tag, int groupId, String title, String imageUrl, int callout) {
		mLat = lat;
		mLon = lon;
		mTag = tag;
		mGroupId = groupId;
		mTitle = title;
		mImageUrl = imageUrl;
		mCallout = callout;
		mHidden = false;
	}

	public void setHidden(boolean hidden) {
		mHidden = hidden;
	}

	public void setDrawable(Drawable drawable) {
		mDrawable = drawable;
	}

	public boolean readyToShow() {
		return mHidden == false && mDrawable != null;
	}

	/**
	 * Missing integer keys default to 0, so a hash without lat and lon places the marker at 0,0.
	 * An empty image string is stored as null.
	 */
	public static Annotation fromHash(Hash data) {
		int lat = getInt(data, KEY_LAT, 0);
		int lon = getInt(data, KEY_LON, 0);
		int tag = getInt(data, KEY_TAG, 0);
		int groupId = getInt(data, KEY_GROUP, 0);
		String title = data.getString(KEY_TITLE);
		String imageUrl = data.getString(KEY_IMAGE);
		if (imageUrl.length() == 0) {
			imageUrl = null;
		}
		int callout = getInt(data, KEY_CALLOUT, 0);
		return new Annotation(lat, lon, tag, groupId, title, imageUrl, callout);
	}

	private static int getInt(Hash data, String key, int defaultValue) {
		return data.containsKey(key) ? data.getInteger(key).intValue() : defaultValue;
	}


	private boolean mHidden;
	private Drawable mDrawable;

	private int mLat;
	private int mLon;
	private int mTag;
	private int mGroupId;
	private String mTitle;
	private String mImageUrl;
	private int mCallout;
}
