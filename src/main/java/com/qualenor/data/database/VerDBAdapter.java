/*
 * Keeps one version number per data subject in the verhandler table and copies them into the
 * static ver fields of the item classes. setAllVer loads the table into those fields. If the query
 * fails it creates the table, and it adds a row at version 0 for each subject that has none.
 * updateTitle writes a new version back by subject. reset drops the table, so the next setAllVer
 * starts every version from zero.
 */
package com.qualenor.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.qualenor.data.Config;
import com.qualenor.data.DBInstance;
import com.qualenor.data.intoritem.CriticismFilter;
import com.qualenor.data.intoritem.CriticismItem;
import com.qualenor.data.intoritem.LeadboardItem;
import com.qualenor.data.intoritem.MarketLabel;
import com.qualenor.data.intoritem.SearchItem;
import com.qualenor.data.intoritem.SelectOption;
import com.qualenor.data.intoritem.Type;

import java.util.ArrayList;

public class VerDBAdapter implements DBAdapter
{
	public static final String KEY_ROWID = "_id";
    public static final String KEY_SUBJECT = "subject";
    public static final String KEY_VER = "ver";

    

    /**
     * The order matters: setVer maps index 0 to Type, 1 to MarketLabel, 2 to SearchItem and so on,
     * and the dataVer enum lists the same order.
     */
    private static String[] verSubject = {"type", "homepage", "search", "searchoption", "criticismfilter", "criticismitem", "leadboarditem"};
    private final Context context;

    public enum dataVer{
    	type, homepage, search, searchoption, criticismfilter, criticismitem, leadboarditem
    }
    
    public VerDBAdapter() 
    {
        // Always takes the application context from Config, so no Context is needed to build an
        // instance.
        this.context = Config.getInstance().getApplicationContext();
    }

    @Override
    public void open() throws SQLException 
    {
        DBInstance.getInstance(context).open();
    }

    /**
     * Does not open the database itself; setAllVer calls it only after opening. It drops the table
     * first, so any stored versions are lost.
     */
    public static void createTable(Context context) 
    {
    	String DATABASE_TABLE = "verhandler";
    	String DATABASE_CREATE = 
            "create table IF NOT EXISTS verhandler (_id integer primary key autoincrement, subject VARCHAR(30) not null, ver integer not null );";
    	
        String DROP_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
        
        DBInstance.getInstance(context).getDB().execSQL(DROP_TABLE);
        DBInstance.getInstance(context).getDB().execSQL(DATABASE_CREATE);
    }

    public static void reset(Context context) 
    {
    	String DATABASE_TABLE = "verhandler";
    	
    	// Opened here and closed at the end, so callers do not need an open connection.
    	DBInstance.getInstance(context).open();

		Type.reset();
		MarketLabel.reset();
		SearchItem.reset();
		SelectOption.reset();
		CriticismFilter.reset();
		CriticismItem.reset();
		LeadboardItem.reset();
		
        String DROP_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;
        
        DBInstance.getInstance(context).getDB().execSQL(DROP_TABLE);
        DBInstance.getInstance(context).close();
    }
    
    @Override
    public void close() 
    {
    	DBInstance.getInstance(context).close();
    }

