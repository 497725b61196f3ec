/*
 * Display-only row showing a title and a summary line under a key; it can take a click listener
 * but holds no user input.
 */
package com.qualenor.ui.controlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.ui.ControlItem;

public class TextView_2lines_Item implements FieldItemControl, ControlItem
{
	private View view;
	private String key;
	private Context context;

	public TextView_2lines_Item(Context activity, String key, String label,
			String summary)
	{
		view = LayoutInflater.from(activity).inflate(
				R.layout.control_2lines_item, null);
		this.context = activity;
		// The view is inflated first because the setters look up its child views.
		setSummary(summary);
		setTitle(label);
		setKey(key);
		// The tag lets a handler that is given the view get back to this control.
		view.setTag(this);
	}

	public String getKey()
	{
		return key;
	}

	public void setSummary(String summary)
	{
		((TextView) view.findViewById(R.id.TextView_content)).setText(summary);
	}

	public void setKey(String id)
	{
		key = id;
	}

	public void setTitle(String label)
	{
		((TextView) view.findViewById(R.id.TextView_subject)).setText(label);
	}

	public View getView()
	{
		return view;
	}

	public void setOnClickListener(View.OnClickListener onClickListener)
	{
		view.setOnClickListener(onClickListener);
	}

	/**
	 * Always null, since this row has no editable value to report.
	 */
	public String getContent()
	{
		return null;
	}

}
