/*
 * Fetches one shop's detail document from the server, parses it into criticisms, display items
 * (text, image views, tables) and extra menu entries, and then builds these into the scrolling
 * layout. In offline mode it first asks to go online, and only then queues the download through
 * ConnectQueue, with this activity as downloader, XML parser and end listener and with its handler
 * for messages. parser and setOverall fill the shared lists, and the handler's download-end branch
 * renders them and dismisses the progress dialog that onCreateDialog stored in dl. Images may
 * arrive later, through a per-image callback that posts ImageDownloaded to the same handler. Extra
 * menu entries become options menu items that open ExtraFormActivity.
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

public class ShopDetail extends Activity implements DownLoader,OnlineListener,XMLParser,HttpEndListener {
	/**
	 * Set only when the DOWNLOAD_DETAIL progress dialog is built, and used by the handler's hint
	 * and end branches, so those messages need that dialog to exist first.
	 */
	private Dialog dl;
	private String shopId;
	private String url;
	private static final int DOWNLOAD_DETAIL = 0;
	/**
	 * Both are 0, but DOWNLOAD_DETAIL is a dialog id and GET_CODE is an activity request code, so
	 * they do not clash.
	 */
	private static final int GET_CODE = 0;
	private static final int ONLINEHINT = 1;
	/**
	 * Checked against msg.arg1 only after the two OsMsg ordinal branches.
	 */
	private static final int ImageDownloaded = 2;
	private ArrayList<CriticismItemShow> criticisms;
	/**
	 * Holds Strings, ImageViews and TableData in document order; the handler renders each by type
	 * and skips any other type.
	 */
	private Vector<Object> content;
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			if(msg.arg1==OsMsg.MSG_CHANGE_HINT.ordinal())
			{
				((ProgressDialog)dl).setMessage(msg.obj.toString());
			}
			else if(msg.arg1==OsMsg.MSG_DOWNLOADEND.ordinal())
			{
				// Criticisms are added before the content items, so they always sit above the
				// text, images and tables.
				dl.dismiss();
				LinearLayout ll = (LinearLayout)findViewById(R.id.LinearLayout_common);
				for(CriticismItemShow ci:criticisms){
					ll.addView(ci.getView(ShopDetail.this,LayoutInflater.from(ShopDetail.this)));
				}
				for(int i=0;i<content.size();i++){
					if(content.get(i) instanceof String){
						TextView tv = new TextView(ShopDetail.this);
						tv.setText(content.get(i).toString());
						tv.setTextColor(ShopDetail.this.getResources().getColor(R.color.ForntFont));
						tv.setPadding(0, 8, 8, 0);
						// Each text block fills the row's width and wraps to its own height.
						tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						ll.addView(tv);
					}
					else if(content.get(i) instanceof ImageView){
						ImageView im = (ImageView)content.get(i);
						im.setPadding(0, 8, 8, 0);
						ll.addView(im);
					}
					else if(content.get(i) instanceof TableData){
						TableData ta = (TableData)content.get(i);
						TableItem ti = new TableItem(ta.getHeadString(),ta.getRecords(),ta.getProrate());
						ll.addView(ti.getView(ShopDetail.this));
					}
				}
				// The menu button is shown only when the document listed at least one extramenu
				// entry; the button opens the options menu built from those entries.
				if(!extraMenu.isEmpty()){
					((ImageView)findViewById(R.id.next)).setImageResource(R.drawable.icon_menu);
					View bv = findViewById(R.id.LinearLayout_next);
					bv.setVisibility(View.VISIBLE);
					bv.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							ShopDetail.this.openOptionsMenu();
						}
					});
				}
			}
			else if(msg.arg1== ImageDownloaded)
			{
				// the downloaded bitmap travels in the view's tag
				ImageView iv = (ImageView)msg.obj;
				// The tag is null when the late image fetch returned no bitmap, and the view is
				// then left blank.
				if(iv.getTag()!=null){
					iv.setImageBitmap((Bitmap)iv.getTag());
				}
			}
		}
	};
	private ArrayList<ExtraMenu> extraMenu;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
			// requestWindowFeature must come before setContentView, and setFeatureInt for the
			// custom title after it, or the custom title bar is not installed.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.common_scroll_view);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_main);
			((ImageView)findViewById(R.id.prev)).setImageResource(R.drawable.backicon);
			findViewById(R.id.LinearLayout_pre).setVisibility(View.VISIBLE);
			findViewById(R.id.LinearLayout_pre).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The back icon acts as a Back key press; it passes no KeyEvent.
					onKeyDown(KeyEvent.KEYCODE_BACK, null);
				}
			});
			// The next area stays hidden until the download ends and extra menu entries are found.
			findViewById(R.id.LinearLayout_next).setVisibility(View.INVISIBLE);
			// The url extra is the server base used to build the request address in continueDL.
			this.url = this.getIntent().getExtras().getString("url");
			this.shopId = this.getIntent().getExtras().getString("selectedShop");
			criticisms = new ArrayList<CriticismItemShow>();
			extraMenu = new ArrayList<ExtraMenu>();
			content = new Vector<Object>();
			// The stored OFFLINE property is compared as a string with Config.FALSE.
			if(Config.getInstance().getProperty(Config.OFFLINE).equals(Config.FALSE))
			{
				// showDialog builds the progress dialog synchronously, so dl is set before the job
				// is queued and its messages can arrive.
				showDialog(DOWNLOAD_DETAIL);
				ConnectQueue.getInstance().addDL(this);
				ConnectQueue.getInstance().setHandler(handler);
				ConnectQueue.getInstance().setQueueProcessed(this);
			}
			else{
				// In offline mode, nothing is fetched until the user agrees to go online.
				showDialog(ONLINEHINT);
			}
			String name = this.getIntent().getExtras().getString("selectedShopName");
			((TextView)findViewById(R.id.title)).setText(getString(R.string.STR_SHOP_DETAIL)+'-'+name);
	}

	public Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		if(id==DOWNLOAD_DETAIL)
		{
			ProgressDialog prgdl = new ProgressDialog(this);
			prgdl.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			prgdl.setTitle(getResources().getString(R.string.STR_DOWNLOADING)+","+getResources().getString(R.string.STR_PLEASEWAIT));
			prgdl.setMessage(getHint());
			prgdl.setIndeterminate(true);
			// Not cancelable, so the spinner stays until the download-end message dismisses it.
			prgdl.setCancelable(false);
			dl = prgdl;
			dialog = prgdl;
		}
		else if(id==ONLINEHINT)
		{
			dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.STR_GO_ONLINE)
            .setMessage(getString(R.string.STR_GO_ONLINE_HINT))
            .setNegativeButton(R.string.STR_CANCEL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Declining to go online closes the screen, since it has nothing to show
                	// offline.
                	ShopDetail.this.finish();
                }
            })
            .setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// The online setting is saved to storage, so the change outlasts this screen,
                	// and then the same steps as in onCreate start the download.
                	Config.getInstance().setProperty(Config.OFFLINE, Config.FALSE);
					Config.getInstance().saveToStorage(new int[]{Config.OFFLINE});
					showDialog(DOWNLOAD_DETAIL);
    				ConnectQueue.getInstance().addDL(ShopDetail.this);
    				ConnectQueue.getInstance().setHandler(handler);
    				ConnectQueue.getInstance().setQueueProcessed(ShopDetail.this);
                }
            })
            .create();
		}
		return dialog;
	}

	
	public String getHint() 
	{
		// The first message shown in the progress dialog, until a MSG_CHANGE_HINT message replaces
		// it.
		return getString(R.string.STR_GETTING_SHOP_DETAIL);
	}

	public void downLoad() 
	{
		// Forwards to continueDL, which sends the request.
		continueDL();
	}

	public void continueDL()
	{
		try {
			// Posts a one-element XML request, UTF-8 encoded, to the base url plus the
			// mapsservice.aspx path. It carries the shop id, the locale string (such as en_US) and
			// the stored user id, and the first two pass through Method.isLegalString.
			HttpSession
			.communicateSeverData(
					this,
							url + "/interface/" + "mapsservice.aspx",
							("<detail sid='"+Method.isLegalString(shopId)+"' lan='"+Method.isLegalString(getResources().getConfiguration().locale.toString())+"' userid='"+Config.getInstance().getProperty(Config.USERID)+"'/>")
							.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			// The exception is only logged, and no request is sent.
			e.printStackTrace();
			
		}
	}

	public void parser(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		if(parser!=null){
			int eventType = parser.getEventType();
			// cur remembers the last txt or img start tag and is not cleared at end tags, so TEXT
			// events keep going to that kind until another txt or img begins.
			String cur = null;
			while(eventType != XmlPullParser.END_DOCUMENT){
				 switch (eventType) {
	             case XmlPullParser.START_DOCUMENT:
	                 break;
	             case XmlPullParser.START_TAG:
	                 if(parser.getName().equals("overall")){
	                	 // setOverall takes over at the overall start tag and returns at its end
	                	 // tag, so this loop then continues after it.
	                	 setOverall(parser);
	                 }
	                 else if(parser.getName().equals("txt")){
	                	 cur = parser.getName();
	                 }
	                 else if(parser.getName().equals("img")){
	                	 cur = parser.getName();
	                 }
	                 else if(parser.getName().equals("tab")){
	                	 content.add(new TableData(parser));
	                 }
		             else if(parser.getName().equals("extramenu")){
		            	 // An ExtraMenu whose parsing throws NullPointerException is dropped, and
		            	 // the rest of the document is still parsed.
		            	 try{
		            		 extraMenu.add(new ExtraMenu(parser));
		            	 }
		            	 catch(NullPointerException e){
		            		
		            	 }
		             }
	                 break;
	             case XmlPullParser.END_TAG:
	                 // Parsing stops at the closing detail tag even if more events follow.
	                 if (parser.getName().equals("detail")) {  
	                       return;  
	                 }
	                 break;
	             case XmlPullParser.TEXT:
	            		 if("txt".equals(cur)){
	            			content.add(parser.getText());
	            		 }
	            		 else if("img".equals(cur)&&Config.getInstance().getProperty(Config.SHOWIMAGE).equals(Config.TRUE)){
	            			 final CacheImageTempAsyn ci = new CacheImageTempAsyn(parser.getText());
	            			 final ImageView im = new ImageView(this);
	            			 ci.setHttpEnd(new HttpEndListener() {
								
								public void processed(boolean canceled) {
									Message msg = new Message();
				            		// When the fetch finishes, the callback stores the bitmap in
				            		// the view's tag, and the handler applies it; the view is
				            		// already in content, so it updates in place.
				            		im.setTag(ci.getImage(MarketData.getInstance() == null ? null : MarketData.getInstance().getCacheImage()));
									msg.obj = im;
									msg.arg1 = ImageDownloaded;
									handler.sendMessage(msg);
								}
							});
	            			 // The cache is tried at once, and the view is added whether or not a
	            			 // bitmap is found, so a missing image can still arrive later through
	            			 // the callback.
	            			 Bitmap tm = ci.getImage(MarketData.getInstance() == null ? null : MarketData.getInstance().getCacheImage());
							if(tm!=null){
								im.setImageBitmap(tm);
							}
	            			content.add(im);
	            		 }
			                
			         break;
				 }
				 eventType = parser.next();
			}
		}
	}

	/**
	 * Must be called with the parser on the overall start tag; each item start tag inside becomes
	 * a CriticismItemShow, up to the closing overall tag.
	 */
	private void setOverall(XmlPullParser overall)  throws XmlPullParserException,
	IOException {
		if(overall!=null){
			int eventType = overall.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				 switch (eventType) {
	             case XmlPullParser.START_DOCUMENT:
	                 break;
	             case XmlPullParser.START_TAG:
	                 if(overall.getName().equals("item")) {
	                	 CriticismItemShow civ = new CriticismItemShow(overall);
	                	 criticisms.add(civ);
	                	 
	                 }
	                 break;
	             case XmlPullParser.END_TAG:
	                 if (overall.getName().equals("overall")) {  
	                       return;  
	                 }
	                 break;
	                 
				 }
				 eventType = overall.next();
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The menu is rebuilt from extraMenu, whose labels are the menu titles that
		// onOptionsItemSelected matches on.
		setMenu(menu);
		return true;
	}
	public void setMenu(Menu mMenu){
		mMenu.clear();
		for(ExtraMenu em:extraMenu){
			mMenu.add(em.getLabel());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ExtraMenu getForm = null;
		for(ExtraMenu em:extraMenu){
			// The first entry whose label equals the item's title is used, so with duplicate
			// labels the later entries are never chosen.
			if(em.getLabel().equals(item.getTitle())){
				getForm = em;
				break;
			}
		}
		if(getForm == null){
			return false;
		}
		else{
			Intent intent = new Intent();
			intent.setClass(this, ExtraFormActivity.class);
			intent.putExtra(this.getResources().getString(R.string.activity_param_selectedshop), shopId);
			// The ExtraMenu object goes into the intent as an extra, under a key taken from a
			// string resource, and the shop id likewise goes under a resource key.
			intent.putExtra(this.getResources().getString(R.string.activity_param_extraform), getForm);
			startActivityForResult(intent, GET_CODE);
		}
		return true;
	}
	public void processed(boolean canceled) {
		Message msg = new Message();
		msg.arg1 = OsMsg.MSG_DOWNLOADEND.ordinal();
		// The canceled flag is ignored, and every end of the queue leads to the same render step
		// on the handler.
		handler.sendMessage(msg);
	}
}
