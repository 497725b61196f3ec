/*
 * Keeps a tree of types both in a static in-memory vector and in a SQLite table, and updates both
 * from server XML. getInstance fills the vector from the table on its first call, then hands a
 * Type to ConnectQueue for a download. The reply goes to parser, which applies the add, update and
 * delete sections to both the vector and the table, then records the reply's version. Equality
 * compares id only, so contains and indexOf on the vector find entries by id. The static helpers
 * read types directly and need getInstance to have run first.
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

public class Type implements DownLoader, DBAdapter, XMLParser
{
 private static final String DATABASE_TABLE = "type";
 //the primary key
 public static final String KEY_ID = "id";
 //the column of name
 public static final String KEY_NAME = "name";
 //the column of the parent type id
 public static final String KEY_FARID = "far";
 //the column of extensible
 public static final String KEY_EXT = "ext";
 
 public static final String URL = "http://type.example";
 public static final String TYPE = "type";
 public static final String pw = "PASSWORD_PLACEHOLDER";
 
 /**
  * Bit flags stored together in the ext column, so ext 5 means CONTAINER and MARK are both set.
  */
 public static final int CONTAINER = 1 << 0;
 public static final int ENTERANCE = 1 << 1;
 public static final int MARK = 1 <<2;
 /**
  * Last applied version; downLoad sends it, and parser raises it only when a reply carries a
  * higher one.
  */
 public static int ver = 0;
 
 /**
  * far may be NULL, and a row with NULL far counts as a top type.
  */
 private static final String DATABASE_CREATE =
  "create table IF NOT EXISTS type ( id VARCHAR(30) not null primary key, name NVARCHAR(50) not null, far VARCHAR(30), ext integer not null);";
 
 private String farID;
 private int extensible;
 private String id;
 private String name;
 /**
  * Child list; null until the first addSon, and reSetSon sets it back to null.
  */
 private Vector< Type > sons;
 /**
  * Shared cache that every static lookup reads; null before getInstance and after release.
  */
 public static Vector< Type > types;
 
 //删除数据表
 public static void reset()
 {
  // Drops the table; the next open recreates it empty through IF NOT EXISTS.
  String DROP_TABLE = "DROP TABLE IF EXISTS type";
  DBInstance.getInstance().getDB().execSQL(DROP_TABLE);
 }
 
 public Type()
 {}
 
public Type(Cursor c)
{
   // Column indexes follow the projection in getAllTitles: id, name, far, ext.
   this.id = c.getString(0);
   this.name = c.getString(1);
   this.farID = c.getString(2);
   this.extensible = c.getInt(3);
}

/**
 * Expects the parser at a name start tag. It takes id, far and ext from the attributes of any
 * start tag and the name from text, and stops at the name end tag. A non-numeric ext throws
 * NumberFormatException.
 */
