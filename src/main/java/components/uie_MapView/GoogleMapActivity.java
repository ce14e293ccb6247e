/*
 * Hosting activity that a MapView needs; it never displays a route.
 */
package components.uie_MapView;

import com.google.android.maps.MapActivity;

public class GoogleMapActivity extends MapActivity {
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
