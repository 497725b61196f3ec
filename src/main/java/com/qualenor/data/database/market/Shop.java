/*
 * Shop holds one store or product record: an id, a name, a discount type, a far link to another
 * shop, and an ordered list of three-element entries of the form {tag name, first attribute value,
 * text}. A record can be built from an XML item element, from a "^" and "|" delimited string such
 * as the one a database row carries, or from ready-made values. getOther turns the entry list back
 * into that delimited string, refreshing the "type" entry from the type array first, so a record
 * can be saved and rebuilt. Equality and hashing use only the id, and matchCount is a plain
 * counter that callers raise and reset.
 */
package com.qualenor.data.database.market;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.qualenor.data.rss.RssItem;

import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 用于店面产品信息的基本存储处理
 *
 */
public class Shop implements Serializable{
	
	public static final String className = "Shop";  // 类名
	/**
	 * SP separates the fields of one entry, and BSP separates the entries from each other.
	 */
	public static final String SP = "^";   // 分割子项
	public static final String BSP = "|";
	private static final long serialVersionUID = 1L;
	
	public static final int occupy = 1;
	private Vector<String[]> v; //数据的集合
	
	private String id; // ID
	protected String name; // 名字
	private String distype;  // 折扣信息
	private String far; // 分店信息
	
	private String[] type; // 用于存放类型
	
	private int matchCount; // 用于匹配更新
	
