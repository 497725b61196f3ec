/*
 * Builds an Android TableLayout with a header row, a one-line separator image and one row per data
 * array, all as plain text cells with the same text colour and padding. The constructor only
 * stores the arrays; getView makes new views from them on each call, so a table already returned
 * does not follow later edits to the arrays.
 */
package com.qualenor.ui.controlers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.qualenor.R;

public class TableItem {

	private String head[];
	private String showing[][];
	private int[] columnWidths;
	public TableItem(String head[],String item[][],int[] columnWidths){
		// A header length different from the column-width count is rejected with a
		// NullPointerException.
		if (head.length!=columnWidths.length)
			throw new NullPointerException();
		showing=item;
		this.head=head;
		this.columnWidths=columnWidths;
	}
	public View getView(Context cxt)
	{
		TableLayout table=new TableLayout(cxt);
		table.setPadding(0,8,8, 0);
		table.setLayoutParams(new LinearLayout.LayoutParams(
								         		 LayoutParams.FILL_PARENT,
								         		 LayoutParams.WRAP_CONTENT));
		TableRow tr=new TableRow(cxt);
		tr.setLayoutParams(new LinearLayout.LayoutParams(
		         		 LayoutParams.FILL_PARENT,
		         		 LayoutParams.WRAP_CONTENT));
		for (int i=0;i<head.length;i++)
		{
			// Every header column is made stretchable, so the columns share the spare table width.
			table.setColumnStretchable(i, true);
			TextView htv=new TextView(cxt);
			htv.setTextColor(cxt.getResources().getColor(R.color.ForntFont));
			htv.setText(head[i]);
			htv.setPadding(3,3, 3, 3);
			
		tr.addView(htv);
		}
		table.addView(tr);
		ImageView iv=new ImageView(cxt);
		iv.setImageResource(R.drawable.separator_deep_color);
		iv.getDrawable().setBounds(0,0,0,1);
		iv.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		iv.setPadding(0, 2, 0, 2);
		table.addView(iv);
		for (int i=0;i<showing.length;i++)
		{
			 tr=new TableRow(cxt);
			tr.setLayoutParams(new LinearLayout.LayoutParams(
			         		 LayoutParams.FILL_PARENT,
			         		 LayoutParams.WRAP_CONTENT));
			// The number of cells in each row follows that data row's own length, which is not
			// checked against the header count.
			for (int j=0;j<showing[i].length;j++)
			{
				TextView htv=new TextView(cxt);
				htv.setTextColor(cxt.getResources().getColor(R.color.ForntFont));
				htv.setText(showing[i][j]);
				htv.setPadding(3,3, 3, 3);
				tr.addView(htv);
			}
			table.addView(tr);
		}
		return table;
		
	}
}
