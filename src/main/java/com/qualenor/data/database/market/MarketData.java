/*
 * Keeps one market's shops, map blocks and shop types in memory and mirrors shops and maps into
 * two SQLite tables whose names end in the market id. getInstance(ml, hd) creates or replaces the
 * singleton, and continueDL opens the database, loads cached rows and queues the shop download;
 * after it, the map, promotion and outline downloads are queued. setShop and setMap walk an XML
 * change set and hand each add, delete or update section to a handler that edits both the vectors
 * and the tables and calls fleshHint to report "(processed/num)" progress to the handler hd. init
 * lets each map record itself in the floor table fm, and getMaps/loadFloor then build one floor's
 * layer-sorted maps and its shops.
 */
package com.qualenor.data.database.market;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Handler;
import android.os.Message;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.DBInstance;
import com.qualenor.data.OsMsg;
import com.qualenor.data.XMLParser;
import com.qualenor.data.database.DBAdapter;
import com.qualenor.data.intoritem.FavoriteShop;
import com.qualenor.data.intoritem.MarketLabel;
import com.qualenor.data.intoritem.Type;
import com.qualenor.data.object.CacheImagePool;
import com.qualenor.data.object.MapImageDL;
import com.qualenor.data.rss.Rss;
import com.qualenor.data.rss.RssItem;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DL;
import com.qualenor.http.HttpSession;
import com.qualenor.http.OnlineListener;
import com.qualenor.utils.Method;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MarketData implements OnlineListener,DBAdapter
{
	/**
	 * Holds the single instance; it is replaced whenever getInstance is given a different
	 * MarketLabel object.
	 */
	private static MarketData _instance = null;

	private static final String DATABASE_MAP_TABLE_BASE = "map_";

	/**
	 * "map_" plus the market id, for example "map_12" for id "12", so each market gets its own map
	 * table.
	 */
	private String DATABASE_MAP_TABLE;

	private static final String DATABASE_SHOP_TABLE_BASE = "shop_";

	/**
	 * "shop_" plus the market id, giving each market its own shop table.
	 */
	private String DATABASE_SHOP_TABLE;

	/**
	 * CREATE IF NOT EXISTS statement for the map table; mid is the primary key, and img holds the
	 * image bytes.
	 */
	private String DATABASE_MAP_CREATE;

	/**
	 * CREATE IF NOT EXISTS statement for the shop table, with id as the primary key.
	 */
	private String DATABASE_SHOP_CREATE;

	private MarketLabel ml;

	/**
	 * Every shop of the market; the add, delete and update handlers change it together with the
	 * shop table.
	 */
	private Vector<Shop> shops;

	/**
	 * Shops whose ids match the sid of a map on the floor loadFloor last built.
	 */
	private Vector<Shop> cfShops;

	private Vector<Map> maps;

	/**
	 * Name of the floor held in cfMaps and cfShops; setting it to null makes the next getMaps
	 * rebuild them.
	 */
	private String floor;

	/**
	 * Types used by the shops, plus all their ancestors, kept in ascending numeric id order by
	 * addRelatedType.
	 */
	private Vector<Type> types;

	/**
	 * Floor name to the ids of the maps on that floor; loadFloor reads it to choose a floor's
	 * maps.
	 */
	private Hashtable<String, Vector<String>> fm;

	/**
	 * The current floor's maps, sorted by layer with the lowest first.
	 */
	private Map[] cfMaps;

	private CacheImagePool imageCache;

	/**
	 * Total used by getComplement; set by setNum.
	 */
	private int num;

	/**
	 * Count of processed items; fleshHint raises it and setNum resets it.
	 */
	private int processed;

	private Vector<RssItem> outline;

	private Handler hd;

	/**
	 * Separator between a floor name and its suffix; getLocate ignores everything after it.
	 */
	public static final String fs = "_";

	private static String KEY_MAP_MID = "mid";

	private static String KEY_MAP_FLOOR = "floor";

	private static String KEY_MAP_X = "x";

	private static String KEY_MAP_Y = "y";

	private static String KEY_MAP_LAYER = "layer";

	private static String KEY_MAP_URL = "url";

	private static String KEY_MAP_SID = "sid";

	private static String KEY_MAP_UP = "up";

	private static String KEY_MAP_DOWN = "down";

	private static String KEY_MAP_LEFT = "left";

	private static String KEY_MAP_RIGHT = "right";

	private static String KEY_MAP_IMG_DATA = "img";

	private static String KEY_SHOP_NAME = "name";

	private static String KEY_SHOP_ID = "id";

	private static String KEY_SHOP_DISTYPE = "distype";

	private static String KEY_SHOP_FAR = "far";

	private static String KEY_SHOP_OTHER = "other";
	
	/**
	 * Only builds the table names and CREATE statements; the tables are created later by open or
	 * buildDB.
	 */
	private MarketData(MarketLabel ml)
	{
		this.ml = ml;
		fm = new Hashtable<String, Vector<String>>();
		shops = new Vector<Shop>();
		maps = new Vector<Map>();
		types = new Vector<Type>();
		imageCache = new CacheImagePool();
		DATABASE_MAP_TABLE = DATABASE_MAP_TABLE_BASE + ml.getID();
		DATABASE_SHOP_TABLE = DATABASE_SHOP_TABLE_BASE + ml.getID();
		DATABASE_MAP_CREATE = "create table IF NOT EXISTS " + DATABASE_MAP_TABLE + " ( " + KEY_MAP_MID
				+ " VARCHAR(30) not null primary key, " + KEY_MAP_FLOOR + " VARCHAR(30) not null, " + KEY_MAP_X
				+ " integer not null, " + KEY_MAP_Y + " integer not null, " + KEY_MAP_LAYER + " integer not null, "
				+ KEY_MAP_URL + " NVARCHAR(1000), " + KEY_MAP_SID + " VARCHAR(30), " + KEY_MAP_UP + " VARCHAR(30), "
				+ KEY_MAP_DOWN + " VARCHAR(30), " + KEY_MAP_LEFT + " VARCHAR(30), " + KEY_MAP_RIGHT + " VARCHAR(30), "
				+ KEY_MAP_IMG_DATA + " BLOB);";
		DATABASE_SHOP_CREATE = "create table IF NOT EXISTS " + DATABASE_SHOP_TABLE + " ( " + KEY_SHOP_ID
				+ " VARCHAR(30) not null primary key, " + KEY_SHOP_NAME + " NVARCHAR(50) not null, " + KEY_SHOP_DISTYPE
				+ " VARCHAR(20) not null, " + KEY_SHOP_FAR + " VARCHAR(30), " + KEY_SHOP_OTHER + " NVARCHAR(500));";
	}

	/**
	 * Returns null until the two-argument form has run.
	 */
	public static MarketData getInstance()
	{
		return _instance;
	}

	/**
	 * Labels are compared by reference, so a different MarketLabel object with the same id still
	 * discards the old instance and its image cache. The handler is replaced on every call, even
	 * when the instance is kept.
	 */
	public static MarketData getInstance(MarketLabel ml, Handler hd)
	{
		if (_instance == null)
			_instance = new MarketData(ml);
		else
		{
			if (_instance.ml != ml)
			{
				_instance.imageCache.clear();
				_instance = new MarketData(ml);
			}
		}
		_instance.hd = hd;
		return _instance;
	}

	/**
	 * open comes first so both tables exist before the queued job reads them; clearing floor
	 * forces getMaps to rebuild the floor after the download.
	 */
	public void continueDL()
	{
		open();
		floor = null;
		ConnectQueue.getInstance().addDL(new DL()
		{

			@Override
			public void downLoad()
			{
				// Cached rows are read only into an empty vector, so calling continueDL again does
				// not add every shop a second time.
				if (shops.isEmpty())
				{
					Cursor c = getAllShopsTitles();
					if (c.getCount() > 0)
					{
						c.moveToFirst();
						while (!c.isAfterLast())
						{
							try
							{
								// A row that Shop cannot build from is skipped, and the loop goes
								// on.
								shops.add(new Shop(c));
							}
							catch (NullPointerException e)
							{
							}
							c.moveToNext();
						}
					}
					c.close();
				}
				try
				{
					// Posts the market id, language, current shop version and user id; the reply
					// goes to a SetShop parser.
					HttpSession.communicateSeverData(new SetShop(ml),ml.getHttp()+"/interface/"+"mapsservice.aspx", ("<market id='" + ml.getID() + "' lan='"
							+ Method.isLegalString(Config.getInstance().getProperty(Config.LAN)) + "' ver='"
							+ ml.getShopVer() + "' userid='"+Config.getInstance().getProperty(Config.USERID)+"'/>").getBytes("utf-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				
				// The type list is rebuilt from scratch: cleared, filled from the shops and their
				// ancestors, then parents are linked to children.
				types.removeAllElements();
				MarketData.getInstance().fillEffectiveType();

				setFather(types);
				// A shop version of 0 counts as a failed download. The throw jumps to the catch,
				// which stores 0, and, when a handler is set, sends MSG_DOWNLOADFAILED and
				// returns, so the map, promotion and outline jobs are not queued. Without a
				// handler the method goes on and queues them.
				try{
				if(ml.getShopVer()==0){
					throw new NumberFormatException();
				}}catch (NumberFormatException e) {
					ml.setShopVer(0, DBInstance.getInstance().getDB());
					if (hd != null)
					{
						Message msg = new Message();
						msg.arg1 = OsMsg.MSG_DOWNLOADFAILED.ordinal();
						hd.sendMessage(msg);
						return;
					}
				}
				// The map job empties maps before reloading the table, so cached maps are never
				// duplicated, and then asks for changes since the stored map version.
				ConnectQueue.getInstance().addDL(new DL()
				{
					public void downLoad()
					{
						maps.removeAllElements();
						Cursor c = getAllMapsTitles();
						if (c.getCount() > 0)
						{
							c.moveToFirst();
							while (!c.isAfterLast())
							{
								try
								{
									maps.add(new Map(c));
								}
								catch (NullPointerException e)
								{
								}
								c.moveToNext();
							}
						}
						c.close();
						try
						{
							// The screensize attribute is width "*" height, for example "480*800".
							HttpSession.communicateSeverData(new SetMap(ml),ml.getHttp()+"/interface/"+"mapsservice.aspx", ("<map id='" + ml.getID() + "' ver='"
									+ ml.getMapVer() + "' screensize='" + Config.getInstance().getWidth() + "*"
									+ Config.getInstance().getHeight() + "'" + " style='normal'" + " userid='"
									+ Config.getInstance().getProperty(Config.USERID) + "'/>").getBytes("utf-8"));
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
						// A map version of 0 is stored and reported as a failure; nothing follows
						// in this job, so no return is needed.
						try{
						if(ml.getMapVer()==0){
							throw new NumberFormatException();
						}}catch(NumberFormatException e){
							ml.setMapVer(0, DBInstance.getInstance().getDB());
							if (hd != null)
							{
								Message msg = new Message();
								msg.arg1 = OsMsg.MSG_DOWNLOADFAILED.ordinal();
								hd.sendMessage(msg);
							}
						}
					}

					public String getHint()
					{
						return Config.getInstance().getString(R.string.STR_UPDATING_MAP);
					}

					// Cancelling closes the shared database and clears MapImageDL.
					public void cancel()
					{
						close();
						MapImageDL.clear();
					}
				});
				// Promotion job: each RSS item is attached to the shop whose id equals the item's
				// author.
				ConnectQueue.getInstance().addDL(new DL()
				{
					public void downLoad()
					{
						try
						{
							HttpSession.communicateSeverData(new XMLParser()
							{
								public void parser(XmlPullParser parser) throws XmlPullParserException, IOException
								{
									// A null parser, or an Rss that cannot be built, leaves every
									// shop's promotion unchanged.
									if (parser != null)
									{
										Rss rss;
										try
										{
											rss = new Rss(parser);
										}
										catch (NullPointerException e)
										{
											return;
										}
										Vector<RssItem> v = rss.getChannel().getItem();
										for (int i = 0; i < v.size(); i++)
										{
											// A Shop built from the author string is used only as
											// a key for indexOf, which finds the match through
											// Shop.equals.
											int index = shops.indexOf(new Shop(v.elementAt(i).getAuthor()));
											if (index != -1)
												shops.get(index).setPro(v.elementAt(i));
										}
									}
								}
							}, ml.getHttp()+"/interface/"+"mapsservice.aspx", ("<rsspro id='" + Method.isLegalString(ml.getID()) + "' lan='"
									+ Method.isLegalString(Config.getInstance().getProperty(Config.LAN))
									+ "' userid='" + Config.getInstance().getProperty(Config.USERID) + "'/>")
									.getBytes("utf-8"));

						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
					}

					public String getHint()
					{
						return Config.getInstance().getString(R.string.STR_UPDATING_PROMOTION);
					}

					public void cancel()
					{
						close();
						MapImageDL.clear();
					}
				});
				// Outline job: replaces outline with the item list of the returned RSS channel.
				ConnectQueue.getInstance().addDL(new DL()
				{
					public void downLoad()
					{
						try
						{
							HttpSession.communicateSeverData(new XMLParser()
							{
								public void parser(XmlPullParser parser) throws XmlPullParserException, IOException
								{
									if (parser != null)
									{
										Rss rss;
										try
										{
											rss = new Rss(parser);
										}
										catch (NullPointerException e)
										{
											return;
										}
										// The list is assigned from inside the parser callback, so
										// getOutline returns the previous list until this runs.
										outline = rss.getChannel().getItem();
									}
								}
							}, ml.getHttp()+"/interface/"+"mapsservice.aspx", ("<rssitem id='" + Method.isLegalString(ml.getID()) + "' lan='"
									+ Method.isLegalString(Config.getInstance().getProperty(Config.LAN))
									+ "' userid='" + Config.getInstance().getProperty(Config.USERID) + "'/>")
									.getBytes("utf-8"));
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
					}

					public String getHint()
					{
						return Config.getInstance().getString(R.string.STR_GETTING_OUTLINES);
					}

					public void cancel()
					{
						close();
						MapImageDL.clear();
					}
				});
			}

			public String getHint()
			{
				return Config.getInstance().getString(R.string.STR_UPDATING_MARKET);
			}

			// Cancelling the outer job only closes the database; MapImageDL is left as it is.
			@Override
			public void cancel()
			{
				close();

			}
		});

	}

	/**
	 * Closes the database held by DBInstance; open reopens it and recreates any missing tables.
	 */
	public void close()
	{
		DBInstance.getInstance().close();
	}

	public Cursor getAllTitles()
	{
		return null;
	}

	/**
	 * Returns every map row with all twelve columns in this order; the caller must close the
	 * cursor.
	 */
	public Cursor getAllMapsTitles()
	{
		return DBInstance.getInstance().getDB().query(DATABASE_MAP_TABLE,
				new String[] { KEY_MAP_MID, KEY_MAP_FLOOR, KEY_MAP_X, KEY_MAP_Y, KEY_MAP_LAYER, KEY_MAP_URL, KEY_MAP_SID,
						KEY_MAP_UP, KEY_MAP_DOWN, KEY_MAP_LEFT, KEY_MAP_RIGHT, KEY_MAP_IMG_DATA }, null, null, null,
				null, null);
	}

	/**
	 * Returns every shop row with its five columns; the caller must close the cursor.
	 */
	public Cursor getAllShopsTitles()
	{
		return DBInstance.getInstance()
				.getDB()
				.query(DATABASE_SHOP_TABLE,
						new String[] { KEY_SHOP_ID, KEY_SHOP_NAME, KEY_SHOP_DISTYPE, KEY_SHOP_FAR, KEY_SHOP_OTHER },
						null, null, null, null, null);
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails, for example on a duplicate
	 * id.
	 */
	public long insertShop(Shop shop)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SHOP_ID, shop.getId());
		initialValues.put(KEY_SHOP_NAME, shop.getName());
		initialValues.put(KEY_SHOP_DISTYPE, shop.getDisType());
		if (shop.getFar() != null)
			initialValues.put(KEY_SHOP_FAR, shop.getFar());
		else
			initialValues.putNull(KEY_SHOP_FAR);
		initialValues.put(KEY_SHOP_OTHER, shop.getOther());
		return DBInstance.getInstance().getDB().insert(DATABASE_SHOP_TABLE, null, initialValues);
	}

	/**
	 * The image column is not written, so it stays NULL until updateMap or updateMapImage stores
	 * bytes.
	 */
	public long insertMap(Map map)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_MAP_MID, map.getId());
		initialValues.put(KEY_MAP_FLOOR, map.getFloor());
		initialValues.put(KEY_MAP_X, map.getX());
		initialValues.put(KEY_MAP_Y, map.getY());
		initialValues.put(KEY_MAP_LAYER, map.getOriLayer());
		if (map.getURL() != null)
			initialValues.put(KEY_MAP_URL, map.getURL());
		else
			initialValues.putNull(KEY_MAP_URL);
		if (map.getSid() != null)
			initialValues.put(KEY_MAP_SID, map.getSid());
		else
			initialValues.putNull(KEY_MAP_SID);
		if (map.getU() != null)
			initialValues.put(KEY_MAP_UP, map.getU());
		else
			initialValues.putNull(KEY_MAP_UP);
		if (map.getD() != null)
			initialValues.put(KEY_MAP_DOWN, map.getD());
		else
			initialValues.putNull(KEY_MAP_DOWN);
		if (map.getL() != null)
			initialValues.put(KEY_MAP_LEFT, map.getL());
		else
			initialValues.putNull(KEY_MAP_LEFT);
		if (map.getR() != null)
			initialValues.put(KEY_MAP_RIGHT, map.getR());
		else
			initialValues.putNull(KEY_MAP_RIGHT);

		return DBInstance.getInstance().getDB().insert(DATABASE_MAP_TABLE, null, initialValues);
	}

	/**
	 * True when at least one row with this id was removed.
	 */
	private boolean deleteShop(String id)
	{
		return DBInstance.getInstance().getDB()
				.delete(DATABASE_SHOP_TABLE, KEY_SHOP_ID + "=?", new String[] { String.valueOf(id) }) > 0;
	}

	private boolean deleteMap(String mid)
	{
		return DBInstance.getInstance().getDB()
				.delete(DATABASE_MAP_TABLE, KEY_MAP_MID + "=?", new String[] { String.valueOf(mid) }) > 0;
	}

	/**
	 * Rewrites every column, including the image, so a Map without image bytes clears the stored
	 * BLOB. When no row has this id, nothing is inserted and false is returned.
	 */
	public boolean updateMap(Map map)
	{
		ContentValues args = new ContentValues();

		args.put(KEY_MAP_MID, map.getId());
		args.put(KEY_MAP_FLOOR, map.getFloor());
		args.put(KEY_MAP_X, map.getX());
		args.put(KEY_MAP_Y, map.getY());
		args.put(KEY_MAP_LAYER, map.getOriLayer());
		if (map.getURL() != null)
			args.put(KEY_MAP_URL, map.getURL());
		else
			args.putNull(KEY_MAP_URL);
		if (map.getSid() != null)
			args.put(KEY_MAP_SID, map.getSid());
		else
			args.putNull(KEY_MAP_SID);
		if (map.getU() != null)
			args.put(KEY_MAP_UP, map.getU());
		else
			args.putNull(KEY_MAP_UP);
		if (map.getD() != null)
			args.put(KEY_MAP_DOWN, map.getD());
		else
			args.putNull(KEY_MAP_DOWN);
		if (map.getL() != null)
			args.put(KEY_MAP_LEFT, map.getL());
		else
			args.putNull(KEY_MAP_LEFT);
		if (map.getR() != null)
			args.put(KEY_MAP_RIGHT, map.getR());
		else
			args.putNull(KEY_MAP_RIGHT);
		if (map.getImageByte() != null)
			args.put(KEY_MAP_IMG_DATA, map.getImageByte());
		else
			args.putNull(KEY_MAP_IMG_DATA);
		return DBInstance.getInstance().getDB()
				.update(DATABASE_MAP_TABLE, args, KEY_MAP_MID + "=?", new String[] { String.valueOf(map.getId()) }) > 0;
	}

	/**
	 * Stores the image and sets url to NULL in the same update; when the Map has no image bytes,
	 * nothing is written and false is returned.
	 */
	public boolean updateMapImage(Map map)
	{
		ContentValues args = new ContentValues();
		boolean res = false;
		if (map.getImageByte() != null)
		{
			args.put(KEY_MAP_IMG_DATA, map.getImageByte());
			args.putNull(KEY_MAP_URL);
			res = DBInstance.getInstance().getDB()
					.update(DATABASE_MAP_TABLE, args, KEY_MAP_MID + "=?", new String[] { String.valueOf(map.getId()) }) > 0;
		}
		return res;
	}

	/**
	 * Writes only the image column and leaves url as it is; null data writes nothing and returns
	 * false.
	 */
	public boolean updateMapImage(String mid, byte[] img_data)
	{
		ContentValues args = new ContentValues();
		boolean res = false;
		if (img_data != null)
		{
			args.put(KEY_MAP_IMG_DATA, img_data);
			res = DBInstance.getInstance().getDB()
					.update(DATABASE_MAP_TABLE, args, KEY_MAP_MID + "=?", new String[] { String.valueOf(mid) }) > 0;
		}
		return res;
	}

	/**
	 * Unlike insertShop, a null far is left out, so the stored far value is kept.
	 */
	private boolean updateShop(Shop s)
	{
		ContentValues args = new ContentValues();

		args.put(KEY_SHOP_ID, s.getId());
		args.put(KEY_SHOP_NAME, s.getName());
		args.put(KEY_SHOP_DISTYPE, s.getDisType());
		if (s.getFar() != null)
			args.put(KEY_SHOP_FAR, s.getFar());
		args.put(KEY_SHOP_OTHER, s.getOther());

		return DBInstance.getInstance().getDB()
				.update(DATABASE_SHOP_TABLE, args, KEY_SHOP_ID + "=?", new String[] { String.valueOf(s.getId()) }) > 0;
	}

	public void open() throws SQLException
	{
		DBInstance.getInstance().open();
		buildDB();
	}

	/**
	 * Both statements use IF NOT EXISTS, so calling this again leaves existing tables and rows
	 * alone.
	 */
	public void buildDB()
	{
		DBInstance.getInstance().getDB().execSQL(DATABASE_MAP_CREATE);
		DBInstance.getInstance().getDB().execSQL(DATABASE_SHOP_CREATE);
	}

	public boolean dropMap()
	{
		return dropTable(DATABASE_MAP_TABLE);
	}

	public boolean dropShop()
	{
		return dropTable(DATABASE_SHOP_TABLE);
	}

	/**
	 * DROP TABLE IF EXISTS never fails on a missing table, so true only means a name was given.
	 */
	private boolean dropTable(String tableName)
	{
		if (tableName == null)
			return false;
		String DROP_TABLE = "DROP TABLE IF EXISTS " + tableName;
		DBInstance.getInstance().getDB().execSQL(DROP_TABLE);
		return true;
	}

	/**
	 * Walks from the parser's current event. An add, delete or update start tag hands the parser
	 * to a handler that reads up to that section's end tag, and the loop then goes on from there.
	 * Returns at the closing map tag or the end of the document; any other tags are skipped.
	 */
	public void setMap(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("add"))
				{
					addMap(parser);
				}
				else if (parser.getName().equals("delete"))
				{
					deleteMap(parser);
				}
				else if (parser.getName().equals("update"))
				{
					updateMap(parser);
				}

				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("map"))
				{
					return;
				}
				break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * Same walk as setMap for shop changes; it stops at the closing market tag.
	 */
	public void setShop(XmlPullParser market) throws XmlPullParserException, IOException
	{
		int eventType = market.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if (market.getName().equals("add"))
				{
					addShop(market);
				}
				else if (market.getName().equals("delete"))
				{
					deleteShop(market);
				}
				else if (market.getName().equals("update"))
				{
					updateShop(market);
				}

				break;
			case XmlPullParser.END_TAG:
				if (market.getName().equals("market"))
				{
					return;
				}
				break;
			}
			eventType = market.next();
		}
	}

	/**
	 * Each block builds a Map, rewrites its row and replaces the in-memory copy: removeElement
	 * drops the equal entry and the new one goes to the end. floor and cfMaps are cleared so the
	 * next getMaps rebuilds the floor.
	 */
	private void updateMap(XmlPullParser block) throws XmlPullParserException, IOException
	{
		int eventType = block.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if (block.getName().equals("block"))
				{
					Map m = new Map(block);
					updateMap(m);
					maps.removeElement(m);
					maps.add(m);
					floor = null;
					cfMaps = null;
					fleshHint();
				}
				break;
			case XmlPullParser.END_TAG:
				if (block.getName().equals("update"))
				{
					return;
				}
				break;
			}
			eventType = block.next();
		}
	}

	/**
	 * Each item rewrites the shop row and replaces the equal shop in the vector; cfShops still
	 * holds the old object until loadFloor runs again.
	 */
	private void updateShop(XmlPullParser shop) throws XmlPullParserException, IOException
	{
		int eventType = shop.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if (shop.getName().equals("item"))
				{
					Shop s = new Shop(shop);
					updateShop(s);
					shops.removeElement(s);
					shops.addElement(s);
					fleshHint();
				}
				break;
			case XmlPullParser.END_TAG:
				if (shop.getName().equals("update"))
				{
					return;
				}
				break;
			}
			eventType = shop.next();
		}
	}

	/**
	 * Only the mid attribute is read; a block without one changes nothing. The floor cache is
	 * cleared after each deletion.
	 */
	private void deleteMap(XmlPullParser block) throws XmlPullParserException, IOException
	{
		int eventType = block.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if (block.getName().equals("block"))
				{
					int size = block.getAttributeCount();
					for (int i = 0; i < size; i++)
					{
						if (block.getAttributeName(i).equals("mid"))
						{
							deleteMap(block.getAttributeValue(i));
							maps.remove(new Map(block.getAttributeValue(i)));
							floor = null;
							cfMaps = null;
							fleshHint();
							break;
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (block.getName().equals("delete"))
				{
					return;
				}
				break;
			}
			eventType = block.next();
		}
	}

	/**
	 * Only the id attribute is read; fleshHint also runs at the closing delete tag, so each delete
	 * section adds one extra step to processed.
	 */
	private void deleteShop(XmlPullParser shop) throws XmlPullParserException, IOException
	{
		int eventType = shop.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if (shop.getName().equals("item"))
				{
					int size = shop.getAttributeCount();
					for (int i = 0; i < size; i++)
					{
						if (shop.getAttributeName(i).equals("id"))
						{
							deleteShop(shop.getAttributeValue(i));
							shops.remove(new Shop(shop.getAttributeValue(i)));
							fleshHint();
							break;
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (shop.getName().equals("delete"))
				{
					fleshHint();
					return;
				}
				break;
			}
			eventType = shop.next();
		}
	}

	/**
	 * Blocks already in maps, judged by Map.equals, are skipped, so a repeated add never inserts a
	 * second row; new maps do not reset the floor cache.
	 */
	private void addMap(XmlPullParser block) throws XmlPullParserException, IOException
	{
		int eventType = block.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if (block.getName().equals("block"))
				{
					Map m = new Map(block);
					if (!maps.contains(m))
					{
						maps.add(m);
						insertMap(m);
						fleshHint();
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (block.getName().equals("add"))
				{
					return;
				}
				break;
			}
			eventType = block.next();
		}
	}

	/**
	 * Items already in shops are skipped; new shops are added to the vector and inserted into the
	 * table.
	 */
	private void addShop(XmlPullParser shop) throws XmlPullParserException, IOException
	{
		int eventType = shop.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if (shop.getName().equals("item"))
				{
					Shop s = new Shop(shop);
					if (!shops.contains(s))
					{
						shops.add(s);
						insertShop(s);
						fleshHint();
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (shop.getName().equals("add"))
				{
					return;
				}
				break;
			}
			eventType = shop.next();
		}
	}

	public String getMarket()
	{
		return ml.getID();
	}

	public String getMarketName()
	{
		return ml.getName();
	}

	public String getHttpAdd()
	{
		return ml.getHttp();
	}

	public RssItem getPro()
	{
		return ml.getPro();
	}

	/**
	 * Looks the shop up by a Shop key built from the id; null when no shop matches.
	 */
	public Shop getShop(String id)
	{
		int index = shops.indexOf(new Shop(id));
		return index != -1 ? shops.elementAt(index) : null;
	}
	
	 /**
	  * Match counts are reset before each shop is tested, so counts from an earlier search do not
	  * carry over.
	  */
	 public ArrayList<Shop> getShops(String condition, boolean favorite, Vector<String> pro,
	            Vector<String> v)
	    {
	        ArrayList<Shop> res = new ArrayList<Shop>();
	        for (int i = 0; i < shops.size(); i++)
	        {
	            shops.get(i).resetMatched();
	            selectShop(shops.get(i), favorite, condition, pro, v, res);
	        }

	        return res;
	    }
	 
	 /**
	  * A shop whose first type is "0" is never returned. condition must not be null; an empty one
	  * matches every shop, and otherwise it is a case-insensitive substring of the name or of the
	  * "tips" or "from" content. pro filters on the promotion type. With no types in v, a shop
	  * passing the other filters is appended. Otherwise it needs at least one type in v and is
	  * inserted before the first result with an equal or lower count. For example, v = ["3","7"]
	  * and types ["3","7","9"] give a count of 2, so the shop goes ahead of results with 2 or
	  * fewer matches.
	  */
	 public void selectShop(Shop sp, boolean favorite, String condition, Vector<String> pro, Vector<String> v,
	            ArrayList<Shop> res)
	    {

	        if (sp.getType()[0].equals("0"))
	            return;
	        
	        
	        if (!favorite || FavoriteShop.getInstance().contains(sp))
	        {
	            if (condition.equals("") || sp.getName().toLowerCase().indexOf(condition.toLowerCase()) != -1
	            		||(sp.getContent("tips")!=null&&sp.getContent("tips").toLowerCase().indexOf(condition.toLowerCase()) != -1)  ||(sp.getContent("from")!=null&& sp.getContent("from").toLowerCase().indexOf(condition.toLowerCase()) != -1))
	            {
	                if (pro == null || pro.isEmpty() || (sp.getPro() != null && pro.contains(sp.getPro().getProtype())))
	                {
	                    if (v != null && !v.isEmpty())
	                    {
	                        for (int i = 0; i < sp.getType().length; i++)
	                        {
	                            if (v.contains(sp.getType()[i]))
	                            {
	                                sp.matched();
	                            }
	                        }
	                        if (sp.getMatchCount() != 0)
	                        {
	                            int size = res.size();
	                            for (int i = 0; i < size; i++)
	                            {
	                                if (res.get(i).getMatchCount() <= sp.getMatchCount())
	                                {
	                                    res.add(i, sp);
	                                    return;
	                                }
	                            }
	                            res.add(sp);
	                        }
	                    }
	                    else
	                        res.add(sp);
	                }
	            }
	        }
	    }

	public int getMapLenght()
	{
		return maps.size();
	}

	/**
	 * Passes fm to every map's setToFloor; run this after the maps are loaded and before getMaps
	 * or the floor queries.
	 */
	public void init()
	{
		for (int i = 0; i < maps.size(); i++)
		{
			maps.get(i).setToFloor(fm);
		}
	}

	/**
	 * Opens the database itself, so it works after close. The finally block closes the cursor on
	 * both returns; null when no row has this mid.
	 */
	public byte[] getMapImage(String mid)
	{
		Cursor c = null;
		DBInstance.getInstance().open();
		try{
			c = DBInstance.getInstance().getDB().query(DATABASE_MAP_TABLE, new String[] {KEY_MAP_IMG_DATA}, KEY_MAP_MID + "=?", new String[] { String.valueOf(mid) }, null, null, null);
			if (c.getCount() <= 0)
				return null;
			c.moveToFirst();
			return c.getBlob(0);
		}finally{
			if(c!=null)
				c.close();
		}
	}

	/**
	 * Replaces the vector with an empty one and makes sure the table exists; rows already stored
	 * are not deleted.
	 */
	public void createShop()
	{
		shops = new Vector<Shop>();
		DBInstance.getInstance().getDB().execSQL(DATABASE_SHOP_CREATE);
	}

	/**
	 * Replaces the vector with an empty one and makes sure the map table exists; stored rows are
	 * kept.
	 */
	public void createMap()
	{
		maps = new Vector<Map>();
		DBInstance.getInstance().getDB().execSQL(DATABASE_MAP_CREATE);
	}

	/**
	 * f must not be null; the cached array is returned when f is the floor last built.
	 */
	public Map[] getMaps(String f)
	{
		if (floor != null && f.equals(floor))
			return cfMaps;
		loadFloor(f);
		return cfMaps;
	}

	/**
	 * Returns early only when f is the current floor and fm has no entry for it. Otherwise the
	 * previous maps are released and the floor's maps and shops are rebuilt.
	 */
	public void loadFloor(String f)
	{
		if (floor != null && f.equals(floor) && !fm.containsKey(f))
		{
			return;
		}
		else
		{
			if (cfMaps != null)
			{
				for (int i = 0; i < cfMaps.length; i++)
				{
					cfMaps[i].release();
				}
				cfMaps = null;
			}
			if (cfShops != null)
			{


                // Empties the old vector before a new one is assigned, so a caller still holding
                // it from getCfShops sees it empty.
                cfShops.removeAllElements();
                cfShops.setSize(0);
                
			}

			Vector<Map> tmaps = new Vector<Map>();
			cfShops = new Vector<Shop>();
			floor = f;
			// mapIds is the list of map ids that init() stored under this floor.
			Vector<String> mapIds = fm.get(floor);
			Vector<String> sids = new Vector<String>();
			for (int i = 0; i < maps.size(); i++)
			{
				Object t = maps.get(i);
				if (!(t instanceof Map))
					continue;
				Map tm = (Map) t;
				if (mapIds.contains(tm.getId()))
				{
					tm.initMapImage(shops);
					// keep the floor's maps sorted by layer, lowest first
					if (!tmaps.isEmpty())
					{
						// New maps go before the first map with an equal or higher layer. For
						// example, layers 2, 1, 2 in that order give [1, 2 (new), 2 (first)], so
						// equal layers keep the newest first.
						for (int j = 0; j < tmaps.size(); j++)
						{
							if (tm.getLayer() <= tmaps.elementAt(j).getLayer())
							{
								tmaps.insertElementAt(tm, j);
								break;
							}
							else if (j == tmaps.size() - 1)
							{
								tmaps.addElement(tm);
								break;
							}
						}
					}
					else
					{
						tmaps.addElement(tm);
					}
					// Shop ids are collected in the order of the maps vector, not in layer order,
					// and that order is kept in cfShops.
					sids.addElement(tm.getSid());
				}
			}
			cfMaps = new Map[tmaps.size()];
			for (int i = 0; i < cfMaps.length; i++)
			{
				cfMaps[i] = tmaps.elementAt(i);
			}
			for (int i = 0; i < sids.size(); i++)
			{
				int index = shops.indexOf(new Shop(sids.get(i)));
				if (index != -1)
					cfShops.addElement(shops.elementAt(index));
			}
		}
	}

	/**
	 * Returns the first map whose sid equals the given id; maps without a sid are skipped.
	 */
	public Map getMapByShop(String sid)
	{
		for (int i = 0; i < maps.size(); i++)
		{
			if (maps.get(i).getSid() != null && maps.get(i).getSid().equals(sid))
				return maps.get(i);
		}
		return null;
	}

	public Map getMap(String mid)
	{
		// Looks the map up by a Map key built from the mid; null when absent.
		int index = maps.indexOf(new Map(mid));
		return index != -1 ? maps.elementAt(index) : null;
	}

	/**
	 * Prefers "outside". Otherwise the floors are sorted highest first and the last name starting
	 * with 'f' is taken, which is the lowest above-ground floor: for f3, f1, b1 it returns f1.
	 * Null when no floor starts with 'f'.
	 */
	public String getDefaultFloor()
	{
		if (!hasOutSide())
		{
			Vector<String> v = getFloorsName();
			for (int i = v.size() - 1; i >= 0; i--)
			{
				if (v.elementAt(i).charAt(0) == 'f')
				{
					return v.elementAt(i);
				}
			}
			return null;
		}
		return "outside";
	}

	/**
	 * Every floor in fm except "outside", sorted from highest to lowest by getLocate.
	 */
	public Vector<String> getFloorsName()
	{
		Vector<String> v = new Vector<String>();
		Enumeration<String> e = fm.keys();
		while (e.hasMoreElements())
		{
			insertFloor(e.nextElement(), v);
		}
		return v;
	}

	public boolean hasOutSide()
	{
		return fm.containsKey("outside");
	}

	/**
	 * Inserts f before the first floor with a lower level, or appends it. For example, adding f1
	 * to [f3, b1]: f3's 3 is not below 1, b1's -1 is, so the result is [f3, f1, b1]. Equal levels
	 * go after the existing ones.
	 */
	private void insertFloor(String f, Vector<String> v)
	{
		if (f.equals("outside"))
			return;
		if (!v.isEmpty())
		{
			for (int i = 0; i < v.size(); i++)
			{
				if (getLocate(v.elementAt(i)) < getLocate(f))
				{
					v.insertElementAt(f, i); 
					break;
				}
				else if (i == v.size() - 1)
				{
					v.addElement(f);
					break;
				}
			}
		}
		else
		{
			v.addElement(f);
		}
	}

	// floor names look like "f3" (above ground) or "b1" (below), optionally with a "_" suffix
	private int getLocate(String f)
	{
		// For example, "f2_a" is cut to "f2" and gives 2, while "b1" becomes "-1" and gives -1;
		// any other form throws NumberFormatException.
		if (f.indexOf(fs) != -1)
		{
			String[] t = f.split(fs);
			f = t[0];
		}
		if (f.charAt(0) == 'f')
			return Integer.parseInt(f.replace('f', '0'));
		return Integer.parseInt(f.replace('b', '-'));
	}

	public Vector<Shop> getCfShops()
	{
		return cfShops;
	}

	/**
	 * Names in the same order as the shops vector.
	 */
	public String[] getShopsName()
	{
		String[] res = new String[shops.size()];
		for (int i = 0; i < shops.size(); i++)
		{
			res[i] = shops.elementAt(i).getName();
		}
		return res;
	}

	public CacheImagePool getCacheImage()
	{
		return imageCache;
	}

	/**
	 * Shops whose far value equals sid; sid must not be null.
	 */
	public ArrayList<Shop> getShops(String sid)
	{
		ArrayList<Shop> res = new ArrayList<Shop>();
		for (int i = 0; i < shops.size(); i++)
		{
			if (sid.equals(shops.get(i).getFar()))
				res.add(shops.get(i));
		}
		return res;
	}

	/**
	 * Call before a batch so the shown counter starts from zero against the new total.
	 */
	public void setNum(int count)
	{
		num = count;
		processed &= 0;// 将0转为二进制,所有的位都置为0，然后将该二进制转为int值
	}

	/**
	 * For example, processed 3 and num 10 give "(3/10)".
	 */
	public String getComplement()
	{
		return "(" + processed + "/" + num + ")";
	}

	/**
	 * processed is raised even with no handler; the message text is the queue's current loading
	 * subject followed by the counter.
	 */
	public void fleshHint()
	{
		processed++;
		if (hd != null)
		{
			Message msg = new Message();
			msg.arg1 = OsMsg.MSG_CHANGE_HINT.ordinal();
			msg.obj = ConnectQueue.getInstance().getLoadingSubject() + this.getComplement();
			hd.sendMessage(msg);
		}
	}

	public Vector<RssItem> getOutline()
	{
		return outline;
	}

	/**
	 * Calls the static Type.findType for each type id on each shop, so every used type and its
	 * ancestors end up in types.
	 */
	public void fillEffectiveType()
	{
		for (Shop s : shops)
		{
			for (int i = 0; i < s.getType().length; i++)
			{
				addRelatedType(Type.findType(s.getType()[i]));
			}
		}
	}

	/**
	 * A type already in the list is skipped before reSetSon, so after continueDL clears the list
	 * each type's children are reset once and setFather refills them. Ids must parse as integers.
	 * With ids [2, 5, 9], adding 7 inserts it before 9 and adding 12 appends it. The parent is
	 * then added the same way, so every ancestor is present.
	 */
	public void addRelatedType(Type type)
	{
		if (types.contains(type))
			return;
		type.reSetSon();
		if (!types.isEmpty())
		{
			for (int i = 0; i < types.size(); i++)
			{
				if (Integer.parseInt(types.get(i).getID()) > Integer.parseInt(type.getID()))
				{
					types.insertElementAt(type, i);
					break;
				}
				else if (i == types.size() - 1)
				{
					types.add(type);

					break;
				}
			}
		}
		else
			types.add(type);
		if (type.getFarId() != null)
			addRelatedType(Type.findType(type.getFarId()));

	}

	/**
	 * Starts at index 1, so the lowest-id type is never returned; the rest are returned when they
	 * have no parent.
	 */
	public Vector<Type> getTopTypes()
	{
		Vector<Type> res = new Vector<Type>();
		for (int i = 1; i < types.size(); i++)
		{
			if (types.elementAt(i).getFarId() == null)
				res.addElement(types.elementAt(i));
		}
		return res;
	}

	/**
	 * Finds the stored Type equal to a key built from the id; null when absent.
	 */
	public Type findType(String id)
	{
		Type t = new Type(id);
		if (types.contains(t))
		{
			int index = types.indexOf(t);
			return types.elementAt(index);
		}
		return null;
	}

	/**
	 * Finds each parent with the instance findType, which looks in the field and not in the
	 * parameter; the parents are there because addRelatedType added every ancestor.
	 */
	public void setFather(Vector<Type> types)
	{
		for (int i = 0; i < types.size(); i++)
		{
			if (types.elementAt(i).getFarId() != null)
			{
				Type t = findType(types.elementAt(i).getFarId());
				t.addSon(types.elementAt(i));
			}
		}
	}

}
