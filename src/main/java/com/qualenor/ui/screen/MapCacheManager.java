/*
 * Lists every market label that has cached map or shop data, and lets the user delete that data
 * for one market. Each row's delete image stores its label in the shared field ml and shows the
 * delConfirm dialog. Confirming that dialog drops the market's map and shop data, zeroes both
 * versions and removes the row. The dialog is discarded before each showing because its message
 * contains the selected label's name, which onCreateDialog reads from ml.
 */
package com.qualenor.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.data.database.market.MarketData;
import com.qualenor.data.intoritem.MarketLabel;

import java.util.ArrayList;

public class MapCacheManager extends ListActivity {
	/**
	 * Wraps the filtered label list by reference, so remove edits the same list that onCreate
	 * built.
	 */
	private class MlAdapter extends BaseAdapter {
		private ArrayList<MarketLabel> mls;
		private LayoutInflater mInflater;

		public MlAdapter(Context context, ArrayList<MarketLabel> res){
			mls=res;
			mInflater = LayoutInflater.from(context); 
		}

		@Override
		public int getCount() {
			return mls.size();
		}

		@Override
		public Object getItem(int position) {
			return mls.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from each label's hashCode, so labels with equal hashes share an id.
			return mls.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; only new rows are inflated.
			if (convertView == null) {
					convertView = mInflater.inflate(R.layout.component_list_item_icon_text, null);
			}
			final MarketLabel holder = mls.get(position);

			TextView tv=(TextView)convertView.findViewById(R.id.text);
			tv.setText(holder.getName());
			// A label with no map version is drawn in grey, though it stays listed because its
			// shop version is nonzero.
			if(holder.getMapVer()==0){
				tv.setTextColor(getResources().getColor(android.R.color.darker_gray));
			}
			LinearLayout ll=(LinearLayout)convertView.findViewById(R.id.LinearLayout_image);
			// The listener is rebound on every getView call so that it captures the label now
			// shown in this row, not one from a recycled row.
			ll.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// ml must be set before showDialog, because both the dialog message and its
					// delete button read this field.
					ml=holder;
					// removeDialog drops the cached dialog, so that onCreateDialog runs again and
					// shows the newly chosen name.
					removeDialog(delConfirm);
					showDialog(delConfirm);
				}});
			Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.icondel);
			if(img != null){
				ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
				iv.setImageBitmap(img);
			}
			convertView.setTag(holder);
			return convertView;
		}
		
		public void remove(MarketLabel ml){
			mls.remove(ml);
		}
	}
	
	private MlAdapter adapter;
	private MarketLabel ml=null;
	private static final int delConfirm=1;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before getListView creates the content view; the
		// title layout itself is applied further down.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
        ArrayList<MarketLabel> al=new ArrayList<MarketLabel>();
        for(MarketLabel label: MarketLabel.getInstance()){
        	// A label is kept only if it has some cached data: map 0 and shop 3 gives a sum of 3,
        	// so it is listed, while 0 and 0 leaves it out.
        	if(label.getMapVer()+label.getShopVer()!=0){
        		al.add(label);
        	}
        }
        adapter=new MlAdapter(this,al);
        getListView().setAdapter(adapter);
        getListView().setBackgroundResource(R.drawable.screenbg);
        getListView().setCacheColorHint(Color.TRANSPARENT);
        
        getWindow().setFeatureInt(
                Window.FEATURE_CUSTOM_TITLE, R.layout.title_main);
        ((TextView)findViewById(R.id.title)).setText(getResources().getString(R.string.STR_DB_MANAGE));

        findViewById(R.id.LinearLayout_pre).setVisibility(View.VISIBLE);
        ImageView iv=(ImageView)findViewById(R.id.prev);
        iv.setImageResource(R.drawable.backicon);
        iv.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The title's back arrow acts like the hardware back key, passing a null event.
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}});
    }
	
	@Override
	public Dialog onCreateDialog(int id) {
		// Ids other than delConfirm return null.
		Dialog dialog = null;
		switch(id) {
			case delConfirm:
		    	// The message is the prefix string, then the selected label's name, then the
		    	// suffix string, so ml must not be null here.
		    	dialog = new AlertDialog.Builder(MapCacheManager.this)
		            .setIcon(R.drawable.alert_dialog_icon)
		            .setTitle(R.string.STR_CLEAR_CACHE)
		            .setMessage(new StringBuilder(getString(R.string.STR_CLEAN_CACHE_PRE)).append(ml.getName()).append(getString(R.string.STR_CLEAN_CACHE_SUF)).toString())
		            .setPositiveButton(R.string.STR_DELETE, new DialogInterface.OnClickListener() {

		                public void onClick(DialogInterface dialog, int which) {
		                	// Opens the selected label's market data, then drops its map and shop
		                	// data through the shared instance.
		                	MarketData.getInstance(ml, null).open();
		                	MarketData.getInstance().dropMap();
		                	MarketData.getInstance().dropShop();
		                	// With both versions zeroed, the label no longer passes the filter in
		                	// onCreate, which matches its removal from the list.
		                	ml.setMapVer(0);
		                	ml.setShopVer(0);
		                	adapter.remove(ml);
		                	adapter.notifyDataSetChanged();
		                    
		                }
		            })
		            .setNegativeButton(R.string.STR_CANCEL, null)
		            .create();

				
			default:
				break;
		}
		
		return dialog;
	}
}
