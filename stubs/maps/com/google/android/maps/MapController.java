/* Stand-in for the maps add-on (com.google.android.maps), written for this project: only what
 * YourPosition uses. */
package com.google.android.maps;

import android.os.Handler;
import android.os.Looper;

public class MapController {

	private final MapView mapView;
	private final Handler handler = new Handler(Looper.getMainLooper());

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Recentres the map on p, at once. Callable from any thread: the change is posted to the main
	 * thread. A null p throws NullPointerException in the caller's thread.
	 */
	public void animateTo(GeoPoint p) {
		final int latE6 = p.getLatitudeE6();
		final int lonE6 = p.getLongitudeE6();
		handler.post(new Runnable() {
			public void run() {
				mapView.latE6 = latE6;
				mapView.lonE6 = lonE6;
				mapView.invalidate();
			}
		});
	}
}
