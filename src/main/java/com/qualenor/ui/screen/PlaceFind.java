/*
 * Runs a search screen that filters market labels by name, promotion and per-item select options,
 * then lists the matches. onCreate builds two pages in a NextBackAnim flipper: the search form
 * first and a result container second. The parent MainTable's next and previous buttons act as
 * find and back. A find click reads the form's select controls, asks MarketLabel.getSelect for
 * matches, puts a fresh ListView into the result page and flips forward; back returns to the form
 * or, from the form, asks whether to exit. Rows open promotion, download-map and shop-detail
 * screens, and an HTTP completion callback refreshes the list through a Handler.
 */
package com.qualenor.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.data.intoritem.MarketLabel;
import com.qualenor.data.intoritem.SearchItem;
import com.qualenor.data.intoritem.SelectItems;
import com.qualenor.data.intoritem.SelectOption;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.HttpEndListener;
import com.qualenor.ui.animate.NextBackAnim;
import com.qualenor.ui.controlers.MultiSelectPreference;
import com.qualenor.ui.controlers.SelectControl;
import com.qualenor.ui.controlers.SelectItemLoader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Must be hosted inside a MainTable, because every getParent() result is cast to it and any other
 * host fails with a ClassCastException.
 */
public class PlaceFind extends Activity implements HttpEndListener
{
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int EXIT = 0;
	private ScrollView findView;
	private NextBackAnim mFlipper;
	/**
	 * Second flipper page; its contents are replaced on every search.
	 */
	private LinearLayout resultView;
	private AutoCompleteTextView textView;
	/**
	 * Recreated on each search, and processed() refreshes the adapter of whichever instance is
	 * current.
	 */
	private ListView searchResult;
	
