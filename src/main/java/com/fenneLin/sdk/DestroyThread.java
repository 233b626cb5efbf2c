/*
 * Thread that shuts down HttpManager on its own thread; NetSdkManager.destroy starts one.
 */
package com.fenneLin.sdk;

import com.fenneLin.download.HttpManager;

class DestroyThread extends Thread {
	@Override
	public void run()

	{
		HttpManager.shutdown();
	}
}
