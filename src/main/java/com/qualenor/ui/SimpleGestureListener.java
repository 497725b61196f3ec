package com.qualenor.ui;

/**
 * Receives swipe and double-tap events.
 */
public interface SimpleGestureListener {

	/**
	 * Called each time a swipe is detected.
	 */
	public abstract void onSwipe(int dx,  int dy);

	/**
	 * Called each time a double tap is detected.
	 */
	public abstract void onDoubleTap();
}
