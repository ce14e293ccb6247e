/*
 * Stand-in for the map SDK, which no registry serves: a circle on the map.
 */
package jp.co.weltalin.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * A circle of a ground radius in metres around a point, so it grows as the map zooms in.
 */
public class CircleOverlay extends Overlay {
	private final GeoPoint mCenter;
	private final int mRadiusMeters;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleOverlay(GeoPoint center, int radiusMeters) {
		mCenter = center;
		mRadiusMeters = radiusMeters;
		mPaint.setStrokeWidth(2);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point p = projection.toPixels(mCenter);
		float radius = projection.metersToPixels(mRadiusMeters);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.argb(64, 0, 0, 255));
		canvas.drawCircle(p.x, p.y, radius, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.BLUE);
		canvas.drawCircle(p.x, p.y, radius, mPaint);
	}
}
