/*
 * Runs DownLoader jobs one at a time on a single background thread started by getInstance. addDL
 * appends a job and wakes the thread. run waits while the queue is empty, posts the head job's
 * hint to the handler, calls downLoad, then removes the job. When the queue empties, the end
 * listener is told whether a cancel happened, and both the listener and the handler are cleared.
 * Queue changes in run and addDL are made under the instance monitor.
 */
package com.qualenor.http;

import android.os.Handler;
import android.os.Message;

import com.qualenor.data.OsMsg;

import java.util.Vector;

public class ConnectQueue implements Runnable
{
	private Vector<DownLoader> queue = new Vector<DownLoader>();
	private HttpEndListener queueProcessed;
	private Handler handler;
	private boolean canceling;
	
	private boolean close;
	/**
	 * Stays 0 until the worker thread sets it; after that it is DOWNLOADING or WAITING.
	 */
	private int state;
	private static ConnectQueue instance;
	
	public static final int DOWNLOADING = 1;
	public static final int WAITING = 2;
	
	public static void start() {
		
	}
	public static void stop() {

	}
	
	private ConnectQueue()
	{
		
	}
	
	public static ConnectQueue getInstance() {
		if (instance == null) {
			instance = new ConnectQueue();
			new Thread(instance).start();
		}
		
		return instance;
	}
	
	public void run()
	{
		state = DOWNLOADING;
		
		while(!close)
		{
			synchronized(this)
			{
				if(queue.isEmpty())
				{
					try 
					{
						state = WAITING;
						wait();
						state = DOWNLOADING;
					} 
					catch (InterruptedException e){}
				}
			}
			
			// downLoad runs while this monitor is held, so addDL and close block until the current
			// job returns.
			synchronized(this)
			{		
				try 
				{
					String hint;
					if (handler != null)
					{
						hint = queue.firstElement().getHint();
						if (hint != null)
						{
							Message msg = new Message();
							msg.arg1 = OsMsg.MSG_CHANGE_HINT.ordinal();
							msg.obj = hint;
							handler.sendMessage(msg);
						}
					}
					
					queue.firstElement().downLoad();
					
					// Example: cancel is called during job A while B is queued. A returns, A is
					// cancelled if it is Cancelable, B is removed, and the listener gets
					// processed(true).
					if (canceling)
					{
						if (!queue.isEmpty() && queue.firstElement() instanceof Cancelable)
						{
							((Cancelable)queue.firstElement()).cancel();
						}
						
						while(!queue.isEmpty())
						{
							queue.removeElementAt(0);
						}
					}
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				if(!queue.isEmpty())
					queue.removeElementAt(0);

				if(queue.isEmpty() && queueProcessed!=null)
				{
					queueProcessed.processed(canceling);
					queueProcessed = null;
					setHandler(null);
				}
			}
			
			// The flag is reset after each job, so one cancel clears the queue at most once.
			canceling = false;
		}
		return;
	}

	public void addDL(DownLoader dl) {
		synchronized(this)
		{
			// Null jobs and jobs already queued, by equals, are ignored.
			if (!queue.contains(dl))
			{
				synchronized(this)
				{
					if(dl!=null && !queue.contains(dl))
					{
						state = DOWNLOADING;
						queue.addElement(dl);
						notify();
					}
				}
			}
		}
	}

	public void addDL(DownLoader dl,HttpEndListener httpEnd) {
		synchronized(this)
		{
			if (!queue.contains(dl))
			{
				synchronized(this)
				{
					if(dl!=null && !queue.contains(dl))
					{
						// This listener replaces any earlier one and fires when the queue next
						// empties, even if older jobs are still ahead of this one.
						setQueueProcessed(httpEnd);
						state = DOWNLOADING;
						queue.addElement(dl);
						notify();
					}
				}
			}
		}
	}

	public int getState()
	{
		return state;
	}

	public String getLoadingSubject()
	{
		String s=null;
		if (!queue.isEmpty())
		{
			s = queue.firstElement().getHint();
		}
		return s;
	}
	
	public int getNumOfDL()
	{
		return queue.size();
	}
	public void setQueueProcessed(HttpEndListener httpEnd)
	{
		this.queueProcessed=httpEnd;
	}
	public HttpEndListener getQueueProcessed()
	{
		return this.queueProcessed;
	}
	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}
	
	public void close()
	{
		synchronized(this)
		{
			close = true;
			// Clearing instance lets getInstance build a fresh queue and thread.
			instance = null;
			synchronized(this)
			{
				this.notify();
			}
		}
	}

	public void cancel()
	{
		canceling = true;
	}

	/**
	 * Returns the first queued job whose toString equals str, or null.
	 */
	public Object find(String str)
	{
		Object o = null;
		for(DownLoader dl :queue)
		{
			if (dl.toString().equals(str))
			{
				o = dl;
				break;
			}
		}
		return o;
	}

}