public Type(XmlPullParser parser) throws XmlPullParserException, IOException
{
  int eventType = parser.getEventType();
  while ( eventType != XmlPullParser.END_DOCUMENT )
  {
    if ( eventType == XmlPullParser.START_DOCUMENT )
    {
      System.out.println( "Start document" );
    }
    else if ( eventType == XmlPullParser.END_DOCUMENT )
    {
      System.out.println( "End document" );
    }
    else if ( eventType == XmlPullParser.START_TAG )
    {
      for ( int i = 0; i < parser.getAttributeCount(); i++ ) 
      {
       if(parser.getAttributeName(i).equals(KEY_ID))
        this.id = parser.getAttributeValue(i);
       else if(parser.getAttributeName(i).equals(KEY_FARID))
        this.farID = parser.getAttributeValue(i);
       else if(parser.getAttributeName(i).equals(KEY_EXT))
        this.extensible = Integer.parseInt(parser.getAttributeValue(i));
      }
    }
    else if ( eventType == XmlPullParser.END_TAG )
    {
      // Returning here leaves the parser on the name end tag, and the caller's loop then advances
      // past it.
      if(parser.getName().equals(KEY_NAME))
       return;
    }
    else if ( eventType == XmlPullParser.TEXT )
    {      
      // Each text event overwrites name, so the last text seen before the closing tag wins.
      this.name = parser.getText();

    }
    eventType = parser.next();
  }
}

 public Type( String id )
 {
  this.id = id;
 }
 
 public String getID()
 {
  return id;
 }
 
 public String getName() 
 {
  return name;
 }
 
 public int extensible()
 {
  return this.extensible;
 }
 
 public boolean isextensible()
 {
  // Tests only the CONTAINER bit: ext 3 gives true and ext 4 gives false.
  return (extensible & CONTAINER) != 0;
 }
 
 public boolean isMark()
 {
  return (extensible & MARK) != 0;
 }
 
 public boolean isEnterance()
 {
  return (extensible & ENTERANCE) != 0;
 }
 
 public Vector< Type > getSons()
 {
  return sons;
 }
 
 public void addSon( Type t )
 {
  if ( sons == null )
   sons = new Vector< Type >();
   sons.addElement(t);
 }
 
 public String toString()
 {
  return id;
 }
 
 /**
  * Loads only while types is null, so after release the next call reads the table again and queues
  * another download.
  */
 public static Vector< Type > getInstance() 
 {
  if( types == null )
   types = gettingInit();
  
  return types;
 }

 /**
  * The probe holds only the id; because equals compares ids, indexOf finds the stored entry with
  * all its fields. Returns null for an unknown id.
  */
 public static Type findType(String id) 
 {
  Type t = new Type(id);
  Type res = null;
  if( types.contains(t) )
  {   
   int index = types.indexOf(t);
   res = types.elementAt(index);
  }  
  return res;
 }
 
 /**
  * Opens the table, creating it if it is missing, and copies every row in table order. It then
  * queues t so that server changes arrive later through parser. The vector is returned at once;
  * only getInstance stores it in types.
  */
 public static Vector<Type> gettingInit() 
 {
  Vector<Type> v = new Vector<Type>();
  final Type t = new Type();
  
  t.open();
  Cursor c = t.getAllTitles();
  
  // An empty table yields an empty vector.
  if (c.getCount() > 0) 
  {
    c.moveToFirst();
    while ( !c.isAfterLast() ) 
    {
      try
      {
       v.add(new Type(c));
      }
      catch (NullPointerException e)
      {}
      c.moveToNext();
    }
  }
  c.close();
  
  ConnectQueue.getInstance().addDL(t);
  
  return v;
 }
 
 public void downLoad() 
 {
  try 
  {
   // On first run the body is a self-closing type tag with ver='0' plus the language and user id.
   String s = "<type ver='" + ver + "' lan='" + Method.isLegalString(Config.getInstance().getProperty(Config.LAN))
       + "' userid='" + Config.getInstance().getProperty(Config.USERID) + "'/>";
   // A fresh Type is passed as the reply handler; parser works on the static cache, so any
   // instance will do.
   HttpSession.communicateSeverData(new Type(), URL, s.getBytes("utf-8"));
  } 
  catch (UnsupportedEncodingException e)
  {
   e.printStackTrace();
  }
 }

 public void reSetSon() 
 {
  sons = null;
 }  

 /**
  * Walks events until the add end tag. Each name element becomes a Type, is appended to the cache
  * only if its id is absent, and is inserted into the table either way. For an id already stored,
  * SQLiteDatabase.insert hits the primary key and returns -1.
  */
 private void addTypes(XmlPullParser parser) throws XmlPullParserException, IOException 
  {
   int eventType = parser.getEventType();
   while ( eventType != XmlPullParser.END_DOCUMENT )
   {
     if ( eventType == XmlPullParser.START_DOCUMENT )
     {}
     else if ( eventType == XmlPullParser.END_DOCUMENT )
     {}
     else if ( eventType == XmlPullParser.START_TAG )
     {
      if(parser.getName().equals( KEY_NAME ))
      {
       try 
       {
        final Type s = new Type( parser );
        addType( s );
        insert(s.id,s.name,s.farID,s.extensible);
       }
       catch (NullPointerException e)
       {}
      }
     }
     else if ( eventType == XmlPullParser.END_TAG )
     {
      if( parser.getName().equals( "add" ) )
       return;
     }

     eventType = parser.next();
   }
  }
  
  /**
   * Walks events until the update end tag. The cache entry is replaced in place, and the row
   * update runs even when the id is not cached.
   */
  private void updateTypes(XmlPullParser parser) throws XmlPullParserException, IOException 
  {
   int eventType = parser.getEventType();
   while ( eventType != XmlPullParser.END_DOCUMENT )
   {
     if ( eventType == XmlPullParser.START_DOCUMENT )
     {}
     else if ( eventType == XmlPullParser.END_DOCUMENT )
     {}
     else if ( eventType == XmlPullParser.START_TAG )
     {
      if(parser.getName().equals( KEY_NAME ))
      {
       try 
       {
        final Type t = new Type(parser);
        updateType(t);
        update(t);
       }
       catch (NullPointerException e)
       {}
      }
     }
     else if ( eventType == XmlPullParser.END_TAG )
     {
      if( parser.getName().equals( "update" ) )
       return;
     }

     eventType = parser.next();
   }
  }   
  
  /**
   * Reads option elements until the delete end tag; only their id is used to remove the cache
   * entry and the row.
   */
  private void deleteTypes(XmlPullParser parser) throws XmlPullParserException, IOException 
  {
   int eventType = parser.getEventType();
   while ( eventType != XmlPullParser.END_DOCUMENT )
   {
     if ( eventType == XmlPullParser.START_DOCUMENT )
     {}
     else if ( eventType == XmlPullParser.END_DOCUMENT )
     {}
     else if ( eventType == XmlPullParser.START_TAG )
     {
      if( parser.getName().equals( "option" ) )
      {
       try
       {
        final Type st = new Type(parser);
        deleteType(st);
        delete(st.getID());
       }
       catch (NullPointerException e)
       {}
      }
     }
     else if ( eventType == XmlPullParser.END_TAG )
     {
      if( parser.getName().equals( "delete" ) )
       return;
     }

     eventType = parser.next();
   }
  }
  
 private void addType( Type t )
 {
  if( !types.contains(t) )
   types.addElement(t);
 }

 /**
  * Removing and then inserting at the same index keeps list order; the old object, including its
  * sons, is discarded.
  */
 private void updateType(Type t) 
 {
  if( types.contains(t) )
  {   
   final int index = types.indexOf(t);
   types.removeElementAt( index );
   types.insertElementAt( t , index);
  }
  
 }

 private void deleteType(Type t) {
  if( types.contains(t) )
   types.removeElement(t);
}
 
 public String getHint() 
 {
  return Config.getInstance().getString(R.string.STR_UPDATING_TYPE);
 }

 /**
  * Case-sensitive substring match on name. Matching ids are appended to the caller's vector
  * without clearing it, and a null or empty keyword adds nothing.
  */
 public static void findTypes(String keyword, Vector<String> v) 
 {
  if( keyword == null || keyword.length() == 0 )
   return;
  
  for( int i = 0; i < types.size(); i++ )
  {
   if( types.elementAt(i).name.indexOf(keyword) != -1 )
    v.addElement( types.elementAt(i).id );
  }  
}

