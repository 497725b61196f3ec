/*
 * Wraps a ViewFlipper, set up or supplied at construction, with a full-size layout and a fixed
 * background. The caller fills it with views and embeds the view returned by getFlipper. showNext
 * and showPrevious each install a slide-left or slide-right animation pair before flipping, so
 * every flip animates in the direction of travel.
 */
package com.qualenor.ui.animate;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.qualenor.R;

public class NextBackAnim{
	private ViewFlipper mFlipper;
	public NextBackAnim(final Context c){
		this(c,new ViewFlipper(c));
					
	}
	public NextBackAnim(final Context c,ViewFlipper vf)
	{
		mFlipper=vf;
		mFlipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		// Applies only if automatic flipping is started on the flipper.
		mFlipper.setFlipInterval(2000);
		
		// Makes the first view added also play the in-animation when it appears.
		mFlipper.setAnimateFirstView(true);
		mFlipper.setBackgroundResource(R.drawable.screenbg);
	}
	public void addView(View v){
		mFlipper.addView(v);
	}
	public void removeAllViews(){
		mFlipper.removeAllViews();
	}
	public View getFlipper() {
		return mFlipper;
	}
	/**
	 * The animations must be set before showPrevious or showNext, because the flipper uses
	 * whichever pair is set at the moment it switches.
	 */
	private void toBack(){
		mFlipper.setInAnimation(AnimationUtils.loadAnimation(mFlipper.getContext(), R.anim.slide_right));
        mFlipper.setOutAnimation(AnimationUtils.loadAnimation(mFlipper.getContext(), R.anim.slide_right_out));
	}
	private void toNext(){
		mFlipper.setInAnimation(AnimationUtils.loadAnimation(mFlipper.getContext(), R.anim.slide_left));
        mFlipper.setOutAnimation(AnimationUtils.loadAnimation(mFlipper.getContext(), R.anim.slide_left_out));
	}
	public void showNext(){
		toNext();
		mFlipper.showNext();
	}
	public void showPrevious(){
		toBack();
		mFlipper.showPrevious();
	}
	public View getCurrentView(){
		return mFlipper.getCurrentView();
	}
}
