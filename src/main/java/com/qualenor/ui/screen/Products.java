/*
 * Lists the market outline items from MarketData, each row showing a title and an image that loads
 * asynchronously. getView creates a CacheImageTempAsyn for the row's link, tags the row with it
 * and shows a loading view while no bitmap is available. The loader's completion callback posts
 * the loader to handler, which looks for the row still tagged with it and sets the bitmap. Tapping
 * a row stores the item in selectedItem and opens a dialog to show details in OutlineDetail or to
 * locate the shop through the parent MarketTab. Pausing stops pending downloads.
 */
package com.qualenor.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.qualenor.data.database.CacheImageTempAsyn;
import com.qualenor.data.database.market.MarketData;
import com.qualenor.data.rss.RssItem;
import com.qualenor.http.HttpEndListener;

public class Products extends ListActivity {

	private static final int MENU_ITEM_VIEW = 1;

	private LayoutInflater mInflater;

	private BaseAdapter mAdapter;

	/**
	 * Static, so a menu the platform rebuilds after the screen turns still has its item.
	 */
	private static RssItem selectedItem;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Finds the row only while it is still tagged with this loader. If the row has since
			// been recycled for another position, the lookup returns null and setImage skips it.
			View convertView = getListView().findViewWithTag(msg.obj);
			Bitmap im = ((CacheImageTempAsyn) msg.obj).getImage(null);
			if (im != null) {
				setImage(Products.this, convertView, im);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInflater = LayoutInflater.from(this);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setBackgroundResource(R.drawable.screenbg);
		mAdapter = new BaseAdapter() {

			public int getCount() {
				return MarketData.getInstance().getOutline().size();
			}

			public Object getItem(int position) {
				return MarketData.getInstance().getOutline().get(position);
			}

			public long getItemId(int position) {
				// Every item reports ID 0.
				return 0;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.component_list_item_img_text, null);
				}
				// Every getView call creates a new loader, even for a recycled row. Retagging
				// replaces the old loader, so a late callback for the previous position finds no
				// view.
				final CacheImageTempAsyn ci = new CacheImageTempAsyn(
						MarketData.getInstance().getOutline().get(
								position).getLink());
				ci.setHttpEnd(new HttpEndListener() {
					public void processed(boolean canceled) {
						// The callback may run off the UI thread, so the loader is passed to
						// handler, which touches views only on the UI thread.
						Message msg = new Message();
						msg.obj = ci;
						handler.sendMessage(msg);
					}
				});

				convertView.setTag(ci);
				setImage(Products.this, convertView, ci.getImage(null));

				TextView tv = (TextView) convertView.findViewById(R.id.text);
				tv.setText(MarketData.getInstance().getOutline().get(
						position).getTitle());

				final int pos = position;
				convertView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						selectedItem = MarketData.getInstance().getOutline()
								.get(pos);
						// showDialog caches a dialog per ID, and its title comes from selectedItem. Removing
						// it first forces onCreateDialog to rebuild it for the item just tapped.
						removeDialog(MENU_ITEM_VIEW);
						showDialog(MENU_ITEM_VIEW);
					}

				});
				return convertView;
			}
		};
		setListAdapter(mAdapter);
	}

	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == MENU_ITEM_VIEW) {
			String[] d_item = new String[] {
					getResources().getString(R.string.STR_DETAIL),
					getResources().getString(R.string.STR_LOCATE) };
			dialog = new AlertDialog.Builder(Products.this)

			.setTitle(selectedItem.getTitle()).setItems(d_item,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (((AlertDialog) dialog).getListView().getAdapter()
										.getItem(which).toString().equals(
												getResources().getString(
														R.string.STR_LOCATE))) {
								// Locating resolves the item's author to a shop, asks it via
								// getFar for an ID, and passes that ID to the parent MarketTab.
								String sid = MarketData.getInstance().getShop(
										selectedItem.getAuthor()).getFar(MarketData.getInstance());
								((MarketTab) getParent()).setPoint(sid);
							} else if (((AlertDialog) dialog).getListView().getAdapter()
									.getItem(which).toString().equals(
											getResources().getString(
													R.string.STR_DETAIL))) {
								Intent intent = new Intent();
								intent.putExtra("selectedShop", selectedItem.getAuthor());
								intent.putExtra("selectedPro", selectedItem.getDetail());
								intent.putExtra("proTitle", selectedItem.getTitle());
								intent.putExtra("httpAdd", MarketData.getInstance()
										.getHttpAdd());
								intent.setClass(Products.this,
										OutlineDetail.class);
								startActivity(intent);
							}
						}
					}).create();
			dialog.setCanceledOnTouchOutside(true);
		}
		return dialog;
	}
	
	/**
	 * A null bitmap swaps the image container for a new loading view at index 0, unless a
	 * progress view is already present. This requires view itself to be a LinearLayout. A bitmap
	 * replaces the container's children with a new ImageView.
	 */
	public void setImage(Context context, View view, Bitmap im) {
		if (im == null) {
			// Checking for the progress view first keeps repeated getView calls on the same row
			// from stacking several loading views.
			if (view.findViewById(R.id.progress_small) == null) {
				View ll = view.findViewById(R.id.LinearLayout_image);
				((LinearLayout) view).removeView(ll);
				((LinearLayout) view).addView(mInflater.inflate(R.layout.component_list_item_loading, null), 0);
			}
		} else {
			if (view != null) {
				LinearLayout ll = (LinearLayout) view
						.findViewById(R.id.LinearLayout_image);
				ll.removeAllViews();

				ImageView iv = new ImageView(context);
				iv.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				iv.setImageBitmap(im);
				ll.addView(iv);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Rows that had not finished loading request their image again the next time getView runs
		// for them.
		CacheImageTempAsyn.stopDownLoading();
	}
}
