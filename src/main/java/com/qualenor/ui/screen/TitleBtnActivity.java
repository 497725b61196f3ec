/*
 * Lets child screens set the host's title and reach its header buttons.
 */
package com.qualenor.ui.screen;

import android.view.View;

public interface TitleBtnActivity {
	public void setTitleString(String s);
	
	public View getPrevButton();
	public View getNextButton();
}
