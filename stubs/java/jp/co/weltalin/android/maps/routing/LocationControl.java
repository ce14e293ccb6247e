/*
 * Stand-in for the map SDK, which no registry serves: positioning of the device.
 */
package jp.co.weltalin.android.maps.routing;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import jp.co.weltalin.android.maps.asyncgetindoorlocation.IndoorLocation;

/**
 * Follows the device position with Android's LocationManager, from GPS only or from the
 * network (WiFi). The indoor position would come from the SDK's server, which the stand-in does
 * not reach, so onYIndoorLocationChanged is never called.
 */
public class LocationControl implements LocationListener {

	public interface LocationControlListener {
		public void onYLocationChanged(LocationControl location);
		public void onYIndoorLocationChanged(LocationControl location, IndoorLocation indoor);
		public void onYLocationError(LocationControl location);
	}

	private final LocationManager mManager;
	private final LocationControlListener mListener;
	private long mTimer = 0;
	private boolean mStarted = false;
	private Location mLocation;

	public LocationControl(Context context, LocationControlListener listener) {
		mManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		mListener = listener;
	}

	public boolean isStartLocation() {
		return mStarted;
	}

	/**
	 * Minimum time between updates in milliseconds.
	 */
	public void setTimer(int ms) {
		mTimer = ms;
	}

	/**
	 * Updates come on the calling thread's looper. When positioning cannot start (no such
	 * provider or no permission), the listener gets onYLocationError.
	 */
	public void startLocation(boolean gpsOnly) {
		String provider = gpsOnly ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		try {
			mManager.requestLocationUpdates(provider, mTimer, 0.0F, this);
		} catch (RuntimeException e) {
			mListener.onYLocationError(this);
			return;
		}
		mStarted = true;
	}

	public void stopLocation() {
		mManager.removeUpdates(this);
		mStarted = false;
	}

	/**
	 * The last position received, or null before the first one.
	 */
	public Location getLocation() {
		return mLocation;
	}

	public void onLocationChanged(Location location) {
		mLocation = location;
		mListener.onYLocationChanged(this);
	}

	public void onProviderDisabled(String provider) {
		mListener.onYLocationError(this);
	}
}
