/*
 * Stand-in for the map SDK, which no registry serves: the activity that hosts a MapView.
 */
package jp.co.weltalin.android.maps;

import android.app.Activity;
import android.view.View;

/**
 * Base activity for screens showing a MapView. The MapView takes it as its Context.
 */
public abstract class MapActivity extends Activity {

	/**
	 * Tells whether the map shows a route.
	 */
	protected abstract boolean isRouteDisplayed();

	/**
	 * Clicks on views of the activity. The stand-in map puts no controls of its own on the
	 * screen, so there is no click to handle here.
	 */
	public void onClick(View v) {
	}
}
