/*
 * SAX handler base that reports the text of chosen elements to subclasses. startElement records
 * the element name and attributes and calls setStart. characters looks that name up in the array
 * given to the constructor and, on a match, calls processNode with its index. endElement calls
 * setEnd and clears the name.
 */
package com.qualenor.http;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseSaxHandler extends DefaultHandler
{
	private String currentName;
	private String[] localNames = null;
	
	//调用process时需要用到
	private Attributes atts;
	private int nodeIndex;
	
	public abstract void processNode(int nodeIndex,Attributes atts,String innerText);
	public abstract void setStart(String uri, String localName);
	public abstract void setEnd(String uri, String localName);
	public abstract void connectFailed(String url);
	
	//子类在创建时便可决定监听什么样的节点，重载基类的四个方法，分别监听其开始、内容、结束。
	//注意：若节点含内容，则分别调用其setStart,processNode,setEnd.
	public BaseSaxHandler(String[] localNames)
	{
		this.localNames = localNames;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	throws SAXException
	{
		Log.i("xml:log","startElement" + ":" + localName);
		Log.i("xml:log", "qName" + ":" + qName);
		
		// A parser without namespaces gives an empty localName; the name is then the qName.
		currentName = localName.length() > 0 ? localName : qName;
		setStart(uri ,currentName);
		atts = attributes;
	}
	
	@Override
	public void endElement(String uri,String localName,String qName)
	throws SAXException
	{
		Log.i("xml:log","endElement" + ":" + localName);
		Log.i("xml:log", "qName" + ":" + qName);
		
		// setEnd gets the raw localName, without the qName fallback used in startElement.
		setEnd(uri, localName);
		// With the name cleared, text after a nested end tag is not reported, such as the y in
		// <a>x<b/>y</a>.
		currentName = null;
	}
	
	@Override
	public void characters(char[] ch,int start,int length)
	throws SAXException
	{
		Log.i("xml:log","innerString" + ":" + new String(ch,start,length));
		 
		//判断是哪一个节点，是不是我们感兴趣的
		nodeIndex = -1;
		for(int i = 0; i < localNames.length; i++)
		{
			if(localNames[i].equals(currentName))
			{
				nodeIndex = i;
				break;
			}
		}
		
		// SAX may split one run of text over several characters calls, so processNode can fire
		// more than once for a single element.
		if (nodeIndex >= 0)
			processNode(nodeIndex, atts, new String(ch,start,length));
	}
}
