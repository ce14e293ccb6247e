/*
 * Stand-in for the map SDK, which no registry serves: converts between pixels of a MapView and
 * GeoPoints.
 */
package jp.co.weltalin.android.maps;

import android.graphics.Point;

/**
 * A linear mapping: the view's center pixel is the map center, and each pixel is
 * MapView.e6PerPixel() microdegrees of latitude (down) and of longitude (right). It always
 * uses the current center and zoom level of its MapView.
 */
public class Projection {
	/** Metres along a meridian per microdegree of latitude */
	private static final double METERS_PER_E6 = 0.11131949;

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mMapView.getMapCenter();
		int e6PerPixel = mMapView.e6PerPixel();
		return new GeoPoint(
				center.getLatitudeE6() - (y - mMapView.getHeight() / 2) * e6PerPixel,
				center.getLongitudeE6() + (x - mMapView.getWidth() / 2) * e6PerPixel);
	}

	Point toPixels(GeoPoint point) {
		GeoPoint center = mMapView.getMapCenter();
		int e6PerPixel = mMapView.e6PerPixel();
		return new Point(
				mMapView.getWidth() / 2 + (point.getLongitudeE6() - center.getLongitudeE6()) / e6PerPixel,
				mMapView.getHeight() / 2 - (point.getLatitudeE6() - center.getLatitudeE6()) / e6PerPixel);
	}

	float metersToPixels(int meters) {
		return (float)(meters / (mMapView.e6PerPixel() * METERS_PER_E6));
	}
}
