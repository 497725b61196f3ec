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
	 * mType becomes the key and mTypeName the initial text.
	 */
	public MultiTextBox(Context mContext,String mType,String mLabel,String mTypeName,int inputType,int maxLength)	
	{
		key=mType;
    	LayoutInflater inflater=LayoutInflater.from(mContext);
		rootView=inflater.inflate(R.layout.control_multi_textbox_item, null);
		context=mContext;
		EditText et=(EditText) rootView.findViewById(R.id.EditText_tb);
		et.setInputType(inputType);
		if(mTypeName!=null)
		{
			// Clearing first replaces any text that came with the layout.
			et.getText().clear();
			et.getText().append(mTypeName);
		}
		if(mLabel!=null)
			((TextView)rootView.findViewById(R.id.TextView_subject)).setText(mLabel);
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
	public String getContent() {
		EditText et=(EditText) rootView.findViewById(R.id.EditText_tb);
		return et.getText().toString();
	}
}
