/*
 * Draws a single pin at the device's location, which it takes from the best enabled location
 * provider. Enabling requests periodic updates and seeds the pin with the last known fix. Each
 * update or toggle clears the overlay and re-adds the pin only while enabled and a location is
 * known. The last location is kept after disabling, so getMyLocation can still return it.
 */
package components.uie_MapView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import jp.co.weltalin.android.maps.GeoPoint;
import jp.co.weltalin.android.maps.PinOverlay;

public class YahooMyLocationAnnotation extends PinOverlay
                                       implements LocationListener {
    private boolean mIsMyLocationEnabled = false;
    private LocationManager mManager;
    private String mProvider;
    private GeoPoint mMyLocation;
    
    public YahooMyLocationAnnotation(Context context, Drawable d) {
        super(d);
                
        mManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (mManager != null) {
            // With true, getBestProvider considers only enabled providers. If none is enabled,
            // mProvider stays null and enableMyLocation does nothing.
            mProvider = mManager.getBestProvider(new Criteria(),true);
        }
    }
    
    public void enableMyLocation() {
        if (mManager == null || mProvider == null) {
            return;
        }
        
        mIsMyLocationEnabled = true;
        // Asks for updates no more often than every 60000 ms and 1000 m of movement.
        mManager.requestLocationUpdates(mProvider, 60000, 1000.0F, this);
        updateLocation(mManager.getLastKnownLocation(mProvider));
        updatePin();
    }
        
    public void disableMyLocation() {
        mIsMyLocationEnabled = false;
        if (mManager != null) {
            mManager.removeUpdates(this);
        }
        
        updatePin();
    }
    
    public boolean isMylocationEnabled() {
        return mIsMyLocationEnabled;
    }
    
    public GeoPoint getMyLocation() {
        return mMyLocation;
    }
    
    private void updatePin() {
        clearPoint();
        if (mIsMyLocationEnabled && mMyLocation != null) {
            addPoint(mMyLocation,"","");
        }
    }
    
    private void updateLocation(Location location) {
        if(location != null) {
            // Converts degrees to integer microdegrees, so 35.5 becomes 35500000. The cast
            // truncates toward zero.
            mMyLocation = new GeoPoint((int)(location.getLatitude()*1E6),(int)(location.getLongitude()*1E6));
        }
    }
    
    public void onLocationChanged(Location location) {
        updateLocation(location);
        updatePin();
    }

    public void onProviderDisabled(String s) {
    }

    public void onProviderEnabled(String s) {
    }

    public void onStatusChanged(String s, int i, Bundle bundle) {
    }
}
