/*
 * Stand-in for the map SDK, which no registry serves: the map view. It has no map tiles (they
 * come from the SDK's server), so it shows a plain background and draws its overlays on it.
 */
package jp.co.weltalin.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.maps.indoormap.IndoorDataSet;
import jp.co.weltalin.android.maps.indoormap.IndoormapOverlay;
import jp.co.weltalin.android.maps.viewlayer.Coordinate;

/**
 * A map with a center and a zoom level, from 1 (most detailed, about 0.9 m per pixel) to
 * MAX_ZOOM_LEVEL, each level doubling the ground distance per pixel. Dragging pans the map,
 * pinching zooms it, a tap goes to the overlays and, when enabled, a long press drops a pin.
 */
public class MapView extends View {
	public static final int MapTypeStandard = 0;
	public static final int MapTypeSatellite = 1;
	public static final int MapTypeUnderground = 2;
	public static final int MapTypeStyle = 3;
	public static final int MapTypeOSM = 4;
	public static final int MapTypeHybrid = 5;

	private static final int MIN_ZOOM_LEVEL = 1;
	private static final int MAX_ZOOM_LEVEL = 16;
	/** Microdegrees per pixel at zoom level 1 */
	private static final int BASE_E6_PER_PIXEL = 8;
	private static final int DEFAULT_ZOOM_LEVEL = 10;

	/**
	 * Touches and gestures on the map. A true result means the listener handled it.
	 */
	public interface MapTouchListener {
		public boolean onPinchIn(MapView mapView);
		public boolean onPinchOut(MapView mapView);
		public boolean onTouch(MapView mapView, MotionEvent event);
		/**
		 * The pin dropped by the long press is passed with its item and point; it is already
		 * on the overlay list.
		 */
		public boolean onLongPress(MapView mapView, Object item, PinOverlay pinOverlay, GeoPoint point);
	}

	private final ArrayList<Overlay> mOverlays = new ArrayList<Overlay>();
	private final ArrayList<MapViewListener> mMapViewListeners = new ArrayList<MapViewListener>();
	private final MapController mMapController = new MapController(this);
	private final Projection mProjection = new Projection(this);
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleGestureDetector;
	private MapTouchListener mMapTouchListener;
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoomLevel = DEFAULT_ZOOM_LEVEL;
	private int mMapType = MapTypeStandard;
	private boolean mHasPendingSpan = false;
	private int mPendingLatSpan;
	private int mPendingLonSpan;
	private float mPinchScale;

