/*
 * Base for the screen tests. Before each test it sets up the SDK on Robolectric's application,
 * empties the database and shared preferences, installs the store and operator classes the screens
 * talk to, and clears the BookStoreClient instance. start builds an Activity the way Android
 * launches one, and idle runs what is queued on the main looper. JUnit runs this @Before ahead of
 * any @Before in a subclass, so subclass setup always finds the SDK and storage ready.
 */
package com.fenneLin.screens;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.fenneLin.LooperTestBase;
import com.fenneLin.bookstore.BookStoreClient;
import com.fenneLin.config.BooksDatabase;
import com.fenneLin.config.LocalStore;
import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.stubs.OperatorStandIn;
import com.fenneLin.stubs.StorePageStandIn;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The stand-ins running, the SDK on this test's app with empty storage; screens started as Android starts them. */
public abstract class ScreenTestBase extends LooperTestBase {
	/**
	 * The application of the current test, refreshed in startHost.
	 */
	protected Application app;

	@Before
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the SDK is process-wide: set up once, then pointed at this test's app without what an earlier test stored
		NetSdkManager.setup(app);
		NetSdkManager.init(app);
		// Storage is wiped after init, so what init loads comes from the store left by earlier
		// tests, while the test itself starts empty.
		BooksDatabase.Destroy();
		LocalStore.prefs.edit().clear().commit();
		StorePageStandIn.install();
		OperatorStandIn.install();
		// Cleared last, so the next getInstance builds a client on the fresh state.
		BookStoreClient.clearInstance();
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// A null intent is replaced with an empty one; setup takes the screen through create,
		// start and resume before it is returned.
		return Robolectric.buildActivity(screen, intent == null ? new Intent() : intent).setup().get();
	}

	static void idle() {
		// Runs only the tasks already due; delayed posts need idleFor instead.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
