/*
 * Keeps decoded bitmaps keyed by URL, plus a list of URLs still being fetched. getCacheImage
 * answers from the table; otherwise it asks a CacheImage, handing it this pool, and if that gives
 * nothing it marks the URL as downloading and returns null. gotImageData later decodes the bytes,
 * stores the bitmap and clears the mark.
 */
package com.qualenor.data.object;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qualenor.data.database.CacheImage;
import com.qualenor.http.HttpEndListener;

import java.util.ArrayList;
import java.util.Hashtable;

public class CacheImagePool {
	private Hashtable<String,Bitmap>imgCache=new Hashtable<String,Bitmap>();   //里面存放的是图片资源
	private ArrayList<String> downloading=new ArrayList<String>();
	
	
	public Bitmap getCacheImage(String url,HttpEndListener hd){
		Bitmap back=null;
		// While a URL is marked, every call returns null at once, so a second CacheImage is not
		// created for it.
		if(downloading.contains(url)){
		     back=null;
	    }else{
		if (!imgCache.containsKey(url)) {
			CacheImage ci=new CacheImage(url,hd);
			if(ci.getImage(this)!=null){
				imgCache.put(url, ci.getImage(this));
				back=imgCache.get(url);
			}else{
				downloading.add(url);
				back=null;
			}
		}else{
			back=imgCache.get(url);
		}
	    }
		return back;
	}
	
	public void gotImageData(String url,byte[] imgData){
		if(imgData!=null){
			Bitmap img=BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
			if(img!=null)
				imgCache.put(url, img);
		}
		// The mark is cleared even when the bytes are null or do not decode, so the next request
		// for that URL tries again.
		downloading.remove(url);
	}
	
	public void clear(){
		imgCache.clear();
	}
}
