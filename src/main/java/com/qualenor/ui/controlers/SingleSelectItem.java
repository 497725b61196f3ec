package com.qualenor.ui.controlers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.data.intoritem.SelectOption;
import com.qualenor.ui.ControlItem;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Spinner-backed single choice. selectedOptions holds at most one option, and a son control's
 * entries are rebuilt from it.
 */
public class SingleSelectItem implements AdapterView.OnItemSelectedListener,
		FieldItemControl, SelectControl, ControlItem {

	private View selectView;
	private String key;
	private int selected;
	private Vector<SelectOption> selectedOptions;
	private SelectOption[] selectItem;
	private Context context;
	private SelectControl son;

	public SingleSelectItem(Context activity, String key, String label,
			Vector<SelectOption> content, SelectOption[] selectItems) {
		this.key = key;
		selectView = LayoutInflater.from(activity).inflate(
				R.layout.control_single_select_item, null);
		this.context = activity;
		Spinner sp = ((Spinner) selectView.findViewById(R.id.Spinner_ss));
		((TextView) selectView.findViewById(R.id.TextView_subject))
				.setText(label);
		this.selectItem = selectItems;
		this.selectedOptions = content == null ? new Vector<SelectOption>()
				: content;
		// Runs after selectedOptions is assigned, so the spinner starts at the earlier choice.
		fillSpinner(sp);
		selectView.setTag(this);

	}

	public SingleSelectItem(Activity activity) {
		selectView = LayoutInflater.from(activity).inflate(
				R.layout.control_single_select_item, null);
		this.context = activity;
		selectView.setTag(this);
	}

	/**
	 * Fills the spinner with the labels in selectItem order. The start index is where the first
	 * selected option sits, matched by identity (==), not equals, or 0 when none is.
	 */
	private void fillSpinner(Spinner sp) {
		String[] labels = new String[selectItem.length];
		selected = 0;
		for (int i = 0; i < selectItem.length; i++) {
			if (selectedOptions != null && !selectedOptions.isEmpty())
				if (selectedOptions.firstElement() == selectItem[i])
					selected = i;
			labels[i] = selectItem[i].getLabel();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		sp.setSelection(selected);
		sp.setOnItemSelectedListener(this);
	
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		selected = position;
		// The spinner choice replaces the whole selection, so it keeps at most one element.
		selectedOptions = new Vector<SelectOption>();
		selectedOptions.add(selectItem[selected]);
		if (son != null)
			son.setEntries(SelectOption.getSOption(son.getKey(), selectedOptions));
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	public String getKey() {
		return key;
	}

	public View getView() {
		return selectView;
	}

	/**
	 * Returns the id of the selected option, or null when nothing is selected.
	 */
	public String getContent() {
		return (selectedOptions != null && !selectedOptions.isEmpty()) ? selectedOptions
				.firstElement().getID()
				: null;
	}

	public Vector<SelectOption> getSelect() {
		return selectedOptions;
	}

	/**
	 * Null entries clear the selection and empty the spinner. Otherwise only selected options
	 * still present in st survive, in st's order. Then the son is refilled from that selection,
	 * which cascades down the chain.
	 */
	public void setEntries(SelectOption[] st) {
		selectItem = st;
		if (st == null)
			selectedOptions = null;
		if (selectedOptions != null && !selectedOptions.isEmpty()) {
			Vector<SelectOption> kept = new Vector<SelectOption>();
			for (int i = 0; i < st.length; i++)
				if (selectedOptions.contains(st[i]))
					kept.add(st[i]);
			selectedOptions.removeAllElements();
			selectedOptions = kept;
		}
		if (st != null)
			fillSpinner((Spinner) selectView.findViewById(R.id.Spinner_ss));
		else
			((Spinner) selectView.findViewById(R.id.Spinner_ss)).setAdapter(null);
		if (son != null)
			son.setEntries(SelectOption.getSOption(son.getKey(), selectedOptions));
	}

	public void setSon(SelectControl son) {
		this.son = son;
	}

	public void setTitle(String label) {
		((TextView) selectView.findViewById(R.id.TextView_subject))
				.setText(label);
	}

	public void setKey(String id) {
		key = id;
	}

	public void setOnItemClickListener(
			AdapterView.OnItemClickListener oicl) {
		((Spinner) selectView.findViewById(R.id.Spinner_ss))
				.setOnItemClickListener(oicl);
	}

	/**
	 * Takes at most one ID, and more throws. Null, or null entries, clear the selection, and an
	 * ID matching no entry leaves it empty. setEntries then passes the change on to the son.
	 */
	public void setSelected(ArrayList<String> list) {
		if (selectedOptions != null)
			selectedOptions.removeAllElements();
		if (list != null && selectItem != null) {
			if (list.size() > 1)
				throw new ArrayIndexOutOfBoundsException();
			selectedOptions = new Vector<SelectOption>();
			for (SelectOption so : selectItem)
				if (list.contains(so.getID())){
					selectedOptions.add(so);
					break;
				}
		} else
			selectedOptions = null;
		setEntries(selectItem);
	}
}
