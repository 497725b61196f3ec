/*
 * Describes markets used for navigation, stored in a SQLite table named homepage and kept in the
 * shared static list Markets. getInstance builds that list from the table on first use through
 * gettingInit, which also queues a MarketLabel on ConnectQueue. Its downLoad sends a version
 * request through HttpSession, then queues a second download that attaches promotion RSS items to
 * listed markets. parser reads a homepage document whose add, delete and update blocks change both
 * the in-memory list and the table, and it stores the root version. setMapVer and setShopVer
 * record per-market cache versions, and getSelect filters the shared list. equals, hashCode and
 * toString all rely only on id.
 */
package com.qualenor.data.intoritem;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.DBInstance;
import com.qualenor.data.XMLParser;
import com.qualenor.data.database.DBAdapter;
import com.qualenor.data.database.VerDBAdapter;
import com.qualenor.data.database.market.ReviewMarkets;
import com.qualenor.data.object.CacheImagePool;
import com.qualenor.data.rss.Rss;
import com.qualenor.data.rss.RssItem;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpSession;
import com.qualenor.utils.Method;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 用以导航的商场名称对象
 */
public class MarketLabel implements DownLoader, DBAdapter,XMLParser, Serializable{
	private static final long serialVersionUID = 5908924578434476363L;

	/**
	 * 对象主键id
	 */
	private String id;
	/**
	 * 对象名称
	 */
	private String name;
	/**
	 * 对象的http服务器地址
	 */
	private String httpAddr;
	/**
	 * 商家信息版本
	 */
	private int shopv;
	/**
	 * 商家信息更新时间
	 */
	private long shopl;
	/**
	 * 商家地图版本信息
	 */
	private int mapv;
	/**
	 * 商家地图的更新时间
	 */
	private long mapl;
	
	/**
	 * 对象根标签
	 */
	private final static String rootElement = "homepage";
	/**
	 * 数据库表所占实际资源版本
	 */
	public static int ver = 0;//数据库显示版本
	/**
	 * 远程服务器ip或域名地址
	 */
	public static final String URL = "http://placelist.mapvendor.example";
	/**
	 * 可获得的商场列表集
	 */
	public static Vector<MarketLabel> Markets;
	/**
	 * 关于对象的额外属性
	 */
	private Hashtable<String, String> attributes;

	
	/**
	 * 这一部分为数据库操作涉及到的常量
	 */
	public static final String KEY_ID = "id";
	/**
	 * These column names are shared by the cursor constructor, getAllTitles, insert and both
	 * update methods, so renaming one changes the table schema for all of them.
	 */
	public static final String KEY_MAPVERSION="mapver";
	public static final String KEY_MAPLAST="maplast";
	public static final String KEY_SHOPVERSION="shopver";
	public static final String KEY_SHOPLAST="shoplast";
    public static final String KEY_ADDR = "addr";
    public static final String KEY_NAME = "name";
    public static final String KEY_OTHER = "other";
    private static final String DATABASE_TABLE = "homepage";
    /**
     * The IF NOT EXISTS clause lets open run this statement on every call. The other column holds
     * the attribute Hashtable as produced by Method.getHashtableSerilize.
     */
    private static final String DATABASE_CREATE =
        "create table IF NOT EXISTS homepage" + " ( " +
        KEY_ID+" VARCHAR(30) not null primary key, "+
        KEY_NAME+" NVARCHAR(50) not null, "+
        KEY_ADDR+" VARCHAR(1000) not null, "+
        KEY_OTHER+" VARCHAR(1000) not null, "+
        KEY_MAPVERSION+" integer not null, "+
        KEY_MAPLAST+" BIGINT not null, "+
        KEY_SHOPVERSION+" integer not null, "+
        KEY_SHOPLAST+" BIGINT not null"+");";
    
    /**
     * 缓存图片池
     */
    private static CacheImagePool imageCache;
    
