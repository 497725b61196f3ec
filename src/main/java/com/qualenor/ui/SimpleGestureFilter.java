package com.qualenor.ui;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.qualenor.R;

/**
 * Passes a double tap and a fling on to a SimpleGestureListener. Down, scroll and single tap stay
 * unhandled (false), so the view keeps its own press, drag and select handling.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	private SimpleGestureListener listener;
	private int minDistance;
	private int maxDistance;
	private int minVelocity;

	public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
		this.listener = listener;
		minDistance = context.getResources().getInteger(R.attr.swipe_Min_Distance);
		maxDistance = context.getResources().getInteger(R.attr.swipe_Max_Distance);
		minVelocity = context.getResources().getInteger(R.attr.swipe_Min_Velocity);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap();
		return true;
	}

	/**
	 * A fling counts when the finger travelled between the min and max distance at the min speed
	 * or faster. The listener gets the travel in pixels, signed, so the map glides on the way the
	 * finger went.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// e1 is null when the detector did not see the down event.
		if (e1 == null) {
			return false;
		}
		int dx = (int) (e2.getX() - e1.getX());
		int dy = (int) (e2.getY() - e1.getY());
		double distance = Math.hypot(dx, dy);
		if (distance < minDistance || distance > maxDistance
				|| Math.hypot(velocityX, velocityY) < minVelocity) {
			return false;
		}
		listener.onSwipe(dx, dy);
		return true;
	}
}
