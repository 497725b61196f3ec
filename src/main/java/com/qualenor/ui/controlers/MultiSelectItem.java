/*
 * Shows a labelled row whose summary lists the chosen options, and opens a multi-choice dialog
 * over the option array when tapped. Two states run side by side: the boolean flags that the
 * dialog edits, indexed like the option array, and the vector of confirmed options. OK copies the
 * flags into the vector, pushes the new selection to an attached child select control and
 * refreshes the summary. Cancel rebuilds the flags from the vector, so unconfirmed ticks are
 * dropped. setEntries and setSelected replace the options or the selection and then run the same
 * child and summary updates.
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
public class MultiSelectItem implements FieldItemControl,SelectControl
{
	private View rootView;
	private Context context;
	private String title;
	/**
	 * Dialog check state, with one flag per entry of selectItem. syncSelected replaces it whenever
	 * the options or the confirmed selection change.
	 */
	private boolean[] selected;
	private SelectOption[] selectItem;
	
	/**
	 * Confirmed selection, which may be null. OK empties and refills this same object, so the
	 * Vector passed into the constructor is the one that gets edited.
	 */
	private Vector<SelectOption> selectedOptions;
	private SelectControl son;
	private String key;
		
	public MultiSelectItem(Context context,String key,String label,Vector<SelectOption> content,SelectOption[] selectOptions)
	{		
		LayoutInflater inflater=LayoutInflater.from(context);
		rootView=inflater.inflate(R.layout.control_mutli_select_item, null);	
		this.context=context;
		selectItem=selectOptions;
		selectedOptions=content;
		// Must run after rootView and context are assigned, because syncSelected writes the
		// summary through both.
		syncSelected();//生成选择列表
		setTitle(label);//设置标题
		setKey(key);
		this.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// A fresh dialog is built on every tap, so it always shows the current labels and
				// flags.
				onPrepareDialogBuilder(new AlertDialog.Builder(context)).show();			
			}		
		});		
		rootView.setTag(this);//设置tag
	}	
	public Dialog onPrepareDialogBuilder(AlertDialog.Builder builder) 
	{//创建多选对话框
		// Dialog rows come from getSOstrings in option order, so a row index is also the index
		// into selected and selectItem.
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
							// Rebuilds the selection in option order, not in the order the boxes
							// were ticked. With options Red, Green, Blue, ticking Blue and then
							// Red gives the summary "Red,Blue".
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
								// The child gets whatever SelectOption.getSOption derives from the
								// child's key and this new selection, so the child's choices
								// follow this control.
								son.setEntries(SelectOption.getSOption(son.getKey(), selectedOptions));
							}
							setSummary(regetSummary()); 
						}

					}).setNegativeButton(R.string.STR_CANCEL, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Restores the flags from the confirmed selection, so ticks made
							// before Cancel are discarded.
							syncSelected();
						}
					}).create();
	}
	@Override
	public String getKey() {
		return key;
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
	private void syncSelected() 
	{
		if(selectItem==null)
		{
			selected=new boolean[0];		
		}
		else
			selected=new boolean[selectItem.length];
		
		if(selectedOptions!=null&&!selectedOptions.isEmpty())
		{
            for(int i=0;i<selected.length;i++)
			{
				// Matching uses Vector.contains and so depends on SelectOption.equals. Options not
				// in selectedOptions stay false.
				selected[i]=selectedOptions.contains(selectItem[i]);
				
			}		
            setSummary(regetSummary());
		}
		else
		{
			// Reached when the confirmed selection is null or empty.
			setSummary(context.getString(R.string.STR_PLEASE_SELECT));			
		}	
	}
	private String regetSummary() 
	{
		// Joins labels with commas in selection order, so "Red" and "Blue" give "Red,Blue". A null
		// or empty selection falls back to the please-select text.
		StringBuffer str=new StringBuffer();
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
	/**
	 * Same text as the summary. With nothing chosen it returns null.
	 */
	public String getContent() 
	{	
		StringBuffer str=new StringBuffer();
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
			return null;
		return str.toString();
	}
	@Override
	public void setSon(SelectControl son) 
	{
		this.son=son;
	}
	//重设置选项
	public void setEntries(SelectOption[] selectOptions) {
		selectItem=selectOptions;	
		// Flags are rebuilt against the new array first. The summary this writes is replaced by
		// the final setSummary call.
		syncSelected();
		if(selectOptions==null)
			selectedOptions=null;
		if(selectedOptions!=null&&!selectedOptions.isEmpty())
		{
			// Keeps only the confirmed options still present in the new array, in the new array's
			// order. An old selection of Red, Blue checked against new options Blue, Yellow keeps
			// only Blue.
			Vector<SelectOption> kept=new Vector<SelectOption>();
			for(int i=0;i<selectOptions.length;i++)
				if(selectedOptions.contains(selectOptions[i]))
					kept.add(selectOptions[i]);
			// The old Vector is emptied before it is swapped out, so a reference taken earlier
			// from getSelect or passed to the constructor ends up empty.
			selectedOptions.removeAllElements();
			selectedOptions=kept;
		}
		//修改子支的内容
		if(son!=null)
		{			
			// Sends the pruned selection down to the child. If the child is one of these controls,
			// its own setEntries repeats this step one level further down.
			son.setEntries(SelectOption.getSOption(son.getKey(), selectedOptions));
		}	
		setSummary(regetSummary());
	}
	@Override
	public void setSelected(ArrayList<String> list) 
	{
		if(this.selectedOptions!=null)
			this.selectedOptions.removeAllElements();
		// A null list, or no options, leaves no selection at all.
		if(list==null||selectItem==null)
			selectedOptions=null;
		else
		{
			selectedOptions=new Vector<SelectOption>();
			// Picks the options whose ID appears in the list, in option order. IDs that match no
			// option are ignored, and a repeated ID adds nothing extra.
			for(SelectOption so:selectItem)
			{
				if(list.contains(so.getID()))				
					selectedOptions.add(so);
			}		
		}
		// Calls setEntries with the same array to rebuild the flags, update the child and refresh
		// the summary.
		this.setEntries(selectItem);
		
	}
}
