/*
 * Reads and writes subject/value pairs in the config table of the database that DBInstance
 * provides for the given context. Only open and createTable call DBInstance.open, so callers open
 * the database before the other methods. When a query for all rows fails with an SQLiteException,
 * the table is rebuilt empty and the query runs again.
 */
package com.qualenor.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import com.qualenor.data.DBInstance;

public class ConfigDBAdapter {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_SUBJECT = "subject";
    public static final String KEY_VAL = "val";

    private static final String TAG = "config";

    private static final String DATABASE_TABLE = "config";
    private static final String DATABASE_CREATE = 
        "create table IF NOT EXISTS config (_id integer primary key autoincrement, subject VARCHAR(20) not null, val VARCHAR(30) not null);";

    private final Context context;
    
    public ConfigDBAdapter(Context ctx) 
    {
        this.context = ctx;
    }
    
    public void open() throws SQLException 
    {
        DBInstance.getInstance(context).open();
    }
    
    /**
     * Drops any existing config table before creating it, so every stored pair is lost.
     */
    public static void createTable(Context c) 
    {
        String DROP_TABLE = "DROP TABLE IF EXISTS config";
        
        DBInstance.getInstance(c).open();
        DBInstance.getInstance(c).getDB().execSQL(DROP_TABLE);
        DBInstance.getInstance(c).getDB().execSQL(DATABASE_CREATE);
    }

    public void close() 
    {
    	DBInstance.getInstance(context).close();
    }

    /**
     * Static, so it can run before an instance exists; it does not open the database itself.
     */
    public static long insertTitle(String subject, String val, Context c) 
    {
    	
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SUBJECT, subject);
        initialValues.put(KEY_VAL, val);

        return DBInstance.getInstance(c).getDB().insert(DATABASE_TABLE, null, initialValues);
    }

    
    public boolean deleteTitle(long rowId) 
    {
        // The id is quoted: rowId 5 gives _id='5'. Returns true only when a row was deleted.
        return DBInstance.getInstance(context).getDB().delete(DATABASE_TABLE, KEY_ROWID + "='" + rowId + "'", null) > 0;
    }

    public Cursor getAllTitles() 
    {
    	Cursor cursor;
    	
    	try{
	        cursor = DBInstance.getInstance(context).getDB().query(
	        		DATABASE_TABLE, 
	        		new String[] {KEY_ROWID, KEY_SUBJECT, KEY_VAL}, 
	        		null, 
	        		null, 
	        		null, 
	        		null, 
	        		null);
    	}catch(SQLiteException ex){
    		// Rebuilds the table empty and then runs the same query again on it.
    		createTable(context);
    		cursor = getAllTitles();
    	}
        return cursor;
    }

    public Cursor getTitle(long rowId) throws SQLException 
    {
        Cursor mCursor = DBInstance.getInstance(context).getDB().query(true, DATABASE_TABLE,new String[] {KEY_ROWID, KEY_SUBJECT, KEY_VAL},
                		KEY_ROWID + "='" + rowId + "'", null,
                		null, null, null, null);
        // Moved to the first row; when nothing matches the cursor is empty, so callers should
        // check getCount.
        if (mCursor != null) 
            mCursor.moveToFirst();
        
        return mCursor;
    }
    
    public Cursor getTitle(String subject) throws SQLException 
    {
        // The subject is bound as a parameter, and distinct=true merges identical rows.
        Cursor mCursor = DBInstance.getInstance(context).getDB().query(true, DATABASE_TABLE,new String[] {KEY_ROWID, KEY_SUBJECT, KEY_VAL},
                		KEY_SUBJECT + "=?", new String[] {String.valueOf(subject)},
                		null, null, null, null);
        if (mCursor != null) 
            mCursor.moveToFirst();
        return mCursor;
    }
    
    /**
     * The rows are matched by their subject column. Returns
     * true when at least one row changed.
     */
    public boolean updateTitle(String subject, String val) 
    {
        ContentValues args = new ContentValues();
        args.put(KEY_VAL, val);

        return DBInstance.getInstance(context).getDB().update(DATABASE_TABLE, args, KEY_SUBJECT + "=?", new String[] {String.valueOf(subject)}) > 0;
    }
}
