/*
 * Lists the shops that MarketData returns for the shop id passed in the intent, one row per shop
 * with its name, its combined type and, for shops with a promotion, a cached icon that opens
 * PromotionDetail. Tapping a row's text stores that shop in selectedShop and opens a menu dialog
 * whose labels are built from it, and a tap on a label is matched by its text to start a ShopTab
 * tab, an SMS, or a favorite confirmation. The activity must run inside a ShopTab parent. When a
 * queued HTTP job reports back through processed, the handler makes the list redraw.
 */
package com.qualenor.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.data.database.market.MarketData;
import com.qualenor.data.database.market.Shop;
import com.qualenor.data.intoritem.FavoriteShop;
import com.qualenor.data.intoritem.Type;
import com.qualenor.data.rss.RssItem;
import com.qualenor.http.HttpEndListener;

import java.util.ArrayList;

public class ShopContent extends ListActivity implements HttpEndListener{
	private static final int ITEMMENU = 1;
	/**
	 * Built when the activity object is created, so it posts to that thread's looper, and
	 * notifyDataSetChanged from processed runs there and not on the caller's thread.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			((BaseAdapter)getListAdapter()).notifyDataSetChanged();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry a "selectedShop" extra. selectedShop starts as that shop, and the list shows
		// the shops returned for its id.
		String sid = this.getIntent().getExtras().getString("selectedShop");
		// getShop must find sid, since getId is called on the result right after it.
		selectedShop = MarketData.getInstance().getShop(sid);
		ArrayList<Shop> shops = MarketData.getInstance().getShops(selectedShop.getId());
		SvAdapter adapter = new SvAdapter(this, shops);
		setListAdapter(adapter);
		// The background resource goes on the ListView itself, so it shows behind every row.
		this.getListView().setBackgroundResource(R.drawable.screenbg);
	}

	public void onResume()
	{
		super.onResume();
		// The title and the hidden next button belong to the ShopTab parent, and they are reset on
		// each resume because other tabs of that parent may change them.
		String name = getIntent().getExtras().getString("selectedShopName");
		((ShopTab)this.getParent()).setTitleString(getString(R.string.STR_SHOP_DETAIL)+'-'+name);
		((ShopTab)this.getParent()).getNextButton().setVisibility(View.INVISIBLE);
		
	}
	
	private class SvAdapter extends BaseAdapter
	{
		/**
		 * The adapter keeps this same list and does not copy it, so changes to the list appear on
		 * the next notifyDataSetChanged.
		 */
		private ArrayList<Shop> shops;
		private LayoutInflater inflater;
		public SvAdapter( Context context, ArrayList<Shop> shop)
		{
			shops = shop;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return shops.size();
		}

