/* Stand-in for the maps add-on (com.google.android.maps), written for this project: only what
 * YourPosition uses. */
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

/**
 * A map with no tiles: it draws only its overlays, projected by Projection. Touches go to the
 * overlays, top one first; a move no overlay claims drags the map.
 */
public class MapView extends FrameLayout {

	// Map centre in millionths of a degree, and the zoom level (1 shows the whole world across the
	// view's width). Changed on the main thread only.
	int latE6;
	int lonE6;
	private int zoom = 1;
	private float lastX, lastY;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private ZoomControls zoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	/**
	 * Zoom in and out buttons, levels 1 to 21. The caller adds them to its layout.
	 */
	public View getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					setZoom(zoom + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					setZoom(zoom - 1);
				}
			});
		}
		return zoomControls;
	}

	private void setZoom(int level) {
		zoom = Math.max(1, Math.min(21, level));
		invalidate();
	}

	double pixelsPerE6() {
		return getWidth() * (double) (1 << (zoom - 1)) / 360e6;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		for (Overlay o : overlays) {
			if (o.draw(canvas, this, false, getDrawingTime())) {
				invalidate();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				invalidate();
				return true;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			lonE6 += (int) ((lastX - event.getX()) / pixelsPerE6());
			latE6 -= (int) ((lastY - event.getY()) / pixelsPerE6());
		}
		lastX = event.getX();
		lastY = event.getY();
		invalidate();
		return true;
	}
}
