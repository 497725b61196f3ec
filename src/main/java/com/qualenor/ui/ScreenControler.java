/*
 * Keeps a viewport over a background and over a sprite bitmap called the leading role, producing
 * the translation that keeps that sprite in view. setTran computes or clamps the translation, and
 * the moveToTran methods turn a change of translation into a TranslateAnimation. getMatrix is
 * polled each frame for either the animated matrix or a cached translate matrix. Background and
 * role sizes are scaled by zoom before any bound is worked out.
 */
package com.qualenor.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class ScreenControler {
	/**
	 * Translation applied to drawing; moveToTran stores the target here as soon as an animation
	 * starts.
	 */
	private int tranX, tranY;
	private Matrix matrix;
	private Animation mAnimation;
	private Transformation mTransformation = new Transformation();
	private Bitmap leadingRole;
	private int roleW, roleH, roleX, roleY;
	private float zoom = 1;
	private int screenW, screenH;
	private int backGroundW, backGroundH;

	public ScreenControler() {
	}

	public ScreenControler(int screenW, int screenH) {
		this.screenW = screenW;
		this.screenH = screenH;
	}
	
	public void setScreen(int w, int h){
		screenH = h;
		screenW = w;
	}

	public void setLeadingRole(Bitmap role, int x, int y) {
		leadingRole = role;
		roleX = x;
		roleY = y;
		roleW = role.getWidth();
		roleH = role.getHeight();
	}

	public void setBackGround(int w, int h) {
		backGroundH = h;
		backGroundW = w;
	}

	/**
	 * Each axis is handled the same way. Equal sizes give 0, and a smaller background is centred.
	 * A larger background is shifted to centre the role, unless an edge would show; then it is
	 * pinned to 0 or to screen minus background. Example: screen 480, background 1000, role x 600
	 * with width 40 gives a centre of 620, so X is 240 - 620 = -380.
	 */
	public int[] setTran() {
		int[] res = new int[2];
		if (screenW == getBackgroundWidth()) {
			res[0] &= 0;
		} else if (screenW > getBackgroundWidth()) {
			// Shift binds more loosely than subtraction, so this is (screenW - width) / 2.
			res[0] += screenW - getBackgroundWidth() >> 1;
		} else if (screenW < getBackgroundWidth()) {
			if (getRX() + (getRW() >> 1) > screenW >> 1
					&& getBackgroundWidth() - (getRX() + (getRW() >> 1)) > screenW >> 1)
				res[0] += (screenW >> 1) - (getRX() + (getRW() >> 1));
			else if (getRX() + (getRW() >> 1) <= screenW >> 1)
				res[0] &= 0;
			else if (getBackgroundWidth() - (getRX() + (getRW() >> 1)) <= screenW >> 1)
				res[0] += screenW - getBackgroundWidth();
		}
		if (screenH == getBackgroundHeight()) {
			res[1] &= 0;
		} else if (screenH > getBackgroundHeight()) {
			res[1] += screenH - getBackgroundHeight() >> 1;
		} else if (screenH < getBackgroundHeight()) {
			if ((getRY() + (getRH() >> 1)) > screenH >> 1
					&& getBackgroundHeight() - (getRY() + (getRH() >> 1)) > screenH >> 1)
				res[1] += (screenH >> 1) - (getRY() + (getRH() >> 1));
			else if ((getRY() + (getRH() >> 1)) <= screenH >> 1)
				res[1] &= 0;
			else if (getBackgroundHeight() - (getRY() + (getRH() >> 1)) <= screenH >> 1)
				res[1] += screenH - getBackgroundHeight();
		}
		return res;
	}

	/**
	 * Codes the horizontal case of setTran: 0 means the role is centred, 1 near the left edge, 2
	 * near the right edge.
	 */
	public int getHState() {
		int state = 0;
		if (getRX() + (getRW() >> 1) > screenW >> 1
				&& getBackgroundWidth() - (getRX() + (getRW() >> 1)) > screenW >> 1)
			state = 0;
		else if (getRX() + (getRW() >> 1) <= screenW >> 1)
			state = 1;
		else if (getBackgroundWidth() - (getRX() + (getRW() >> 1)) <= screenW >> 1)
			state = 2;
		else
			state = 3;
		return state;
	}

	public void drawLeadingRole(Canvas canvas) {
		canvas.drawBitmap(leadingRole, getRX(), getRY(), new Paint());
	}

	public void drawLeadingRole(Canvas canvas, int tX, int tY) {
		canvas.drawBitmap(leadingRole, getRX() + tX, getRY() + tY, new Paint());
	}
	public int getTranX() {
		return this.tranX;
	}

	public int getTranY() {
		return this.tranY;
	}

	public final static int moveLeft = 0x0001;
	public final static int moveRight = 0x0002;
	public final static int moveUp = 0x0004;
	public final static int moveDown = 0x0008;

	public Animation moveToCatchMR(long dt) {
		int[] tran = setTran();
		return this.moveToTran(dt, tran[0], tran[1]);
	}

	public Animation moveToTran(long dt) {
		return this.moveToTran(dt, this.tranX, this.tranY);
	}

	/**
	 * The target is stored at once, so getTranX reports the end point while the animation still
	 * runs. initialize is needed because the animation is never attached to a view; getMatrix
	 * reads it instead.
	 */
	public Animation moveToTran(long dt, int tranX, int tranY) {
		mAnimation = new TranslateAnimation(this.tranX, tranX, this.tranY, tranY);
		mAnimation.setDuration(dt);
		mAnimation.initialize(0, 0, 0, 0);
		mAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		this.tranX = tranX;
		this.tranY = tranY;
		return mAnimation;
	}

	public Animation moveToTran(long dt, int diffX, int diffY, Interpolator interpolator) {
		int startX = getTranX(), startY = getTranY();
		// Here tranX and tranY are the fields. setTran clamps the sum and leaves unchanged any
		// axis where the background fits.
		setTran(tranX + diffX, tranY + diffY);
		mAnimation = new TranslateAnimation(startX, getTranX(), startY, getTranY());
		mAnimation.setDuration(dt);
		mAnimation.initialize(0, 0, 0, 0);
		mAnimation.setInterpolator(interpolator);
		return mAnimation;
	}

	/**
	 * Clamps only the axes where the background is larger, to the range from screen minus
	 * background up to 0. With background 1000 and screen 480, -600 becomes -520 and 20 becomes 0.
	 */
	public void setTran(int tranX, int tranY) {
		if (screenW < getBackgroundWidth()) {
			if (-tranX > getBackgroundWidth() - screenW)
				this.tranX = -getBackgroundWidth() + screenW;
			else if (-tranX < 0)
				this.tranX = 0;
			else
				this.tranX = tranX;
		}
		if (screenH < getBackgroundHeight()) {
			if (-tranY > getBackgroundHeight() - screenH)
				this.tranY = -getBackgroundHeight() + screenH;
			else if (-tranY < 0)
				this.tranY = 0;
			else
				this.tranY = tranY;
		}
		matrix = null;
	}

	/**
	 * Translation after scrolling by avaliableSpace, clamped as in setTran; for example, tranX
	 * -100 with space 50 gives -150.
	 */
	public int getTranBoundX(int avaliableSpace) {
		if (avaliableSpace == 0)
			return this.tranX;
		if (screenW == getBackgroundWidth())
			return 0;
		if (screenW > getBackgroundWidth())
			return screenW - getBackgroundWidth() >> 1;
		if ((-avaliableSpace + this.tranX) >= 0)
			return 0;
		if (-getBackgroundWidth() > -avaliableSpace + this.tranX - screenW)
			return screenW - getBackgroundWidth();
		return this.tranX - avaliableSpace;
	}

	public int getTranBoundY(int avaliableSpace) {
		if (avaliableSpace == 0)
			return this.tranY;
		if (screenH == getBackgroundHeight())
			return 0;
		if (screenH > getBackgroundHeight())
			return screenH - getBackgroundHeight() >> 1;
		if ((-avaliableSpace + this.tranY) >= 0)
			return 0;
		if (-getBackgroundHeight() > -avaliableSpace + this.tranY - screenH)
			return screenH - getBackgroundHeight();
		return this.tranY - avaliableSpace;
	}

	public int getRX() {
		return this.roleX;
	}

	public int getRY() {
		return this.roleY;
	}

	private int getBackgroundWidth() {
		// Zoom scales sizes with truncation toward zero; the zoom == 1 test skips the float
		// product.
		return zoom == 1 ? backGroundW : (int) (backGroundW * zoom);
	}

	private int getBackgroundHeight() {
		return zoom == 1 ? backGroundH : (int) (backGroundH * zoom);
	}

	private int getRW() {
		return zoom == 1 ? roleW : (int) (roleW * zoom);
	}

	private int getRH() {
		return zoom == 1 ? roleH : (int) (roleH * zoom);
	}

	/**
	 * Visible rectangle in background coordinates: the negated translation as origin, with the
	 * screen size.
	 */
	public int[] getDrawArea() {
		return new int[] { -this.tranX, -this.tranY, screenW, screenH };
	}

	public void setZoom(final float zoom) {
		this.zoom = zoom;
	}

	/**
	 * The animation starts its timing on the first getTransformation call. While it runs, each
	 * call builds a new matrix. Once it ends, its final transformation is cached and the animation
	 * is dropped, so later calls reuse that matrix until setTran clears it.
	 */
	public Matrix getMatrix() {
		Matrix tempM;
		if (mAnimation != null) {
			tempM = new Matrix();
			if (mAnimation.getTransformation(	AnimationUtils.currentAnimationTimeMillis(), mTransformation)) {
				tempM.preConcat(mTransformation.getMatrix());
			} else {
				mAnimation.getTransformation(	AnimationUtils.currentAnimationTimeMillis(), mTransformation);
				tempM.preConcat(mTransformation.getMatrix());
				matrix = tempM;
				mAnimation = null;
			}
		} else {
			if (matrix == null) {
				matrix = new Matrix();
				matrix.setTranslate(this.tranX, this.tranY);
			}
			tempM = matrix;
		}
		return tempM;
	}
	
	public int getWidth(){
		return screenW;
	}
	
	public int getHeight(){
		return screenH;
	}
}
