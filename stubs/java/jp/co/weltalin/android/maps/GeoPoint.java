/*
 * Stand-in for the map SDK, which no registry serves: a point on the map in microdegrees.
 */
package jp.co.weltalin.android.maps;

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

	/**
	 * Gives "latitudeE6,longitudeE6", e.g. "35657398,139693434".
	 */
	@Override
	public String toString() {
		return mLatitudeE6 + "," + mLongitudeE6;
	}
}
