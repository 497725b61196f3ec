/*
 * Describes an extra menu entry. It can be read from the attributes of an extramenu start tag,
 * with parsing stopping at its end tag, or built directly from its five values. The class is
 * Serializable, with a fixed serialVersionUID.
 */
package com.qualenor.data.object;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExtraMenu implements Serializable {
	// 版本序列号，作为区分的标志。
	private static final long serialVersionUID = -5074557541746575447L; // JVM 使用该序列号在序列化期间验证序列化对象是否与已加载的同一类兼容。
	private String label;
	private String url;
	private String var;
	private boolean enc;
	private String protocol;
	
	public ExtraMenu(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser == null) {
			return;
		}
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				System.out.println("Start document");
				break;
			case XmlPullParser.END_DOCUMENT:
				System.out.println("End document");
				break;
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("extramenu")) {
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						// var is tested in its own if, outside the else-if chain below; the
						// attribute names differ, so each attribute still sets at most one field.
						if (parser.getAttributeName(i).equals("var")) {
							var = parser.getAttributeValue(i);
						}
						if (parser.getAttributeName(i).equals("label")) {
							label = parser.getAttributeValue(i);
						} else if (parser.getAttributeName(i).equals("extraform")) {
							url = parser.getAttributeValue(i);
						} else if (parser.getAttributeName(i).equals("enc")) {
							// enc becomes true only when the value is exactly "1"; any other value
							// leaves it false.
							if (parser.getAttributeValue(i).equals("1"))
								enc = true;
						} else if (parser.getAttributeName(i).equals("protocol")) {
							protocol = parser.getAttributeValue(i);
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("extramenu")) {
					// The closing tag requires var, label and extraform; if any is missing, a
					// NullPointerException is thrown. enc and protocol are optional.
					if (var == null || label == null || url == null) {
						throw new NullPointerException();
					}
					return;
				}
			}
			// If the document ends before an extramenu end tag, the loop stops and the constructor
			// returns with whatever fields were read.
			eventType = parser.next();
		}
	}

	public ExtraMenu(String var, String label, String url, boolean enc, String protocol) {
		this.label = label;
		this.url = url;
		this.var = var;
		this.enc = enc;
		this.protocol = protocol;
	}

	public String getLabel() {
		return label;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Returns the value of the var attribute.
	 */
	public String getId() {
		return var;
	}

	public boolean getEnc() {
		return enc;
	}

	public String getProtocol() {
		return protocol;
	}

}
