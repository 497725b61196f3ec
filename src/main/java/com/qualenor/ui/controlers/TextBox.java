/*
 * Single text-entry field: inflates the textbox layout, sets the input type, prefills the text and
 * labels it, and reports the typed text under its key.
 */
package com.qualenor.ui.controlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.ui.ControlItem;

public class TextBox implements FieldItemControl, ControlItem{
	private View view;
	private String key;
	private Context activity;
	public TextBox(Context activity,String key,String label,String summary,int inputType,int inputLength){
		this.key=key;
		
		view = LayoutInflater.from(activity).inflate(R.layout.control_textbox_item, null);
		this.activity=activity;
		EditText  et = ((EditText) view.findViewById(R.id.EditText_tb));
		et.setInputType(inputType);
		// A non-null summary replaces any text the layout starts with and becomes the initial
		// field value.
		if (summary != null){
			et.getText().clear();
			et.getText().append(summary);
		}
		// Without a label, the subject view is removed from its parent layout, leaving only the
		// field.
		if (label != null)
			((TextView) view.findViewById(R.id.TextView_subject)).setText(label);
		else
			((LinearLayout) view.findViewById(R.id.TextView_content)).removeView(view.findViewById(R.id.TextView_subject));
		view.setTag(this);
	}
	public View getView() {
		return view;
	}
	public String getKey() {
		return key;
	}
	public String getContent() {
		return ((EditText) view.findViewById(R.id.EditText_tb)).getText().toString();
	}

}
