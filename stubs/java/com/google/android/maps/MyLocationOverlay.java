/*
 * Stand-in for the Google map SDK, which no registry serves: the user's location on the map.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Follows the device location through the GPS and network providers while enabled, and draws it
 * as a dot.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	private final LocationManager mLocationManager;
	private final MapView mMapView;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GeoPoint mMyLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mMapView = mapView;
		mPaint.setColor(Color.BLUE);
	}

	/**
	 * Starts listening to every provider that can be used. Returns false when none can.
	 */
	public boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : PROVIDERS) {
			try {
				mLocationManager.requestLocationUpdates(provider, 1000, 0, this,
						Looper.getMainLooper());
				enabled = true;
			} catch (SecurityException e) {
				// no permission for this provider
			} catch (IllegalArgumentException e) {
				// the device has no such provider
			}
		}
		return enabled;
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(this);
	}

	/**
	 * The last location received, or null before the first fix.
	 */
	public GeoPoint getMyLocation() {
		return mMyLocation;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow && mMyLocation != null) {
			Point p = mapView.getProjection().toPixels(mMyLocation, null);
			canvas.drawCircle(p.x, p.y, 8, mPaint);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		mMyLocation = new GeoPoint((int) (location.getLatitude() * 1E6),
				(int) (location.getLongitude() * 1E6));
		mMapView.postInvalidate();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
