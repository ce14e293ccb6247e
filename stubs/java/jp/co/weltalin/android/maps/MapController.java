/*
 * Stand-in for the map SDK, which no registry serves: moves the center and the zoom level of
 * a MapView.
 */
package jp.co.weltalin.android.maps;

/**
 * Obtained from MapView.getMapController(). Zoom level 1 is the most detailed; each level up
 * doubles the ground distance shown by one pixel.
 */
public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.moveCenter(point);
	}

	/**
	 * The stand-in has no tiles to fade in, so the map moves to the point at once.
	 */
	public void animateTo(GeoPoint point) {
		mMapView.moveCenter(point);
	}

	public void setZoom(int zoomLevel) {
		mMapView.changeZoomLevel(zoomLevel);
	}

	/** One level more detailed. */
	public void zoomIn() {
		mMapView.changeZoomLevel(mMapView.getZoomLevel() - 1);
	}

	/** One level less detailed. */
	public void zoomOut() {
		mMapView.changeZoomLevel(mMapView.getZoomLevel() + 1);
	}

	/**
	 * Picks the most detailed zoom level that shows at least the given spans (microdegrees).
	 * Before the view has a size, the spans are kept and applied when it gets one.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mMapView.fitSpan(latSpanE6, lonSpanE6);
	}
}
