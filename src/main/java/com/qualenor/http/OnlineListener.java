/*
 * Callback with one method, continueDL, which takes no arguments.
 */
package com.qualenor.http;

public interface OnlineListener 
{
	public void continueDL();
}
