/*
 * Stores the user's favorite shops in a SQLite table keyed by shop id and in a shared Vector that
 * getInstance loads once. add and remove update the cache and the table, and post an add or del
 * request for the shop id to a market's Favorites endpoint. downLoad sends every favorite's id in
 * one promotion request. The reply comes back through parser to setRss, which attaches each RSS
 * item to the favorite whose id equals the item's author.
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
import com.qualenor.data.database.market.MarketData;
import com.qualenor.data.database.market.Shop;
import com.qualenor.data.rss.Rss;
import com.qualenor.data.rss.RssItem;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpSession;
import com.qualenor.utils.Method;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FavoriteShop extends Shop implements DownLoader,XMLParser,DBAdapter{
	
	private static final long serialVersionUID = 5862677277547351685L;

	private static final String DATABASE_TABLE = "favorite_shop";
	
	private static String KEY_NAME = "name";
	private static String KEY_ID = "id";
	private static String KEY_DISTYPE = "distype";
	private static String KEY_FAR = "far";
	private static String KEY_OTHER = "other";
	/**
	 * id is the primary key, so a shop can be stored only once; far may be NULL.
	 */
	private static String DATABASE_CREATE =  "create table IF NOT EXISTS "+
	DATABASE_TABLE + " ( "+KEY_ID+" VARCHAR(30) not null primary key, "+KEY_NAME+" NVARCHAR(50) not null, "+KEY_DISTYPE+" VARCHAR(20) not null, "+KEY_FAR+" VARCHAR(30), "+KEY_OTHER+" NVARCHAR(500));";

	/**
	 * Shared cache that add, remove, contains, setRss and downLoad dereference, so getInstance
	 * must run before any of them.
	 */
	private static Vector<FavoriteShop> favorites = null;

	public FavoriteShop(String id,String shopName, String distype,
			String far, Vector<String[]> v) {
		super(id,shopName, distype, far, v);
	}

	/**
	 * Placeholder shop that gettingInit uses as its database handle and queues for download.
	 */
	public FavoriteShop() {
		super("a");
	}
	
	/**
	 * Copies a shop as a favorite, carrying over its promotion. A plain Shop gets the current
	 * market name appended, so Cafe in market Central becomes Cafe(Central). A FavoriteShop keeps
	 * its name, so copying one does not append the market twice.
	 */
	public FavoriteShop(Shop shop) {
		this(shop.getId(), !(shop instanceof FavoriteShop) ? shop.getName() + '(' + MarketData.getInstance().getMarketName() + ')' : shop.getName() , shop.getDisType(), shop.getFar(), shop.getv() );
		setPro(shop.getPro());
	}

	public FavoriteShop(Cursor c) {
		super(c);
	}
	
