/*
 * Contract for a form control that supplies its Android view and a key.
 */
package com.qualenor.ui;

import android.view.View;

public interface ControlItem {
	View getView();
	String getKey();
}