	/**
	 * 构造对象
	 */
	public MarketLabel(){
		
	}
	/**
	 * 构建对象
	 * @param id 商场id
	 */
	public MarketLabel(String id){
		this.id = id;
	}
	/**
	 * 从数据库内获取对象信息
	 * @param cursor 数据库指针
	 */
    public MarketLabel(Cursor cursor){
    	// Columns are matched by name, so the query's column order does not matter. A column that
    	// is absent leaves its field at null or 0, and attributes stays an empty table when the
    	// other column is null.
    	attributes = new Hashtable<String,String>();
        for (int i=0;i<cursor.getColumnCount();i++){
        	if (cursor.getColumnName(i).equals(KEY_ID)){
        		this.id = cursor.getString(i);
        	}else if (cursor.getColumnName(i).equals(KEY_NAME)){
        		this.name = cursor.getString(i);
        	}else if (cursor.getColumnName(i).equals(KEY_ADDR)){
        		this.httpAddr = cursor.getString(i);
        	}else if (cursor.getColumnName(i).equals(KEY_MAPVERSION)){
        		this.mapv = cursor.getInt(i);
        	}else if (cursor.getColumnName(i).equals(KEY_MAPLAST)){
        		this.mapl = cursor.getLong(i);
        	}else if (cursor.getColumnName(i).equals(KEY_SHOPVERSION)){
        		this.shopv=cursor.getInt(i);
        	}else if (cursor.getColumnName(i).equals(KEY_SHOPLAST)){
        		this.shopl = cursor.getLong(i);
        	}else if (cursor.getColumnName(i).equals(KEY_OTHER)){
        		String temp = cursor.getString(i);
        		if (temp!=null){
	        		this.attributes = Method.getHashtable(cursor.getString(i));
        		}        		
        	}
        }
    }
	