		@Override
		public Object getItem(int position) {
			return shops.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the shop's hashCode widened to a long, not the position.
			return shops.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
	        {
				// The inflated row is reused for later positions, so every branch below must set
				// or clear each field it touches.
				convertView = inflater.inflate(R.layout.component_list_item_icon_2line_text, null);
	        } 
        	// It is final because both click listeners capture this row's shop.
        	final  Shop shop =  shops.get(position);
			TextView tv = (TextView)convertView.findViewById(R.id.text);
			tv.setText(shop.getName());
			TextView typeView = (TextView)convertView.findViewById(R.id.text_type);
			typeView.setText(Type.combineType(shop.getType()));
			// Only rows with a promotion get the image click target and cached icon. Other rows
			// have that area cleared, as the view may be recycled from a row with a promotion.
			if(shop.getPro()!=null){
				LinearLayout ll = (LinearLayout)convertView.findViewById(R.id.LinearLayout_image);
				ll.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.putExtra("selectedShop", shop.getId());
						intent.putExtra("selectedPro", shop.getPro().getDetail());
						intent.putExtra("proTitle", shop.getPro().getTitle());
						intent.putExtra("httpAdd", MarketData.getInstance().getHttpAdd());
						intent.setClass(ShopContent.this, PromotionDetail.class);
						startActivity(intent);
					}
				});
				// The icon is looked up in MarketData's image cache by the promotion link; when
				// the cache returns null, the icon is left as it was.
				Bitmap img = MarketData.getInstance().getCacheImage().getCacheImage(shop.getPro().getLink(),ShopContent.this);
				if(img!=null){
					ImageView iv = (ImageView)convertView.findViewById(R.id.icon);
					iv.setImageBitmap(img);
				}
			}
			else{
				convertView.findViewById(R.id.LinearLayout_image).setOnClickListener(null);
				((ImageView)convertView.findViewById(R.id.icon)).setImageDrawable(null);
			}
			// The row view keeps its current shop as its tag.
			convertView.setTag(shop);
			LinearLayout ll = (LinearLayout)convertView.findViewById(R.id.LinearLayout_text);
			ll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// selectedShop is overwritten with the tapped row's shop before the menu opens.
					// removeDialog drops the cached dialog so onCreateDialog rebuilds its labels
					// for this shop.
					selectedShop = shop;
					removeDialog(ITEMMENU);
					showDialog(ITEMMENU);
				}
			});
			return convertView;
		}
		
	}
	private Shop selectedShop;
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// A shop with a promotion gets five labels with the promotion label first; a shop without
		// one gets four, so each later label sits one place earlier.
		if(id==ITEMMENU){
			String[] items ;
			if(selectedShop.getPro()!=null){
				items = new String[5];
				items[0] = getResources().getString(R.string.STR_PROMOTION_DETAIL);
				items[1] =  getResources().getString(R.string.STR_CUSTOMER_CRITICISM);
				items[2] =  getResources().getString(R.string.STR_CONTECT_FRIEND);
				// The label reads shop detail when Type.isextensible accepts the shop's type, and
				// market detail when it does not; both labels lead to the same detail tab.
				items[3] =   Type.isextensible(selectedShop.getType())?getResources().getString(R.string.STR_SHOP_DETAIL):getResources().getString(R.string.STR_MARKET_DETAIL);
				// The label is add or remove depending on whether FavoriteShop already holds the
				// id. Because the dialog is rebuilt on each open, it shows the state at the moment
				// of the tap.
				items[4] =  FavoriteShop.contains(selectedShop.getId())?getString(R.string.STR_REMOVEFAVORITE):getString(R.string.STR_ADDTOFAVORITE);
			}
			else{
				items = new String[4];
				items[0] =  getResources().getString(R.string.STR_CUSTOMER_CRITICISM);
				items[1] =  getResources().getString(R.string.STR_CONTECT_FRIEND);
				items[2] =   Type.isextensible(selectedShop.getType())?getResources().getString(R.string.STR_SHOP_DETAIL):getResources().getString(R.string.STR_MARKET_DETAIL);
				items[3] =  FavoriteShop.contains(selectedShop.getId())?getString(R.string.STR_REMOVEFAVORITE):getString(R.string.STR_ADDTOFAVORITE);
			}
			// The title comes from selectedShop as it stands when the dialog is built.
			dialog = new AlertDialog.Builder(ShopContent.this)
								.setTitle(selectedShop.getName())
								.setItems(items, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										
										// The item order shifts when a promotion is present, so
										// the choice is matched by label text instead of by index.
										if(((AlertDialog)dialog).getListView().getAdapter().getItem(which).toString().equals(getResources().getString(R.string.STR_CUSTOMER_CRITICISM))){
											Intent intent = new Intent();
											intent.putExtra("selectedShop", selectedShop.getId());
											// Customer criticism opens ShopTab on its CRI tab for
											// this shop.
											intent.putExtra("selectedTab", ShopTab.CRI);
											intent.setClass(ShopContent.this, ShopTab.class);
					                		ShopContent.this.startActivity(intent);
										}
										else if(((AlertDialog)dialog).getListView().getAdapter().getItem(which).toString().equals(getResources().getString(R.string.STR_CONTECT_FRIEND))){
											Intent sendIntent = new Intent(Intent.ACTION_VIEW);
											// The SMS body gives the market name, the shop name
											// and the part of the id after the first '_'. For
											// example, "12_345" gives "345"; with no '_', indexOf
											// returns -1, so the whole id is used.
											sendIntent.putExtra("sms_body",getString(R.string.STR_IMIN)+MarketData.getInstance().getMarketName()+" "+selectedShop.getName()+"("+selectedShop.getId().substring(selectedShop.getId().indexOf('_')+1)+")"+getString(R.string.STR_IMINSUFFIX));
											// The vnd.android-dir/mms-sms type with ACTION_VIEW
											// asks the platform's messaging screen to open with
											// sms_body prefilled.
											sendIntent.setType("vnd.android-dir/mms-sms");
											ShopContent.this.startActivity(sendIntent);
										}
										else if(((AlertDialog)dialog).getListView().getAdapter().getItem(which).toString().equals(getResources().getString(R.string.STR_SHOP_DETAIL))||((AlertDialog)dialog).getListView().getAdapter().getItem(which).toString().equals(getResources().getString(R.string.STR_MARKET_DETAIL))){
											Intent intent = new Intent();
											intent.putExtra("selectedShop", selectedShop.getId());
											intent.putExtra("selectedTab", ShopTab.DET);
				                			intent.setClass(ShopContent.this, ShopTab.class);
				                			ShopContent.this.startActivity(intent);
										}
										else if(((AlertDialog)dialog).getListView().getAdapter().getItem(which).toString().equals(getResources().getString(R.string.STR_PROMOTION_DETAIL))){
											Intent intent = new Intent();
				                			intent.putExtra("selectedShop", selectedShop.getId());
				                			RssItem pro = selectedShop.getPro();
											intent.putExtra("selectedPro", pro.getDetail());
											intent.putExtra("proTitle", pro.getTitle());
											// This path passes the server address under "url" with
											// the PRO tab of ShopTab, while the row's image click
											// passes it under "httpAdd" to PromotionDetail.
											intent.putExtra("url", MarketData.getInstance().getHttpAdd());
											intent.putExtra("selectedTab", ShopTab.PRO);
				                			intent.setClass(ShopContent.this, ShopTab.class);
				                			ShopContent.this.startActivity(intent);
										}
										else if(((AlertDialog)dialog).getListView().getAdapter().getItem(which).toString().equals(getResources().getString(R.string.STR_ADDTOFAVORITE))){
											// Adding needs a second confirmation dialog; Cancel
											// has no listener and only closes it.
											new AlertDialog.Builder(ShopContent.this)
									        .setIcon(R.drawable.alert_dialog_icon)
									        .setMessage(getString(R.string.STR_ADD_FAV_PREFIX)+selectedShop.getName()+getString(R.string.STR_ADD_FAV_SUFFIX))
									        .setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() {
									            public void onClick(DialogInterface dialog, int whichButton) {
									            	// This reads the field selectedShop when OK is pressed, not
									            	// when the confirmation was opened.
									            	FavoriteShop.add(selectedShop);
									            }
									        })
									        .setNegativeButton(R.string.STR_CANCEL, null)
									        .show();
										}
										else if(((AlertDialog)dialog).getListView().getAdapter().getItem(which).toString().equals(getResources().getString(R.string.STR_REMOVEFAVORITE))){
											new AlertDialog.Builder(ShopContent.this)
									        .setIcon(R.drawable.alert_dialog_icon)
									        .setMessage(getString(R.string.STR_DEL_FAV_PREFIX)+selectedShop.getName()+getString(R.string.STR_DEL_FAV_SUFFIX))
									        .setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() {
									            public void onClick(DialogInterface dialog, int whichButton) {
									            	// As with adding, the shop removed is whatever
									            	// selectedShop holds when OK is pressed.
									            	FavoriteShop.remove(selectedShop);
									            }
									        })
									        .setNegativeButton(R.string.STR_CANCEL, null)
									        .show();
										}
									}
								}).create();
		}
		// Any id other than ITEMMENU returns null.
		return dialog;
	}

	public void processed(boolean canceled) {
		// The canceled flag is ignored, and every finished job triggers the same redraw.
		handler.sendEmptyMessage(0);
	}
}
