/*
 * Parses one item element from a pull parser and renders it as either a star rating or a plain
 * text line. The constructor reads label, val and type attributes from each start tag until the
 * item's end tag, so later tags overwrite earlier values. getView picks the layout by type:
 * "grade" shows a rating bar, any other type shows "label:value" text.
 */
package com.qualenor.ui.controlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.qualenor.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CriticismItemShow {
	private String label=null;
	private int value=0;
	private String type=null;
	public CriticismItemShow(XmlPullParser parser) throws XmlPullParserException, IOException{
		if(parser==null){
			// Explicit check, so a null parser fails before any parsing starts.
			throw new NullPointerException();
		}
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
		{
			switch (eventType)
			{
			case XmlPullParser.START_TAG:
		        for (int j = 0; j < parser.getAttributeCount(); j++) {
				if(parser.getAttributeName(j).equals("label")){
					label=parser.getAttributeValue(j);
				}else if(parser.getAttributeName(j).equals("val")){
					try{
					value=Integer.parseInt(parser.getAttributeValue(j));
					}catch(NumberFormatException nme){
						// A non-numeric val is stored as -10 rather than aborting the parse.
						value=-10;
					}
				}else if(parser.getAttributeName(j).equals("type")){
					type=parser.getAttributeValue(j);
				}
			 }
			        break;
			case XmlPullParser.END_TAG:
				// Other end tags fall through to the break below and parsing continues.
				if("item".equals(parser.getName())){
					return ;
				}
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:break;
		    	
			}
			
		}
		
		
	}
	public View getView(Context c,LayoutInflater inflater) {
		
	
		View gradeItem=inflater.inflate(R.layout.control_grade_item,null);
		if("grade".equals(type)){
			
			((TextView)gradeItem.findViewById(R.id.rating)).setText(label);
			((TextView)gradeItem.findViewById(R.id.rating)).setTextColor(c.getResources().getColor(R.color.ForntFont));
			// val is treated as 0–100 and mapped to 0–5 stars; 80 gives 4.0.
			float ratingValue=(value*5f)/100f;
			((RatingBar)gradeItem.findViewById(R.id.small_ratingbar)).setRating(ratingValue);
	
		}else{
			
			TextView tv=(TextView)gradeItem.findViewById(R.id.rating);
			// String plus char concatenation, so label "Speed" and value 3 give "Speed:3".
			tv.setText(label+':'+value);
			tv.setTextColor(c.getResources().getColor(R.color.ForntFont));
			((LinearLayout)gradeItem).removeViewInLayout(tv);
			gradeItem=tv;
		}
		return gradeItem; 
	}
}
