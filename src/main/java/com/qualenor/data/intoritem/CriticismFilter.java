/*
 * CriticismFilter keeps the list of filter entries (var, label, type, son) in two places: a static
 * Vector and a SQLite table. getInstance fills the Vector from the table on its first call, and
 * the same load queues this class on ConnectQueue for a download. downLoad posts an XML request
 * that carries the current ver, the language and the user id through HttpSession. The add, delete
 * and update handlers each walk the parser events and build one entry per field element. They
 * apply that entry to the static list through inherited helpers, repeat the change in the table,
 * and stop at their closing add, delete or update tag. setVer stores the version both in the
 * static field and in the version table.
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
 * 用于批评过滤
 *
 */
public class CriticismFilter extends SelectItems implements DBAdapter {
	
	public static final String KEY_VAR = "var";
	public static final String KEY_LABEL = "label";
	public static final String KEY_TYPE = "type";
	public static final String KEY_SON = "son";
	
	private static final String DATABASE_TABLE = "criticismfilter";
	
	/**
	 * var is the primary key, and son is the only column that may be null.
	 */
	private static final String DATABASE_CREATE = 
		" create table IF NOT EXISTS "
		+ DATABASE_TABLE
		+ " ( " + KEY_VAR + " VARCHAR(30) not null primary key, "
		+ KEY_LABEL + " NVARCHAR(50) not null, "
		+ KEY_TYPE + " VARCHAR(30) not null, "
		+ KEY_SON + " VARCHAR(30));";
	
	/**
	 * Items is null until getInstance is called. release sets it back to null, so the next
	 * getInstance reloads the list from the table.
	 */
	private static Vector<SelectItems> Items;
	
	private static final String rootElement = "criticismfilter";
	
	/**
	 * The version is static, shared by every instance, and sent with each download request.
	 */
	public static int ver;
	
	public static final String URL = "http://crifilter.service.example";

	//构造函数
	public CriticismFilter(Cursor c) {
		super(c);
	}
	// 构造函数
	public CriticismFilter(){
		
	}
	// 构造函数
	public CriticismFilter(XmlPullParser parser) throws NullPointerException, XmlPullParserException, IOException {
		super(parser);
	}
	// 取得item
	public static CriticismFilter getCriticismFilter(String id){
		// The search is linear on var and returns null when nothing matches. Items must already be
		// loaded through getInstance.
		for (int i = 0; i < Items.size(); i ++){
			if (((CriticismFilter) Items.elementAt(i)).var.equals(id))
				return (CriticismFilter) Items.elementAt(i);
		}
		return null;
	}
	
