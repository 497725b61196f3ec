/*
 * Builds a notice from an XML pull parser by reading the id, title and publishdate attributes of a
 * notice tag and the text that follows. getShow shows the title and text in an alert dialog that
 * has one OK button.
 */
package com.qualenor.data;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.qualenor.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Notice {

	private String id;
	private String title;

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	private String publishDate;
	private String text;

	/**
	 * Reading stops at the first end tag of any element, and a missing id at that point throws
	 * NullPointerException. Text is only kept when the latest start tag was notice. If the
	 * document ends before an end tag, the constructor returns normally and id may be null.
	 */
	public Notice(XmlPullParser parser) throws XmlPullParserException, IOException, NullPointerException {

		if (parser == null)
			throw new NullPointerException();
		int eventType = parser.getEventType();
		String name = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
			} else if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("notice")) {
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if (parser.getAttributeName(i).equals("id"))
							id = parser.getAttributeValue(i);
						else if (parser.getAttributeName(i).equals("title"))
							title = parser.getAttributeValue(i);
						else if (parser.getAttributeName(i).equals("publishdate"))
							publishDate = parser.getAttributeValue(i);
					}
				}

				name = parser.getName();

			} else if (eventType == XmlPullParser.END_TAG) {
				if (id == null)
					throw new NullPointerException();
				return;
			} else if (eventType == XmlPullParser.TEXT) {
				if ("notice".equals(name))
					text = parser.getText();
			}
			eventType = parser.next();
		}

	}

	public String getPublishDate() {
		return publishDate;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The OK button has no listener, so it only dismisses the dialog.
	 */
	public Dialog getShow(Context c) {
		return new AlertDialog.Builder(c).setIcon(R.drawable.alert_dialog_icon).setTitle(title)

		.setMessage(text)

		.setPositiveButton(R.string.STR_OK, null).create();
	}
}
