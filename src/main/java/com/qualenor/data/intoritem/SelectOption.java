/*
 * Keeps a shared in-memory list of selectable options and mirrors it in a local SQLite table. Each
 * option is identified by a field name plus a variable, and carries a display label and an
 * optional parent variable. getInstance fills the list from the table on first use and queues a
 * download. The download posts a small XML request with the stored version, language and user id,
 * and parser applies the reply's add, update and delete sections to both the list and the table.
 * The static lookup methods read options directly, so getInstance or gettingInit must have filled
 * it first.
 */
package com.qualenor.data.intoritem;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.DBInstance;
import com.qualenor.data.XMLParser;
import com.qualenor.data.database.DBAdapter;
import com.qualenor.data.database.VerDBAdapter;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpSession;
import com.qualenor.utils.Method;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**选项类
 * 1.记录分类信息，由录入条用于录入，检索条用于检索
 * 2.此类的主要作用是将数据域用label显示出来，所以至少应该有一条和field对应的记录
 * 3.字段和变量都用来唯一标志label
 * 4.此条可为空，当此条为空时应该不显示此种选项
 *
 */
public class SelectOption implements DownLoader,DBAdapter,XMLParser
{
	private String label;//此项标识符，此项主要是用来显示的。
	private String var;//此项对应的变量
	private String father;//此条对应的父项。
	private String field;//此项对应的数据域（字段）。
	/**
	 * Version of the option set held on this device; downLoad sends it to the server, and parser
	 * raises it and stores it through VerDBAdapter under this table's name when a reply carries a
	 * larger value.
	 */
	public static  int ver;

	/**
	 * Drops the table; the next open recreates it empty from DATABASE_CREATE, while the options
	 * vector itself is left as it is.
	 */
	public static void reset()
	{
		String DROP_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
		DBInstance.getInstance().getDB().execSQL(DROP_TABLE);
	}
	/**
	 * Shared cache read by every static lookup; null until getInstance runs and set back to null
	 * by release.
	 */
	public static Vector<SelectOption>options;

	private final static String rootElement="searchoption";
	public final static String URL="http://options.service.example";

	/**
	 * Reads attributes from every start tag until the end tag named option. Called on an option
	 * start tag, it therefore takes that tag's var, field, label and far; other attributes are
	 * ignored and absent ones stay null. It returns with the parser on that end tag, so the
	 * caller's next() moves past it.
	 */
	public SelectOption(XmlPullParser xml) throws XmlPullParserException,IOException
	{
		int event_Type=xml.getEventType();
	while(event_Type!=XmlPullParser.END_DOCUMENT)
	{
		if(event_Type==XmlPullParser.START_DOCUMENT)
		{
		}
		else  if(event_Type==XmlPullParser.START_TAG)
		{
			for(int i=0;i<xml.getAttributeCount();i++)
			{
				if(xml.getAttributeName(i).equals(KEY_VAR))
				{
					this.var=xml.getAttributeValue(i);
				}
				else if(xml.getAttributeName(i).equals(KEY_FIELD))
				{
					this.field=xml.getAttributeValue(i);
				}
				else if(xml.getAttributeName(i).equals(KEY_LABEL))
				{
					this.label=xml.getAttributeValue(i);
				}
				else if(xml.getAttributeName(i).equals(KEY_FAR))
				{
					this.father=xml.getAttributeValue(i);
				}
			}

		}
		else if(event_Type==XmlPullParser.END_TAG)
		{
			if(xml.getName().equals("option"))
			{
				return;
			}
		}
		event_Type=xml.next();
		}
	}

	/**
	 * Column indexes follow the projection order in getAllTitles: var, field, label, far.
	 */
	public SelectOption(Cursor c)
	{
		this.var=c.getString(0);
		this.field=c.getString(1);
		this.label=c.getString(2);
		this.father=c.getString(3);
	}
		/**
		 * father stays null, so getSOption(field) and getSOptions treat this option as top-level.
		 */
		public SelectOption(String var,String field,String label)
		{
			this.var=var;
			this.field=field;
			this.label=label;
		}
		/**
		 * Leaves every field null; it serves only as a handle for the database methods and as the
		 * download task.
		 */
		private SelectOption()
		{}
		public String getID()
		{
			return this.var;
		}
		public String getField()
		{
			return this.field;
		}
		public String getLabel()
		{
			return this.label;
		}
		public String getFather()
		{
			return this.father;
		}