	// 取得初值
	public static Vector<SelectItems> gettingInit() {
		Vector<SelectItems> v = new Vector<SelectItems>();
		CriticismFilter cri = new CriticismFilter();
		// open creates the table if it is missing, so the first run reads an empty table instead
		// of failing.
		cri.open();
		Cursor c = cri.getAllTitles();
		// moveToFirst is only called when rows exist, so an empty table gives an empty Vector.
		if (c.getCount() > 0){
			c.moveToFirst();
			while (!c.isAfterLast()){
				try {
					// A row whose construction throws NullPointerException is skipped, and the
					// rest are still loaded.
					v.add(new CriticismFilter(c));
				} catch (NullPointerException e){
				}
				c.moveToNext();
			}
		}
		c.close();
		// The cursor is closed before cri is queued, so the download request is queued on every
		// initial load.
		ConnectQueue.getInstance().addDL(cri);
		return v;
	}
	@Override
	public void downLoad() {
		try {
			// 属性13为语言, 属性2为用户ID
			HttpSession.communicateSeverData(new CriticismFilter(),
					URL, ("<" + rootElement + " ver='" + ver + "' lan='" + 
							Method.isLegalString(Config.getInstance().getProperty(Config.LAN)) + "' userid='" + 
							Config.getInstance().getProperty(Config.USERID) +"'/>").getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this catch is not expected to run.
			e.printStackTrace();
		}
	}
	@Override
	protected void addField(XmlPullParser parser) throws XmlPullParserException, IOException {

		int state = parser.getEventType();
		while (state != XmlPullParser.END_DOCUMENT){
			if (state == XmlPullParser.START_DOCUMENT){
				System.out.println("Start document");
			} else if (state == XmlPullParser.END_DOCUMENT){
				System.out.println("End document");
			} else if (state == XmlPullParser.START_TAG){
				if (parser.getName().equals("field")){
					try {
						// An entry that throws NullPointerException while it is parsed or stored
						// is dropped. The following fields are still processed.
						CriticismFilter s = new CriticismFilter(parser);
						addField(s, CriticismFilter.Items);
						// The new entry is added to the in-memory list first and then inserted
						// into the table. Insert returns -1 instead of throwing when var already
						// exists.
						insert(s.var, s.getLabel(), s.getType(), s.getSon());
					} catch (NullPointerException e){
					}
				}
			} else if (state == XmlPullParser.END_TAG){
				// Parsing stops at the closing add tag, which leaves the rest of the reply to the
				// caller.
				if (parser.getName().equals("add")){
					return ;
				}
			} else if (state == XmlPullParser.TEXT){
				System.out.println(parser.getText());
			}
			state = parser.next();
		}
	
	}
	@Override
	protected void deleteField(XmlPullParser parser) throws XmlPullParserException, IOException {
		int state = parser.getEventType();
		while (state != XmlPullParser.END_DOCUMENT){
			if (state == XmlPullParser.START_DOCUMENT){
				System.out.println("Start document");
			} else if (state == XmlPullParser.END_DOCUMENT){
				System.out.println("End document");
			} else if (state == XmlPullParser.START_TAG){
				if (parser.getName().equals("field")){
					try {
						CriticismFilter s = new CriticismFilter(parser);
						deleteField(s, CriticismFilter.Items);
						// The table row is removed by the id of the parsed entry, which is matched
						// against the var column.
						delete(s.getID());
					} catch (NullPointerException e){
					}
				}
			} else if (state == XmlPullParser.END_TAG){
				if (parser.getName().equals("delete")){
					return ;
				}
			} else if (state == XmlPullParser.TEXT){
				System.out.println(parser.getText());
			}
			state = parser.next();
		}

	}
	
	@Override
	protected void updateField(XmlPullParser parser) throws XmlPullParserException, IOException {
	
		int state = parser.getEventType();
		while (state != XmlPullParser.END_DOCUMENT){
			if (state == XmlPullParser.START_DOCUMENT){
				System.out.println("Start document");
			} else if (state == XmlPullParser.END_DOCUMENT){
				System.out.println("End document");
			} else if (state == XmlPullParser.START_TAG){
				if (parser.getName().equals("field")){
					try {
						CriticismFilter s = new CriticismFilter(parser);
						updateField(s, CriticismFilter.Items);
						// The row whose var equals the entry's id is rewritten with the parsed
						// label, type and son.
						update(s);
					} catch (NullPointerException e){
					}
				}
			} else if (state == XmlPullParser.END_TAG){
				if (parser.getName().equals("update")){
					return ;
				}
			} else if (state == XmlPullParser.TEXT){
				System.out.println(parser.getText());
			}
			state = parser.next();
		}

	}
	
	public static Vector<SelectItems> getInstance(){
		if (Items == null)
			Items = gettingInit();
		return CriticismFilter.Items;
	}
	@Override
	public String getRootName() {
		return rootElement;
	}
	@Override
	public void close() {
		// Closing goes through DBInstance.getInstance(), the same accessor that every query in
		// this class uses.
		DBInstance.getInstance().close();
	}
	@Override
	public Cursor getAllTitles() {
		return DBInstance.getInstance().getDB().query(DATABASE_TABLE, new String[] {
				KEY_VAR, KEY_LABEL, KEY_TYPE, KEY_SON}, null, null, null, null, null);
	}
	@Override
	public void open() throws SQLException {
		DBInstance.getInstance().open();
		DBInstance.getInstance().getDB().execSQL(DATABASE_CREATE);
	}
	@Override
	public void setVer(int ver) {
		CriticismFilter.ver = ver;
		VerDBAdapter verdb = new VerDBAdapter();
		verdb.open();
		// The version is saved under the table name. VerDBAdapter is opened and closed within this
		// single call.
		verdb.updateTitle(DATABASE_TABLE, ver);
		verdb.close();
	}
	
	public long insert(String var, String label, String type, String son)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_VAR, var);
		initialValues.put(KEY_LABEL, label);
		initialValues.put(KEY_TYPE, type);
		initialValues.put(KEY_SON, son);
		return DBInstance.getInstance().getDB().insert(DATABASE_TABLE, null, initialValues);
	}
	
	public boolean delete(String var)
	{
		// The where clause binds var as a parameter. The method returns true only if at least one
		// row was removed.
		return DBInstance.getInstance().getDB().delete(DATABASE_TABLE, KEY_VAR + "=?", new String[] {String.valueOf(var)}) > 0;
	}
	
	public boolean update(CriticismFilter cri)
	{

		ContentValues args = new ContentValues();
		args.put(KEY_VAR, cri.getID());
		args.put(KEY_LABEL, cri.getLabel());
		args.put(KEY_TYPE, cri.getType());
		args.put(KEY_SON, cri.getSon());
		// The method returns false when no row has the entry's id, which means an update never
		// inserts a new row.
		return DBInstance.getInstance().getDB().update(DATABASE_TABLE, args, KEY_VAR + "=?", new String[] {String.valueOf(cri.getID())}) > 0;
	}
	@Override
	public int getVer() {
		return CriticismFilter.ver;
	}
	
	public static void reset(){ // 删除所有资料
		String DROP_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
		// Only the table is dropped, and Items keeps its contents. The next open recreates an
		// empty table.
		DBInstance.getInstance().getDB().execSQL(DROP_TABLE);
	}

	public static void release() {
		CriticismFilter.Items = null;
	}

}
