/*
 * Stand-in for the map SDK, which no registry serves: a position in degrees.
 */
package jp.co.weltalin.android.maps.viewlayer;

/**
 * Latitude and longitude in degrees, e.g. 35.6585168 and 139.7017730.
 */
public class Coordinate {
	private final double mLatitude;
	private final double mLongitude;

	public Coordinate(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
