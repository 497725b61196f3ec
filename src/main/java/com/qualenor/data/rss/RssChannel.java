/*
 * Builds an RSS channel from an XmlPullParser, which the constructor advances event by event until
 * the channel end tag or the end of the document. Each item start tag is handed to an RssItem,
 * which reads up to its own end tag, so the channel loop resumes after the item. Other start tags
 * set tagName, and the next TEXT event fills the matching channel field. Items are kept in a
 * Vector and can be looked up by author through RssItem's author-only equality.
 */
package com.qualenor.data.rss;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssChannel
{
	private Vector<RssItem> items;
	private String 					title;
	private String 					link;
	private String 					copyright;
	private String 					category; 
	private String 					pubDate;
	private int    					ttl;
	private String 					lan;
	private String 					description;//描述标签 
	
	public static final String  CHANNEL  = "channel";
	public static final String  ITEM     = "item";
	public static final String  TITLE    = "title";
	public static final String  LINK     = "link";
	public static final String  COPYRIGHT= "copyright";
	public static final String  CATEGORY = "category";
	public static final String  GEN      = "generator";
	public static final String  PUBDATE  = "lastBuildDate";
	public static final String  IMG      = "image";
	public static final String  TTL      = "ttl";
	public static final String  LAN      = "language";
	public static final String  DESC     = "description";
	
	/**
	 * With a null parser the constructor returns at once and items stays null. The text of a ttl
	 * element goes through Integer.parseInt, so a non-numeric value ends construction with a
	 * NumberFormatException.
	 */
	public RssChannel(XmlPullParser xpp) throws XmlPullParserException, IOException
	{
		String tagName = null;
		if (xpp == null) {
			return ;
		}
		
		items = new Vector<RssItem>();
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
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
				// 如果是item标签，那么我们就解析它
				if (xpp.getName().equals(ITEM)) {
					try
					{
						// When this returns, the parser sits on the item end tag, and the xpp.next
						// call below moves past it; an item that throws NullPointerException is
						// dropped.
						items.addElement(new RssItem(xpp));
					}
					catch (NullPointerException n)
					{
						//invalid item, do nothing here
					}					
				}
				else {
					tagName = xpp.getName();
				}

				break;
			// 遇到channel结束标签时停止解析
			case XmlPullParser.END_TAG:
				// Clearing tagName keeps the text between sibling tags out of the field of the tag
				// that just closed.
				tagName = null;
				if (xpp.getName().equals(CHANNEL)) {
					return ;
				}
				break;
			// 如果遇到了文本标签
			case XmlPullParser.TEXT:
				if(TITLE.equals(tagName))
				{
					title = xpp.getText();
				}
				else if(LINK.equals(tagName))
				{
					link = xpp.getText();
				}
				else if(COPYRIGHT.equals(tagName))
				{
					copyright = xpp.getText();
				}
				else if(CATEGORY.equals(tagName))
				{
					category = xpp.getText();
				}
				else if(PUBDATE.equals(tagName))
				{
					pubDate = xpp.getText();
				}
				else if(TTL.equals(tagName))
				{
					ttl = Integer.parseInt(xpp.getText());
				}
				else if(LAN.equals(tagName))
				{
					lan = xpp.getText();
				}
				else if(DESC.equals(tagName))
				{
					description = xpp.getText();
				}
				break;
			}
			eventType = xpp.next();
		}

	}
	
	public Vector<RssItem> getItem()
	{
		return this.items;
	}
	
	/**
	 * Returns the first item whose author equals the given one, or null. For example, with items
	 * by A, B and A, getItem("A") gives the first of them; a null author matches the first item
	 * that has no author.
	 */
	public RssItem getItem(String author)
	{
		RssItem ret = null;
		if (hasItem(author))
		{
			for (int i = 0; i < items.size(); i++)
			{
				if (items.elementAt(i).equals(new RssItem(author)))
				{
					ret = items.elementAt(i);
					break;
				}
			}
		}
		return ret;
	}
	public boolean hasItem(String author)
	{
		return items.contains(new RssItem(author));
	}
	public String getTitle()
	{
		return title;
	}
	
	public String getLink()
	{
		return link;
	}
	
	public String getCopyRight()
	{
		return copyright;
	}
	public String getCategory()
	{
		return category;
	}
	public String getPubDate()
	{
		return pubDate;
	}
	public String getLanguage()
	{
		return lan;
	}
	public String getDESC()
	{
		return description;
	}
	public int getTtl()
	{
		return ttl;
	}
}
