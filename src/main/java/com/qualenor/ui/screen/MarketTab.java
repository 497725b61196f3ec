/*
 * Hosts the tabs of one market: an outline tab only when the market has a non-empty outline, then
 * a map tab and a search tab, then a promotion tab only when a promotion exists, giving two to
 * four tabs. A selector image slides under the current tab, with offsets computed from the tab
 * widget's width and its tab count. setPoint puts a point id on the map tab's intent and switches
 * to that tab. Every tab change away from the map tab removes that id again.
 */
package com.qualenor.ui.screen;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.data.database.market.MarketData;
import com.qualenor.data.intoritem.MarketLabel;
import com.qualenor.ui.controlers.MyTabIndicator;
import com.qualenor.ui.controlers.OnDrawListener;

public class MarketTab extends TabActivity implements OnDrawListener,TitleBtnActivity {
	/**
	 * Both intents are kept as fields because the map tab reuses the same Intent object, which
	 * setPoint and the tab listener change by adding or removing the SETPOINT extra.
	 */
	private Intent shopfind,mapscreen;
	/**
	 * Index of the previously selected tab; the next slide animation starts from here. It starts
	 * at 0, matching the first tab shown.
	 */
	private int pselect;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shopfind=new Intent(this, ShopFind.class);
		this.mapscreen=new Intent(this, MapScreen.class);
		// The window feature must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    this.setContentView(R.layout.activity_main_table);
	    this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_main);

		final TabHost mTabHost = this.getTabHost();
		// When this outline tab exists, the map tab moves from index 0 to index 1; setPoint and
		// the tab listener repeat this same check to find the map tab.
		if (MarketData.getInstance().getOutline() != null &&
			!MarketData.getInstance().getOutline().isEmpty()){
			Intent intent = new Intent();
			intent.setClass(this, Products.class);
			mTabHost.addTab(mTabHost
					.newTabSpec(this.getString(R.string.STR_RECOMMANDED))
					.setIndicator(new MyTabIndicator(this,
							this.getString(R.string.STR_RECOMMANDED),
							0,
							R.drawable.icon_outline,
							mTabHost,
							this))
					.setContent(intent));
		}
		
		mTabHost.addTab(mTabHost
				.newTabSpec(this.getString(R.string.STR_MAP_SCREEN))
				.setIndicator(new MyTabIndicator(this,
						this.getString(R.string.STR_MAP_SCREEN),
						0,
						R.drawable.icon_guide,
						mTabHost,
						this))
				.setContent(mapscreen));
		mTabHost.addTab(mTabHost
				.newTabSpec(this.getString(R.string.STR_SET_SEARCH_CONDITION))
				.setIndicator(new MyTabIndicator(this,
						this.getString(R.string.STR_SET_SEARCH_CONDITION),
						1,
						R.drawable.icon_find,
						mTabHost))
				.setContent(shopfind));

		// The promotion tab's icon is the cached image for the promotion link, and its activity
		// receives the market, the promotion detail, the title and the server address as extras.
		if(MarketData.getInstance().getPro()!=null){
			Bitmap img=MarketLabel.getCacheImage().getCacheImage(MarketData.getInstance().getPro().getLink(), null);
			Intent intent = new Intent();
			intent.putExtra("selectedShop", MarketData.getInstance().getMarket());
			intent.putExtra("selectedPro", MarketData.getInstance().getPro().getDetail());
			intent.putExtra("proTitle", MarketData.getInstance().getPro().getTitle());
			intent.putExtra("url", MarketData.getInstance().getHttpAdd());
			intent.setClass(this, TabPromotionDetail.class);
			mTabHost.addTab(mTabHost
					.newTabSpec(this.getString(R.string.STR_MARKET_PRO))
					.setIndicator(new MyTabIndicator(this,
							this.getString(R.string.STR_MARKET_PRO),
							1,
							img,
							mTabHost))
					.setContent(intent));
		}

		mTabHost.setOnTabChangedListener(new OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId) {
				Animation an;
				// The selector is centred under a tab: each tab is W/n wide, its centre is at
				// W/(2n), and half the selector's width is subtracted. For example, with W=480,
				// two tabs and a 40-pixel selector, the offset is 120-20=100, so moving from tab 0
				// to tab 1 slides it from 100 to 100+240=340.
				if(mTabHost.getTabWidget().getChildCount()==2){
					an = new TranslateAnimation(
			        		((mTabHost.getTabWidget().getWidth()>>2) - (mTabHost.findViewById(R.id.ImageView_selector).getWidth()>>1)) + pselect * (mTabHost.getTabWidget().getWidth()>>1),
			        		((mTabHost.getTabWidget().getWidth()>>2) - (mTabHost.findViewById(R.id.ImageView_selector).getWidth()>>1)) + mTabHost.getCurrentTab() * (mTabHost.getTabWidget().getWidth()>>1),
			        		0,
			        		0);
				}else if(MarketTab.this.getTabHost().getTabWidget().getChildCount()==3){
					// With three tabs the centre is at W/6 and each step is W/3: for W=480 and a
					// 40-pixel selector, positions are 60, 220 and 380.
					an = new TranslateAnimation(
			        		(mTabHost.getTabWidget().getWidth()/6 - (mTabHost.findViewById(R.id.ImageView_selector).getWidth()>>1)) + pselect * (mTabHost.getTabWidget().getWidth()/3),
			        		(mTabHost.getTabWidget().getWidth()/6 - (mTabHost.findViewById(R.id.ImageView_selector).getWidth()>>1)) + mTabHost.getCurrentTab() * (mTabHost.getTabWidget().getWidth()/3),
			        		0,
			        		0);
				}else{
					an = new TranslateAnimation(
			        		((mTabHost.getTabWidget().getWidth()>>3) - (mTabHost.findViewById(R.id.ImageView_selector).getWidth()>>1)) + pselect * (mTabHost.getTabWidget().getWidth()>>2),
			        		((mTabHost.getTabWidget().getWidth()>>3) - (mTabHost.findViewById(R.id.ImageView_selector).getWidth()>>1)) + mTabHost.getCurrentTab() * (mTabHost.getTabWidget().getWidth()>>2),
			        		0,
			        		0);
				}
		        an.setDuration(500);
		        an.setInterpolator(new AccelerateDecelerateInterpolator());
		        // fillAfter leaves the selector at its end position once the animation finishes.
		        an.setFillAfter(true);
		        mTabHost.findViewById(R.id.ImageView_selector).setAnimation(an);
				// Updated only after the animation is built, so the next change starts from this
				// tab.
				pselect=mTabHost.getCurrentTab();
				getNextButton().setVisibility(View.INVISIBLE);
				getPrevButton().setVisibility(View.INVISIBLE);
				// Tab 0 is titled with the market name; other tabs use their tab id, which is
				// their label string.
				if(mTabHost.getCurrentTab()==0){
					((TextView)findViewById(R.id.title)).setText(MarketData.getInstance().getMarketName());
				}else{
					((TextView)findViewById(R.id.title)).setText(tabId);
				}
				// A point set by setPoint is removed once the current tab is not the map tab, at
				// index 1 with an outline tab and at index 0 without one.
				if (MarketData.getInstance().getOutline() != null &&
					!MarketData.getInstance().getOutline().isEmpty()){
					if(mTabHost.getCurrentTab()!=1){
	        			mapscreen.removeExtra(MapScreen.SETPOINT);
	        		}
				}else{
					if(mTabHost.getCurrentTab()!=0){
		    			mapscreen.removeExtra(MapScreen.SETPOINT);
		    		}
				}
			}});

		
		// The title is also set directly here, besides in the tab listener, so the market name
		// appears when the screen first opens.
		mTabHost.setCurrentTab(0);
	    ((TextView)findViewById(R.id.title)).setText(MarketData.getInstance().getMarketName());
	}

	@Override
	public View getNextButton() {
		return findViewById(R.id.LinearLayout_next);
	}

	@Override
	public View getPrevButton() {
		return findViewById(R.id.LinearLayout_pre);
	}

	@Override
	public void setTitleString(String title) {
		((TextView)findViewById(R.id.title)).setText(title);
	}
	
	/**
	 * The point id travels on the map tab's content intent; the switch then selects the map tab,
	 * at index 1 or 0 depending on the outline tab.
	 */
	public void setPoint(String sid){
    	this.mapscreen.putExtra(MapScreen.SETPOINT, sid);
		if (MarketData.getInstance().getOutline() != null &&
			!MarketData.getInstance().getOutline().isEmpty()){
			getTabHost().setCurrentTab(1);
		}else{
			getTabHost().setCurrentTab(0);
		}
    }
	
	@Override
	public void onItemDraw(View v) {
		// Slides the selector from the left edge to the centre of the first tab: for example, with
		// four tabs, W=480 and a 40-pixel selector, it moves from 0 to 60-20=40.
		Animation an = null;
		if(this.getTabHost().getTabWidget().getChildCount()==2){
			an = new TranslateAnimation(
	        		0,
	        		((getTabHost().getTabWidget().getWidth()>>2) - (getTabHost().findViewById(R.id.ImageView_selector).getWidth()>>1)),
	        		0,
	        		0);
		}else if(this.getTabHost().getTabWidget().getChildCount()==3){
			an = new TranslateAnimation(
	        		0,
	        		(getTabHost().getTabWidget().getWidth()/6 - (getTabHost().findViewById(R.id.ImageView_selector).getWidth()>>1)),
	        		0,
	        		0);
		}else if(this.getTabHost().getTabWidget().getChildCount()==4){
			an = new TranslateAnimation(
	        		0,
	        		((getTabHost().getTabWidget().getWidth()>>3) - (getTabHost().findViewById(R.id.ImageView_selector).getWidth()>>1)),
	        		0,
	        		0);
		}
        an.setDuration(500);
        an.setInterpolator(new AccelerateDecelerateInterpolator());
        an.setFillAfter(true);
        getTabHost().findViewById(R.id.ImageView_selector).setAnimation(an);
	}	

}
