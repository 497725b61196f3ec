/*
 * Callback that hands an HttpURLConnection to its implementer.
 */
package com.qualenor.http;

import java.net.HttpURLConnection;

public interface ConnectCallBack
{
	public void CallBack(final HttpURLConnection connection);
}
