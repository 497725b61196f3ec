/*
 * Download task for a map image. A static list, shared by all instances, holds the URLs that are
 * queued or being fetched. A later task for the same URL does not download: it attaches its Map to
 * the queued task found through ConnectQueue. downLoad writes the bytes to every attached Map
 * through MarketData; if the fetch returns null, it queues a new task that carries the same
 * attached maps.
 */
package com.qualenor.data.object;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.database.market.Map;
import com.qualenor.data.database.market.MarketData;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DL;
import com.qualenor.http.HttpSession;

import java.util.ArrayList;

public class MapImageDL extends DL {
	private String url;
	private Map map;
	private ArrayList<Map> sameMap;
	private boolean needDl;
	private static ArrayList<String> downloading=new ArrayList<String>();
	
	public MapImageDL(Map item,String url){
		map=item;
		this.url=url;
		// Only the first task for a URL sets needDl; the others only add their Map to that task.
		if(!downloading.contains(url)){
			needDl=true;
			downloading.add(url);
		}else{
			MapImageDL mid=(MapImageDL) ConnectQueue.getInstance().find(url);
			mid.addSame(item);
		}
	}
	
	private void addSame(Map m){
		if(sameMap==null) sameMap=new ArrayList<Map>();
		sameMap.add(m);
	}

	@Override
	public void downLoad() {
		if(needDl){
		byte[] img_data=HttpSession.getByteArray(url);
		if(img_data!=null){
		  map.setImageData(img_data);
		  MarketData.getInstance().updateMapImage(map);
		  
		  if(sameMap!=null){
			  for(Map m:sameMap){
				  m.setImageData(img_data);
				  MarketData.getInstance().updateMapImage(m);
			  }
		  }
		  img_data=null;
		  downloading.remove(url);
		  if(sameMap!=null) sameMap.clear();
		  
		}else{
			downloading.remove(url);
			// The URL is removed before the retry is built, so the new constructor finds it absent
			// and sets needDl.
			MapImageDL retry=new MapImageDL(map,url);
			retry.sameMap=sameMap;
			ConnectQueue.getInstance().addDL(retry);
		  }
		}
	}

	@Override
	public String getHint() {
		// Shows maps done out of the total; for example, with 10 maps and 3 tasks still queued the
		// suffix is "(7/10)".
		return Config.getInstance().getString(R.string.STR_DOWNLOADING_MAP)+
				"("+
				(MarketData.getInstance().getMapLenght()-ConnectQueue.getInstance().getNumOfDL())+
				"/"+MarketData.getInstance().getMapLenght()+")";
	}

	@Override
	public void cancel() {
		MarketData.getInstance().close();
		// Also empties the static URL list, so later tasks download again.
		clear();
	}
	
	@Override
	public String toString(){
		return url;
	}
	
	public static void clear(){
		downloading.clear();
	}

}
