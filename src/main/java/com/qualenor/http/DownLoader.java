/*
 * A ConnectQueue job: getHint gives status text, downLoad does the work.
 */
package com.qualenor.http;

public interface DownLoader 
{
	public String getHint();

	public void downLoad();
}
