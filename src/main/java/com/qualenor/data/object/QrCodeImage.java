/*
 * Reads a qr element: w and h give the grid size in modules, and the base64 text of a nested
 * binval element gives one bit per module. setImage must run before getView. It draws the bits
 * into a white bitmap, each zero bit as a black 2x2 square, centred in a bitmap sized by a scale
 * factor. getView wraps that bitmap in a padded ImageView.
 */
package com.qualenor.data.object;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QrCodeImage {
	private int w;
	private int h;
	private byte[] data;
	private static final int ItemHBlank=10;
	private Bitmap img;
	private int scale;
	
	public QrCodeImage(XmlPullParser parser) throws XmlPullParserException, IOException{
		if (parser == null) {
			return;
		}
		String ctl = null;
		int eventType = parser.getEventType();

		loop:
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				System.out.println("Start document");
				break;
			case XmlPullParser.END_DOCUMENT:
				System.out.println("End document");
				break;
			case XmlPullParser.START_TAG:
				if ("qr".equals(parser.getName())) {
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if (parser.getAttributeName(i).equals("w")) {
							w=Integer.parseInt(parser.getAttributeValue(i));
						} else if (parser.getAttributeName(i).equals("h")) {
							h=Integer.parseInt(parser.getAttributeValue(i));
						}
					}
				} else if ("binval".equals(parser.getName()))
					ctl = parser.getName();
				break;

			case XmlPullParser.END_TAG:
				// ctl is cleared at every end tag, so only text directly inside binval is decoded.
				ctl = null;
				if (parser.getName().equals("qr")) {
					break loop;
				}
				break;
			case XmlPullParser.TEXT: {
				if ("binval".equals(ctl))
					data=Base64.decode(parser.getText());
			}
				break;
			}
			eventType = parser.next();
		}
		// A qr without binval data throws. setImage divides by w and h, so both must be non-zero.
		if(data==null){
			throw new NullPointerException();
		}
	}
	
	public void setImage(int maxWidth,int maxHeight){
		// Takes the largest whole scale that fits inside a 10-pixel margin on each side, with a
		// minimum of 2. For example, maxWidth 300, maxHeight 200 and w = h = 25 give 280/25 = 11
		// and 180/25 = 7, so scale is 7 and the bitmap is 175x175.
		scale=(maxWidth-(ItemHBlank<<1))/w;
		if(scale>(maxHeight-(ItemHBlank<<1))/h) scale=(maxHeight-(ItemHBlank<<1))/h;
		if(scale<2) scale=2;
		img=Bitmap.createBitmap(w*scale, h*scale, Bitmap.Config.RGB_565);
		img.eraseColor(Color.WHITE);
		
		// Each module is drawn 2 pixels wide whatever the scale, so the 50-pixel grid is centred:
		// (175 - 50) / 2 = 62.
		int startx=(w*scale-(w<<1))>>1;
		int starty=(h*scale-(h<<1))>>1;
		// Bits are read from the highest bit down. Bit index k = i*8 + (7 - j) maps to column k %
		// w and row k / w; with w = 25, k = 24 is column 24 of row 0 and k = 25 is column 0 of row
		// 1.
		for(int i=0;i<data.length;i++){
			for(int j=7;j>=0;j--){
				if((data[i] & (1<<j))==0){
					img.setPixel(((((i<<3)+(7-j))%w)<<1)+startx , ((((i<<3)+(7-j))/w)<<1)+starty, Color.BLACK);
					img.setPixel(((((i<<3)+(7-j))%w)<<1)+startx+1 , ((((i<<3)+(7-j))/w)<<1)+starty, Color.BLACK);
					img.setPixel(((((i<<3)+(7-j))%w)<<1)+startx , ((((i<<3)+(7-j))/w)<<1)+starty+1, Color.BLACK);
					img.setPixel(((((i<<3)+(7-j))%w)<<1)+startx+1 , ((((i<<3)+(7-j))/w)<<1)+starty+1, Color.BLACK);
				}
			}
		}
	}
	
	public View getView(Context c){
		ImageView iv=new ImageView(c);
		iv.setImageBitmap(img);
		iv.setPadding(5, 5, 5, 5);
		return iv;
	}
}
