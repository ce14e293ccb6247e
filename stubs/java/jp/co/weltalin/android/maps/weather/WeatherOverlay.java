/*
 * Stand-in for the map SDK, which no registry serves: the rain cloud overlay.
 */
package jp.co.weltalin.android.maps.weather;

import android.content.Context;

import jp.co.weltalin.android.maps.Overlay;

/**
 * Shows rain clouds from the SDK's weather server. The stand-in reaches no server, so it has
 * no clouds to draw.
 */
public class WeatherOverlay extends Overlay {

	public WeatherOverlay(Context context) {
	}
}