public static Vector<FavoriteShop> getInstance() {
		
		if( favorites == null)
			favorites=gettingInit();
		return favorites;
	}

	/**
	 * Loads every row into a new Vector, skipping rows that throw NullPointerException, then
	 * queues the handle for download. The database stays open.
	 */
	public static Vector<FavoriteShop> gettingInit(){
		Vector<FavoriteShop> v=new Vector<FavoriteShop>();
		FavoriteShop fs=new FavoriteShop();
		fs.open();
		Cursor c=fs.getAllTitles();
		if (c.getCount()>0){
			c.moveToFirst();
		while(!c.isAfterLast()) {
			try{
			v.add(new FavoriteShop(c));
				}
			catch( NullPointerException e){}
			c.moveToNext();
		}
		}
		c.close();
		ConnectQueue.getInstance().addDL(fs);
		return v;
	}
	
	@Override
	public void downLoad() {
		// With no favorites, no request is sent at all.
		if( favorites.isEmpty() ){
			return;
		}
		
		// Lists each favorite's id as an item sid; this object receives the response, and its
		// parser passes it to setRss.
		StringBuffer sb = new StringBuffer();
		
		sb.append("<promotion userid='"+Config.getInstance().getProperty(Config.USERID)+"' lan='"+Method.isLegalString(Config.getInstance().getProperty(Config.LAN))+"'>");
		for( int i = 0; i < favorites.size(); i++)
		{
			sb.append("<item sid='" + favorites.elementAt(i).getId() + "'/>");
		}
		sb.append("</promotion>");
		try {
			HttpSession.communicateSeverData(this,"http://favorite.shopguide.example",sb.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public String getHint(){
		return Config.getInstance().getString(R.string.STR_QUERY_FAVORITES);
	
	}
	
	/**
	 * Ignores anything that is not a Shop. Otherwise it converts the shop, appends it to the cache
	 * and stores it, then sends an add request for the shop's id to the current market's Favorites
	 * endpoint.
	 */
	public static void add(Object ob){
		
		if( ob instanceof Shop ){
			FavoriteShop fs = new FavoriteShop((Shop)ob);
			favorites.addElement(fs);
			fs.open();
			insertShop(fs);
			fs.close();
			
			StringBuffer sb = new StringBuffer();
			sb.append("<favorite userid='"+Config.getInstance().getProperty(Config.USERID));
			sb.append("' dev='"+Config.getInstance().getProperty(Config.DEVICENUMBER));
			sb.append("' action='add'>"+((Shop)ob).getId()+"</favorite>");	
			new editFavorite(sb.toString(),MarketData.getInstance().getHttpAdd()+"/interface/"+"Favorites.aspx");
		}
	}
	
	/**
	 * removeElement finds the entry through equals on the given object. The row is deleted by id,
	 * and the del request goes to the market endpoint derived from the id prefix.
	 */
	public static void remove(Object ob){
		
		if( ob instanceof Shop ){
			favorites.removeElement(ob);
			FavoriteShop fs = new FavoriteShop((Shop)ob);
			fs.open();
			fs.deleteShop(fs.getId());
			fs.close();
			
			StringBuffer sb = new StringBuffer();
			sb.append("<favorite userid='"+Config.getInstance().getProperty(Config.USERID));
			sb.append("' dev='"+Config.getInstance().getProperty(Config.DEVICENUMBER));
			sb.append("' action='del'>"+((Shop)ob).getId()+"</favorite>");	
			new editFavorite(sb.toString(),fs.getHttpAdd()+"/interface/"+"Favorites.aspx");
		}
	}

	/**
	 * A parse failure leaves favorites unchanged. Each RSS item is matched by building a Shop from
	 * its author, so indexOf depends on Shop.equals, and unmatched items are dropped.
	 */
	public static void setRss( XmlPullParser parser)
	{
		Rss rss = null;
		
		try{
			rss = new Rss(parser);
		}catch( NullPointerException e){
			return;
		}catch( XmlPullParserException ex){
			ex.printStackTrace();
			return;
		}catch( IOException ioe){
			ioe.printStackTrace();
			return;
		}
		
		Vector<RssItem> v = rss.getChannel().getItem();
		
		for( int i = 0; i < v.size(); i++)
		{
			int index = favorites.indexOf(new Shop(v.elementAt(i).getAuthor()));
			if( index != -1 )
			{
				favorites.elementAt(index).setPro(v.elementAt(i));
			}
		}
	}
	
	/**
	 * The market key is the id before the first underscore, lowercased, so ABC_12 gives abc. An id
	 * without an underscore makes substring throw, and an unknown market returns null.
	 */
	public String getHttpAdd(){
		String market = getId().substring(0, getId().indexOf('_')).toLowerCase();

		int index = MarketLabel.getInstance().indexOf(new MarketLabel(market));
		
		if (index == -1)
			return null;
		else
			return MarketLabel.getInstance().elementAt(index).getHttp();
	}

	@Override
	public void parser(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		if( parser!= null)
		setRss(parser);	
	}
	
	public void close() {
    	DBInstance.getInstance().close();
    }

	public Cursor getAllTitles() {
    	return DBInstance.getInstance().getDB().query(DATABASE_TABLE, new String[] {
			KEY_ID, KEY_NAME, KEY_DISTYPE,
			KEY_FAR, KEY_OTHER}, null, null, null, null, null);
    }

	@Override
	public void open() throws SQLException {
		DBInstance.getInstance().open();
		DBInstance.getInstance().getDB().execSQL(DATABASE_CREATE);
	}
	
	/**
	 * A null far is stored as SQL NULL; a duplicate id makes insert return -1.
	 */
	public static long insertShop(FavoriteShop shop) {
	        ContentValues initialValues = new ContentValues();
	        initialValues.put(KEY_ID, shop.getId());
	        initialValues.put(KEY_NAME, shop.getName());
	        initialValues.put(KEY_DISTYPE,shop.getDisType());
	        if( shop.getFar() != null)
	        	initialValues.put(KEY_FAR,shop.getFar());
	        else
	        	initialValues.putNull(KEY_FAR);
	        initialValues.put(KEY_OTHER,shop.getOther());
	        return DBInstance.getInstance().getDB().insert(DATABASE_TABLE, null, initialValues);
	    }

	 private boolean deleteShop(String id) {

	        return DBInstance.getInstance().getDB().delete(DATABASE_TABLE, KEY_ID + "=?", new String[] { String.valueOf(id) }) > 0;
	    }
	 
	 /**
	  * Linear scan by id that stops at the first match.
	  */
	 public static boolean contains(String id)
	 {
		 boolean b = false;
		 for( int i = 0; i < favorites.size(); i++ )
		 {
			 if( favorites.get(i).getId().equals(id) )
			 {
				 b = true;
				 break;
			 }
		 }

		 return b;
	 }

	 /**
	  * Clears the cache so the next getInstance reloads from the database.
	  */
	 public static void release(){
		 favorites = null;
	 }

}
