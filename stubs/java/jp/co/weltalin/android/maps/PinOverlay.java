/*
 * Stand-in for the map SDK, which no registry serves: pins at points on the map.
 */
package jp.co.weltalin.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import java.util.ArrayList;

/**
 * Draws one marker per point, with the drawable's origin on the point. A tapped point opens the
 * popup set by setOnFocusChangeListener and is passed to onTap.
 */
public class PinOverlay extends Overlay {
	/** Colours of the built-in pins, chosen by the pin type modulo their count */
	private static final int[] PIN_COLORS = { Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW };
	private static final int PIN_SIZE = 16;

	private final Drawable mMarker;
	private final ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();
	private PopupOverlay mPopupOverlay;

	public PinOverlay(Drawable marker) {
		mMarker = marker;
	}

	/**
	 * A built-in round pin whose bottom centre sits on the point.
	 */
	public PinOverlay(int pinType) {
		ShapeDrawable pin = new ShapeDrawable(new OvalShape());
		pin.getPaint().setColor(PIN_COLORS[Math.abs(pinType) % PIN_COLORS.length]);
		pin.setIntrinsicWidth(PIN_SIZE);
		pin.setIntrinsicHeight(PIN_SIZE);
		mMarker = boundCenterBottom(pin);
	}

	/**
	 * Sets the bounds so that the bottom centre of the drawable is its origin: a 32x48 image gets
	 * -16,-48,16,0.
	 */
	public static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	public void addPoint(GeoPoint point, String title, String snippet) {
		addItem(point, title, snippet);
	}

	OverlayItem addItem(GeoPoint point, String title, String snippet) {
		OverlayItem item = new OverlayItem(point, title, snippet, mMarker);
		mItems.add(item);
		return item;
	}

	public void clearPoint() {
		mItems.clear();
	}

	/**
	 * The popup is opened on the point that gets the focus by a tap.
	 */
	public void setOnFocusChangeListener(PopupOverlay popupOverlay) {
		mPopupOverlay = popupOverlay;
	}

	/**
	 * Called with the tapped OverlayItem.
	 */
	protected void onTap(Object item) {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		for (OverlayItem item : mItems) {
			Point p = projection.toPixels(item.point);
			canvas.save();
			canvas.translate(p.x, p.y);
			item.marker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	boolean onMapTap(int x, int y, MapView mapView) {
		Projection projection = mapView.getProjection();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			OverlayItem item = mItems.get(i);
			Point p = projection.toPixels(item.point);
			Rect bounds = item.marker.getBounds();
			if (bounds.contains(x - p.x, y - p.y)) {
				if (mPopupOverlay != null) {
					mPopupOverlay.openPopup(item);
				}
				onTap(item);
				return true;
			}
		}
		return false;
	}
}