    /**
     * Adds a row without checking whether the subject already exists, so calling it twice for one
     * subject leaves two rows.
     */
    public static long insertTitle(String subject, int ver, Context context) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SUBJECT, subject);
        initialValues.put(KEY_VER, ver);
        return DBInstance.getInstance(context).getDB().insert("verhandler", null, initialValues);
    }

    
    public boolean deleteTitle(long rowId) 
    {
        // Unlike getTitle, the id is compared unquoted, as in _id=5.
        return DBInstance.getInstance(context).getDB().delete("verhandler", KEY_ROWID + "=" + rowId, null) > 0;
    }

    @Override
    public Cursor getAllTitles() 
    {
        return DBInstance.getInstance(context).getDB().query(
				"verhandler", 
				new String[] {KEY_ROWID, KEY_SUBJECT, KEY_VER}, 
        		null, 
        		null, 
        		null, 
        		null, 
        		null);
    }

    public Cursor getTitle(long rowId) throws SQLException 
    {
        Cursor mCursor = DBInstance.getInstance(context).getDB().query(true, 
        		"verhandler", 
        		new String[] {KEY_ROWID, KEY_SUBJECT, KEY_VER},
                KEY_ROWID + "='" + rowId + "'", 
                null,
        		null, 
        		null, 
        		null, 
        		null);

        if (mCursor != null) 
            mCursor.moveToFirst();
        
        return mCursor;
    }
    
    public Cursor getTitle(String subject) throws SQLException 
    {
        Cursor mCursor = DBInstance.getInstance(context).getDB().query(true, 
        		"verhandler", 
        		new String[] {KEY_ROWID, KEY_SUBJECT, KEY_VER},
                KEY_SUBJECT + "=?", 
                new String[] {String.valueOf(subject)},
        		null, 
        		null, 
        		null, 
        		null);

        if (mCursor != null) 
            mCursor.moveToFirst();
        return mCursor;
    }
    
    public boolean updateTitle(String subject, int ver) 
    {
        ContentValues args = new ContentValues();
        args.put(KEY_VER, ver);
        // Returns false when no row has the subject; it does not insert one.
        return DBInstance.getInstance(context).getDB().update("verhandler", args, KEY_SUBJECT + "=?", new String[] {String.valueOf(subject)}) > 0;
    }
    
    public static void setAllVer(Context context){
    	int i;
    	VerDBAdapter verdb = new VerDBAdapter();
    	verdb.open();
    	Cursor c;
    	String subject;
    	ArrayList<String> missing;
    	
    	// A failed query, such as one on a missing table, rebuilds the table and queries again.
    	try{
    		c = verdb.getAllTitles();
    	}catch(Exception e){
    		createTable(context);
    		c = verdb.getAllTitles();
    	}
    	// An empty table means no version was ever stored, so every field is set to 0 and one row
    	// is added per subject.
    	if(c.getCount() == 0){
    		c.close();
    		
    		Type.ver = 0;
    		MarketLabel.ver = 0;
            SearchItem.ver = 0;
            SelectOption.ver = 0;
            CriticismFilter.ver = 0;
            CriticismItem.ver = 0;
            LeadboardItem.ver = 0;
    		for(i = 0; i < verSubject.length; i++){
    			insertTitle(verSubject[i], 0, context);
    		}
    		return;
    	}
    	
    	c.moveToFirst();
		missing = new ArrayList<String>();
		// missing holds the subjects not yet seen in the table. For example, if only "type" and
		// "search" rows exist, the other five subjects get version 0 and a new row each.
		for(String name:verSubject)
			missing.add(name);
		
    	do{
    		// Columns 1 and 2 are subject and ver, following the projection in getAllTitles.
    		subject = c.getString(1);
    		// If a subject appears in two rows, the later row's version wins, and the second
    		// remove finds nothing to remove.
    		setVer(subject, c.getInt(2));
    		missing.remove(subject);
    	}while(c.moveToNext());
    	c.close();
    	for(i = 0; i < missing.size(); i ++){
			setVer(missing.get(i), 0);
			insertTitle(missing.get(i), 0, context);
		}
    }
    
    /**
     * Matches by position in verSubject, so changing an entry there changes which field it sets.
     * Subjects that match no branch are ignored.
     */
    private static void setVer(String subject, int ver){
    	if(subject.equals(verSubject[0]))
    		Type.ver = ver;
        else if(subject.equals(verSubject[1]))
        	MarketLabel.ver = ver;
        else if(subject.equals(verSubject[2]))
        	SearchItem.ver = ver;
        else if(subject.equals(verSubject[3]))
        	SelectOption.ver = ver;
        else if(subject.equals(verSubject[4]))
        	CriticismFilter.ver = ver;
        else if(subject.equals(verSubject[5]))
        	CriticismItem.ver = ver;
        else if(subject.equals(verSubject[6]))
        	LeadboardItem.ver = ver;
    }
}
