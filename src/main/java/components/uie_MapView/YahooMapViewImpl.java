/*
 * Implements the map view hooks with the map library. prepareView builds a MapView inside a
 * sub-activity once and adds a my-location overlay, long-press handling and an overlay that
 * reports the region and user location to the component on each draw. Each shown annotation
 * becomes a pin overlay inserted at the front of the overlay list, plus its popup overlay appended
 * at the end. Hiding an annotation removes both. The update and annotation hooks return early
 * until the MapView exists.
 */
package components.uie_MapView;

import android.content.Intent;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import jp.co.weltalin.android.maps.GeoPoint;
import jp.co.weltalin.android.maps.MapActivity;
import jp.co.weltalin.android.maps.MapController;
import jp.co.weltalin.android.maps.MapView;
import jp.co.weltalin.android.maps.Overlay;
import jp.co.weltalin.android.maps.PinOverlay;
import jp.co.weltalin.android.maps.PopupOverlay;

import dalvavan.player.android.ActivityHolder;
import dalvavan.player.android.UieLayout;

/**
 * This is an implementation class that connects uie_MapView component with
 * Yahoo! Map.
 */
public class YahooMapViewImpl extends MapViewImpl
                              implements MapView.MapTouchListener {
    
    private ActivityHolder  mActivityHolder;
    private MapView         mMapView;

    // Overlay showing the user's current location
    private YahooMyLocationAnnotation mMyLocationOverlay;

    @Override
    public View getView() {
        return mMapView;
    }

    @Override
    public void prepareView() {
        // The MapView is built only once. Later prepare calls reuse the same sub-activity and
        // MapView, and unprepareView keeps them.
        if (mActivityHolder == null) {
            Intent intent = new Intent(getPlayerApp(),
                    YahooMapActivity.class);

            // Create MapActivity as a subactivity
            mActivityHolder = getPlayerApp().createSubActivity(intent);

            MapActivity activity = (MapActivity)mActivityHolder.getActivity();
            mMapView = new MapView(activity,getComponent().getApiKey());
            mMapView.setClickable(true);
            mMapView.setEnabled(true);
            mMapView.getOverlays().add(new EventCatchingOverlay());
            // Registers this object for touch callbacks and enables long press, which onLongPress
            // turns into a location event.
            mMapView.setMapTouchListener(this);
            mMapView.setLongPress(true);

            // The my-location overlay starts with updates off. updateView switches them on when
            // the component asks for the user's location.
            mMyLocationOverlay = new YahooMyLocationAnnotation(activity,
                                                          getMyLocationImage());
            mMapView.getOverlays().add(mMyLocationOverlay);
        }
    }

    @Override
    public void unprepareView() {
        // Stops location updates and removes every annotation pin and popup. The event overlay,
        // the my-location overlay and the MapView remain for the next prepare.
        mMyLocationOverlay.disableMyLocation();
        List<Overlay> overlays = mMapView.getOverlays();
        // Remove annotation and popup overlays
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Overlay overlay = overlays.get(i);
            if (YahooAnnotation.class.isInstance(overlay)) {
                overlays.remove(i);
            }else if (YahooPopupOverlay.class.isInstance(overlay)) {
                overlays.remove(i);
            }
        }
    }

    @Override
    public void updateView(int toLat, int toLon, int spanLat, int spanLon) {
        if (mMapView == null) {
            return;
        }
        uie_MapView comp = getComponent();
        // Copies the component's current size and position into new layout params on every update.
        comp.layoutParams = new UieLayout.LayoutParams(comp.getWidth(),
                                                       comp.getHeight(),
                                                       comp.getX(),
                                                       comp.getY());
        mMapView.setEnabled(comp.getEnabled());

        // Map type 1 selects the satellite view, and any other value selects the normal map.
        if (comp.getMapType() == 1) {
            mMapView.setSatellite(true);
        } else {
            mMapView.setSatellite(false);
        }
        if (comp.getUserShowLocation()) {
            mMyLocationOverlay.enableMyLocation();
        } else {
            mMyLocationOverlay.disableMyLocation();
        }
        mMapView.setTraffic(comp.getTraffic());

        MapController controller = mMapView.getMapController();

        // Zoom and pan are applied only when the requested span or center differs from the map's
        // current state. Coordinates are integer microdegrees, so a center of 35500000 means 35.5
        // degrees.
        if (mMapView.getLatitudeSpan() != spanLat
         || mMapView.getLongitudeSpan() != spanLon) {
            controller.zoomToSpan(spanLat, spanLon);
        }
        GeoPoint cur = mMapView.getMapCenter();
        if (cur.getLatitudeE6() != toLat || cur.getLongitudeE6() != toLon) {
            GeoPoint to = new GeoPoint(toLat, toLon);
            // getAnimate chooses a smooth pan instead of an immediate jump.
            if (comp.getAnimate()) {
                controller.animateTo(to);
            } else {
                controller.setCenter(to);    
            }
        }
        mMapView.invalidate();
    }

    @Override
    public void showViewForAnnotation(Annotation annotation) {
        if (mMapView == null || !annotation.readyToShow()) {
            return;
        }
        // A new wrapper is made on every call, so hideViewForAnnotation finds it again by
        // comparing the wrapped Annotation by identity.
        YahooAnnotation yahooAnnotation
                = new YahooAnnotation(this, annotation);
        mMapView.getOverlays().add(0, yahooAnnotation);
        mMapView.getOverlays().add(yahooAnnotation.getPopupOverlay());
        mMapView.invalidate();
    }

    @Override
    public void hideViewForAnnotation(Annotation annotation) {
        if (mMapView == null) {
            return;
        }
        List<Overlay> overlays = mMapView.getOverlays();
        // Find stored YahooAnnotation that has argument Annotation.
        int index = -1;
        // Only the first matching pin is removed, and its own popup is removed with it.
        for (int i = 0; i < overlays.size(); i++) {
            Overlay overlay = overlays.get(i);
            if (YahooAnnotation.class.isInstance(overlay)
                && ((YahooAnnotation)overlay).getAnnotation() == annotation) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            YahooAnnotation yahooAnnotation
                    = (YahooAnnotation)overlays.get(index);
            overlays.remove(index);
            overlays.remove(yahooAnnotation.getPopupOverlay());
            mMapView.invalidate();
        }
    }

    @Override
    public void updateViewForAnnotation(Annotation annotation) {
        if (mMapView == null) {
            return;
        }
        // The pin's image is fixed when it is constructed, so a changed drawable reaches the map
        // only by rebuilding the pin.
        hideViewForAnnotation(annotation);
        showViewForAnnotation(annotation);
    }

    /**
     * Runs on every non-shadow draw, so the component's region follows the user's pans and zooms.
     * The user location is written only once the overlay has one.
     */
    public void onDraw() {
        if (mMapView == null) {
            return;
        }
        GeoPoint center = mMapView.getMapCenter();
        getComponent().setMapRegion(center.getLatitudeE6(),
                                    center.getLongitudeE6(),
                                    mMapView.getLatitudeSpan(),
                                    mMapView.getLongitudeSpan());
    
        // Set user location.
        GeoPoint userLoc = mMyLocationOverlay.getMyLocation();
        if (userLoc != null){
            getComponent().setUserLocation(userLoc.getLatitudeE6(),
                                           userLoc.getLongitudeE6());
        }
    }
  
    /**
     * Closes every popup overlay except the given one, so after a tap at most that one popup can
     * stay open.
     */
    public void closePopupsExceptFor(YahooPopupOverlay popup) {
        List<Overlay> overlays = mMapView.getOverlays();
        for (Overlay overlay : overlays) {
            if (overlay instanceof PopupOverlay && overlay != popup) {
                ((PopupOverlay)overlay).closePopup();
            }
        }
    }

    /* EventCatchingOverlay is a class of a overlay that catch events about
       map's status and fire the event.
     */
    private class EventCatchingOverlay extends Overlay {
        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            super.draw(canvas, mapView, shadow);

            // Only non-shadow draw calls report, so a shadow pass does not cause a second report.
            if (!shadow) {
                onDraw();
            }
        }
    }

    // MapTouchListener methods; only long press is handled.
    @Override
    public boolean onPinchIn(MapView mapView) {
        return false;
    }

    @Override
    public boolean onPinchOut(MapView mapView) {
        return false;
    }

    @Override
    public boolean onTouch(MapView mapView, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onLongPress(MapView mapView, Object item,
                               PinOverlay pinOverlay, GeoPoint point) {
        if (mMapView == null) {
            return false;
        }
        // Removes the passed pin overlay before reporting the pressed coordinate. Returning true
        // marks the long press as handled.
        mapView.getOverlays().remove(pinOverlay);
        
        // Fire LongPressed Event
        getComponent().fireOnLocationLongPressedEvent(point.getLatitudeE6(),
                                                      point.getLongitudeE6());
        return true;
    }
}
