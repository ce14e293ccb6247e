/*
 * Stand-in for the map SDK, which no registry serves: the balloon shown over a tapped pin.
 */
package jp.co.weltalin.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * Shows the title and the snippet of the item its PinOverlay opened it on, above the item's
 * marker. Nothing is shown while both are empty. A tap on the balloon is passed to onTap.
 */
public class PopupOverlay extends Overlay {
	private static final int PADDING = 8;
	private static final float TEXT_SIZE = 24;

	private OverlayItem mItem;
	private final Rect mBox = new Rect();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PopupOverlay() {
		mPaint.setTextSize(TEXT_SIZE);
	}

	/**
	 * Called with the item whose balloon was tapped.
	 */
	public void onTap(OverlayItem item) {
	}

	public void closePopup() {
		mItem = null;
		mBox.setEmpty();
	}

	void openPopup(OverlayItem item) {
		mItem = item;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		mBox.setEmpty();
		if (shadow || mItem == null
				|| (isEmpty(mItem.title) && isEmpty(mItem.snippet))) {
			return;
		}
		String title = isEmpty(mItem.title) ? "" : mItem.title;
		String snippet = isEmpty(mItem.snippet) ? "" : mItem.snippet;
		int lineHeight = (int)Math.ceil(mPaint.getFontSpacing());
		int width = (int)Math.ceil(Math.max(mPaint.measureText(title), mPaint.measureText(snippet)));
		Point p = mapView.getProjection().toPixels(mItem.point);
		int bottom = p.y + mItem.marker.getBounds().top;
		mBox.set(p.x - width / 2 - PADDING, bottom - 2 * lineHeight - 2 * PADDING,
				p.x + width - width / 2 + PADDING, bottom);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		canvas.drawRect(mBox, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.DKGRAY);
		canvas.drawRect(mBox, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.BLACK);
		float x = mBox.left + PADDING;
		float y = mBox.top + PADDING - mPaint.ascent();
		canvas.drawText(title, x, y, mPaint);
		canvas.drawText(snippet, x, y + lineHeight, mPaint);
	}

	@Override
	boolean onMapTap(int x, int y, MapView mapView) {
		if (mItem != null && mBox.contains(x, y)) {
			onTap(mItem);
			return true;
		}
		return false;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
