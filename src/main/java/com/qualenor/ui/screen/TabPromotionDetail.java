/*
 * Shows the detail of one promotion inside a TitleBtnActivity parent, which supplies the title
 * text and a menu button. onCreate resolves the shop from market data or favorites and reads the
 * promotion id and server address from the intent. When online, it opens a progress dialog and
 * registers itself with ConnectQueue as downloader, handler and end listener; downLoad posts an
 * XML request through HttpSession. parser turns the XML reply into content, an ordered list of
 * text, images and tables, plus extraMenu entries. processed then posts the end message, and the
 * handler renders content into the layout. The options menu offers favorite add or remove, an SMS
 * share and the extra forms.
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
import android.view.MenuInflater;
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

public class TabPromotionDetail extends Activity implements DownLoader, OnlineListener,XMLParser,HttpEndListener{
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	protected static final int DOWNLOAD_DETAIL = 0;
	protected static final int ONLINEHINT = 1;
	/**
	 * arg1 value for the image-ready message, checked alongside OsMsg ordinals.
	 */
	private static final int ImageDownloaded=2;
	protected String id;
	protected String httpadd;
	protected ArrayList<CriticismItemShow> criticismItems;
	protected ArrayList<ExtraMenu> extraMenu;
	private Dialog dialog ;
	/**
	 * Request code used when opening ExtraFormActivity.
	 */
	private static final int GET_CODE=0;
	/**
	 * Parsed body in document order: String, ImageView or TableData; the handler renders it in
	 * that same order.
	 */
	protected Vector<Object>content;
	protected String sid;
	private Shop shop;
	private Menu mMenu;
	   /**
	    * Messages are told apart by arg1, not what.
	    */
	   protected Handler handler=new Handler()
	  {
			
			@Override
			public void handleMessage(Message msg) 
			{
				
				if(msg.arg1==OsMsg.MSG_CHANGE_HINT.ordinal())
				{
					 ((ProgressDialog)dialog).setMessage(msg.obj.toString());
				}else if(msg.arg1==OsMsg.MSG_DOWNLOADEND.ordinal())
				{
					dialog.dismiss();
				    LinearLayout llt;
				    llt=(LinearLayout) TabPromotionDetail.this.findViewById(R.id.LinearLayout_common);
					
				    // Criticism items go in above the parsed content.
				    for(	CriticismItemShow ci:criticismItems){
				    llt.addView(ci.getView(TabPromotionDetail.this,LayoutInflater.from(TabPromotionDetail.this)));
							
					}
				    for(int i=0;i<content.size();i++)
					{
					if(content.get(i)instanceof String){
						 
						TextView tv = new TextView(TabPromotionDetail.this);
						tv.setTextColor(getResources().getColor(R.color.ForntFont));
						tv.setText(content.get(i).toString());
						tv.setPadding(0, 8, 8, 0);
						tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						llt.addView(tv);	
						}
						else 
							if(content.get(i)instanceof ImageView)
						    {
								
							   ImageView im=(ImageView) content.get(i);
							   im.setPadding(0, 8, 8, 0);
							   llt.addView(im); 
						    }
					else if(content.get(i)instanceof TableData){
						TableData ta=(TableData) content.get(i);
						TableItem ti = new TableItem(ta.getHeadString(),ta.getRecords(),ta.getProrate());
						   llt.addView(ti.getView(TabPromotionDetail.this));
						   }
					}
					
					// Repeats the onResume button setup, because onResume can run before parsing
					// has filled extraMenu.
					if (!extraMenu.isEmpty()) {
						View button = ((TitleBtnActivity) getParent())
								.getNextButton();
						ImageView iv = (ImageView) button
								.findViewById(R.id.next);
						iv.setImageResource(R.drawable.icon_menu);
						button.setVisibility(View.VISIBLE);
						button.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								openOptionsMenu();
							}

						});
					}
				}else if(msg.arg1==ImageDownloaded){
					ImageView iv=(ImageView)msg.obj;
					// The tag is null when no bitmap was obtained, and then the view keeps
					// whatever it showed.
					if(iv.getTag()!=null){
						iv.setImageBitmap((Bitmap)iv.getTag());
					}
					
				}
				
			}
			
		};
		
		
		  @Override
		public void onCreate(Bundle savedInstanceState) {
		      	super.onCreate(savedInstanceState);
		      	
		     	setContentView(R.layout.common_scroll_view); 
		     	
		     	// Extras must be present; getExtras() is dereferenced directly.
		     	sid=getIntent().getExtras().getString("selectedShop");
		     	// A failed or empty market lookup falls back to the favorites list, found by a
		     	// Shop built from sid. The place's own promotion (sid is the place id) keeps null.
		     	try{
				// A NullPointerException here, such as when MarketData has no instance, leaves
				// shop null.
				shop=MarketData.getInstance().getShop(sid);
				}catch(NullPointerException e)
				{
				}
				if(shop==null&&FavoriteShop.contains(sid))
				{
				// contains is checked first, so indexOf should find the entry before elementAt
				// reads it.
				int id=FavoriteShop.getInstance().indexOf(new Shop(sid));
				 shop=FavoriteShop.getInstance().elementAt(id);
				}
				 id=getIntent().getExtras().getString("selectedPro");
				 httpadd=getIntent().getExtras().getString("url");
		    	 criticismItems=new ArrayList<CriticismItemShow>();
		    	 extraMenu=new ArrayList<ExtraMenu>();
		    	 content=new Vector<Object>();
		    	  
		     // Any value other than FALSE counts as offline and leads to the go-online prompt.
		     if(Config.getInstance().getProperty(Config.OFFLINE).equals(Config.FALSE))
			     { 	   
		     	       
			                 showDialog(DOWNLOAD_DETAIL);    
				    	       
	     	             
			    	     // The same three registrations are repeated in the go-online dialog's OK
			    	     // handler.
			    	     ConnectQueue.getInstance().addDL(this);
			    	     ConnectQueue.getInstance().setHandler(handler);
			    	     ConnectQueue.getInstance().setQueueProcessed(this);
			    }else{
			     showDialog(ONLINEHINT);
		     }
			    
			   

		}

		@Override
		public void onResume() {
		super.onResume();
		// The title reads as the shop-detail string, a '-', and the proTitle extra.
		String name=getIntent().getExtras().getString("proTitle");
		((TitleBtnActivity) getParent()).setTitleString(getString(R.string.STR_SHOP_DETAIL)+'-'+name);
		// On returning to this screen, the menu button is restored if extra forms were already
		// parsed.
		if(!extraMenu.isEmpty()){
        View button=((TitleBtnActivity)getParent()).getNextButton();
        ImageView iv=(ImageView)button.findViewById(R.id.next);
        iv.setImageResource(R.drawable.icon_menu);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}

		});
		}
		}
		 @Override
			public Dialog onCreateDialog (int id) {
		    	
		        // Unknown ids return null.
		        Dialog dl=null;
		        switch (id){
		        case DOWNLOAD_DETAIL:
		          ProgressDialog prgdl = new ProgressDialog(this);
		          prgdl.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					prgdl.setTitle(getResources().getString(
							R.string.STR_DOWNLOADING)
							+ ","
							+ getResources().getString(R.string.STR_PLEASEWAIT));
					prgdl.setMessage(getHint());
		          prgdl.setIndeterminate(true);
		          // Cannot be cancelled; only the download-end message dismisses it.
		          prgdl.setCancelable(false);
		          // Kept in a field so the handler can update its text and dismiss it.
		          dialog = prgdl;
		          dl=prgdl;
		        break;
		        case ONLINEHINT:
		       dl =  new AlertDialog.Builder(this)
		            .setIcon(R.drawable.alert_dialog_icon)
		            .setTitle(R.string.STR_GO_ONLINE)
		            .setMessage(getString(R.string.STR_GO_ONLINE_HINT))
		            .setNegativeButton(R.string.STR_CANCEL, null)
		            .setPositiveButton(R.string.STR_OK, new  DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                  

		                 // Accepting turns offline mode off, stores that setting, and then starts
		                 // the same download that onCreate starts when online.
		                 Config.getInstance().setProperty(Config.OFFLINE, Config.FALSE);
		                 Config.getInstance().saveToStorage(
								new int[] {Config.OFFLINE });
		        	    showDialog(DOWNLOAD_DETAIL);    
		        	                
		      	    	     ConnectQueue.getInstance().addDL(TabPromotionDetail.this);
		      	    	     ConnectQueue.getInstance().setHandler(handler);
		      	    	     ConnectQueue.getInstance().setQueueProcessed(TabPromotionDetail.this);
		                }
		            })

		            .create();
		        break;
		        }
		        return dl;
		    }
		 public void downLoad() {
				continueDL();
			}
		 
		 @Override
		public String getHint() {
			return getString(R.string.STR_GETTING_PROMOTION_DETAIL);
		}
		 /**
		  * tagName holds the most recent txt or img start tag and is not cleared by end tags. Each
		  * TEXT event after that tag is added according to it.
		  */
		 public void parser(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		if (parser != null) {
			String tagName = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("txt")) {
						tagName = parser.getName();
					}else if (parser.getName().equals("img")) {
						tagName = parser.getName();
					}else if (parser.getName().equals("tab")) {
						// TableData reads the table from the parser itself, so the parser position
						// moves on inside it.
						content.add(new TableData(parser));
					} else if (parser.getName().equals("extramenu")) {
						
						try
						{
						// An extramenu that throws a NullPointerException is dropped.
						this.extraMenu.add(new ExtraMenu(parser));
						}catch(NullPointerException e)
						{}
						
					}
					
					break;
				case XmlPullParser.TEXT:
					
					if("txt".equals(tagName)){
						content.add(parser.getText());
						
					}else if("img".equals(tagName)){
						// With SHOWIMAGE off, img text is skipped and no view is added.
						if(Config.getInstance().getProperty(Config.SHOWIMAGE).equals(Config.TRUE)){
						CacheImageTempAsyn ci=new CacheImageTempAsyn(parser.getText());
						final ImageView im=new ImageView(this);
						// the bitmap travels in the view's tag once the download ends
						ci.setHttpEnd(new HttpEndListener(){

							public void processed(boolean canceled) {
								Message msg=new Message();
								// The bitmap rides in the view's tag, and the view goes through
								// the handler so it is set on the main thread.
								im.setTag(ci.getImage(MarketData.getInstance()==null?null:MarketData.getInstance().getCacheImage()));
								msg.obj=im;
								msg.arg1=ImageDownloaded;
								handler.sendMessage(msg);
								
							}});
						
						// A cached bitmap is shown at once; otherwise the view stays blank until
						// the callback fires.
						Bitmap tm=ci.getImage(MarketData.getInstance()==null?null:MarketData.getInstance().getCacheImage());
						if(tm!=null){im.setImageBitmap(tm);}
						
						content.add(im);
						
						}
					}
					break;
				case XmlPullParser.END_TAG:

					 // Parsing stops at the closing promotion tag; without one it runs to
					 // END_DOCUMENT.
					 if (parser.getName().equals("promotion")) {
						   return;

					}
					break;

				}
				event = parser.next();
			}

		}
	}
		 public void continueDL()
		 {
		    try {
			// For id 42, locale en_US and userid u1, assuming Method.isLegalString leaves these
			// values unchanged, the body is <promotion id='42' lan='en_US' userid='u1'/> in UTF-8.
			// It is posted to httpadd plus /interface/mapsservice.aspx.
			HttpSession.communicateSeverData(this,httpadd
			+ "/interface/"
			+ "mapsservice.aspx", ("<promotion id='"+Method.isLegalString(id)+"' lan='"+Method.isLegalString(getResources().getConfiguration().locale.toString())+"' userid='"+Config.getInstance().getProperty(Config.USERID)+"'/>").getBytes("utf-8"));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		 }
		 @Override
			public boolean onCreateOptionsMenu(Menu menu) {
				// Kept so the favorite dialogs can flip the menu groups later.
				mMenu = menu;
				setMenu(mMenu);
				return true;
			}

			public void setMenu(Menu menu) {
				// Rebuilt from scratch each time. Without a shop only the extra-form entries are
				// added.
				menu.clear();
				if (shop != null) {
					MenuInflater inflater = this.getMenuInflater();
					inflater.inflate(R.menu.shop_menu, menu);
					// One of the two groups is hidden, so only the action that applies to the
					// current state shows.
					if (FavoriteShop.contains(sid)) {
						menu.setGroupVisible(R.id.notfavorite, false);
					} else {
						menu.setGroupVisible(R.id.favorited, false);
					}
				}

				for (ExtraMenu em : extraMenu) {
					// Extra entries get default ids and are matched back by their title when
					// selected.
					menu.add(em.getLabel());
				}
			}

			@Override
			public boolean onOptionsItemSelected(MenuItem item) {
				if (item.getItemId() == R.id.addtofavorite) {
					new AlertDialog.Builder(this).setIcon(
							R.drawable.alert_dialog_icon)
							.setMessage(
									getString(R.string.STR_ADD_FAV_PREFIX)
											+ shop.getName()
											+ getString(R.string.STR_ADD_FAV_SUFFIX))
							.setPositiveButton(R.string.STR_OK,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// After adding, the menu groups swap, so remove is
											// offered next.
											FavoriteShop.add(shop);
											mMenu.setGroupVisible(
													R.id.notfavorite, false);
											mMenu.setGroupVisible(
													R.id.favorited, true);
										}
									}).setNegativeButton(R.string.STR_CANCEL,
									null).show();
					return true;
				} else if (item.getItemId() == R.id.removetofavorite) {
					new AlertDialog.Builder(this)
							.setIcon(R.drawable.alert_dialog_icon)
							.setMessage(
									getString(R.string.STR_DEL_FAV_PREFIX)
											+ shop.getName()
											+ getString(R.string.STR_DEL_FAV_SUFFIX))
							.setPositiveButton(R.string.STR_OK,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// After removing, the menu groups swap back, so add is
											// offered again.
											FavoriteShop.remove(shop);
											mMenu.setGroupVisible(
													R.id.notfavorite, true);
											mMenu.setGroupVisible(
													R.id.favorited, false);
										}
									}).setNegativeButton(R.string.STR_CANCEL,
									null).show();
					return true;
				} else if (item.getItemId() == R.id.sms) {

					Intent sendIntent = new Intent(Intent.ACTION_VIEW);

					// The text after the first '_' becomes the place shown in parentheses. For
					// example, selectedMap m1_3F gives (3F). Without selectedMap, a shop id ab_12
					// gives the label key ab and the place (12).
					if (getIntent().getStringExtra("selectedMap") != null) {
						sendIntent
								.putExtra(
										"sms_body",
										getString(R.string.STR_IMIN)
												+ MarketData.getInstance()
														.getMarketName()
												+ " "
												+ shop.getName()
												+ "("
												+ getIntent()
														.getStringExtra(
																"selectedMap")
														.substring(
																getIntent()
																		.getStringExtra(
																				"selectedMap")
																		.indexOf(
																				'_') + 1)
												+ ")"
												+ getString(R.string.STR_IMINSUFFIX));
					} else {
						// The place comes from the shop id; a favourite's name drops the
						// "(place)" it ends with.
						sendIntent
								.putExtra(
										"sms_body",
										getString(R.string.STR_IMIN)
												+ MarketLabel.getMarketLabel(shop.getId().substring(0, shop.getId().indexOf("_")).toLowerCase())
														.getName()
												+ " "
												+ (shop instanceof FavoriteShop ? shop.getName().substring(0, shop.getName().lastIndexOf('(')) : shop.getName())
												+ "("
												+ shop.getId().substring(
														shop.getId()
																.indexOf('_') + 1)
												+ ")"
												+ getString(R.string.STR_IMINSUFFIX));

					}
					// This MIME type routes the intent to a messaging app with sms_body prefilled.
					sendIntent.setType("vnd.android-dir/mms-sms");
					startActivity(sendIntent);
					return true;
				} else {
					// Falls through to the extra forms; the first entry whose label equals the
					// item title wins.
					ExtraMenu getForm = null;
					for (ExtraMenu em : extraMenu) {
						if (em.getLabel().equals(item.getTitle())) {
							getForm = em;
							break;
						}
					}
					// Returning false lets the system handle items that match nothing.
					if (getForm == null)
						return false;
					Intent intent = new Intent();
					intent.setClass(this, ExtraFormActivity.class);
					// The form receives the shop id and the chosen ExtraMenu under resource-string
					// keys.
					intent.putExtra(getResources().getString(
							R.string.activity_param_selectedshop), sid);
					intent.putExtra(getResources().getString(
							R.string.activity_param_extraform), getForm);
					startActivityForResult(intent, GET_CODE);
					return true;
				}
			}

	@Override
	public void processed(boolean canceled) {
		Message msg=new Message();
		msg.arg1= OsMsg.MSG_DOWNLOADEND.ordinal();
		handler.sendMessage(msg);
	}
		
}
