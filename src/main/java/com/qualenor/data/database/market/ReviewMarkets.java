/*
 * Keeps the ids of the last MAX markets viewed, newest first, in a lazily created singleton. The
 * list is stored in Config under REVIEW as one "|"-joined string and written back on each change.
 */
package com.qualenor.data.database.market;

import com.qualenor.data.Config;
import com.qualenor.data.intoritem.MarketLabel;

import java.util.ArrayList;

/**
 * 最近查看商圈类
 */
public class ReviewMarkets {

	private ArrayList<String> item;
	// 最近查看商圈最大存储量
	public static final int MAX = 5;
	// 单例
	private static ReviewMarkets _instance;

	private ReviewMarkets(){
		String mls = Config.getInstance().getProperty(Config.REVIEW);
		item = new ArrayList<String>();
		// A blank stored value yields an empty list rather than one empty id.
		if (mls.trim().length() != 0) {
			String[] ms = mls.split("\\|");
			if (ms != null) {
				for (String t : ms) {
					item.add(t);
				}
			}
		}
	}
	
	public static ReviewMarkets getInstance(){
		if(_instance==null){
			_instance=new ReviewMarkets();
		}
		return _instance;
	}
	
	/**
	 * 增加一条最近使用商圈记录-注意必须在商圈或修改信息前调用此方法
	 */
	public void addReview(MarketLabel ml){
		if(item==null){
			getInstance();
		}
		if (item.contains(ml.getID())) {
			item.remove(ml.getID());
		}
		// Trims from the oldest end so at most MAX ids remain after insertion; [a,b,c,d,e] plus f
		// gives [f,a,b,c,d], and re-adding c then gives [c,f,a,b,d].
		while (item.size() >= MAX) {
			item.remove(item.size() - 1);
		}
		item.add(0, ml.getID());
		Config.getInstance().setProperty(Config.REVIEW, this.getString());
		Config.getInstance().saveToStorage(new int[]{Config.REVIEW});
	} 
	/**
	 * 删除一条最近使用商圈记录-注意可能要在删除商圈后自动调用此方法
	 */
	public void deleteReview(MarketLabel ml){
		if(item==null){
			getInstance();
		}
		if (item.contains(ml.getID())) {
			item.remove(ml.getID());
			Config.getInstance().setProperty(Config.REVIEW, this.getString());
			Config.getInstance().saveToStorage(new int[]{Config.REVIEW});
		}
	}
	/**
	 * 将最近查看商圈对象转换为|分割的字符串
	 */
	private String getString() {
		// Joins ids with "|", e.g. [a,b,c] gives "a|b|c", with no separator after the last id.
		StringBuffer sb = new StringBuffer();
		for (String s : item) {
			sb.append(s);
			if (s != item.get(item.size() - 1))
				sb.append("|");
		}
		return sb.toString();
	}
	
	/**
	 * 获取最近查看商圈参数-商圈ID数组
	 */
	public ArrayList<String> getItems(){
		// Returns the live list, so edits by a caller show up in the next save.
		return item;
	}
	
}