	/**
	 * Kept in fields so onResume can attach them to the parent's buttons again.
	 */
	private View.OnClickListener backClickListener;
	private View.OnClickListener findClickListener;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// Only EXIT builds a dialog, so any other id returns null; confirming closes the
		// ConnectQueue singleton before finishing, and cancel just dismisses.
		switch (id)
		{
		case EXIT:
			dialog = new AlertDialog.Builder(PlaceFind.this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.STR_EXIT).setMessage(getString(R.string.STR_EXIT_QES)).setPositiveButton(R.string.STR_OK,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							ConnectQueue.getInstance().close();

							PlaceFind.this.onDestroy();
							PlaceFind.this.finish();
						}
					}).setNegativeButton(R.string.STR_CANCEL, null).create();

			break;
		}

		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mFlipper = new NextBackAnim(this);

		findView = (ScrollView) LayoutInflater.from(this).inflate(R.layout.activity_place_find, null);
		findView.setBackgroundResource(R.drawable.screenbg);
		// Copies every market label's name, in MarketLabel order, to feed the autocomplete
		// suggestions.
		String[] markets = new String[MarketLabel.getInstance().size()];

		for (int i = 0; i < MarketLabel.getInstance().size(); i++)
		{
			markets[i] = MarketLabel.getInstance().elementAt(i).getName();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(PlaceFind.this, android.R.layout.simple_dropdown_item_1line, markets);
		this.textView = (AutoCompleteTextView) findView.findViewById(R.id.EditText_part_name);
		this.textView.setAdapter(adapter);
		this.textView.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Hides the soft keyboard whenever the name field loses focus.
				if(!hasFocus){
					InputMethodManager imm = (InputMethodManager) PlaceFind.this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			         imm.hideSoftInputFromWindow(PlaceFind.this.textView.getWindowToken(), 0);
				}				
			}
		});
		// Adds the promotion selector and one control per search item to the form; the find
		// listener later reads them back by child position.
		createPreferenceHierarchy();

		backClickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Reuses the back-key handling; passing a null event works because the BACK branch
				// never reads it.
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		};
		findClickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{

				String fName = textView.getText().toString();
				LinearLayout linearLayout = (LinearLayout) findView.findViewById(R.id.LinearLayout_place_find);
				// child 2 is the promotion selector, the search item controls follow it
				Vector<SelectOption> promotion = ((SelectControl) linearLayout.getChildAt(2).getTag()).getSelect();
				Vector<Vector<SelectOption>> selectOptions= new Vector<Vector<SelectOption>>();
				// Every control after the promotion selector contributes its selection, and
				// controls returning null are skipped. For example, with five children where child
				// 4 returns null, only child 3's options are passed on.
				for(int i=3; i<linearLayout.getChildCount();i++){
					Vector<SelectOption> op = ((SelectControl) linearLayout.getChildAt(i).getTag()).getSelect();
					if(op!=null){
						selectOptions.add(op);
					}
				}				
				ArrayList<MarketLabel> mls = MarketLabel.getSelect(fName,promotion,selectOptions);
				BaseAdapter sla = new MlAdapter(PlaceFind.this, mls);
				
				// A new ListView is built per search; removeAllViews drops the previous list
				// before this one is added.
				searchResult = new ListView(PlaceFind.this);
				searchResult.setCacheColorHint(Color.TRANSPARENT);
				searchResult.setId(android.R.id.list);
				searchResult.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				searchResult.setAdapter(sla);
				resultView.removeAllViews();
				resultView.addView(searchResult);
				// Flips to the result page and swaps the buttons, hiding find and showing back.
				mFlipper.showNext();

				((MainTable) PlaceFind.this.getParent()).getNextButton().setVisibility(View.INVISIBLE);
				((MainTable) PlaceFind.this.getParent()).getPrevButton().setVisibility(View.VISIBLE);
			}

		};

		((ImageView) ((MainTable) this.getParent()).getNextButton().findViewById(R.id.next)).setImageResource(R.drawable.iconfind);
		// Turns the parent's next button into the visible find button.
		View v = ((MainTable) this.getParent()).getNextButton();
		v.setOnClickListener(findClickListener);
		v.setVisibility(View.VISIBLE);

		((ImageView) ((MainTable) this.getParent()).getPrevButton().findViewById(R.id.prev)).setImageResource(R.drawable.backicon);
		v = ((MainTable) this.getParent()).getPrevButton();
		v.setOnClickListener(backClickListener);

		// findView is added first so it is the starting page, and resultView second so showNext
		// reaches it. resultView is only read by the find listener, which cannot fire before
		// onCreate returns.
		mFlipper.addView(findView);
		this.setContentView(mFlipper.getFlipper());

		resultView = new LinearLayout(this);
		resultView.setBackgroundResource(R.drawable.screenbg);
		resultView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		resultView.setOrientation(LinearLayout.VERTICAL);
		mFlipper.addView(resultView);
	}

	private void createPreferenceHierarchy()
	{
		// One table passed to every SelectItemLoader.getSelectControl call.
		Hashtable<String, SelectControl> dps = new Hashtable<String, SelectControl>();
		LinearLayout linearLayout = (LinearLayout) findView.findViewById(R.id.LinearLayout_place_find);

		{
			// The promotion selector is added before any search item control, which is why
			// findClickListener treats it separately from the controls after it.
			MultiSelectPreference proPref = new MultiSelectPreference(this);
			proPref.setEntries(SelectOption.getSOption("promotion"));
			proPref.setDialogTitle(this.getResources().getString(R.string.STR_PROMOTION));
			proPref.setKey("promotion");
			proPref.setTitle(this.getResources().getString(R.string.STR_PROMOTION));
			proPref.setSummary(this.getResources().getString(R.string.STR_PLEASE_SELECT));
			proPref.setOnClickListener(new View.OnClickListener()
			{
				
				// The clicked view's tag is cast to the MultiSelectPreference, and a freshly
				// prepared dialog is shown on each click.
				@Override
				public void onClick(View v)
				{
					((MultiSelectPreference)v.getTag()).onPrepareDialogBuilder(new AlertDialog.Builder(PlaceFind.this)).show();					
				}
			});
			linearLayout.addView(proPref.getView());
		}

		// One control per search item, in SearchItem order.
		for (int i = 0; i < SearchItem.getInstance().size(); i++)
		{
			SelectItems si = SearchItem.getInstance().elementAt(i);
			SelectControl listPref = SelectItemLoader.getSelectControl(this, si, dps);
			linearLayout.addView(listPref.getView());

		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((ImageView) ((MainTable) this.getParent()).getNextButton().findViewById(R.id.next)).setImageResource(R.drawable.iconfind);
		// Icons and listeners are bound again on every resume, so the parent's buttons act for
		// this screen whatever was set on them while it was paused.
		View v = ((MainTable) this.getParent()).getNextButton();
		v.setOnClickListener(findClickListener);

		((ImageView) ((MainTable) this.getParent()).getPrevButton().findViewById(R.id.prev)).setImageResource(R.drawable.backicon);
		v = ((MainTable) this.getParent()).getPrevButton();
		v.setOnClickListener(backClickListener);

		// Button visibility follows the current page: find on the form, back on the results.
		if (mFlipper.getCurrentView() == findView)
		{
			((MainTable) this.getParent()).getNextButton().setVisibility(View.VISIBLE);
			((MainTable) this.getParent()).getPrevButton().setVisibility(View.INVISIBLE);
		}
		else
		{
			((MainTable) this.getParent()).getNextButton().setVisibility(View.INVISIBLE);
			((MainTable) this.getParent()).getPrevButton().setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// BACK is always consumed; from the results it flips to the form and restores the buttons,
		// and from the form it opens the exit dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (mFlipper.getCurrentView() == resultView)
			{
				View v = ((MainTable) this.getParent()).getNextButton();
				v.setVisibility(View.VISIBLE);
				((MainTable) this.getParent()).getPrevButton().setVisibility(View.INVISIBLE);
				mFlipper.showPrevious();
			}
			else
			{
				this.showDialog(EXIT);
			}

			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}

	}
	/**
	 * Turns the search result labels into rows, each with an image area for a promotion and a text
	 * area for map actions.
	 */
	private class MlAdapter extends BaseAdapter
	{
		private ArrayList<MarketLabel> mls;
		private LayoutInflater mInflater;
		
		public MlAdapter(Context context,ArrayList<MarketLabel> res){
			mls = res;
			this.mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount()
		{
			
			return mls.size();
		}

		@Override
		public Object getItem(int position)
		{
			
			return mls.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			
			// Row ids come from the label's hashCode.
			return mls.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates a fresh row on every call; convertView is not reused.
			View vi = mInflater.inflate(R.layout.component_list_item_icon_text, null);
			final MarketLabel holder = mls.get(position);
			TextView text = (TextView) vi.findViewById(R.id.text);			
			text.setText(holder.getName());
			// The full style applies only when both the map and shop versions are nonzero, so
			// mapVer 3 with shopVer 0 gets the secondary style.
			if(holder.getMapVer()!=0 && holder.getShopVer()!=0){
				text.setTextAppearance(PlaceFind.this, R.style.ListItemText);
			}else{
				text.setTextAppearance(PlaceFind.this, R.style.secondListItemText);
			}
			Bitmap img;
			// Without a promotion the image area gets no click handler and keeps its layout icon.
			if(holder.getPro()!=null){
			
				LinearLayout ll = (LinearLayout) vi.findViewById(R.id.LinearLayout_image);
				ll.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent();						
						intent.putExtra("selectedShop", holder.getID());						
						intent.putExtra("selectedPro",holder.getPro().getDetail());
						intent.putExtra("proTitle", holder.getPro().getTitle());
						intent.putExtra("httpAdd", holder.getHttp());
						intent.setClass(PlaceFind.this, PromotionDetail.class);
						PlaceFind.this.startActivity(intent);						
					}						
					});
			// A null from the image cache leaves the layout's default icon in place.
			img = MarketLabel.getCacheImage().getCacheImage(holder.getPro().getLink(),PlaceFind.this);
			if(img!=null){
				ImageView iv = (ImageView) vi.findViewById(R.id.icon);
				iv.setImageBitmap(img);
			}
			}
			
			
			LinearLayout ll = (LinearLayout) vi.findViewById(R.id.LinearLayout_text);
			// Tapping the text opens DownLoadMap for this label, the same action as the Enter menu
			// item.
			ll.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();						
					intent.putExtra("selectedML", holder.getID());						
					intent.setClass(PlaceFind.this, DownLoadMap.class);
					PlaceFind.this.startActivity(intent);
				}
				
			});
			ll.setOnLongClickListener(new View.OnLongClickListener(){

				@Override
				public boolean onLongClick(View v)
				{
					// A long press offers locate, enter and detail actions in a dialog that closes
					// on an outside touch.
					String[] items = {getString(R.string.STR_LOCATE),getString(R.string.STR_ENTEN),getString(R.string.STR_PLACEDETAIL)};
					AlertDialog.Builder builder= new AlertDialog.Builder(PlaceFind.this);
					builder.setTitle(holder.getName());
					builder.setItems(items, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The action is chosen by matching the item text against the same
							// string resources used to build items, so labels and comparisons must
							// stay in step.
							Object item = ((AlertDialog)dialog).getListView().getAdapter().getItem(which);	
							if(item.toString().equals(getString(R.string.STR_LOCATE))){
								// Locating needs the label's lx attribute; without it an
								// explanatory dialog is shown and nothing else happens.
								String lx = holder.getAtt("lx");								
								if(lx==null){
									new AlertDialog.Builder(PlaceFind.this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.STR_CANNOT_LOACTE).setMessage(getString(R.string.STR_CANNOT_LOACTE_DES)).setNegativeButton(R.string.STR_CANCEL, null).show();
									return;
								}else{
									((MainTable)PlaceFind.this.getParent()).setPoint(holder.getID());
								}								
							}else if(item.toString().equals(getString(R.string.STR_ENTEN))){
								Intent intent = new Intent();						
								intent.putExtra("selectedML", holder.getID());						
								intent.setClass(PlaceFind.this, DownLoadMap.class);
								PlaceFind.this.startActivity(intent);
							}else if(item.toString().equals(getString(R.string.STR_PLACEDETAIL))){
								Intent intent = new Intent(PlaceFind.this,ShopDetail.class);
								intent.putExtra("selectedShop", holder.getID());
								intent.putExtra("url", "http://www.maps.example");
								intent.putExtra("selectedShopName", holder.getName());
								PlaceFind.this.startActivity(intent);
							}
						}
								
					});
					AlertDialog itemlist = builder.create();
					itemlist.setCanceledOnTouchOutside(true);
					itemlist.show();
					
					return true;
				}
				
			});
			// The label is kept as the row's tag.
			vi.setTag(holder);
		

			return vi;
		}

	}

	/**
	 * HttpEndListener callback; canceled is ignored, so the list refreshes either way, and posting
	 * to updateHandler runs the refresh on the handler's thread.
	 */
	@Override
	public void processed(boolean canceled)
	{
		updateHandler.sendEmptyMessage(0);
	}

	/**
	 * Created during field initialization, so it is bound to the thread that constructs the
	 * activity, and handleMessage runs there.
	 */
	Handler updateHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			((BaseAdapter) searchResult.getAdapter()).notifyDataSetChanged();
		}
	};
}
