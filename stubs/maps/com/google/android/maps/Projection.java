/* Stand-in for the maps add-on (com.google.android.maps), written for this project: only what
 * YourPosition uses. */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Equirectangular: the map centre sits at the view's centre, and the view's width times
 * 2^(zoom - 1) pixels span 360 degrees on both axes, so at zoom 1 every place is in the view.
 * North is up.
 */
public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		double scale = mapView.pixelsPerE6();
		out.x = mapView.getWidth() / 2
				+ (int) Math.round((in.getLongitudeE6() - mapView.lonE6) * scale);
		out.y = mapView.getHeight() / 2
				- (int) Math.round((in.getLatitudeE6() - mapView.latE6) * scale);
		return out;
	}
}
