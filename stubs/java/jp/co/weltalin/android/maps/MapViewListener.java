/*
 * Stand-in for the map SDK, which no registry serves: listener for map changes.
 */
package jp.co.weltalin.android.maps;

/**
 * Told by MapView when its center or its zoom level changes.
 */
public interface MapViewListener {
	/** The center of the map has moved. */
	public boolean onChangeMap(MapView v);

	/** The zoom level of the map has changed. */
	public boolean onChangeScale(MapView v);

	/** An advertisement was sent; the stand-in shows none, so this is never called. */
	public void onSendAd();
}
