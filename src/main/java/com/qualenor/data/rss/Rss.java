package com.qualenor.data.rss;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A whole feed. Reads the parser forward to <channel> and builds the channel there. A null parser
 * or a feed without a channel throws NullPointerException, which callers read as "no feed".
 */
public class Rss
{
	private RssChannel channel;
	
	public Rss(XmlPullParser xpp) throws XmlPullParserException, IOException
	{
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			if (eventType == XmlPullParser.START_TAG && RssChannel.CHANNEL.equals(xpp.getName()))
			{
				channel = new RssChannel(xpp);
				return ;
			}
			eventType = xpp.next();
		}
		throw new NullPointerException("no channel");
	}
	
	public RssChannel getChannel()
	{
		return channel;
	}
}
