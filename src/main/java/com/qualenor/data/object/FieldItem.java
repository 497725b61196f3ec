/*
 * Builds one form field from a field element: var, label, type and val come from its attributes, a
 * nested required tag marks it required, and each nested option tag adds one SelectOption. getView
 * creates the input view on first use and caches it. Once the view exists, getVal reads the value
 * from the view's FieldItemControl tag instead of the XML default. Equality and hashing use var
 * alone.
 */
package com.qualenor.data.object;

import android.content.Context;
import android.view.View;

import com.qualenor.data.intoritem.SelectOption;
import com.qualenor.ui.EditItem;
import com.qualenor.ui.controlers.FieldItemControl;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FieldItem {

	private String var;
	private String label;
	private String type;
	private ArrayList<SelectOption> option;
	private boolean required;
	private String val;//默认值
	private View view;
	
	/**
	 * Sets only var; label, type and the options stay null.
	 */
	FieldItem(String var){
		this.var=var;
	}
	
	public View getView(Context c){
		SelectOption[] storage=null;
		if(option!=null){
			// The options are copied into an array on every call, but the array is only used on
			// the first call, when the view is built.
			storage=new SelectOption[option.size()];
			option.toArray(storage);
		}
		if(view==null){
			// The view is created once. Later calls return the same view, even if they pass a
			// different Context.
			view=EditItem.getItem(c, var, label,type, null, storage, required);
		}
		return view;
	}
	
	public FieldItem(XmlPullParser parser) throws XmlPullParserException, IOException{
		if(parser==null) return;
		int eventType = parser.getEventType();
		while(eventType!=XmlPullParser.END_DOCUMENT){
			switch(eventType){  
	            case XmlPullParser.START_DOCUMENT:  
	                break;  
	            case XmlPullParser.START_TAG:  
	                // The for loop is the whole body of this if, so the else-if branches below
	                // test the tag name, not the attributes.
	                if(parser.getName().equals("field"))
	                	for(int i=0;i<parser.getAttributeCount();i++){
	                		if(parser.getAttributeName(i).equals("var")) var=parser.getAttributeValue(i);
	                		else if(parser.getAttributeName(i).equals("label")) label=parser.getAttributeValue(i);
	                		else if(parser.getAttributeName(i).equals("type")) type=parser.getAttributeValue(i);
	                		else if(parser.getAttributeName(i).equals("val")) val=parser.getAttributeValue(i);
	                	}
	                else if(parser.getName().equals("required")) required=true;
	                else if(parser.getName().equals("option")) setOption(parser,var);
	                break;  
	            case XmlPullParser.END_TAG:
	            	if(parser.getName().equals("field")) {
	            		// A field without var, label or type throws a NullPointerException; val is
	            		// optional.
	            		if(var==null||label==null||type==null) throw new NullPointerException();
	            		return;
	            	}
	               break;
			}
			eventType=parser.next();
		}
	}

	/**
	 * Consumes events up to the option's end tag and leaves the parser on that tag, so the
	 * caller's next() moves past it. An option is added only when it has both var and label, e.g.
	 * var="a" label="A" adds SelectOption("a", field, "A").
	 */
	private void setOption(XmlPullParser parser, String field) throws XmlPullParserException, IOException {
		if(parser==null) return;
		String ovar=null;
		String olabel=null;
		int eventType = parser.getEventType();
		loop:
		while(eventType!=XmlPullParser.END_DOCUMENT){
			switch(eventType){  
	            case XmlPullParser.START_DOCUMENT:  
	                break;  
	            case XmlPullParser.START_TAG:  
	                if(parser.getName().equals("option"))
	                	for(int i=0;i<parser.getAttributeCount();i++){
	                		if(parser.getAttributeName(i).equals("var")) ovar=parser.getAttributeValue(i);
	                		else if(parser.getAttributeName(i).equals("label")) olabel=parser.getAttributeValue(i);
	                	}
	                break;  
	            case XmlPullParser.END_TAG:
	            	// The loop exits without calling next(); the caller advances the parser.
	            	if(parser.getName().equals("option")) break loop;
	               break;
			}
			eventType=parser.next();
		}
		if(ovar!=null&&olabel!=null){
			if(option==null) option=new ArrayList<SelectOption>();
			option.add(new SelectOption(ovar,field,olabel));
		}
	}
	
	public boolean getReq(){
		return required;
	}
	public ArrayList<SelectOption> getOptions(){
		return option;
	}
	public String getVar(){
		return var;
	}
	public String getLabel(){
		return label;
	}
	public String getType(){
		return type;
	}
	public String getVal(){
		// Once the view exists, the current content replaces val, so later calls still return the
		// last value read even if the view is gone.
		if(view!=null){
			FieldItemControl fic=(FieldItemControl)view.getTag();
			val=fic.getContent();
		}
		return val;
	}

	@Override
	public boolean equals(Object ob){
		if(ob instanceof FieldItem){
			// Compares var only; calling this on an item whose var is null throws a
			// NullPointerException.
			return var.equals(((FieldItem)ob).var);
		}
		return false;
	}
	@Override
	public int hashCode(){
		return var.hashCode();
	}
}
