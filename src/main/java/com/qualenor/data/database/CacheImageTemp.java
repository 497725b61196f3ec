/*
 * A blocking image cache keyed by URL, backed by its own cache_imaget table. Construction looks up
 * the stored blob at once. If there is none, it downloads the image on the calling thread and
 * stores it, so the constructor may wait on the network. The class also implements DownLoader
 * itself, and its hint shows the number of downloads pending in the shared ConnectQueue.
 */
package com.qualenor.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.DBInstance;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpSession;

public class CacheImageTemp implements DBAdapter, DownLoader{
	
	private static final String DATABASE_TABLE = "cache_imaget";
	private static final String DATABASE_CREATE = 
        "create table IF NOT EXISTS cache_imaget (url NVARCHAR(1000) not null primary key, data BLOB not null);";

    public static final String KEY_URL = "url";
    public static final String KEY_DATA = "data";
    
    private String url;
    private byte[] img_data;
    private Bitmap img;
    
    public CacheImageTemp(String url){
    	this.url = url;
    	// This runs before any getImage call, so when the row existed a new instance already holds
    	// its bitmap.
    	byte[] data = getCacheImage(url);
    	init(data);
    }
    
    public void init(byte[] data){
    	if(data != null)
    		img = BitmapFactory.decodeByteArray(data, 0, data.length);
    	else
    		downLoad();
    }
    
    public void release(){
    	img = null;
    }
    
    @Override
	public void downLoad() {
		// Stores the bytes but does not decode them, so img stays null until the row is read back
		// from the table.
		img_data = HttpSession.getByteArray(url);
        insert(url, img_data);
	}
    
    public long insert(String url, byte[] data) 
    {
    	
    	open();
    	
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_URL, url);
        initialValues.put(KEY_DATA, data);

        return DBInstance.getInstance().getDB().insert(DATABASE_TABLE, null, initialValues);
    }
    
    @Override
	public String getHint() {
		// With three queued downloads this gives the loading text followed by "(3)".
		return Config.getInstance().getString(R.string.STR_GETTING_IMG) + "(" + ConnectQueue.getInstance().getNumOfDL() + ")";
	}
    
    /**
     * When nothing is stored, init downloads inline and this still returns null, because downLoad
     * does not decode; the next call finds the new row.
     */
    public Bitmap getImage(){
    	if(img != null)
    		return img;
    	else{
    		byte[] data = getCacheImage(url);
    		init(data);
    		if(img != null)
    			return img;
    	}
		return null;
    }
    
    public String toString(){
		return url;
	}
    
    public boolean equals(Object co){
    	if(co instanceof CacheImageTemp)
    		return url.equals(((CacheImageTemp) co).url);
    	else
    		return false;
    }
    
    public int hashCode(){
    	return url.hashCode();
    }
	
	@Override
	public void close() {
		DBInstance.getInstance().close();
	}

	@Override
	public Cursor getAllTitles() {
		return null;
	}

	@Override
	public void open() throws SQLException {
		DBInstance.getInstance().open();
		// Makes sure cache_imaget exists before each read or write.
		DBInstance.getInstance().getDB().execSQL(DATABASE_CREATE);
	}
	
	public byte[] getCacheImage(String url) {
		Cursor c = null;
		open();
		try{
			c = DBInstance.getInstance().getDB().query(DATABASE_TABLE, new String[] {KEY_DATA}, KEY_URL + "=?", new String[] {String.valueOf(url)}, null, null, null);
			
			if(c.getCount() <= 0)
				return null;
			c.moveToFirst();
			return c.getBlob(0);
		}finally{
			if(c != null)
				c.close();
		}
	}
	
	/**
	 * Deletes every row but keeps the table, and returns true in every case.
	 */
	public static boolean dropTable(Context c) {
		DBInstance.getInstance(c).open();
		DBInstance.getInstance(c).getDB().execSQL(DATABASE_CREATE);
		DBInstance.getInstance(c).getDB().delete(DATABASE_TABLE, null, null);
		return true;
	}
}
