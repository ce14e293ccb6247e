/*
 * Stand-in for the map SDK, which no registry serves: one point of a PinOverlay.
 */
package jp.co.weltalin.android.maps;

import android.graphics.drawable.Drawable;

/**
 * A point with its title and snippet, drawn with the marker of its PinOverlay.
 */
public class OverlayItem {
	final GeoPoint point;
	final String title;
	final String snippet;
	final Drawable marker;

	OverlayItem(GeoPoint point, String title, String snippet, Drawable marker) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
		this.marker = marker;
	}
}
