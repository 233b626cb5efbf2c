/*
 * Before each test, restarts BookApiStandIn, initialises NetSdkManager with the Robolectric
 * application, and clears the ChapterLoader and BookStoreManager singletons. No test then sees
 * another's chapter lists, requests or listeners.
 */
package com.fenneLin.network;

import com.fenneLin.bookstore.BookStoreManager;
import com.fenneLin.chapter.ChapterLoader;
import com.fenneLin.LooperTestBase;
import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.stubs.BookApiStandIn;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Starts the book API stand-in; helpers to wait for main-looper deliveries and to record them. */
public abstract class NetTestBase extends LooperTestBase {
	@Before
	public void startStandIn() throws Exception {
		BookApiStandIn.start();
		NetSdkManager.init(RuntimeEnvironment.getApplication());
		ChapterLoader.release();
		BookStoreManager.reset();
	}
}
