/*
 * Base type for option fields synced from the server, each holding var, label, type and son, read
 * either from an XML "field" element or from a table row. Two items are equal when their var
 * values match, and the Vector helpers use that to add, replace or remove entries. parser reads a
 * server reply: it opens storage, takes the version from the root element, and hands add, delete
 * and update blocks to the subclass. At the root end tag it closes storage and raises the version.
 */
package com.qualenor.data.intoritem;

import android.database.Cursor;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.XMLParser;
import com.qualenor.http.DownLoader;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SelectItems implements DownLoader, XMLParser {
	protected String var;
	private String label;
	private String type;
	private String son;
	
	private Vector<SelectItems> selectOptions;
	
	/**
	 * Reads the attributes of the "field" start tag and returns at the matching end tag, leaving
	 * the parser there for the caller. It throws NullPointerException when var is missing. For
	 * <field var="a" label="L"><optionset>x</optionset></field>, var is a, label is L and son is
	 * x.
	 */
	protected SelectItems(XmlPullParser xpp) throws NullPointerException, XmlPullParserException, IOException {
		int eventType;
		String curEle = null;

		if(xpp != null) {
			eventType = xpp.getEventType();

			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType) {
				case XmlPullParser.START_DOCUMENT:
					System.out.println("Start document");
					break;
				case XmlPullParser.END_DOCUMENT:
					System.out.println("End document");
					break;
				case XmlPullParser.START_TAG:
					if(xpp.getName().equals("field")) {	
						String attribute;
						int count;
						attribute = null;
						count = xpp.getAttributeCount();
						for(int i = 0; i < count; i++) {
							attribute =xpp.getAttributeName(i);
							if(attribute.equals("var"))
								var = 	xpp.getAttributeValue(i);
							else if(attribute.equals("type"))
								type = xpp.getAttributeValue(i);
							else if(attribute.equals("label"))
								label = xpp.getAttributeValue(i);
						}

						if(var == null)
							throw new NullPointerException();
					} else {
						if(xpp.getName().equals("optionset")) {
							curEle = xpp.getName();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if(xpp.getName().equals("field")) {
						return;
					}
					break;
				case XmlPullParser.TEXT:
					if("optionset".equals(curEle)) {
						// Text is taken only right after an optionset start tag; with two
						// optionsets holding x and y, son becomes xy.
						if(son == null) {
							son = xpp.getText();
						} else {
							son += xpp.getText();
						}
					}
					// Cleared after every text event, so later text inside the field is not
					// appended.
					curEle = null;
					break;
				}
				eventType = xpp.next();
			}
		}
	}

	/**
	 * Columns must come in the order var, label, type, son, as getAllTitles queries them.
	 */
	protected SelectItems(Cursor c) {
		var = c.getString(0);
		label = c.getString(1);
		type = c.getString(2);
		son = c.getString(3);
	}
	
	protected SelectItems() {
		
	}
	
	public String getID() {
		return var;
	}
	
	public String getType() {
		return type;
	}
	
	public String getSon() {
		return son;
	}
	
	public String getLabel() {
		return label;
	}

	protected abstract void addField(XmlPullParser xpp) throws XmlPullParserException, IOException; 
	protected abstract  void deleteField(XmlPullParser xpp) throws XmlPullParserException, IOException;
	protected abstract void updateField(XmlPullParser xpp) throws XmlPullParserException, IOException;
	
	/**
	 * contains relies on equals, so an item whose var is already present is not added twice.
	 */
	protected void addField(Object o, Vector<SelectItems> items) {
		if(!items.contains(o)) {
			items.addElement((SelectItems) o);
		}
	}

	/**
	 * Replaces the element in place, keeping its index in the Vector.
	 */
	protected void updateField(Object o, Vector<SelectItems> items) {
		if(items.contains(o)) {
			int index = items.indexOf(o);
			items.removeElementAt(index);
			items.insertElementAt((SelectItems) o, index);
		}
	}

	protected void deleteField(Object o, Vector<SelectItems> items) {
		if(items.contains(o)) {
			items.removeElement(o);
		}
	}
	
	public abstract String getRootName();
	public abstract void close();
	public abstract void open();
	public abstract void setVer(int ver);
	public abstract int getVer();
	
	public Vector<SelectItems> getSelectOption() {
		return selectOptions;
	}
	
	public void setSelectOptions(Vector<SelectItems> v) {
		selectOptions = v;
	}

	@Override
	public String getHint() {
		return Config.getInstance().getString(R.string.STR_UPDATING_OPIONS);
	}
	
	@Override
    public boolean equals(Object ob) {
		// An item with no var is never equal to anything, itself included.
		if(var == null)
			return false;
		if(ob instanceof SelectItems) {
			return ((SelectItems)ob).var.equals(var);
        }
		else {
			return false;
		}
    }
	
	@Override
    public int hashCode() {
		return var.hashCode();
    }
	
	/**
	 * localVer stays 0 when the root has no ver attribute, so the stored version is then kept. An
	 * IOException or XmlPullParserException is swallowed and ends parsing without close or setVer.
	 * A reply with ver 5 over a stored 3 calls setVer(5), while a reply with ver 2 leaves it
	 * unchanged.
	 */
	public void parser(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int eventType;
		int localVer;

		if(xpp != null) {
			try {
				open();
				eventType = xpp.getEventType();
				localVer = 0;

				while(eventType != XmlPullParser.END_DOCUMENT){
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						System.out.println("Start document");
						break;
					case XmlPullParser.END_DOCUMENT:
						System.out.println("End document");
						break;
					case XmlPullParser.START_TAG:
						if(xpp.getName().equals(getRootName())) {
							String attribute;
							int count;
							attribute = null;
							count = xpp.getAttributeCount();
							for(int i = 0; i < count; i++) {
								attribute =xpp.getAttributeName(i);
								if(attribute.equals("ver"))
									localVer = Integer.parseInt(xpp.getAttributeValue(i));
							}
						}
						else if(xpp.getName().equals("add")) {
							addField(xpp);
						}
						else if(xpp.getName().equals("delete")) {
							deleteField(xpp);
						}
						else if(xpp.getName().equals("update")) {
							updateField(xpp);
						}
						break;
					case XmlPullParser.END_TAG:
						if(xpp.getName().equals(getRootName())) {
							// Storage is closed before the version is written, since setVer uses
							// its own adapter.
							close();
							if(localVer > getVer()) setVer(localVer);
							return;
						}
						break;
					}
					eventType = xpp.next();
				}
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			}
		}
	}
}
