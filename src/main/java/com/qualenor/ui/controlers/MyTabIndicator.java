/*
 * Builds a tab header view by inflating a label-and-icon layout straight into this LinearLayout;
 * the icon comes from either a resource ID or a Bitmap. The overloads that take an OnDrawListener
 * call the matching base constructor and then store the listener. onLayout calls that listener
 * after the first layout pass and then clears it.
 */
package com.qualenor.ui.controlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualenor.R;

public class MyTabIndicator extends LinearLayout {
	
	/**
	 * Pending one-shot callback. It is null once it has fired, or when none was given.
	 */
	private OnDrawListener drawListener = null;

    public MyTabIndicator(Context ctx, String strTabTitle, int iTabID, int imgID, final TabHost tabHost) {
        super(ctx); 
                
        // Top padding of 10 pixels, since View.setPadding takes pixel values.
        setPadding(0, 10, 0, 0);
        
        LayoutInflater mInflater = LayoutInflater.from(ctx);
        // Because the root is non-null, inflate attaches the layout to this view and returns this
        // view itself. The following setId therefore gives the indicator its ID.
        View tabIndicator = mInflater.inflate(R.layout.tab_indicator, this);
        
        tabIndicator.setId(iTabID);
        
        TextView tvTabLabel = (TextView) tabIndicator.findViewById(R.id.tab_label);
        tvTabLabel.setText(strTabTitle);
        
        ImageView tabIcon = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
        tabIcon.setImageResource(imgID);              
    }
    
    public MyTabIndicator(Context ctx, String strTabTitle, int iTabID, Bitmap imgBmp, final TabHost tabHost) {
        super(ctx);
        
        setPadding(0, 10, 0, 0);
        
        LayoutInflater mInflater = LayoutInflater.from(ctx);
        
        View tabIndicator = mInflater.inflate(R.layout.tab_indicator, this);
        
        tabIndicator.setId(iTabID);
        
        TextView tvTabLabel = (TextView) tabIndicator.findViewById(R.id.tab_label);
        tvTabLabel.setText(strTabTitle);
        
        ImageView tabIcon = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
        tabIcon.setImageBitmap(imgBmp);         
    }
    
    public MyTabIndicator(Context ctx, String strTabTitle, int iTabID, int imgID, final TabHost tabHost, OnDrawListener  listener){
    	this(ctx,strTabTitle,iTabID, imgID, tabHost);	
    	drawListener = listener;
	}
    
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    	//首次布局后通知一次监听器
    	if(null != drawListener){
    		// Runs after super.onLayout, so the listener sees children that are already
    		// positioned.
    		drawListener.onItemDraw(this);
    		// Cleared so that later layout passes do not notify again.
    		drawListener = null;
    	}
    }
    
    public MyTabIndicator(Context ctx, String strTabTitle, int iTabID, Bitmap imgBmp, final TabHost tabHost, OnDrawListener  listener) {
        this(ctx,strTabTitle,iTabID, imgBmp, tabHost);
        drawListener = listener;
    }
}
