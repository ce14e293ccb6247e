/*
 * Stand-in for the Google map SDK, which no registry serves: conversion between map points and
 * screen pixels.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between points on the map and pixels of the MapView that made it.
 */
public interface Projection {

	/**
	 * The map point under a pixel of the view.
	 */
	public GeoPoint fromPixels(int x, int y);

	/**
	 * The pixel of the view where a map point lies, written into out (a new Point if null).
	 */
	public Point toPixels(GeoPoint in, Point out);
}
