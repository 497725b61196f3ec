/*
 * Contract for objects that fill themselves from an XML pull parser and pass on parse and I/O
 * errors.
 */
package com.qualenor.data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public interface XMLParser {

	public void parser(XmlPullParser parser) throws XmlPullParserException,
			IOException;
}
