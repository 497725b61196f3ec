/*
 * Builds one criticism record from an XML pull parser and renders it into a list-item view. The
 * constructor reads events until the closing record tag and leaves the parser there, so the caller
 * can continue with the next record. On the way it takes record attributes, captures the body of
 * the text element and hands each item element to CriticismItemShow. getView fills a possibly
 * recycled view with these values and one child view per item.
 */
package com.qualenor.ui.controlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.data.intoritem.SelectOption;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CritiItemView {
	public static final String CTYPE="critype";
	public static final String CTEXT="text";
	private String critimsg;
	private String type;
	private String publisher;
	private String date;
	private String crid;
	private Vector<CriticismItemShow> criticismItems=new Vector<CriticismItemShow>();
	public CritiItemView(Context c,XmlPullParser parser) throws NullPointerException, XmlPullParserException,IOException{
		// A null parser leaves every field null and the item list empty.
		if(parser==null){
			return;
		}
		String currentTag=null;
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
		{
			switch (eventType)
			{
			
			case XmlPullParser.START_DOCUMENT:
			
				System.out.println("Start document");
				
		    break;
		    
		    case XmlPullParser.END_DOCUMENT:
		    	
		    	System.out.println("End document");
		    	
		    break;
		    
		    case XmlPullParser.START_TAG:
		        
		        if(parser.getName().equals("record")){
		        	int size=parser.getAttributeCount();
		        	for (int i = 0; i < size; i++) {
						if(parser.getAttributeName(i).equals(CTYPE)){
							// Stores the label SelectOption returns for the raw attribute value,
							// not the raw value itself.
							type=SelectOption.getLabel(CTYPE, parser.getAttributeValue(i));
						}else if(parser.getAttributeName(i).equals("date")){
							date=parser.getAttributeValue(i);
						}else if(parser.getAttributeName(i).equals("username")){
							publisher=parser.getAttributeValue(i);
						}
						else if(parser.getAttributeName(i).equals("crid")){
							crid=parser.getAttributeValue(i);
						}
						
							
					}
		        }else if(parser.getName().equals(CTEXT)){
		        	// Marks that the next TEXT event holds the comment body. It is cleared after
		        	// one capture, so later text is not taken.
		        	currentTag=parser.getName();
		        }
		        else if(parser.getName().equals("item")){
		        	// CriticismItemShow advances this same parser to the item's end tag, so the
		        	// loop resumes after that item.
		        	CriticismItemShow civ=new CriticismItemShow(parser);
		        	criticismItems.add(civ);
		        }
		        
		    break;
		    
		    case XmlPullParser.END_TAG:
		    	// Returning here stops reading at the record boundary rather than consuming the
		    	// rest of the document.
		    	if(parser.getName().equals("record")){
					return;
				}
		    break; 
		    case XmlPullParser.TEXT:
		    	if(CTEXT.equals(currentTag)){
		    		critimsg=parser.getText();
		    		currentTag=null;
		    	}
		    break;
		    	
			}
			
		}
		
	
		
	}
	public String getType() {
	
		return type;
	}
	public String getDate() {
		return date;
	}
	public String getPublisher() {
		return publisher;
	}
	public String getText() {
		
		return critimsg;
	}
	/**
	 * viewableItem is a recycled view or null; null inflates a fresh layout.
	 */
	public View getView(Context c,LayoutInflater mInflater,View viewableItem) {
		if(viewableItem==null){
			viewableItem=mInflater.inflate(R.layout.component_list_item_criti, null);
		}
		((TextView)viewableItem.findViewById(R.id.username)).setText(publisher);
		((TextView)viewableItem.findViewById(R.id.critype)).setText(type);
		((TextView)viewableItem.findViewById(R.id.datetime)).setText(date);
		
		
		((TextView)viewableItem.findViewById(R.id.commit)).setText(critimsg);
		LinearLayout itemsLayout=((LinearLayout)viewableItem.findViewById(R.id.linearLayout_items));
		// A recycled view still holds the previous record's item rows, so they are cleared before
		// adding this record's rows.
		itemsLayout.removeAllViews();
		for (int i=0;i<criticismItems.size();i++) {
			itemsLayout.addView(criticismItems.elementAt(i).getView(c,mInflater));
		}
			
		
		
		
		return viewableItem;
	}
	public String getId() {
		
		return crid;
	}
}
