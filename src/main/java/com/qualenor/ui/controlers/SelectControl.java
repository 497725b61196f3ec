/*
 * Contract for select controls that accept option arrays, expose their selection, take preselected
 * IDs and feed a child select control.
 */
package com.qualenor.ui.controlers;

import com.qualenor.data.intoritem.SelectOption;
import com.qualenor.ui.ControlItem;

import java.util.ArrayList;
import java.util.Vector;

public interface SelectControl extends ControlItem
{
	public void setEntries(SelectOption[] selectItem);
	public Vector<SelectOption> getSelect();

	public void setSon(SelectControl son);

	public void setSelected(ArrayList<String> list);
	
}
