/*
 * Runs a shop search screen inside a parent MarketTab: a form of text, a favorites checkbox,
 * promotion and type selectors, and a results page, held in a two-page flipper. The find listener
 * collects the form's choices, asks MarketData for matching shops and puts them in a new ListView
 * backed by SvAdapter, then flips to the results page. The sort button picks a leaderboard subject
 * and queues that adapter on ConnectQueue. The adapter builds the request, parses the reply into
 * ranked shop ids in leadboard, and reorders its list; handler then closes the spinner and
 * refreshes the rows. The flipper's onLayout and onKeyDown keep the parent's next and previous
 * buttons matched to the page on screen.
 */
package com.qualenor.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.XMLParser;
import com.qualenor.data.database.market.MarketData;
import com.qualenor.data.database.market.Shop;
import com.qualenor.data.intoritem.FavoriteShop;
import com.qualenor.data.intoritem.LeadboardItem;
import com.qualenor.data.intoritem.SelectOption;
import com.qualenor.data.intoritem.Type;
import com.qualenor.data.intoritem.VarLabelItem;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpEndListener;
import com.qualenor.http.HttpSession;
import com.qualenor.ui.ControlItem;
import com.qualenor.ui.animate.NextBackAnim;
import com.qualenor.ui.controlers.MultiSelectItem;
import com.qualenor.ui.controlers.MultiSelectType;
import com.qualenor.utils.Method;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ShopFind extends Activity implements HttpEndListener{
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; they only need to be distinct
	 * from each other.
	 */
	private static final int MENU_SHOPVIEW = 4;
	private static final int ONLINEHINT = 3;
	private static final int SORTDIALOG = 1;
	private static final int SORTING = 2;
	/**
	 * Types chosen in the type selector; the same Vector is handed to MultiSelectType in
	 * createPreferenceHierarchy, and oclfind reads it when building the type filter.
	 */
	private Vector<Type> incu;
	/**
	 * Set by a row's text click just before MENU_SHOPVIEW is shown; the menu's title, labels and
	 * every item handler read it.
	 */
	private Shop selectedShop;

	private NextBackAnim mFlipper;
	private ScrollView findView;
	private LinearLayout resultView;
	private View.OnClickListener oclback,oclfind,oclsort;
	private ListView searchResult;
	/**
	 * Shop ids in rank order from the latest leaderboard reply; null until the first reply, and
	 * sort does nothing while it is null or empty.
	 */
	private ArrayList<String> leadboard;
	/**
	 * The SORTING spinner, stored so handler can dismiss it; stays null until that dialog has been
	 * created once.
	 */
	private Dialog dl;
	/**
	 * Index into LeadboardItem picked in the sort dialog; downLoad uses it to choose the subject
	 * sent to the server.
	 */
	private int select;
	private AutoCompleteTextView textView;
	/**
	 * Every message, whatever its what value, closes the spinner and refreshes the list, so parser
	 * and processed only need to send an empty message.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// dl is null if the SORTING dialog was never built, so the check avoids a crash when a
			// refresh comes without a spinner.
			if(dl!=null)dl.dismiss();
			((BaseAdapter)searchResult.getAdapter()).notifyDataSetChanged();
		}
		
	};
	/**
	 * Lists the search results and also serves as the leaderboard download and parser, so one
	 * object sends the request and reorders its own list from the reply.
	 */
	private class SvAdapter  extends BaseAdapter implements DownLoader,XMLParser
	{
		private ArrayList<Shop> shops;
		private LayoutInflater mInflater;
		public SvAdapter(Context context,ArrayList<Shop> res)
		{
			shops=res;
			mInflater = LayoutInflater.from(context);
			// Applies any leaderboard already downloaded, so a new search keeps the last chosen
			// ranking without another request.
			sort(res);
		}
		public int getCount() {
			return shops.size();
		}
		public Object getItem(int position) {
			return shops.get(position);
		}
		public long getItemId(int position) {
			return shops.get(position).hashCode();
		}
		// Moves shops found in the leaderboard to the front, in leaderboard order
		public void sort(ArrayList<Shop> al)
		{
			if(leadboard==null||leadboard.isEmpty())
			{
				return;
			}
			int i;
			// Example: leadboard [B,D,A], al [A,B,C,D]; the backward pass gives tms [B,D,A] and al
			// [C], and the forward inserts at 0 yield [B,D,A,C]. Ranked shops come first in rank
			// order and unranked ones keep their relative order.
			Shop[] tms=new Shop[leadboard.size()];
			// Walks from the end so remove(i) never shifts an index the loop has yet to visit.
			for(i=al.size()-1;i>=0;i--)
			{
				int index=leadboard.indexOf(al.get(i).getId());
				if(index!=-1)
				{
					tms[index]=al.get(i);
					al.remove(i);
				}
			}
			for(i=tms.length-1;i>=0;i--)
			{
				// Slots stay null for ranked ids missing from these results, and for repeated ids
				// in leadboard, because indexOf only returns the first match.
				if(tms[i]!=null)
				{
					al.add(0, tms[i]);
				}
			}
		}
		/**
		 * A new row is inflated on each call and convertView is ignored, so each row's click
		 * listeners capture the shop at that position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final Shop shop;
			
				View view = mInflater.inflate(R.layout.component_list_item_icon_2line_text,null);
				shop=shops.get(position);
				TextView tv=(TextView)view.findViewById(R.id.text);
				tv.setText(shop.getName());
				tv = (TextView)view.findViewById(R.id.text_type);
				tv.setText(Type.combineType(shop.getType()));
				// Only shops with a promotion get the clickable image area and the cached icon;
				// others keep the layout's default icon.
				if(shop.getPro()!=null){
					LinearLayout ll= (LinearLayout) view.findViewById(R.id.LinearLayout_image);
					ll.setOnClickListener(new View.OnClickListener(){

						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("selectedShop",shop.getId());
							intent.putExtra("selectedPro",shop.getPro().getDetail());
							intent.putExtra("proTitle",shop.getPro().getTitle());
							intent.putExtra("selectedTab",ShopTab.PRO);
							intent.setClass(ShopFind.this,ShopTab.class);
							ShopFind.this.startActivity(intent);
						}
						
					});


					Bitmap img=MarketData.getInstance().getCacheImage().getCacheImage(shop.getPro().getLink(), ShopFind.this);
					// When the cache returns no bitmap, the icon from the layout stays.
					if(img!=null){
						ImageView iv=(ImageView) view.findViewById(R.id.icon);
						iv.setImageBitmap(img);
					}
				}
			view.setTag(shop);

			((LinearLayout)view.findViewById(R.id.LinearLayout_text)).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					selectedShop=shop;
					// removeDialog makes onCreateDialog rebuild the menu for this shop. Without
					// it, showDialog would reuse the cached menu, whose title and favorite label
					// were built for the shop that was picked first.
					removeDialog(MENU_SHOPVIEW);
					showDialog(MENU_SHOPVIEW);
				}
				
			});
			return view;
		}
		/**
		 * Builds the leaderboard request XML from the market id, the device locale, the stored
		 * user id and the id of the LeadboardItem at select. It sends the request as UTF-8 to the
		 * market host's mapsservice.aspx, with this adapter as the session's callback object.
		 */
		public void downLoad() {
			try {
				HttpSession.communicateSeverData(this,MarketData.getInstance().getHttpAdd()+"/interface/"+"mapsservice.aspx",("<leadboard id='"+Method.isLegalString(MarketData.getInstance().getMarket())+"' "
						+"lan='"+Method.isLegalString(getResources().getConfiguration().locale.toString())+"' " +
								"userid='"+Config.getInstance().getProperty(Config.USERID)+"'><subject var='"+Method.isLegalString(LeadboardItem.getInstance().get(select).getID())+"'/></leadboard>").getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Message shown in the SORTING spinner while the request runs.
		 */
		public String getHint() {
			return getString(R.string.STR_SETTING_LEADERBOARD);
		}
		public void parser(XmlPullParser parser) throws XmlPullParserException, IOException {
			// A null parser (no answer) leaves the previous leaderboard untouched and only closes
			// the spinner. Otherwise the list is cleared, so ranking reflects only the latest response.
			if(parser!=null)
			{
				if(leadboard==null)leadboard=new ArrayList<String>();
				else 
					leadboard.clear();
				// Collects the sid attribute of each item start tag in document order. Only the
				// first sid of a tag is kept, and items without one are skipped. If END_DOCUMENT
				// comes before the closing leadboard tag, the loop ends without sorting or sending
				// a message.
				for(int eventType =parser.getEventType();eventType!=XmlPullParser.END_DOCUMENT;eventType=parser.next())
				{
					if(eventType!=XmlPullParser.START_DOCUMENT&&eventType!=XmlPullParser.END_DOCUMENT)
					{
						if(eventType==XmlPullParser.START_TAG)
						{
							if(parser.getName().equals("item"))
							{
								for(int i=0;i<parser.getAttributeCount();i++)
								{
									if(parser.getAttributeName(i).equals("sid"))
									{
										leadboard.add(parser.getAttributeValue(i));
										break;
									}
								}
							}
						}
						else if(eventType==XmlPullParser.END_TAG)
						{
							if(parser.getName().equals("leadboard"))
							{
								// Reorders the adapter's own list in place; the refresh itself
								// goes through handler.
								sort(shops);
								handler.sendEmptyMessage(0);
								// Stops at the closing leadboard tag and leaves the rest of the
								// document unread.
								break;
							}
						}	
					}
				}
			}
			else
				handler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Android caches each dialog by id after its first creation. Only MENU_SHOPVIEW is removed
	 * before each show, so the other three dialogs are built once and reused.
	 */
	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog d=null;
		if(id==SORTDIALOG)
		{
			Vector<VarLabelItem> ld=LeadboardItem.getInstance();
			String[] v=new String[ld.size()];
			for(int i=0;i<ld.size();i++)
			{
				v[i]=ld.elementAt(i).getLabel();
			}
			// Matches the initial checked item passed to setSingleChoiceItems below. Because the
			// dialog is cached, this reset runs only on the first build.
			select=0;
			d = new AlertDialog.Builder(ShopFind.this)
	            .setIcon(R.drawable.alert_dialog_icon)
	            .setTitle(R.string.STR_SELECT_FLOOR)
	            .setSingleChoiceItems(v, select, new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            		select=whichButton;
	            	}
	            })
	            .setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// When the app is set to offline, the user is asked to go online instead
	                	// of starting the download.
	                	if(Config.getInstance().getProperty(Config.OFFLINE).equals(Config.TRUE))
	                		showDialog(ONLINEHINT);
	                	else
	                	{
		                	// Queues the adapter for download, then shows the spinner, which
		                	// handler closes once parser or processed sends a message.
		                	ConnectQueue.getInstance().addDL((DownLoader)searchResult.getAdapter());
		                	showDialog(SORTING);
	                	}
	                }
	            })
	            .setNegativeButton(R.string.STR_CANCEL, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	            })
	            .create();
		}
		else if(id==SORTING)
		{
			ProgressDialog prgdl=new ProgressDialog(this);
			prgdl.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			prgdl.setTitle(getResources().getString(R.string.STR_DOWNLOADING)+","+getResources().getString(R.string.STR_PLEASEWAIT));
			// Reads the hint from the current adapter, so searchResult must already exist. The
			// sort button only appears after a search has created it.
			prgdl.setMessage(((SvAdapter)searchResult.getAdapter()).getHint());
			prgdl.setIndeterminate(true);
			// It cannot be cancelled, so only the handler, through dl, dismisses it.
			prgdl.setCancelable(false);
			d=prgdl;
			dl=prgdl;
		}
		else if(ONLINEHINT==id)
		{
			// On OK, switches to online mode and saves only the OFFLINE key, then starts the same
			// download as the sort dialog's OK.
			d = new AlertDialog.Builder(ShopFind.this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.STR_GO_ONLINE)
            .setMessage(getString(R.string.STR_GO_ONLINE_HINT))
            .setNegativeButton(R.string.STR_CANCEL,null)
            .setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	Config.getInstance().setProperty(Config.OFFLINE, Config.FALSE);
            		Config.getInstance().saveToStorage(new int[]{Config.OFFLINE});
            		ConnectQueue.getInstance().addDL((DownLoader)searchResult.getAdapter());
                	showDialog(SORTING);
                }
            }).create();
		}
		else if(id==MENU_SHOPVIEW)
		{
			// Five labels; item 3 depends on whether the shop's type is extensible, and item 4 on
			// whether it is a favorite when the dialog is built.
			String[] d_item=new String[5];
			d_item[0]=getResources().getString(R.string.STR_LOCATE);
			d_item[1]=getResources().getString(R.string.STR_CUSTOMER_CRITICISM);
			d_item[2]=getResources().getString(R.string.STR_CONTECT_FRIEND);
			d_item[3]=Type.isextensible(selectedShop.getType())?getResources().getString(R.string.STR_SHOP_DETAIL):getResources().getString(R.string.STR_MARKET_DETAIL);
			d_item[4]=FavoriteShop.contains(selectedShop.getId())?getString(R.string.STR_REMOVEFAVORITE):getString(R.string.STR_ADDTOFAVORITE);
			AlertDialog dialog=new AlertDialog.Builder(ShopFind.this)
	            .setTitle(selectedShop.getName())
	            .setItems(d_item, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// Picks the action by comparing the clicked label with the resource
	                	// strings rather than by position, so the order of d_item can change
	                	// without touching this chain.
	                	if(((AlertDialog)dialog).getListView().getAdapter().getItem(which).toString().equals(getResources().getString(R.string.STR_CUSTOMER_CRITICISM)))
	                	{
	                		Intent intent = new Intent();
							intent.putExtra("selectedShop",selectedShop.getId());
							intent.putExtra("selectedTab",ShopTab.CRI);
							intent.setClass(ShopFind.this,ShopTab.class);
							startActivity(intent);
	                	}
	                	else if(((AlertDialog)dialog).getListView().getAdapter().getItem(which).toString().equals(getResources().getString(R.string.STR_CONTECT_FRIEND)))
	                	{
	                		 Intent sendIntent = new Intent(Intent.ACTION_VIEW);
	                		 // The message is the prefix, the market name, the shop's name from
	                		 // MarketData, then the part of the id after the first underscore in
	                		 // brackets. For id "m12_305" that is "(305)"; with no underscore,
	                		 // indexOf gives -1 and the whole id is used.
	                		 sendIntent.putExtra("sms_body",getString(R.string.STR_IMIN)+MarketData.getInstance().getMarketName()+" "+MarketData.getInstance().getShop(selectedShop.getId()).getName()+"("+selectedShop.getId().substring(selectedShop.getId().indexOf('_')+1) +")"+getString(R.string.STR_IMINSUFFIX));
	                		 // This MIME type makes the view intent open a messaging app with the
	                		 // body prefilled.
	                		 sendIntent.setType("vnd.android-dir/mms-sms");
	                		 startActivity(sendIntent);
	                	}
	                	else if(((AlertDialog)dialog).getListView().getAdapter().getItem(which).toString().equals(getResources().getString(R.string.STR_SHOP_DETAIL))||((AlertDialog)dialog).getListView().getAdapter().getItem(which).toString().equals(getResources().getString(R.string.STR_MARKET_DETAIL)))
	                	{
	                		if(Type.isextensible(selectedShop.getType()))
	                		{
	                			Intent intent = new Intent();
								intent.putExtra("selectedShop",selectedShop.getId());
								intent.putExtra("selectedShopName",selectedShop.getName());
								intent.putExtra("selectedTab",ShopTab.DET);
								intent.setClass(ShopFind.this,ShopTab.class);
								startActivity(intent);
	                		}
	                		else
	                		{
	                			Intent intent = new Intent();
								intent.putExtra("selectedShop",selectedShop.getId());
								intent.putExtra("selectedShopName",selectedShop.getName());
								intent.putExtra("selectedTab",ShopTab.DET);
								intent.setClass(ShopFind.this,ShopTab.class);
								startActivity(intent);
	                		}
	                	}
	                	else if(((AlertDialog)dialog).getListView().getAdapter().getItem(which).toString().equals(getResources().getString(R.string.STR_LOCATE)))
	                	{
	                		// The value from getFar is what the parent map locates; when
	                		// MarketData has no map for it, a toast names the shop instead.
	                		String sid=selectedShop.getFar(MarketData.getInstance());
	                		if(MarketData.getInstance().getMapByShop(sid)==null)
	                		{
	                			// The parent activity is used as the toast's context.
	                			Toast.makeText(getParent(),getResources().getString(R.string.STR_NOT_FOUND_PERFIX)+"\""+selectedShop.getName()+"\""+getResources().getString(R.string.STR_NOT_FOUND_SUFFIX),Toast.LENGTH_LONG).show();
	                		}
	                		else
	                		{
	                			((MarketTab)getParent()).setPoint(sid);
	                		}
						}
	                	else if(((AlertDialog)dialog).getListView().getAdapter().getItem(which).toString().equals(getResources().getString(R.string.STR_ADDTOFAVORITE)))
	                	{
	                		// Asks for confirmation first; the menu label changes on its next
	                		// opening because the menu is rebuilt each time.
	                		new AlertDialog.Builder(ShopFind.this)
	            	        .setIcon(R.drawable.alert_dialog_icon)
	            	        .setMessage(getString(R.string.STR_ADD_FAV_PREFIX)+selectedShop.getName()+getString(R.string.STR_ADD_FAV_SUFFIX))
	            	        .setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() {
	            	            public void onClick(DialogInterface dialog, int whichButton) {
	            	            	FavoriteShop.add(selectedShop);
	            	            }
	            	        })
	            	        .setNegativeButton(R.string.STR_CANCEL,null)
	            	        .show();
	                	}
	                	else if(((AlertDialog)dialog).getListView().getAdapter().getItem(which).toString().equals(getResources().getString(R.string.STR_REMOVEFAVORITE)))
	                	{
	                		new AlertDialog.Builder(ShopFind.this)
	            	        .setIcon(R.drawable.alert_dialog_icon)
	            	        .setMessage(getString(R.string.STR_DEL_FAV_PREFIX)+selectedShop.getName()+getString(R.string.STR_DEL_FAV_SUFFIX))
	            	        .setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() {
	            	            public void onClick(DialogInterface dialog, int whichButton) {
	            	            	FavoriteShop.remove(selectedShop);
	            	            }
	            	        })
	            	        .setNegativeButton(R.string.STR_CANCEL,null)
	            	        .show();
	                	}
	                }
	            })
	            .create();
			// A touch outside the menu closes it without choosing an item.
			dialog.setCanceledOnTouchOutside(true);
			d=dialog;
		}
		return d;
	}
	/**
	 * Builds two pages: findView, the inflated search form, and resultView, an empty vertical
	 * container that oclfind fills with a list. findView is added first, so showNext goes from the
	 * form to the results and showPrevious comes back.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findView=(ScrollView)LayoutInflater.from(this).inflate(R.layout.activity_shop_find, null);
		
		resultView=new LinearLayout(this);
		resultView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		resultView.setOrientation(LinearLayout.VERTICAL);
		
		// The listeners are created before the flipper because its onLayout installs them on the
		// parent's buttons.
		oclback=new View.OnClickListener(){
			public void onClick(View v) {
				// Reuses the back-key path with a null event. The previous button is shown only on
				// the results page, where onKeyDown returns before the event is used.
				onKeyDown(KeyEvent.KEYCODE_BACK,null);
			}
		};
		oclsort=new View.OnClickListener(){
			
			public void onClick(View v) {
				showDialog(SORTDIALOG);
			}
			
		};
		oclfind=new View.OnClickListener(){
			public void onClick(View view) {
				String condition=textView.getText().toString();
				Vector<String> pro=new Vector<String>();
				Vector<String> v=new Vector<String>();
				boolean favorite;
				ArrayList<Shop> shops;
				ControlItem mst;
				favorite=((CheckBox) findView.findViewById(R.id.CheckBox_mc)).isChecked();
				LinearLayout ll=(LinearLayout) findView.findViewById(R.id.LinearLayout_shop_find);
				// Children from index 2 on are expected to carry a ControlItem tag, as the
				// controls added in createPreferenceHierarchy do.
				for(int i=2;i<ll.getChildCount();i++){
					mst=(ControlItem)ll.getChildAt(i).getTag();
					// Promotion ids come from the control's own selection; a null selection adds
					// nothing.
					if(mst.getKey().equals("promotion")){
						Vector<SelectOption> s=((MultiSelectItem)mst).getSelect();
						for(int j=0;s!=null&&j<s.size();j++){
							pro.addElement(s.elementAt(j).getID());
						}
					}
					else
					{
						// Any control other than promotion reads the shared incu rather than its
						// own tag. For a type T with sons S1 and S2: if incu holds T, S1 and S2,
						// setAllSons adds T and its whole subtree. If S2 is missing, T adds
						// nothing and S1 is added as a leaf. A non-null empty son list also adds
						// nothing.
						if(incu!=null)
						{
							for(int k=0;k<incu.size();k++)
							{
								Type ty=incu.elementAt(k);
								if(ty.getSons()==null)
								{
									if(!v.contains(ty.getID()))v.addElement(ty.getID());
								}
								else
								{
									// a type with every son selected counts as its whole subtree
									for(int j=0;j<ty.getSons().size();j++)
									{
										if(!incu.contains(ty.getSons().elementAt(j)))break;
										if(j==ty.getSons().size()-1)
										{
											setAllSons(ty,v);
										}
									}
								}
							}
						}
					}
				}
				// The filter arguments are the search text, the favorites flag, the promotion ids
				// and the type ids.
				shops=MarketData.getInstance().getShops(condition,favorite,pro,v);
				// Each search creates a new list and adapter, and removeAllViews drops the
				// previous one, so later sort requests go to the current adapter.
				searchResult=new ListView(ShopFind.this);
				searchResult.setCacheColorHint(Color.TRANSPARENT);
				searchResult.setId(android.R.id.list);
				searchResult.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
				SvAdapter sta=new SvAdapter(ShopFind.this, shops);
				searchResult.setAdapter(sta);
				resultView.removeAllViews();
				resultView.addView(searchResult);
				// The buttons are also set here, directly, so they are right even before the next
				// layout pass.
				mFlipper.showNext();
				ImageView iv=(ImageView)((MarketTab)getParent()).getNextButton().findViewById(R.id.next);
				iv.setImageResource(R.drawable.sorticon);
				View button=((MarketTab)getParent()).getNextButton();
				button.setOnClickListener(oclsort);
				button.setVisibility(View.VISIBLE);
				button.setTag(oclsort);
				button=((MarketTab)getParent()).getPrevButton();
				button.setVisibility(View.VISIBLE);
				button.setTag(oclback);
			}
		};
		((ImageView)((MarketTab)getParent()).getNextButton().findViewById(R.id.next)).setImageResource(R.drawable.iconfind);
		// On every layout, the parent's buttons are reset from the page on screen: find plus a
		// hidden back button on the form, sort plus a visible back button on the results.
		mFlipper=new NextBackAnim(this,new ViewFlipper(this){
			@Override
			public void onLayout(boolean changed, int left, int top,
					int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);
				View v;
				ImageView iv;
				if(mFlipper.getCurrentView()==findView)
				{
					iv=(ImageView)((MarketTab)ShopFind.this.getParent()).getNextButton().findViewById(R.id.next);
					iv.setImageResource(R.drawable.iconfind);
					v=((MarketTab)ShopFind.this.getParent()).getNextButton();
					v.setOnClickListener(oclfind);
					v.setVisibility(View.VISIBLE);
					v.setTag(oclfind);
					iv=(ImageView)((MarketTab)ShopFind.this.getParent()).getPrevButton().findViewById(R.id.prev);
					iv.setImageResource(R.drawable.backicon);
					v=((MarketTab)ShopFind.this.getParent()).getPrevButton();
					v.setOnClickListener(oclback);
					v.setVisibility(View.INVISIBLE);
					v.setTag(null);
				}
				else if(mFlipper.getCurrentView()==resultView)
				{
					iv=(ImageView)((MarketTab)ShopFind.this.getParent()).getNextButton().findViewById(R.id.next);
					iv.setImageResource(R.drawable.sorticon);
					v=((MarketTab)ShopFind.this.getParent()).getNextButton();
					v.setOnClickListener(oclsort);
					v.setVisibility(View.VISIBLE);
					v.setTag(oclsort);
					iv=(ImageView)((MarketTab)ShopFind.this.getParent()).getPrevButton().findViewById(R.id.prev);
					iv.setImageResource(R.drawable.backicon);
					v=((MarketTab)ShopFind.this.getParent()).getPrevButton();
					v.setOnClickListener(oclback);
					v.setVisibility(View.VISIBLE);
					v.setTag(oclback);
				}
			}
		});
		// Must exist before createPreferenceHierarchy, which hands this Vector to MultiSelectType.
		incu=new Vector<Type>();

		// Autocomplete suggestions are drawn from every shop name MarketData returns.
		String[] ds= MarketData.getInstance().getShopsName();
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,ds);
		textView =(AutoCompleteTextView) findView.findViewById(R.id.EditText_find_text);
		textView.setAdapter(adapter);
		textView.setOnFocusChangeListener(
				new View.OnFocusChangeListener()
				{
					public void onFocusChange(View v, boolean hasFocus) {
						// Hides the soft keyboard once the text field loses focus.
						if(!hasFocus)
						{
							InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(textView.getWindowToken(),0);
						}
					}
				}	
		);
		
		createPreferenceHierarchy();
		mFlipper.addView(findView);
		setContentView(mFlipper.getFlipper());
		mFlipper.addView(resultView);
	}
	private void createPreferenceHierarchy() {
		LinearLayout ll=(LinearLayout) findView.findViewById(R.id.LinearLayout_shop_find);
		// The key "promotion" is the one oclfind checks to tell this control from the type
		// selector.
		MultiSelectItem msi=new MultiSelectItem(this,"promotion",getResources().getString(R.string.STR_PROMOTION),null,SelectOption.getSOption("promotion"));
		ll.addView(msi.getView());
		
		Vector<Type> farType = MarketData.getInstance().getTopTypes();
		
		// Only top-level types are offered; oclfind expands a type into its subtree when all of
		// its sons are chosen.
		SelectOption[] v =new SelectOption[farType.size()];
		for(int i=0;i<v.length;i++){
			Type tt = farType.elementAt(i);
			v[i]=new SelectOption(tt.getID(),"type", tt.getName());
		}
		
		MultiSelectType listPref = new MultiSelectType(this,ll,incu);
		listPref.setDialogTitle(getResources().getString(R.string.STR_SELECT_TYPE));
		listPref.setEntries(v,incu);
		listPref.setKey("type");
		listPref.setTitle(getResources().getString(R.string.STR_SELECT_TYPE));
		listPref.setSummary(getResources().getString(R.string.STR_PLEASE_SELECT));
		ll.addView(listPref.getView());
	}
	
	/**
	 * Adds t's id, then recursively each descendant's id, depth first and skipping ids already in
	 * v. It ends only if the son links form no cycle.
	 */
	private void setAllSons(Type t,Vector<String> v)
	{
		if(!v.contains(t.getID()))v.addElement(t.getID());
		if(t.getSons()!=null)
		{
			for(int i=0;i<t.getSons().size();i++)
				setAllSons(t.getSons().elementAt(i),v);
		}
		
	}
	/**
	 * Back on the results page returns to the form, restores the find button, hides the back
	 * button and consumes the key. On the form page the key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			if(mFlipper.getCurrentView()==resultView)
			{
				ImageView iv=(ImageView)((MarketTab)getParent()).getNextButton().findViewById(R.id.next);
				iv.setImageResource(R.drawable.iconfind);
				View button=((MarketTab)getParent()).getNextButton();
				button.setOnClickListener(oclfind);
				button.setVisibility(View.VISIBLE);
				button.setTag(oclfind);
				((MarketTab)getParent()).getPrevButton().setVisibility(View.INVISIBLE);
				iv.setTag(null);
				mFlipper.showPrevious();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sends the same refresh message whether or not the download was canceled, so the spinner
	 * closes in both cases.
	 */
	public void processed(boolean canceled) {
		handler.sendEmptyMessage(0);
	}
}
