/*
 * Runs the startup loading screen: it asks a server for the latest version, shows update or
 * no-network dialogs, then queues a job that reloads the data singletons and finally opens
 * MainTable or an init-failure dialog. Background jobs and dialog callbacks never touch views
 * directly; they post Messages whose arg1 is an OsMsg ordinal or NOTNET/INITFAILED to one Handler.
 * The order is onCreate, then checkVersion, then MSG_STARTDOWN (possibly after the update dialog
 * is dismissed), then startDown. After that, processed() runs and MSG_STARTDOWNEND decides the
 * next screen.
 */
package com.qualenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.qualenor.data.Config;
import com.qualenor.data.OsMsg;
import com.qualenor.data.database.CacheImageTemp;
import com.qualenor.data.database.VerDBAdapter;
import com.qualenor.data.intoritem.CriticismFilter;
import com.qualenor.data.intoritem.CriticismItem;
import com.qualenor.data.intoritem.FavoriteShop;
import com.qualenor.data.intoritem.LeadboardItem;
import com.qualenor.data.intoritem.MarketLabel;
import com.qualenor.data.intoritem.SearchItem;
import com.qualenor.data.intoritem.SelectOption;
import com.qualenor.data.intoritem.Type;
import com.qualenor.http.BaseSaxHandler;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpEndListener;
import com.qualenor.http.HttpSession;
import com.qualenor.ui.screen.MainTable;

import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;

public class ZDB extends Activity implements HttpEndListener{
	
