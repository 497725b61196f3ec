/*
 * Wraps another drawable and draws it through two stacked transforms: the matrix from a
 * ScreenControler, then a zoom that animates between scale levels. Calls about screen size,
 * background size, the leading role and translation are forwarded to that controller. setZoom
 * starts a 500 ms ScaleAnimation and also rebuilds the static matrix. draw applies the animation
 * frame by frame while it runs. When the animation finishes, draw keeps its final transform as the
 * static matrix and drops the animation.
 */
package com.qualenor.ui.animate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import com.qualenor.ui.ScreenControler;

public class AnimateDrawable extends Drawable{
	private Drawable mProxy;
	private float zoom=1;
	private ScaleAnimation mAnimation;
	/**
	 * Reused across frames, so no Transformation object is allocated per draw.
	 */
	private Transformation mTransformation = new Transformation();
	private ScreenControler screenControler;
	/**
	 * The static scale applied whenever no zoom animation is running; it is replaced at the end of
	 * each animation.
	 */
	private Matrix matrix;
	public AnimateDrawable(Drawable target) {
		mProxy = target;
		screenControler=new ScreenControler();
	}
	public void setDrawable(Drawable d){
		mProxy=d;
	}
	@Override
	public void draw(Canvas canvas) {
		if (mProxy != null) {
            final int saveCount = canvas.save();
            // Controller matrix goes on first, so the zoom below is applied inside the
            // controller's coordinate space.
            canvas.concat(screenControler.getMatrix());
            if (mAnimation != null) {
            	Matrix tempM=new Matrix();
            	// getTransformation returns true while the animation still has frames. The
            	// animation's start time is taken from this first call, not from setZoom.
            	if(mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation)){
            		tempM.preConcat(mTransformation.getMatrix());
            	}
            	
            	else{
            		// On the finishing frame, fetch the final transform once more so the stored
            		// matrix matches the end scale. Dropping mAnimation sends later frames to the
            		// static branch.
            		mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
            		tempM.preConcat(mTransformation.getMatrix());
            		matrix=tempM;
            		mAnimation=null;
            	}
            	
                canvas.concat(tempM);
            }else{
            	canvas.concat(matrix);
            }
            mProxy.draw(canvas);
            canvas.restoreToCount(saveCount);
		}
	}

	public void setZoom(float zoom){
		// Scales from the current zoom to the new one, for example from 1 to 2. At the end of the
		// animation the static matrix becomes scale(2, 2).
		mAnimation=new ScaleAnimation(this.zoom, zoom, this.zoom, zoom);
		
		mAnimation.setDuration(500);
		mAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		// ScaleAnimation must be initialized before getTransformation. Zero sizes and the default
		// pivot put the scale origin at 0,0.
		mAnimation.initialize(0, 0, 0, 0);
		this.zoom=zoom;
		screenControler.setZoom(zoom);
		// Sets the static matrix to the target scale straight away, although draw ignores it until
		// the animation ends.
		rebuildMatrix();
	}
	private void rebuildMatrix(){
		matrix = new Matrix();
		
		matrix.setScale(zoom,zoom);
		
	}
	@Override
	public int getOpacity() {
		return mProxy != null ? mProxy.getOpacity() : PixelFormat.TRANSPARENT;
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		if (mProxy != null) {
            mProxy.setColorFilter(colorFilter);
        }
	}

	@Override
	public void setAlpha(int alpha) {
		if(mProxy!=null){
			mProxy.setAlpha(alpha);
		}
	}
	public int getTranX(){
		return screenControler.getTranX();
	}
	public int getTranY(){
		return screenControler.getTranY();
	}
	public void setScreen(int w,int h){
		screenControler.setScreen(w, h);
	}
	public void setLeadingRole(Bitmap role,int x,int y){
		screenControler.setLeadingRole(role, x, y);
	}
	public void moveToCatchMR(){
		screenControler.moveToCatchMR(1000L);
	}
	public void setBackGround(int w,int h){
		screenControler.setBackGround(w, h);
	}
	public void setTran(int x,int y){
		screenControler.setTran(x, y);
		rebuildMatrix();
	}
	public void moveToTran(int dx,int dy){
		// Straight-line distance of the move, truncated to an int. For dx=30 and dy=40 it is 50,
		// and that value is passed as the first argument.
		int ds = (int) Math.sqrt(dx*dx+dy*dy);
		screenControler.moveToTran(ds, dx, dy, new DecelerateInterpolator());
	}
}
