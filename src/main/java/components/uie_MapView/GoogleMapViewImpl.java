/*
 * Google Maps backend for uie_MapView. prepareView opens a GoogleMapActivity sub-activity to host
 * a MapView with a touch-catching overlay and a user-location overlay. unprepareView tears these
 * down and nulls mMapView; after that, the update, annotation, draw and long-press methods do
 * nothing until prepareView runs again. updateView pushes the component's settings and target
 * region into the map, and each draw pass writes the visible region back. Annotations live as
 * GoogleAnnotation overlays that are found again by object identity.
 */
package components.uie_MapView;

import android.content.Intent;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.util.List;

import dalvavan.player.android.ActivityHolder;
import dalvavan.player.android.UieLayout;

public class GoogleMapViewImpl extends MapViewImpl implements GestureDetector.OnGestureListener {

	@Override
	public View getView() {
		return mMapView;
	}

	@Override
	public void prepareView() {
		Intent intent = new Intent(getPlayerApp(), GoogleMapActivity.class);
		mActivityHolder = getPlayerApp().createSubActivity(intent);
		// MapView must be built from a MapActivity context, which is why a sub-activity is created
		// first.
		MapActivity activity = (MapActivity) mActivityHolder.getActivity();

		mMapView = new MapView(activity, getComponent().getApiKey());
		mMapView.setClickable(true);
		mMapView.setEnabled(true);
		mMapView.getOverlays().add(new EventCatchingOverlay());

		mMyLocationOverlay = new MyLocationOverlay(activity, mMapView);
		mMapView.getOverlays().add(mMyLocationOverlay);
	}

	@Override
	public void unprepareView() {
		mMapView = null;
		getPlayerApp().destroySubActivity(mActivityHolder);
		mActivityHolder = null;
		// Stops location updates before the overlay reference is dropped.
		mMyLocationOverlay.disableMyLocation();
		mMyLocationOverlay = null;
	}
	
	@Override
	public void updateView(int region_toLat, int region_toLon, int region_spanLat, int region_spanLon) {
		if (mMapView != null) {
			uie_MapView comp = getComponent();
			comp.layoutParams =  new UieLayout.LayoutParams(comp.getWidth(), comp.getHeight(), comp.getX(), comp.getY());
			mMapView.setEnabled(comp.getEnabled());
			// Map type 1 selects satellite imagery; any other value shows the street map.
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

			MapController controller = mMapView.getController();
			// Spans and centre are in microdegrees. The map zooms or moves only when they differ
			// from the current view, so repeating the region already shown leaves the map still.
			if (mMapView.getLatitudeSpan() != region_spanLat
					|| mMapView.getLongitudeSpan() != region_spanLon) {
				controller.zoomToSpan(region_spanLat, region_spanLon);
			}

			GeoPoint cur = mMapView.getMapCenter();
			if (cur.getLatitudeE6() != region_toLat
					|| cur.getLongitudeE6() != region_toLon) {
				GeoPoint to = new GeoPoint(region_toLat, region_toLon);
				if (comp.getAnimate()) {
					controller.animateTo(to);
				} else {
					controller.setCenter(to);
				}
			}
			mMapView.invalidate();
		}
	}

	@Override
	public void showViewForAnnotation(Annotation annotation) {
		if (mMapView != null) {
			if (annotation.readyToShow()) {
				mMapView.getOverlays().add(new GoogleAnnotation(getComponent(), annotation));
				mMapView.invalidate();
			}
		}
	}
	
	@Override
	public void hideViewForAnnotation(Annotation annotation) {
		if (mMapView != null) {
			List<Overlay> overlays = mMapView.getOverlays();
			int index = -1;
			for (int i = 0; i < overlays.size(); ++i)
			{
				// Matches by reference, not equals, and removes only the first overlay found for
				// this annotation.
				if (GoogleAnnotation.class.isInstance(overlays.get(i)) &&
					((GoogleAnnotation) overlays.get(i)).getAnnotation() == annotation) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				overlays.remove(index);
				mMapView.invalidate();
			}
		}
	}
	
	@Override
	public void updateViewForAnnotation(Annotation annotation) {
		if (mMapView != null) { 
			// Removing and then re-adding rebuilds the overlay from the annotation's current
			// fields and moves it to the end of the overlay list. If the annotation is now hidden
			// or has no drawable, it simply stays removed.
			hideViewForAnnotation(annotation);
			showViewForAnnotation(annotation);
		}
	}
	
	/**
	 * Reports the visible region to the component, and reports the user location only when the
	 * overlay has a fix.
	 */
	public void onDraw() {
		if (mMapView != null) {
			GeoPoint center = mMapView.getMapCenter();
			getComponent().setMapRegion(
					center.getLatitudeE6(), center.getLongitudeE6(),
					mMapView.getLatitudeSpan(), mMapView.getLongitudeSpan());
			
			GeoPoint userLoc = mMyLocationOverlay.getMyLocation();
			if (userLoc != null) {
				getComponent().setUserLocation(userLoc.getLatitudeE6(), userLoc.getLongitudeE6());
			}
		}
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		if (mMapView != null) {
			int x = (int) e.getX();
			int y = (int) e.getY();
			// Converts the touch point from screen pixels to map coordinates in microdegrees.
			GeoPoint p = mMapView.getProjection().fromPixels(x, y);
			getComponent().fireOnLocationLongPressedEvent(p.getLatitudeE6(), p.getLongitudeE6());
		}
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// These gesture callbacks return false, so no event is claimed as consumed; only long
		// presses are acted on.
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) { }
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}


	private MapView mMapView;
	private ActivityHolder mActivityHolder;
	private MyLocationOverlay mMyLocationOverlay;

	private class EventCatchingOverlay extends Overlay {
		public EventCatchingOverlay() {
			mGestureDetector = new GestureDetector(GoogleMapViewImpl.this);
			mGestureDetector.setIsLongpressEnabled(true);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			// Draw runs twice per frame, first with shadow true. Reacting only on the second pass
			// reports the region once per frame.
			if (!shadow) {
				GoogleMapViewImpl.this.onDraw();
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			mGestureDetector.onTouchEvent(event);
			// Returning false leaves the event unhandled, so the map and other overlays, such as
			// annotation taps, still receive it.
			return false;
		}

		private GestureDetector mGestureDetector;
	}
}
