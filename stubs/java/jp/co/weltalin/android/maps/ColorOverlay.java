/*
 * Stand-in for the map SDK, which no registry serves: a colour laid over the whole map.
 */
package jp.co.weltalin.android.maps;

import android.graphics.Canvas;

/**
 * Fills the map with one ARGB colour, e.g. a translucent grey to dim it.
 */
public class ColorOverlay extends Overlay {
	private int mColor;

	public ColorOverlay(int color) {
		mColor = color;
	}

	public void setColor(int color) {
		mColor = color;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow) {
			canvas.drawColor(mColor);
		}
	}
}