		/**
		 * Returns var, which getSOption(Vector, String) passes to getSO as the variable to match.
		 */
		public String toString()
		{
			return this.var;
		}


		/**
		 * Returns null when no option has both the given field and var.
		 */
		public static String getLabel(String field,String var)
		{
			SelectOption so=getSO(field,var);
			return so!=null?so.label:null;
		}

		/**根据ID和字段名称查找此选项。
		 * @param field 此选项对应的字段
		 * @param var 此选项对应的变量
		 * @return 对应的选项
		 */
		public static SelectOption getSO(String field,String var)
		{
			// Linear scan; the first entry matching both field and var is returned.
			for(int i=0;i<options.size();i++)
			{
				SelectOption so=options.elementAt(i);
				if(so.getField().equals(field)&&so.getID().equals(var))
				{
					return options.elementAt(i);
				}
			}
			return null;
		}

		public static Vector<SelectOption>getInstance()
		{
			if(options==null)
			{
				options=gettingInit();
			}
			return options;
		}
		/**
		 * Opens the database, which creates the table if absent, and copies every row into a new
		 * vector; a row that throws NullPointerException is skipped. The download is queued
		 * whatever the row count, so each call also requests a server refresh, and the returned
		 * vector may be empty.
		 */
		public static Vector<SelectOption>gettingInit()
		{
			Vector<SelectOption>v=new Vector<SelectOption> ();
			SelectOption so=new SelectOption();
			so.open();
			Cursor c=so.getAllTitles();
			if(c.getCount()>0)
			{
				c.moveToFirst();
				while(c.isAfterLast()==false)
				{
					try
					{
						v.add(new SelectOption(c));
					}catch (NullPointerException e) {
					}
					c.moveToNext();
				}
			}
			c.close();
			ConnectQueue.getInstance().addDL(so);
			return v;
		}

		/**根据field字段和以有的选项列出此条所属的相关选项。
		 * @param field 此条对应的field字段
		 * @param far 此条的所属标志，为null时返回null
		 * @return 返回所有相关此条根据父节点列出的所有子节点，无则返回null
		 */
		public static   SelectOption[] getSOption(String field,Vector<SelectOption> far)
		{
		// A null parent list gives null, not the top-level options.
		if(far==null)return null;
		Vector<SelectOption>v=new Vector<SelectOption>();
			for(int i=0;i<options.size();i++)
			{
				SelectOption so=options.elementAt(i);
				// The else pairs with the inner if, so an option of this field with no father is
				// always kept, and one with a father is kept only if that father is the var of
				// some entry in far. Example: with A (no father), B (father x) and C (father y),
				// and far holding an option whose var is x, the result is [A, B].
				if(so.field.equals(field))
					if(far!=null&&so.father!=null)
					for(int j=0;j<far.size();j++)
					{
						if(so.father.equals(far.elementAt(j).var))
						{
							v.addElement(so);
							break;
						}
					}
					else
					{
						v.addElement(so);
					}
			}
			// Returns null rather than an empty array when nothing matched.
			if(v.isEmpty())return null;
			else
			{
			SelectOption[] res=new SelectOption[v.size()];
			for(int i=0;i<v.size();i++)
			{
				res[i]=v.elementAt(i);
			}
			return res;
			}
		}

