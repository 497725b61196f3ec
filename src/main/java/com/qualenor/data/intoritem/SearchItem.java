/*
 * Keeps the search fields in a static Vector cache, first loaded from the local "searchitem"
 * SQLite table and then brought up to date from the server. Each load queues this object for
 * download, and downLoad posts the stored version to the server. The inherited parser passes the
 * reply's "add", "update" and "delete" blocks to the three field methods here. Each "field"
 * element becomes a SearchItem that is applied to the cached Vector and to the table. setVer then
 * stores the new version in memory and in the version table, so the next request sends it.
 */
package com.qualenor.data.intoritem;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualenor.data.Config;
import com.qualenor.data.DBInstance;
import com.qualenor.data.database.DBAdapter;
import com.qualenor.data.database.VerDBAdapter;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.HttpSession;
import com.qualenor.utils.Method;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SearchItem extends SelectItems implements DBAdapter {
	public static final String URL = "http://searchitem.data.example";

	/**
	 * Shared cache of loaded fields. It is null until getInstance runs and is set back to null by
	 * release; getSearchItem and the field methods read it directly, so getInstance must have run
	 * first.
	 */
	private static Vector<SelectItems> Items;
	public static final String KEY_VAR = "var";
	public static final String KEY_LABEL = "label";
	public static final String KEY_TYPE = "type";
	public static final String KEY_SON = "son";

	private static final String DATABASE_TABLE = "searchitem";
	/**
	 * var is the primary key, so a second insert with an existing var does not add a row
	 * (SQLiteDatabase.insert returns -1 on a constraint failure).
	 */
	private static final String DATABASE_CREATE =
		" create table IF NOT EXISTS " + DATABASE_TABLE + " ( "+ 
		KEY_VAR + " VARCHAR(30) not null primary key, " +
		KEY_LABEL + " NVARCHAR(50) not null, " +
		KEY_TYPE + " VARCHAR(30) not null, " +
		KEY_SON + " VARCHAR(30));";
	private static final String rootElement = "search";	

	/**
	 * Last applied server version, sent as the ver attribute of every request; parser raises it
	 * only when a reply carries a larger number.
	 */
	public static int ver;

	/**
	 * Drops the table; the next open recreates it empty through CREATE TABLE IF NOT EXISTS.
	 */
	public static void reset() {
		String DROP_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
		DBInstance.getInstance().getDB().execSQL(DROP_TABLE);
	}

	private SearchItem(Cursor c) {
		super(c);
	}
	
	private SearchItem() {
	}

	public SearchItem(XmlPullParser xpp) throws NullPointerException, XmlPullParserException, IOException {
		super(xpp);
	}

	/**
	 * Linear scan comparing var; returns null when no cached item matches.
	 */
	public static SearchItem getSearchItem(String var) {
		for(int i = 0; i < Items.size(); i++) {
			if(Items.elementAt(i).var.equals(var))
				return (SearchItem)Items.elementAt(i);
		}
		return null;
	}

	public static Vector<SelectItems> getInstance() {
		if(Items == null) {
			Items = gettingInit();
		}
		return Items;
	}

	/**
	 * open creates the table if needed before it is queried. Rows are read in the column order
	 * var, label, type, son that SelectItems(Cursor) expects, and a row whose constructor throws
	 * NullPointerException is skipped. The returned list holds only stored rows; the queued
	 * download's reply is applied to the static Items through the field methods.
	 */
	static public Vector<SelectItems> gettingInit() {
		Vector<SelectItems> v = new Vector<SelectItems>();

		SearchItem si = new SearchItem();
		si.open();
		Cursor c = si.getAllTitles();
		if(c.getCount() > 0) {
			c.moveToFirst(); 
			while(!c.isAfterLast()) {
				try {
					v.add(new SearchItem(c));
				} catch (NullPointerException e) {
				}
				c.moveToNext();
			}
		}
		c.close();

		ConnectQueue.getInstance().addDL(si);
		return v;
	}

	public void downLoad() {
		// With ver 3 the body is <search ver='3' lan='…' userid='…'/>, with the language value
		// passed through Method.isLegalString.
		String content = "<"+rootElement+" ver='"+ ver +"' lan='"+
				Method.isLegalString(Config.getInstance().getProperty(Config.LAN))+
				"' userid='"+
				Config.getInstance().getProperty(Config.USERID)+
				"'/>";

		try {
			// A fresh SearchItem goes along with the URL and the UTF-8 bytes of the request.
			HttpSession.communicateSeverData(new SearchItem(), URL, content.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs from the "add" start tag until its end tag. Each field is added to Items unless an item
	 * with the same var is already there, but the row insert is attempted either way. A field
	 * without var throws NullPointerException in the constructor and is skipped.
	 */
	protected void addField(XmlPullParser xpp) throws XmlPullParserException, IOException  {
		int eventType = xpp.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT){
			switch(eventType) {
			case XmlPullParser.START_DOCUMENT:
				System.out.println("Start document");
				break;
			case XmlPullParser.END_DOCUMENT:
				System.out.println("End document");
				break;
			case XmlPullParser.START_TAG:
				if(xpp.getName().equals("field")) {
					try {
						// The constructor returns at the field's end tag, so the following
						// xpp.next() resumes after that field.
						SearchItem s = new SearchItem(xpp); 
						addField(s, Items);
						insert(s.getID(), s.getLabel(), s.getType(), s.getSon());
					} catch (NullPointerException e) {
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if(xpp.getName().equals("add")) {
					return ;
				}
				break;
			case XmlPullParser.TEXT:
				System.out.println(xpp.getText() );
				break;
			}
			eventType = xpp.next();
		}
	}

	/**
	 * A field whose var is not cached is not added to Items; update then reports false if no
	 * stored row matches it.
	 */
	protected void updateField(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int eventType = xpp.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT){
			switch(eventType) {
			case XmlPullParser.START_DOCUMENT:
				System.out.println("Start document");
				break;
			case XmlPullParser.END_DOCUMENT:
				System.out.println("End document");
				break;
			case XmlPullParser.START_TAG:
				if(xpp.getName().equals("field")) {
					try {
						SearchItem s = new SearchItem(xpp); 
						updateField(s, Items);
						update(s);
					} catch (NullPointerException e) {
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if(xpp.getName().equals("update")) {
					return ;
				}
				break;
			case XmlPullParser.TEXT:
				System.out.println(xpp.getText() );
				break;
			}
			eventType = xpp.next();
		}
	}

	/**
	 * Removes the field by var from both the cache and the table; an unknown var changes neither.
	 */
	protected  void deleteField(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int eventType = xpp.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT){
			switch(eventType) {
			case XmlPullParser.START_DOCUMENT:
				System.out.println("Start document");
				break;
			case XmlPullParser.END_DOCUMENT:
				System.out.println("End document");
				break;
			case XmlPullParser.START_TAG:
				if(xpp.getName().equals("field")) {
					try {
						SearchItem s = new SearchItem(xpp); 
						deleteField(s, Items);
						delete(s.getID());
					} catch (NullPointerException e) {
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if(xpp.getName().equals("delete")) {
					return ;
				}
				break;
			case XmlPullParser.TEXT:
				System.out.println(xpp.getText() );
				break;
			}
			eventType = xpp.next();
		}
	}

	public String getRootName() {
		return rootElement;
	}

	/**
	 * open and close act on the shared DBInstance, not on a connection owned by this object.
	 */
	public void close() {
		DBInstance.getInstance().close();
	}

	public Cursor getAllTitles() {
		return DBInstance.getInstance().getDB().query(DATABASE_TABLE, new String[] {KEY_VAR,
				KEY_LABEL, KEY_TYPE, KEY_SON}, null, null, null, null,
				null);
	}

	public void open() {
		DBInstance.getInstance().open();
		SQLiteDatabase db = DBInstance.getInstance().getDB();
		db.execSQL(DATABASE_CREATE);
	} 

	/**
	 * Writes the version under the root name "search" through its own VerDBAdapter, opened and
	 * closed here.
	 */
	public void setVer(int ver) {
		SearchItem.ver = ver;
		VerDBAdapter verdb = new VerDBAdapter();
		verdb.open();
		verdb.updateTitle(rootElement, ver);
		verdb.close();
	}

	public long insert(String var, String label, String type, String son) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_VAR, var);
		initialValues.put(KEY_LABEL, label);
		initialValues.put(KEY_TYPE, type);
		initialValues.put(KEY_SON, son);

		return DBInstance.getInstance().getDB().insert(DATABASE_TABLE, null, initialValues);
	}

	public int getVer() {		
		return ver;
	}

	/**
	 * Rewrites all four columns of the row matching the item's var; true when at least one row
	 * changed.
	 */
	public boolean update(SearchItem si) {
		ContentValues args = new ContentValues();
		args.put(KEY_VAR, si.getID());
		args.put(KEY_TYPE, si.getType());
		args.put(KEY_SON, si.getSon());
		args.put(KEY_LABEL, si.getLabel());
		return DBInstance.getInstance().getDB().update(DATABASE_TABLE, args, KEY_VAR+"=?", new String[] {String.valueOf(si.getID())}) > 0;
	}

	public boolean delete(String var) {
		return DBInstance.getInstance().getDB().delete(DATABASE_TABLE, KEY_VAR+"=?", new String[] {String.valueOf(var)}) > 0;
	}

	/**
	 * Clears the cache so the next getInstance reloads from the table and queues another download.
	 */
	public static void release() {
		Items  = null;

	}
}
