/*
 * Lets a queued job be aborted; ConnectQueue cancels the head job.
 */
package com.qualenor.http;

public interface Cancelable
{
	public void cancel();
}
