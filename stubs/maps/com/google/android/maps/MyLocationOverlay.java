/* Stand-in for the maps add-on (com.google.android.maps), written for this project: only what
 * YourPosition uses. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

/**
 * Shows the device's last known position as a blue dot while enabled. There is no compass.
 */
public class MyLocationOverlay extends Overlay {

	private final Context context;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean enabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		paint.setColor(Color.BLUE);
	}

	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	public boolean enableMyLocation() {
		enabled = true;
		return true;
	}

	public void disableMyLocation() {
		enabled = false;
	}

	/**
	 * The last known fix, GPS first, then network. Null while disabled, without location
	 * permission, or when neither provider has a fix.
	 */
	public GeoPoint getMyLocation() {
		if (!enabled) {
			return null;
		}
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER }) {
			Location l;
			try {
				l = lm.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				return null;
			}
			if (l != null) {
				return new GeoPoint((int) (l.getLatitude() * 1e6), (int) (l.getLongitude() * 1e6));
			}
		}
		return null;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint p = getMyLocation();
		if (p != null) {
			Point pt = mapView.getProjection().toPixels(p, new Point());
			canvas.drawCircle(pt.x, pt.y, 6, paint);
		}
	}
}
