/*
 * Caches downloaded images by URL as blobs in the cache_image table and turns them into a Bitmap
 * on request. getImage first returns the bitmap already held in memory, then falls back to the
 * stored blob. Only when no row exists does it queue a download on the shared ConnectQueue. That
 * download stores the bytes and reports them to the optional CacheImagePool, but it does not set
 * the in-memory bitmap, so a later getImage call picks the image up from the table.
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
import com.qualenor.data.object.CacheImagePool;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpEndListener;
import com.qualenor.http.HttpSession;

public class CacheImage implements DBAdapter{
	/**
	 * Passed to the download queue with each queued download; it is null when the one-argument
	 * constructor is used.
	 */
	private HttpEndListener hel;
	
	private static final String DATABASE_TABLE = "cache_image";
	private static final String DATABASE_CREATE = 
        "create table IF NOT EXISTS cache_image (url NVARCHAR(1000) not null primary key, data BLOB not null );";

    public static final String KEY_URL = "url";
    public static final String KEY_DATA = "data";
    
    private String url;
    private byte[] img_data;
    private Bitmap img;
    
    public CacheImage(String url){
    	this.url = url;
    }
    
    public CacheImage(String url, HttpEndListener hel){
    	this.url = url;
    	this.hel = hel;
    }
    
    /**
     * BitmapFactory returns null for bytes it cannot decode, which leaves img null. A null blob
     * queues a download, and init returns before that download finishes.
     */
    public void init(byte[] data, final CacheImagePool cip){
    	if(data != null)
    		img = BitmapFactory.decodeByteArray(data, 0, data.length);
    	else{
    		ConnectQueue.getInstance().addDL(new DownLoader() {
				
				@Override
				public void downLoad() {
					img_data = HttpSession.getByteArray(url);
			        insert(url, img_data);
			        if(cip != null)
			        	cip.gotImageData(url, img_data);
			        // Cleared after use so this object keeps no copy of the bytes once the
			        // download is done.
			        img_data = null;
				}
				
				@Override
				public String getHint() {
					return Config.getInstance().getString(R.string.STR_GETTING_IMG) + "(" + ConnectQueue.getInstance().getNumOfDL() + ")";
				}
			}, hel);
    		
    	}
    }
    
    public void release(){
    	img = null;
    }
    
    public long insert(String url, byte[] data) 
    {
    	
    	open();
    	
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_URL, url);
        initialValues.put(KEY_DATA, data);

        // The url column is the primary key, so inserting a URL that already has a row fails and
        // SQLiteDatabase.insert returns -1.
        return DBInstance.getInstance().getDB().insert(DATABASE_TABLE, null, initialValues);
    }
    
    public Bitmap getImage(final CacheImagePool cip){
    	if(img != null)
    		return img;
    	else{
    		byte[] data = getCacheImage(url);
    		init(data, cip);
    		if(img != null)
    			return img;
    	}
		return null;
    }
    
    public String toString(){
		return url;
	}
    
    /**
     * Equality and hashCode both depend only on url, so two instances for the same URL match in
     * hash-based collections.
     */
    public boolean equals(Object co){
    	if(co instanceof CacheImage)
    		return url.equals(((CacheImage) co).url);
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
		// The table is created on every open if it is missing, so insert and getCacheImage never
		// query a missing table.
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
	 * Empties the table but keeps it. It creates the table first so the delete cannot fail, and it
	 * returns true in every case.
	 */
	public static boolean dropTable(Context c) {
		DBInstance.getInstance(c).open();
		DBInstance.getInstance(c).getDB().execSQL(DATABASE_CREATE);
		DBInstance.getInstance(c).getDB().delete(DATABASE_TABLE, null, null);
		DBInstance.getInstance(c).close();
		return true;
	}
}
