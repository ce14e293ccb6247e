/*
 * Stand-in for the map SDK, which no registry serves: a closed outline on the map.
 */
package jp.co.weltalin.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.List;

/**
 * Strokes the polygon through its points, closing it back to the first one.
 */
public class PolygonOverlay extends Overlay {
	private final List<GeoPoint> mPoints;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PolygonOverlay(List<GeoPoint> points) {
		mPoints = points;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);
		mPaint.setColor(Color.BLUE);
	}

	public void setStrokeColor(int color) {
		mPaint.setColor(color);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mPoints.isEmpty()) {
			return;
		}
		Projection projection = mapView.getProjection();
		Path path = new Path();
		for (int i = 0; i < mPoints.size(); i++) {
			Point p = projection.toPixels(mPoints.get(i));
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		path.close();
		canvas.drawPath(path, mPaint);
	}
}
