/*
 * Provides a multi-choice dialog control for a labelled row that is set up after construction:
 * options, title, key and child all arrive through setters. Nothing opens the dialog until a click
 * listener that calls onPrepareDialogBuilder is attached. The flags edited in the dialog are kept
 * apart from the confirmed option vector. OK copies the flags into the vector and updates the
 * child control and the summary; Cancel restores the flags from the vector. In this class
 * syncSelected never touches the summary, so the text changes only through OK, setEntries,
 * setSelected or setSummary.
 */
package com.qualenor.ui.controlers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.data.intoritem.SelectOption;

import java.util.ArrayList;
import java.util.Vector;

/**多选控件
 * 
 *
 */
public class MultiSelectPreference implements SelectControl
{
	private View rootView;
	private Context context;
	private String title;
	/**
	 * One flag per option, index-matched with selectItem and with the dialog rows.
	 */
	private boolean[] selected;
	private SelectOption[] selectItem;
	
	private Vector<SelectOption> selectedOptions;
	private SelectControl son;
	private String key;
		
	public MultiSelectPreference(Context context)
	{		
		LayoutInflater inflater=LayoutInflater.from(context);
		rootView=inflater.inflate(R.layout.control_mutli_select_item, null);	
		this.context=context;
		// With selectItem still null this only makes an empty flag array. This version of
		// syncSelected writes no summary.
		syncSelected();//生成选择列表
		rootView.setTag(this);//设置tag
	}	
	public Dialog onPrepareDialogBuilder(AlertDialog.Builder builder) 
	{//创建多选对话框
		// Builds a new dialog from the current labels and flags. The caller is responsible for
		// showing it.
		return builder.setMultiChoiceItems(getSOstrings(), selected, new DialogInterface.OnMultiChoiceClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) 
			{
				if(isChecked) 
				{
					selected[whichButton] = true;
				} 
				else 
				{
					selected[whichButton] = false;
				}
				
			}
		}).setTitle(title).setPositiveButton(R.string.STR_OK, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The selection is rebuilt in option order each time. If every box is
							// unticked, the result is an empty but non-null Vector, which the
							// summary shows as the please-select text.
							if(selectedOptions==null)
								selectedOptions=new Vector<SelectOption>();
							else
								selectedOptions.removeAllElements();
							for(int i=0;i<selected.length;i++)
							{
								if(selected[i])
								{
									selectedOptions.add(selectItem[i]);
								}
							}
							//修改子支的内容
							if(son!=null)
							{
								// The child's options follow this new selection through
								// SelectOption.getSOption, keyed by the child's key.
								son.setEntries(SelectOption.getSOption(son.getKey(), selectedOptions));
							}
							setSummary(regetSummary()); 
						}

					}).setNegativeButton(R.string.STR_CANCEL, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Only the flags are reset. The summary still shows the last confirmed
							// selection, which the flags match again.
							syncSelected();
						}
					}).create();
	}
	@Override
	public String getKey() {
		return key;
	}
	
	/**
	 * Sets only the dialog heading, whereas setTitle also sets the visible label.
	 */
	public void setDialogTitle(String title) {
		this.title = title;
	}
	
	//重设置选项
	public void setEntries(SelectOption[] selectOptions) {
		selectItem=selectOptions;	
		// Flags are rebuilt against the new array before pruning. Entries that the old selection
		// did not contain stay false.
		syncSelected();
		if(selectOptions==null)
			selectedOptions=null;
		if(selectedOptions!=null&&!selectedOptions.isEmpty())
		{
			Vector<SelectOption> kept=new Vector<SelectOption>();
			// Keeps confirmed options that are still offered, in the new array's order. Old Red,
			// Blue against new Blue, Yellow keeps Blue.
			for(int i=0;i<selectOptions.length;i++)
				if(selectedOptions.contains(selectOptions[i]))
					kept.add(selectOptions[i]);
			// Empties the previous Vector first, so any reference obtained earlier from getSelect
			// now sees it empty.
			selectedOptions.removeAllElements();
			selectedOptions=kept;
		}
		//修改子支的内容
		if(son!=null)
		{			
			son.setEntries(SelectOption.getSOption(son.getKey(), selectedOptions));
		}	
		// Always refreshes the summary, showing the please-select text when nothing remains.
		setSummary(regetSummary());
	}
	public void setSummary(String string) {
		((TextView)rootView.findViewById(R.id.TextView_content)).setText(string);
	}
	private String[] getSOstrings() 
	{
		String[] soStrings;		
		if(selectItem!=null)
		{
			soStrings=new String[selectItem.length];
			for(int i=0;i<soStrings.length;i++)
				soStrings[i]=selectItem[i].getLabel();
		}
		else		
			soStrings=new String[0];		
		return soStrings;		
	}
	@Override
	public void setSon(SelectControl son) 
	{
		this.son=son;
	}
	private void syncSelected() 
	{
		if(selectItem==null)
		{
			selected=new boolean[0];		
		}
		else
			selected=new boolean[selectItem.length];
		
		// With no confirmed selection, the freshly made array leaves every flag false.
		if(selectedOptions!=null&&!selectedOptions.isEmpty())
		{
            for(int i=0;i<selected.length;i++)
			{
				selected[i]=selectedOptions.contains(selectItem[i]);
			}		         
		}
	}
	private String regetSummary() 
	{
		StringBuffer str=new StringBuffer();
		// Labels are comma-joined in selection order, for example "Red,Blue". A null or empty
		// selection falls back to the please-select resource.
		if(selectedOptions!=null&&!selectedOptions.isEmpty())
		{
			for(int i=0;i<selectedOptions.size();i++)
			{				
				str.append(selectedOptions.elementAt(i).getLabel());
				if(i!=(selectedOptions.size()-1))
					str.append(',');
			}
		}
		if(str.toString().length()==0)		
			str.append(context.getResources().getString(R.string.STR_PLEASE_SELECT));
		return str.toString();
	}	
	public Vector<SelectOption> getSelect() 
	{
		return selectedOptions;
	}
	public void setKey(String id) 
	{
		key=id;
	}
	public void setTitle(String label) 
	{
		title =label;
		((TextView)rootView.findViewById(R.id.TextView_subject)).setText(label);
	}
	public View getView() 
	{
		return rootView;
	}
	public void setOnClickListener(View.OnClickListener onClickListener) 
	{
		rootView.setOnClickListener(onClickListener);
	}	
	@Override
	public void setSelected(ArrayList<String> list) 
	{
		if(this.selectedOptions!=null)
			this.selectedOptions.removeAllElements();
		if(list==null||selectItem==null)
			selectedOptions=null;
		else
		{
			// Matches IDs against each option's getID in option order. Unknown IDs are ignored.
			selectedOptions=new Vector<SelectOption>();
			for(SelectOption so:selectItem)
			{
				if(list.contains(so.getID()))				
					selectedOptions.add(so);
			}		
		}
		// Calls setEntries with the unchanged array to rebuild the flags, push the selection to
		// the child and refresh the summary.
		this.setEntries(selectItem);
	}
}
