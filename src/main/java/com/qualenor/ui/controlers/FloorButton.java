/*
 * A drawable that paints a rounded, filled rectangle with a 2-pixel outline ring and optional
 * white text, inside the box x,y to x2,y2. setY and setFloorString recompute the bottom and right
 * edges from the text metrics. setColorFilter and clearColorFilter tint the fill and also set a
 * click flag that callers read back.
 */
package com.qualenor.ui.controlers;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.qualenor.R;
import com.qualenor.data.Config;

/**
 * Rounded label drawn from x,y to x2,y2. x2 and y2 are right and bottom edges.
 */
public class FloorButton extends Drawable{
	private Paint paint=new Paint();
	private ShapeDrawable bg;
	private ShapeDrawable outline;
	private int x,y,x2,y2;
	private String floor;
	private boolean click;
	public FloorButton(String text,int x,int y,int x2,int y2) {
		floor=text;
		// Corner radius 6 on all four corners, given as x/y pairs.
		float[] outerR = new float[] { 6, 6, 6, 6, 6, 6, 6, 6 };
		// Inset of 2 on each side makes the outline a ring 2 pixels wide, drawn over the fill.
		RectF inset = new RectF(2, 2, 2, 2);

		bg = new ShapeDrawable(new RoundRectShape(outerR, null, null));
		bg.getPaint().setColor(Config.getInstance().getApplicationContext().getResources().getColor(R.color.HintBGColor));

		outline = new ShapeDrawable(new RoundRectShape(outerR, inset, new float[]{6, 6, 6, 6, 6, 6, 6, 6}));
		outline.getPaint().setColor(Config.getInstance().getApplicationContext().getResources().getColor(R.color.HintBGOutline));
		paint.setColor(Config.getInstance().getApplicationContext().getResources().getColor(R.color.white));
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(Config.getInstance().getApplicationContext().getResources().getInteger(R.style.StringSize_small));
		this.x=x;
		this.y=y;
		this.x2=x2;
		this.y2=y2;
	}
	public void setX(int x){
		this.x=x;
	}
	public void setY(int y){
		this.y=y;
		// Height is 10 plus the text size and line spacing when text is set, and only 10 without
		// text.
		y2=y+10+(floor==null?0:(Config.getInstance().getApplicationContext().getResources().getInteger(R.style.StringSize_small)+Config.getInstance().getApplicationContext().getResources().getInteger(R.style.String_lineS_small)));
	}
	public void setX2(int x2){
		this.x2=x2;
	}
	public void setFloorString(String text){
		floor=text;
		
		Rect rect=new Rect();
		paint.getTextBounds(floor, 0, floor.length(), rect);
		int width=rect.width();
		// Adds 30 to the text width so there are 15 pixels on each side, matching the x+15 text
		// start in draw.
		x2=x+30+width;
	}
	@Override
	public void draw(Canvas canvas) {
		
		bg.setBounds(x,y,x2,y2);
		bg.draw(canvas);
		outline.setBounds(x,y,x2,y2);
		outline.draw(canvas);
		if(floor!=null){
			// Fixed baseline offset from the top edge; it does not follow the text size.
			int dy=17;
			canvas.drawText(floor,x+15,y+dy,paint);
		}
	}

	@Override
	public int getOpacity() {
		
		return PixelFormat.UNKNOWN;
	}
	@Override
	public void setAlpha(int alpha) {
	

	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		// Only the fill is tinted; the outline keeps its color.
		bg.setColorFilter(cf);
		click=true;
	}
	public Rect getBound() {
		
		return new Rect(x,y,x2,y2);
	}
	@Override
	public void clearColorFilter()
	{
		// Drawable.clearColorFilter calls setColorFilter(null), which sets click to true, so
		// resetting click must come after the super call.
		super.clearColorFilter();
		click=false;
	}
	public boolean getClickState() {
		return click;
	}

}
