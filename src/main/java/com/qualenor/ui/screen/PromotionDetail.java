/*
 * Shows the detail of one promotion for a shop, with the shop id, promotion id, title and server
 * address read from the starting intent's extras. When the OFFLINE setting is FALSE it shows a
 * spinner and registers itself with ConnectQueue as the download job, the message handler and the
 * completion listener; otherwise it first asks the user to go online. continueDL posts a small
 * promotion XML request, and parser turns the reply into an ordered content list plus extra menu
 * entries. processed then posts MSG_DOWNLOADEND so that handler, bound to the main thread, builds
 * the views in document order.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.OsMsg;
import com.qualenor.data.XMLParser;
import com.qualenor.data.database.CacheImageTempAsyn;
import com.qualenor.data.database.market.MarketData;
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

public class PromotionDetail extends Activity implements DownLoader, OnlineListener, XMLParser, HttpEndListener {

	/**
	 * DOWNLOAD_DETAIL and ONLINEHINT are dialog ids for showDialog; GET_CODE is only a request
	 * code for startActivityForResult, so sharing the value 0 with DOWNLOAD_DETAIL does not
	 * matter.
	 */
	protected static final int DOWNLOAD_DETAIL = 0;
	private static final int GET_CODE = 0;
	protected static final int ONLINEHINT = 1;
	/**
	 * Sent in msg.arg1 with an ImageView as msg.obj whose tag holds the bitmap to show.
	 */
	protected static final int ImageDownloaded = 2;

	/**
	 * Stays null until the DOWNLOAD_DETAIL dialog is created; handler casts it to ProgressDialog
	 * to change its message and dismisses it at the end.
	 */
	protected Dialog dl;
	protected String httpadd;
	protected String sid;
	protected String id;
	protected ArrayList<ExtraMenu> extraMenu;
	/**
	 * Body of the promotion in document order; each element is a String, an ImageView or a
	 * TableData, and handler renders them in exactly this order.
	 */
	protected Vector<Object> content;
	/**
	 * Each entry is rendered above all content items.
	 */
	protected ArrayList<CriticismItemShow> criticisms;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, or Android rejects the request;
		// setFeatureInt then installs the custom title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.common_scroll_view);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_main);
		findViewById(R.id.LinearLayout_next).setVisibility(View.INVISIBLE);
		
		// The intent must carry extras; if getExtras returns null these lines throw.
		sid = this.getIntent().getExtras().getString("selectedShop");
		id = this.getIntent().getExtras().getString("selectedPro");
		httpadd = this.getIntent().getExtras().getString("httpAdd");
		View bv = findViewById(R.id.LinearLayout_pre);
		bv.setVisibility(View.VISIBLE);
		bv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The title bar's back area is routed through onKeyDown as a back key press.
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});
		ImageView im = (ImageView)findViewById(R.id.prev);
		im.setImageResource(R.drawable.backicon);

		TextView tv = (TextView)findViewById(R.id.title);
		tv.setText(this.getIntent().getExtras().getString("proTitle"));
				
		// These lists must exist before the download is queued, since parser fills them and
		// handler reads them.
		criticisms = new ArrayList<CriticismItemShow>();
		extraMenu = new ArrayList<ExtraMenu>();
		content = new Vector<Object>();
		if (Config.getInstance().getProperty(Config.OFFLINE).equals(Config.FALSE)) {

			// The spinner is shown before queuing so dl is set before any handler message casts or
			// dismisses it.
			showDialog(DOWNLOAD_DETAIL);
			// 下载促销详细信息
			ConnectQueue.getInstance().addDL(this);

			ConnectQueue.getInstance().setHandler(this.handler);

			ConnectQueue.getInstance().setQueueProcessed(this);

		}else{
			showDialog(ONLINEHINT);
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DOWNLOAD_DETAIL) {
			ProgressDialog prgdl = new ProgressDialog(this);
			prgdl.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			prgdl.setTitle(this.getResources().getString(R.string.STR_DOWNLOADING)
					+ "," + this.getResources().getString(R.string.STR_PLEASEWAIT));
			prgdl.setMessage(this.getHint());
			prgdl.setIndeterminate(true);
			// Not cancelable, so the spinner stays until the MSG_DOWNLOADEND branch of handler
			// dismisses it.
			prgdl.setCancelable(false);
			this.dl = prgdl;
			dialog = prgdl;
		} else if (id == ONLINEHINT) {
			dialog = new AlertDialog.Builder(this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(R.string.STR_GO_ONLINE)
					.setMessage(this.getString(R.string.STR_GO_ONLINE_HINT))
					.setNegativeButton(R.string.STR_CANCEL,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									PromotionDetail.this.finish();
								}

							}).setPositiveButton(R.string.STR_OK,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// OK switches to online mode, saves only the OFFLINE key, then
									// runs the same spinner and queue sequence as onCreate.
									Config.getInstance().setProperty(Config.OFFLINE,
											Config.FALSE);
									Config.getInstance().saveToStorage(
											new int[] { Config.OFFLINE });
									
									PromotionDetail.this.showDialog(DOWNLOAD_DETAIL);
									// 下载促销详细信息
									ConnectQueue.getInstance().addDL(PromotionDetail.this);

									ConnectQueue.getInstance().setHandler(PromotionDetail.this.handler);

									ConnectQueue.getInstance().setQueueProcessed(PromotionDetail.this);

								}
							}).create();
		}
		return dialog;
	}

	@Override
	public void downLoad() {
		// The DownLoader entry point simply starts the request.
		this.continueDL();

	}

	@Override
	public String getHint() {
		return this.getString(R.string.STR_GETTING_PROMOTION_DETAIL);
	}

	@Override
	public void parser(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		// Walks events until END_DOCUMENT or the closing promotion tag; tagName records whether
		// the last start tag was txt or img so the next TEXT event is routed. Example:
		// <txt>Hi</txt><img>u</img> adds "Hi" then an ImageView for u.
		if (parser != null) {
			int event = parser.getEventType();
			String tagName = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("txt")) {
						tagName = parser.getName();
					} else if (parser.getName().equals("img")) {
						tagName = parser.getName();
					} else if (parser.getName().equals("tab")) {
						content.add(new TableData(parser));
					} else if (parser.getName().equals("extramenu")) {
						// An extra menu entry whose constructor throws NullPointerException is
						// skipped and parsing continues.
						try {
							this.extraMenu.add(new ExtraMenu(parser));
						} catch (NullPointerException npe) {

						}
					}
					break;
				case XmlPullParser.END_TAG:
					// Text after a closing txt or img tag, such as indentation, is not content.
					tagName = null;
					// Returning here leaves any events after </promotion> unread.
					if (parser.getName().equals("promotion")) {
						return;				
					}
					break;
				case XmlPullParser.TEXT:
					if ("txt".equals(tagName)) {
						content.add(parser.getText());
					} else if ("img".equals(tagName) && Config.getInstance().getProperty(Config.SHOWIMAGE).equals(Config.TRUE)) {
						// The ImageView is added to content at once so it keeps its place; a
						// cached bitmap is set now, and when the download ends the listener stores
						// the bitmap in the view's tag and posts the view to handler to set it.
						final CacheImageTempAsyn ci = new CacheImageTempAsyn(
								parser.getText());
						final ImageView im = new ImageView(PromotionDetail.this);
						ci.setHttpEnd(new HttpEndListener() {

							@Override
							public void processed(boolean canceled) {
								Message msg = new Message();
								// With no MarketData instance, getImage receives null as its
								// cache.
								im.setTag(ci.getImage(MarketData.getInstance() == null ? null : MarketData.getInstance()
										.getCacheImage()));
								msg.obj = im;
								msg.arg1 = PromotionDetail.ImageDownloaded;
								PromotionDetail.this.handler.sendMessage(msg);
							}

						});
						Bitmap tm = ci.getImage(MarketData.getInstance() == null ? null : MarketData.getInstance()
								.getCacheImage());
						if (tm != null) {
							im.setImageBitmap(tm);
						}
						content.add(im);
					}
					break;
				}
				event = parser.next();
			}
		}
	}

	@Override
	public void continueDL() {
		// Example: id 12, locale en_US and user id 7 give <promotion id='12' lan='en_US'
		// userid='7'/>, sent as UTF-8 to the mapsservice.aspx path under httpadd.
		String body = "<promotion id='"
				+ Method.isLegalString(this.id) + "' lan='"
				+ Method.isLegalString(this.getResources().getConfiguration().locale.toString()) + "' userid='"
				+ Config.getInstance().getProperty(Config.USERID) + "'/>";
		try {
			HttpSession.communicateSeverData(this, this.httpadd + "/interface/"
					+ "mapsservice.aspx", body.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this catch does not run in practice.
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    setMenu(menu);
		return true;
	}
	public void setMenu(Menu mMenu){
		// Clearing first keeps repeated calls from adding each label again.
		mMenu.clear();
	    for (ExtraMenu em : this.extraMenu) {
	    	mMenu.add(em.getLabel());
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The chosen item is matched back by label; the first entry with that label wins, so
		// duplicate labels all open the same form.
		ExtraMenu getForm = null;
		for (ExtraMenu em : this.extraMenu) {
			if (em.getLabel().equals(item.getTitle())) {
				getForm = em;
				break;
			}
		}
		if (getForm == null) {
			return false;
		} else {
			Intent intent = new Intent();
			intent.setClass(this, ExtraFormActivity.class);
			intent.putExtra(this.getResources().getString(
					R.string.activity_param_selectedshop), this.sid);
			intent.putExtra(this.getResources().getString(
					R.string.activity_param_extraform), getForm);
			startActivityForResult(intent, GET_CODE);
		}
		return true;
	}
	
	
	/**
	 * Dispatches on msg.arg1: hint text updates, the end of the download, or a finished image.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == OsMsg.MSG_CHANGE_HINT.ordinal()) {
				((ProgressDialog) dl).setMessage(msg.obj.toString());
			} 
			else 
			
			if (msg.arg1 == OsMsg.MSG_DOWNLOADEND.ordinal()) {
				// Criticism views go first, then each content element by type; other element types
				// are ignored.
				dl.dismiss();
				TableItem ti;
				LinearLayout ll = (LinearLayout)findViewById(R.id.LinearLayout_common);
				for (CriticismItemShow ci : criticisms) {
					ll.addView(ci.getView(PromotionDetail.this, LayoutInflater.from(PromotionDetail.this)));
				}
				for(int i=0;i<content.size();i++){
					if(content.get(i) instanceof String){
						TextView tv = new TextView(PromotionDetail.this);
						tv.setText(content.get(i).toString());
						
						tv.setTextColor(getResources().getColor(R.color.ForntFont));
						tv.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
						ll.addView(tv);
					}else if(content.get(i) instanceof ImageView){
						ImageView im = (ImageView)content.get(i);
						// Padding is 0 left, 8 top, 8 right, 0 bottom.
						im.setPadding(0, 8, 8, 0);
						ll.addView(im);						
					}else if(content.get(i) instanceof TableData){
						TableData ta = (TableData)content.get(i);
						ti = new TableItem(ta.getHeadString(), ta.getRecords(), ta.getProrate());
						ll.addView(ti.getView(PromotionDetail.this));
					}
				}
				
				
				// The menu button appears only when at least one extra menu entry was parsed; it
				// opens the options menu built by setMenu.
				if(!extraMenu.isEmpty()){
					ImageView im = (ImageView)findViewById(R.id.next);
					im.setImageResource(R.drawable.icon_menu);
					View bv = findViewById(R.id.LinearLayout_next);
					bv.setVisibility(View.VISIBLE);
					bv.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							PromotionDetail.this.openOptionsMenu();
						}
						
					});
				}
			}else if(msg.arg1 == PromotionDetail.ImageDownloaded){
				ImageView iv = (ImageView)msg.obj;
				// The tag is null when getImage returned no bitmap, and the view then stays blank.
				if(iv.getTag() != null){
				iv.setImageBitmap((Bitmap) iv.getTag());
				}
			}

		}
	};

	@Override
	public void processed(boolean canceled) {
		// canceled is ignored, so the spinner is always dismissed and whatever was parsed is
		// shown.
		Message msg = new Message();
		msg.arg1 = OsMsg.MSG_DOWNLOADEND.ordinal();
		handler.sendMessage(msg);
		
	}
}
