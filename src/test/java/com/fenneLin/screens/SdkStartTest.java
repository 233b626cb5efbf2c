/*
 * Tests the SDK's lifecycle: the first screen sets the SDK up from the stored settings, later
 * screens reuse it, and destroy tears it down so the next screen sets it up again. It also checks
 * that screens shown and left are recorded as page views of the current session, and that the next
 * start uploads them to BookApiStandIn and clears them once acknowledged. destroyAndWait waits for
 * HttpManager's asynchronous shutdown, so no test starts again before the old instance is gone.
 */
package com.fenneLin.screens;

import static org.junit.Assert.*;

import android.content.Context;

import com.fenneLin.activityComm.BookStoreWeb;
import com.fenneLin.activityComm.Cmcc_Login;
import com.fenneLin.activityComm.Cmcc_Register;
import com.fenneLin.bookstore.BookstoreConfig;
import com.fenneLin.config.AppConfig;
import com.fenneLin.download.HttpManager;
import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.stats.LogCache;
import com.fenneLin.stubs.BookApiStandIn;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SdkStartTest extends ScreenTestBase {
	/** destroy shuts HTTP down on its own thread: wait for it before the next start. */
	static void destroyAndWait() throws Exception {
		// Creates the instance first, so there is always something to shut down and the wait below
		// has a real change to see.
		HttpManager.getInstance();
		NetSdkManager.destroy();
		// Reads HttpManager's private static instance field, which becomes null once the shutdown
		// thread has finished.
		final Field instance = HttpManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		await(() -> {
			try {
				return instance.get(null) == null;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void theFirstScreenSetsTheSdkUpOnceAndDestroyTearsItDown() throws Exception {
		destroyAndWait();
		// Stored under configstore before any screen starts, so the next setup reads these values.
		app.getSharedPreferences("configstore", Context.MODE_PRIVATE).edit().putString("qq", "20001")
				.putString("primarystore", "{smsTo:'10658080', cmccRm:'RM1'}").commit();
		start(BookStoreWeb.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertSame(app, NetSdkManager.getAppContext());
		assertEquals("ibook_net_sdk", AppConfig.appTag);
		assertEquals("20001", AppConfig.qqNumber);
		assertEquals("10658080", BookstoreConfig.primaryStore.getSettingText("smsTo"));
		// A key missing from the stored primarystore reads as an empty string.
		assertEquals("", BookstoreConfig.primaryStore.getSettingText("ltSmsto"));

		// once: the next screen finds the SDK set up
		AppConfig.qqNumber = "changed";
		// If setup ran again, qqNumber would go back to the stored 20001; keeping "changed" shows
		// that it did not.
		start(Cmcc_Login.class, null);
		assertEquals("changed", AppConfig.qqNumber);

		long session = LogCache.sessionId;
		// Gives the clock time to move before destroy starts a new session.
		Thread.sleep(2);
		destroyAndWait();
		assertNotEquals(session, LogCache.sessionId);
		// torn down: the next screen sets it up again, from the settings as stored
		start(Cmcc_Login.class, null);
		assertEquals("20001", AppConfig.qqNumber);
	}

	@Test
	public void screensShownAndLeftArePageViewsThatTheNextStartUploads() throws Exception {
		BookApiStandIn.start();
		long session = LogCache.sessionId;
		// Pausing closes the page view for Cmcc_Login, which then becomes the origin of the next
		// screen's view.
		Robolectric.buildActivity(Cmcc_Login.class).setup().pause();
		ActivityController<Cmcc_Register> register = Robolectric.buildActivity(Cmcc_Register.class).setup();
		// The wait makes the second view's outTime later than its inTime.
		Thread.sleep(5);
		register.pause();
		destroyAndWait(); // the session ends
		JSONArray views = new JSONArray(LogCache.getPageViews());
		assertEquals(2, views.length());
		JSONObject v = views.getJSONObject(1);
		assertEquals(session, v.getLong("sessionId"));
		assertEquals("Cmcc_Register", v.getString("name"));
		assertEquals("Cmcc_Login", v.getString("originName"));
		// The second view's originId links it to the first view's id.
		assertEquals(views.getJSONObject(0).getLong("id"), v.getLong("originId"));
		assertTrue(v.getLong("outTime") > v.getLong("inTime"));
		// the next start uploads them, and the acknowledgement clears them
		start(Cmcc_Login.class, null);
		// Upload and acknowledgement run asynchronously; the cache reads null once it has been
		// cleared.
		await(() -> LogCache.getPageViews() == null);
		assertTrue(BookApiStandIn.pageViews.toString().contains("\"sessionId\":" + session));
	}
}
