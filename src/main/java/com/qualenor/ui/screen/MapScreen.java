/*
 * Shows one floor of a market as a pannable, zoomable map of shop images and lets the user pick a
 * shop by touch or D-pad, switch floors or step outside, and open a per-shop dialog whose entries
 * start other screens or edit favourites. Every map, shop and floor comes from the MarketData
 * singleton. The activity owns the dialogs and key handling and forwards to MapCanvas, which holds
 * the shared state: current floor id, that floor's maps, the selected map, a pending highlighted
 * map, and zoom. Translation, screen size and zoom are also pushed into an AnimateDrawable, which
 * paints the floor. Floor changes must go through setFloor before setPoint(floor, map), because
 * setPoint reads the floor field, and changeLogo runs afterwards to refresh the info panel.
 */
package com.qualenor.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.database.market.Map;
import com.qualenor.data.database.market.MarketData;
import com.qualenor.data.database.market.Shop;
import com.qualenor.data.intoritem.FavoriteShop;
import com.qualenor.data.intoritem.Type;
import com.qualenor.data.rss.RssItem;
import com.qualenor.ui.SimpleGestureFilter;
import com.qualenor.ui.SimpleGestureListener;
import com.qualenor.ui.TouchPoint;
import com.qualenor.ui.animate.AnimateDrawable;

import java.util.Vector;

/**
 * Must run inside a parent activity that is both a MarketTab and a TitleBtnActivity, because
 * getParent() is cast to each to reach the title-bar next and previous buttons.
 */
