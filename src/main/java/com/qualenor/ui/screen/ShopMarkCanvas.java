/*
 * Shows a screen where the user picks up to five labels for one shop and sends them to a server.
 * onCreate queues this activity on ConnectQueue, and downLoad posts a shopmark query whose reply
 * parser turns each item label into a check box. The submit button builds a setshopmark request
 * from the checked boxes and queues an anonymous DownLoader, whose own parser reports success or
 * an error. Both requests cover the screen with a progress dialog, stored in dl, that the handler
 * dismisses when the matching message arrives.
 */
package com.qualenor.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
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
import com.qualenor.data.intoritem.FavoriteShop;
import com.qualenor.data.intoritem.MarketLabel;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpSession;
import com.qualenor.utils.Method;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Lists a shop's marks as check boxes, lets the user add new ones, and submits the checked labels.
 * Every view change from a request callback goes through handler.
 */
public class ShopMarkCanvas extends Activity implements DownLoader,XMLParser
{
	/**
	 * Shop id read from the launching intent; the part before its first underscore selects the
	 * MarketLabel whose server receives both requests, so it must contain "_".
	 */
	private String sid;
	/**
	 * Message codes carried in Message.arg1 and dialog ids passed to showDialog; the handler also
	 * matches arg1 against OsMsg ordinals.
	 */
	private static final int DOWNLOADSHOPMARK=2;
	private static final int SUBMITTING=5;
	private static final int GOTIMPRESS=3;
	private static final int DOWNLOADEND=4;
	private static final int ADDNEWDIALOG=1;
	/**
	 * Progress dialog most recently built by onCreateDialog, first the download spinner and later
	 * the submit spinner; the handler dismisses whichever one it holds.
	 */
	private Dialog dl;
/**
 * Receives the messages that the parsers and downLoad post and makes every view change on the
 * thread that owns this handler, dispatching on arg1.
 */
private Handler handler=new Handler()
{
	@Override
	public void handleMessage(Message msg) 
	{
		if(msg.arg1==GOTIMPRESS)
		{
			// Each label from the download is appended as an unchecked check box at the end of the
			// container, in the order the server sent it.
			LinearLayout ll=(LinearLayout)findViewById(R.id.LinearLayout_container);
			CheckBox cb=new CheckBox(ShopMarkCanvas.this);
			cb.setText(msg.obj.toString());
			ll.addView(cb);
		}
		else if(msg.arg1==DOWNLOADEND)
			dl.dismiss();
		else if(msg.arg1==OsMsg.MSG_HINT.ordinal())
		{
			// A failed submit closes the spinner and shows the server's error text, or the
			// no-network text, under the submit-failed title.
			dl.dismiss();
			showHint(R.string.STR_SUBMIT_FAILED, msg.obj.toString());
		}
		else if(msg.arg1==OsMsg.MSG_SUBMITSUCCESS.ordinal())
		{
			dl.dismiss();
			showDialog(OsMsg.MSG_SUBMITSUCCESS.ordinal());
		}
	}
};
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_shop_mark);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_main);
        // The extras key is itself a string resource, so the caller must put the shop id under
        // that same resource value.
        sid=this.getIntent().getExtras().getString(getResources().getString(R.string.activity_param_selectedshop));
        ((ImageView)findViewById(R.id.next)).setImageResource(R.drawable.icon_submit);
		View v=findViewById(R.id.LinearLayout_next);
		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v) 
			{
				// Collects the checked boxes into item elements and refuses to submit zero or more
				// than five of them.
				int num=0;
				StringBuffer sb=new StringBuffer();
				LinearLayout ll=(LinearLayout)findViewById(R.id.LinearLayout_container);
				// The loop starts at index 1, so the container's first child is never read as a
				// label.
				for(int i=1;i<ll.getChildCount();i++)
				if(ll.getChildAt(i) instanceof CheckBox&&((CheckBox)ll.getChildAt(i)).isChecked())
				{
					// With six boxes checked, num is 5 when the sixth is reached, so the hint is
					// shown and nothing is sent.
					if(num>=5)
					{
						showHint(R.string.STR_SUBMIT_FAILED, R.string.STR_IMPRESS_OVER_5);
						return;
					}
					// Each label is trimmed and passed through Method.isLegalString before it is
					// placed in the single-quoted attribute.
					sb.append("<item label='"+Method.isLegalString(((CheckBox)ll.getChildAt(i)).getText().toString().trim())+"'/>");
					num++;
				}
				if(sb.length()==0)
					showHint(R.string.STR_SUBMIT_FAILED, R.string.STR_IMPRESS_NULL);
				else
				{
					// Wraps the items in the root element, giving for example <setshopmark sid='…'
					// lan='…' userid='…'><item label='A'/><item label='B'/></setshopmark>.
					sb.insert(0, "<setshopmark sid='"+Method.isLegalString(sid)+"'"+" lan='"+Method.isLegalString(getResources().getConfiguration().locale.toString())+"' userid='"+Config.getInstance().getProperty(Config.USERID)+"'>");
					sb.append("</setshopmark>");
					// The spinner is shown before the request is queued, so the dialog exists by
					// the time the reply handler dismisses dl.
					showDialog(SUBMITTING);
					ConnectQueue.getInstance().addDL(new DownLoader()
					{
						public void downLoad() 
						{
try 
{
	// The reply to the submit is parsed here; the target URL is the market's base address plus
	// "/interface/mapsservice.aspx", and the body is the UTF-8 bytes of the request.
	HttpSession.communicateSeverData(new XMLParser()
	{
		public void parser(XmlPullParser xp)throws XmlPullParserException, IOException 
		{
			Message msg=null;
			// A null parser stands for no reply, and the user sees the no-network text.
			if(xp==null)
			{
				msg=new Message();
				msg.arg1=OsMsg.MSG_HINT.ordinal();
				msg.obj=getResources().getString(R.string.STR_NO_NET);
				handler.sendMessage(msg);
			}
			else
			{
				// Set to "error" when an error tag opens, so the next text event becomes the error
				// message.
				String errordescription=null;
				int eventType=xp.getEventType();
				while(eventType!=XmlPullParser.END_DOCUMENT)
				{
						if(eventType==XmlPullParser.START_DOCUMENT)
							System.out.println("Start document");
						else if(eventType==XmlPullParser.END_DOCUMENT)
							System.out.println("End document");
						else if(eventType==XmlPullParser.START_TAG)
						{
							// A success tag prepares the success message, but a later error text
							// replaces msg because each branch builds a new Message.
							if(xp.getName().equals("success"))
							{
								msg=new Message();
								msg.arg1=OsMsg.MSG_SUBMITSUCCESS.ordinal();
							}
							else if(xp.getName().equals("error"))
								errordescription=xp.getName();
						}
						else if(eventType==XmlPullParser.END_TAG)
						{
							// The closing root tag ends parsing and posts whatever msg holds, or a
							// wrong-format hint if neither a success tag nor an error text was
							// seen.
							if(xp.getName().equals("setshopmark"))
							{
								if(msg==null)
								{
									msg=new Message();
									msg.arg1=OsMsg.MSG_HINT.ordinal();
									msg.obj=getString(R.string.STR_WRONG_DATA_FROMATION);
								}
								handler.sendMessage(msg);
								return;
							}
						}
						else if(eventType==XmlPullParser.TEXT)
						{
							if("error".equals(errordescription))
							{
								msg=new Message();
								msg.arg1=OsMsg.MSG_HINT.ordinal();
								msg.obj=xp.getText();
							}
						}
					eventType=xp.next();
				}
			}
		}
	}, MarketLabel.getMarketLabel(sid.substring(0, sid.indexOf("_")).toLowerCase()).getHttp()+"/interface/"+"mapsservice.aspx", sb.toString().getBytes("utf-8"));
} 
catch (UnsupportedEncodingException e) 
{
	e.printStackTrace();
}
						}

						// The submit job supplies no hint text, unlike this activity's own
						// getHint.
						public String getHint() 
						{
							return null;
						}
					});	
				}
			}
    	});
        ((ImageView)findViewById(R.id.prev)).setImageResource(R.drawable.backicon);
		v=findViewById(R.id.LinearLayout_pre);
		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// The back arrow sends KEYCODE_BACK to onKeyDown with a null event.
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});
		LinearLayout ll=(LinearLayout)findViewById(R.id.LinearLayout_new_shopmark);
		ll.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Opens the text-entry dialog for adding a label that the server did not supply.
				showDialog(ADDNEWDIALOG);
			}
		});
		// The spinner is shown before the download is queued, and downLoad's finally block posts
		// DOWNLOADEND to close it.
		showDialog(DOWNLOADSHOPMARK);
		// A shop of a place that is not loaded is one of the favorites.
		Shop shop=MarketData.getInstance()==null?null:MarketData.getInstance().getShop(sid);
		// If the shop is not in the loaded market data, it is looked up in the favorites using a
		// Shop built from the same id.
		if(shop==null) shop=FavoriteShop.getInstance().elementAt(FavoriteShop.getInstance().indexOf(new Shop(sid)));
		((TextView)findViewById(R.id.title)).setText(getResources().getString(R.string.STR_SETMARK)+'-'+shop.getName());
		// Queues this activity, so ConnectQueue later calls downLoad, which passes the reply to
		// parser.
		ConnectQueue.getInstance().addDL(this);
    }
    /**
     * Builds each dialog the first time its id is shown; the progress cases also store the dialog
     * in dl for the handler.
     */
    public	Dialog onCreateDialog(int id)
    {
    	Dialog dialog=null;
    	if(id==ADDNEWDIALOG)
    	{
			View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_add_shopmark,null);
			dialog=new AlertDialog.Builder(this)
        	.setIcon(R.drawable.alert_dialog_icon)
        	.setTitle(R.string.STR_ADD_NEW_SHOP_MARK)
        	.setView(textEntryView)
        	.setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() 
        	{
        			public void onClick(DialogInterface dialog, int whichButton)
        			{
		                // An empty or all-blank entry shows the not-complete hint and adds
		                // nothing.
		                String s = ((EditText)textEntryView.findViewById(R.id.shopmark_edit)).getText().toString().trim();
		                if(s.length()!=0){
			                LinearLayout ll=(LinearLayout)findViewById(R.id.LinearLayout_container);
			                // The comparison ignores case, so typing "clean" when a "Clean" box
			                // exists checks that box instead of adding a second one.
			                for(int i=1;i<ll.getChildCount();i++)
			                	if(ll.getChildAt(i) instanceof CheckBox&&
			                			((CheckBox)ll.getChildAt(i)).getText().toString().toLowerCase().equals(s.toLowerCase()))
			                	{
			                		((CheckBox)ll.getChildAt(i)).setChecked(true);
			                		return;
			                	}
			                // A new label is added already checked, so the next submit includes
			                // it.
			                CheckBox cb=new CheckBox(ShopMarkCanvas.this);
			                cb.setText(s);
			                cb.setChecked(true);
			                ll.addView(cb);
		                }
		                else
		                	showHint(R.string.STR_NOTCOMPLETE);
        			}
        	})
        	.setNeutralButton(R.string.STR_CANCEL, null)
			.create();			
    	}
    	else if(id==DOWNLOADSHOPMARK)
    	{
            ProgressDialog prgdl = new ProgressDialog(this);
            prgdl.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prgdl.setTitle(getResources().getString(R.string.STR_DOWNLOADING)+","+getResources().getString(R.string.STR_PLEASEWAIT));
            prgdl.setMessage(getHint());
            prgdl.setIndeterminate(true);
            prgdl.setCancelable(false); 
            // Setting dl here keeps it pointing at the download spinner until the submit spinner
            // replaces it.
            dl=prgdl;
            dialog=prgdl;
    	}
    	else if(id==SUBMITTING)
    	{
            ProgressDialog prgdl = new ProgressDialog(this);
            prgdl.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prgdl.setTitle(getResources().getString(R.string.STR_DOWNLOADING)+","+getResources().getString(R.string.STR_PLEASEWAIT));
            prgdl.setMessage(getString(R.string.STR_SUBMITTING));
            prgdl.setIndeterminate(true);
            prgdl.setCancelable(false); 
            dl=prgdl;
            dialog=prgdl;
    	}
    	else if(id==OsMsg.MSG_SUBMITSUCCESS.ordinal())
    		dialog=new AlertDialog.Builder(this)
    			.setIcon(R.drawable.alert_dialog_icon)
    			.setMessage(R.string.STR_SUBMIT_SUCCESSED)
    			.setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() 
	        	{
					public void onClick(DialogInterface dialog, int which)
					{
						// The result intent carries RESULT_OK with the action "submitted" before
						// the screen closes.
						setResult(RESULT_OK,new Intent().setAction("submitted"));
						finish();
					}
	        	})
    			.create();
    	return dialog;
    }
	/**
	 * Runs when ConnectQueue reaches this activity: it asks the market server for the shop's
	 * labels in the current locale. DOWNLOADEND is posted from finally, so the spinner is
	 * dismissed even if encoding or the request throws.
	 */
	public void downLoad() 
	{
		try 
		{
			HttpSession.communicateSeverData(this, MarketLabel.getMarketLabel(sid.substring(0, sid.indexOf("_")).toLowerCase()).getHttp()+"/interface/"+"mapsservice.aspx", ("<shopmark sid='"+Method.isLegalString(sid)+"'"+" lan='"+Method.isLegalString(getResources().getConfiguration().locale.toString())+"' userid='"+Config.getInstance().getProperty(Config.USERID)+"'/>").getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			Message msg=new Message();
			msg.arg1=DOWNLOADEND;
			handler.sendMessage(msg);	
		}
	}
	/**
	 * Message shown in the download spinner, and this job's hint for ConnectQueue.
	 */
	public String getHint() 
	{
		return getString(R.string.STR_GET_IMPRESS);
	}
	/**
	 * Turns each item element's label attribute into a GOTIMPRESS message and stops at the closing
	 * shopmark tag; a null parser adds no boxes.
	 */
	public void parser(XmlPullParser xp)throws XmlPullParserException, IOException 
	{
		if(xp!=null)
		{
			int eventType=xp.getEventType();
			while(eventType!=XmlPullParser.END_DOCUMENT)
			{
				if(eventType==XmlPullParser.START_DOCUMENT)
					System.out.println("Start document");
				else if(eventType==XmlPullParser.END_DOCUMENT)
					System.out.println("End document");
				else if(eventType==XmlPullParser.START_TAG)
				{
					if(xp.getName().equals("item"))
					{
						// Only the first label attribute of an item is used, because the loop
						// breaks after posting it.
						for(int i=0;i<xp.getAttributeCount();i++)
							if(xp.getAttributeName(i).equals("label"))
							{
								Message msg=new Message();
								msg.arg1=GOTIMPRESS;
								msg.obj=xp.getAttributeValue(i);
								handler.sendMessage(msg);
								break;
							}
					}
				}
				else if(eventType==XmlPullParser.END_TAG)
				{
					if(xp.getName().equals("shopmark"))
						return;
				}
				eventType=xp.next();
			}
		}
	}
	/**
	 * Alert with a text title and text message and one OK button that only closes it.
	 */
	public void showHint(String t,String m)
	{
		new AlertDialog.Builder(this)
		  .setIcon(R.drawable.alert_dialog_icon)
		  .setTitle(t)
		  .setMessage(m)
		  .setPositiveButton(R.string.STR_OK, null)
		  .show();		
	}
	/**
	 * Same alert, built from a title resource and a message resource.
	 */
	public void showHint(int t,int m)
	{
		new AlertDialog.Builder(this)
		  .setIcon(R.drawable.alert_dialog_icon)
		  .setTitle(t)
		  .setMessage(m)
		  .setPositiveButton(R.string.STR_OK, null)
		  .show();		
	}
	/**
	 * Message-only alert with no title, used for the empty-entry case.
	 */
	public void showHint(int m)
	{
		new AlertDialog.Builder(this)
		  .setIcon(R.drawable.alert_dialog_icon)
		  .setMessage(m)
		  .setPositiveButton(R.string.STR_OK, null)
		  .show();		
	}
	/**
	 * Title from a resource and message as text, used for server errors that arrive as strings.
	 */
	private	void showHint(int dialogTitle,String sm)
    {
    	new AlertDialog.Builder(this)
    	.setIcon(R.drawable.alert_dialog_icon)
    	.setTitle(dialogTitle)
    	.setMessage(sm)
    	.setPositiveButton(R.string.STR_OK, null).show();
    }
}
