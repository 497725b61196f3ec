/*
 * Shows an expandable list with three groups (reviewed places, favorite shops and all markets)
 * whose rows are read live from the MarketLabel, ReviewMarkets and FavoriteShop singletons each
 * time the list asks for them. The adapter works out which group a position belongs to by
 * comparing its title with the localized resource strings, so each title serves both as header
 * text and as the key for its data source. Refreshes go through updateHandler, which is triggered
 * on resume and by the HTTP completion callback. Row taps and menus lead to DownLoadMap,
 * PromotionDetail, ShopDetail, ShopTab or the parent MainTable, and Back asks for confirmation
 * before closing the connection queue and finishing.
 */
package com.qualenor.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.data.database.market.ReviewMarkets;
import com.qualenor.data.database.market.Shop;
import com.qualenor.data.intoritem.FavoriteShop;
import com.qualenor.data.intoritem.MarketLabel;
import com.qualenor.data.intoritem.Type;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.HttpEndListener;

/**
 * Runs inside a MainTable host: onResume and the locate action cast getParent() to MainTable, so
 * starting it under any other parent throws ClassCastException.
 */
public class PlaceList extends ExpandableListActivity implements HttpEndListener {

	/**
	 * Dialog ID shared by showDialog in onKeyDown and onCreateDialog.
	 */
	private static final int EXIT = 0;

