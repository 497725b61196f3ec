/*
 * A labelled date-picker row keyed by a string. Its tag points back to this object. getContent
 * reads the picker's current date as "year-month-day" text.
 */
package com.qualenor.ui.controlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.ui.ControlItem;

public class DateSetting implements FieldItemControl,ControlItem {
	private View ds;
	private Context c;
	private String key;
	public DateSetting(Context c,String key,String label) {
		this.key=key;
		this.c=c;
		ds=LayoutInflater.from(c).inflate(R.layout.control_dateset_item, null);
		if(label!=null)
		((TextView)ds.findViewById(R.id.TextView_subject)).setText(label);
		else{
			((LinearLayout)ds).removeView(ds.findViewById(R.id.TextView_subject));
		}
		ds.setTag(this);
	}
	public View getView() {
		return ds;
	}
	public String getKey() {
		return key;
	}
	public String getContent() {
		DatePicker dp=(DatePicker)ds.findViewById(R.id.DatePicker_ds);
		// DatePicker months are zero-based
		return new StringBuilder(String.valueOf(dp.getYear())).append("-").append(dp.getMonth()+1).append("-").append(dp.getDayOfMonth()).toString();
	}

}
