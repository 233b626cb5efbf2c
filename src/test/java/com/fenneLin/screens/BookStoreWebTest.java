package com.fenneLin.screens;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.fenneLin.R;
import com.fenneLin.activityComm.BookStoreWeb;
import com.fenneLin.activityComm.TextReader;
import com.fenneLin.book.BookFileInfo;
import com.fenneLin.bookstore.BookMeta;
import com.fenneLin.config.LocalStore;
import com.fenneLin.download.Md5Util;
import com.fenneLin.stubs.StandInServer;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

public class BookStoreWebTest extends ScreenTestBase {
	BookStoreWeb web;
	ShadowWebView shadowWeb;
	BookStoreWeb.JsInterface client;

	void open() {
		// The activity is started with the app's launcher intent.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		web = start(BookStoreWeb.class, launch);
		shadowWeb = Shadows.shadowOf((WebView) web.findViewById(R.id.webview));
		// This is null if nothing is registered under "Client", which the first test checks.
		client = (BookStoreWeb.JsInterface) shadowWeb.getJavascriptInterface("Client");
	}

	/** A book of the own store (online type 3) put on the shelf as the reader puts it there. */
	static long[] shelve(long bid, String name) {
		BookFileInfo f = new BookFileInfo();
		// readPercentage 25 and this path come back from the bridge as iReadPercentRaw and
		// iFileFullName.
		f.path = "/sd/books/" + bid + "/1.ibe";
		f.fileType = 5;
		f.onlineType = 3;
		f.readPercentage = 25;
		f.mapSize = "";
		BookMeta.MBookSimpleInfo b = new BookMeta.MBookSimpleInfo();
		b.name = name;
		b.bookId = bid;
		b.chapterCount = 10;
		// The shelf test later uses element 2 of the returned array to look the record up in
		// LocalStore.
		return LocalStore.saveBookRecord(0, f, b);
	}

	@Test
	public void launcherOpensTheStartPageWithTheClientBridge() throws Exception {
		open();
		assertSame(web, BookStoreWeb.getInstance());
		assertEquals("http://api.novelsite.example/sdk_html/", shadowWeb.getLastLoadedUrl());
		assertNotNull(client);
		// the page the stand-in serves there calls the bridge
		String page = new String(StandInServer.readAll(new java.net.URL("http://api.novelsite.example/sdk_html/").openStream()), StandardCharsets.UTF_8);
		assertTrue(page.contains("Client.getShelfBooks()"));
	}

	@Test
	public void proxyFetchesHostNameUrlsFromTheNamedHost() throws Exception {
		open();
		// A path whose first segment starts with four underscores is fetched by the proxy from the
		// host it names, and comes back as JSON.
		final WebResourceResponse r = shadowWeb.getWebViewClient().shouldInterceptRequest(null,
				"http://api.novelsite.example/____store_novelsite_example/books");
		assertEquals("application/json", r.getMimeType());
		final String[] body = new String[1];
		// The proxied stream is read on a separate thread while await polls for the result, so the
		// test thread never blocks on it.
		new Thread(() -> {
			try {
				body[0] = new String(StandInServer.readAll(r.getData()), StandardCharsets.UTF_8);
			} catch (Exception e) {
				body[0] = e.toString();
			}
		}).start();
		await(() -> body[0] != null);
		JSONArray books = new JSONArray(body[0]);
		assertEquals(3, books.length());
		assertEquals(1001, books.getJSONObject(0).getLong("iId"));
		assertEquals(3, books.getJSONObject(0).getInt("iBookStore"));
		// other URLs load as they are
		assertNull(shadowWeb.getWebViewClient().shouldInterceptRequest(null, "http://api.novelsite.example/sdk_html/"));
	}