		/**根据此选项的field字段选择无父节点的所有关联选项。
		 * @param field 此条对应的field字段
		 * @return 返回所有无父节点的关联选项，无则返回null
		 */
		public static  SelectOption[] getSOption(String field)
		{
		Vector<SelectOption>v=new Vector<SelectOption>();
			for(int i=0;i<options.size();i++)
			{
				SelectOption so=options.elementAt(i);
				if(so.field.equals(field)&&so.father==null)
					{
						v.addElement(so);
					}
			}
			if(!v.isEmpty())
			{
			SelectOption[] res=new SelectOption[v.size()];
			for(int i=0;i<v.size();i++)
			{
				res[i]=v.elementAt(i);
			}
			return res;
			}
			else return null;
		}
		/**根据此选项的field字段选择无父节点的所有关联选项。
		 * @param field 此条对应的field字段
		 * @return 返回所有无父节点的关联选项的label，无则返回null
		 */
		public static  String[] getSOptions(String field)
		{
		Vector<String>v=new Vector<String>();
			for(int i=0;i<options.size();i++)
			{
				SelectOption so=options.elementAt(i);
				if(so.field.equals(field)&&so.father==null)
					{
						v.addElement(so.getLabel());
					}
			}
			if(!v.isEmpty())
			{
			String[] res=new String[v.size()];
			for(int i=0;i<v.size();i++)
			{
				res[i]=v.elementAt(i);
			}
			return res;
			}
			else return null;
		}

		/**
		 * Builds a request like <searchoption ver='3' lan='…' userid='…'/>, encodes it as UTF-8
		 * and posts it to URL. A fresh SelectOption is passed as the handler whose parser receives
		 * the reply.
		 */
		public void downLoad()
		{
			try{
			StringBuffer sb=new StringBuffer("<searchoption");
			sb.append(" ver='").append(ver).append("'");
			sb.append(" lan='").append(Method.isLegalString(Config.getInstance().getProperty(Config.LAN))).append("'");
    		sb.append(" userid='").append(Config.getInstance().getProperty(Config.USERID)).append("'");
			sb.append("/>");
				HttpSession.communicateSeverData(new SelectOption(), SelectOption.URL,sb.toString().getBytes("utf-8"));
		}catch (UnsupportedEncodingException e) {
		}
		}

		/**
		 * Walks an add section. Each option start tag is read by the XML constructor, which
		 * consumes it through its end tag. The option is appended to the list unless an equal one
		 * is present, then inserted as a row. The walk stops at the end tag add.
		 */
		private void addSelectOption(XmlPullParser xml) throws XmlPullParserException,IOException
		{
			int event_Type=xml.getEventType();
		while(event_Type!=XmlPullParser.END_DOCUMENT)
		{
			if(event_Type==XmlPullParser.START_DOCUMENT)
			{
				System.out.println("Start document");
			}
			else if(event_Type==XmlPullParser.END_DOCUMENT)
			{
				System.out.println("End document");
			}
			else  if(event_Type==XmlPullParser.START_TAG)
			{
				if(xml.getName().equals("option"))
				{
					try
					{
						// A NullPointerException here skips only this option; the walk goes on
						// with the next one.
						SelectOption s=new SelectOption(xml);
						addSelectOption(s);
						insert(s.var,s.field,s.label,s.father);
					}catch (NullPointerException e) {
					}
				}
			}
			else if(event_Type==XmlPullParser.END_TAG)
			{
				if(xml.getName().equals("add"))
				{
					return;
				}
			}
			else if (event_Type==XmlPullParser.TEXT)
			{
				System.out.println(xml.getText());
			}
			event_Type=xml.next();
			}
		}
		/**
		 * Walks an update section like the add walk and stops at the end tag update. The row is
		 * updated by var even when the option is not in the list.
		 */
		private void updateSelectOption(XmlPullParser xml) throws XmlPullParserException,IOException
		{
			int event_Type=xml.getEventType();
		while(event_Type!=XmlPullParser.END_DOCUMENT)
		{
			if(event_Type==XmlPullParser.START_DOCUMENT)
			{
				System.out.println("Start document");
			}
			else if(event_Type==XmlPullParser.END_DOCUMENT)
			{
				System.out.println("End document");
			}
			else  if(event_Type==XmlPullParser.START_TAG)
			{
				if(xml.getName().equals("option"))
				{
					try
					{
						SelectOption s=new SelectOption(xml);
						updateSelectOption(s);
						update(s);
					}catch (NullPointerException e) {
					}
				}
			}
			else if(event_Type==XmlPullParser.END_TAG)
			{
				if(xml.getName().equals("update"))
				{
					return;
				}
			}
			else if (event_Type==XmlPullParser.TEXT)
			{
				System.out.println(xml.getText());
			}
			event_Type=xml.next();
			}
		}
		/**
		 * Removes each listed option from the vector by var and field, and its row by var alone;
		 * stops at the end tag delete.
		 */
		private void deleteSelectOption(XmlPullParser xml) throws XmlPullParserException,IOException
		{
			int event_Type=xml.getEventType();
		while(event_Type!=XmlPullParser.END_DOCUMENT)
		{
			if(event_Type==XmlPullParser.START_DOCUMENT)
			{
				System.out.println("Start document");
			}
			else if(event_Type==XmlPullParser.END_DOCUMENT)
			{
				System.out.println("End document");
			}
			else  if(event_Type==XmlPullParser.START_TAG)
			{

				if(xml.getName().equals("option"))
				{
					try
					{
						SelectOption s=new SelectOption(xml);
						deleteSelectOption(s);
						delete(s.getID());
					}catch (NullPointerException e) {
					}
				}
			}
			else if(event_Type==XmlPullParser.END_TAG)
			{
				if(xml.getName().equals("delete"))
				{
					return;
				}
			}
			else if (event_Type==XmlPullParser.TEXT)
			{
				System.out.println(xml.getText());
			}
			event_Type=xml.next();
			}
		}
		private void addSelectOption(SelectOption t)
		{
			if(!options.contains(t))
				options.addElement(t);
		}
		/**
		 * Removes and reinserts at the same index, so the entry keeps its place in the list order.
		 */
		private void updateSelectOption(SelectOption t)
		{
			if(options.contains(t))
			{
				int i=options.indexOf(t);
				options.removeElementAt(i);
			options.insertElementAt(t, i);
			}
		}
		private void deleteSelectOption(SelectOption t)
		{
			if(options.contains(t))
				options.removeElement(t);
		}