	/**
	 * 用于产品的解析
	 * @param parser
	 * @throws XmlPullParserException 
	 * @throws IOException 
	 */
	public Shop(XmlPullParser parser) throws XmlPullParserException, IOException {
		v = new Vector<String[]>();
		// Parsing starts at whatever event the parser is on now, so the caller must place it at or
		// just before the item start tag.
		int state = parser.getEventType();
		while (state != XmlPullParser.END_DOCUMENT){
			if (state == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) { // 获取ID
					for (int i = 0; i < parser.getAttributeCount(); i++){
						if (parser.getAttributeName(i).equals("id")){
							id = parser.getAttributeValue(i);
						} else if (parser.getAttributeName(i).equals("name")){
							name = parser.getAttributeValue(i);
						} else if (parser.getAttributeName(i).equals("discusstype")){
							distype = parser.getAttributeValue(i);
						} else if (parser.getAttributeName(i).equals("far")){
							far = parser.getAttributeValue(i);
						} else if (parser.getAttributeName(i).equals("extraType")){
							// A comma-separated value such as "a,b" becomes {"a","b"}, and getType
							// then returns it as is.
							type = parser.getAttributeValue(i).split(",");
						}
					}
				} else {
					// Any child tag becomes one entry. For example, <addr k="x">road</addr> gives
					// {"addr","x","road"}. If the tag has no attributes, s[1] stays null.
					String[] s = new String[3];
					s[0] = parser.getName();
					if (parser.getAttributeCount() != 0)
						s[1] = parser.getAttributeValue(0);
					int eventType = state;
					StringBuffer sb = new StringBuffer();
					// This loop reads events up to the end tag with the same name and joins every
					// text event on the way. The outer next() call therefore resumes after the
					// whole child element.
					while (!((eventType == XmlPullParser.END_TAG) && parser.getName().equals(s[0]))){
						eventType = parser.next();
						if (eventType == XmlPullParser.TEXT)
							sb.append(parser.getText());
					}
					s[2] = sb.toString();
					v.addElement(s);
				}
			} else if ((state == XmlPullParser.END_TAG) && parser.getName().equals("item")){ // 直接返回
				// The method returns without advancing, so the parser is left on the item end tag.
				return ;
			}
			state = parser.next();
		}
	}
	
	/**
	 * 用于存放数据
	 * @param id
	 * @param name
	 * @param other  name|type|*|... 每项以^分割
	 */
	public Shop(String id, String name, String distype, String far, String other){
		this.id = id;
		this.name = name;
		this.distype = distype;
		this.far = far;
		v = new Vector<String[]>();
		// Format is "name^attr^text|name^attr^text". For example, "type^^a,b|addr^x^road" gives
		// {"type","","a,b"} and {"addr","x","road"}. Trailing empty fields are kept, so an entry
		// with empty text still has three elements.
		String[] varValue = other.split("\\"+ BSP);
		for (int i = 0; i < varValue.length; i ++){
			String[] s = varValue[i].split("\\" + SP, -1);
			v.addElement(s);
		}
	}

	/**
	 * 初始化vector
	 * @param id
	 * @param name
	 * @param distype
	 * @param far
	 * @param v
	 */
	public Shop(String id, String name, String distype, String far,  Vector<String[]> v){
		this.id = id;
		this.name = name;
		this.distype = distype;
		this.far = far;
		this.v = v;
	}
	
	/**
	 * 分支作用 仅仅是用来取ID
	 * @param id
	 */
	public Shop(String id){
		this.id = id;
	}
	
	/**
	 * 用于在数据库中读取对象
	 * @param c 必须是运用自定义sql  && 在使用的时候防止重名
	 */
	public Shop(Cursor c){
		// The query must return id, name, distype, far and other as columns 0 to 4, in that order.
		this(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
	}
	// 取得名字
	public String getName(){
		return name;
	}
	// 取得折扣信息
	public String getDisType(){
		return distype;
	}
	// 取得extraType信息
	public String[] getType(){
		// When the XML gave no extraType, the array is built on the first call from the "type"
		// entry's text and cached for later calls.
		if (type == null){
			createType();
		}
		return type;
	}
	// 制造type信息
	private void createType(){
		type = getContent("type").split(",");
	}
	//  取得logo
	public Bitmap getLogo(){
		return null;
	}
	// 取得内容
	public String getContent(String cname){
		// The scan is linear, and the text of the first entry with a matching name is returned.
		// The result is null when no entry matches.
		for (int i = 0; i < v.size(); i ++){
			String[] s = v.elementAt(i);
			if (s[0].equals(cname)){
				return s[2];
			}
		}
		return null;
	}
	// 取得内容
	public String[] getContents(){
		Vector<String> res = new Vector<String>();
		for (int i = 0; i < v.size(); i ++){
			String[] s = v.elementAt(i);
			// Entries named type or logo are skipped. Every other entry is shown as
			// "attribute:text", so {"addr","x","road"} becomes "x:road".
			if (s[0].equals("type") || s[0].equals("logo"))
				continue;
			res.addElement(s[1] + ':' + s[2]);
		}
		if (!res.isEmpty()){
			String[] rr = new String[res.size()];
			for (int i = 0; i < rr.length; i ++){
				rr[i] = res.elementAt(i);
			}
			return rr;
		}
		return new String[0];
	}
	// 用于对Item的整合恢复
	public String getOther(){
		StringBuffer other = new StringBuffer();
		for (int i = 0; i < v.size(); i ++){
			String[] s = v.elementAt(i);
			// serializeType writes the current type array back into this entry's s[2], inside v
			// itself, so any change made to the array is carried into the output.
			if (s[0].equals("type")){  // 如果是type则重刷type
				serializeType(s);
			}
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < s.length; j ++) {
				// Entries {"type","","a,b"} and {"addr","x","road"} give "type^^a,b|addr^x^road".
				// The empty middle field still produces its separator.
				sb.append(s[j]);
				if (j != s.length - 1)
					sb.append(Shop.SP);
			}
			other.append(sb.toString());
			if (i != v.size() - 1)
				other.append(BSP);
		}
		return other.toString();
	}
	// 取得Item的ID
	public String getId(){
		return id;
	}
	// 判断ID
	public boolean checkId(String id){
		return this.id.equals(id);
	}
	// id 相等判断
	@Override
	public boolean equals(Object ob){
		if (ob instanceof Shop)
			return ((Shop)ob).id.equals(id);
		return false;
	}
	// id的哈希吗
	@Override
	public int hashCode(){
		return id.hashCode();
	}
	
	/**
	 * serialize type
	 * @param s
	 */
	private void serializeType(String[] s) {
		if (type == null)
			getType(); // 解析type
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < type.length; i ++){
			sb.append(type[i]);
			if (i != type.length - 1)
				sb.append(",");
		}
		s[2] = sb.toString();
	}
	/** 
	 * 取得Far
	 * @param ma
	 */
	public String getFar(MarketData ma){
		// The method follows far links through MarketData until it reaches a shop with no far, and
		// returns that shop's id. For example, if A.far is "B" and B.far is null, A.getFar(ma)
		// returns "B".
		if (far == null)
			return id;
		return ma.getShop(far).getFar(ma);
	}
	/** 
	 * 取得Far
	 */
	public String getFar(){
		return far;
	}
	private RssItem pro;
	public void setPro(RssItem pro){
		this.pro =  pro;
	}
	public RssItem getPro(){
		return pro;
	}
	// 取出v
	public Vector<String[]> getv(){
		return v;
	}
	// 添加一次匹配成功
	public void matched(){
		this.matchCount ++;
	}
	// 重置匹配次数
	public void resetMatched(){
		// ANDing with 0 sets the count to zero.
		this.matchCount &= 0;
	}
	// 取出匹配次数
	public int getMatchCount(){
		return this.matchCount;
	}
}
