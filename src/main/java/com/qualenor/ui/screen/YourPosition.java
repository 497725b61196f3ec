/*
 * Shows the market labels as pushpins on a map, lets the user narrow them by typed name and a
 * filter dialog, and opens the detail or download screens for a tapped pin. onCreate builds the
 * search field, the filter toggle, the zoom controls and the overlays, and queues a request for
 * the latest notice; the reply reaches the handler, which shows the NOTICE dialog and stores the
 * new id. The fields pro, so and mapOverlay are shared. The text watcher, the filter dialog's OK
 * button and the filter toggle each remove the current MapOverlay, build a new one from
 * MarketLabel.getSelect with the current text and filters, and add it back. MapOverlay draws the
 * pins and handles touches, while SuppotPlace pairs a label with its GeoPoint and pushpin bitmap.
 */
package com.qualenor.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.Notice;
import com.qualenor.data.XMLParser;
import com.qualenor.data.intoritem.MarketLabel;
import com.qualenor.data.intoritem.SearchItem;
import com.qualenor.data.intoritem.SelectItems;
import com.qualenor.data.intoritem.SelectOption;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpSession;
import com.qualenor.ui.TouchPoint;
import com.qualenor.ui.controlers.MultiSelectPreference;
import com.qualenor.ui.controlers.SelectControl;
import com.qualenor.ui.controlers.SelectItemLoader;
import com.qualenor.utils.Method;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class YourPosition extends MapActivity  {
	/**
	 * Dialog ids for showDialog and onCreateDialog; NOTICE also serves as msg.arg1 in messages
	 * sent to the handler.
	 */
	private static final int EXIT=0,MENU=1,NOTICE=2,FILTER=3;
	private MapController mapController;
	private MapOverlay mapOverlay;
	private MyLocationOverlay myLocationOverlay;
	private Notice notice;
	
	/**
	 * Promotion options chosen in the filter dialog, or null when no filter is active, as after
	 * the filter toggle clears it.
	 */
	private Vector<SelectOption> pro;
	private AutoCompleteTextView textView;
	/**
	 * One selection vector for each search-item control whose selection is non-null, kept in
	 * dialog order.
	 */
	private Vector<Vector<SelectOption>> so;
	/**
	 * Set by the filter dialog's OK button; while true, the filter button clears the filter
	 * instead of opening the dialog.
	 */
	private boolean isFilter;
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dl=null;
    	if(id==EXIT){
    		dl=new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.STR_EXIT)
				.setMessage(getString(R.string.STR_EXIT_QES))
				.setPositiveButton(R.string.STR_OK,new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						// The shared download queue is closed before the activity is torn down.
						ConnectQueue.getInstance().close();
						try {
							// onDestroy is called directly; a NullPointerException from it or from
							// finish is swallowed so that exiting continues.
							onDestroy();
						} catch (NullPointerException e) {}
						try {
							finish();
						} catch (NullPointerException e) {}
					}
					}
				).setNegativeButton(R.string.STR_CANCEL, null)
				.create();
    	} else if(id==MENU){
			String[] d_item=new String[]{ getString(R.string.STR_ENTEN),
			getString(R.string.STR_PLACEDETAIL)};
				// The title reads mapOverlay.selected, so MENU may only be shown while a pin is
				// selected; onKeyDown and MapOverlay.draw both check for this.
				Dialog dialog=new AlertDialog.Builder(this)
				.setTitle(mapOverlay.selected.getName())
				.setItems(d_item, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// The chosen row is identified by comparing its text with the localized
					// strings, so the two labels must differ.
					if(((AlertDialog)dialog).getListView().getAdapter()
						.getItem(which).toString()
						.equals(getString(R.string.STR_ENTEN))){
						Intent intent = new Intent();
						// DownLoadMap receives the label id under "selectedML", the same key that
						// the double tap in onTouchEvent uses.
						intent.putExtra("selectedML",mapOverlay.selected.getID());
						intent.setClass(YourPosition.this, DownLoadMap.class);
						startActivity(intent);
					} else if(((AlertDialog)dialog).getListView().getAdapter()
							.getItem(which).toString().equals(
							getString(R.string.STR_PLACEDETAIL))){
						Intent intent=new Intent(YourPosition.this,
								ShopDetail.class);
						// ShopDetail gets the label id, its name and a fixed url extra.
						intent.putExtra("selectedShop",mapOverlay.selected.getID());				
						intent.putExtra("url","http://www.mapguide.example");
						intent.putExtra("selectedShopName", mapOverlay.selected.getName());
						startActivity(intent);
					}
				}}).create();
				dialog.setCanceledOnTouchOutside(true);
				dl=dialog;
    	} else if(id==NOTICE&&notice!=null){
    		dl=notice.getShow(this);
    	} else if(id==FILTER){
    		LayoutInflater li = LayoutInflater.from(YourPosition.this);
    		// The promotion control goes into the layout first and one control per SearchItem
    		// entry follows it. The OK handler relies on this order: it reads child 0 as the
    		// promotion control and children 1 onward as search items.
    		final View textEntryView = li.inflate(R.layout.alert_place_filter, null);
    		// One table is shared by every getSelectControl call made while building this dialog.
    		Hashtable<String, SelectControl> ht=new Hashtable<String, SelectControl>();
    		LinearLayout ll=(LinearLayout)textEntryView.findViewById(R.id.LinearLayout_place_find);
    	
			//促销信息
			MultiSelectPreference proPref=new MultiSelectPreference(this);
			proPref.setEntries(SelectOption.getSOption("promotion"));
			proPref.setDialogTitle(getResources().getString(R.string.STR_PROMOTION));
			proPref.setKey("promotion");
			proPref.setTitle(getResources().getString(R.string.STR_PROMOTION));
			proPref.setSummary(getResources().getString(R.string.STR_PLEASE_SELECT));
			// The click casts the view's tag to MultiSelectPreference, so the view returned by
			// getView must carry the preference as its tag.
			proPref.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					((MultiSelectPreference)v.getTag()).onPrepareDialogBuilder(
							new AlertDialog.Builder(YourPosition.this)).show();
				}});
			
			// Styles the row with a list-selector background, white subject and content text, and
			// the two separator images; each search-item row below is styled the same way.
			proPref.getView().findViewById(R.id.LinearLayout_ms)
				.setBackgroundResource(android.R.drawable.list_selector_background);
			((TextView)proPref.getView().findViewById(R.id.TextView_subject))
				.setTextColor(Color.WHITE);
			((TextView)proPref.getView().findViewById(R.id.TextView_content))
				.setTextColor(Color.WHITE);
			
			((ImageView)proPref.getView().findViewById(R.id.ImageView_separator))
				.setImageResource(R.drawable.separator_black);
			
			((ImageView)proPref.getView().findViewById(R.id.ImageView01))
				.setImageResource(R.drawable.separator);
			ll.addView(proPref.getView());
			  
			// Adds one control for each entry of the shared SearchItem list, in list order.
			for(int i=0;i<SearchItem.getInstance().size();i++){
				SelectItems si=SearchItem.getInstance().elementAt(i);
				SelectControl listPref=SelectItemLoader.getSelectControl(this, si,ht);
				ll.addView(listPref.getView());
				
				listPref.getView().findViewById(R.id.LinearLayout_ms)
					.setBackgroundResource(android.R.drawable.list_selector_background);
				((TextView)listPref.getView().findViewById(R.id.TextView_subject))
					.setTextColor(Color.WHITE);
				((TextView)listPref.getView().findViewById(R.id.TextView_content))
					.setTextColor(Color.WHITE);
				
				((ImageView)listPref.getView().findViewById(R.id.ImageView_separator))
					.setImageResource(R.drawable.separator_black);
				
				((ImageView)listPref.getView().findViewById(R.id.ImageView01))
					.setImageResource(R.drawable.separator);
			}
			
			dl=new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.STR_FILTER)
				.setView(textEntryView)
				.setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						MapView mv=(MapView)findViewById(R.id.mapView);
						// The old overlay is removed before the new one is added, so only one
						// layer of pins is drawn.
						mv.getOverlays().remove(mapOverlay);
						
						String sc=textView.getText().toString();
						LinearLayout ll=(LinearLayout)textEntryView.findViewById(R.id.LinearLayout_place_find);
						// The tag of child 0 is cast to SelectControl, so the promotion control
						// must also be one.
						pro=((SelectControl)ll.getChildAt(0).getTag()).getSelect();
						so=new Vector<Vector<SelectOption>>();
						// Starts at 1 to skip the promotion row, and null selections are dropped.
						// For example, with three search items and only the second one set, so
						// holds one vector.
						for(int i=1;i<ll.getChildCount();i++){
							Vector<SelectOption> stv=((SelectControl)ll.getChildAt(i)
									.getTag()).getSelect();
							if(stv!=null){
								so.add(stv);
							}
						}
						// Combines the current search text with both filters.
						ArrayList<MarketLabel> v=MarketLabel.getSelect(sc, pro,so);
						mapOverlay=new MapOverlay(v);
						mv.getOverlays().add(mapOverlay);
						((ImageView)findViewById(R.id.next))
							.setImageResource(R.drawable.icon_filter);
						// Marks the filter as active, so the next click on the filter button
						// clears it.
						isFilter=true;
					}
				})
				.setNeutralButton(R.string.STR_CANCEL, null)
		       .create();
    	}
		return dl;
    }
    
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map.
		return false;// 回传true if a route is being displayed,do not display itinerary information; otherwise false
	}

	/**
	 * Back asks for exit confirmation. Menu opens the pin menu only when a pin is selected;
	 * mapOverlay itself is non-null from onCreate on.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	showDialog(EXIT);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU&&mapOverlay.selected!=null) {
        	// Removing the cached dialog first makes onCreateDialog rebuild it, so the title
        	// matches the pin that is selected now.
        	removeDialog(MENU);
        	showDialog(MENU);
        	return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		
		final MapView mv=(MapView)findViewById(R.id.mapView);
	    LinearLayout zoom=(LinearLayout)findViewById(R.id.zoom);
	    // The autocomplete list holds every label name, in MarketLabel order.
	    String[] ds=new String[MarketLabel.getInstance().size()];
	    for(int i=0;i<MarketLabel.getInstance().size();i++){
	    	ds[i]=MarketLabel.getInstance().elementAt(i).getName();
	    }
	    ArrayAdapter<String> adapter=new ArrayAdapter<String>
	    (this,android.R.layout.simple_dropdown_item_1line,ds);
	    textView=(AutoCompleteTextView)findViewById(R.id.AutoCompleteTextView_partname);
	    textView.setAdapter(adapter);
	    // Each text change rebuilds the pins with the current pro and so filters. The new overlay
	    // starts with no selection, so any selected pin is dropped.
	    textView.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {		
				mv.getOverlays().remove(mapOverlay);
				String sc=s.toString();
				ArrayList<MarketLabel> res=MarketLabel.getSelect(sc, pro, so);
				mapOverlay=new MapOverlay(res);
				mv.getOverlays().add(mapOverlay);
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
	    });
	    
	    LinearLayout filter=(LinearLayout)findViewById(R.id.LinearLayout_filter);
	    // Acts as a toggle. When a filter is active, it clears pro and so and rebuilds from the
	    // text alone; otherwise it opens the FILTER dialog.
	    filter.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(isFilter){
					mv.getOverlays().remove(mapOverlay);
					String sc=textView.getEditableText().toString();
					pro=null;
					so=null;
					ArrayList<MarketLabel> res=MarketLabel.getSelect(sc, null, null);
					mapOverlay=new MapOverlay(res);
					mv.getOverlays().add(mapOverlay);
					isFilter=false;
					((ImageView)findViewById(R.id.next))
						.setImageResource(R.drawable.icon_filter_close);
				} else {
					showDialog(FILTER);
				}
			}});
	    
	    zoom.addView(mv.getZoomControls());
		mapController=mv.getController();
		// The location overlay is added before the pin overlay, so the pins are drawn on top of
		// it.
		myLocationOverlay=new MyLocationOverlay(this,mv);
	    mv.getOverlays().add(myLocationOverlay);
	    // The first pin overlay holds every label, through the constructor that takes no
	    // arguments.
	    this.mapOverlay=new MapOverlay();
	    mv.getOverlays().add(mapOverlay);
	    
		// Queues a request for the latest notice. The request body is one XML element carrying the
		// stored notice id, the locale string as passed through Method.isLegalString, and the user
		// id, encoded as UTF-8.
		ConnectQueue.getInstance().addDL(new DownLoader(){
			public String getHint() {
				return null;
			}
			public void downLoad() {
				try {
					HttpSession.communicateSeverData(new XMLParser(){
						@Override
						public void parser(XmlPullParser parser)
								throws XmlPullParserException, IOException {
							try{
							// The parsed notice is not shown here; it is passed through handler,
							// which creates the dialog.
							Message msg=new Message();
							msg.arg1=YourPosition.NOTICE;
							Notice no=null;
							try{
								no=new Notice(parser);
							} catch(NullPointerException e){
								e.printStackTrace();
							}
							msg.obj=no;
							// Forwards the notice only when its id is numerically greater than the
							// stored one. For example, stored 7 and received 9 sends the message,
							// while a received 7 drops it.
							if(no!=null&&Integer.parseInt(no.getId())>
							Integer.parseInt(Config.getInstance().getProperty(Config.NOTICEID))){
								handler.sendMessage(msg);
							}
							} catch(NullPointerException e){
								e.printStackTrace();
							}
						}},"http://lastnotice.mapguide.example", 
						("<lastnotice id='"+Config.getInstance().getProperty(Config.NOTICEID)+
						"' lan='"+Method.isLegalString(
								getResources().getConfiguration().locale.toString())
						+"' userid='"+Config.getInstance().getProperty(Config.USERID)+"'/>").
						getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}});
	}
	
	public void onPause() {
	    // Compass and location updates stop while paused and are started again in onResume.
	    myLocationOverlay.disableCompass();	
	    myLocationOverlay.disableMyLocation();
	    try{
			super.onPause();    	
    	}catch(NullPointerException e){}

	}
	
	public void onDestroy( ) {
		try{
		super.onDestroy();
		}catch(NullPointerException e){}
	}
	
	public void onResume() {
		 super.onResume();
		 myLocationOverlay.enableCompass();
		 myLocationOverlay.enableMyLocation();
		 
		((ImageView)((MainTable)getParent()).getPrevButton().findViewById(R.id.prev))
			.setImageResource(R.drawable.icon_exit);
		// The parent must be a MainTable. Its prev button shows the exit icon and sends a Back key
		// to onKeyDown, which opens the exit dialog.
		View v=((MainTable)getParent()).getPrevButton();
		v.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}});
		((MainTable)getParent()).getPrevButton().setVisibility(View.VISIBLE);
		
		// The optional "setPoint" extra holds the id of a label to select and center on. A missing
		// extras bundle shows up as a caught NullPointerException.
		String placeid=null;
		try{
			placeid=getIntent().getExtras().getString("setPoint");
		}catch (NullPointerException e) {}
		if(placeid!=null){
			// Only the places in the current overlay are searched, and the first one with a
			// matching id is selected.
			for(int i=0;i<mapOverlay.al.size();i++){
				if(mapOverlay.al.get(i).ml.getID().equals(placeid)){
					final int s=i;
					mapOverlay.selected=mapOverlay.al.get(s);
					// Runs animateTo on a new thread; a NullPointerException there is printed.
					new Thread(){
						 public void run() {
							try{
							mapController.animateTo(mapOverlay.al.get(s).getGP());
							}catch(NullPointerException e){
								e.printStackTrace();
							}
						 }
					}.start();
					break;
				}
			}
			// The extra is removed so that later resumes do not center on the place again.
			getIntent().removeExtra("setPoint");
		}
		
		((ImageView)((MainTable)getParent()).getNextButton().findViewById(R.id.next))
			.setImageResource(R.drawable.cross);
		// The next button shows a cross icon and centers the map on the user's position. Before
		// the first fix, getMyLocation returns null and the resulting NullPointerException is
		// printed.
		v=((MainTable)getParent()).getNextButton();
		v.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				new Thread(){
			    	public void run() {
			    		try{
			    		mapController.animateTo(myLocationOverlay.getMyLocation());
			    		}catch(NullPointerException e){
			    			e.printStackTrace();
			    		}
			    	}
			    }.start();
			}});
		v.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * pushtime holds the time of an ACTION_DOWN on the selected pin, or 0. draw uses it to detect
	 * a hold of more than 1000 ms, which opens the menu; onTouchEvent uses it to detect a quick
	 * second tap, which opens DownLoadMap.
	 */
	class MapOverlay extends Overlay {
		private long pushtime;
		private SuppotPlace selected;
		private ArrayList<SuppotPlace> al=new ArrayList<SuppotPlace>();
		/**
		 * Padding in pixels around the name bubble.
		 */
		private final static int bound=4;
		public MapOverlay(){
			this(MarketLabel.getInstance());
		}
		
		/**
		 * Removes the first decimal point from lx and ly and parses the rest as an int, so
		 * "31.230416" becomes 31230416; lx becomes the first argument of the GeoPoint. Labels
		 * without lx are skipped.
		 */
		public MapOverlay(Vector<MarketLabel> v) {
			for(MarketLabel ml:v){
				String s=ml.getAtt("lx");
				if(s!=null){
					StringBuffer sb=new StringBuffer(s);			
					sb.deleteCharAt(sb.indexOf("."));
					int dx=Integer.parseInt(sb.toString());
		
					StringBuffer sb1=new StringBuffer(ml.getAtt("ly"));
					sb1.deleteCharAt(sb1.indexOf("."));
					int dy=Integer.parseInt(sb1.toString());  
					
					al.add(new SuppotPlace(dx,dy,ml));
				}
			}
		}
		
		/**
		 * Does the same conversion for the list that MarketLabel.getSelect returns.
		 */
		public MapOverlay(ArrayList<MarketLabel> v) {
			for(MarketLabel ml:v){
				String s=ml.getAtt("lx");
				if(s!=null){
					StringBuffer sb=new StringBuffer(s);			
					sb.deleteCharAt(sb.indexOf("."));
					int dx=Integer.parseInt(sb.toString());
		
					StringBuffer sb1=new StringBuffer(ml.getAtt("ly"));
					sb1.deleteCharAt(sb1.indexOf("."));
					int dy=Integer.parseInt(sb1.toString());  
					
					al.add(new SuppotPlace(dx,dy,ml));
				}
			}
		}
				
		/**
		 * Draws the unselected pins first and the selected pin last, so the selected pin and its
		 * name bubble sit on top.
		 */
		public boolean draw(Canvas canvas, MapView mapView, 
	      	boolean shadow, long when){
			super.draw(canvas, mapView, shadow);
			Point screenPts=new Point();
			for(SuppotPlace sp:al){
				if(selected!=sp){
					mapView.getProjection().toPixels(sp.getGP(), screenPts);
					Bitmap bmp=sp.getBitmap();
					// Each pin is anchored at its bottom center. A 20x30 bitmap at point (100,200)
					// is drawn at (90,170).
					canvas.drawBitmap(bmp, screenPts.x-(bmp.getWidth()>>1),
							screenPts.y-bmp.getHeight(), null);
				}
			}
			
			if(selected!=null){
				// If pushtime is still set more than 1000 ms after the press, the menu opens;
				// resetting pushtime to 0 makes it open only once for each hold.
				if(pushtime!=0&&System.currentTimeMillis()-pushtime>1000){
	        		removeDialog(MENU);
	             	showDialog(MENU);
	             	pushtime=0;
				}
				
				mapView.getProjection().toPixels(selected.getGP(), screenPts);
				Bitmap bmp=selected.getBitmap();
				canvas.drawBitmap(bmp, screenPts.x-(bmp.getWidth()>>1),
					screenPts.y-bmp.getHeight(), null);
				Drawable dr=getResources().getDrawable(R.drawable.map_hint);
				Paint p=new Paint();
				p.setTextAlign(Paint.Align.CENTER);
				// The name is orange when the label has a promotion, the secondary dark color when
				// it is cached, and the UNCACHED color otherwise.
				if(selected.proing()){
					p.setColor(getResources().getColor(R.color.Oringe));
				}else if(selected.cached()){
					p.setColor(getResources().getColor(android.R.color.secondary_text_dark));
				} else {
					p.setColor(getResources().getColor(R.color.UNCACHED));
				}
				float density=Config.getInstance().getApplicationContext().getResources()
				.getDisplayMetrics().density;
				// Scales the default text size by the screen density, adding 0.5 for rounding.
				p.setTextSize(density*p.getTextSize()+0.5f);
				
				Rect r=new Rect();
				// The bubble is the text width plus 2*bound on each side. With w=60 at x=100 it
				// spans 62 to 138, and it runs from the text height plus bound above the pin top
				// down to 2*bound below the pin top.
				p.getTextBounds(selected.getName(), 0, selected.getName().length(), r);
				int w=r.right-r.left;
				r.left=screenPts.x-(w>>1)-2*bound;
				r.right=screenPts.x-(w>>1)+w+2*bound;
				int h=r.bottom-r.top;
				r.top=screenPts.y-bmp.getHeight()-h-bound;
				r.bottom=screenPts.y-bmp.getHeight()+2*bound;
				dr.setBounds(r);
				dr.draw(canvas);
				
				// The text is centered horizontally, with its baseline at the top of the pin.
				canvas.drawText(selected.getName(),screenPts.x,screenPts.y-bmp.getHeight(), p);
			}
			return true;
		}
		
		/**
		 * On ACTION_UP, the first pin whose bitmap contains the touch point is handled. A
		 * different pin becomes selected, while the selected pin opens DownLoadMap if its
		 * ACTION_DOWN came less than 1000 ms earlier. ACTION_DOWN returns false, which leaves the
		 * event to the map.
		 */
		public boolean onTouchEvent(MotionEvent event,MapView mapView){
			if(event.getAction()==MotionEvent.ACTION_UP){
				Point screenPts=new Point();
		        //判断是否按了标记按钮
				for(SuppotPlace sp:al){
					mapView.getProjection().toPixels(sp.getGP(), screenPts);
					Bitmap bmp=sp.getBitmap();
					if(TouchPoint.pointIn((int)event.getX(),(int)event.getY(),
							screenPts.x-(bmp.getWidth()>>1), screenPts.y-bmp.getHeight(), 
							bmp.getWidth(), bmp.getHeight())){
						if(selected!=sp){
							selected=sp;
						} else {
							if(System.currentTimeMillis()-pushtime<1000){
								Intent intent = new Intent();
								intent.putExtra("selectedML",selected.getID());
								intent.setClass(YourPosition.this, DownLoadMap.class);
								startActivity(intent);
							}
						}
						break;
					}
				}
				// pushtime is reset on every release, so the long press counts only while the
				// finger is down.
				pushtime=0;
				return true;
			} else if(event.getAction()==MotionEvent.ACTION_DOWN&&selected!=null){		
				Point screenPts=new Point();
				mapView.getProjection().toPixels(selected.getGP(), screenPts);
				if(TouchPoint.pointIn((int)event.getX(),(int)event.getY(),
						screenPts.x-(selected.getBitmap().getWidth()>>1), screenPts.y-selected.getBitmap().getHeight(), 
						selected.getBitmap().getWidth(), selected.getBitmap().getHeight())){
					pushtime=System.currentTimeMillis();
				} else {
					pushtime=0;
				}
			}//end event.getAction()==MotionEvent.ACTION_DOWN
			return false;
		}
	}//end MapOverlay
	
    class SuppotPlace{
    	private MarketLabel ml;
    	private GeoPoint p;
    	public SuppotPlace(int x,int y,MarketLabel m){
    		p=new GeoPoint(x,y);
    		ml=m;
    	}
    	public String getID(){
    		return ml.getID();
    	}
    	public String getName(){
    		return ml.getName();
    	}
    	public GeoPoint getGP(){
    		return p;
    	}
    	public boolean cached(){
    		return ml.cached();
    	}
    	
    	public boolean proing(){
    		// The place counts as promoted when its label has a non-null getPro value.
    		return ml.getPro()!=null;
    	}
    	
    	public Bitmap getBitmap(){
    		// Decodes a new bitmap on every call, and draw and onTouchEvent call it for each pin
    		// on every pass.
    		return getPushpin(ml.getAtt("installation"));
    	}
    	/**
    	 * Chooses the pushpin by the installation attribute. Subway shares pushpin2 with
    	 * trainstation, and unknown or null values use pushpin5, as shopingmall does.
    	 */
    	private Bitmap getPushpin(String att){
    		Bitmap bmp;
    		if("themepark".equals(att)){
				bmp=BitmapFactory.decodeResource(getResources(),R.drawable.pushpin1);
    		}else if("trainstation".equals(att)){
    			bmp=BitmapFactory.decodeResource(getResources(),R.drawable.pushpin2);
    		}else if("airport".equals(att)){
    			bmp=BitmapFactory.decodeResource(getResources(),R.drawable.pushpin3);
    		}else if("campus".equals(att)){
    			bmp=BitmapFactory.decodeResource(getResources(),R.drawable.pushpin4);
    		}else if("shopingmall".equals(att)){
    			bmp=BitmapFactory.decodeResource(getResources(),R.drawable.pushpin5);
    		}else if("exhibition".equals(att)){
    			bmp=BitmapFactory.decodeResource(getResources(),R.drawable.pushpin6);
    		}else if("subway".equals(att)){
				bmp=BitmapFactory.decodeResource(getResources(),R.drawable.pushpin2);
			}else{
				bmp=BitmapFactory.decodeResource(getResources(),R.drawable.pushpin5);
			}
    		return bmp;
    	}
    }
    
    private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			// Drops a notice whose id matches the stored one. Once shown, the id is stored and
			// saved, so the same notice is not shown again.
			if(msg.arg1==YourPosition.NOTICE&&
					!Config.getInstance().getProperty(Config.NOTICEID).
					equals(((Notice)msg.obj).getId())){
				notice=(Notice)msg.obj;
				showDialog(msg.arg1);
				Config.getInstance().setProperty(Config.NOTICEID,
						notice.getId());
				Config.getInstance().saveToStorage(new int[]{Config.NOTICEID});
			}
		}
	};
}