		@Override
		public String getHint() {
			return Config.getInstance().getString(R.string.STR_UPDATING_OPIONS);
		}

		/**
		 * Resolves each selected option, by its var, to the option of the given field; unmatched
		 * entries are skipped, so the result is never null but may be empty.
		 */
		public static Vector<SelectOption> getSOption(
				Vector<SelectOption> selected, String field) {
			Vector<SelectOption>v=new Vector<SelectOption>();
			for( int i=0;i<selected.size();i++)
			{
				SelectOption so=getSO(field,selected.elementAt(i).toString());
				if(so!=null)
				{
					v.addElement(so);
				}
			}
			return v;
		}


		/**
		 * After this, the next getInstance reloads from the table and queues another download.
		 */
		public static void release(){
			options = null;
		}

		/**
		 * Identity is var plus field; label and father are ignored. Vector contains, indexOf and
		 * removeElement rely on this.
		 */
		@Override
		public boolean equals(Object ob) {
			return (ob instanceof SelectOption)? ((SelectOption)ob).var.equals(var)&& ((SelectOption)ob).field.equals(field) :false;
		}

		@Override
		public int hashCode() {
			// Sum of the var and field hashes, so options equal under equals hash alike.
			return var.hashCode()+field.hashCode();
		}

	    private static final String DATABASE_TABLE = "searchoption";
		public static final String KEY_VAR="var";
		public static final String KEY_FIELD="field";
		public static final String KEY_LABEL="label";
	    public static final String KEY_FAR="far";

		 /**
		  * var alone is the primary key, while the list tells options apart by var and field.
		  * Because label is not null and insert omits a null label, such a row is refused and
		  * insert returns -1.
		  */
		 private static final String DATABASE_CREATE =
			         "create table IF NOT EXISTS "+DATABASE_TABLE+" ( "
			         +KEY_VAR+" VARCHAR(30) not null primary key, "
			         +KEY_FIELD+" VARCHAR(30) not null, "
			         +KEY_LABEL+" NVARCHAR(50) not null, "
			         +KEY_FAR+" VARCHAR(30));";

		    public void close(){

				DBInstance.getInstance().close();
			}

