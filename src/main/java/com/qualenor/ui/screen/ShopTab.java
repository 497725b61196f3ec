/*
 * Hosts one shop in tabs: a details tab, a criticism list and, when the shop has a promotion, a
 * promotion tab. onCreate finds the shop in the loaded market data or in the favorites, then
 * builds one intent per tab and carries the shop id, the name, the market base URL and the map id
 * when present. order moves the tab requested by the caller to the front before the tabs are
 * added. An image selector under the tab bar is slid between tab centres on each tab change, with
 * previousTab recording where it started.
 */
package com.qualenor.ui.screen;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.data.database.market.MarketData;
import com.qualenor.data.database.market.Shop;
import com.qualenor.data.intoritem.FavoriteShop;
import com.qualenor.data.intoritem.MarketLabel;
import com.qualenor.data.intoritem.Type;
import com.qualenor.data.rss.RssItem;
import com.qualenor.ui.controlers.MyTabIndicator;
import com.qualenor.ui.controlers.OnDrawListener;

import java.util.ArrayList;

public class ShopTab extends TabActivity implements OnDrawListener,TitleBtnActivity 
{
	/**
	 * Tab positions before reordering, also passed to MyTabIndicator; PRO exists only when the
	 * shop has a promotion.
	 */
	public static final int DET=0;
	public static final int CRI=1;
	public static final int PRO=2;
	private Shop shop;
	private Intent shopDetail;
	private Intent criticismList;
	/**
	 * Index of the tab shown before the latest change, used as the selector animation's start
	 * point.
	 */
	private int previousTab;
	public	static final String SELECTEDMAP="selectedMap";
	public	static final String SELECTEDSHOP="selectedShop";
	public	static final String SELECTEDSHOPNAME="selectedShopName";
	public	static final String SELECTEDPRO="selectedPro";
	public	static final String PROTITLE="proTitle";
	public	static final String URL="url";
	public static final String SELECTEDTAB="selectedTab";


	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        try
        {
	        // If this lookup throws NullPointerException or finds nothing (another place is
	        // loaded), the shop is looked up in the favorites by a Shop built from the same id.
	        shop=MarketData.getInstance().getShop(getIntent().getStringExtra(SELECTEDSHOP));
        }
        catch(NullPointerException e)
        {
        }
        if(shop==null)
        {
        	int id=FavoriteShop.getInstance().indexOf(new Shop(getIntent().getStringExtra(SELECTEDSHOP)));
        	shop=FavoriteShop.getInstance().elementAt(id);
        }
        String mid=getIntent().getStringExtra(SELECTEDMAP);
        int selectTab=getIntent().getIntExtra(SELECTEDTAB, 0);
        criticismList=new Intent(this, CriticismList.class);
        // The map id is passed on only when the caller supplied one.
        if(mid!=null)
			criticismList.putExtra(SELECTEDMAP, mid);
		criticismList.putExtra(SELECTEDSHOP, shop.getId());
		// Shops whose type Type.isextensible accepts open ShopContent; all other shops open
		// TabShopDetail with their market's base URL.
		if(Type.isextensible(shop.getType()))
		{
			shopDetail = new Intent();
			shopDetail.putExtra(SELECTEDSHOP, shop.getId());
			shopDetail.putExtra(SELECTEDSHOPNAME, shop.getName());
			shopDetail.setClass(this, ShopContent.class);
		}
		else
		{
			shopDetail = new Intent();
			shopDetail.putExtra(SELECTEDSHOP, shop.getId());
			shopDetail.putExtra(URL, MarketLabel.getMarketLabel(shop.getId().substring(0, shop.getId().indexOf("_")).toLowerCase()).getHttp());	
			shopDetail.putExtra(SELECTEDSHOPNAME, shop.getName());
			if(mid!=null)
				shopDetail.putExtra(SELECTEDMAP, mid);
			shopDetail.setClass(this, TabShopDetail.class);
		}
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_main_table);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_main);
        ArrayList<TabSpec> array=new ArrayList<TabSpec>();
        final TabHost mTabHost = getTabHost();
		array.add(mTabHost.newTabSpec(getString(R.string.STR_SHOP_DETAIL))
				.setIndicator(new MyTabIndicator(this,getString(R.string.STR_SHOP_DETAIL),DET,R.drawable.icon_details,mTabHost,this))
				.setContent(shopDetail));
		array.add(mTabHost.newTabSpec(getString(R.string.STR_CUSTOMER_CRITICISM))
				.setIndicator(new MyTabIndicator(this,getString(R.string.STR_CUSTOMER_CRITICISM),CRI,R.drawable.icon_comment,mTabHost,this))
				.setContent(criticismList));
		// The promotion tab uses the promotion's cached image as its indicator and its menu string
		// as both the tab tag and the label.
		if(shop.getPro()!= null)	
		{
			Bitmap img=MarketLabel.getCacheImage().getCacheImage(shop.getPro().getLink(), null);
			Intent intent=new Intent();
			intent.putExtra(SELECTEDSHOP, shop.getId());
			RssItem pro=shop.getPro();
			intent.putExtra(SELECTEDPRO, pro.getDetail());
			intent.putExtra(PROTITLE, pro.getTitle());
			intent.putExtra(URL, MarketLabel.getMarketLabel(shop.getId().substring(0, shop.getId().indexOf("_")).toLowerCase()).getHttp());
			if(mid!=null)
				intent.putExtra(SELECTEDMAP, mid);
    		intent.setClass(this, TabPromotionDetail.class);
			array.add(mTabHost.newTabSpec(shop.getPro().getMenuString())
					.setIndicator(new MyTabIndicator(this,shop.getPro().getMenuString(),PRO,img,mTabHost,this))
					.setContent(intent));
		}
		// A requested tab index must exist in the list, so PRO is only valid when the promotion
		// tab was added.
		order(selectTab,array);
		for(TabSpec t:array)
			mTabHost.addTab(t);
		mTabHost.setOnTabChangedListener(new OnTabChangeListener()
		{
			public void onTabChanged(String tabId) 
			{
				Animation an;
				// Slides the selector from the centre of the previous tab to the centre of the
				// current one. With two tabs, each tab is width/2 wide and its centre is width/4
				// plus index times width/2, minus half the selector width. For example, with a
				// width of 480 and a selector width of 40, moving from tab 0 to tab 1 goes from
				// 100 to 340.
				if(mTabHost.getTabWidget().getChildCount()==2)
					an = new TranslateAnimation(
							(mTabHost.getTabWidget().getWidth()>>2)-(mTabHost.findViewById(R.id.ImageView_selector).getWidth()>>1)+previousTab*(mTabHost.getTabWidget().getWidth()>>1),
							(mTabHost.getTabWidget().getWidth()>>2)-(mTabHost.findViewById(R.id.ImageView_selector).getWidth()>>1)+mTabHost.getCurrentTab()*(mTabHost.getTabWidget().getWidth()>>1),
							0,
							0);
				else if(getTabHost().getTabWidget().getChildCount()==3)
					an = new TranslateAnimation(
							mTabHost.getTabWidget().getWidth()/6-(mTabHost.findViewById(R.id.ImageView_selector).getWidth()>>1)+previousTab*(mTabHost.getTabWidget().getWidth()/3),
							mTabHost.getTabWidget().getWidth()/6-(mTabHost.findViewById(R.id.ImageView_selector).getWidth()>>1)+mTabHost.getCurrentTab()*(mTabHost.getTabWidget().getWidth()/3),
							0,
							0);
				else
					an = new TranslateAnimation(
							(mTabHost.getTabWidget().getWidth()>>3)-(mTabHost.findViewById(R.id.ImageView_selector).getWidth()>>1)+previousTab*(mTabHost.getTabWidget().getWidth()>>2),
							(mTabHost.getTabWidget().getWidth()>>3)-(mTabHost.findViewById(R.id.ImageView_selector).getWidth()>>1)+mTabHost.getCurrentTab()*(mTabHost.getTabWidget().getWidth()>>2),
							0,
							0);	
				// setFillAfter keeps the selector at the new centre after the 500 ms slide,
				// instead of letting it snap back.
				an.setDuration(500);
				an.setInterpolator(new AccelerateDecelerateInterpolator());
				an.setFillAfter(true);
				mTabHost.findViewById(R.id.ImageView_selector).setAnimation(an);
				previousTab=mTabHost.getCurrentTab();
			}
		});
		// After order, position 0 holds the requested tab, so this shows it.
		mTabHost.setCurrentTab(0);
		((ImageView)findViewById(R.id.prev)).setImageResource(R.drawable.backicon);
		View v=findViewById(R.id.LinearLayout_pre);
		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});
    }
    /**
     * Moves the tab at prio to the front and keeps the rest in order: with prio CRI, [DET, CRI,
     * PRO] becomes [CRI, DET, PRO], while DET leaves the list unchanged.
     */
    public void order(int prio,ArrayList<TabSpec> array)
    {
    	if(prio==DET)
    		return;
    	else
    	{
    		TabSpec tabspec=array.get(prio);
    		array.remove(prio);
    		array.add(0, tabspec);
    	}
    }
	/**
	 * Gives TitleBtnActivity callers the title bar's next and previous containers from the custom
	 * title layout.
	 */
	public View getNextButton() 
	{
		return findViewById(R.id.LinearLayout_next);
	}
	public View getPrevButton() 
	{
		return findViewById(R.id.LinearLayout_pre);
	}
	public void setTitleString(String title) 
	{
		((TextView)findViewById(R.id.title)).setText(title);
	}
	/**
	 * Slides the selector from x = 0 to the centre of the first tab, using the same tab-centre
	 * formula as the tab-change listener for two, three or four tabs.
	 */
	public void onItemDraw(View v) {
		Animation an = null;
		if(getTabHost().getTabWidget().getChildCount()==2)
		 an = new TranslateAnimation(
				0,
				(getTabHost().getTabWidget().getWidth()>>2)-(getTabHost().findViewById(R.id.ImageView_selector).getWidth()>>1),
				0,
				0);
		else if(getTabHost().getTabWidget().getChildCount()==3)
			an = new TranslateAnimation(
					0,
					getTabHost().getTabWidget().getWidth()/6-(getTabHost().findViewById(R.id.ImageView_selector).getWidth()>>1),
					0,
					0);
		else if(getTabHost().getTabWidget().getChildCount()==4)
			an = new TranslateAnimation(
					0,
					(getTabHost().getTabWidget().getWidth()>>3)-(getTabHost().findViewById(R.id.ImageView_selector).getWidth()>>1),
					0,
					0);
			an.setDuration(500);
			an.setInterpolator(new AccelerateDecelerateInterpolator());
			an.setFillAfter(true);
		getTabHost().findViewById(R.id.ImageView_selector).setAnimation(an);		
	}

}