public class MapScreen extends Activity {
	private MapCanvas mc;
	/**
	 * Index into the floor list of the SELECTFLOOR dialog; each radio click overwrites it and the
	 * OK button reads it.
	 */
	private int selectedFloor;
	private static final int SELECTFLOOR = 1;
	private static final int MENU_SHOPVIEW = 2;
	/**
	 * Intent extra key holding a shop id; onDraw selects that shop once and then removes the
	 * extra.
	 */
	public static final String SETPOINT = "setPoint";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_screen);
		RelativeLayout ll = (RelativeLayout) this.findViewById(R.id.map_screen);
		mc = new MapCanvas(this);
		mc
				.setLayoutParams(new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
		// Index 0 puts the canvas first in the RelativeLayout's child order, so the zoom controls
		// and info panel declared in the layout draw on top of it.
		ll.addView(mc, 0);
		ZoomControls zc = (ZoomControls) this.findViewById(R.id.ZoomControls);

		zc.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mc.zoomIn();
			}
		});
		zc.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mc.zoomOut();
			}

		});
		View v = ((MarketTab) this.getParent()).getNextButton();
		v.setVisibility(View.VISIBLE);
		((ImageView) v.findViewById(R.id.next))
				.setImageResource(R.drawable.lifticon);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
		case SELECTFLOOR:
			// When the market has an outside area, "outside" is put first, so list index 0 then
			// means outside.
			final Vector<String> v = MarketData.getInstance().getFloorsName();
			if (MarketData.getInstance().hasOutSide()) {
				v.insertElementAt("outside", 0);
			}
			String[] floors = new String[v.size()];
			// Starts at 0 and the loop moves it to the entry equal to the current floor; if two
			// entries matched, the last one would win.
			selectedFloor = 0;
			for (int i = 0; i < v.size(); i++) {
				if (mc.floor.equals(v.elementAt(i).toString())) {
					selectedFloor = i;
				}
				// Floor ids are also looked up as shop ids to get their display names.
				floors[i] = MarketData.getInstance().getShop(
						v.elementAt(i).toString()).getName();
			}
			d = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.STR_SELECT_FLOOR)
					.setSingleChoiceItems(floors, selectedFloor,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									selectedFloor = whichButton;
								}
							})
					.setPositiveButton(R.string.STR_OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// setFloor must come first because setPoint reads the floor
									// field, not its argument. Passing a null map lets setPoint
									// select the first selectable map of the new floor.
									mc.setFloor(v.elementAt(selectedFloor));
									mc.setPoint(v.elementAt(selectedFloor), null);
									mc.changeLogo();
								}
							})
					.setNegativeButton(R.string.STR_CANCEL,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			d.setCanceledOnTouchOutside(true);
			break;
		case MENU_SHOPVIEW:
			// Built for the shop of the currently selected map, so callers removeDialog first to
			// stop Android reusing a dialog built for an earlier shop.
			final Shop sv = MarketData.getInstance().getShop(mc.mv.getSid());
			String[] d_item;
			// With a promotion the list has five entries, with promotion detail first; without one
			// it has four. The click handler matches entries by label text, so the shifted
			// positions don't matter.
			if (sv.getPro() != null) {
				d_item = new String[5];

				d_item[0] = getResources().getString(
						R.string.STR_PROMOTION_DETAIL);

				d_item[1] = getResources().getString(
						R.string.STR_CUSTOMER_CRITICISM);

				d_item[2] = getResources()
						.getString(R.string.STR_CONTECT_FRIEND);

				// The label depends on the shop type, but both labels lead to the same detail
				// branch below.
				d_item[3] = Type.isextensible(sv.getType()) ? getResources()
						.getString(R.string.STR_SHOP_DETAIL) : getResources()
						.getString(R.string.STR_MARKET_DETAIL);
				// The favourite label is fixed when the dialog is built, which is another reason
				// the dialog is recreated on every show.
				d_item[4] = FavoriteShop.contains(sv.getId()) ? getString(R.string.STR_REMOVEFAVORITE)
						: getString(R.string.STR_ADDTOFAVORITE);

			} else {
				d_item = new String[4];

				d_item[0] = getResources().getString(
						R.string.STR_CUSTOMER_CRITICISM);

				d_item[1] = getResources()
						.getString(R.string.STR_CONTECT_FRIEND);

				d_item[2] = Type.isextensible(sv.getType()) ? getResources()
						.getString(R.string.STR_SHOP_DETAIL) : getResources()
						.getString(R.string.STR_MARKET_DETAIL);
				d_item[3] = FavoriteShop.contains(sv.getId()) ? getString(R.string.STR_REMOVEFAVORITE)
						: getString(R.string.STR_ADDTOFAVORITE);
			}
			final Dialog dialog = new AlertDialog.Builder(this).setTitle(
					sv.getName()).setItems(d_item,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Each branch compares the clicked item's text with a string resource,
							// so all entry labels must be distinct strings.
							if (((AlertDialog) dialog).getListView()
									.getAdapter().getItem(which).toString()
									.equals(
											getResources().getString(
													R.string.STR_CUSTOMER_CRITICISM))) {
								Intent intent = new Intent();
								intent.putExtra("selectedShop", mc.mv.getSid());
								intent.putExtra("selectedMap", mc.mv.getId());
								intent.putExtra("selectedTab", ShopTab.CRI);
								intent.setClass(MapScreen.this, ShopTab.class);
								startActivity(intent);
							} else if (((AlertDialog) dialog).getListView()
									.getAdapter().getItem(which).toString()
									.equals(
											getResources().getString(
													R.string.STR_CONTECT_FRIEND))) {
								// The SMS body is IMIN + market name + space + shop name + "(" +
								// the map id after its first '_' + ")" + IMINSUFFIX. A map id
								// "3F_A12" gives "(A12)"; an id with no '_' gives indexOf -1, so
								// substring(0) keeps the whole id.
								Intent sendIntent = new Intent(
										Intent.ACTION_VIEW);
								sendIntent.putExtra(
										"sms_body",
										new StringBuilder(
												getString(R.string.STR_IMIN))
												.append(
														MarketData
																.getInstance()
																.getMarketName())
												.append(" ")
												.append(
														MarketData
																.getInstance()
																.getShop(
																		mc.mv
																				.getSid())
																.getName())
												.append(
														"(")
												.append(
														mc.mv
																.getId()
																.substring(
																		mc.mv
																				.getId()
																				.indexOf('_') + 1))
												.append(")")
												.append(
														getString(R.string.STR_IMINSUFFIX))
												.toString());

								sendIntent.setType("vnd.android-dir/mms-sms");
								startActivity(sendIntent);
							} else if (((AlertDialog) dialog).getListView()
									.getAdapter().getItem(which).toString()
									.equals(
											getResources().getString(
													R.string.STR_SHOP_DETAIL))
									|| ((AlertDialog) dialog).getListView()
									.getAdapter().getItem(which).toString()
									.equals(
											getResources().getString(
													R.string.STR_MARKET_DETAIL))) {
								// Both branches open the details tab with the shop name. The shop
								// id comes from s.getId() for extensible types and from the
								// selected map's shop id otherwise.
								Shop s = MarketData.getInstance().getShop(
										mc.mv.getSid());
								if (Type.isextensible(s.getType())) {
									Intent intent = new Intent();
									intent.putExtra("selectedShop", s.getId());
									intent.putExtra("selectedShopName", s
											.getName());
									intent.putExtra("selectedTab", ShopTab.DET);
									intent.setClass(MapScreen.this,
											ShopTab.class);
									startActivity(intent);
								} else {
									Intent intent = new Intent();
									intent.putExtra("selectedShop", mc.mv
											.getSid());
									intent.putExtra("selectedShopName", s
											.getName());
									intent.putExtra("selectedTab", ShopTab.DET);
									intent.setClass(MapScreen.this,
											ShopTab.class);
									startActivity(intent);
								}
							} else if (((AlertDialog) dialog).getListView()
									.getAdapter().getItem(which).toString()
									.equals(
											getResources().getString(
													R.string.STR_PROMOTION_DETAIL))) {
								Intent intent = new Intent();
								intent.putExtra("selectedShop", mc.mv.getSid());
								// This entry is only offered when getPro() was non-null at the
								// time the dialog was built.
								RssItem pro = MarketData.getInstance().getShop(
										mc.mv.getSid()).getPro();
								intent.putExtra("selectedPro", pro.getDetail());
								intent.putExtra("proTitle", pro.getTitle());
								intent.putExtra("selectedTab", ShopTab.PRO);
								intent.setClass(MapScreen.this, ShopTab.class);
								startActivity(intent);
							} else if (((AlertDialog) dialog).getListView()
									.getAdapter().getItem(which).toString()
									.equals(
											getResources().getString(
													R.string.STR_ADDTOFAVORITE))) {
								// Asks for confirmation first; FavoriteShop.add runs only from the
								// OK button.
								new AlertDialog.Builder(MapScreen.this)
										.setIcon(R.drawable.alert_dialog_icon)
										.setMessage(
												new StringBuilder(
														getString(R.string.STR_ADD_FAV_PREFIX))
														.append(sv.getName())
														.append(
																getString(R.string.STR_ADD_FAV_SUFFIX))
														.toString())
										.setPositiveButton(
												R.string.STR_OK,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														FavoriteShop.add(sv);
													}
												}).setNegativeButton(
												R.string.STR_CANCEL, null)
										.show();
							} else if (((AlertDialog) dialog).getListView()
									.getAdapter().getItem(which).toString()
									.equals(
											getResources().getString(
													R.string.STR_REMOVEFAVORITE))) {
								new AlertDialog.Builder(MapScreen.this)
										.setIcon(R.drawable.alert_dialog_icon)
										.setMessage(
												new StringBuilder(
														getString(R.string.STR_DEL_FAV_PREFIX))
														.append(sv.getName())
														.append(
																getString(R.string.STR_DEL_FAV_SUFFIX))
														.toString())
										.setPositiveButton(
												R.string.STR_OK,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														FavoriteShop
																.remove(sv);
													}
												}).setNegativeButton(
												R.string.STR_CANCEL, null)
										.show();

							}
						}
					}).create();
			dialog.setCanceledOnTouchOutside(true);
			d = dialog;
			break;
		}
		return d;
	}

	public void setPoint(String id) {
		mc.setPoint(id);
	}

	/**
	 * D-pad keys are consumed on key down and acted on in onKeyUp. BACK first returns to the
	 * outside map when the market has one and the view is on another floor; only on the outside
	 * map, or with no outside, does it reach the default handling, and it reports handled either
	 * way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_DOWN:
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			handled = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			if (MarketData.getInstance().hasOutSide()
					&& !mc.floor.equals("outside")) {
				mc.setFloor("outside");
				mc.setPoint("outside", null);
				mc.changeLogo();
				handled = true;
			} else {
				super.onKeyDown(keyCode, event);
				handled = true;
			}
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_DOWN:
			mc.setMV(keyCode);
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			mc.setMV(keyCode);
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			mc.setMV(keyCode);
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			mc.setMV(keyCode);
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			mc.setMV(keyCode);
			handled = true;
			break;
		case KeyEvent.KEYCODE_ENTER:
			mc.showShopDialog();
			handled = true;
			break;
		case KeyEvent.KEYCODE_MENU:
			// No menu opens for an empty spot (no shop) or for an entrance. For other shops the
			// cached dialog is removed so onCreateDialog rebuilds it for the current shop.
			Shop sp = MarketData.getInstance().getShop(mc.mv.getSid());
			if (sp == null) {
				handled = true;
			}
			else if (Type.isEnterance(sp.getType())) {
				handled = true;
			} else {
				this.removeDialog(MENU_SHOPVIEW);
				this.showDialog(MENU_SHOPVIEW);
				handled = true;
			}
			break;
		default:
			handled = super.onKeyUp(keyCode, event);
			break;
		}
		return handled;
	}

	/**
	 * Wires the parent's previous button to the BACK branch of onKeyDown, so tapping it returns to
	 * the outside map.
	 */
	public void setBack() {
		View v = ((TitleBtnActivity) this.getParent()).getPrevButton();
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});
		setBackIcon(v);
	}

	public void setBackIcon(View v) {

		v.setVisibility(View.VISIBLE);
		((ImageView) v.findViewById(R.id.prev))
				.setImageResource(R.drawable.icon_outside);
	}

	/**
	 * Same action as the ENTER key: open the current shop's dialog or pass through its entrance.
	 */
	public void onDetailClick(View v) {
		mc.showShopDialog();
	}

	private class MapCanvas extends View implements SimpleGestureListener {
		private long dt;
		/**
		 * Vertical offset of the map below the text area: (small text size + small line spacing) *
		 * 5. For example, values 14 and 4 give 90 px. Hit tests, layout and drawing all add or
		 * subtract it.
		 */
		private int startY;
		private float mX, mY;
		/**
		 * Translation snapshot taken when a drag starts and after each move step; it is the base
		 * that drag deltas are added to.
		 */
		private float cx, cy;
		/**
		 * Drawable that paints the current floor; setPoint replaces it and hands it to mDrawable.
		 */
		private Drawable dr;
		private GestureDetector gestureDetector;
		private AnimateDrawable mDrawable;
		/**
		 * Tinted copy of the pending map's image, drawn in place of that map while it is
		 * highlighted.
		 */
		private BitmapDrawable select;
		private Bitmap logo;
		/**
		 * Current floor id; null until the first setFloor call.
		 */
		private String floor;
		/**
		 * Maps of the current floor; null until setPoint first loads them, and onLayout uses that
		 * null to trigger the first load.
		 */
		private Map[] m;
		private Map mv;
		/**
		 * Map highlighted by a press but not yet selected; setMv commits it into mv and
		 * releaseNext drops it.
		 */
		private Map next;
		/**
		 * Zoom factor; zoomIn multiplies by 1.2 and zoomOut divides by 1.2, so each undoes the
		 * other up to float rounding.
		 */
		private float zoom = 1.0f;

		public MapCanvas(Context context) {
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
			// dr is still null here; setPoint later supplies the real drawable through
			// setDrawable.
			mDrawable = new AnimateDrawable(dr);
			startY = (getContext().getResources().getInteger(
					R.style.StringSize_small) + getContext().getResources()
					.getInteger(R.style.String_lineS_small)) * 5;

			mv = null;
			m = null;
			// Press handling is split in two: onShowPress only highlights a map through setSelect,
			// while onLongPress commits it as the selection and opens its dialog.
			gestureDetector = new GestureDetector(new SimpleGestureFilter(MapScreen.this,
					MapCanvas.this) {
				@Override
				public void onShowPress(MotionEvent e) {
					// Stops at the first map hit. The bounding box in screen space is the map's
					// position at the current zoom plus the translation, with startY added
					// vertically. When a box is hit but the pixel test fails, the loop moves on to
					// later maps.
					for (int i = 0; i < m.length; i++) {
						if (m[i].isSelectable()) {// 判斷外部則不做反應
							if (TouchPoint.pointIn((int) e.getX(), (int) e
									.getY(), (int) m[i].getx(zoom)
									+ mDrawable.getTranX(), (int) m[i]
									.gety(zoom)
									+ mDrawable.getTranY() + startY, (int) m[i]
									.getw(zoom), (int) m[i].geth(zoom))) {

								// The offsets are screen positions relative to the map's top-left
								// at the current zoom. pixelTouch scales them back, so transparent
								// parts of a shop image do not count as hits.
								if (pixelTouch(m[i].getIm(), e.getX()
										- m[i].getx(zoom)
										- mDrawable.getTranX(), e.getY()
										- (m[i].gety(zoom)
												+ mDrawable.getTranY() + startY))) {
									if (mv != m[i]) {
										setSelect(m[i]);
									}
									break;
								}
							} else {
								// 如果店面的圖太小
								if ((int) m[i].getw(zoom) < getResources()
										.getInteger(R.attr.TouchRect)
										|| (int) m[i].geth(zoom) < getResources()
												.getInteger(R.attr.TouchRect)) {
									int x, y, w, h;

									// x-axis
									if ((int) m[i].getw(zoom) < getResources()
											.getInteger(R.attr.TouchRect)) {
										// Half the shortfall is added on each side. With TouchRect
										// 40 and width 25, t = 7, so x moves left by 7 and w
										// becomes 39; an odd shortfall loses one pixel to the
										// shift.
										int t = (getResources().getInteger(
												R.attr.TouchRect) - (int) m[i]
												.getw(zoom)) >> 1;
										x = (int) m[i].getx(zoom)
												+ mDrawable.getTranX() - t;
										w = (int) m[i].getw(zoom) + (t << 1);
									} else {
										x = (int) m[i].getx(zoom)
												+ mDrawable.getTranX();
										w = (int) m[i].getw(zoom);
									}

									// y-axis
									if ((int) m[i].geth(zoom) < getResources()
											.getInteger(R.attr.TouchRect)) {
										int t = (getResources().getInteger(
												R.attr.TouchRect) - (int) m[i]
												.geth(zoom)) >> 1;
										y = (int) m[i].gety(zoom)
												+ mDrawable.getTranY() + startY
												- t;
										h = (int) m[i].geth(zoom) + (t << 1);
									} else {
										y = (int) m[i].gety(zoom)
												+ mDrawable.getTranY() + startY;
										h = (int) m[i].geth(zoom);
									}

									if (TouchPoint.pointIn((int) e.getX(),
											(int) e.getY(), x, y, w, h)
											&& mv != m[i]) {
										setSelect(m[i]);
										break;
									}

								}
							}
						}
					}
				};

				@Override
				public void onLongPress(MotionEvent e) {
					// Uses the same hit test as onShowPress, but commits the hit through next and
					// setMv, then opens the shop dialog when the map has a shop id.
					for (int i = 0; i < m.length; i++) {
						if (m[i].isSelectable()) {// 判斷外部則不做反應
							if (TouchPoint.pointIn((int) e.getX(), (int) e
									.getY(), (int) m[i].getx(zoom)
									+ mDrawable.getTranX(), (int) m[i]
									.gety(zoom)
									+ mDrawable.getTranY() + startY, (int) m[i]
									.getw(zoom), (int) m[i].geth(zoom))) {

								if (pixelTouch(m[i].getIm(), e.getX()
										- m[i].getx(zoom)
										- mDrawable.getTranX(), e.getY()
										- (m[i].gety(zoom)
												+ mDrawable.getTranY() + startY))) {
									if (mv != m[i]) {
										next = m[i];
										setMv();
									}
									if (mv.getSid() != null) {
										showShopDialog();
									}
									break;
								}
							} else {
								// 如果店面的圖太小
								if ((int) m[i].getw(zoom) < getResources()
										.getInteger(R.attr.TouchRect)
										|| (int) m[i].geth(zoom) < getResources()
												.getInteger(R.attr.TouchRect)) {
									int x, y, w, h;

									// x-axis
									if ((int) m[i].getw(zoom) < getResources()
											.getInteger(R.attr.TouchRect)) {
										int t = (getResources().getInteger(
												R.attr.TouchRect) - (int) m[i]
												.getw(zoom)) >> 1;
										x = (int) m[i].getx(zoom)
												+ mDrawable.getTranX() - t;
										w = (int) m[i].getw(zoom) + (t << 1);
									} else {
										x = (int) m[i].getx(zoom)
												+ mDrawable.getTranX();
										w = (int) m[i].getw(zoom);
									}

									// y-axis
									if ((int) m[i].geth(zoom) < getResources()
											.getInteger(R.attr.TouchRect)) {
										int t = (getResources().getInteger(
												R.attr.TouchRect) - (int) m[i]
												.geth(zoom)) >> 1;
										y = (int) m[i].gety(zoom)
												+ mDrawable.getTranY() + startY
												- t;
										h = (int) m[i].geth(zoom) + (t << 1);
									} else {
										y = (int) m[i].gety(zoom)
												+ mDrawable.getTranY() + startY;
										h = (int) m[i].geth(zoom);
									}

									// Unlike onShowPress, this test does not require the map to
									// differ from the selection, so a long press on an already
									// selected small shop still opens its dialog.
									if (TouchPoint.pointIn((int) e.getX(),
											(int) e.getY(), x, y, w, h)) {
										if (mv != m[i]) {
											next = m[i];
											setMv();
										}
										if (mv.getSid() != null) {
											showShopDialog();
										}
										break;
									}

								}

							}
						}
					}
				}
			});
		}

		/**
		 * Entrance shop ids are "target|key". The map found under "current floor|key" becomes the
		 * selection and the view moves to floor "target"; with no such map the selection stays. The
		 * split pattern is escaped because split takes a regex, and ids without exactly one '|' do
		 * nothing.
		 */
		public void showShopDialog() {
			Shop sp = MarketData.getInstance().getShop(mv.getSid());

			if (sp != null) {
				if (Type.isEnterance(sp.getType())) {
					String[] enterance = mv.getSid().split("\\|");
					if (enterance.length == 2) {
						Map to = MarketData
								.getInstance()
								.getMapByShop(
										new StringBuilder(String.valueOf(floor)).append('|')
												.append(enterance[1]).toString());
						if (to != null) {
							// mv is assigned before setFloor and setPoint so that setPoint(floor,
							// mv), which now reads the new floor, keeps this map selected rather
							// than choosing the first selectable one.
							mv = to;
							setFloor(enterance[0]);
							mc.setPoint(floor, mv);
							mc.changeLogo();
						}
					}
				} else {
					// Non-entrance shops get the action dialog, removed first so it is rebuilt for
					// this shop.
					MapScreen.this.removeDialog(MENU_SHOPVIEW);
					MapScreen.this.showDialog(MENU_SHOPVIEW);
				}
			}
		}

		/**
		 * Runs on every layout pass. It gives mDrawable the view size minus the startY text band,
		 * loads the default floor on the first pass (while m is still null), points the parent's
		 * next button at the floor picker, and shows the previous button only on non-outside
		 * floors of markets that have an outside.
		 */
		@Override
		public void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			mDrawable.setScreen(this.getMeasuredWidth(), this
					.getMeasuredHeight()
					- startY);
			if (m == null) {
				setPoint(floor, null);
				changeLogo();
			}
			View v = ((TitleBtnActivity) MapScreen.this.getParent())
					.getNextButton();
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MapScreen.this.showDialog(SELECTFLOOR);
				}
			});
			((ImageView) v.findViewById(R.id.next))
					.setImageResource(R.drawable.lifticon);
			if (MarketData.getInstance().hasOutSide()) {
				setBack();
			}
			if (floor == null || floor.startsWith("outside")
					|| !MarketData.getInstance().hasOutSide()) {
				((TitleBtnActivity) MapScreen.this.getParent()).getPrevButton()
						.setVisibility(View.INVISIBLE);
			} else {
				((TitleBtnActivity) MapScreen.this.getParent()).getPrevButton()
						.setVisibility(View.VISIBLE);
			}
		}

		public void zoomOut() {
			zoom /= 1.2f;
			mDrawable.setZoom(zoom);
			changeLogo();
		}

		public void zoomIn() {
			// Same factor as zoomOut, for example 1.0 to 1.2 to 1.44. changeLogo then re-sends the
			// selected map's position scaled by the new zoom.
			zoom += zoom * 0.2f;
			mDrawable.setZoom(zoom);
			changeLogo();
		}

		/**
		 * Does not call changeLogo; setFloor's callers do that after the floor switch.
		 */
		public void resetZoom() {
			zoom = 1.0f;
			mDrawable.setZoom(zoom);
		}

		@Override
		public void onDraw(Canvas can) {
			// Fallback for when no floor has been set yet: select the shop named by the SETPOINT
			// extra.
			if (floor == null) {

				setPoint(MapScreen.this.getIntent().getExtras().getString(
						SETPOINT));
			}
			if (MapScreen.this.getIntent().getExtras() != null) {
				if (MapScreen.this.getIntent().getExtras().getString(SETPOINT) != null) {
					setPoint(MapScreen.this.getIntent().getExtras().getString(
							SETPOINT));
					// The extra is removed so the requested shop is applied only once; otherwise
					// every frame would override the user's selection.
					MapScreen.this.getIntent().removeExtra(SETPOINT);
				}
			}
			Drawable d = getContext().getResources().getDrawable(R.drawable.mapbg);
			Rect rect = new Rect();
			this.getDrawingRect(rect);
			d.setBounds(rect);
			d.draw(can);

			Paint p = new Paint();
			p.setColor(0x7f7f7f7f);
			int i;
			// Grid lines every 8 px across the Config width and height. A width of 480 gives 480
			// >> 3 = 60 vertical lines, at x = 0 through 472.
			for (i = 0; i < Config.getInstance().getWidth() >> 3; i++) {
				can.drawLine(0 + (i << 3), 0, 0 + (i << 3), Config.getInstance()
						.getHeight(), p);
			}
			for (i = 0; i < Config.getInstance().getHeight() >> 3; i++) {
				can.drawLine(0, 0 + (i << 3), Config.getInstance().getWidth(),
						0 + (i << 3), p);
			}

			can.save();
			// The map is drawn shifted down by startY, the same offset the hit tests add.
			can.translate(0, startY);
			mDrawable.draw(can);
			can.restore();
			// Requests another frame every time, which keeps the selection blink in dr running.
			invalidate();
		}

		/**
		 * With a shop id, selects that shop's map and moves to its floor. With null, f stays null,
		 * so setPoint(f, mv) switches to the default floor; the current mv is used only if that
		 * floor's maps are loaded anew.
		 */
		public void setPoint(String sid) {
			String f = null;
			if (sid != null) {
				mv = MarketData.getInstance().getMapByShop(sid);
				f = mv.getFloor();
				setFloor(f);
			}
			setPoint(f, mv);

			changeLogo();
		}

		/**
		 * Requires mv to be non-null. It sends the selected map's image and position at the
		 * current zoom to mDrawable and rebuilds the info panel: name, combined type, then each
		 * content line. A shop with two content lines gives four TextViews; with no shop the panel
		 * is hidden.
		 */
		public void changeLogo() {
			setHint();
			this.logo = null;
			if (mDrawable != null) {
				mDrawable.setLeadingRole(mv.getIm(), (int) mv.getx(zoom),
						(int) mv.gety(zoom));
				mDrawable.moveToCatchMR();

				Shop sp = MarketData.getInstance().getShop(mv.getSid());
				if (sp != null) {
					String[] ts = sp.getContents();
					String[] rts = new String[ts.length + 2];
					rts[0] = sp.getName();
					rts[1] = Type.combineType(sp.getType());
					System.arraycopy(ts, 0, rts, 2, ts.length);
					RelativeLayout tempv = (RelativeLayout) MapScreen.this
							.findViewById(R.id.RelativeLayout_info);
					tempv.setVisibility(View.VISIBLE);
					LinearLayout ll = (LinearLayout) MapScreen.this
							.findViewById(R.id.linearLayout_info);
					ll.removeAllViews();
					for (int i = 0; i < rts.length; i++) {
						TextView tv = new TextView(MapScreen.this);
						tv.setText(rts[i]);
						tv.setTextAppearance(MapScreen.this,
								android.R.attr.textAppearanceSmall);
						tv.setTextColor(MapScreen.this.getResources().getColor(
								R.color.white));
						tv.setGravity(Gravity.CENTER_HORIZONTAL);
						ll.addView(tv);
					}
				} else {
					MapScreen.this.findViewById(R.id.RelativeLayout_info)
							.setVisibility(View.INVISIBLE);
				}
			}
		}

		/**
		 * f is only checked for null: null switches to the default floor, and otherwise the floor
		 * field must already be set by the caller. If the floor's map array is the same object
		 * already held, it returns at once and mvs is ignored.
		 */
		public void setPoint(String f, Map mvs) {
			if (f == null) {
				setFloor(MarketData.getInstance().getDefaultFloor());
			}
			Map[] tm = MarketData.getInstance().getMaps(floor);
			if (tm == m) {
				return;
			}
			m = tm;
			mv = mvs;
			float x = 0, y = 0;
			// With no map given, the first selectable map becomes the selection. The largest x + w
			// and y + h give the background size; maps at (0,0,100,50) and (80,40,60,30) give 140
			// by 70.
			for (int i = 0; i < m.length; i++) {
				if (mv == null && m[i].isSelectable()) {// 判斷外部則不做反應
					mv = m[i];
				}
				if (y < (m[i].geth(zoom) + m[i].gety(zoom))) {
					y = m[i].geth(zoom) + m[i].gety(zoom);
				}
				if (x < (m[i].getw(zoom) + m[i].getx(zoom))) {
					x = m[i].getw(zoom) + m[i].getx(zoom);
				}
			}
			mDrawable.setBackGround((int) x, (int) y);

			dr = new Drawable() {
				private int showing;

				@Override
				public void draw(Canvas canvas) {
					for (int i = 0; i < m.length; i++) {
						if (m[i] != mv) {
							m[i].paintMap(canvas, 0, 0, null, MarketData
									.getInstance().getCfShops(), zoom,
									next == m[i] ? select : null);

						} else {
							// showing cycles 0..8, stepping after more than 80 ms, and the
							// selected map is drawn only at 4..8, so it blinks: shown for five of
							// every nine steps.
							if (showing > 3) {
								mv.paintMap(canvas, 0, 0, null, MarketData
										.getInstance().getCfShops(), zoom,
										null);
							}
						}
					}
					// A second pass, so symbols and promotion images sit above every map image.
					for (int i = 0; i < m.length; i++) {
						m[i].drawSymbol(canvas, zoom);
						//If has cache img,draw
						if (m[i].getIm() != null
								&& MarketData.getInstance() != null) {
							Shop s = MarketData.getInstance().getShop(
									m[i].getSid());
							if (s != null) {
								RssItem rssi = s.getPro();
								if (rssi != null) {
									Bitmap img = MarketData
											.getInstance().getCacheImage()
											.getCacheImage(rssi.getLink(), null);
									if (img != null) {
										Paint pt = new Paint();
										// Placed with zoom-1 coordinates: horizontally centred on
										// the map, shifted 3 px left, with its bottom edge at the
										// map's vertical centre. For x = 100, w = 40 and image
										// width 20, the image starts at 100 - 3 + 20 - 10 = 107.
										canvas.drawBitmap(img, m[i].getx(1f)-3f
												+ m[i].getw(1f) / 2f - (img.getWidth() >> 1),
												m[i].gety(1f)
														+ m[i].geth(1f) / 2f
														- img.getHeight(), pt);
									}
								}
							}
						}
					}
					if (System.currentTimeMillis() - dt > 80) {
						if (showing < 8)
							showing++;
						else
							showing = 0;
						dt = System.currentTimeMillis();
					}
				}

				@Override
				public int getOpacity() {
					return 0;
				}

				@Override
				public void setAlpha(int alpha) {
				}

				@Override
				public void setColorFilter(ColorFilter cf) {
				}

			};
			mDrawable.setDrawable(dr);
		}

		/**
		 * Zoom is reset only when the floor actually changes. The previous button shows the back
		 * icon on indoor floors of markets with an outside and is hidden otherwise, and the title
		 * shows the name of the shop whose id is the floor id.
		 */
		public void setFloor(String floor) {
			if (!floor.equals(this.floor)) {
				resetZoom();
			}
			this.floor = floor;
			if (this.floor != null && !this.floor.startsWith("outside")
					&& MarketData.getInstance().hasOutSide()) {
				setBackIcon(((TitleBtnActivity) MapScreen.this.getParent())
						.getPrevButton());
			} else {
				((MarketTab) MapScreen.this.getParent()).getPrevButton()
						.setVisibility(View.INVISIBLE);
			}
			String fn = MarketData.getInstance().getShop(floor).getName();
			if (fn != null) {
				((TextView) MapScreen.this.findViewById(R.id.textView_floor))
						.setText(fn);
			}
		}

		public void setHint() {
			Shop sv = MarketData.getInstance().getShop(mv.getSid());
			if (sv != null) {
				String[] dd = sv.getContents();
				StringBuffer sb = new StringBuffer();
				sb.append(new StringBuilder(String.valueOf(sv.getName())).append("\n").append(
						Type.combineType(sv.getType())).toString());
				if (dd != null) {
					for (int i = 0; i < dd.length; i++) {
						sb.append("\n" + dd[i]);
					}
				}
				// Keeps an already loaded logo and fetches the shop's logo only when none is held.
				if (logo == null) {
					logo = sv.getLogo();
				}
			}
		}

		/**
		 * The gesture detector gets the event first; only unconsumed events fall through to the
		 * manual dragging code.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Let the GestureDetector interpret this event
			boolean result = gestureDetector.onTouchEvent(event);

			if (result) {
				return true;
			} else {// Do manual processing here
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					TouchPoint.setDraggePoint((int) event.getX(), (int) event
							.getY());
					return true;
				case MotionEvent.ACTION_MOVE:
					// A drag starts only after the finger moves more than TOUCH_TOLERANCE on
					// either axis. That clears any highlight and takes the translation snapshot.
					if (!TouchPoint.getDragge()) {
						if ((Math.abs(TouchPoint.getDrawSx() - event.getX()) > getResources()
								.getInteger(R.attr.TOUCH_TOLERANCE))
								|| (Math.abs(TouchPoint.getDrawSy()
										- event.getY()) > getResources()
										.getInteger(R.attr.TOUCH_TOLERANCE))
						) {
							releaseNext();
							TouchPoint.setDragge(true);
							cx = mDrawable.getTranX();
							cy = mDrawable.getTranY();
							return true;
						}
						return false;

					} else {
						releaseNext();
						// Each move adds the delta since the last recorded point and then records
						// the new point. With cx 10, last x 100 and current x 130, the translation
						// becomes 40.
						mDrawable
								.setTran(
										(int) (cx - TouchPoint.getDrawSx() + event
												.getX()),
										(int) (cy - TouchPoint.getDrawSy() + event
												.getY()));
						cx = mDrawable.getTranX();
						cy = mDrawable.getTranY();
						TouchPoint.setDraggePoint((int) event.getX(),
								(int) event.getY());
						return true;
					}
				case MotionEvent.ACTION_UP:
					mX = event.getX();
					mY = event.getY();
					// A release that moved beyond tolerance since the last point just ends the
					// gesture. Otherwise the drag flag is cleared and setMv commits any map
					// highlighted by onShowPress, so a tap selects it.
					if (TouchPoint.getDragge()) {
						if ((Math.abs(TouchPoint.getDrawSx() - mX) > getResources()
								.getInteger(R.attr.TOUCH_TOLERANCE))
								|| (Math.abs(TouchPoint.getDrawSy() - mY) > getResources()
										.getInteger(R.attr.TOUCH_TOLERANCE))) {
							cx = mDrawable.getTranX();
							cy = mDrawable.getTranY();
							return true;
						}
					}
					TouchPoint.setDragge(false);
					setMv();
					return false;

				}
			}
			return false;
		}
		/**
		 * Converts a screen offset from the map's top-left back into image pixels by dividing by
		 * zoom; a non-zero alpha byte counts as a hit. Bitmap.getPixel throws
		 * IllegalArgumentException for coordinates outside the image, which leaves pixel at 0, so
		 * those count as misses.
		 */
		private boolean pixelTouch(Bitmap img, float x, float y) {
			int pixel = 0;
			try {
				pixel = img.getPixel((int) (x / zoom), (int) (y / zoom));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if ((pixel >> 24) != 0)
				return true;
			return false;
		}

		/**
		 * The colour matrix blends each channel toward SelectOutline by that colour's alpha a: out
		 * = c * (1 - a) + tint * a, with alpha left as is. With a = 0.5, tint red 255 and pixel
		 * red 100, the result is 50 + 127.5 = 177.5.
		 */
		public void setSelect(Map nextm) {
			next = nextm;
			select = new BitmapDrawable(nextm.getIm());
			int c = MapScreen.this.getResources().getColor(R.color.SelectOutline); 
			float f = Color.alpha(c) / 255f;
			float f1 = 1.0f - f;
			select
					.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(
							new float[] { f1, 0, 0, 0, Color.red(c) * f, 0,
									f1, 0, 0, Color.green(c) * f, 0, 0, f1, 0,
									Color.blue(c) * f, 0, 0, 0, 1f, 0 })));
		}

		public void releaseNext() {
			select = null;
			next = null;
		}

		/**
		 * Commits the pending highlight as the selection and refreshes the info panel; with
		 * nothing pending it does nothing.
		 */
		public void setMv() {
			if (next != null) {
				mv = next;
				releaseNext();
				changeLogo();
			}
		}

		/**
		 * Multiplies zoom by 1.2 and adds tran * (newZoom - oldZoom) to the translation. For
		 * example, tran 100 at zoom 1.0 becomes 100 + 120 - 100 = 120 at zoom 1.2.
		 */
		@Override
		public void onDoubleTap() {
			int tempx = (int) (mDrawable.getTranX() * zoom);
			int tempy = (int) (mDrawable.getTranY() * zoom);
			zoom += zoom * 0.2f;
			mDrawable.setZoom(zoom);
			mDrawable.setTran(
					(int) (mDrawable.getTranX() + ((mDrawable.getTranX() * zoom) - tempx)),
					(int) (mDrawable.getTranY() + ((mDrawable.getTranY() * zoom) - tempy)));
		}

		@Override
		public void onSwipe(int dx, int dy) {
			// The swipe is passed to mDrawable.moveToTran, and the drag flag set by the manual
			// MOVE handling is cleared.
			mDrawable.moveToTran(dx, dy);
			TouchPoint.setDragge(false);
		}
		/**
		 * Moves the selection to the neighbour that Map's getD, getU, getL or getR finds among the
		 * current floor's maps. The selection stays put when there is no neighbour, and any other
		 * key is ignored.
		 */
		public void setMV(int keyCode) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (mv != null && mv.getD(m) != null) {
					mv = mv.getD(m);
					changeLogo();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				if (mv != null && mv.getU(m) != null) {
					mv = mv.getU(m);
					changeLogo();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:

				if (mv != null && mv.getL(m) != null) {
					mv = mv.getL(m);
					changeLogo();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (mv != null && mv.getR(m) != null) {
					mv = mv.getR(m);
					changeLogo();
				}
				break;


			default:
				break;
			}
		}
	}

}