	/**
	 * The application id is what the SDK sends to its server for tiles and searches; the
	 * stand-in reaches no server, so it is not used.
	 */
	public MapView(Context context, String appId) {
		super(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				int e6PerPixel = e6PerPixel();
				moveCenter(new GeoPoint(mCenter.getLatitudeE6() - (int)(distanceY * e6PerPixel),
						mCenter.getLongitudeE6() + (int)(distanceX * e6PerPixel)));
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Overlay[] overlays = mOverlays.toArray(new Overlay[mOverlays.size()]);
				for (int i = overlays.length - 1; i >= 0; i--) {
					if (overlays[i].onMapTap((int)e.getX(), (int)e.getY(), MapView.this)) {
						break;
					}
				}
				postInvalidate();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				GeoPoint point = mProjection.fromPixels((int)e.getX(), (int)e.getY());
				PinOverlay pinOverlay = new PinOverlay(0);
				OverlayItem item = pinOverlay.addItem(point, "", "");
				mOverlays.add(pinOverlay);
				postInvalidate();
				if (mMapTouchListener != null) {
					mMapTouchListener.onLongPress(MapView.this, item, pinOverlay, point);
				}
			}
		});
		mGestureDetector.setIsLongpressEnabled(false);
		mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				mPinchScale = 1.0f;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mPinchScale *= detector.getScaleFactor();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				if (mPinchScale > 1.0f) {
					if (mMapTouchListener == null || !mMapTouchListener.onPinchOut(MapView.this)) {
						mMapController.zoomIn();
					}
				} else if (mPinchScale < 1.0f) {
					if (mMapTouchListener == null || !mMapTouchListener.onPinchIn(MapView.this)) {
						mMapController.zoomOut();
					}
				}
			}
		});
	}

	/**
	 * The live overlay list, drawn in order on every redraw.
	 */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public void removeOverlayAll() {
		mOverlays.clear();
		postInvalidate();
	}

	public void reDraw() {
		postInvalidate();
	}

	public MapController getMapController() {
		return mMapController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	/** Microdegrees of latitude from the top to the bottom of the view */
	public int getLatitudeSpan() {
		return getHeight() * e6PerPixel();
	}

	/** Microdegrees of longitude from the left to the right of the view */
	public int getLongitudeSpan() {
		return getWidth() * e6PerPixel();
	}

	public void setMapTouchListener(MapTouchListener listener) {
		mMapTouchListener = listener;
	}

	public void addMapViewListener(MapViewListener listener) {
		mMapViewListeners.add(listener);
	}

	/**
	 * Whether a long press drops a pin and is reported to the MapTouchListener.
	 */
	public void setLongPress(boolean longPress) {
		mGestureDetector.setIsLongpressEnabled(longPress);
	}

	public void setSatellite(boolean on) {
		setMapType(on ? MapTypeSatellite : MapTypeStandard);
	}

	/**
	 * Traffic information comes from the SDK's server, so the stand-in has none to show.
	 */
	public void setTraffic(boolean on) {
	}

	public void setMapType(int mapType) {
		mMapType = mapType;
		postInvalidate();
	}

	/**
	 * The base and the style entries ("on:city", "off:gs"...) pick how the server renders its
	 * tiles; without tiles only the map type is kept.
	 */
	public void setMapType(int mapType, String base, List<String> styles) {
		setMapType(mapType);
	}

	public IndoormapOverlay createIndoormapOverlay(Context context) {
		return new IndoormapOverlay(this);
	}

	public void addIndoormapOverlay(IndoormapOverlay overlay) {
		mOverlays.add(overlay);
		postInvalidate();
	}

	public void removeIndoormapOverlay(IndoormapOverlay overlay) {
		mOverlays.remove(overlay);
		postInvalidate();
	}

	/**
	 * The indoor data at a point (which may be null). Facility data is loaded from the SDK's
	 * server, which the stand-in does not reach, so the set holds the point but no facility.
	 */
	public IndoorDataSet getIndoorDataSet(GeoPoint point) {
		return getIndoorDataSet(point, null, null);
	}

	public IndoorDataSet getIndoorDataSet(GeoPoint leftUpPoint, GeoPoint rightBottomPoint) {
		return getIndoorDataSet(null, leftUpPoint, rightBottomPoint);
	}

	public IndoorDataSet getIndoorDataSet(GeoPoint point, GeoPoint leftUpPoint, GeoPoint rightBottomPoint) {
		IndoorDataSet idset = new IndoorDataSet();
		idset.point = toCoordinate(point);
		idset.leftUpPoint = toCoordinate(leftUpPoint);
		idset.rightBottomPoint = toCoordinate(rightBottomPoint);
		return idset;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		switch (mMapType) {
		case MapTypeSatellite:
		case MapTypeHybrid:
			canvas.drawColor(Color.rgb(48, 64, 48));
			break;
		case MapTypeUnderground:
			canvas.drawColor(Color.rgb(224, 216, 200));
			break;
		default:
			canvas.drawColor(Color.rgb(240, 238, 232));
			break;
		}
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, true);
		}
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		if (mMapTouchListener != null && mMapTouchListener.onTouch(this, event)) {
			return true;
		}
		mScaleGestureDetector.onTouchEvent(event);
		if (!mScaleGestureDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * A span asked for before the view had a size is applied once it has one.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mHasPendingSpan && w > 0 && h > 0) {
			mHasPendingSpan = false;
			fitSpan(mPendingLatSpan, mPendingLonSpan);
		}
	}

	int e6PerPixel() {
		return BASE_E6_PER_PIXEL << (mZoomLevel - 1);
	}

	void moveCenter(GeoPoint center) {
		if (center.getLatitudeE6() == mCenter.getLatitudeE6()
				&& center.getLongitudeE6() == mCenter.getLongitudeE6()) {
			return;
		}
		mCenter = center;
		postInvalidate();
		for (MapViewListener listener : new ArrayList<MapViewListener>(mMapViewListeners)) {
			listener.onChangeMap(this);
		}
	}

	void changeZoomLevel(int zoomLevel) {
		zoomLevel = Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, zoomLevel));
		if (zoomLevel == mZoomLevel) {
			return;
		}
		mZoomLevel = zoomLevel;
		postInvalidate();
		for (MapViewListener listener : new ArrayList<MapViewListener>(mMapViewListeners)) {
			listener.onChangeScale(this);
		}
	}

	void fitSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() <= 0 || getHeight() <= 0) {
			mHasPendingSpan = true;
			mPendingLatSpan = latSpanE6;
			mPendingLonSpan = lonSpanE6;
			return;
		}
		int level = MIN_ZOOM_LEVEL;
		while (level < MAX_ZOOM_LEVEL
				&& ((long)getHeight() * (BASE_E6_PER_PIXEL << (level - 1)) < latSpanE6
				|| (long)getWidth() * (BASE_E6_PER_PIXEL << (level - 1)) < lonSpanE6)) {
			level++;
		}
		changeZoomLevel(level);
	}

	private static Coordinate toCoordinate(GeoPoint point) {
		return point == null ?
				null :
				new Coordinate(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
	}
}
