/*
 * Stand-in for the Google map SDK, which no registry serves: something drawn over the map.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Drawn over the map by the MapView, once with shadow true and once with shadow false, in list
 * order. Touches and taps reach the overlays in reverse order until one handles them.
 */
public abstract class Overlay {

	public Overlay() {
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Returns true when the overlay handled the event, so the map neither pans nor passes it on.
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/**
	 * A tap on the map at point p. Returns true when the overlay handled it.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
