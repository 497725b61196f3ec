/*
 * Contract for reading XML from a pull parser into an Android Message, given a list of field items
 * and a first tag name.
 */
package com.qualenor.data;

import android.os.Message;

import com.qualenor.data.object.FieldItem;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public interface XMLParserMessage {
	 public Message parser(ArrayList<FieldItem> fis, XmlPullParser parser, String firstTag) throws XmlPullParserException,
		IOException ;
}
