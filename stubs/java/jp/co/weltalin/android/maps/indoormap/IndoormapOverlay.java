/*
 * Stand-in for the map SDK, which no registry serves: the overlay showing indoor floor maps.
 */
package jp.co.weltalin.android.maps.indoormap;

import android.graphics.Canvas;

import java.util.HashMap;

import jp.co.weltalin.android.maps.MapView;
import jp.co.weltalin.android.maps.Overlay;

/**
 * Keeps which floor to show for each facility. The floor images come from the SDK's server,
 * which the stand-in does not reach, so there is nothing to draw for them.
 */
public class IndoormapOverlay extends Overlay {
	private final MapView mMapView;
	/** indoorId to floorId */
	private final HashMap<Integer, Integer> mFloors = new HashMap<Integer, Integer>();
	private boolean mVisible = true;

	public IndoormapOverlay(MapView mapView) {
		mMapView = mapView;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
		mMapView.postInvalidate();
	}

	public boolean getVisible() {
		return mVisible;
	}

	public void removeAllFloors() {
		mFloors.clear();
	}

	/**
	 * Shows floor floorId of facility indoorId at the next updateIndoormap. The kind tells what
	 * the ids are ("ids").
	 */
	public void addFloor(int indoorId, int floorId, String kind) {
		mFloors.put(indoorId, floorId);
	}

	/**
	 * Redraws the map with the floors set since the last call.
	 */
	public void updateIndoormap() {
		mMapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// No floor image can be loaded, so no floor is drawn.
	}
}
