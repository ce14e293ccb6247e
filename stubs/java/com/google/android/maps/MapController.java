/*
 * Stand-in for the Google map SDK, which no registry serves: moves and zooms a MapView.
 */
package com.google.android.maps;

/**
 * Moves the center and changes the zoom level of one MapView.
 */
public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Picks the closest zoom level at which the view shows at least the given spans, in
	 * microdegrees.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mMapView.zoomToSpan(latSpanE6, lonSpanE6);
	}

	/**
	 * Moves the center to the point. This stand-in moves at once, without animation.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mMapView.setCenter(point);
	}
}
