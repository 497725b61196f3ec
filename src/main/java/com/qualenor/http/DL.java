/*
 * Base type for jobs that ConnectQueue can both run and cancel.
 */
package com.qualenor.http;

public abstract class DL implements DownLoader, Cancelable 
{
}