	public static final String URL = "http://www.mapguide.example";
	public static final String INTERFACE = "/interface/";
	public static final String MAPASPX = "mapsservice.aspx";
	public static final String DISCUSSASPX = "discussservice.aspx";
	public static final String FAVORITEASPX = "Favorites.aspx";
	public static final String URL_LASTNOTICE = "http://lastnotice.mapguide.example";
	public static final String URL_NOTICELIST = "http://noticelist.mapguide.example";
	public static final String URL_VERSION = "http://version.mapguide.example";
	public static final String URL_FAVORITE = "http://favorite.mapguide.example";
	public static final String URL_USER= "http://user.mapguide.example";
	public static final int NOTNET=769;
	public static final int INITFAILED=770;
	/**
	 * Built during activity construction, so it is bound to that thread's Looper and all view
	 * updates below run there.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(final Message msg) {
			try{
			if(msg.arg1 == OsMsg.MSG_NO_MSG.ordinal()){
				showDialog(msg.arg1);
			}else if(msg.arg1 == OsMsg.MSG_WRONG_VERSION.ordinal()){
				// obj holds {latest version, installed version}
				String[] versions = (String[]) msg.obj;
				// updateMessage must be set before showDialog, because onCreateDialog reads it. Android
				// creates a dialog only once per id, so later messages reuse the first text.
				updateMessage = getResources().getString(R.string.STR_YOUR_VER) + versions[1] + "\n"
						+ getResources().getString(R.string.STR_LAST_VER) + versions[0] + "\n"
						+ getResources().getString(R.string.STR_PLEASE_UPDATE);
				showDialog(msg.arg1);
			}else if(msg.arg1 == OsMsg.MSG_STARTDOWN.ordinal()){
				// Free bytes are blockSize times availableBlocks, widened to long first so the
				// product cannot overflow int. Below 5,000,000 bytes only a toast warns and
				// loading still continues.
				StatFs sf = new StatFs(Environment.getRootDirectory().getPath());
				if ((long) sf.getBlockSize() * sf.getAvailableBlocks() < 5000000L) {
					Toast.makeText(ZDB.this, R.string.STR_LACK_OF_INTERNAL_STORAGE,
							Toast.LENGTH_LONG).show();
				}
				ConnectQueue.getInstance().setHandler(handler);
				startDown();
			}else if(msg.arg1 == OsMsg.MSG_STARTDOWNEND.ordinal()){
				 // A zero version in any of these seven data classes means loading failed;
				 // FavoriteShop is not checked.
				 if(Type.ver==0||MarketLabel.ver == 0||SearchItem.ver==0||SelectOption.ver==0||CriticismFilter.ver==0||CriticismItem.ver==0||LeadboardItem.ver==0){
					 showDialog(INITFAILED);
				 }else{
					 Intent intent = new Intent();
					 intent.setClass(ZDB.this, MainTable.class);
					 ZDB.this.startActivity(intent);
					 // Finishing removes the loading screen, so Back from MainTable does not
					 // return here.
					 ZDB.this.finish();
				 }
			}else if(msg.arg1 == OsMsg.MSG_CHANGE_HINT.ordinal()){
				ll_loadingbar.setVisibility(View.VISIBLE);
				tv_hint.setText(msg.obj.toString());
				  // Each hint grows the bar from loaded/8.1 to the next step, anchored at its left
				  // edge. For example, the first hint scales from 0 to about 0.123. Because loaded
				  // stops at 8, the bar tops out at about 0.988 of full width, and hints after the
				  // eighth animate from 0.988 to 0.988.
				  float startf = loaded/8.1f;
				  if(loaded<8){
					  loaded++;
				  }
				  float endf = loaded/8.1f;
				  Animation anim = new ScaleAnimation(startf, endf, 1,
						1, 0, 0);
				  anim.setDuration(500);
				  anim.setInterpolator(new AccelerateDecelerateInterpolator());
				  // 设置保持动画最后的状态
	             anim.setFillAfter(true); 
				 ll_loadingbar.setAnimation(anim);
			}else if(msg.arg1 == NOTNET){
				showDialog(msg.arg1);
			}
			}catch (Exception e) {
			}
		};
	};
	private TextView tv_hint;
	private View ll_loadingbar;
	/**
	 * Number of hints shown so far, capped at 8.
	 */
	private int loaded;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        this.tv_hint = (TextView) this.findViewById(R.id.textView_hint);
        this.ll_loadingbar = this.findViewById(R.id.LinearLayout_loading);
        this.checkVersion();
	}
	/**
	 * Text for the update dialog, written by the wrong-version branch and cleared when that dialog
	 * is dismissed.
	 */
	private String updateMessage;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dl = null;
		// Both ids share one dialog. Any dismissal, whether by OK or Back, posts MSG_STARTDOWN, so
		// the update notice never blocks loading.
		if (id == OsMsg.MSG_NO_MSG.ordinal() || id == OsMsg.MSG_WRONG_VERSION.ordinal()) {
			dl = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.STR_UPDATE_HINT)
			.setMessage(this.updateMessage)
			.setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			dl.setOnDismissListener(new DialogInterface.OnDismissListener(){

				@Override
				public void onDismiss(DialogInterface dialog) {
					ZDB.this.updateMessage = null;
					Message msg = new Message();
					msg.arg1 = OsMsg.MSG_STARTDOWN.ordinal();
					handler.sendMessage(msg);
				}});
		} else if (id == NOTNET) {
			dl = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.STR_NO_NET)
			.setMessage(getString(R.string.STR_NO_NET_DES))
			.setPositiveButton(R.string.STR_OFFLINE, new DialogInterface.OnClickListener() {
				
				// Choosing offline stores the flag and continues loading without a network check.
				public void onClick(DialogInterface dialog, int whichButton) {
					Config.getInstance().setProperty(Config.OFFLINE, Config.TRUE);
					Config.getInstance().saveToStorage(new int[]{Config.OFFLINE});
					Message msg = new Message();
					msg.arg1 = OsMsg.MSG_STARTDOWN.ordinal();
					handler.sendMessage(msg);
				}
			})
			.setNegativeButton(R.string.STR_SETUP, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Request code 0 makes onActivityResult rerun the version check when the user
					// returns from settings.
					ZDB.this.startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
				}
			}).create();
			// Not cancelable, so the user must pick offline mode or settings.
			dl.setCancelable(false);
		} else if (id == INITFAILED) {
			dl = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.STR_INITFAILED)
			.setMessage(getString(R.string.STR_INITFAILED_DES))
			.setPositiveButton(R.string.STR_EXIT, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					// Clears the stored offline flag before closing the app.
					Config.getInstance().setProperty(Config.OFFLINE, Config.FALSE);
					Config.getInstance().saveToStorage(new int[]{Config.OFFLINE});
					ZDB.this.finish();
				}
			}).create();
			dl.setCancelable(false);
		} else {
			// Unknown ids return null, meaning no dialog is shown.
			dl=null;
		}
		return dl;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 0){
			this.checkVersion();
		}
	}

	/**
	 * 检测版本
	 */
	public void checkVersion(){
		// Queues one job that posts exactly one outcome, either NOTNET or a message built in msg.
		ConnectQueue.getInstance().addDL(new DownLoader(){
			
			@Override
			public String getHint() {
				return null;
			}
			// Starts each run as MSG_STARTDOWN; processNode switches it to MSG_WRONG_VERSION when
			// the versions differ.
			private Message msg;
			// Reacts to "lastver" nodes; the node text is the server's latest version string.
			private BaseSaxHandler versionHandler = new BaseSaxHandler(new String[]{"lastver"}){
				@Override
				public void processNode(int id, Attributes atts, String lastVersion) {
					try{
					// If the package lookup fails, msg stays MSG_STARTDOWN and loading proceeds
					// without an update notice.
					String installedVersion = getPackageManager().getPackageInfo("com.qualenor", 0).versionName;
					if(!lastVersion.equals(installedVersion)){
						msg.arg1 = OsMsg.MSG_WRONG_VERSION.ordinal();
						msg.obj = new String[]{lastVersion,installedVersion};
					}
					}catch(PackageManager.NameNotFoundException e){
						e.printStackTrace();
					}
				}

				@Override
				public void setEnd(String uri, String localname) {
				}

				@Override
				public void setStart(String uri, String localname) {
				}

				@Override
				public void connectFailed(String uri) {
					// Posts NOTNET and sets connectError so the finally block below does not also
					// post msg.
					Message msg = new Message();
					msg.arg1 = ZDB.NOTNET;
					ZDB.this.handler.sendMessage(msg);
					connectError = true;
				}
			};
			private boolean connectError;
			@Override
			public void downLoad() {
				msg = new Message();
				msg.arg1 = OsMsg.MSG_STARTDOWN.ordinal();
				Config.getInstance(ZDB.this);
				try{
				HttpSession.communicateSeverData(URL_VERSION, "<lastver client='android'/>".getBytes("utf-8"), versionHandler);
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
					return;
				}finally{
					if(!connectError){
						ZDB.this.handler.sendMessage(msg);
					}
				}
			}});
	}
	
	/**
	 * 开始下载
	 */
	public void startDown(){
		ConnectQueue.getInstance().addDL(new DownLoader(){
			
			@Override
			public String getHint() {
				return getResources().getString(R.string.STR_START_SOFTWARE);
			}

			@Override
			public void downLoad() {
				// When the stored locale differs from the current one, the version store is reset
				// and the new locale is saved before versions load.
				if(!Config.getInstance(ZDB.this).getProperty(Config.LAN).equals(getResources()
				.getConfiguration().locale.toString())){
					VerDBAdapter.reset(ZDB.this);
					Config.getInstance().setProperty(Config.LAN, getResources().getConfiguration().locale.toString());
					Config.getInstance().saveToStorage(new int[]{Config.LAN});
				}
				// Registers this activity as the listener whose processed() posts MSG_STARTDOWNEND
				// when the queue finishes.
				ConnectQueue.getInstance().setQueueProcessed(ZDB.this);
				VerDBAdapter.setAllVer(ZDB.this);
				// After setAllVer, each data class is released and then fetched again, one after
				// another.
				MarketLabel.release();
				MarketLabel.getInstance();
				SearchItem.release();
				SearchItem.getInstance();
				SelectOption.release();
				SelectOption.getInstance();
				Type.release();
				Type.getInstance();
				CriticismItem.release();
				CriticismItem.getInstance();
				LeadboardItem.release();
				LeadboardItem.getInstance();
				CriticismFilter.release();
				CriticismFilter.getInstance();
				FavoriteShop.release();
				FavoriteShop.getInstance();
			}});
	}
	@Override
	public void processed(final boolean isCanceled) {
		Config.getInstance();
		CacheImageTemp.dropTable(ZDB.this);
		Message msg = new Message();
		msg.arg1 = OsMsg.MSG_STARTDOWNEND.ordinal();
		this.handler.sendMessage(msg);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the connection queue, then the default handling still runs.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			ConnectQueue.getInstance().cancel();
		}
		return super.onKeyDown(keyCode, event);
	}
}