public boolean equals(Object ob)
{
 if (ob instanceof Type)
  return (((Type) ob).id).equals(id);
 return false;
}

/**
 * Consistent with equals because both use only id.
 */
public int hashCode()
{
 return id.hashCode();
}

/**
 * Follows far links upward. For example, if type 3 has far 1 and type 1 has far NULL, the result
 * is type 1. The result is null if any id on the path is missing from the cache.
 */
public static Type getTopType(String id) 
{
 Type t = findType( id );
 if( t == null )
  return null;
 if( t.farID != null )
  return getTopType(t.farID);
 else
  return t;
}

/**
 * Collects types with no parent, in cache order.
 */
public static Vector<Type> getTopTypes() 
{
  Vector<Type>res = new Vector<Type>();
  for( int i = 0; i < types.size(); i++ )
  {
   if( types.elementAt(i).farID == null )
    res.addElement( types.elementAt(i) );
  }
  return res;
}

public void close() 
{
 DBInstance.getInstance().close();
}

public Cursor getAllTitles()
{
 return DBInstance.getInstance().getDB().query(DATABASE_TABLE, new String[] {KEY_ID, KEY_NAME, KEY_FARID, KEY_EXT}, null, null, null, null, null);
}

public long insert(String id ,String name, String farID, int ext) 
{
 ContentValues initialValues = new ContentValues();
 initialValues.put(KEY_ID, id );
 initialValues.put(KEY_NAME, name );
 // Leaving the key out stores NULL, so the row becomes a top type.
 if( farID != null )
  initialValues.put(KEY_FARID, farID );
 initialValues.put(KEY_EXT, ext );
 
 return DBInstance.getInstance().getDB().insert(DATABASE_TABLE, null, initialValues);
}

public boolean update(Type t) 
{
 ContentValues args = new ContentValues();
 args.put( KEY_EXT, t.extensible );
 // If farID is null, far is left out of the update, so the stored parent is kept.
 if( t.farID != null )
  args.put(KEY_FARID, t.farID );
 args.put( KEY_ID, t.getID() );
 args.put( KEY_NAME, t.getName() );
 
 // True when at least one row matched the id.
 return DBInstance.getInstance().getDB().update(DATABASE_TABLE, args, KEY_ID + "=?", new String[] { String.valueOf(t.getID()) }) > 0;
}

