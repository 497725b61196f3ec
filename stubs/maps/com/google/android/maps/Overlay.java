/* Stand-in for the maps add-on (com.google.android.maps), written for this project: only what
 * YourPosition uses. */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Something drawn over the map. MapView calls the four-argument draw; a true return asks for
 * another frame.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/**
	 * True claims the event, so overlays below this one do not see it.
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
