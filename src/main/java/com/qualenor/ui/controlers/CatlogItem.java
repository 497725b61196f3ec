/*
 * Inflates a catalog heading row showing a label and keyed by a string. The view's tag points back
 * to this object, so click handlers can recover the item from the clicked view. A heading holds no
 * value, so getContent returns null.
 */
package com.qualenor.ui.controlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.ui.ControlItem;

public class CatlogItem implements FieldItemControl,ControlItem{
	private View cs;
	private String key;
	private Context c;
	public CatlogItem(Context c,String key,String label) {
		cs=LayoutInflater.from(c).inflate(R.layout.catlog, null);
		this.c=c;
		setTitle(label);
		setKey(key);
		// A later setOnClickListener call makes the view clickable again, because
		// View.setOnClickListener sets it clickable.
		cs.setClickable(false);
		cs.setTag(this);
	}
	public String getKey() {
		return key;
	}
	public void setKey(String id) {
		this.key=id;
	}
	public void setTitle(String label) {
		((TextView)cs.findViewById(R.id.TextView_catlog)).setText(label);
		return;
	}
	public View getView() {
		return cs;
	}
	public void setOnClickListener(View.OnClickListener onClickListener) {
		cs.setOnClickListener(onClickListener);
	}
	public String getContent() {
		return null;
	}

}
