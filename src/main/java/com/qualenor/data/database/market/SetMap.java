/*
 * Applies a downloaded map XML to one market. When the map element names this market with a newer
 * version, the stored map is rewritten through MarketData and the new version is saved. MarketData
 * is reinitialized on every exit, including early returns, swallowed IO or XML errors and a null
 * parser.
 */
package com.qualenor.data.database.market;

import com.qualenor.data.DBInstance;
import com.qualenor.data.XMLParser;
import com.qualenor.data.intoritem.MarketLabel;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SetMap implements XMLParser {

    MarketLabel market;

    public SetMap(MarketLabel market) {
        this.market = market;
    }

    @Override
    public void parser(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser == null) {
			MarketData.getInstance().init();
			return;
		}
		String id = null;
		int oldversion, newversion = 0;
		try {
			int eventtype = parser.getEventType();
			while (eventtype != XmlPullParser.END_DOCUMENT) {
				switch (eventtype) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("map")) {
						int size = parser.getAttributeCount();
						// Attributes are handled in document order, so a count that precedes a
						// rejecting id or ver is still passed to setNum.
						for (int i = 0; i < size; i++) {
							if (parser.getAttributeName(i).equals("id")) {
								id = parser.getAttributeValue(i);
								if (!market.getID().equals(id)) {
									return;
								}
							} else if (parser.getAttributeName(i).equals("ver")) {
								oldversion = market.getMapVer();
								newversion = Integer.parseInt(parser
										.getAttributeValue(i));
								// E.g. stored version 3 with ver 5 goes on, while ver 3 returns
								// with nothing changed.
								if (newversion <= oldversion) {
									return;
								}
							} else if (parser.getAttributeName(i).equals(
									"count")) {
								int count = Integer.parseInt(parser
										.getAttributeValue(i));
								MarketData.getInstance().setNum(count);
							}
						}
						if (id != null) {
							// A non-zero stored version is first set to 0, and only at version 0
							// are the map tables dropped and recreated. Without a ver attribute,
							// the version saved at the end is 0.
							if (market.getMapVer() != 0) {
								market.setMapVer(0, DBInstance.getInstance()
										.getDB());
							} else {
								MarketData.getInstance().dropMap();
								MarketData.getInstance().createMap();
							}
							MarketData.getInstance().setMap(parser);
							market.setMapVer(newversion, DBInstance
									.getInstance().getDB());
						}
					}
					break;
				}
				eventtype = parser.next();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		} finally {
			MarketData.getInstance().init();
		}
	}

}
