/*
 * Performs the same update as SetMap for a market's shop data, keyed on the market element and the
 * stored shop version, with setShop rewriting the rows. Unlike SetMap, it does not reinitialize
 * MarketData, returns at once on a null parser, and ignores IO and XML errors.
 */
package com.qualenor.data.database.market;

import com.qualenor.data.DBInstance;
import com.qualenor.data.XMLParser;
import com.qualenor.data.intoritem.MarketLabel;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SetShop implements XMLParser {

    MarketLabel market;

    public SetShop(MarketLabel market) {
        this.market = market;
    }

    @Override
    public void parser(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser == null) {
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
					if (parser.getName().equals("market")) {
						int size = parser.getAttributeCount();
						for (int i = 0; i < size; i++) {
							if (parser.getAttributeName(i).equals("id")) {
								id = parser.getAttributeValue(i);
								if (!market.getID().equals(id)) {
									return;
								}
							} else if (parser.getAttributeName(i).equals("ver")) {
								// An unparsable ver is ignored, so the version check is skipped
								// and the version saved at the end is 0; a bad count still throws.
								try {
									oldversion = market.getShopVer();
									newversion = Integer.parseInt(parser
											.getAttributeValue(i));
									if (newversion <= oldversion) {
										return;
									}
								} catch (NumberFormatException e) {
								}
							} else if (parser.getAttributeName(i).equals(
									"count")) {
								int count = Integer.parseInt(parser
										.getAttributeValue(i));
								MarketData.getInstance().setNum(count);
							}
						}
						// Runs once per matching market element, after all its attributes; setShop
						// reads the shop content from the parser before the new version is stored.
						if (id != null) {
							if (market.getShopVer() != 0) {
								market.setShopVer(0, DBInstance.getInstance()
										.getDB());
							} else {
								MarketData.getInstance().dropShop();
								MarketData.getInstance().createShop();
							}
							MarketData.getInstance().setShop(parser);
							market.setShopVer(newversion, DBInstance
									.getInstance().getDB());
						}
					}
					break;
				}
				eventtype = parser.next();
			}
		} catch (IOException e) {

		} catch (XmlPullParserException e) {

		}
	}

}
