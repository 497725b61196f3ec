/*
 * A labelled checkbox control keyed by a string, with its view tag pointing back to this object.
 * getContent reports the checked state as the string "true" or "false".
 */
package com.qualenor.ui.controlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.qualenor.R;
import com.qualenor.ui.ControlItem;

//Multi-selection
public class MultiCheckBox implements FieldItemControl,ControlItem {
	private View cb;
	private String key;
	public  MultiCheckBox(Context c,String key,String label){
		cb=LayoutInflater.from(c).inflate(R.layout.control_checkbox_item, null);
		if(label!=null){
		 ((CheckBox)cb.findViewById(R.id.CheckBox_mc)).setText(label);
		}
		 this.key=key;
		cb.setTag(this);
	}
	public View getView() {
		
		return cb	;
	}
	
	public String getKey() {
		return key;
	}

	
	public String getContent() {
		return ((CheckBox)cb.findViewById(R.id.CheckBox_mc)).isChecked()?"true":"false";
	}

}
