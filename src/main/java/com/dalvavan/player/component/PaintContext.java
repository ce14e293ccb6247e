package com.dalvavan.player.component;

/**
 * Drawing surface and font metrics handed to paint methods.
 */
public interface PaintContext {

	public int getFontHeight(int size, int style, int face);

	/**
	 * Whether the rectangle meets the current clip.
	 */
	public boolean intersects(int x, int y, int width, int height);

	/**
	 * Narrows the current clip to the rectangle.
	 */
	public void reduceClip(int x, int y, int w, int h);

	public void line(int x1, int y1, int x2, int y2, int strokeColor);

	public void polyline(int[] pointsX, int[] pointsY, int strokeColor);

	public void polygon(int[] pointsX, int[] pointsY, int strokeColor, int fillColor);
}
