/*
 * Holds one RSS item read from an XmlPullParser positioned on the item start tag, or holds only an
 * author when RssChannel uses it as a lookup key. The parsing constructor records the name of each
 * start tag, clears it at each end tag, and copies the text in between into the field for that
 * name. It stops on the item end tag. Equality and hash code depend only on author.
 */
package com.qualenor.data.rss;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssItem
{
	private String title;
	private String link;
	private String author;
	private String protype;
	private String pubdate;
	private String menustring;
	private String detail;
	
	public static final String TITLE  = "title";
	public static final String LINK   = "link";
	public static final String AUTHOR = "author";
	public static final String PROTYPE= "category";
	public static final String PUBDATE= "pubDate";
	public static final String MENUSTRING = "comments";
	public static final String DETAIL = "description";
	
	/**
	 * For <item><title>A</title><author>B</author></item> this sets title to A and author to B and
	 * returns with the parser on the item end tag. If the document ends first, the loop stops
	 * there. Tags with no matching constant, such as guid, are skipped.
	 */
	public RssItem(XmlPullParser xpp) throws XmlPullParserException, IOException
	{
		String tagName = null;
		if (xpp == null) {
			return ;
		}
		
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				System.out.println("Start document");
				break;
			case XmlPullParser.END_DOCUMENT:
				System.out.println("End document");
				break;
			case XmlPullParser.START_TAG:
				tagName = xpp.getName();
				break;
			case XmlPullParser.END_TAG:
				tagName = null;
				if ("item".equals(xpp.getName())) {
					return;
				}
				break;
			case XmlPullParser.TEXT:
				if(TITLE.equals(tagName))
				{
					title = xpp.getText();
				}
				else if(LINK.equals(tagName))
				{
					link = xpp.getText();
				}
				else if(AUTHOR.equals(tagName))
				{
					author = xpp.getText();
				}
				else if(PROTYPE.equals(tagName))
				{
					protype = xpp.getText();
				}
				else if(PUBDATE.equals(tagName))
				{
					pubdate = xpp.getText();
				}
				else if(MENUSTRING.equals(tagName))
				{
					menustring = xpp.getText();
				}
				else if(DETAIL.equals(tagName))
				{
					detail = xpp.getText();
				}
				break;
			}
			eventType = xpp.next();
		}
	}
	
	/**
	 * Builds a key whose other fields stay null, for contains and equals lookups by author.
	 */
	public RssItem(String author)
	{
		this.author = author;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getLink()
	{
		return link;
	}
	
	public String getAuthor()
	{
		return author;
	}
	
	public String getProtype()
	{
		return protype;
	}
	public String getPubDate()
	{
		return pubdate;
	}
	public String getMenuString()
	{
		return menustring;
	}
	public String getDetail()
	{
		return detail;
	}
	
	@Override
	public boolean equals(Object ob)
	{
		boolean b = false;
		if (ob instanceof RssItem)
		{
			// Compares author only; two items without an author are equal.
			b = author == null ? ((RssItem)ob).author == null : author.equals(((RssItem)ob).author);
		}
		return b;
	}

	/**
	 * Matches equals: a null author hashes to 0, like every other item without an author.
	 */
	@Override
	public int hashCode()
	{
		return author == null ? 0 : author.hashCode();
	}
}
