/*
 * Shows one shop's detail screen inside a tab whose parent activity supplies the title and a
 * header button. onCreate finds the shop in the market data or the favourites cache, then either
 * queues itself on the shared ConnectQueue behind a progress dialog or first asks the user to go
 * online. downLoad (meant for the queue) calls continueDL, which posts the detail request; parser
 * turns the XML reply into criticism rows, extra menu entries and an ordered content list of text,
 * images and tables. processed, registered with the queue as end listener, posts a message so the
 * handler builds the views on the UI thread, and the options menu offers favourite toggling, an
 * SMS and the extra forms.
 */
package com.qualenor.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.OsMsg;
import com.qualenor.data.XMLParser;
import com.qualenor.data.database.CacheImageTempAsyn;
import com.qualenor.data.database.market.MarketData;
import com.qualenor.data.database.market.Shop;
import com.qualenor.data.intoritem.FavoriteShop;
import com.qualenor.data.intoritem.MarketLabel;
import com.qualenor.data.object.ExtraMenu;
import com.qualenor.data.object.TableData;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpEndListener;
import com.qualenor.http.HttpSession;
import com.qualenor.http.OnlineListener;
import com.qualenor.ui.controlers.CriticismItemShow;
import com.qualenor.ui.controlers.TableItem;
import com.qualenor.utils.Method;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This the tab to display shop detail
 */
