/*
 * Builds a cascade of category pickers inside a shared container. Each picker opens a multi-choice
 * dialog. When a picker's key is "type", confirming looks up each chosen option's Type through
 * MarketData and appends a new picker for that type's sons. The Vector incu is shared by every
 * picker in the cascade and records which types are already expanded, so a type already in it is
 * not expanded again. Unticked options are then collapsed: their types, and recursively their
 * sons, leave incu, and their pickers are removed from the container by matching titles.
 */
package com.qualenor.ui.controlers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.data.database.market.MarketData;
import com.qualenor.data.intoritem.SelectOption;
import com.qualenor.data.intoritem.Type;
import com.qualenor.ui.ControlItem;

import java.util.Vector;

//进入类别的多选按钮
public class MultiSelectType implements View.OnClickListener,ControlItem
{
	private View rootView;
	private Context context;
	private String title;
	private String key;
	private boolean[] selected;
	private SelectOption[] selectItem;
	private Vector<SelectOption> selectedOptions;	
	/**
	 * Container that receives child pickers and from which collapsed pickers are removed. Every
	 * child shares it.
	 */
	private LinearLayout parentContainer;
	/**
	 * Types currently expanded into pickers, shared by reference across the whole cascade.
	 */
	private Vector<Type> incu;
	
	
	public MultiSelectType(Context context,LinearLayout parentContainer,Vector<Type> incu)
	{
		LayoutInflater inflater=LayoutInflater.from(context);
		rootView=inflater.inflate(R.layout.control_mutli_select_item, null);	
		this.parentContainer=parentContainer;
		this.incu=incu;
		// Runs before context is assigned. That works because this syncSelected never reads
		// context, and with selectItem null it only makes an empty array.
		syncSelected();//生成选择列表
		this.context=context;
		rootView.setTag(this);  	
    	rootView.setOnClickListener(this);    	 
	}
	public Dialog onPrepareDialogBuilder() 
	{//创建多选对话框
		// Builds a new dialog on each click from the current labels and flags. Rows are
		// index-matched with selectItem.
		return new AlertDialog.Builder(context).setMultiChoiceItems(getSOstrings(), selected, new DialogInterface.OnMultiChoiceClickListener() 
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
						if(selectedOptions==null)
							selectedOptions=new Vector<SelectOption>();
						else
							selectedOptions.removeAllElements();
						for(int i=0;i<selected.length;i++)
						{
							if(selected[i])
							{
								// Skips an option equal to one already added, so a repeated entry
								// in selectItem appears only once.
								if(!selectedOptions.contains(selectItem[i]))
									selectedOptions.add(selectItem[i]);
							}
						}
						// Refreshing the summary also drives the expansion and collapse of child
						// pickers.
						setSummary(regetSummary(incu));  					
					}

				}).setNegativeButton(R.string.STR_CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Discards unconfirmed ticks. The summary and the child pickers are left
						// untouched.
						syncSelected();
					}
				}).create();
	}
	public void setSummary(String string) {
			((TextView)rootView.findViewById(R.id.TextView_content)).setText(string);
		}
	public void setDialogTitle(String title) 
	{
		this.title = title;
	}
	
	//重设置选项
	public void setEntries(SelectOption[] selectOptions,Vector<Type> incu) 
	{
		selectItem=selectOptions;		
		// A non-null array keeps any previous selection. regetSummary then re-syncs the flags
		// against the new array and runs expansion with the incu passed in.
		if(selectOptions==null)
			selectedOptions=null;
		this.setSummary(regetSummary(incu));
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
            for(int i=0;i<selectItem.length;i++)
			{
				selected[i]=selectedOptions.contains(selectItem[i]);
			}		         
		}		
	}
	private String regetSummary(Vector<Type> incu) 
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
		// Rebuilds the flags from the confirmed selection here, so after setEntries they match the
		// new options.
		syncSelected();
		if(str.toString().length()==0)		
			str.append(context.getResources().getString(R.string.STR_PLEASE_SELECT));
		else
		{
			// Only pickers keyed "type" expand. The constructor sets no key, so the first picker
			// needs setKey("type") before any cascade can happen.
			if("type".equals(this.getKey()))
			{
				if(selectedOptions!=null&&!selectedOptions.isEmpty())
				{										
					for(int i=0;i<selectedOptions.size();i++)
					{
						String id=selectedOptions.elementAt(i).getID();
						Type t=MarketData.getInstance().findType(id);
						// An ID with no matching Type stops the scan, so selected options after it
						// are not expanded on this pass.
						if(t==null)
							break;
						// For example, ticking a type whose sons are Apple and Pear adds that type
						// to incu and appends a picker, titled with the type's name, that lists
						// Apple and Pear. Confirming the same type again finds it in incu and adds
						// nothing.
						if(!incu.contains(t))
						{
							incu.addElement(t);
							if(t.getSons()!=null)//有儿子
							{
								// The child shares this picker's context, container and incu. Its
								// options and flags are set directly, bypassing setEntries, so no
								// cascade runs yet.
								MultiSelectType mst=new MultiSelectType(context, parentContainer,incu);
								mst.selectItem=this.getTypOptions(t.getSons());
								mst.selected=new boolean[mst.selectItem.length];
								mst.setTitle(t.getName());
								mst.setDialogTitle(t.getName());
								mst.setKey("type");
								mst.setSummary(context.getResources().getString(R.string.STR_PLEASE_SELECT));
								
								parentContainer.addView(mst.getView());	
							}
						}						
					}
				}
			}
		}
		// Collapses every unticked option of this picker. A null selection skips this step.
		if(selectedOptions!=null)
		{
			removeItem(this,incu);
		}		
		return str.toString();
	}	
	public void setKey(String key) 
	{
		this.key=key;
	}
	public View getView() {
		return rootView;
	}
	public void setTitle(String name) {
		title=name;
		((TextView)rootView.findViewById(R.id.TextView_subject)).setText(title);
	}
	@Override
	public String getKey() {
		return key;
	}
	private void removeItem(MultiSelectType control,Vector<Type> incu)
	{
		Vector<SelectOption> unselected=control.getUnselect();
		// Walks the unselected options from last to first, resolving each one to its Type through
		// MarketData.
		for(int i=unselected.size()-1;i>=0;i--)
		{
	        String id=unselected.elementAt(i).getID();
	        Type t=MarketData.getInstance().findType(id);
	        removeItem(t,incu);
		}
	}
	private void removeItem(Type t, Vector<Type> incu) 
	{
		// Removes the first picker found from the end whose title equals the type's name, so
		// pickers are matched by name rather than by object.
		if(incu.contains(t))
		{
		    incu.removeElement(t);
		    for(int i=this.parentContainer.getChildCount()-1;i>=0;i--)
        	{
                if(this.parentContainer.getChildAt(i).getTag() instanceof MultiSelectType
              		&&((MultiSelectType)this.parentContainer.getChildAt(i).getTag()).getTitle().equals(t.getName()))
                {
               	   this.parentContainer.removeView(this.parentContainer.getChildAt(i));
               	   break;
                }                  	 
        	}
		}
        	
		// Sons are collapsed even when t itself was not in incu, so any descendant picker left
		// over from earlier is still removed.
		if(t.getSons()!=null)
		{
			for(int i=t.getSons().size()-1;i>=0;i--)
		    {
			    removeItem(t.getSons().elementAt(i),incu);		    
		    }
		}
		
	}
	private String getTitle() {
		return this.title;
	}
	/**
	 * Builds one option per son, in sons order, from the son's ID, the literal "type" and its
	 * name.
	 */
	private SelectOption[] getTypOptions(Vector<Type> sons) 
	{
		SelectOption[] so=new SelectOption[sons.size()];
		for(int i=0;i<sons.size();i++)
		{
			Type type=sons.elementAt(i);
			so[i]=new SelectOption(type.getID(),"type",type.getName());
		}
		return so;
	}
	/**
	 * Returns the options of selectItem that are not in the confirmed selection, in option order.
	 */
	public Vector<SelectOption> getUnselect() {
		Vector<SelectOption> unselected=new Vector<SelectOption>();		
		for(int i=0;i<selectItem.length;i++)
		{
			if(!selectedOptions.contains(selectItem[i]))
				unselected.addElement(selectItem[i]);
		}
		return unselected;
	}
	public Vector<SelectOption> getSelect() {
		return this.selectedOptions;
	}
	@Override
	public void onClick(View v) 
	{
		onPrepareDialogBuilder().show();
	}
}
