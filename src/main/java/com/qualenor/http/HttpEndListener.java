/*
 * Called when ConnectQueue empties; abort is true if a cancel happened.
 */
package com.qualenor.http;

public interface HttpEndListener 
{
	public void processed(boolean abort);
}