public class TabShopDetail extends Activity implements DownLoader,
		OnlineListener, XMLParser, HttpEndListener {
	/**
	 * Resolved once in onCreate; its id goes into the request, the favourite checks and the extra
	 * form, its name into dialogs and the SMS.
	 */
	private Shop shop;
	// dialog
	private Dialog dl;
	// extra form request code
	private static final int GET_CODE = 0;
	// go online confirm dialog id
	private static final int ONLINEHINT = 1;
	// image downloaded message
	private static final int ImageDownloaded = 2;
	/**
	 * Dialog id for the spinner; it shares the value 0 with GET_CODE, which is harmless because
	 * dialog ids and activity request codes are separate.
	 */
	private static final int DOWNLOAD_DETAIL = 0;
	// url
	private String url;
	// comments list
	private ArrayList<CriticismItemShow> criticisms;
	// content list
	private Vector<Object> content;
	// handler to finish ui.
	private Handler handler = new Handler() {

		// Dispatches on arg1, which carries either an OsMsg ordinal or ImageDownloaded; because
		// the handler was created with the activity, all view work posted here runs on the UI
		// thread.
		@Override
		public void handleMessage(Message msg) {
			// dl is always the progress dialog here, since only the DOWNLOAD_DETAIL branch assigns it.
			if (msg.arg1 == OsMsg.MSG_CHANGE_HINT.ordinal()) {
				((ProgressDialog) dl).setMessage(msg.obj.toString());
			} else if (msg.arg1 == OsMsg.MSG_DOWNLOADEND.ordinal()) {
				// if download end dismiss dialog
				dl.dismiss();
				// find the scroll linear
				LayoutInflater inflater = LayoutInflater.from(TabShopDetail.this);
				// Every view is appended to the one LinearLayout of common_scroll_view in this
				// order: criticism rows first, then the content items in document order.
				LinearLayout ll = (LinearLayout) TabShopDetail.this.findViewById(R.id.LinearLayout_common);
				// add overall
				for (CriticismItemShow ci : criticisms) {
					ll.addView(ci.getView(TabShopDetail.this, inflater));
				}
				// add the content
				for (int i = 0; i < content.size(); i++) {
					// Content holds only three kinds: Strings from txt text, ImageViews built
					// while parsing, and TableData from tab tags; anything else is skipped.
					if (content.get(i) instanceof String)// txt
					{
						// add text
						TextView tv = new TextView(TabShopDetail.this);
						tv.setText(content.get(i).toString());
						tv.setTextColor(getResources().getColor(
								R.color.ForntFont));
						tv.setPadding(0, 8, 8, 0);
						tv
								.setLayoutParams(new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.FILL_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));
						ll.addView(tv);
					} else if (content.get(i) instanceof ImageView) {
						ImageView im = (ImageView) content.get(i);
						im.setPadding(0, 8, 8, 0);
						ll.addView(im);
					} else if (content.get(i) instanceof TableData) {
						// add table body
						TableData ta = (TableData) content.get(i);
						TableItem ti = new TableItem(ta.getHeadString(), ta
								.getRecords(), ta.getProrate());
						ll.addView(ti.getView(TabShopDetail.this));
					}
				}
				// add menu
				if (!extraMenu.isEmpty()) {
					// The parent is cast to ShopTab, and its next button is reused as a menu
					// button that opens the options menu, where the extra labels appear.
					View v = ((ShopTab) getParent()).getNextButton();
					ImageView iv = (ImageView) v.findViewById(R.id.next);
					iv.setImageResource(R.drawable.icon_menu);
					v.setVisibility(View.VISIBLE);
					v.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							openOptionsMenu();
						}
					});
				}
				// wait for the image update
			} else if (msg.arg1 == ImageDownloaded) {
				// The bitmap travels in the view's tag, set by the image loader's end callback; a
				// null tag means no image was obtained, so the view is left as it was.
				ImageView iv = (ImageView) msg.obj;
				if (iv.getTag() != null)
					iv.setImageBitmap((Bitmap) iv.getTag());
			}

		}
	};
	private ArrayList<ExtraMenu> extraMenu;
	private Menu mMenu;

	/**
	 * When tab changed or popback.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The title is the detail label, a dash and the shop name from the intent, for example
		// "<label>-Cafe", and it is reset on each resume so returning to this tab restores it.
		String name = getIntent().getExtras().getString("selectedShopName");
		((TitleBtnActivity) getParent()).setTitleString(new StringBuilder(
				getString(R.string.STR_SHOP_DETAIL)).append('-').append(name)
				.toString());
		// Until the download ends extraMenu is still empty, so this only shows the menu button
		// when coming back after a parse; the handler covers the first time.
		if (!extraMenu.isEmpty()) {
			View v = ((ShopTab) getParent()).getNextButton();
			ImageView iv = (ImageView) v.findViewById(R.id.next);
			iv.setImageResource(R.drawable.icon_menu);
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openOptionsMenu();
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_scroll_view);
		// Bunde contains url of the server.
		this.url = getIntent().getExtras().getString("url");

		// get the shop by param from extras.
		try {
			// If the market lookup throws NullPointerException or finds nothing (another place
			// is loaded), the shop is taken from the favourites cache by the same id.
			this.shop = MarketData.getInstance().getShop(
					getIntent().getExtras().getString("selectedShop"));
		} catch (NullPointerException e) {
		}
		// indexOf compares a probe Shop built from the id alone, so the match depends on how Shop
		// defines equality.
		if (shop == null) {
			int id = FavoriteShop.getInstance().indexOf(
					new Shop(getIntent().getExtras()
							.getString("selectedShop")));
			// get shop caching
			shop = FavoriteShop.getInstance().elementAt(id);
		}
		// initialize list
		this.criticisms = new ArrayList<CriticismItemShow>();
		// The lists are created before any download is queued because parser fills them and the
		// handler reads them.
		this.extraMenu = new ArrayList<ExtraMenu>();
		// initialize content
		this.content = new Vector<Object>();

		// no confirm before download
		if (Config.getInstance().getProperty(Config.OFFLINE).equals(Config.FALSE)) {
			// showDialog must come first: onCreateDialog assigns dl, which the handler later
			// updates and dismisses.
			showDialog(DOWNLOAD_DETAIL);
			// connect queue
			ConnectQueue.getInstance().addDL(this);
			// The queue gets this activity's handler for hint updates, and this activity as the
			// listener whose processed posts the download-end message.
			ConnectQueue.getInstance().setHandler(handler);
			ConnectQueue.getInstance().setQueueProcessed(this);
		} else {
			showDialog(ONLINEHINT);
		}
	}

	/**
	 * Create dialog
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The spinner cannot be cancelled, so it stays up until the handler dismisses it on
		// download end.
		if (id == DOWNLOAD_DETAIL) {
			ProgressDialog prgdl = new ProgressDialog(this);
			prgdl.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			prgdl.setTitle(this.getResources().getString(R.string.STR_DOWNLOADING)
					+ ","
					+ this.getResources().getString(R.string.STR_PLEASEWAIT));
			// The first message comes from getHint; MSG_CHANGE_HINT messages replace it later.
			prgdl.setMessage(this.getHint());
			prgdl.setIndeterminate(true);
			prgdl.setCancelable(false);
			dl = prgdl;
			dialog = prgdl;
		} else if (id == ONLINEHINT) {
			dialog = new AlertDialog.Builder(TabShopDetail.this)
					.setIcon(R.drawable.alert_dialog_icon).setTitle(
							R.string.STR_GO_ONLINE).setMessage(
							this.getString(R.string.STR_GO_ONLINE_HINT))
					.setNegativeButton(R.string.STR_CANCEL,
							new DialogInterface.OnClickListener() {
								// Cancelling closes the screen without downloading anything.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// user click cancel button finish the
									// activity
									finish();
								}
							})
					.setPositiveButton(R.string.STR_OK,
							new DialogInterface.OnClickListener() {
								// Agreeing stores OFFLINE as FALSE and saves it, so later screens
								// skip this prompt, then repeats the start sequence used in
								// onCreate.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// user agree to go online
									Config.getInstance().setProperty(
											Config.OFFLINE, Config.FALSE);
									// save to file
									Config.getInstance().saveToStorage(
											new int[] { Config.OFFLINE });
									showDialog(DOWNLOAD_DETAIL);
									// connect queue
									ConnectQueue.getInstance().addDL(
											TabShopDetail.this);
									ConnectQueue.getInstance().setHandler(
											handler);
									ConnectQueue.getInstance()
											.setQueueProcessed(TabShopDetail.this);
								}
							}).create();
		}
		return dialog;
	}

	/**
	 * Call by online queue.
	 */
	public void downLoad() {
		// Delegates to continueDL, so a queued start and a continued one send the same request.
		continueDL();
	}

	/**
	 * Get the dialog display string.
	 */
	public String getHint() {
		return this.getString(R.string.STR_GETTING_SHOP_DETAIL);
	}

	/**
	 * Parser the xml which is download from server.
	 */
	public void parser(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		// With a null parser nothing is parsed and content stays empty, so the handler adds only
		// what is already in the lists.
		if (parser == null)
			return;
		int eventType = parser.getEventType();
		// Remembers the last txt or img start tag so the next TEXT event is read as text or as an
		// image address; it only changes when another txt or img tag starts.
		String section = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				// setOverall consumes events up to the overall end tag, so this loop continues
				// after it.
				if (parser.getName().equals("overall")) {
					// get the overall rate
					setOverall(parser);
				} else if (parser.getName().equals("txt")) {
					// get the content is text.and set type to string
					section = parser.getName();
				} else if (parser.getName().equals("img")) {
					// get the content is image.and set type to image
					section = parser.getName();
				} else if (parser.getName().equals("tab")) {
					// get the content is table.
					this.content.add(new TableData(parser));
				} else if (parser.getName().equals("extramenu")) {
					// get ext menu info
					try {
						ExtraMenu em = new ExtraMenu(parser);
						this.extraMenu.add(em);
					} catch (NullPointerException npe) {
						// this is possible, do nothing
					}
				}
				break;
			case XmlPullParser.END_TAG:
				// Returning at the detail end tag leaves any later events unread.
				if (parser.getName().equals("detail")) {
					return;// detail is parsed
				}
				break;
			case XmlPullParser.TEXT:
				if ("txt".equals(section)) {
					// add text content
					this.content.add(parser.getText());
				} else if ("img".equals(section)
						&& Config.getInstance().getProperty(Config.SHOWIMAGE).equals(Config.TRUE)) {
					// add image from the cache
					final CacheImageTempAsyn ci = new CacheImageTempAsyn(parser
							.getText());
					final ImageView im = new ImageView(this);
					// Runs when the image fetch ends: it stores the bitmap in the view's tag and
					// posts ImageDownloaded so the bitmap is set on the handler's thread.
					ci.setHttpEnd(new HttpEndListener() {

						public void processed(boolean canceled) {
							Message msg = new Message();
							im.setTag(ci.getImage(MarketData.getInstance() == null ? null : MarketData.getInstance()
									.getCacheImage()));
							msg.obj = im;
							msg.arg1 = ImageDownloaded;
							handler.sendMessage(msg);
						}

					});
					// A cached bitmap is shown at once; otherwise the view is added empty and
					// filled later by the callback.
					Bitmap tm = ci.getImage(MarketData.getInstance() == null ? null : MarketData.getInstance()
							.getCacheImage());
					if (tm != null)
						im.setImageBitmap(tm);
					// The view is added whether or not a bitmap exists, so the image keeps its
					// place in document order.
					this.content.add(im);
				}
				break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * Continue to get info from seiver.
	 */
	@Override
	public void continueDL() {
		// Posts "<detail sid='...' lan='...' userid='...'/>", encoded as UTF-8, to url followed by
		// /interface/mapsservice.aspx; lan is the locale string, such as en_US, and the reply
		// reaches parser through this activity as XMLParser.
		try {
			HttpSession
					.communicateSeverData(
							this,
									this.url
											+ "/interface/"
											+ "mapsservice.aspx",
									("<detail sid='"
									+ Method
											.isLegalString(this.shop.getId())
									+ "' lan='"
									+ Method.isLegalString(getResources()
											.getConfiguration().locale
											.toString()) + "' userid='"
									+ Config.getInstance().getProperty(Config.USERID) + "'/>")
											.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch only logs.
			e.printStackTrace();
		}

	}

	/**
	 * Get the info of overall tag.
	 * 
	 * @param overall
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void setOverall(XmlPullParser overall)
			throws XmlPullParserException, IOException {
		// Each item start tag inside overall becomes one CriticismItemShow; returning at the
		// overall end tag hands control back to parser at that point.
		if (overall == null)
			return;
		int eventType = overall.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (overall.getName().equals("item")) {
					CriticismItemShow civ = new CriticismItemShow(overall);
					criticisms.add(civ);
				}
				break;
			case XmlPullParser.END_TAG:
				if (overall.getName().equals("overall")) {
					return;// overall is parsed
				}
				break;
			}
			eventType = overall.next();
		}
	}

	/**
	 * The canceled flag is not read: the download-end message is posted either way, so the dialog
	 * is always dismissed.
	 */
	public void processed(boolean canceled) {
		Message msg = new Message();
		msg.arg1 = OsMsg.MSG_DOWNLOADEND.ordinal();
		handler.sendMessage(msg);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Kept so the favourite dialogs can switch group visibility later without rebuilding the
		// menu.
		mMenu = menu;
		this.setMenu(menu);
		return true;
	}

	public void setMenu(Menu menu) {
		// Clearing before inflating keeps the shop menu and extra labels from being added twice if
		// the menu is built again.
		menu.clear();
		this.getMenuInflater().inflate(R.menu.shop_menu, menu);
		// Exactly one of the two groups stays visible, depending on whether the shop id is already
		// a favourite.
		if (FavoriteShop.contains(shop.getId()))
			menu.setGroupVisible(R.id.notfavorite, false);
		else
			menu.setGroupVisible(R.id.favorited, false);
		// Extra items get no id of their own; onOptionsItemSelected finds them by matching the
		// title with the label.
		for (ExtraMenu em : this.extraMenu)
			menu.add(em.getLabel());
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Both favourite actions ask for confirmation, and only OK changes the cache and swaps the
		// visible groups on mMenu.
		if (item.getItemId() == R.id.addtofavorite) {
			new AlertDialog.Builder(TabShopDetail.this).setIcon(
					R.drawable.alert_dialog_icon).setMessage(
					new StringBuilder(this.getString(R.string.STR_ADD_FAV_PREFIX)).append(this.shop.getName()).append(this.getString(R.string.STR_ADD_FAV_SUFFIX)).toString()).setPositiveButton(
					R.string.STR_OK,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							FavoriteShop.add(shop);
							mMenu.setGroupVisible(R.id.notfavorite, false);
							mMenu.setGroupVisible(R.id.favorited,true);
						}
					}).setNegativeButton(
					R.string.STR_CANCEL, null).show();

		} else if (item.getItemId() == R.id.removetofavorite) {
			new AlertDialog.Builder(TabShopDetail.this).setIcon(
					R.drawable.alert_dialog_icon).setMessage(
					new StringBuilder(this.getString(R.string.STR_DEL_FAV_PREFIX)).append(this.shop.getName()).append(this.getString(R.string.STR_DEL_FAV_SUFFIX)).toString()).setPositiveButton(
					R.string.STR_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							FavoriteShop.remove(shop);
							mMenu.setGroupVisible(R.id.notfavorite, true);
							mMenu.setGroupVisible(R.id.favorited,false);
						}
					}).setNegativeButton(R.string.STR_CANCEL, null)
					.show();
		} else if (item.getItemId() == R.id.sms) {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			// With a selectedMap such as "ab_12" the place is "12", the text after the first
			// underscore; otherwise a shop id "ab_7" gives the label key "ab" and place "7", and a
			// favourite named "Cafe(7)" becomes "Cafe".
			if(this.getIntent().getStringExtra("selectedMap") != null)
			{
				sendIntent.putExtra("sms_body", new StringBuilder(this.getString(R.string.STR_IMIN)).append(MarketData.getInstance().getMarketName()).append(" ").append(shop.getName()).append("(").append(this.getIntent().getStringExtra("selectedMap").substring(this.getIntent().getStringExtra("selectedMap").indexOf('_') + 1)).append(")").append(this.getString(R.string.STR_IMINSUFFIX)).toString());
			} else {
				// The place comes from the shop id; a favourite's name drops the "(place)" it ends
				// with.
				sendIntent.putExtra("sms_body", new StringBuilder(this.getString(R.string.STR_IMIN)).append(MarketLabel.getMarketLabel(shop.getId().substring(0, shop.getId().indexOf("_")).toLowerCase()).getName()).append(" ").append(shop instanceof FavoriteShop ? shop.getName().substring(0, shop.getName().lastIndexOf('(')) : shop.getName()).append("(").append(shop.getId().substring(shop.getId().indexOf('_') + 1)).append(")").append(this.getString(R.string.STR_IMINSUFFIX)).toString());
			}
			// ACTION_VIEW with the mms-sms type and an sms_body extra opens the messaging screen
			// with the text filled in.
			sendIntent.setType("vnd.android-dir/mms-sms");
			startActivity(sendIntent);
		} else {
			// Any other item is looked up among the extra menus by title, and the first match
			// wins; with no match it returns false so the item is left unhandled.
			ExtraMenu getForm = null;
			for (ExtraMenu em : this.extraMenu) {
				if (em.getLabel().equals(item.getTitle())) {
					getForm = em;
					break;
				}
			}
			if (getForm == null)
				return false;
			Intent intent = new Intent();
			intent.setClass(TabShopDetail.this, ExtraFormActivity.class);
			intent
					.putExtra(this.getResources().getString(
							R.string.activity_param_selectedshop), shop.getId());
			intent.putExtra(this.getResources().getString(
					R.string.activity_param_extraform), getForm);
			// ExtraFormActivity receives the shop id and the chosen ExtraMenu under
			// resource-defined keys.
			startActivityForResult(intent, GET_CODE);
		}
		return true;
	}
}