	/**
	 * Held as the interface type, so updateHandler casts it back to BaseExpandableListAdapter to
	 * call notifyDataSetChanged.
	 */
	private ExpandableListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new MyExpandableListAdapter();
		// A transparent cache hint lets the screenbg background show through while the list
		// scrolls, instead of a solid fill.
		getExpandableListView().setCacheColorHint(Color.TRANSPARENT);
		setListAdapter(mAdapter);
		// Removes the stock expand arrow; getGroupView draws its own expanded or collapsed icon
		// instead.
		getExpandableListView().setGroupIndicator(null);
		getExpandableListView().setBackgroundResource(R.drawable.screenbg);
	}

	/**
	 * Only EXIT builds a dialog and any other ID returns null. The positive button closes the
	 * shared ConnectQueue before finishing, and the negative button only dismisses.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == EXIT) {
			dialog = new AlertDialog.Builder(PlaceList.this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(R.string.STR_EXIT)
					.setMessage(getString(R.string.STR_EXIT_QES))
					.setPositiveButton(R.string.STR_OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									ConnectQueue.getInstance().close();
									onDestroy();
									finish();
								}
							}).setNegativeButton(R.string.STR_CANCEL, null)
					.create();
		}
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainTable) getParent()).getPrevButton().setVisibility(View.INVISIBLE);
		((MainTable) getParent()).getNextButton().setVisibility(View.INVISIBLE);
		// Posting a refresh on every resume makes counts and rows pick up changes made to the
		// singletons while this screen was paused, such as favorites added elsewhere.
		updateHandler.sendEmptyMessage(0);
	}

	/**
	 * Created while the activity is constructed, so it handles messages on the UI thread. Every
	 * message triggers a full refresh whatever its what or obj, and the list then asks
	 * getChildrenCount and getChildView again.
	 */
	Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			((BaseExpandableListAdapter) mAdapter).notifyDataSetChanged();
		}
	};

	/**
	 * The HTTP completion callback can arrive from a worker thread, so it only posts to updateHandler. The
	 * list refreshes whether or not the request was canceled.
	 */
	public void processed(boolean canceled) {
		updateHandler.sendEmptyMessage(0);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is consumed and opens the exit confirmation instead of leaving straight away; other
		// keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(EXIT);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Stores no children of its own: every count, child and row is read from the singleton that
	 * matches the group at the moment the list asks.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;
		/**
		 * Array order fixes group positions: 0 is review, 1 is favorites, 2 is all markets. The
		 * titles are also the keys that every other method compares against.
		 */
		private String[] groups = { getResources().getString(R.string.STR_REVIEW),
				getResources().getString(R.string.STR_FAVORITES),
				getResources().getString(R.string.STR_ALL_MARKET) };

		public MyExpandableListAdapter() {
			mInflater = LayoutInflater.from(PlaceList.this);
		}

		/**
		 * The type of the result depends on the group: all markets and favorites yield a name
		 * String, while review yields the MarketLabel found for the review item, which may be
		 * null. An unknown title also yields null.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			return groups[groupPosition]
					.equals(getString(R.string.STR_ALL_MARKET)) ? MarketLabel
					.getInstance().elementAt(childPosition).getName()
					: groups[groupPosition]
							.equals(getString(R.string.STR_REVIEW)) ? MarketLabel
							.getMarketLabel(ReviewMarkets.getInstance()
									.getItems().get(childPosition))
							: groups[groupPosition]
									.equals(getString(R.string.STR_FAVORITES)) ? FavoriteShop
									.getInstance().elementAt(childPosition)
									.getName()
									: null;

		}

		public long getChildId(int groupPosition, int childPosition) {
			// The child position doubles as the ID, so the same ID refers to whatever row sits at
			// that index.
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			// A title that matches none of the three strings leaves the count at 0.
			int result = 0;
			if (groups[groupPosition].equals(getResources().getString(
					R.string.STR_ALL_MARKET))) {
				result = MarketLabel.getInstance().size();
			} else if (groups[groupPosition].equals(getResources().getString(
					R.string.STR_REVIEW))) {
				result = ReviewMarkets.getInstance().getItems().size();
			} else if (groups[groupPosition]
					.equals(getString(R.string.STR_FAVORITES))) {
				result = FavoriteShop.getInstance().size();
			}
			return result;
		}

		/**
		 * Used only for group headers. Inflating with no parent drops the root's XML layout
		 * params, so list LayoutParams are set explicitly.
		 */
		public View getGenericView(ViewGroup parent) {
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			View view = mInflater.inflate(R.layout.component_list_item_expand,
					null);
			view.setLayoutParams(lp);
			return view;
		}

		/**
		 * Market and review rows reuse convertView, unless it is a favorite's row, whose name
		 * keeps the favorite's click listener. Favorites rows always inflate a new view. A
		 * review entry whose place is no longer listed gets a new, empty row.
		 */
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View view = null;
			if (groups[groupPosition].equals(getResources().getString(
					R.string.STR_ALL_MARKET))
					|| groups[groupPosition].equals(getResources().getString(
							R.string.STR_REVIEW))) {

				MarketLabel holder = null;

				// A recycled view tagged with a Shop comes from the favorites branch and is
				// replaced. The 36px left padding indents the child text under its group header.
				if (convertView == null || convertView.getTag() instanceof Shop) {
					convertView = mInflater.inflate(
							R.layout.component_list_item_icon_text, null);
					convertView.findViewById(R.id.text).setPadding(36, 13, 3,
							13);
				}
				if (groups[groupPosition].equals(getResources().getString(
						R.string.STR_ALL_MARKET))) {
					holder = MarketLabel.getInstance()
							.elementAt(childPosition);
				} else if (groups[groupPosition].equals(getResources()
						.getString(R.string.STR_REVIEW))) {
					holder = MarketLabel.getMarketLabel(ReviewMarkets
							.getInstance().getItems().get(childPosition));
				}
				if (holder != null) {
					// A final copy lets the anonymous listeners below capture the label for this
					// row.
					final MarketLabel selected = holder;
					TextView tv = (TextView) convertView.findViewById(R.id.text);
					tv.setText(holder.getName());

					// Both branches set a style because a recycled row keeps the previous row's
					// appearance. A label whose map or shop version is 0 gets the secondary style.
					if (holder.getMapVer() == 0 || holder.getShopVer() == 0) {
						tv.setTextAppearance(PlaceList.this,
								R.style.secondListItemText);
					} else {
						tv.setTextAppearance(PlaceList.this,
								R.style.ListItemText);
					}

					// The image area opens PromotionDetail only when the place has a promotion.
					// Its bitmap comes from the shared image cache keyed by the promotion link,
					// and a null result leaves whatever icon the view already shows.
					if (holder.getPro() != null) {
						LinearLayout ll = (LinearLayout) convertView
								.findViewById(R.id.LinearLayout_image);
						ll.setOnClickListener(new View.OnClickListener() {

							public void onClick(View view) {
								Intent intent = new Intent();
								intent.putExtra("selectedShop", selected
										.getID());
								intent.putExtra("selectedPro", selected.getPro()
										.getDetail());
								intent.putExtra("proTitle", selected.getPro()
										.getTitle());
								intent.putExtra("httpAdd", selected.getHttp());
								intent.setClass(PlaceList.this,
										PromotionDetail.class);
								startActivity(intent);
							}

						});
						Bitmap im = MarketLabel.getCacheImage().getCacheImage(
								holder.getPro().getLink(), PlaceList.this);
						if (im != null) {
							ImageView iv = (ImageView) convertView
									.findViewById(R.id.icon);
							iv.setImageBitmap(im);
						}
					} else {
						// Clearing the icon stops a recycled row from showing another place's
						// promotion image.
						ImageView iv = (ImageView) convertView
								.findViewById(R.id.icon);
						iv.setImageBitmap(null);
					}

					tv.setPadding(36, 13, 3, 13);

					LinearLayout ll = (LinearLayout) convertView
							.findViewById(R.id.LinearLayout_text);
					// A short tap on the name goes straight to DownLoadMap with the label's ID,
					// the same destination as the menu's enter item.
					ll.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("selectedML", selected.getID());
							intent.setClass(PlaceList.this, DownLoadMap.class);
							startActivity(intent);
						}

					});
					// A long press offers locate, enter and place detail. The chosen entry is
					// matched by its text against the resource strings, not by index.
					ll.setOnLongClickListener(new View.OnLongClickListener() {

						public boolean onLongClick(View view) {
							String[] d_item = new String[] {
									getString(R.string.STR_LOCATE),
									getString(R.string.STR_ENTEN),
									getString(R.string.STR_PLACEDETAIL) };
							Dialog dialog = new AlertDialog.Builder(
									PlaceList.this)

							.setTitle(selected.getName()).setItems(d_item,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (((AlertDialog) dialog)
													.getListView()
													.getAdapter()
													.getItem(which).toString()
													.equals(
															getString(R.string.STR_LOCATE))) {
												// Locating needs the label's "lx" attribute. If it
												// is missing, an alert explains that the place
												// cannot be located; otherwise the parent MainTable
												// is pointed at the label's ID.
												String s = selected
														.getAtt("lx");
												if (s == null) {
													new AlertDialog.Builder(
															PlaceList.this)
															.setIcon(
																	R.drawable.alert_dialog_icon)
															.setTitle(
																	R.string.STR_CANNOT_LOACTE)
															.setMessage(
																	getString(R.string.STR_CANNOT_LOACTE_DES))
															.setNegativeButton(
																	R.string.STR_CANCEL,
																	null)
															.show();
												} else {
													((MainTable) getParent())
															.setPoint(selected
																	.getID());
												}
											} else if (((AlertDialog) dialog)
													.getListView()
													.getAdapter()
													.getItem(which).toString()
													.equals(
															getString(R.string.STR_ENTEN))) {
												Intent intent = new Intent();
												intent.putExtra("selectedML",
														selected.getID());
												intent.setClass(PlaceList.this,
														DownLoadMap.class);
												startActivity(intent);
											} else if (((AlertDialog) dialog)
													.getListView()
													.getAdapter()
													.getItem(which).toString()
													.equals(
															getString(R.string.STR_PLACEDETAIL))) {
												Intent intent = new Intent(
														PlaceList.this,
														ShopDetail.class);
												intent.putExtra("selectedShop",
														selected.getID());
												intent.putExtra("url",
														"http://www.shopguide.example");
												intent
														.putExtra(
																"selectedShopName",
																selected
																		.getName());
												startActivity(intent);
											}
										}
									}).create();
							dialog.setCanceledOnTouchOutside(true);
							dialog.show();
							return true;
						}

					});
					// Tagging with the MarketLabel lets the reuse check above keep this view the
					// next time it is recycled for a market or review row.
					convertView.setTag(holder);
					view = convertView;
				} else {
					// When the review item has no matching label, the row is blank and has no
					// listeners.
					view = mInflater.inflate(R.layout.component_list_item_icon_text, null);
				}
			} else if (groups[groupPosition].equals(getString(R.string.STR_FAVORITES))) {
				// Favorites rows never reuse convertView, so each row starts without any listeners
				// or icon left over from another row.
				convertView = mInflater.inflate(
						R.layout.component_list_item_icon_text, null);

				// childPosition comes from the favorites group, whose count is
				// FavoriteShop.size(), so the index stays within the list.
				final Shop holder = FavoriteShop.getInstance().get(
						childPosition);
				TextView tv = (TextView) convertView.findViewById(R.id.text);
				tv.setText(holder.getName());
				tv.setPadding(36, 13, 3, 13);

				if (holder.getPro() != null) {
					LinearLayout ll = (LinearLayout) convertView
							.findViewById(R.id.LinearLayout_image);
					ll.setOnClickListener(new View.OnClickListener() {

						public void onClick(View view) {
							Intent intent = new Intent();
							intent.putExtra("selectedShop", holder.getId());
							intent.putExtra("selectedPro", holder.getPro()
									.getDetail());
							intent.putExtra("proTitle", holder.getPro()
									.getTitle());
							intent.putExtra("selectedTab", ShopTab.PRO);
							intent.setClass(PlaceList.this, ShopTab.class);
							startActivity(intent);
						}

					});
					Bitmap im = MarketLabel.getCacheImage().getCacheImage(
							holder.getPro().getLink(), PlaceList.this);
					if (im != null) {
						ImageView iv = (ImageView) convertView
								.findViewById(R.id.icon);
						iv.setImageBitmap(im);
					}
				}
				convertView.setTag(holder);
				view = convertView;
				// A tap on the name opens a four-item menu. Its third label is the shop-detail or
				// market-detail string, depending on Type.isextensible for the shop's type.
				tv.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						String[] d_item = new String[4];

						d_item[0] = getResources().getString(
								(R.string.STR_CUSTOMER_CRITICISM));
						d_item[1] = getResources().getString(
								(R.string.STR_CONTECT_FRIEND));
						d_item[2] = Type.isextensible(holder.getType()) ? getResources()
								.getString(R.string.STR_SHOP_DETAIL)
								: getResources().getString(
										R.string.STR_MARKET_DETAIL);
						d_item[3] = getString(R.string.STR_REMOVEFAVORITE);

						Dialog dialog = new AlertDialog.Builder(PlaceList.this)

						.setTitle(holder.getName()).setItems(d_item,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (((AlertDialog) dialog)
												.getListView().getAdapter()
												.getItem(which).toString()
												.equals(
														getResources()
																.getString(
																		R.string.STR_CUSTOMER_CRITICISM))) {
											Intent intent = new Intent();
											intent.putExtra("selectedShop",
													holder.getId());
											intent.putExtra("selectedTab", ShopTab.CRI);
											intent.setClass(PlaceList.this,
													ShopTab.class);
											startActivity(intent);
										} else if (((AlertDialog) dialog)
												.getListView().getAdapter()
												.getItem(which).toString()
												.equals(
														getResources()
																.getString(
																		R.string.STR_CONTECT_FRIEND))) {
											Intent sendIntent = new Intent(
													Intent.ACTION_VIEW);
											// The SMS text is built from the shop ID and name. For
											// ID "ABC_12" and name "Tea House (2F)", the part
											// before the first '_' is lowercased to "abc" and used
											// to look up a market label whose name comes first,
											// then " Tea House " and "(12)", with the prefix and
											// suffix strings around it. An ID with no '_' or a
											// name with no '(' makes substring throw
											// StringIndexOutOfBoundsException.
											sendIntent
													.putExtra(
															"sms_body",
															getString(R.string.STR_IMIN)
																	+ MarketLabel
																			.getMarketLabel(
																					holder.getId()
																							.substring(0, holder.getId().indexOf('_'))
																							.toLowerCase())
																			.getName()
																	+ " "
																	+ holder.getName().substring(0, holder.getName().lastIndexOf('('))
																	+ "("
																	+ holder
																			.getId()
																			.substring(
																					holder
																							.getId()
																							.indexOf(
																									'_') + 1)
																	+ ")"
																	+ getString(R.string.STR_IMINSUFFIX));
											// ACTION_VIEW with this MIME type opens the messaging
											// app's compose screen with sms_body already filled
											// in.
											sendIntent
													.setType("vnd.android-dir/mms-sms");
											startActivity(sendIntent);
										} else if (((AlertDialog) dialog)
												.getListView().getAdapter()
												.getItem(which).toString()
												.equals(
														getResources()
																.getString(
																		R.string.STR_SHOP_DETAIL))
												|| ((AlertDialog) dialog)
												.getListView().getAdapter()
												.getItem(which).toString()
												.equals(
														getResources()
																.getString(
																		R.string.STR_MARKET_DETAIL))) {
											// Either outcome opens ShopTab on its DET tab with the
											// shop's ID and name.
											if(Type.isextensible(holder.getType())){
												Intent intent = new Intent();
												intent.putExtra("selectedShop",
														holder.getId());
												intent
														.putExtra(
																"selectedShopName",
																holder.getName());
												intent.putExtra("selectedTab", ShopTab.DET);
												intent.setClass(PlaceList.this,
														ShopTab.class);
												startActivity(intent);
											}else{
												Intent intent = new Intent();
												intent.putExtra("selectedShop",
														holder.getId());
												intent
														.putExtra(
																"selectedShopName",
																holder.getName());
												intent.putExtra("selectedTab", ShopTab.DET);
												intent.setClass(PlaceList.this,
														ShopTab.class);
												startActivity(intent);
											}
										} else if (((AlertDialog) dialog)
												.getListView().getAdapter()
												.getItem(which).toString()
												.equals(
														getResources()
																.getString(
																		R.string.STR_REMOVEFAVORITE))) {
											// Removal is confirmed in a second dialog whose
											// message wraps the shop name in the prefix and suffix
											// strings.
											new AlertDialog.Builder(
													PlaceList.this)
													.setIcon(
															R.drawable.alert_dialog_icon)
													.setMessage(
															getString(
																	R.string.STR_DEL_FAV_PREFIX)
																	+ holder
																			.getName()
																	+ getString(R.string.STR_DEL_FAV_SUFFIX))
													.setPositiveButton(
															R.string.STR_OK,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// Removal goes through FavoriteShop itself, then the
																	// list is notified so the row goes at once.
																	FavoriteShop
																			.remove(holder);
																	notifyDataSetChanged();
																}
															})
													.setNegativeButton(
															R.string.STR_CANCEL,
															null).show();
										}
									}
								}).create();
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
					}

				});
			}

			return view;
		}

		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		public int getGroupCount() {
			return groups.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Header views are reused when offered. Icon, title and count are set again on every
			// call so that a recycled header stays in step with its group.
			if (convertView == null) {
				convertView = getGenericView(parent);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
			iv
					.setImageDrawable(isExpanded ? getResources().getDrawable(
							R.drawable.expa_expanded) : getResources()
							.getDrawable(R.drawable.expa_collapsed));
			TextView tv = (TextView) convertView.findViewById(R.id.text);
			tv.setText(getGroup(groupPosition).toString());

			tv = (TextView) convertView.findViewById(R.id.text_num);
			// The count comes from the live source, so three favorites show "(3)", and it changes
			// after a refresh.
			tv.setText("(" + getChildrenCount(groupPosition) + ")");

			return convertView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			// Claims stable IDs even though IDs are plain positions, as getGroupId and getChildId
			// show.
			return true;
		}

	}
}