public boolean delete(String var) 
{
 return DBInstance.getInstance().getDB().delete(DATABASE_TABLE, KEY_ID + "=?", new String[] { String.valueOf(var) }) > 0;
}

/**
 * Runs the create statement after opening, so later queries and writes find the table.
 */
public void open() throws SQLException 
{
 DBInstance.getInstance().open();
 DBInstance.getInstance().getDB().execSQL(DATABASE_CREATE);
}

/**
 * Opens the database, reads ver from the type start tag, and hands each add, delete or update
 * section to a walker that consumes events up to its own end tag. The database is closed and the
 * version recorded only when the type end tag is reached. A caught IO or XML error leaves both
 * untouched.
 */
public void parser( XmlPullParser parser ) throws XmlPullParserException, IOException 
{
 if ( parser == null )
  return;
 try
 {
  open();
  int eventType = parser.getEventType();
  // Stays 0 if the ver attribute is missing, and then the stored version never advances.
  int localVer = 0;
  while ( eventType != XmlPullParser.END_DOCUMENT )
  {
    if ( eventType == XmlPullParser.START_DOCUMENT )
    {
     System.out.println( "Start document" );
    }
    else if ( eventType == XmlPullParser.END_DOCUMENT )
    {
     System.out.println( "End document" );
    }
    else if ( eventType == XmlPullParser.START_TAG )
    {
      if( parser.getName().equals( TYPE ) )
      {
       int size = parser.getAttributeCount();
       for( int i = 0; i < size; i++ )
       {
        if( parser.getAttributeName(i).equals("ver"))
         localVer = Integer.parseInt(parser.getAttributeValue(i));
       } 
      }
      else if( parser.getName().equals( "add" ) )
      {
       addTypes(parser);
      }
      else if( parser.getName().equals( "delete" ) )
      {
       deleteTypes(parser);
      }
      else if( parser.getName().equals( "update" ) )
      {
       updateTypes(parser);
      }
    }
    else if ( eventType == XmlPullParser.END_TAG )
    {
     if( parser.getName().equals( TYPE ) )
     {
      // The database is closed before VerDBAdapter opens its own connection.
      close();
      if( localVer > ver )
      {
       VerDBAdapter verdb = new VerDBAdapter();
       verdb.open();
       verdb.updateTitle( DATABASE_TABLE, localVer );
       verdb.close();
       ver = localVer;
      }
      break;
     }
    }    
    
    eventType = parser.next();
  }
 }
 catch (IOException e) 
 {
 }
 catch (XmlPullParserException e)
 {
 }
}

public int getColor()
{
 // Only ids "0" to "4" have colour resources; any other id returns 0.
 if( id.equals("0") )
  return Config.getInstance().getColor( R.color.T0 );
 else if( id.equals("1") )
  return Config.getInstance().getColor( R.color.T1 );
 else if( id.equals("2") )
  return Config.getInstance().getColor( R.color.T2 );
 else if( id.equals("3") )
  return Config.getInstance().getColor( R.color.T3 );
 else if( id.equals("4") )
  return Config.getInstance().getColor( R.color.T4 );
 else return 0;
}

public String getFarId()
{
 return this.farID;
}

/**
 * True as soon as any id has the ENTERANCE bit; an empty array gives false. An id missing from the
 * cache makes findType return null, and this line then throws NullPointerException. isextensible
 * and isMark below work the same way.
 */
public static boolean isEnterance(String[] ids)
{
 for(int i = 0; i < ids.length; i++)
 {
  if( findType( ids[i] ).isEnterance() )
   return true;
 }
 return false;
}

public static boolean isextensible(String[] ids)
{
 for(int i = 0; i < ids.length; i++)
 {
  if( findType( ids[i] ).isextensible() )
   return true;
 }
 return false;
}

public static boolean isMark(String[] ids)
{
 for(int i = 0; i < ids.length; i++)
 {
  if( findType( ids[i] ).isMark() )
   return true;
 }
 return false;
}

/**
 * Joins names with commas and no trailing comma: ids {"1","2"} with names A and B give "A,B", and
 * an empty array gives "".
 */
public static String combineType( String[] ids ) 
{
 StringBuffer res = new StringBuffer();
 for( int i = 0; i < ids.length; i++ )
 {
  res.append( findType( ids[i] ).getName() );
  if( i != ids.length - 1 )
   res.append( ',' );
 }
 return res.toString();
}

/**
 * Only drops the cache; the table is left as it is.
 */
public static void release()
{
 types = null;
}
}
