/*
 * Stand-in for the Google map SDK, which no registry serves: a plain map view with no tiles. It
 * draws a background and a grid of meridians and parallels under the overlays, pans by dragging
 * and maps points to pixels linearly (equirectangular) at the zoom level.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A map of the world centred on a point at a zoom level. At zoom z the whole 360 degrees of
 * longitude are 256 * 2^z pixels wide, and a degree of latitude is as tall as one of longitude.
 */
public class MapView extends View {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new LinearProjection();
	private final Paint mGridPaint = new Paint();
	private final int mTouchSlop;

	private int mCenterLatE6;
	private int mCenterLonE6;
	private int mZoom = MIN_ZOOM;
	private boolean mSatellite;

	/* A span asked for before the view had a size, applied once it has one */
	private boolean mSpanPending;
	private int mPendingLatSpanE6;
	private int mPendingLonSpanE6;

	private float mLastX;
	private float mLastY;
	private boolean mDragging;

	/**
	 * @param context
	 *            the hosting MapActivity
	 * @param apiKey
	 *            the map key; this stand-in loads no tiles and does not use it
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mGridPaint.setStrokeWidth(1);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		invalidate();
	}

	public void setTraffic(boolean on) {
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(mCenterLatE6, mCenterLonE6);
	}

	/**
	 * The latitude shown from top to bottom, in microdegrees.
	 */
	public int getLatitudeSpan() {
		return (int) (getHeight() / pixelsPerDegree(mZoom) * 1E6);
	}

	/**
	 * The longitude shown from left to right, in microdegrees.
	 */
	public int getLongitudeSpan() {
		return (int) (getWidth() / pixelsPerDegree(mZoom) * 1E6);
	}

	void setCenter(GeoPoint point) {
		mCenterLatE6 = point.getLatitudeE6();
		mCenterLonE6 = point.getLongitudeE6();
		invalidate();
	}

	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			mSpanPending = true;
			mPendingLatSpanE6 = latSpanE6;
			mPendingLonSpanE6 = lonSpanE6;
			return;
		}
		mSpanPending = false;
		// The deepest zoom level whose spans still cover the asked ones.
		int zoom = MIN_ZOOM;
		for (int z = MAX_ZOOM; z > MIN_ZOOM; z--) {
			double ppd = pixelsPerDegree(z);
			if (getHeight() / ppd * 1E6 >= latSpanE6 && getWidth() / ppd * 1E6 >= lonSpanE6) {
				zoom = z;
				break;
			}
		}
		mZoom = zoom;
		invalidate();
	}

	private static double pixelsPerDegree(int zoom) {
		return 256.0 * (1 << zoom) / 360.0;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mSpanPending) {
			zoomToSpan(mPendingLatSpanE6, mPendingLonSpanE6);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? Color.rgb(40, 60, 40) : Color.rgb(240, 236, 224));
		drawGrid(canvas);
		for (int i = 0; i < mOverlays.size(); i++) {
			mOverlays.get(i).draw(canvas, this, true);
			mOverlays.get(i).draw(canvas, this, false);
		}
	}

	/**
	 * Meridians and parallels at a round step of degrees, about 100 pixels or more apart.
	 */
	private void drawGrid(Canvas canvas) {
		double ppd = pixelsPerDegree(mZoom);
		double step = Math.pow(10, Math.ceil(Math.log10(100 / ppd)));
		mGridPaint.setColor(mSatellite ? Color.rgb(90, 110, 90) : Color.rgb(200, 196, 184));
		double centerLat = mCenterLatE6 / 1E6;
		double centerLon = mCenterLonE6 / 1E6;
		int w = getWidth();
		int h = getHeight();
		double minLon = centerLon - w / 2 / ppd;
		for (double lon = Math.floor(minLon / step) * step; lon <= centerLon + w / 2 / ppd; lon += step) {
			float x = (float) (w / 2 + (lon - centerLon) * ppd);
			canvas.drawLine(x, 0, x, h, mGridPaint);
		}
		double minLat = centerLat - h / 2 / ppd;
		for (double lat = Math.floor(minLat / step) * step; lat <= centerLat + h / 2 / ppd; lat += step) {
			float y = (float) (h / 2 - (lat - centerLat) * ppd);
			canvas.drawLine(0, y, w, y, mGridPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			if (mOverlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - mLastX;
			float dy = event.getY() - mLastY;
			if (!mDragging && Math.abs(dx) < mTouchSlop && Math.abs(dy) < mTouchSlop) {
				break;
			}
			mDragging = true;
			// The map follows the finger: dragging right shows points further west.
			double ppd = pixelsPerDegree(mZoom);
			mCenterLonE6 -= (int) (dx / ppd * 1E6);
			mCenterLatE6 += (int) (dy / ppd * 1E6);
			mLastX = event.getX();
			mLastY = event.getY();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (!mDragging) {
				GeoPoint p = mProjection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = mOverlays.size() - 1; i >= 0; i--) {
					if (mOverlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Linear mapping around the view centre at the current zoom level.
	 */
	private class LinearProjection implements Projection {
		public GeoPoint fromPixels(int x, int y) {
			double ppd = pixelsPerDegree(mZoom);
			int lat = mCenterLatE6 + (int) ((getHeight() / 2 - y) / ppd * 1E6);
			int lon = mCenterLonE6 + (int) ((x - getWidth() / 2) / ppd * 1E6);
			return new GeoPoint(lat, lon);
		}

		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double ppd = pixelsPerDegree(mZoom);
			out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - mCenterLonE6) / 1E6 * ppd);
			out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - mCenterLatE6) / 1E6 * ppd);
			return out;
		}
	}
}
