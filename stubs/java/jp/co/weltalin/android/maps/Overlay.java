/*
 * Stand-in for the map SDK, which no registry serves: a layer drawn over the map.
 */
package jp.co.weltalin.android.maps;

import android.graphics.Canvas;

/**
 * MapView draws its overlays in list order, first all with shadow true and then all with shadow
 * false, and offers a tap to them from the last one down.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Returns true when the tap at pixel (x, y) hit this overlay.
	 */
	boolean onMapTap(int x, int y, MapView mapView) {
		return false;
	}
}
