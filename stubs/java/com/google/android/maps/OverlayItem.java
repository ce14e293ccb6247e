/*
 * Stand-in for the Google map SDK, which no registry serves: one item of an ItemizedOverlay.
 */
package com.google.android.maps;

/**
 * A point on the map with a title and a snippet.
 */
public class OverlayItem {
	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
