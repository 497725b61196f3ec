/*
 * Factory that turns a field description into the view of the matching control, choosing the
 * control class by the type string.
 */
package com.qualenor.ui;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import com.qualenor.data.intoritem.SelectOption;
import com.qualenor.ui.controlers.DateSetting;
import com.qualenor.ui.controlers.MultiCheckBox;
import com.qualenor.ui.controlers.MultiSelectItem;
import com.qualenor.ui.controlers.MultiTextBox;
import com.qualenor.ui.controlers.SingleSelectItem;
import com.qualenor.ui.controlers.TextBox;

import java.util.Vector;

public class EditItem {
	private EditItem(){	}
	
	/**
	 * Each label gets a trailing colon and, when req is true, a leading star, so "Name" becomes
	 * "*Name:". Text types take the string of the first content element as the initial value, or
	 * null when content is null or empty. Only the two select controls receive options, and the
	 * date and check-box controls ignore content. The text variants differ in input-type flags and
	 * in the last argument, which is 200 for text-multi and 20 otherwise. An unrecognised type
	 * yields null, and a null type throws NullPointerException.
	 */
	public static View getItem(Context context, String var, final String label, String type, Vector<SelectOption> content, SelectOption[] options, boolean req){
		return type.equals("list-multi")?
				new MultiSelectItem(context, var, (req?"*":"")+label+":", content, options).getView() :
			type.equals("list-single")?
					new SingleSelectItem(context, var, (req?"*":"")+label+":", content, options).getView() :
				type.equals("text")?
						new TextBox(context, var, (req?"*":"")+label+":", content == null||content.isEmpty()?null:content.elementAt(0).toString(), InputType.TYPE_CLASS_TEXT, 20).getView() :
					type.equals("text-password")?
							new TextBox(context, var, (req?"*":"")+label+":", content == null||content.isEmpty()?null:content.elementAt(0).toString(), 	InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD, 20).getView() :
						type.equals("text-multi")?
								new MultiTextBox(context, var, (req?"*":"")+label+":", content == null||content.isEmpty()?null:content.elementAt(0).toString(), InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE, 200).getView() :
							type.equals("text-numer")?
									new TextBox(context, var, (req?"*":"")+label+":", content == null||content.isEmpty()?null:content.elementAt(0).toString(), InputType.TYPE_CLASS_NUMBER, 20).getView() :
								type.equals("text-date")?
										new DateSetting(context, var, (req?"*":"")+label+":").getView() :
									type.equals("check-box")?
											new MultiCheckBox(context, var, (req?"*":"")+label+":").getView() : null;
	}
}