	/**
	 * 根据xml进行对象构建
	 * @param parser xml解析器
	 * @throws XmlPullParserException 不完美的xml
	 * @throws IOException 网络I/O错误
	 */
	public MarketLabel(XmlPullParser parser) throws XmlPullParserException, IOException{
		// Starts at the parser's current event, usually the market START_TAG, and stops on the
		// market END_TAG, leaving the parser there for the caller's next(). id, name and addr are
		// read from the attributes of any start tag inside. Child text is stored by tag name:
		// <market id='7' name='A' addr='h'><city>X</city></market> gives id 7 and attributes
		// {city=X}.
		attributes = new Hashtable<String,String>();
		int event = parser.getEventType();
		String tagName = null;
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				System.out.println("Start document");
				break;
			case XmlPullParser.END_DOCUMENT:
				System.out.println("End document");
				break;
			case XmlPullParser.START_TAG:
				//获取所有的属性
				for (int i=0;i<parser.getAttributeCount();i++){
					if (parser.getAttributeName(i).equals(KEY_ID)){
						this.id = parser.getAttributeValue(i);
					}else if (parser.getAttributeName(i).equals(KEY_NAME)){
						this.name = parser.getAttributeValue(i);
					}else if (parser.getAttributeName(i).equals(KEY_ADDR)){
						this.httpAddr = parser.getAttributeValue(i);
					}
				}
				tagName = parser.getName();
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("market")){
					return;
				}
				// Clearing the tag name stops the whitespace that follows a child's end tag from
				// overwriting that child's text.
				tagName = null;
				break;
			case XmlPullParser.TEXT:
				// Child element text is stored under the element's name. Text outside a child
				// element, such as the whitespace between children, is skipped.
				if (tagName != null && !tagName.equals("market")){
					attributes.put(tagName, parser.getText());
				}
				break;
			}
			event = parser.next();
		}
	}
	/**
	 * 获取商场列表
	 * @return 商场列表
	 */
	public static Vector<MarketLabel> getInstance(){
		// The first call builds the list from the database. Later calls return the same Vector
		// until release sets it back to null.
		if (Markets==null){
			Markets = gettingInit();
		}
		return Markets;
	}
	
	/**
	 * 从已有的商场列表中取出指定id的商场
	 * @param id 商场id
	 * @return 商场对象
	 */
	public static MarketLabel getMarketLabel(String id){
		// Matches on toString, which returns the id, and scans linearly; null is returned when no
		// market has that id.
		for (int i=0;i<getInstance().size();i++){
			if (getInstance().elementAt(i).toString().equals(id)){
				return getInstance().elementAt(i);
			}
		}
		return null;
	}
	/**
	 * 最初获取商场列表的方法，并排队更新
	 * @return 商场列表
	 */
	public static Vector<MarketLabel> gettingInit(){
		Vector<MarketLabel> v = new Vector<MarketLabel>();
		MarketLabel ml = new MarketLabel();
		// Opens the shared database and creates the table if needed before the query, so
		// getAllTitles never runs against a missing table.
		ml.open();
		Cursor cur = ml.getAllTitles();
        if(cur.getCount() > 0){
            cur.moveToFirst();
            while(cur.isAfterLast() == false){
            	try{
	                // A row whose construction throws NullPointerException is skipped, and the
	                // loop still advances the cursor.
	                v.add(new MarketLabel(cur));
            	}catch(NullPointerException e){
            		
            	}
                    cur.moveToNext();
            }
        }
        cur.close();
        // The list is built only while Markets is null, so each build queues exactly one refresh
        // of this object through downLoad.
        ConnectQueue.getInstance().addDL(ml);
		return v;
	}
	
	public void downLoad(){
		try {
			// The request body carries the shown version and language, UTF-8 encoded; with ver 3
			// and language en it reads <homepage ver='3' lan='en'/>.
			HttpSession.communicateSeverData(new MarketLabel(), URL, ("<homepage ver='"+ver+"' lan='"+Method.isLegalString(Config.getInstance().getProperty(Config.LAN))+"'/>").getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			// The return here still runs the finally block, so the promotion download is queued
			// even when encoding fails.
			return;
		} finally{
			// Fetches the promotion feed for the configured language, parses it with Rss, and sets
			// each item on the listed market whose id equals the item's author.
			ConnectQueue.getInstance().addDL(new DownLoader(){
				public void downLoad(){
					byte[] b = HttpSession.getByteArray("http://www.mapvendor.example/promotions/market-"+Method.isLegalString(Config.getInstance().getProperty(Config.LAN))+".xml");
					ByteArrayInputStream bais = null;  
					try {  
						bais = new ByteArrayInputStream(b);  		    	   
						XmlPullParser parser = null;
						try {
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
							parser = factory.newPullParser();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						}
						try {
							parser.setInput(bais, "utf-8");
							parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);   
							Rss rss;
							try{
								rss = new Rss(parser);
							}catch(NullPointerException e){
								// If the feed cannot be built into an Rss, promotions are left
								// unchanged, and the outer finally still closes the stream.
								return;
							}
							Vector<RssItem> items = rss.getChannel().getItem();
							for (int i=0;i<items.size();i++){
								// The probe is built from the author string alone, since indexOf
								// uses equals and that compares only ids.
								int index = getInstance().indexOf((new MarketLabel(items.elementAt(i).getAuthor())));
								if (index!=-1){
									getInstance().elementAt(index).setPro(items.elementAt(i));
								}
							}
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace(); 
						}  
					} finally{
						try {	    		  
					        if (bais != null) bais.close();
					         System.gc();
					   } catch (Exception e) {
					        e.printStackTrace();
					   }
					}
				}
				public String getHint() {
					return Config.getInstance().getString(R.string.STR_UPDATING_PROMOTION);
				}
				
			});
		}
	}
	
	/**
	 * 删除商场的操作
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void deleteMarkets(XmlPullParser parser) throws XmlPullParserException, IOException{
		// Runs from the delete start tag to its matching end tag. Each market child is removed
		// from the list and from reviews, then its rows and tables are dropped. A market that
		// throws NullPointerException is skipped.
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch(event){
			case XmlPullParser.START_DOCUMENT:
				System.out.println("Start document");
				break;
			case XmlPullParser.END_DOCUMENT:
				System.out.println("End document");
				break;
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("market")){
					try{
						MarketLabel market =  new MarketLabel(parser);
						deleteMarketLabel(market);
						delete(market.getID());
					}catch(NullPointerException e){
						
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("delete")){
					return;//跳出循环
				}
				break;
			case XmlPullParser.TEXT:
				System.out.println(parser.getText());
				break;
			}
			event = parser.next();
		}
	}
	
	/**
	 * 更新商场列表操作
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void updateMarkets(XmlPullParser parser) throws XmlPullParserException, IOException{
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch(event){
			case XmlPullParser.START_DOCUMENT:
				System.out.println("Start document");
				break;
			case XmlPullParser.END_DOCUMENT:
				System.out.println("End document");
				break;
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("market")){
					try{
						MarketLabel market =  new MarketLabel(parser);
						// The list entry is replaced first, and then only the id, name, addr and
						// other columns are rewritten. The stored map and shop versions and times
						// stay as they were.
						updateMarketLabel(market);
						update(market);
					}catch(NullPointerException e){
						
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("update")){
					return;//跳出循环
				}
				break;
			case XmlPullParser.TEXT:
				System.out.println(parser.getText());
				break;
			}
			event = parser.next();
		}
	}
	/**
	 * 添加商场列表的操作 
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void addMarkets(XmlPullParser parser) throws XmlPullParserException, IOException{
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch(event){
			case XmlPullParser.START_DOCUMENT:
				System.out.println("Start document");
				break;
			case XmlPullParser.END_DOCUMENT:
				System.out.println("End document");
				break;
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("market")){
					// The new market is appended to the list when its id is not already present.
					// The row is inserted with versions 0 and current timestamps.
					MarketLabel market =  new MarketLabel(parser);
					addMarketLabel(market);
					insert(market.id,market.name,market.httpAddr,market.attributes);
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("add")){
					return;//跳出循环
				}
				break;
			case XmlPullParser.TEXT:
				System.out.println(parser.getText());
				break;
			}
			event = parser.next();
		}
	}
	
	/**
	 * 获得对象id
	 * @return
	 */
	public String getID(){
		return id;
	}
	
	/**
	 * 获得对象名称
	 * @return
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * 获得服务器前缀
	 * @return
	 */
	public String getHttp(){
		return httpAddr;
	}
	
	/**
	 * 返回商家地理位置上一更新时间
	 * @return 商家地理位置上一更新时间
	 */
	public long getMapLastTime(){
		return mapl;
	}
	
	/**
	 * 返回商家基本信息上一更新时间
	 * @return	商家基本信息上一更新时间
	 */
	public long getShopLastTime(){
		return shopl;
	}
	
	/**
	 * 获取当前地图版本
	 * @return 当前地图版本
	 */
	public int getMapVer(){
		return mapv;
	}
	
	/**
	 * 获取当前商家版本
	 * @return 当前商家版本
	 */
	public int getShopVer(){
		return shopv;
	}
	
	/**
	 * 根据对应查询，查看该商场是否符合条件
	 * @param field 查询字段
	 * @param value 查询条件
	 * @return 根据条件筛查后的结果
	 */
	public boolean fixToCondition(String field,String value){
		// Matches by exact string: with attributes {type=mall}, ("type","mall") is true, while
		// ("type","outlet") and any missing key are false.
		Object temp = attributes.get(field);
		if (temp == null){
			return false;
		}else if (temp.toString().equals(value)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 向商场列表内添加商场
	 * @param t
	 */
	private void addMarketLabel(MarketLabel t){
		// Markets must already be built. The contains check, which uses equals by id, keeps ids
		// unique within the list.
		if (!Markets.contains(t)){
			Markets.addElement(t);
		}
	}
	
	/**
	 * 修改更新商场
	 * @param t
	 */
	private void updateMarketLabel(MarketLabel t){
		if (Markets.contains(t)){
			// The replacement is put back at the same index, so list order is preserved. Only mapv
			// and shopv are copied from the old entry, so cached() keeps the same answer for this
			// market.
			int index = Markets.indexOf(t);
			MarketLabel m = Markets.get(index);
			Markets.removeElementAt(index);
			t.shopv = m.shopv;
			t.mapv = m.mapv;
			Markets.insertElementAt(t, index);
		}
	}
	
	/**
	 * 删除商场
	 * @param t
	 */
	private void deleteMarketLabel(MarketLabel t){
		if (Markets.contains(t)){
    		Markets.removeElement(t);
    		// Reviews for the market are removed only when it was in the list.
    		ReviewMarkets.getInstance().deleteReview(t);
    	}
	}
	
	/**
	 * getMarketLabel depends on this returning the id.
	 */
	public String toString(){
		return id;
	}
	
	public String getRightString(){
		return Config.getInstance().getString(R.string.STR_ENTEN);
	}
	
	public String getHint() {
		return Config.getInstance().getString(R.string.STR_UPDATING_INTRO);
	}
	
	/**
	 * Equality is by id alone, which matches hashCode and lets contains and indexOf find a market
	 * from a probe built with only an id.
	 */
	public boolean equals(Object o){
		if (o instanceof MarketLabel){
			return ((MarketLabel)o).id.equals(id);
		}else{
			return false;
		}
	}
	
	public int hashCode(){
		return id.hashCode();
	}
	
	/**
	 * 推荐对象
	 */
	private RssItem pro;
	/**
	 * 设置推荐对象
	 * @param p 推荐对象
	 */
	public void setPro(RssItem p){
		pro = p;
	}
	/**
	 * 获取推荐对象
	 * @return 推荐对象
	 */
	public RssItem getPro(){
		return pro;
	}
	
	@Override
	public void close() {
		// Closes the shared DBInstance connection, not one owned by this object.
		DBInstance.getInstance().close();
	}

	@Override
	public Cursor getAllTitles() {
		// No selection or ordering is given, so rows come back in whatever order SQLite returns
		// them.
		return DBInstance.getInstance().getDB().query(DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME, KEY_ADDR,KEY_OTHER,KEY_MAPVERSION,KEY_MAPLAST,KEY_SHOPVERSION,KEY_SHOPLAST },
                null, null, null, null, null);
	}

	@Override
	public void open() throws SQLException {
		DBInstance.getInstance().open();
		DBInstance.getInstance().getDB().execSQL(DATABASE_CREATE);
	}
    
	@Override
	public void parser(XmlPullParser parser) throws XmlPullParserException,
			IOException {
        // A null parser does nothing. The root tag's ver attribute is remembered, and each add,
        // delete or update block is handed to its method, which consumes events up to its own end
        // tag.
        if (parser != null){  
            try {
            	open();
        		int event = parser.getEventType();
            	int localVer = 0;
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch(event){    
                    case XmlPullParser.START_DOCUMENT:   
                    	break;  
	                case XmlPullParser.END_DOCUMENT: 
	                	break;  
	                case XmlPullParser.START_TAG:
	                	if (parser.getName().equals(rootElement)){
	                		int size = parser.getAttributeCount();
	                		for (int i=0;i<size;i++){
	                			if (parser.getAttributeName(i).equals("ver")){
	                				// A non-numeric ver throws NumberFormatException out of this
	                				// method, because only IOException and XmlPullParserException
	                				// are caught.
	                				localVer = Integer.parseInt(parser.getAttributeValue(i));
	                			}
	                		}
	                	}else if (parser.getName().equals("add")){
	                		addMarkets(parser);
	                	}else if (parser.getName().equals("delete")){
	                		deleteMarkets(parser);
	                	}else if (parser.getName().equals("update")){
	                		updateMarkets(parser);
	                	}
	                	break;
	                case XmlPullParser.END_TAG:
	                	if (parser.getName().equals(rootElement)){
	                		// The stored version only moves forward: with ver 2, a reply marked 5
	                		// records 5 in VerDBAdapter and the static field, while a reply marked
	                		// 2 changes nothing.
	                		if (localVer>ver){
	                			new VerDBAdapter().updateTitle("homepage", localVer);
	                			ver = localVer;
	                		}
	                		close();
	                		return;
	                	}
	                	break;	      		  
	                case XmlPullParser.TEXT:
	                	break;  
                    }  
                    event = parser.next();  
                } 
            } catch (IOException e)  
            {  
                e.printStackTrace();  
            } catch (XmlPullParserException e)  
            {   
               e.printStackTrace();  
            }  
        }
        
	}
	public long insert(String id,String name,String addr,Hashtable<String,String> attributes){
	    ContentValues initialValues = new ContentValues();
	    initialValues.put(KEY_ID, id);
	    initialValues.put(KEY_NAME, name);
	    initialValues.put(KEY_ADDR, addr);
	    initialValues.put(KEY_OTHER, Method.getHashtableSerilize(attributes));
	    // New rows start at version 0, so cached() is false until both setMapVer and setShopVer
	    // store nonzero values.
	    initialValues.put(KEY_MAPVERSION, 0);
	    initialValues.put(KEY_MAPLAST, System.currentTimeMillis());
	    initialValues.put(KEY_SHOPVERSION, 0);
	    initialValues.put(KEY_SHOPLAST, System.currentTimeMillis());
	    return DBInstance.getInstance().getDB().insert(DATABASE_TABLE, null, initialValues);
	}
	
	public boolean update(MarketLabel ml) {
		ContentValues args = new ContentValues();
		args.put(KEY_ID, ml.getID());
		args.put(KEY_NAME, ml.getName());
		args.put(KEY_ADDR, ml.getHttp());
		args.put(KEY_OTHER, Method.getHashtableSerilize(ml.attributes));
		// Matches by id with a bound argument and returns true only if at least one row changed.
		return DBInstance.getInstance().getDB().update(DATABASE_TABLE, args, KEY_ID + "=?", new String[]{ml.getID()}) > 0;
	}	
	
    public boolean delete(String rowId) {
        // Drops the per-market map and shop tables before deleting the row. The names are quoted
        // so any id forms a valid identifier: id a"b becomes "map_a""b".
        String DROP_TABLE = "DROP TABLE IF EXISTS "+quoteIdentifier("map_"+rowId);
        DBInstance.getInstance().getDB().execSQL(DROP_TABLE);
        DROP_TABLE = "DROP TABLE IF EXISTS "+quoteIdentifier("shop_"+rowId);
        DBInstance.getInstance().getDB().execSQL(DROP_TABLE);
        return DBInstance.getInstance().getDB().delete(DATABASE_TABLE, KEY_ID + "=?", new String[]{rowId}) > 0;
    }

    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public static void reset(){
        // Drops the whole market table; the next open recreates it empty.
        String DROP_TABLE = "DROP TABLE IF EXISTS "+DATABASE_TABLE;
        DBInstance.getInstance().getDB().execSQL(DROP_TABLE);
    }
	
    public boolean update(String [] cname,Object [] cvalue,String kname,String kvalue,SQLiteDatabase db){
    	// Each column name must have a value at the same position, otherwise nothing is written.
    	if (cname.length!=cvalue.length){
    		return false;
    	}
		ContentValues args = new ContentValues();
		for (int i=0;i<cname.length;i++){
			if (cvalue[i]!=null){
				// The value type is chosen by the suffix of its class name. A value of any other
				// type, such as byte[], is left out of the update, and null becomes SQL NULL.
				String classname = cvalue[i].getClass().getName();
				if (classname.endsWith("String")){
					args.put(cname[i], cvalue[i].toString());
				}else if (classname.endsWith("Boolean")){
					args.put(cname[i], ((Boolean)cvalue[i]).booleanValue());
				}else if (classname.endsWith("Integer")){
					args.put(cname[i], ((Integer)cvalue[i]).intValue());
				}else if (classname.endsWith("Long")){
					args.put(cname[i], ((Long)cvalue[i]).longValue());
				}else if (classname.endsWith("Short")){
					args.put(cname[i], ((Short)cvalue[i]).shortValue());
				}else if (classname.endsWith("Float")){
					args.put(cname[i], ((Float)cvalue[i]).floatValue());
				}else if (classname.endsWith("Double")){
					args.put(cname[i], ((Double)cvalue[i]).doubleValue());
				}
			}else{
				args.putNull(cname[i]);
			}
		}
		return db.update(DATABASE_TABLE, args, kname + "=?", new String[]{String.valueOf(kvalue)}) > 0;
	}

    /**
     * 更新当前商家版本号
     * @param ver
     * @param db
     */
    public void setShopVer(int ver,SQLiteDatabase db){
    	// The field and its timestamp are changed in memory before the row write, so both agree
    	// after a successful update.
    	this.shopv = ver;
    	this.shopl = System.currentTimeMillis();
    	update(new String[]{KEY_SHOPVERSION,KEY_SHOPLAST},new Object[]{new Integer(ver),new Long(shopl)},KEY_ID,id,db);
    }
    
    /**
     * 更新当前地图版本号
     * @param ver
     * @param db
     */
    public void setMapVer(int ver,SQLiteDatabase db){
    	this.mapv = ver;
    	this.mapl = System.currentTimeMillis();
    	update(new String[]{KEY_MAPVERSION,KEY_MAPLAST},new Object[]{new Integer(ver),new Long(mapl)},KEY_ID,id,db);
    }
    
	/**
	 * 获取缓存池的方法
	 * @return
	 */
	public static CacheImagePool getCacheImage() {
		if (imageCache == null){
			imageCache = new CacheImagePool();
		}
		return imageCache;
	}
    
    /**
     * This variant opens the shared database around the write and closes it afterwards. The
     * two-argument form expects an already open db.
     */
    public void setShopVer(int ver){
    	open();
    	setShopVer(ver,DBInstance.getInstance().getDB());
    	close();
    }
    
    public void setMapVer(int ver){
    	open();
    	setMapVer(ver,DBInstance.getInstance().getDB());
    	close();
    }
    
    public String getAtt(String att){
    	return attributes.get(att);
    }
    
    public boolean cached(){
    	// A market counts as cached only when both versions are nonzero; a map version of 4 with
    	// shop version 0 gives false.
    	if (mapv==0 || shopv==0){
    		return false;
    	}
    	return true;
    }
    
    /**
     * 返回与筛选信息符合条件的对象列表
     * @param keyword 	关键字
     * @param pro	推荐程度选项
     * @param so	类别选项
     * @return	与筛选信息符合条件的对象列表
     */
    public static ArrayList<MarketLabel> getSelect(String keyword,Vector<SelectOption> pro,Vector<Vector<SelectOption>> so)
    {
    	// Filtering starts from a copy of the shared list, so removals never change Markets
    	// itself.
    	ArrayList<MarketLabel> res = new ArrayList<MarketLabel>();
    	Vector<MarketLabel> ml = MarketLabel.getInstance();
    	for (int i=0;i<ml.size();i++){
    		res.add(ml.elementAt(i));
    	}
    	if (keyword!=null && keyword.trim().length()!=0)
    	{
    		for(int i=0;i<ml.size();i++)
    		{
    			if(ml.elementAt(i) instanceof MarketLabel)
    			{
    				// The keyword match is a case-insensitive substring test on trimmed text:
    				// keyword ' Plaza ' keeps a market named 'City plaza Mall'.
    				if (ml.elementAt(i).getName().trim().toLowerCase().indexOf(keyword.trim().toLowerCase()) ==-1 )
    				{
    					res.remove(ml.elementAt(i));
    				}
    			}
    		}
    		
    	}
    	if (pro!=null && !pro.isEmpty())
    	{
    		Vector<String> proTypes = new Vector<String>();
    		for (int i=0;i<pro.size();i++){
    			proTypes.add(pro.elementAt(i).getID());
    		}
    		// Iterating from the end lets removals happen without skipping the next element. A
    		// market without a promotion is always dropped when promotion types are selected.
    		for (int i=res.size()-1;i>=0;i--){
    			if (res.get(i).getPro()==null){
    				res.remove(i);
    				continue;
    			}
    			if (!proTypes.contains(res.get(i).getPro().getProtype())){
    				res.remove(i);
    			}
    		}
    	}
    	
    	if (so!=null && !so.isEmpty())
    	{
    		for (int i=0;i<res.size();i++)
    		{
    			if(res.get(i) instanceof MarketLabel)
    			{
		    		for (int j=0;j<so.size();j++)
		    		{
		    			Vector<SelectOption> ve = so.elementAt(j);
		    			for (int k=0;k<ve.size();k++)
		    			{
		    				SelectOption o = ve.elementAt(k);
		    				// Within one group the options are alternatives: a match breaks out
		    				// and the market is kept, and only failing the last option removes it.
		    				// With group [type=mall, type=outlet], an outlet fails k=0, matches
		    				// k=1 and stays. After a removal, i is decremented, and the i>=0 check
		    				// guards the remaining groups when i drops to -1.
		    				if (i>=0 && !res.get(i).fixToCondition(o.getField(), o.getID())){
		    					if (k!=ve.size()-1){
		    						continue;
		    					}
		    					res.remove(i);
	    						i--;
		    					break;
		    				}
		    				break;
		    			}
		    		}
    			}
    		}
    	}
    	return res;
    }
    
    public static void release(){
    	// The next getInstance call rebuilds the list from the database and queues another
    	// download.
    	Markets = null;
    }
    
    
}
