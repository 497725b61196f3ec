package com.qualenor.data.intoritem;

import com.qualenor.data.XMLParser;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//编辑收藏类
class editFavorite implements DownLoader, XMLParser
{
  private String url;
  private String request;
  
  /**
   * Building one queues it at once; the queue later calls downLoad, which posts request as UTF-8 to url.
   * The reply is ignored.
   */
  editFavorite( String request, String url ) 
  {
   this.request = request;
   this.url = url;
   ConnectQueue.getInstance().addDL(this);
  }

public void downLoad() 
{
 try 
 {
  HttpSession.communicateSeverData(this, url, request.getBytes("utf-8"));
 }
 catch (UnsupportedEncodingException e) 
 {
  e.printStackTrace();
 }
}
public String getHint() 
{
 return null;
}

public void parser(XmlPullParser p) throws XmlPullParserException, IOException 
{}
}