	@Test
	public void linksOnTheStoreHostLoadHereOthersOpenInTheBrowser() {
		open();
		WebView view = (WebView) web.findViewById(R.id.webview);
		// Both calls return true. A store-host link loads in the WebView, while the other host's
		// link leaves the last loaded URL unchanged and opens as an ACTION_VIEW intent.
		assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(view, "http://api.novelsite.example/sdk_html/rank.html"));
		assertEquals("http://api.novelsite.example/sdk_html/rank.html", shadowWeb.getLastLoadedUrl());
		assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(view, "http://ads.other.example/page"));
		assertEquals("http://api.novelsite.example/sdk_html/rank.html", shadowWeb.getLastLoadedUrl());
		Intent browser = Shadows.shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://ads.other.example/page", browser.getDataString());
	}

	@Test
	public void shelfCallsListFindFlagSyncAndDeleteShelfBooks() throws Exception {
		open();
		// An empty shelf is reported as an empty JSON array.
		assertEquals("[]", client.getShelfBooks());
		long[] rec = shelve(1001, "云边小镇");
		JSONObject book = new JSONArray(client.getShelfBooks()).getJSONObject(0);
		assertEquals("1001", book.getString("iBookId"));
		assertEquals(3, book.getInt("iOnlineType"));
		assertEquals(0, book.getInt("iStatus"));
		assertEquals(10, book.getInt("iCharpterCount"));
		assertEquals(25.0, book.getDouble("iReadPercentRaw"), 0);
		assertEquals("/sd/books/1001/1.ibe", book.getString("iFileFullName"));
		assertFalse(book.getBoolean("iHaveNew"));
		// Id and online type are passed as strings, and both must match: the same id with type "1"
		// is not on the shelf.
		assertTrue(client.hasAddToBookshelf("1001", "3"));
		assertFalse(client.hasAddToBookshelf("1001", "1"));

		// the page reports 14 chapters, serializing: count, new flag and status are stored
		client.syncBookSerialize("1001", 3, 14, 1);
		book = new JSONArray(client.getShelfBooks()).getJSONObject(0);
		assertEquals(14, book.getInt("iCharpterCount"));
		assertTrue(book.getBoolean("iHaveNew"));
		assertEquals(1, book.getInt("iStatus"));
		// Clears the new flag that the sync set.
		client.updateNewFlag("1001", 3);
		assertFalse(new JSONArray(client.getShelfBooks()).getJSONObject(0).getBoolean("iHaveNew"));

		// Deleting removes the record itself, so looking it up by its stored id gives null.
		client.deleteShelfBooks("1001", 3, "/sd/books/1001/1.ibe", false);
		assertFalse(client.hasAddToBookshelf("1001", "3"));
		assertNull(LocalStore.getBookInfo(rec[2]));
	}

	@Test
	public void headerVibrateLoadingBarAndGoBack() throws Exception {
		open();
		JSONObject h = new JSONObject(client.getDefaultHeader());
		assertEquals("ibook_net_sdk", h.getString("info-channel"));
		assertEquals("67", h.getString("info-version"));
		assertEquals("3", h.getString("info-subversion"));
		assertEquals("android", h.getString("info-platform"));
		assertEquals("sdk_phone", h.getString("info-dt"));
		// info-vcode is the MD5 of info-time followed by the info-version value, so it depends on
		// each header's own timestamp.
		assertEquals(Md5Util.md5(h.getString("info-time") + "67"), h.getString("info-vcode"));
		assertEquals("0", h.getString("info-userid"));

		client.vibrate();
		assertTrue(Shadows.shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		View bar = web.findViewById(R.id.bs_webview_pb);
		// The visibility changes show up only after idle() runs the main looper.
		client.ShowLoadingDlg();
		idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		client.DismissLoadingDlg();
		idle();
		assertEquals(View.GONE, bar.getVisibility());

		client.goBack();
		assertTrue(web.isFinishing());
	}

	@Test
	public void backKeyGoesBackInTheWebHistoryThenLeaves() {
		open();
		shadowWeb.setCanGoBack(true);
		// While the WebView has history, the back key is consumed by one goBack and the activity
		// stays.
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowWeb.getGoBackInvocations());
		assertFalse(web.isFinishing());
		shadowWeb.setCanGoBack(false);
		// Without history, a full key press goes back no further and finishes the activity.
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowWeb.getGoBackInvocations());
		assertTrue(web.isFinishing());
	}

	@Test
	public void openBookCallsStartTheReaderWithBidAndBookstore() {
		open();
		// continueRead takes id and store as strings. preView and addToBookshelf take JSON whose
		// iId and iBookStore become the reader's extras, so addToBookshelf's store is the 1 from
		// its JSON.
		client.continueRead("1001", "3");
		assertReader(1001, 3);
		client.preView("{iId:1002, iBookStore:3}", "3");
		assertReader(1002, 3);
		client.addToBookshelf("{iId:1003, iBookStore:1}");
		assertReader(1003, 1);
	}

	void assertReader(long bid, int bookstore) {
		// These launches are read from the application's shadow, not the activity's.
		Intent reader = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(TextReader.class.getName(), reader.getComponent().getClassName());
		assertEquals(bid, reader.getLongExtra("bid", 0));
		assertEquals(bookstore, reader.getIntExtra("bookstore", 0));
	}
}
