/*
 * An asynchronous variant that uses the same cache_imaget table: a missing image is queued on a
 * worker thread instead of being fetched inline. One static ConnectQueue serves all instances. It
 * is started lazily under the class lock, and once its queue is empty it sets itself back to null
 * and ends its thread, so the next miss starts a fresh one. Each finished download stores the
 * bytes, passes them to the optional pool and calls the listener set by setHttpEnd.
 */
package com.qualenor.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import com.qualenor.data.DBInstance;
import com.qualenor.data.OsMsg;
import com.qualenor.data.object.CacheImagePool;
import com.qualenor.http.Cancelable;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpEndListener;
import com.qualenor.http.HttpSession;

import java.util.Vector;

public class CacheImageTempAsyn implements DBAdapter{
	private Context context;
	private HttpEndListener hel;
	
	private static final String DATABASE_TABLE = "cache_imaget";

    public static final String KEY_URL = "url";
    public static final String KEY_DATA = "data";
    
    private String url;
    private byte[] img_data;
    private Bitmap img;
    /**
     * Shared by every instance; it is created and cleared only while holding the
     * CacheImageTempAsyn class lock.
     */
    private static ConnectQueue cq;
    
    public CacheImageTempAsyn(Context context){
		this.context = context;
	}
	
	/**
	 * Only sets a flag on the running queue, and the worker acts on it after the current download
	 * returns.
	 */
	public static void stopDownLoading(){
		if(cq != null)
			cq.cancel();
	}
    
    public CacheImageTempAsyn(String url){
    	this.url = url;
    }
    
    public void init(byte[] data, final CacheImagePool cip){
    	if(data != null)
    		img = BitmapFactory.decodeByteArray(data, 0, data.length);
    	else{
    		// The worker holds this same lock when it clears cq, so a download is never added to a
    		// queue whose thread has already decided to stop.
    		synchronized(CacheImageTempAsyn.class){
    		if(cq == null){
    			cq = new ConnectQueue();
    			new Thread(cq).start();
    		}
    		cq.addDL(new DownLoader() {
				
				@Override
				public void downLoad() {
					img_data = HttpSession.getByteArray(url);
			        insert(url, img_data);
			        if(cip != null)
			        	cip.gotImageData(url, img_data);
			        img_data = null;
			        if(hel != null)
			        	hel.processed(false);
				}
				
				@Override
				public String getHint() {
					return null;
				}
			});
    		}
    		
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

        return DBInstance.getInstance(context).getDB().insert(DATABASE_TABLE, null, initialValues);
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
    
    public boolean equals(Object co){
    	if(co instanceof CacheImageTempAsyn)
    		return url.equals(((CacheImageTempAsyn) co).url);
    	else
    		return false;
    }
    
    public int hashCode(){
    	return url.hashCode();
    }
	
	@Override
	public void close() {
		DBInstance.getInstance(context).close();
	}

	@Override
	public Cursor getAllTitles() {
		return null;
	}

	@Override
	public void open() throws SQLException {
		// Unlike CacheImageTemp.open, this does not create the table, so cache_imaget must already
		// exist.
		DBInstance.getInstance(context).open();
	}
	
	public byte[] getCacheImage(String url) {
		Cursor c = null;
		open();
		try{
			c = DBInstance.getInstance(context).getDB().query(DATABASE_TABLE, new String[] {KEY_DATA}, KEY_URL + "=?", new String[] {String.valueOf(url)}, null, null, null);
			
			if(c.getCount() <= 0)
				return null;
			c.moveToFirst();
			return c.getBlob(0);
		}finally{
			if(c != null)
				c.close();
		}
	}
	
	public class ConnectQueue implements Runnable{
		
		public static final int DOWNLOADING = 1;
		public static final int WAITING = 2;
		private Vector<DownLoader> queue;
		private int state;
		
		private boolean canceling;
		
		private ConnectQueue(){
			queue = new Vector<DownLoader>();
		}
		
		public void run(){
			state = DOWNLOADING;
			while(true){
				
				synchronized(this){
					if(queue.isEmpty()){
						try{
							state = WAITING;
							this.wait();
							state = DOWNLOADING;
						}catch(InterruptedException e){}
					}
				}
				synchronized(this){
					try{
						String hint = queue.firstElement().getHint();
						if(hint != null){
							Message msg = new Message();
							msg.arg1 = OsMsg.MSG_CHANGE_HINT.ordinal();
							msg.obj = hint;
						}
							
						// downLoad runs while this queue's monitor is held, so addDL calls wait
						// until it returns.
						queue.firstElement().downLoad();
						
						// When a cancel has been requested, the finished head is passed to cancel
						// if it is Cancelable, and then the whole queue is cleared.
						if(canceling){
							if(!queue.isEmpty() && queue.firstElement() instanceof Cancelable)
								((Cancelable)queue.firstElement()).cancel();
							while(!queue.isEmpty())
								queue.removeElementAt(0);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					
					// The head is removed only now, so getNumOfDL counts the download in progress:
					// one running and two waiting reports 3.
					if(!queue.isEmpty())
						queue.removeElementAt(0);
				}
				synchronized(CacheImageTempAsyn.class){
				if(queue.isEmpty()){
					cq = null;
					return;
				}
				}
				// Reset after each round so that a cancel already handled does not clear items
				// added later.
				canceling = false;
			}
		}
		
		/**
		 * Ignores null and any element already queued, as judged by the DownLoader's equals, and
		 * then wakes the worker.
		 */
		public void addDL(final DownLoader dl){
			synchronized(this){
				if(queue.contains(dl))
					return;
			}
			synchronized(this){
				if(dl == null || queue.contains(dl))
					return;
				state = DOWNLOADING;
				queue.addElement(dl);
				this.notify();
			}
		}
		
		public void addDL(final DownLoader dl, final HttpEndListener httpEnd){
			synchronized(this){
				if(queue.contains(dl))
					return;
			}
			synchronized(this){
				if(dl == null || queue.contains(dl))
					return;
				state = DOWNLOADING;
				queue.addElement(dl);
				this.notify();
			}
		}
		
		public int getState(){
			return state;
		}
	    
	    public String getLoadingSubject(){
	    	return queue.isEmpty() ? null : queue.firstElement().getHint();
	    }
	    
	    public int getNumOfDL(){
	    	return queue.size();
	    }
	    
	    public void cancel(){
			canceling = true;
		}
	}
	
	/**
	 * This listener is called with false after each download started by this instance.
	 */
	public void setHttpEnd(HttpEndListener hel){
		this.hel = hel;
	}
}
