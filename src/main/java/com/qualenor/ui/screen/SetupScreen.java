/*
 * Drives the settings screen: reset() fills a vertical list with category headers and rows for
 * notices, general options, the user account, local data and version info. Row clicks queue
 * network work on ConnectQueue or open other activities. Results come back as Messages to handler,
 * which stores their text or list in fields and then calls showDialog. onCreateDialog builds each
 * dialog from those fields. Login has a fixed order: salt spinner, then login form, then spinner
 * again, then a result alert. While offline, a queued item is parked in pendingDownload until the
 * user agrees to go online.
 */
package com.qualenor.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalvono.MAndFileBrowser.MAndFileBrowser;
import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.Notice;
import com.qualenor.data.OsMsg;
import com.qualenor.data.XMLParser;
import com.qualenor.data.database.CacheImage;
import com.qualenor.data.object.ExtraMenu;
import com.qualenor.data.object.UserLogin;
import com.qualenor.data.object.UserLoginSalt;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpSession;
import com.qualenor.ui.controlers.CatlogItem;
import com.qualenor.ui.controlers.CheckBox_2lines_Item;
import com.qualenor.ui.controlers.TextView_2lines_Item;
import com.qualenor.utils.Method;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//setup
public class SetupScreen extends Activity{

	/**
	 * Container that reset() empties and refills; it is found once in onCreate, so reset() must
	 * not run before onCreate.
	 */
	private LinearLayout ll;
	/**
	 * Local dialog and message ids, compared against msg.arg1 and the dialog id alongside OsMsg
	 * ordinals in one shared id space.
	 */
	private final static int EXIT = 0,
							ONLINEHINT = 100,
							NOTICEBOARD = 101,
							NONOTICE = 102;
	/**
	 * Created when the handler gets MSG_LOGIN; once set, the login rows skip the salt request and
	 * reopen the login form directly.
	 */
	private UserLogin ul;
	/**
	 * Holds the salt/login spinner so the handler, the login form and the go-online prompt can
	 * dismiss it after it is shown.
	 */
	private Dialog dl;
	/**
	 * Text of the latest handler message, read by onCreateDialog when a result or logout alert is
	 * built.
	 */
	private String msgString;
	/**
	 * Notices from the last notice-board reply; read both when the board is built and when one of
	 * its items is tapped.
	 */
	private ArrayList<Notice> noticeAl;
	/**
	 * Download kept back while offline mode is on; the go-online prompt queues it when the user
	 * agrees.
	 */
	private DownLoader pendingDownload;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and turned into the exit prompt, so the screen never closes without
		// confirmation; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(EXIT);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//handle the dladqueue callback
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Dispatches on arg1. Branches that call removeDialog first force onCreateDialog to
			// run again, because Activity caches a dialog per id and would otherwise show the
			// stale msgString or notice list.
			if(msg.arg1 == OsMsg.MSG_LOGIN.ordinal()){
				// No removeDialog here, so after its first build the cached login form is reused,
				// keeping what the user typed.
				showDialog(msg.arg1);
				// The form's login button later fills in the name and password and queues this
				// object.
				ul = new UserLogin(SetupScreen.this, this, msg.obj.toString());
			}else if(msg.arg1 == OsMsg.MSG_LOGIN_FAILED.ordinal()){
				// The spinner from the login request is dismissed before the result alert appears.
				dl.dismiss();
				msgString = msg.obj.toString();
				removeDialog(msg.arg1);
				showDialog(msg.arg1);
			}else if(msg.arg1 == OsMsg.MSG_LOGIN_SUCCESS.ordinal()){
				dl.dismiss();
				msgString = msg.obj.toString();
				removeDialog(msg.arg1);
				showDialog(msg.arg1);
			}else if(msg.arg1 == OsMsg.MSG_LOGOUT.ordinal()){
				msgString = msg.obj.toString();
				showDialog(msg.arg1);
			}else if(msg.arg1 == NONOTICE){
				showDialog(msg.arg1);
			}else if(msg.arg1 == NOTICEBOARD){
				noticeAl = (ArrayList<Notice>) msg.obj;
				removeDialog(msg.arg1);
				showDialog(msg.arg1);
			}else if(msg.arg1 == OsMsg.MSG_LOGIN_SALT_FAILED.ordinal()){
				dl.dismiss();
				msgString = msg.obj.toString();
				removeDialog(msg.arg1);
				showDialog(msg.arg1);
			}
		}
	};

	//show alertdialog
	public Dialog onCreateDialog(int id){
		
		Dialog dl = null;

		// Spinner shown while the salt or the login request is in flight.
		if(id == OsMsg.MSG_LOGIN_SALT.ordinal()){
			ProgressDialog prgdl = new ProgressDialog(this);
			prgdl.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			prgdl.setTitle(new StringBuilder().append(getResources().getString(R.string.STR_DOWNLOADING)).append(",").append(getResources().getString(R.string.STR_PLEASEWAIT)).toString());
			prgdl.setMessage(getResources().getString(R.string.STR_SAFTYGUARD));
			prgdl.setIndeterminate(true);
			// Back cannot close it; only code paths dismiss it.
			prgdl.setCancelable(false);
			// The return value and the field both get the spinner, so later handler branches and
			// dialogs can dismiss it.
			dl = this.dl = prgdl;
		}else if(id == OsMsg.MSG_LOGIN.ordinal()){
			// Closes the salt spinner. This relies on the spinner having been built earlier in the
			// same flow.
			this.dl.dismiss();
			final View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
			dl = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.STR_USER_LOGIN).setView(textEntryView).setPositiveButton(R.string.STR_LOGIN,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					ul.setUsername(((EditText)textEntryView.findViewById(R.id.username_edit)).getText().toString());
					ul.setPassword(((EditText)textEntryView.findViewById(R.id.password_edit)).getText().toString());
					// The offline-mode check box is bound to property 9, and going online writes
					// "f" there, so "f" means online. Otherwise the login waits in pendingDownload until
					// the user agrees to go online.
					if(Config.getInstance().getProperty(Config.OFFLINE).equals(Config.FALSE)){
						// Queue the login and show a freshly built spinner while it runs.
						ConnectQueue.getInstance().addDL(ul);
						removeDialog(OsMsg.MSG_LOGIN_SALT.ordinal());
						showDialog(OsMsg.MSG_LOGIN_SALT.ordinal());
					}else{
						// Offline, so the login is parked until the go-online prompt is accepted.
						pendingDownload = ul;
						showDialog(ONLINEHINT);
					}
				}
			})
			.setNegativeButton(R.string.STR_REGISTER, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Builds the registration form description, with a legal-text address that
					// ends in the locale string passed through Method.isLegalString, and opens it
					// in ExtraFormActivity.
					ExtraMenu getForm = new ExtraMenu("register",getString(R.string.STR_REGISTER),"http://user.mapguide.example/extramenu/EM_Register.aspx",true,"http://user.mapguide.example/lan/legal."+Method.isLegalString(getResources().getConfiguration().locale.toString()));
					Intent intent = new Intent();
					intent.setClass(SetupScreen.this, ExtraFormActivity.class);
					intent.putExtra(getResources().getString(R.string.activity_param_selectedshop), "");
					intent.putExtra(getResources().getString(R.string.activity_param_extraform), getForm);
					startActivity(intent);
				}
			}).setNeutralButton(R.string.STR_CANCEL, null).create();
		}else if(id == OsMsg.MSG_LOGIN_FAILED.ordinal()){
			AlertDialog td = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.STR_LOGIN_FAILED).setMessage(msgString).setPositiveButton(R.string.STR_OK, null).create();
			td.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Closing the failure alert reopens the cached login form, so the user can
					// retry with the fields still filled.
					showDialog(OsMsg.MSG_LOGIN.ordinal());
				}
			});
			dl = td;
		}else if(id == OsMsg.MSG_LOGIN_SALT_FAILED.ordinal()){
			// Unlike a login failure, a salt failure just reports the error and does not reopen
			// the form, because no UserLogin exists yet.
			AlertDialog td = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.STR_LOGIN_FAILED).setMessage(msgString).setPositiveButton(R.string.STR_OK, null).create();
			dl = td;
		}else if(id == OsMsg.MSG_LOGOUT.ordinal()){
			AlertDialog td = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setMessage(msgString).setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// A single space as the user name is the marker reset() checks for the
					// logged-out layout; the id goes back to "0".
					Config.getInstance().setProperty(Config.USERID, "0");
					Config.getInstance().setProperty(Config.USERNAME, " ");
					// Both keys are saved together, and then the list is rebuilt so the user
					// section switches to login and register rows.
					Config.getInstance().saveToStorage(new int[]{Config.USERID,Config.USERNAME});
					reset();
				}}).create();
			dl = td;
		}else if(id == OsMsg.MSG_LOGIN_SUCCESS.ordinal()){
			// The list is rebuilt while the success alert is created, so the user section is
			// redrawn before the alert appears.
			reset();
			AlertDialog td = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.STR_LOGIN_SUCCESS).setMessage(msgString).setPositiveButton(R.string.STR_OK, null).create();
			dl = td;
		}else if(id == ONLINEHINT){
			dl = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.STR_GO_ONLINE).setMessage(getString(R.string.STR_GO_ONLINE_HINT)).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Staying offline: the spinner shown for the login waits for nothing.
					SetupScreen.this.dl.dismiss();
				}
			}).setNegativeButton(R.string.STR_CANCEL, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// cancel() rather than dismiss() so the cancel listener runs and clears the
					// waiting spinner, just as the back key does.
					dialog.cancel();
				}
			}).setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// Switches offline mode off and saves it; with a parked download, the list is
					// rebuilt and the download is queued.
					Config.getInstance().setProperty(Config.OFFLINE, Config.FALSE);
					Config.getInstance().saveToStorage(new int[]{Config.OFFLINE});
					if(pendingDownload != null){
						reset();
						ConnectQueue.getInstance().addDL(pendingDownload);
					}
				}
			}).create();
		}else if(id == EXIT){
			dl = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.STR_EXIT).setMessage(getString(R.string.STR_EXIT_QES)).setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int whichButton) {
					// The connection queue is closed before the activity tears down.
					ConnectQueue.getInstance().close();
					onDestroy();
					finish();
				}
			}).setNegativeButton(R.string.STR_CANCEL, null).create();
		}else if(id == NONOTICE){
			dl = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon).setMessage(R.string.STR_NO_NOTICE).setPositiveButton(R.string.STR_OK, null).create();
		}else if(id == NOTICEBOARD){
			// Titles for the board come from the notices in list order, so a tapped index maps
			// straight back to its Notice.
			String[] notice = new String[noticeAl.size()];
			for(int i=0;i<notice.length;++i){
				notice[i] = noticeAl.get(i).getText();
			}
			Dialog d = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.STR_NOTICE_BOARD).setItems(
					notice,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							// A tapped title opens that notice's own dialog from Notice.getShow.
							noticeAl.get(which).getShow(SetupScreen.this).show();
						}
					}
					).create();
			// Touching outside the board closes it.
			d.setCanceledOnTouchOutside(true);
			dl = d;
		}
		return dl;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflates the scrolling layout whose inner LinearLayout reset() fills.
		setContentView(R.layout.options_scroll_view);
		ll = (LinearLayout)findViewById(R.id.LinearLayout_common);
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainTable)getParent()).getNextButton().setVisibility(View.INVISIBLE);
		((MainTable)getParent()).getPrevButton().setVisibility(View.INVISIBLE);
		// The list is rebuilt on every resume, so it reflects settings changed on other screens.
		reset();
	}
	
	//reset all views
	public void reset(){
		// Clears the old rows first so repeated calls never duplicate entries.
		ll.removeAllViews();
		CatlogItem ci = new CatlogItem(this, "notice", getResources().getString(R.string.STR_NOTICE));
		ll.addView(ci.getView());
			TextView_2lines_Item t2i = new TextView_2lines_Item(this, "noticeboard", getString(R.string.STR_NOTICE_BOARD), getString(R.string.STR_NOTICE_BOARD_DES));
			t2i.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The notice request runs as a queued DownLoader; its parser turns the reply
					// into a Message for handler instead of touching the dialogs directly.
					ConnectQueue.getInstance().addDL(new DownLoader() {
						
						@Override
						public void downLoad() {
							try {
								HttpSession.communicateSeverData(new XMLParser(){

									@Override
									public void parser(XmlPullParser xpp)throws XmlPullParserException, IOException {
										if(xpp != null){
											ArrayList<Notice> al = new ArrayList<Notice>();
											int eventType = xpp.getEventType();
											
											// A notice whose constructor throws
											// NullPointerException is skipped. The list is posted
											// only at the closing noticelist tag, so a document
											// without it shows no board. An empty list gets the
											// no-notice message instead.
											while(eventType != XmlPullParser.END_DOCUMENT){
												if(eventType == XmlPullParser.START_DOCUMENT)
												{}
												else if(eventType == XmlPullParser.START_TAG){
													if(xpp.getName().equals("notice"))
														try{al.add(new Notice(xpp));}
														catch(NullPointerException npe){npe.printStackTrace();}
												}
												else if(eventType == XmlPullParser.END_TAG){
													if(xpp.getName().equals("noticelist")){
														Message msg = new Message();
														msg.arg1 = al.isEmpty() ? NONOTICE : NOTICEBOARD;
														msg.obj = al;
														handler.sendMessage(msg);
														break;
													}
												}
													// Advances the parser; the loop also ends at end of
													// document without posting anything.
													eventType = xpp.next();
												}
										}
									}
									
								},"http://noticelist.mapguide.example",("<noticelist lan='"+Method.isLegalString(getResources().getConfiguration().locale.toString())+"' userid='"+Config.getInstance().getProperty(Config.USERID)+"'/>").getBytes("UTF-8"));
							}catch (UnsupportedEncodingException e) {e.printStackTrace();}
						}

						@Override
						public String getHint() {
							// No hint text is supplied for this download.
							return null;
						}
					});
				}
			});
		ll.addView(t2i.getView());
		
		CatlogItem ci1 = new CatlogItem(this, "general", getResources().getString(R.string.STR_GENERAL));
		ll.addView(ci1.getView());
			// Each check box is tied to a Config key: offline mode, legend icons and images.
			CheckBox_2lines_Item c2i = new CheckBox_2lines_Item(this, "offlinemode", getString(R.string.STR_OFFLINE_MODE), getString(R.string.STR_OFFLINE_MODE_DES), Config.OFFLINE);
		ll.addView(c2i.getView());
			CheckBox_2lines_Item c2i1 = new CheckBox_2lines_Item(this, "showicon", getString(R.string.STR_SHOW_ICON), getString(R.string.STR_SHOW_ICON_DES), Config.SHOWLEGEND);
		ll.addView(c2i1.getView());
			CheckBox_2lines_Item c2i2 = new CheckBox_2lines_Item(this, "showimage", getString(R.string.STR_SHOW_IMAGE), getString(R.string.STR_SHOW_IMAGE_DES), Config.SHOWIMAGE);
		ll.addView(c2i2.getView());
		
		CatlogItem ci2 = new CatlogItem(this, "user", getString(R.string.STR_USER));
		ll.addView(ci2.getView());
		String s;
		// The single-space name set at logout picks the logged-out layout.
		if(Config.getInstance().getProperty(Config.USERNAME).equals(" ")){
			s = getString(R.string.STR_NOT_LOGGED);
			TextView_2lines_Item t2i1 = new TextView_2lines_Item(this, "login", getString(R.string.STR_USER_LOGIN), s);
			t2i1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The first login needs a salt: a spinner is shown and UserLoginSalt is queued
					// with handler, or parked behind the go-online prompt while offline.
					if(ul == null){
						removeDialog(OsMsg.MSG_LOGIN_SALT.ordinal());
						showDialog(OsMsg.MSG_LOGIN_SALT.ordinal());
						if(Config.getInstance().getProperty(Config.OFFLINE).equals(Config.FALSE))
							ConnectQueue.getInstance().addDL(new UserLoginSalt(SetupScreen.this,handler));
						else{
							pendingDownload = new UserLoginSalt(SetupScreen.this,handler);
							showDialog(ONLINEHINT);
						}
					}else{
						showDialog(OsMsg.MSG_LOGIN.ordinal());
					}
				}
			});
			ll.addView(t2i1.getView());
			TextView_2lines_Item t2i2 = new TextView_2lines_Item(this, "register", getString(R.string.STR_REGISTER), getString(R.string.STR_REGISTER_DES));
			t2i2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
						ExtraMenu getForm = new ExtraMenu("register",getString(R.string.STR_REGISTER),"http://user.mapguide.example/extramenu/EM_Register.aspx",true,"http://user.mapguide.example/lan/legal."+Method.isLegalString(getResources().getConfiguration().locale.toString()));
						Intent intent = new Intent();
						intent.setClass(SetupScreen.this, ExtraFormActivity.class);
						intent.putExtra(getResources().getString(R.string.activity_param_selectedshop), "");
						intent.putExtra(getResources().getString(R.string.activity_param_extraform), getForm);
						startActivity(intent);
				}
			});
			ll.addView(t2i2.getView());
		}else{
			// Logged-in caption: prefix string, saved user name, suffix string.
			s = new StringBuilder().append(getString(R.string.STR_LOGGED_PERFIX)).append(Config.getInstance().getProperty(Config.USERNAME)).append(getString(R.string.STR_LOGGED_SUFFIX)).toString();
			TextView_2lines_Item t2i1 = new TextView_2lines_Item(this, "login", getString(R.string.STR_USER_LOGIN), s);
			t2i1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(ul == null){
						removeDialog(OsMsg.MSG_LOGIN_SALT.ordinal());
						showDialog(OsMsg.MSG_LOGIN_SALT.ordinal());
						if(Config.getInstance().getProperty(Config.OFFLINE).equals(Config.FALSE))
							ConnectQueue.getInstance().addDL(new UserLoginSalt(SetupScreen.this,handler));
						else{
							pendingDownload = new UserLoginSalt(SetupScreen.this,handler);
							showDialog(ONLINEHINT);
						}
					}else{
						showDialog(OsMsg.MSG_LOGIN.ordinal());
					}
				}
			});
			ll.addView(t2i1.getView());
			TextView_2lines_Item t2i2 = new TextView_2lines_Item(this, "logout", getString(R.string.STR_LOGOUT), getString(R.string.STR_LOGOUT_DES));
			t2i2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Logout goes through handler so that it is shown by the same dialog path as
					// the other messages.
					Message msg = new Message();
					msg.arg1 = OsMsg.MSG_LOGOUT.ordinal();
					msg.obj = getResources().getString(R.string.STR_THX_FOU_USING);
					handler.sendMessage(msg);
				}
			});
			ll.addView(t2i2.getView());
		}
		
		CatlogItem ci3 = new CatlogItem(this, "localmanager", getString(R.string.STR_LOCAL_MANAGER));
		ll.addView(ci3.getView());
			TextView_2lines_Item t2i1 = new TextView_2lines_Item(this, "importmap", getString(R.string.STR_IMPORT_MAP), getString(R.string.STR_IMPORT_YOUR));
			t2i1.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// Opens the file browser activity for importing maps.
					Intent intent = new Intent(SetupScreen.this,MAndFileBrowser.class);	
					startActivity(intent);
				}
			});
		ll.addView(t2i1.getView());
			TextView_2lines_Item t2i2 = new TextView_2lines_Item(this, "mapcachemanage", getString(R.string.STR_DB_MANAGE), getString(R.string.STR_M_CACHE_MANAGE));
			t2i2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Opens the map cache manager activity.
					Intent intent = new Intent(SetupScreen.this,MapCacheManager.class);	
					startActivity(intent);
				}						
			});
		ll.addView(t2i2.getView());
			TextView_2lines_Item t2i3 = new TextView_2lines_Item(this, "clearcache", getString(R.string.STR_CLEAR_CACHE_DES), getString(R.string.STR_CLEAR_CACHE));
			t2i3.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The confirmation is built fresh on each tap rather than through showDialog,
					// and only OK drops the image cache table.
					new AlertDialog.Builder(SetupScreen.this).setIcon(R.drawable.alert_dialog_icon).setMessage(R.string.STR_CLEAR_CACHE_CONFIRM).setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int whichButton) {
							CacheImage.dropTable(SetupScreen.this);
						}
					}).setNegativeButton(R.string.STR_CANCEL, null).show();
				}
			});
		ll.addView(t2i3.getView());
		
		CatlogItem ci4 = new CatlogItem(this, "categoryabout", getString(R.string.STR_ABOUT));
		ll.addView(ci4.getView());
			TextView_2lines_Item t2i4 = new TextView_2lines_Item(this, "about", getString(R.string.STR_ABOUT), getString(R.string.STR_ABOUT_DES));
			t2i4.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The about row reuses ShopDetail with the "about" key and the app name as its
					// title.
					Intent intent = new Intent(SetupScreen.this, ShopDetail.class);
					intent.putExtra("selectedShop", "about");
					intent.putExtra("url", "http://www.mapguide.example");
					intent.putExtra("selectedShopName", getString(R.string.app_name));
					startActivity(intent);
				}
			});
		ll.addView(t2i4.getView());
		try {
			// The version row shows this package's versionName; if the package lookup fails, the
			// row is left out and the stack trace is printed.
			TextView_2lines_Item t2i5 = new TextView_2lines_Item(this, "version", getString(R.string.STR_VERSION), getPackageManager().getPackageInfo("com.qualenor", 0).versionName);
			ll.addView(t2i5.getView());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
