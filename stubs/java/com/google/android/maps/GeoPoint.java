/*
 * Stand-in for the Google map SDK, which no registry serves: a point on the map in microdegrees.
 */
package com.google.android.maps;

/**
 * An immutable latitude/longitude pair in microdegrees: 35665721 is 35.665721 degrees.
 */
public class GeoPoint {
	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}
}
