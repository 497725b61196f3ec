/*
 * Keeps the reporting-relationship values as var/label pairs in a static Vector cache loaded from
 * a local SQLite table. Loading the cache also queues an instance for a server download, whose
 * request carries the stored version. The server's XML reply is handled in add, delete and update
 * sections, and each item in a section changes both the cache and the table. setVer stores the new
 * version in memory and in the version table.
 */
package com.qualenor.data.intoritem;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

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

/**
 * 汇报关系取值
 */
public class LeadboardItem extends VarLabelItem implements DBAdapter {
	public static final String URL = "http://api.sample.example";
	/**
	 * Shared cache for all instances; null until getInstance loads it and again after release, and
	 * the add, delete and update handlers change it in place.
	 */
	private static Vector<VarLabelItem> Items;
	/**
	 * Version sent with each download request; setVer changes it.
	 */
	public static int ver;
	public final static String KEY_VAR = "var", KEY_LABEL = "label";

	/**
	 * Expects the parser on an item start tag and reads its var and label attributes. It stops on
	 * the matching item end tag, so the caller's next() continues after this item.
	 */
	private LeadboardItem(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				System.out.println("Start document");
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				System.out.println("End document");
				break;
			} else if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					for (int i = 0; i < parser.getAttributeCount(); ++i) {
						if (parser.getAttributeName(i).equals(KEY_VAR))
							var = parser.getAttributeValue(i);
						else if (parser.getAttributeName(i).equals(KEY_LABEL))
							label = parser.getAttributeValue(i);
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("item"))
					break;
			} else if (eventType == XmlPullParser.TEXT) {
				System.out.println(parser.getText());
			}
			eventType = parser.next();
		}
	}

	/**
	 * Drops the table; the next open recreates it empty through DATABASE_CREATE.
	 */
	public static void reset() {
		final String DROP_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
		DBInstance.getInstance().getDB().execSQL(DROP_TABLE);
	}
	
	/**
	 * Bare instance used only as a database handle and download target.
	 */
	private LeadboardItem() {
	}

	/**
	 * Column 0 is var and column 1 is label, matching the order in getAllTitles.
	 */
	public LeadboardItem(Cursor c) {
		var = c.getString(0);
		label = c.getString(1);
	}

	/**
	 * Linear search by var that returns null when no entry matches; the cast needs every cached
	 * element to be a LeadboardItem.
	 */
	public static LeadboardItem getLeadboardItem(String id) {
		LeadboardItem p = null;
		for (int i = 0; i < Items.size(); ++i)
			if (Items.elementAt(i).var.equals(id)) {
				p = (LeadboardItem) Items.elementAt(i);
				break;
			}
		return p;
	}

	public static Vector<VarLabelItem> getInstance() {
		if (Items == null) {
			Items = gettingInit();
		} 
		return Items;
	}

	/**
	 * open must run first so the table exists before the query. The cursor is closed before the
	 * instance is queued for download, and the Vector returned holds only the rows already stored.
	 */
	public static Vector<VarLabelItem> gettingInit() {
		Vector<VarLabelItem> v = new Vector<VarLabelItem>();
		LeadboardItem li = new LeadboardItem();
		li.open();
		Cursor c = li.getAllTitles();
		// An empty table skips the loop and yields an empty Vector; a row that throws
		// NullPointerException is skipped.
		if (c.getCount() > 0) {
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				try {
					v.add(new LeadboardItem(c));
				} catch (NullPointerException e) {
				}
		}
		c.close();
		ConnectQueue.getInstance().addDL(li);
		return v;
	}

	@Override
	public void downLoad() {
		try {
			// Posts a single empty element in UTF-8, for example with ver 3 "<leadboarditem
			// ver='3' lan='…' userid='…'/>". A fresh instance is passed as the handler for the
			// reply.
			HttpSession.communicateSeverData(new LeadboardItem(), URL, ("<" + getRootName() + " ver='" + ver + "' lan='" + Method.isLegalString(Config.getInstance().getProperty(Config.LAN))+"' userid='"+Config.getInstance().getProperty(Config.USERID) + "'/>").getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void addField(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		// Reads items until the closing add tag and inserts each one into the cache and the table.
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				System.out.println("Start document");
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				System.out.println("End document");
				break;
			} else if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					try {
						LeadboardItem s = new LeadboardItem(parser);
						addField(s, Items);
						// var is the primary key, so a repeated var makes SQLiteDatabase.insert
						// return -1 and leaves the row unchanged, even though the cache call above
						// has already run.
						insert(s.var, s.label);
					} catch (NullPointerException e) {
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("add"))
					break;
			} else if (eventType == XmlPullParser.TEXT) {
				System.out.println(parser.getText());
			}
			eventType = parser.next();
		}
	}

	@Override
	protected void deleteField(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Reads items until the closing delete tag and removes each one from the cache and the
		// table by its getID key.
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				System.out.println("Start document");
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				System.out.println("End document");
				break;
			} else if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					try {
						LeadboardItem s = new LeadboardItem(parser);
						deleteField(s, Items);
						delete(s.getID());
					} catch (NullPointerException e) {
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("delete"))
					break;
			} else if (eventType == XmlPullParser.TEXT) {
				System.out.println(parser.getText());
			}
			eventType = parser.next();
		}

	}

	@Override
	protected void updateField(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Reads items until the closing update tag. A key with no row makes update return false
		// and adds no row.
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				System.out.println("Start document");
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				System.out.println("End document");
				break;
			} else if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					try {
						LeadboardItem s = new LeadboardItem(parser);
						updateField(s, Items);
						update(s);
					} catch (NullPointerException e) {
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("update"))
					break;
			} else if (eventType == XmlPullParser.TEXT) {
				System.out.println(parser.getText());
			}
			eventType = parser.next();
		}

	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getRootName() {
		return "leadboarditem";
	}

	/**
	 * var is the primary key. SQLite does not enforce the VARCHAR and NVARCHAR lengths.
	 */
	private static final String DATABASE_TABLE = "leadboarditem", DATABASE_CREATE = "create table IF NOT EXISTS "
			+ DATABASE_TABLE
			+ " ( "
			+ KEY_VAR
			+ " VARCHAR(30) not null primary key, "
			+ KEY_LABEL + " NVARCHAR(50) not null);";

	@Override
	public void close() {
		// Closes the database held by DBInstance, which other adapters may also be using.
		DBInstance.getInstance().close();
	}

	@Override
	public Cursor getAllTitles() {
		return DBInstance.getInstance().getDB().query(DATABASE_TABLE, new String[] { KEY_VAR,
				KEY_LABEL }, null, null, null, null, null);
	}

	@Override
	public void open() throws SQLException {
		// Creating the table only if missing makes repeated calls harmless.
		DBInstance.getInstance().open();
		DBInstance.getInstance().getDB().execSQL(DATABASE_CREATE);
	}

	@Override
	public void setVer(int ver) {
		LeadboardItem.ver = ver;
		// Saves the version under the root name so it can be sent with the next request.
		VerDBAdapter verdb = new VerDBAdapter();
		verdb.open();
		verdb.updateTitle(getRootName(), ver);
		verdb.close();
	}

	@Override
	public int getVer() {
		return ver;
	}
	
	public long insert(String var, String label)
	{
		 ContentValues initialValues = new ContentValues();
		 initialValues.put(KEY_VAR, var);
		 initialValues.put(KEY_LABEL, label);
		 return DBInstance.getInstance().getDB().insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean update(LeadboardItem ld) {
		ContentValues args = new ContentValues();
		args.put(KEY_VAR, ld.getID());
		args.put(KEY_LABEL, ld.getLabel());
		// Both columns are written, and the row is matched on the getID value.
		return DBInstance.getInstance().getDB().update(DATABASE_TABLE, args, KEY_VAR + "=?", new String[] { String.valueOf(ld.getID()) }) > 0;
	}

	public boolean delete(String var) {
		return DBInstance.getInstance().getDB().delete(DATABASE_TABLE, KEY_VAR + "=?", new String[] { String.valueOf(var) }) > 0;
	}

	public static void release()
	{
		// The next getInstance reloads from the table and queues another download.
		Items = null;
	}

}
