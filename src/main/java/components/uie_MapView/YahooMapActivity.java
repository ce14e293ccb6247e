package components.uie_MapView;

import jp.co.weltalin.android.maps.MapActivity;

/**
 * <code>YahooMapActivity</code> is a subclass of <code>MapActivity</code>
 * for Yahoo! Map, created as a subactivity.
 */
public class YahooMapActivity extends MapActivity {
    
    /**
     * No route is drawn on this map.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
}
