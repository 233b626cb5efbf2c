package com.fenneLin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenneLin.stats.LogCache;
import com.fenneLin.stats.PageNode;
import com.fenneLin.stats.PageProvider;
import com.fenneLin.stats.StatsUploader;
import com.fenneLin.stubs.BookApiStandIn;
import com.fenneLin.stubs.StandInServer;

import org.junit.Test;

public class StatsUploaderTest extends NetTestBase {
	private final StatsUploader up = StatsUploader.getInstance();

	/**
	 * Saves one page view for the given session. The anonymous provider hands back the same node,
	 * so its name, id and node always agree.
	 */
	private static void savePageView(long sessionId) {
		final PageNode node = new PageNode(sessionId, 7, "detail", 6, "shelf");
		LogCache.savePageView(new PageProvider() {
			public String getPageName() { return node.pageName; }
			public long getPageId() { return node.pageId; }
			public PageNode getPageNode() { return node; }
		});
	}

	@Test
	public void uploadsAreClearedOnAcknowledgement() throws Exception {
		LogCache.saveChapterClick(1001, 0, 4, "reader", "");
		up.uploadBatchReadLog();
		// The cache reads null once the batch has been acknowledged and dropped. Only then is the
		// last recorded read log checked for chapter 4.
		await(() -> LogCache.getChapterClicks() == null);
		assertEquals(4, BookApiStandIn.readLogs.get(BookApiStandIn.readLogs.size() - 1).getInt("chapterId"));
		LogCache.saveVerifyCodeError("reader", 3, 2, "sms", "login");
		assertTrue(up.uploadVerifyCodes());
		await(() -> LogCache.getVerifyCodeErrors(20) == null);
		assertEquals(2, BookApiStandIn.verifyCodes.get(BookApiStandIn.verifyCodes.size() - 1).getInt("tryTimes"));
		// page views of an earlier session go up, one session an upload
		savePageView(LogCache.sessionId - 1);
		up.uploadPageViews();
		await(() -> LogCache.getPageViews() == null);
		assertEquals("detail", BookApiStandIn.pageViews.get(BookApiStandIn.pageViews.size() - 1).getString("name"));
	}

	@Test
	public void logIsKeptWithoutAcknowledgement() throws Exception {
		LogCache.saveChapterClick(1003, 1, 2, "reader", "");
		// the stats host answers without the acknowledgement
		StandInServer.register((method, uri, form) -> StandInServer.Reply.json("{\"status\":1}"), "api.readerapp.example");
		try {
			up.uploadBatchReadLog();
			// There is no condition to wait for here. A fixed 500 ms gives a wrongful clearing of
			// the cache time to happen before the check.
			runFor(500);
		} finally {
			BookApiStandIn.start();
		}
		// The unacknowledged batch must still hold book 1003's click in its JSON.
		assertTrue(LogCache.getChapterClicks().contains("\"bid\":1003"));
	}

	@Test
	public void reportsBookOffline() throws Exception {
		StatsUploader.reportBookOffline(1002);
		await(() -> BookApiStandIn.offlineBids.contains(1002L));
	}
}
