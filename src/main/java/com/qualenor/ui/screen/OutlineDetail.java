/*
 * Loads and shows a product outline as a promotion detail. continueDL posts an XML request for the
 * current id, locale and user to the mapsservice endpoint under httpadd. parser walks the XML
 * reply, appending text, tables and image views to content and extra menus to extraMenu, until the
 * closing products tag. Image views are created only when SHOWIMAGE is TRUE; when a download
 * finishes, the view is sent to the handler as an ImageDownloaded message with the image in its
 * tag.
 */
package com.qualenor.ui.screen;

import android.graphics.Bitmap;
import android.os.Message;
import android.widget.ImageView;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.database.CacheImageTempAsyn;
import com.qualenor.data.database.market.MarketData;
import com.qualenor.data.object.ExtraMenu;
import com.qualenor.data.object.TableData;
import com.qualenor.http.HttpEndListener;
import com.qualenor.http.HttpSession;
import com.qualenor.utils.Method;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OutlineDetail extends PromotionDetail {

	@Override
	public String getHint() {
		return this.getString(R.string.STR_GETTING_CONTENT);
	}

	@Override
	public void parser(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		if(parser!=null){
			int type;
			// Only txt and img start tags set this, and it is never cleared, so each text event
			// follows the most recent of those two tags.
			String tag=null;
			type=parser.getEventType();
			while(type!=XmlPullParser.END_DOCUMENT){
				switch(type){
				case XmlPullParser.START_TAG:
					 if (parser.getName().equals("txt")) {
						 tag=parser.getName();
					 } else if (parser.getName().equals("img")){
						 tag=parser.getName();
					 } else if (parser.getName().equals("tab")){
						 content.add(new TableData(parser));
					 } else if (parser.getName().equals("extramenu")){
						 // An ExtraMenu that throws NullPointerException while being built is
						 // skipped, and parsing goes on.
						 try {
		        			 extraMenu.add(new ExtraMenu(parser));
						 } catch (NullPointerException e) {
		        		 }
					 }
					 break;
				case XmlPullParser.TEXT:
					if("txt".equals(tag)){
						content.add(parser.getText());
					}else if("img".equals(tag)){
						if(Config.getInstance().getProperty(Config.SHOWIMAGE).equals(Config.TRUE)){
							final CacheImageTempAsyn ci=new CacheImageTempAsyn(parser.getText());
							final ImageView im=new ImageView(this);
							// When the download ends, the cached image is stored as the view's tag
							// rather than drawn, and the view itself is posted to the handler.
							ci.setHttpEnd(new HttpEndListener(){

								@Override
								public void processed(boolean canceled) {
									Message msg=new Message();
									im.setTag(ci.getImage(MarketData.getInstance().getCacheImage()));
									msg.obj=im;
									msg.arg1=ImageDownloaded;
									handler.sendMessage(msg);
								}});
							
							// An image already in the cache is shown at once; the view is added
							// either way, so content keeps the order of the document.
							Bitmap tm=ci.getImage(MarketData.getInstance().getCacheImage());
							if (tm != null) {
								im.setImageBitmap(tm);
							}
							content.add(im);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// Parsing stops at the closing products tag, and any events after it are not
					// read.
					if (parser.getName().equals("products")){
						return;
					}
					break;
				default:
					break;	
				}
				type=parser.next();
			}
		}
		
	}

	@Override
	public void continueDL() {
		try {
			// For id 42 and locale en_US the body is <products id='42' lan='en_US' userid='…'/>,
			// where both values first pass through Method.isLegalString, sent as UTF-8 bytes.
			HttpSession.communicateSeverData(
					this,
					new StringBuilder(httpadd)
							.append("/interface/")
							.append("mapsservice.aspx")
							.toString(),
					new StringBuilder("<products id='")
							.append(Method.isLegalString(id))
							.append("' lan='")
							.append(Method.isLegalString(this.getResources().getConfiguration().locale.toString()))
							.append("' userid='")
							.append(Config.getInstance().getProperty(Config.USERID))
							.append("'/>")
							.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this catch only logs.
			e.printStackTrace();
		}
		
	}
}
