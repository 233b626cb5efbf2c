/*
 * Worker thread that takes ChapterRequests from a blocking queue one at a time and passes each to
 * HttpManager.executeRequest. It keeps the request in flight so that it can be aborted. submit
 * with clearFirst drops pending requests and aborts the current one. A request whose id is
 * Integer.MAX_VALUE ends the loop.
 */
package com.fenneLin.download;

import com.fenneLin.utils.Tracer;

import java.util.concurrent.LinkedBlockingQueue;

class RequestQueueThread extends Thread
{
	/**
	 * Volatile so that submit and cancelCurrentRequest on other threads see the request in flight.
	 */
	private volatile ChapterRequest currentRequest = null;
	final HttpManager manager;
	LinkedBlockingQueue queue = null;
	private boolean running = true;

	RequestQueueThread(HttpManager httpmanager)
	{
		super();
		manager = httpmanager;
		queue = new LinkedBlockingQueue();
	}

	public void cancelCurrentRequest()
	{
		running = false;
		ChapterRequest current = currentRequest;
		if (current != null)
		{
			current.abort();
		}
		running = true;
	}

	public void submit(ChapterRequest request, boolean clearFirst)
	{
		if (clearFirst)
		{
			queue.clear();
			ChapterRequest current = currentRequest;
			if (current != null)
			{
				current.abort();
			}
		}
		try
		{
			queue.put(request);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void run()
	{
		do
		{
			if (running)
			{
				try
				{
					currentRequest = (ChapterRequest) queue.take();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// After an interrupted take this is null, so the loop waits again.
				if (currentRequest != null)
				{
					// a request with this id tells the thread to stop
					if (currentRequest.getRequestId() == Integer.MAX_VALUE)
						break;
					manager.executeRequest(currentRequest);
				}
				currentRequest = null;
			}
		} while (true);
		Tracer.Log("Requst thread will exit");
	}

}
