/*
 * Tests LogCache, which keeps stats records locally until they are uploaded. Each get method
 * returns a JSON array string for the uploader, or null when nothing is stored. The matching clear
 * removes what was read: chapter clicks and page views as a whole, and verify-code errors by
 * count, oldest first. The page helper wraps a PageNode as the PageProvider that the page-view
 * methods take.
 */
package com.fenneLin.storage;

import static org.junit.Assert.*;

import com.fenneLin.stats.LogCache;
import com.fenneLin.stats.PageNode;
import com.fenneLin.stats.PageProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LogCacheTest extends StorageTestBase {
	@Test
	public void chapterClicksAreReadBackAsUploadedAndCleared() throws Exception {
		// A fresh store has no clicks, so the result is null rather than an empty array.
		assertNull(LogCache.getChapterClicks());
		LogCache.saveChapterClick(5, 1, 3, "u", "p");
		LogCache.saveChapterClick(6, 0, 4, "v", null);
		JSONArray sent = new JSONArray(LogCache.getChapterClicks());
		assertEquals(2, sent.length());
		JSONObject first = sent.getJSONObject(0);
		assertEquals(5, first.getInt("bid"));
		assertEquals(1, first.getInt("type"));
		assertEquals(3, first.getInt("chapterId"));
		assertEquals("u", first.getString("username"));
		assertEquals("p", first.getString("userphone"));
		// A null phone is stored and sent as an empty string.
		assertEquals("", sent.getJSONObject(1).getString("userphone"));
		LogCache.clearChapterClicks();
		assertNull(LogCache.getChapterClicks());
	}

	@Test
	public void verifyCodeErrorsGoOutOldestFirstInBatches() throws Exception {
		for (int i = 1; i <= 3; i++)
			LogCache.saveVerifyCodeError("user" + i, i, 2, "ch", "login");
		// A limit of 2 returns the two oldest of the three entries, in the order they were saved.
		JSONArray sent = new JSONArray(LogCache.getVerifyCodeErrors(2));
		assertEquals(2, sent.length());
		JSONObject first = sent.getJSONObject(0);
		assertEquals("user1", first.getString("username"));
		assertEquals(1, first.getInt("result"));
		assertEquals(2, first.getInt("tryTimes"));
		assertEquals("ch", first.getString("chargeChannel"));
		assertEquals("login", first.getString("errorPage"));
		assertTrue(first.getLong("time") > 0);
		// Clearing 2 removes those same oldest rows, so user3 is the only entry that
		// getVerifyCodeErrors(0) still returns.
		LogCache.clearVerifyCodeErrors(2);
		sent = new JSONArray(LogCache.getVerifyCodeErrors(0));
		assertEquals(1, sent.length());
		assertEquals("user3", sent.getJSONObject(0).getString("username"));
	}

	private PageProvider page(final PageNode node) {
		return new PageProvider() {
			public String getPageName() { return node.pageName; }
			public long getPageId() { return node.pageId; }
			public PageNode getPageNode() { return node; }
		};
	}

	@Test
	public void pageViewsOfAnEarlierSessionAreSentAndClearedButNotTheCurrentOnes() throws Exception {
		PageNode earlier = new PageNode(LogCache.sessionId - 1, 7, "detail", 6, "store");
		earlier.contentId = 99;
		LogCache.savePageView(page(earlier));
		LogCache.savePageView(page(new PageNode(LogCache.sessionId, 8, "reader", 7, "detail")));
		PageNode off = new PageNode(LogCache.sessionId - 1, 9, "off", 0, "");
		off.enabled = false;
		LogCache.savePageView(page(off));
		earlier.linkerId = 4;
		earlier.linkerType = 2;
		// The linker fields set after the first save reach the stored row through
		// updatePageOutTime, which also stamps outTime.
		LogCache.updatePageOutTime(page(earlier));

		JSONArray sent = new JSONArray(LogCache.getPageViews());
		// Only the enabled node from the earlier session is sent. The view from the current
		// session is held back, and the disabled node is not sent either.
		assertEquals(1, sent.length());
		JSONObject v = sent.getJSONObject(0);
		assertEquals(LogCache.sessionId - 1, v.getLong("sessionId"));
		assertEquals(7, v.getLong("id"));
		assertEquals("detail", v.getString("name"));
		assertEquals("store", v.getString("originName"));
		assertEquals(99, v.getLong("contentId"));
		assertEquals(4, v.getLong("linkerId"));
		assertEquals(2, v.getInt("linkerType"));
		assertTrue(v.getLong("outTime") >= v.getLong("inTime"));
		LogCache.clearPageViews();
		assertNull(LogCache.getPageViews());
	}
}
