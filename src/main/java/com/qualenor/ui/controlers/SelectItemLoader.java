/*
 * Turns a SelectItems description into a selection control and links dependent lists into
 * parent-son chains. A "list-multi" item yields a MultiSelectPreference that opens a dialog on
 * click, a "list-single" item yields a SingleSelectItem, and any other type returns null. Both
 * branches share the multiList table, which holds controls waiting for a son, keyed by that son's
 * ID.
 */
package com.qualenor.ui.controlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.qualenor.R;
import com.qualenor.data.intoritem.SelectItems;
import com.qualenor.data.intoritem.SelectOption;

import java.util.Hashtable;

public class SelectItemLoader {
	private SelectItemLoader(){}
	public static SelectControl getSelectControl(final Activity activity,SelectItems currentItem,Hashtable<String,SelectControl> multiList)
	{
		SelectControl currentChosenItem=null;
		if (currentItem.getType().equals("list-multi"))
		{
			MultiSelectPreference listPref = new MultiSelectPreference(activity);
			
			// Registers this control under its son's ID, so the son can find its parent when it is
			// loaded later.
			if (currentItem.getSon()!=null) {
				multiList.put(currentItem.getSon(),listPref);
			}

			// If a parent is waiting for this ID, link it and drop the entry; a son loaded before
			// its parent is never linked.
			if (multiList.get(currentItem.getID())!=null) {
				multiList.get(currentItem.getID()).setSon(listPref);
				multiList.remove(currentItem.getID());
			}
			listPref.setEntries(SelectOption.getSOption(currentItem.getID()));
			listPref.setDialogTitle(currentItem.getLabel());
			
			listPref.setKey(currentItem.getID());
			listPref.setTitle(currentItem.getLabel());
			listPref.setSummary(activity.getResources().getString(R.string.STR_PLEASE_SELECT));
			listPref.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					MultiSelectPreference  control=(MultiSelectPreference)v.getTag();
					control.onPrepareDialogBuilder(new AlertDialog.Builder(activity)).show();
				}
				
			});
			currentChosenItem=listPref;
					}
		else if (currentItem.getType().equals("list-single"))
		{
			SingleSelectItem listPref = new SingleSelectItem(activity);
			if (currentItem.getSon()!=null) {
				multiList.put(currentItem.getSon(),listPref);
			}

			if (multiList.get(currentItem.getID())!=null) {
				multiList.get(currentItem.getID()).setSon(listPref);
				multiList.remove(currentItem.getID());
			}
			listPref.setEntries(SelectOption.getSOption(currentItem.getID()));
			listPref.setKey(currentItem.getID());
			listPref.setTitle(currentItem.getLabel());
			currentChosenItem=listPref;
					}
		return currentChosenItem;
	}
}
