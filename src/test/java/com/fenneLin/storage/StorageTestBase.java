/*
 * Base class for the storage tests, run under Robolectric. Before each test it hands the
 * application to NetSdkManager, closes any open BooksDatabase and empties the preferences, and
 * after each test it closes the database again.
 */
package com.fenneLin.storage;

import android.app.Application;

import com.fenneLin.config.BooksDatabase;
import com.fenneLin.config.LocalStore;
import com.fenneLin.sdk.NetSdkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test gets the app context the SDK's storage reads, and a fresh database and settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class StorageTestBase {
	protected Application app;

	@Before
	public void initContext() {
		app = RuntimeEnvironment.getApplication();
		NetSdkManager.init(app);
		// the stores are process-wide: drop what an earlier test left open or stored
		BooksDatabase.Destroy();
		// commit, rather than apply, makes sure the clear has finished before the test body runs.
		LocalStore.prefs.edit().clear().commit();
	}

	@After
	public void closeDatabase() {
		BooksDatabase.Destroy();
	}
}