			public Cursor getAllTitles() {
				return DBInstance.getInstance().getDB().query(DATABASE_TABLE, new String[] {
						KEY_VAR,
						KEY_FIELD,
						KEY_LABEL,
						KEY_FAR}, null, null, null,
						null, null);
			}

			/**
			 * Creating the table if absent lets every path that calls open query or write it right
			 * away.
			 */
			public void open() throws SQLException {

				DBInstance.getInstance().open();
				DBInstance.getInstance().getDB().execSQL(DATABASE_CREATE);
			}

			public long insert(String var, String field, String label, String far) {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_VAR, var);
				initialValues.put(KEY_FIELD, field);
				if(label!=null)
				{
					initialValues.put(KEY_LABEL, label);
				}
				initialValues.put(KEY_FAR, far);
				return DBInstance.getInstance().getDB().insert(DATABASE_TABLE, null, initialValues);
			}

			/**
			 * field is written only when father is non-null, otherwise the stored field is kept.
			 * far and label are always written, so a null father clears the column.
			 */
			public boolean update(SelectOption so) {
				ContentValues args = new ContentValues();
				args.put(KEY_VAR, so.getID());
				if(so.getFather()!=null)
				{
					args.put(KEY_FIELD, so.getField());
				}
				args.put(KEY_FAR, so.getFather());
				args.put(KEY_LABEL, so.getLabel());
				// True when at least one row with this var changed.
				return DBInstance.getInstance().getDB().update(DATABASE_TABLE, args, KEY_VAR + "=?", new String[] {String.valueOf(so.getID())}) > 0;
			}

			public boolean delete(String  var) {
				return DBInstance.getInstance().getDB().delete(DATABASE_TABLE, KEY_VAR + "=?", new String[] {String.valueOf(var)}) > 0;
			}

			/**
			 * Opens the database, records the ver attribute of the root element, and hands each
			 * add, delete or update section to its walker. IOException and XmlPullParserException
			 * are swallowed. If one occurs, changes already made stay and the root end is never
			 * reached, so the database is not closed and the version is not stored.
			 */
			@Override
			public void parser(XmlPullParser xml) throws XmlPullParserException,IOException {
				if(xml==null)return;
				try
				{
					open();
					int event_Type=xml.getEventType();
					int localVer=0;
					while(event_Type!=XmlPullParser.END_DOCUMENT)
					{
						if(event_Type==XmlPullParser.START_DOCUMENT)
						{
							System.out.println("Start document");
						}
						else if(event_Type==XmlPullParser.END_DOCUMENT)
						{
							System.out.println("End document");
						}
						else  if(event_Type==XmlPullParser.START_TAG)
						{
							if(xml.getName().equals(rootElement))
							{
								int size=xml.getAttributeCount();
					    		for(int i=0;i<size;i++)
					    		{
					    			if(xml.getAttributeName(i).equals("ver"))
					    			{
					    				localVer=Integer.parseInt(xml.getAttributeValue(i));
					    			}
					    		}
							}
							else if(xml.getName().equals("add"))
							{
								addSelectOption(xml);
							}
							else if(xml.getName().equals("delete"))
							{
								deleteSelectOption(xml);
							}
							else if(xml.getName().equals("update"))
							{
								updateSelectOption(xml);
							}
						}
						else if(event_Type==XmlPullParser.END_TAG)
						{
							if(xml.getName().equals(rootElement))
							{
								close();
								// Only a newer version is kept. With ver 3, a reply ver='5' stores
								// 5 and sets ver to 5, while ver='3' leaves both unchanged.
								if(localVer>ver)
								{
									VerDBAdapter verdb=new VerDBAdapter();
									verdb.open();
									verdb.updateTitle(SelectOption.DATABASE_TABLE, localVer);
									verdb.close();
									SelectOption.ver=localVer;
								}
								return;
							}
							System.out.println(xml.getName());
						}
						else if (event_Type==XmlPullParser.TEXT)
						{
							System.out.println(xml.getText());
						}
						event_Type=xml.next();
						}
					}catch (IOException e) {
					}catch (XmlPullParserException e) {
					}
			}

	}
