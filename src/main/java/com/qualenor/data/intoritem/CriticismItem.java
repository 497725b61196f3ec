/*
 * Keeps a shared in-memory list of criticism items, loaded from a SQLite table whose key is (var,
 * distype), and keeps that list in step with a server. getInstance loads the list once through
 * gettingInit and queues a download with ConnectQueue. Server replies arrive as add, delete and
 * update sections, and each item in them changes both the cache and the table. Each item can also
 * build an Android input view: a checkbox-toggled rating bar for the "grade" type, or an integer
 * field for any other type. getCriXML and getCriString later read that view back, matching it to
 * the item through the view id var.hashCode().
 */
package com.qualenor.data.intoritem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.DBInstance;
import com.qualenor.data.database.DBAdapter;
import com.qualenor.data.database.VerDBAdapter;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.HttpSession;
import com.qualenor.ui.IntEditText;
import com.qualenor.utils.Method;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CriticismItem extends VarLabelItem implements DBAdapter{
	
	/**
	 * Shared by all instances; setVer changes it and every download request sends it.
	 */
	public static int ver = 0;
	private static final String DATABASE_TABLE = "criticismitem";
	/**
	 * The key is the pair (var, distype), the same pair equals compares, so one var may appear
	 * once per distype.
	 */
	private static final String DATABASE_CREATE = " create table IF NOT EXISTS criticismitem ( var VARCHAR(30) not null, label NVARCHAR(50) not null, type VARCHAR(30) not null, distype integer not null, primary key (var,distype));";
	public static final String KEY_VAR= "var";
	public static final String KEY_LABEL= "label";
	public static final String KEY_TYPE= "type";
	public static final String KEY_DISTYPE= "distype";
	/**
	 * Shared cache filled lazily by getInstance; null until then and again after release.
	 */
	private static Vector<VarLabelItem> Items;
	private static final String rootElement = "criticismitem";
	public static final String URL = "http://criitem.shopguide.example";
	
	private String type;
	private int distype; 
	
	/**
	 * Drops the table but leaves Items and ver as they are; the next open recreates an empty
	 * table.
	 */
	public static void reset(){
    	String DROP_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
    	DBInstance.getInstance().getDB().execSQL(DROP_TABLE);
    }
	
	/**
	 * Fixed ids for the child controls. Every item's layout reuses them, so lookups must start
	 * from that item's own layout, as getCriXML and getCriString do.
	 */
	private static final int RatingboxID = 344865 ;
	private static final int EditBoxID = 209715 ;
	private static final int CheckboxID = 74565 ;

	/**
	 * Reads the attributes of one item start tag and returns at its matching end tag, leaving the
	 * parser there for the caller's next(). Missing attributes leave fields null or zero, and a
	 * non-numeric discusstype makes Integer.parseInt throw.
	 */
	private CriticismItem(XmlPullParser parser) throws XmlPullParserException, IOException{
		int eventType = parser.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				System.out.println("Start document");
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
				System.out.println("End document");
				} else if (eventType == XmlPullParser.START_TAG) {
					if(parser.getName().equals("item")){
						for( int i = 0; i < parser.getAttributeCount(); i++)
						{
							if( parser.getAttributeName(i).equals("var"))
								var = parser.getAttributeValue(i);
							else if( parser.getAttributeName(i).equals("label"))
								label = parser.getAttributeValue(i);
							else if( parser.getAttributeName(i).equals("discusstype"))
								distype = Integer.parseInt(parser.getAttributeValue(i));
							else if( parser.getAttributeName(i).equals("type"))
								type = parser.getAttributeValue(i);
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if(parser.getName().equals("item")){
						return;}
				} else if (eventType == XmlPullParser.TEXT) {
					System.out.println(parser.getText());}
				eventType = parser.next();
			}
		}
	/**
	 * Empty instance that gettingInit uses as its database handle and downLoad passes as the
	 * response target.
	 */
	private CriticismItem(){}
	
	/**
	 * Column order must match the projection in getAllTitles: var, label, type, distype.
	 */
	public CriticismItem(Cursor c){
		this.var = c.getString(0);
		this.label = c.getString(1);
		this.type = c.getString(2);
		this.distype = c.getInt(3);
	}
	
	/**
	 * Loads once from the database; later calls return the same Vector until release clears it.
	 */
	public static Vector<VarLabelItem> getInstance() {
		if( Items == null)
			Items = gettingInit();	
		return Items;
	}

	/**
	 * Opens the database and creates the table if needed, then copies every row into a new Vector.
	 * A row whose construction throws NullPointerException is skipped. The cursor is closed before
	 * the handle is queued with ConnectQueue, and the database is left open.
	 */
	public static Vector<VarLabelItem> gettingInit(){
		Vector<VarLabelItem> v=new Vector<VarLabelItem>();
		CriticismItem ci=new CriticismItem();
		ci.open();
		Cursor c=ci.getAllTitles();
		if (c.getCount()>0){
			c.moveToFirst();
		while(!c.isAfterLast()) {
			try{
			v.add(new CriticismItem(c));
				}
			catch( NullPointerException e){}
			c.moveToNext();
		}
		}
		c.close();
		ConnectQueue.getInstance().addDL(ci);
		return v;
	
	}
	
	public String getType(){
		return type;
	}
	
	@Override
	public void downLoad() {
		try {
			// The request carries the current ver, language and user id; HttpSession gets a fresh
			// CriticismItem for the response.
			HttpSession.communicateSeverData(new CriticismItem(),URL,("<criticismitem ver='"+ver+"' lan='"+Method.isLegalString(Config.getInstance().getProperty(Config.LAN))+"' userid='"+Config.getInstance().getProperty(Config.USERID)+"'/>").getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks events until the closing add tag. Each item start tag is consumed by the parser
	 * constructor, then the item is added to Items and inserted into the table. An item that
	 * throws NullPointerException is skipped and the walk continues.
	 */
	@Override
	protected void addField(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				System.out.println("Start document");
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
				System.out.println("End document");
				} else if (eventType == XmlPullParser.START_TAG) {
					if(parser.getName().equals("item")){
						try{
						CriticismItem s= new CriticismItem(parser);
						addField(s,Items);
						// SQLiteDatabase.insert returns -1 when the (var, distype) key already
						// exists, and that result is ignored here.
						insert(s.var,s.label,s.type,s.distype);
						}
						catch( NullPointerException e){}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if(parser.getName().equals("add")){
						return;}
				} else if (eventType == XmlPullParser.TEXT) {
					System.out.println(parser.getText());}
				eventType = parser.next();
			}	
	}

	/**
	 * Same walk as addField, ending at the closing delete tag; each item is removed from Items and
	 * its row is deleted by var and distype.
	 */
	@Override
	protected void deleteField(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				System.out.println("Start document");
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
				System.out.println("End document");
				} else if (eventType == XmlPullParser.START_TAG) {
					if(parser.getName().equals("item")){
						try{
						CriticismItem s= new CriticismItem(parser);
						deleteField(s,Items);
						delete(s.getID(),s.distype);
						}
						catch( NullPointerException e){}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if(parser.getName().equals("delete")){
						return;}
				} else if (eventType == XmlPullParser.TEXT) {
					System.out.println(parser.getText());}
				eventType = parser.next();
			}	
	}

	/**
	 * Same walk, ending at the closing update tag; the row with the item's key receives the new
	 * label and type.
	 */
	@Override
	protected void updateField(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				System.out.println("Start document");
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
				System.out.println("End document");
				} else if (eventType == XmlPullParser.START_TAG) {
					if(parser.getName().equals("item")){
						try{
						CriticismItem s= new CriticismItem(parser);
						updateField(s,Items);
						update(s);
						}
						catch( NullPointerException e){}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if(parser.getName().equals("update")){
						return;}
				} else if (eventType == XmlPullParser.TEXT) {
					System.out.println(parser.getText());}
				eventType = parser.next();
			}	
	}

	/**
	 * Identity is var plus distype, matching the table's primary key; label and type are ignored.
	 */
	public boolean equals(Object ob){
		if( ob instanceof CriticismItem ){
			return ((CriticismItem)ob).var.equals(var) && ((CriticismItem)ob).distype == distype;
		}
		
		return false;
	}
	
	/**
	 * Returns the cached items with the given distype in cache order. The result is null when the
	 * cache is not loaded or nothing matches, never an empty array.
	 */
	public static CriticismItem[] getGradeItem( int distype ){
		
		if( Items == null )
			return null;
		
		Vector<CriticismItem> v = new Vector<CriticismItem>();
		
		for( int i = 0; i < Items.size(); i++ )
		{
			if( Items.elementAt(i) instanceof CriticismItem){
				if( ((CriticismItem)Items.elementAt(i)).distype == distype )
					v.addElement((CriticismItem)Items.elementAt(i));
			}
		}
		
		if( v.isEmpty() )
			return null;
		
		CriticismItem[] gis = new CriticismItem[v.size()];
		for( int i = 0; i < v.size(); i++)
			gis[i] = v.elementAt(i);
		
		return gis;
		
	}
	
	@Override
	public String getRootName(){
		return rootElement;
	}
	
	/**
	 * Closes the shared DBInstance connection, not a connection of this table alone.
	 */
	public void close() {
		DBInstance.getInstance().close();
	}

	@Override
	public Cursor getAllTitles() {
		return DBInstance.getInstance().getDB().query(DATABASE_TABLE, new String[] {
				KEY_VAR, KEY_LABEL, KEY_TYPE,
				KEY_DISTYPE}, null, null, null, null, null);
	}

	/**
	 * Must run before the query and write methods, because it opens the shared database and
	 * creates the table if it is absent.
	 */
	@Override
	public void open() throws SQLException {
		DBInstance.getInstance().open();
		DBInstance.getInstance().getDB().execSQL(DATABASE_CREATE);
	}

	/**
	 * Updates the in-memory version and also persists it under this table's name through
	 * VerDBAdapter.
	 */
	@Override
	public void setVer(int ver) {
		CriticismItem.ver = ver;
		VerDBAdapter verdb = new VerDBAdapter();
		verdb.open();
		verdb.updateTitle(DATABASE_TABLE, ver);
		verdb.close();
	}
	
	@Override
	public int getVer(){
		return ver;
	}

	public long insert(String var,String label,String type,int distype) {
	        ContentValues initialValues = new ContentValues();
	        initialValues.put(KEY_VAR, var);
	        initialValues.put(KEY_LABEL, label);
	        initialValues.put(KEY_TYPE, type);
	        initialValues.put(KEY_DISTYPE,distype);
	        return DBInstance.getInstance().getDB().insert(DATABASE_TABLE, null, initialValues);
	    }
	
	/**
	 * Matches the row by the item's own var and distype, so only label and type can actually
	 * change. Returns true when at least one row was updated.
	 */
	public boolean update(CriticismItem cri) {
        ContentValues args = new ContentValues();
        args.put(KEY_VAR, cri.getID());
        args.put(KEY_TYPE, cri.getType());
        args.put(KEY_DISTYPE,cri.distype);
        args.put(KEY_LABEL, cri.getLabel());
        return DBInstance.getInstance().getDB().update(DATABASE_TABLE, args, KEY_VAR + "=? and " + KEY_DISTYPE + "=?", new String[] { String.valueOf(cri.getID()), String.valueOf(cri.distype) }) > 0;
    }
	
	/**
	 * Returns true when a matching row was deleted.
	 */
	public boolean delete(String var, int distype) {

        return DBInstance.getInstance().getDB().delete(DATABASE_TABLE, KEY_VAR + "=? and " + KEY_DISTYPE + "=?", new String[] { String.valueOf(var), String.valueOf(distype) }) > 0;
    }
	
	/**
	 * The outer layout's id is var.hashCode(), which getCriXML and getCriString compare against to
	 * find their item's view. A grade item shows its label and a checkbox, and the five-star
	 * rating bar with half-star steps sits under that row only while the box is checked. Any other
	 * type shows the label above an IntEditText.
	 */
	public View getCriticismItem(Context c)
	{
		LinearLayout ll;
		if( getType().equals("grade") )
		{
			RatingBar rb = new RatingBar(c);
			rb.setId(RatingboxID);
			
			ll = new LinearLayout(c);
			ll.setId(getID().hashCode());
			ll.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setPadding(10, 0, 0, 0);
			// Effectively final copy so the listener can reach the layout.
			final LinearLayout layout = ll;
			
			LinearLayout checker = new LinearLayout(c);
			checker.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			TextView tv = new TextView(c);
			tv.setText(getLabel() + ":");
			tv.setTextColor(c.getResources().getColor(R.color.oriwhite));
			tv.setTextSize(18);
			tv.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setGravity(Gravity.CENTER_VERTICAL);
			checker.addView(tv);
			
			CheckBox cb = new CheckBox(c);
			cb.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			// the rating bar is only shown while the box is checked
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if( isChecked )
					{
						layout.addView(rb);
					}
					else
					{
						layout.removeView(rb);
					}
				}
				
			});
			
			checker.addView(cb);
			cb.setId(CheckboxID);
			
			ll.addView(checker);
			
			// The rating bar is configured here but not attached; the checkbox listener attaches
			// it.
			rb.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			rb.setNumStars(5);
			rb.setStepSize(0.5f);
		}
		else
		{
			ll = new LinearLayout(c);
			ll.setId(getID().hashCode());
			ll.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			ll.setOrientation(LinearLayout.VERTICAL);
			
			TextView tv = new TextView(c);
			tv.setText(getLabel() + ":");
			tv.setTextColor(c.getResources().getColor(R.color.oriwhite));
			tv.setTextSize(18);
			tv.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setGravity(Gravity.CENTER_VERTICAL);
			ll.addView(tv);
			
			IntEditText et = new IntEditText(c);
			et.setId(EditBoxID);
			et.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			
			ll.addView(et);
		}
		
		
		return ll;
	}
	
	/**
	 * Returns an empty string when the view belongs to another item, when a grade item's rating
	 * bar is not attached because the box is unchecked, or when the text is not an integer. A
	 * grade value is the whole-star count times 20: a rating of 3.5 truncates to 3, giving
	 * val='60'.
	 */
	public String getCriXML(View ll)
	{
		String s = "";
		if( var.hashCode() != ll.getId() )
			return "";
		
		if( type.equals("grade") )
		{
			if( ll.findViewById(RatingboxID) == null )
				return "";
			s = "<item type='grade' var='"+Method.isLegalString(var) + "' val='" 
									+ ((int)(((RatingBar)ll.findViewById(RatingboxID)).getRating()))*20 + "'/>" ;
		}
		else
		{
			// Parsing and then re-formatting normalizes the text, so "007" is sent as 7.
			try{
				s = "<item type='text' var='"+Method.isLegalString(var) + "' val='" 
								+ Method.isLegalString(""+Integer.parseInt(((IntEditText)ll.findViewById(EditBoxID)).getEditableText().toString()))  + "'/>" ;
			}catch( NumberFormatException e) {
				s = "";
			}
		}
		
		return s;
	}
	
	/**
	 * Same checks as getCriXML, but returns label:value for display; for example, a 4.5-star
	 * rating under label Taste gives Taste:80.
	 */
	public String getCriString(View ll)
	{
		String s = "";
		if( var.hashCode() != ll.getId() )
			return "";
		
		if( type.equals("grade") )
		{
			if( ll.findViewById(RatingboxID) == null )
				return "";
			
			s = label + ":" + ((int)(((RatingBar)ll.findViewById(RatingboxID)).getRating()))*20  ;
		}
		else
		{
			try{
				s = label + ":" + Integer.parseInt(((IntEditText)ll.findViewById(EditBoxID)).getEditableText().toString())  ;
			}catch( NumberFormatException e) {
				s = "";
			}
		}
		
		return s;
	}
	
	/**
	 * Drops the cache so the next getInstance reloads from the database.
	 */
	public static void release(){
		Items = null;
	}

}
