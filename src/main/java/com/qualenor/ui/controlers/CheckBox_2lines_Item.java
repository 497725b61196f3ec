/*
 * A two-line row with a title, a summary and a checkbox, bound to a boolean stored in Config under
 * a short id. The state is read once at construction as "t" (true) or anything else (false). A
 * click on either the row or the checkbox flips it, writes "t" or "f" back and saves only that id.
 * setStateImg keeps the widget in step with the field.
 */
package com.qualenor.ui.controlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.ui.ControlItem;

public class CheckBox_2lines_Item implements FieldItemControl,ControlItem{
	private View cs;
	private boolean state;
	private String key;
	private Context c;
	private short configID;
	public CheckBox_2lines_Item(Context c,String key,String label,String summary,short configId) {
		cs=LayoutInflater.from(c).inflate(R.layout.control_checkbox_2lines_item, null);
		configID=configId;
		this.c=c;
		// Only the exact string "t" counts as checked, so a value such as "true" reads as false.
		state=Config.getInstance().getProperty(configId).equals("t");
		setStateImg();
		setSummary(summary);
		setTitle(label);
		setKey(key);
		this.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				state=!state;
				Config.getInstance().setProperty(CheckBox_2lines_Item.this.configID, state?"t":"f");
				setStateImg();
				// Saves only this item's id rather than the whole configuration.
				Config.getInstance().saveToStorage(new int[]{CheckBox_2lines_Item.this.configID});
			}
		});
		cs.setTag(this);
		// The CheckBox toggles itself on click before this runs. Example: unchecked, then clicked,
		// the box shows checked, state becomes true and setChecked(true) confirms it.
		cs.findViewById(R.id.checkBox_check).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				state=!state;
				Config.getInstance().setProperty(CheckBox_2lines_Item.this.configID, state?"t":"f");
				setStateImg();
				Config.getInstance().saveToStorage(new int[]{CheckBox_2lines_Item.this.configID});
			}
		});
	}
	public String getKey() {
		return key;
	}
	public void setSummary(String summary){
		((TextView)cs.findViewById(R.id.TextView_content)).setText(summary);
	}
	public void setKey(String id) {
		this.key=id;
	}
	public void setTitle(String label) {
		
	((TextView)cs.findViewById(R.id.TextView_subject)).setText(label);	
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
	/**
	 * The field is the source of truth; this pushes it onto the widget.
	 */
	public void setStateImg() {
		CheckBox cb=(CheckBox)cs.findViewById(R.id.checkBox_check);
		cb.setChecked(state);
	}
}
