/*
 * Shows one shop's customer reviews as a paged list inside a parent tab activity, with a trailing
 * "more" row that asks for the next page. A load runs through the handler: a MSG_GETCRITITUSM
 * message shows a spinner and queues this activity on ConnectQueue, downLoad calls continueDL to
 * post an XML request, parser gathers rows and extra menus and merges them on the handler's
 * thread, and MSG_DOWNLOADEND redraws the list and menu and closes the spinner. referenceId picks
 * the page, and the stored filter condition goes with every request. Login, logout, the filter,
 * favourites and server-sent extra menus are driven through numbered dialogs and options items,
 * and several of them restart the load after they change what the server returns.
 */
package com.qualenor.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.OsMsg;
import com.qualenor.data.XMLParser;
import com.qualenor.data.database.market.MarketData;
import com.qualenor.data.database.market.Shop;
import com.qualenor.data.intoritem.CriticismFilter;
import com.qualenor.data.intoritem.FavoriteShop;
import com.qualenor.data.intoritem.MarketLabel;
import com.qualenor.data.intoritem.SelectItems;
import com.qualenor.data.intoritem.SelectOption;
import com.qualenor.data.object.ExtraMenu;
import com.qualenor.data.object.UserLogin;
import com.qualenor.data.object.UserLoginSalt;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpSession;
import com.qualenor.http.OnlineListener;
import com.qualenor.ui.controlers.CritiItemView;
import com.qualenor.ui.controlers.SelectControl;
import com.qualenor.ui.controlers.SelectItemLoader;
import com.qualenor.utils.Method;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CriticismList extends ListActivity implements DownLoader,OnlineListener,XMLParser {
	
	/**
	 * Actions a result Intent may carry back to onActivityResult: SUBMITTED and REGISTED restart
	 * the list from its first page, and SNSSHARE forwards the Intent to SnsWeb.
	 */
	public static final String SUBMITTED = "submitted";
	public static final String SNSSHARE = "snsshare";
	public static final String REGISTED = "registed";
	
	/**
	 * Dialog id of the go-online prompt. The other dialog ids are OsMsg ordinals, so this value
	 * must differ from each of them for onCreateDialog to tell them apart.
	 */
	private static final int ONLINEHINT = 100;
	/** 程序的进度描述 */
	private Dialog dl;
	/** Tip定义 */
	private String msgString;	
	/** 相关菜单 */
	private Menu mMenu;
	/** 进入页面时的Intent代号 */
	private static final int GET_CODE = 0;
	/** 用户登陆 */
	private UserLogin ul;
	/** 菜单项目 */
	private ArrayList<ExtraMenu> extraMenu;
	/** 布局生成器 */
	private LayoutInflater mInflater;
	/** 星级评论 */
	private ArrayList<CritiItemView> al;
	/** 总数 */
	private int total;
	/** 列表 */
	private BaseAdapter mAdapter;
	/** 当前店铺 */
	private Shop sv;
	/** 定义URL引用顺序 */
	private String referenceId;
	/** 处理事件用 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			// arg1 holds an OsMsg ordinal that picks the branch, and obj carries the message text
			// for the login and logout branches. Every branch runs on the thread that created this
			// handler, so the list, the dialogs and the menu are only touched there.
			if(msg.arg1 == OsMsg.MSG_GETCRITITUSM.ordinal()){
				// removeDialog before showDialog makes onCreateDialog build a fresh spinner, so
				// its hint text is read again and dl points at the new dialog.
				removeDialog(msg.arg1);
				showDialog(msg.arg1);
				// Queues this activity as a DownLoader. Its downLoad method fetches and parses the
				// page selected by referenceId.
				ConnectQueue.getInstance().addDL(CriticismList.this);
			}else if(msg.arg1 == OsMsg.MSG_DOWNLOADEND.ordinal()){
				// The rows are already in al, so redraw the list and rebuild the menu, which adds
				// any extra menus from the reply. mMenu stays null until onCreateOptionsMenu has
				// run.
				mAdapter.notifyDataSetChanged();
				if(mMenu != null){
					setMenu(mMenu);
				}
				// Closes whatever dl last pointed at, which is normally the spinner made for this
				// load.
				dl.dismiss();
				// An empty list after a finished load means no review matched, so the user gets a
				// notice in place of a blank screen.
				if(al.size() == 0) {
					new AlertDialog.Builder(CriticismList.this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setMessage(R.string.STR_NOBODY_DISCUSSED)
						.setPositiveButton(R.string.STR_OK,null)
						.show();
				}
			}else if(msg.arg1 == OsMsg.MSG_LOGIN.ordinal()){
				// onCreateDialog for MSG_LOGIN dismisses dl first, which closes the salt spinner
				// before the login form appears.
				showDialog(msg.arg1);
				// Inside the handler, `this` is the handler itself, so UserLogin gets the
				// activity, this handler and the text from msg.obj. ul is created only here, and
				// setImageButton checks it to decide whether a salt must be fetched first.
				ul = new UserLogin(CriticismList.this,this,msg.obj.toString());
			}else if(msg.arg1 == OsMsg.MSG_LOGIN_FAILED.ordinal()){
				// Failure: close the spinner, keep the text for the dialog, and rebuild the dialog
				// so it shows the current message. Dismissing that dialog reopens the login form.
				dl.dismiss();
				msgString = msg.obj.toString();
				removeDialog(msg.arg1);
				showDialog(msg.arg1);
			}else if(msg.arg1 == OsMsg.MSG_LOGIN_SUCCESS.ordinal()){
				// On success, the dialog is likewise rebuilt with the new text. Its OK button
				// starts a reload.
				dl.dismiss();
				msgString = msg.obj.toString();
				removeDialog(msg.arg1);
				showDialog(msg.arg1);
			}else if(msg.arg1 == OsMsg.MSG_LOGOUT.ordinal()){
				// The text is set by onOptionsItemSelected. The OK button of this dialog clears
				// the stored user.
				msgString = msg.obj.toString();
				showDialog(msg.arg1);
			}else  if(msg.arg1 == OsMsg.MSG_SETBUTTON.ordinal()){
				// Sent after registration so the title-bar button switches to match the new login
				// state.
				setImageButton(); 
			}else if(msg.arg1 == OsMsg.MSG_CRITI_FILTER.ordinal()){
				// Shown without removeDialog, so after the first opening Android reuses the same
				// filter dialog with its current selections.
				showDialog(msg.arg1);
			}else if(msg.arg1 == OsMsg.MSG_LOGIN_SALT_FAILED.ordinal()){
				dl.dismiss();
				msgString = msg.obj.toString();
				removeDialog(msg.arg1);
				showDialog(msg.arg1);
			}
			
		}
	};
	
	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume(){
		// The login state may have changed while another screen was in front, so the title-bar
		// button is set again on every resume.
		super.onResume();
		setImageButton();
		//设置标题
		((TitleBtnActivity)getParent()).setTitleString(getResources().getString(R.string.STR_CUSTOMER_CRITICISM)+'-'+sv.getName());	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// CommentSubmit, ShopMarkCanvas, ExtraFormActivity and SnsWeb are all started with
		// GET_CODE. Any result that is not cancelled must carry an Intent with an action.
		if(requestCode == GET_CODE && resultCode != RESULT_CANCELED){
			// After a new comment, drop the loaded rows and menus and load again from the first
			// page ("=0").
			if(data.getAction().equals(SUBMITTED)){
				al.clear();
				extraMenu.clear();
				referenceId = "=0";
				Message msg = new Message();
				msg.arg1 = OsMsg.MSG_GETCRITITUSM.ordinal();
				handler.sendMessage(msg);
			}else if(data.getAction().equals(SNSSHARE)){
				// Reuses the returned Intent with its extras, retargeted at SnsWeb. GET_CODE
				// brings its result back here as well.
				data.setClass(this, SnsWeb.class);
				startActivityForResult(data,GET_CODE);
			}else if(data.getAction().equals(REGISTED)){
				//重新読み込み
				al.clear();
				extraMenu.clear();
				referenceId = "=0";
				Message msg = new Message();
				msg.arg1 = OsMsg.MSG_GETCRITITUSM.ordinal();
				handler.sendMessage(msg);
				//切换为登陆按钮
				msg = new Message();
				msg.arg1 = OsMsg.MSG_SETBUTTON.ordinal();
				handler.sendMessage(msg);
			}
		}
		
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent cache colour hint keeps the list background visible while the list
        // scrolls.
        getListView().setBackgroundColor(getResources().getColor(R.color.BigBG));
        getListView().setCacheColorHint(Color.TRANSPARENT);
        
        al = new ArrayList<CritiItemView>();
        extraMenu = new ArrayList<ExtraMenu>();
        mInflater = LayoutInflater.from(this);
        mAdapter = new BaseAdapter() {
			
			public int getCount() {
				// One extra row is counted for "more" until every review is loaded. For example,
				// with total 25 and 20 rows loaded there are 21 rows, and at 25 loaded there are
				// exactly 25.
				return (al.size() == total ? al.size() : al.size() + 1);
			}
	
			public Object getItem(int position) {            	
				// The "more" row has no review behind it, so a placeholder object stands in for
				// it.
				return (position < al.size() ? al.get(position) : new Object());
			}
	 
			public boolean isEnabled(int position){
				// Only the "more" row is enabled; review rows do not react as list items.
				return position == al.size();
			}
			
			public long getItemId(int position) {
				return 0;
			}
	
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view;
				// Review rows come before the "more" row, which is always last.
				if(position < al.size()){
	            	//评论条目
					view = al.get(position).getView(CriticismList.this, mInflater, convertView instanceof TextView ? null : convertView);
	            	view.setFocusable(false);
	            }else{
	            	//列表末尾的“更多”按钮
	    			TextView tv =  new TextView(CriticismList.this);
	    			tv.setText(getResources().getString(R.string.STR_MORE_CRITI));
	    			tv.setGravity(Gravity.CENTER);
	    			tv.setTextAppearance(CriticismList.this,android.R.attr.textAppearanceMedium);
	    			tv.setTextColor(getResources().getColor(R.color.ForntFont));
	    			tv.setPadding(0, 20, 0, 20);
	    			tv.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							//读取后续的内容
			    			referenceId = "<"+al.get(al.size()-1).getId();
			    			Message msg = new Message();
			    			msg.arg1 = OsMsg.MSG_GETCRITITUSM.ordinal();
			    			handler.sendMessage(msg);
						}
					});
	    			//设置背景为Button
	    			tv.setBackgroundResource(R.drawable.more_cri_selector);
	    			view = tv;
	            }
				return view;
			}
		};
		setListAdapter(mAdapter);
		
        // Starts with an empty list on the first page, matching the reset done before every full
        // reload.
        al.clear();
        extraMenu.clear();
        referenceId = "=0";
        
		//显示内容
        try{
        	// If this lookup throws NullPointerException or finds nothing (another place is
        	// loaded), the shop is taken from the favorites list by the same id.
        	sv = MarketData.getInstance().getShop(getIntent().getExtras().getString("selectedShop"));
        }catch(java.lang.NullPointerException ex){
        }
        // Covers both a failed lookup and a lookup that found nothing.
        if(sv == null){
	        int id = FavoriteShop.getInstance().indexOf(new Shop(getIntent().getExtras().getString("selectedShop")));
	        sv = FavoriteShop.getInstance().elementAt(id);
        }
        
		//进行下载
		if(Config.getInstance().getProperty(Config.OFFLINE).equals(Config.FALSE)){
			startDL();
		}else{
			showDialog(ONLINEHINT);
		}
    }
    
    /**
     * Starts a load through the handler with referenceId as it currently stands.
     */
    private void startDL(){
		Message msg = new Message();
		removeDialog(OsMsg.MSG_GETCRITITUSM.ordinal());
		msg.arg1 = OsMsg.MSG_GETCRITITUSM.ordinal();
		handler.sendMessage(msg);
    }
    
    /**
     * USERID "0" means nobody is logged in. Then the title-bar button shows the login icon and the
     * logged-in menu group is hidden; otherwise the button opens CommentSubmit for this shop.
     * getParent must be a ShopTab here and a TitleBtnActivity in onResume.
     */
    public void setImageButton(){
    	View v = ((ShopTab)this.getParent()).getNextButton();
    	ImageView iv = (ImageView)v.findViewById(R.id.next); 
    	v.setVisibility(View.VISIBLE);
    	if(Config.getInstance().getProperty(Config.USERID).equals("0")){
    		if(mMenu != null) mMenu.setGroupVisible(R.id.group_loggedin, false);
    		iv.setImageResource(R.drawable.icon_login);
    		v.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) {
					// ul does not exist until the handler's MSG_LOGIN branch has run, so the first
					// click asks for the salt. Later clicks reopen the login form directly.
					if(ul == null){
						//取得暗号
						CriticismList.this.removeDialog(OsMsg.MSG_LOGIN_SALT.ordinal());
						CriticismList.this.showDialog(OsMsg.MSG_LOGIN_SALT.ordinal());
						ConnectQueue.getInstance().addDL(new UserLoginSalt(CriticismList.this,handler));
					}else{
						showDialog(OsMsg.MSG_LOGIN.ordinal());
					}
				}
			});	
    	}else{
    		if(mMenu != null) mMenu.setGroupVisible(R.id.group_loggedin, true);
    		iv.setImageResource(R.drawable.commenticon);
    		v.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra(getResources().getString(R.string.activity_param_selectedshop), sv.getId());
					intent.setClass(CriticismList.this, CommentSubmit.class);
					// The result comes back to onActivityResult, where SUBMITTED reloads the list.
					startActivityForResult(intent,GET_CODE);
				}					
			});	
    	}
    }

	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		// The spinner cannot be cancelled. It is kept in dl so that MSG_DOWNLOADEND can close it.
		if(id == OsMsg.MSG_GETCRITITUSM.ordinal()){
			ProgressDialog prgdl = new ProgressDialog(this);
			prgdl.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			prgdl.setTitle(getResources().getString(R.string.STR_DOWNLOADING)+","+getResources().getString(R.string.STR_PLEASEWAIT));
			prgdl.setMessage(getHint());
			prgdl.setIndeterminate(true);
			prgdl.setCancelable(false);
			dl = prgdl;
			return prgdl;
		}else if(id == OsMsg.MSG_LOGIN_SALT.ordinal()){
			// The same kind of spinner is shown while the salt is fetched. onPrepareDialog changes
			// its text once ul exists.
			ProgressDialog prgdl = new ProgressDialog(this);
			prgdl.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			prgdl.setTitle(getResources().getString(R.string.STR_DOWNLOADING)+","+getResources().getString(R.string.STR_PLEASEWAIT));
			prgdl.setMessage(getResources().getString(R.string.STR_SAFTYGUARD));
			prgdl.setIndeterminate(true);
			prgdl.setCancelable(false);
			dl = prgdl;
			return prgdl;
		}else if(id == OsMsg.MSG_LOGIN_SALT_FAILED.ordinal()){
			AlertDialog td = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.STR_LOGIN_FAILED)
			.setMessage(msgString)
			.setPositiveButton(R.string.STR_OK, null)
			.create();
			return td;
		}else if(id == OsMsg.MSG_CRITI_FILTER.ordinal()){
			LayoutInflater factory = LayoutInflater.from(this);
			// The filter controls are added to this view further below. The OK button reads them
			// back from the same view.
			final View filterView = factory.inflate(R.layout.common_scroll_view_nobg, null);
			
			AlertDialog ad = new AlertDialog.Builder(this) 
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.STR_CRITI_FILTER)
			.setView(filterView)
			.setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					LinearLayout ll = (LinearLayout)filterView.findViewById(R.id.LinearLayout_common);
					StringBuffer sb = new StringBuffer();					
					// For each control with a selection, one element per chosen option is written
					// under the control's key. Key k with option ids 4 and 5 gives
					// "<k>4</k><k>5</k>".
					for(int i=0; i<ll.getChildCount(); i++){
						Vector<SelectOption> selected = ((SelectControl)ll.getChildAt(i).getTag()).getSelect();
						if(selected != null){
							String key = ((SelectControl)ll.getChildAt(i).getTag()).getKey();
							for(SelectOption so : selected){
								sb.append("<"+key+">" + so.getID() + "</"+key+">");
							}
						}
					}
					// The fragment is saved, and continueDL sends it as the child content of each
					// request.
					Config.getInstance().setProperty(Config.CRITICISMCONDITION, sb.toString());
					Config.getInstance().saveToStorage(new int[]{Config.CRITICISMCONDITION});					
					//重新读取
					al.clear();
			        extraMenu.clear();
			        referenceId = "=0";
					Message msg = new Message();
	    			msg.arg1 = OsMsg.MSG_GETCRITITUSM.ordinal();
	    			handler.sendMessage(msg);					
				}
			})
			.setNeutralButton(R.string.STR_CANCEL, null)
			.create();

			LinearLayout ll = (LinearLayout)filterView.findViewById(R.id.LinearLayout_common);
			Hashtable<String, SelectControl> ht = new Hashtable<String, SelectControl>();
			// The stored fragments are wrapped in one root element so they parse as a single
			// document. An empty condition gives "<root></root>".
			String xml = "<root>" + Config.getInstance().getProperty(Config.CRITICISMCONDITION) + "</root>";
			
			Hashtable<String, ArrayList<String>> filter = new Hashtable<String, ArrayList<String>>();
			ByteArrayInputStream bais = null;
			try {
				bais = new ByteArrayInputStream(xml.getBytes("utf-8"));
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			XmlPullParserFactory parserFactory;
			XmlPullParser parser;
			try {
				parserFactory = XmlPullParserFactory.newInstance();
				parser = parserFactory.newPullParser();
				parser.setInput(bais,"utf-8");
				parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
				int eventType = parser.getEventType();
				String tagname = null;
	            // Text found inside any tag other than root is added to filter under that tag's
	            // name, so filter maps each key to the option ids saved for it.
	            while (eventType != XmlPullParser.END_DOCUMENT) {
	            	 switch (eventType) {
	            	 case XmlPullParser.START_DOCUMENT:
	 	            		break;
		             case XmlPullParser.START_TAG:
		                 tagname = parser.getName();
		                 break;
		             case XmlPullParser.END_TAG:
		                 break;
		             case XmlPullParser.TEXT:
		              	if(!tagname.equals("root")) {
		               		Method.addKeyValue(filter, tagname, parser.getText());
		            	}
		              	break;
	            	 }
	            	 eventType = parser.next();
	             }
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				bais.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Builds one control per entry in CriticismFilter, preselected with the saved ids
			// stored under that entry's id. The same ht table is passed to every control.
			for(int i=0; i<CriticismFilter.getInstance().size(); i++){
				SelectItems si= CriticismFilter.getInstance().elementAt(i);
				SelectControl listPref = SelectItemLoader.getSelectControl(this, si, ht);
				ArrayList<String> saved = filter.get(si.getID());
				if(saved != null) listPref.setSelected(saved);
				ll.addView(listPref.getView());
				
				// Restyles each control for the dialog's dark background.
				listPref.getView().setBackgroundResource(android.R.drawable.list_selector_background);
				((TextView)listPref.getView().findViewById(R.id.TextView_subject)).setTextColor(Color.WHITE);
				((TextView)listPref.getView().findViewById(R.id.TextView_content)).setTextColor(Color.WHITE);
				((ImageView)listPref.getView().findViewById(R.id.ImageView_separator)).setImageResource(R.drawable.separator_black);
				((ImageView)listPref.getView().findViewById(R.id.ImageView01)).setImageResource(R.drawable.separator);
			}
			// From here on, dl refers to this filter dialog until another spinner replaces it.
			dl = ad;			
			return ad;
		}else if(id == OsMsg.MSG_LOGIN.ordinal()){
			// Closes dl, which is the salt spinner when this form follows a salt request.
			dl.dismiss();
	        LayoutInflater factory = LayoutInflater.from(this);
	        final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
	        AlertDialog temp = new AlertDialog.Builder(this)
	            .setIcon(R.drawable.alert_dialog_icon)
	            .setTitle(R.string.STR_USER_LOGIN)
	            .setView(textEntryView)
	            .setPositiveButton(R.string.STR_LOGIN, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	//保存用户情报
	                	ul.setUsername(((EditText)textEntryView.findViewById(R.id.username_edit)).getText().toString());
	                	ul.setPassword(((EditText)textEntryView.findViewById(R.id.password_edit)).getText().toString());
	                	//取得暗号
	                	CriticismList.this.removeDialog(OsMsg.MSG_LOGIN_SALT.ordinal());
		     	    	CriticismList.this.showDialog(OsMsg.MSG_LOGIN_SALT.ordinal());
	                	//登陆
	                	ConnectQueue.getInstance().addDL(ul);
	                }
	            })	            
	            .setNegativeButton(R.string.STR_REGISTER, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						//呼出注册画面
						ExtraMenu getForm = new ExtraMenu("register",
								CriticismList.this.getString(R.string.STR_REGISTER),
								"http://user.mallguide.example/extramenu/EM_Register.aspx",
								true,
								"http://user.mallguide.example/lan/legal." + Method.isLegalString(getResources().getConfiguration().locale.toString())
								);
						Intent intent = new Intent();
						intent.setClass(CriticismList.this, ExtraFormActivity.class);
						intent.putExtra(getResources().getString(R.string.activity_param_selectedshop), "");
						intent.putExtra(getResources().getString(R.string.activity_param_extraform),getForm);
						startActivity(intent);
					}			    	
			    })
			    .setNeutralButton(R.string.STR_CANCEL, null)
	            .create();
			return temp;
		}else if(id == OsMsg.MSG_LOGIN_FAILED.ordinal()){
			AlertDialog td = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.STR_LOGIN_FAILED)
				.setMessage(msgString)
				.setPositiveButton(R.string.STR_OK, null)
				.create();
			// Dismissing the failure notice reopens the login form so the user can try again.
			td.setOnDismissListener(new DialogInterface.OnDismissListener(){
				public void onDismiss(DialogInterface dialog) {
					showDialog(OsMsg.MSG_LOGIN.ordinal());
				}
			});
			return td;	
		}else if(id == OsMsg.MSG_LOGOUT.ordinal()){
			return new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setMessage(msgString)
				.setPositiveButton(R.string.STR_OK,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Logout writes USERID "0" and a blank name, persists both, switches the
						// button back to login, and reloads with "<0".
						Config.getInstance().setProperty(Config.USERID, "0");
						Config.getInstance().setProperty(Config.USERNAME, " ");
						Config.getInstance().saveToStorage(new int[]{Config.USERID,Config.USERNAME});
				    	//切换为登陆按钮
				    	setImageButton();
				    	//重新读取
				    	referenceId = "<0";
				    	Message msg = new Message();
			    		msg.arg1 = OsMsg.MSG_GETCRITITUSM.ordinal();
			    		handler.sendMessage(msg);
					}
				})
				.create();
		}else if(id == OsMsg.MSG_LOGIN_SUCCESS.ordinal()){
			AlertDialog td = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.STR_LOGIN_SUCCESS)
				.setMessage(msgString)
				.setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int which){
						//重新读取
						referenceId = "<0";
						Message msg = new Message();
		    			msg.arg1 = OsMsg.MSG_GETCRITITUSM.ordinal();
		    			handler.sendMessage(msg);
					}})
				.create();
			// The success dialog is built anew for each login, so the button reflects the new login.
			setImageButton();
			return td;	
		}else if(id == ONLINEHINT){
			return new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.STR_GO_ONLINE)
			.setMessage(getString(R.string.STR_GO_ONLINE_HINT))
			.setNegativeButton(R.string.STR_CANCEL, new DialogInterface.OnClickListener() {
					// Declining to go online closes this screen, since nothing can be shown
					// without a load.
					public void onClick(DialogInterface dialog, int which) {
						CriticismList.this.finish();
					}
				}
			)
			.setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Config.getInstance().setProperty(Config.OFFLINE, Config.FALSE);
						Config.getInstance().saveToStorage(new int[]{Config.OFFLINE});
						startDL();
					}
				}
			)
			.create();
		}
		// Ids not handled above get no dialog.
		return null;
	}	
	
	/**
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog){
		// Runs before each showing. The salt spinner reads "logging in" once ul exists, which
		// means it follows the login form.
		if(id == OsMsg.MSG_LOGIN_SALT.ordinal()){
			if(ul != null)((ProgressDialog)dialog).setMessage(getResources().getString(R.string.STR_LOGINNING));
		}
	}
	
	/**
	 * Fetches and parses through continueDL, then tells the handler that the load has ended.
	 */
	public void downLoad() {
		continueDL();
		Message msg = new Message();
		msg.arg1 = OsMsg.MSG_DOWNLOADEND.ordinal();
		handler.sendMessage(msg);
	}

	/**
	 * Text shown in the download spinner.
	 */
	public String getHint() {
		return getResources().getString(R.string.STR_REFLESH);
	}

	/**
	 * parser replaces extraMenu with this response's menus. The body carries the shop id, reference
	 * id, locale and property 2 as attributes, with the stored filter fragments as children.
	 */
	public void continueDL() {
		try {
			// The server base comes from the part of the shop id before its first '_', lowercased,
			// so "AB_123" looks up "ab". The shop id must contain '_'.
			HttpSession.communicateSeverData(
					this,
					MarketLabel.getMarketLabel(sv.getId().substring(0, sv.getId().indexOf("_")).toLowerCase()).getHttp() + "/interface/" + "discussservice.aspx", 
					("<criticism sid='" + Method.isLegalString(sv.getId()) + "' crid='" + Method.isLegalString(referenceId) + "' lan='" + Method.isLegalString(getResources().getConfiguration().locale.toString()) + "' userid='" + Config.getInstance().getProperty(Config.USERID) +"'>" + Config.getInstance().getProperty(Config.CRITICISMCONDITION) +"</criticism>").getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Runs on the connection thread, so the page is read into its own lists and the handler's
	 * thread puts it into the ones the adapter shows. A null parser only clears extraMenu. The
	 * attribute "total" sets the list length that getCount compares with, each record is appended
	 * to al, and an extramenu that throws NullPointerException is skipped. Reading stops at the
	 * closing criticism tag.
	 */
	public void parser(XmlPullParser parser) throws XmlPullParserException,IOException {
		final ArrayList<CritiItemView> rows = new ArrayList<CritiItemView>();
		final ArrayList<ExtraMenu> menus = new ArrayList<ExtraMenu>();
		// Single-element arrays can be read by the posted Runnable. -1 means no total attribute
		// was seen, and then the current total is kept.
		final int[] all = {-1};
		if(parser != null)
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    System.out.println("Start document");
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    System.out.println("End document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("criticism")) {
                    	for(int i=0; i<parser.getAttributeCount(); i++){
                    		// Only the total attribute of the criticism element is read; any other
                    		// attribute is ignored.
                    		if(parser.getAttributeName(i).equals("total")) all[0] = Integer.parseInt(parser.getAttributeValue(i));
                    	}
                    } else if (parser.getName().equals("record")) {
                    	CritiItemView civ = new CritiItemView(this,parser);
                    	rows.add(civ);
                    } else if (parser.getName().equals("extramenu")) {
                    	try{
                    		menus.add(new ExtraMenu(parser));
                    	}catch(NullPointerException ex){//忽略无效的菜单项
                    	}
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("criticism")) break;
                }
            }
		// Rows are appended so pages add up, while menus replace the old set. Doing this on the
		// handler's thread keeps the adapter's lists in step with its redraws.
		handler.post(new Runnable() {
			public void run() {
				if(all[0] >= 0) total = all[0];
				al.addAll(rows);
				extraMenu.clear();
				extraMenu.addAll(menus);
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept so the handler, setImageButton and the favourite actions can change it
		// later.
		mMenu = menu;
		setMenu(menu);
		return true;
	}
	
	public void setMenu(Menu menu){
		// Clearing first lets setMenu rebuild the menu after every load without duplicating items.
		// Exactly one of the two favourite groups stays visible, and extra menus are added by
		// label alone.
		menu.clear();
		//Inflate the menu XML resource.
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.criti_list_menu, menu);
		if(Config.getInstance().getProperty(Config.USERID).equals("0"))	menu.setGroupVisible(R.id.group_loggedin, false);
		if(FavoriteShop.contains(sv.getId())){
			menu.setGroupVisible(R.id.notfavorite, false);
		}else{
			menu.setGroupVisible(R.id.favorited, false);
		}
		//可変的拡張功能
		for(ExtraMenu em : extraMenu){
			menu.add(em.getLabel());
		}
	}
	
	/**
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Each fixed item is matched by resource id. Anything else is treated as an extra menu and
		// matched by its title.
		if(item.getItemId() == R.id.critifilter){
			Message msg = new Message();
			msg.arg1 = OsMsg.MSG_CRITI_FILTER.ordinal();
			handler.sendMessage(msg);
		}else if(item.getItemId() == R.id.item_logout){
			Message msg = new Message();
			msg.arg1 = OsMsg.MSG_LOGOUT.ordinal();
			msg.obj = getResources().getString(R.string.STR_THX_FOU_USING);
			handler.sendMessage(msg);
		}else if(item.getItemId() == R.id.item_setmark){
	    	//呼出店铺评分画面
			Intent intent = new Intent();
			intent.setClass(this, ShopMarkCanvas.class);
			intent.putExtra(getResources().getString(R.string.activity_param_selectedshop), sv.getId());
			startActivityForResult(intent,GET_CODE);
		}else if(item.getItemId() == R.id.addtofavorite){
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setMessage(getString(R.string.STR_ADD_FAV_PREFIX) + sv.getName()+ getString(R.string.STR_ADD_FAV_SUFFIX))
			.setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which) {
					FavoriteShop.add(sv);
					// mMenu is not null here, because the selected item came from it.
					mMenu.setGroupVisible(R.id.notfavorite, false);
					mMenu.setGroupVisible(R.id.favorited, true);					
				}})
			.setNegativeButton(R.string.STR_CANCEL, null)
			.show();
		}else if(item.getItemId() == R.id.removetofavorite){
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setMessage(getString(R.string.STR_DEL_FAV_PREFIX) + sv.getName() + getString(R.string.STR_DEL_FAV_SUFFIX))
			.setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which) {
					FavoriteShop.remove(sv);
					mMenu.setGroupVisible(R.id.notfavorite, true);
					mMenu.setGroupVisible(R.id.favorited, false);					
				}})
			.setNegativeButton(R.string.STR_CANCEL, null)
			.show();			
		}else if(item.getItemId() == R.id.sms){
    		// The text in brackets is the part after the first '_' of the map or shop id, so
    		// "12_A03" gives "A03"; with no '_' the whole id is used. The place comes from the shop
    		// id; a favourite's name drops the "(place)" it ends with.
    		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
    		if(getIntent().getStringExtra("selectedMap") != null){
	    		sendIntent.putExtra("sms_body", getString(R.string.STR_IMIN)
	    			+ MarketLabel.getMarketLabel(sv.getId().substring(0, sv.getId().indexOf("_")).toLowerCase()).getName() + " "
	    			+ (sv instanceof FavoriteShop ? sv.getName().substring(0, sv.getName().lastIndexOf('(')) : sv.getName())
	    			+ "("+getIntent().getStringExtra("selectedMap").substring(getIntent().getStringExtra("selectedMap").indexOf('_')+1)+")"
	    			+ getString(R.string.STR_IMINSUFFIX));
    		}else{
        		sendIntent.putExtra("sms_body", getString(R.string.STR_IMIN)
    	    		+ MarketLabel.getMarketLabel(sv.getId().substring(0, sv.getId().indexOf("_")).toLowerCase()).getName() + " "
    	    		+ (sv instanceof FavoriteShop ? sv.getName().substring(0, sv.getName().lastIndexOf('(')) : sv.getName())
    	    		+ "("+sv.getId().substring(sv.getId().indexOf('_')+1)+")"
    	    		+ getString(R.string.STR_IMINSUFFIX));
    		}
    		sendIntent.setType("vnd.android-dir/mms-sms");
    		startActivity(sendIntent); 	    		
		}else{
			// Extra menu items were added by label alone, so the first entry whose label equals
			// the title is used.
			ExtraMenu getForm = null;
			for(ExtraMenu em : extraMenu){
				if(em.getLabel().equals(item.getTitle())){
					getForm = em;
					break;
				}
			}
			if(getForm == null){
				// Returning false lets the platform handle an item that matches nothing here.
				return false;
			}
			Intent intent = new Intent();
			intent.setClass(this, ExtraFormActivity.class);
			intent.putExtra(getResources().getString(R.string.activity_param_selectedshop), sv.getId());
			intent.putExtra(getResources().getString(R.string.activity_param_extraform),getForm);
			// GET_CODE routes the form's result to onActivityResult, where SUBMITTED or REGISTED
			// reload the list.
			startActivityForResult(intent,GET_CODE);
		}
		return true;
	}	
}
