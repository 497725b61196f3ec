/*
 * Inflates a multi-line text field row with an optional label, applies the given input type and
 * initial text, and reads the typed text back on demand under the given key.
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

/**多行文本框控件
 * 
 */
public class MultiTextBox implements FieldItemControl,ControlItem
{
	private View rootView;
	private String key;
	private Context context;
	/**
	 * summary is the initial text.
	 */
	public MultiTextBox(Context context,String key,String label,String summary,int inputType,int maxLength)	
	{
		this.key=key;
    	LayoutInflater inflater=LayoutInflater.from(context);
		rootView=inflater.inflate(R.layout.control_multi_textbox_item, null);
		this.context=context;
		EditText et=(EditText) rootView.findViewById(R.id.EditText_tb);
		et.setInputType(inputType);
		// Without initial text, the field keeps whatever the inflated layout holds. Otherwise any
		// existing text is cleared before the new text is appended.
		if(summary!=null)
		{
			et.getText().clear();
			et.getText().append(summary);
		}
		if(label!=null)
			((TextView)rootView.findViewById(R.id.TextView_subject)).setText(label);
		else
			((LinearLayout)rootView).removeView(rootView.findViewById(R.id.TextView_subject));
		rootView.setTag(this);
	}
	@Override
	public View getView() {
		return rootView;
	}
	@Override
	public String getKey() {
		return this.key;
	}
	/**
	 * Reads the live field text on each call, so it reflects edits made after construction.
	 */
	public String getContent() {
		EditText et=(EditText) rootView.findViewById(R.id.EditText_tb);
		return et.getText().toString();
	}
}
