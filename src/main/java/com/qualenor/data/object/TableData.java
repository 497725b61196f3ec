/*
 * Parses a tab element into table data. A head element gives the column labels and a list of
 * prorate integers. Each tr element becomes one row of td texts, appended in document order.
 * setHead and setItem each consume events up to their own end tag, and the outer loop's next()
 * then moves past it. getRecords copies the rows into a new outer array.
 */
package com.qualenor.data.object;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TableData {
	private String[] tabHead;
	private int[] prorate;
	private Vector<String[]> records = new Vector<String[]>();// 二维字符串数组

	public TableData(XmlPullParser tab) throws XmlPullParserException, IOException {
		if (tab == null) {
			return;
		}
		int eventType = tab.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.END_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				
				
				if (tab.getName().equals("head")) {
					setHead(tab);
				} else if (tab.getName().equals("tr")) {
					setItem(tab);
				}
				break;
			case XmlPullParser.END_TAG:
				// Only the tab end tag stops parsing. Other end tags fall out of the switch,
				// because this is the last case.
				if (tab.getName().equals("tab"))
					return;
				
			}
			eventType = tab.next();
		}
	}

	public void setHead(XmlPullParser head) throws XmlPullParserException, IOException {
		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<Integer> prorates = new ArrayList<Integer>();
		int eventType = head.getEventType();
		loop:
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.END_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if (head.getName().equals("field")) {
					for (int i = 0; i < head.getAttributeCount(); i++) {
						if (head.getAttributeName(i).equals("label")) {
							labels.add(head.getAttributeValue(i));
						} else if (head.getAttributeName(i).equals("prorate")) {
							// Labels and prorates are collected separately, so a field without a
							// prorate shifts the indexes. Fields (A,30), (B), (C,70) give labels
							// [A,B,C] but prorate [30,70]. A non-numeric value throws
							// NumberFormatException.
							prorates.add(Integer.parseInt(head.getAttributeValue(i)));
						}
					}
				}
				break;

			case XmlPullParser.END_TAG:
				if (head.getName().equals("head")) {
					// Stops on the head end tag without calling next(); the constructor's loop
					// advances.
					break loop;
				}
			}
			eventType = head.next();
		}
		tabHead = new String[labels.size()];
		prorate = new int[prorates.size()];
		labels.toArray(tabHead);
		for (int i = 0; i < prorates.size(); i++)
			prorate[i] = prorates.get(i);
	}

	public void setItem(XmlPullParser record) throws XmlPullParserException, IOException {
		ArrayList<String> cells = new ArrayList<String>();
		int eventType = record.getEventType();
		String ctl = null;
		loop:
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.END_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if (record.getName().equals("td")) {
					ctl = record.getName();
					// The empty string is added when the td opens, so an empty td still gives a
					// cell. Text replaces it, and the last text event wins: <td>x</td><td/> gives
					// ["x", ""].
					cells.add("");

				}
				break;
			case XmlPullParser.TEXT:
				if ("td".equals(ctl))
					cells.set(cells.size() - 1, record.getText());
				break;
			case XmlPullParser.END_TAG:
				// Clearing ctl at every end tag keeps text outside a td from overwriting the last
				// cell.
				ctl = null;
				if (record.getName().equals("tr")) {
					break loop;
				}
			}
			eventType = record.next();
		}
		String[] s = new String[cells.size()];
		cells.toArray(s);
		records.addElement(s);
	}

	public int[] getProrate() {
		return prorate;
	}

	public String[] getHeadString() {
		return tabHead;
	}

	public String[][] getRecords() {
		// Only the outer array is new; each row is the same array stored in records.
		String[][] res = new String[records.size()][];
		records.copyInto(res);

		return res;
	}
}
