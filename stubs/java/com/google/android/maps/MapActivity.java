/*
 * Stand-in for the Google map SDK, which no registry serves: the activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * An Activity that may host MapViews.
 */
public abstract class MapActivity extends Activity {

	/**
	 * Tells whether the activity shows a route.
	 */
	protected abstract boolean isRouteDisplayed();
}
