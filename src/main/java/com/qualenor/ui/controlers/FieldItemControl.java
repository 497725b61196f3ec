/*
 * Lets a form control report its current value as a string.
 */
package com.qualenor.ui.controlers;

public interface FieldItemControl {

	public String getContent();


}
