package com.fenneLin.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.fenneLin.bookstore.BookStoreClient;
import com.fenneLin.bookstore.ChapterInfo;
import com.fenneLin.download.BatchDownloader;
import com.fenneLin.stubs.OperatorStandIn;
import com.fenneLin.stubs.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

public class BatchDownloaderTest extends OperatorTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Messages h = new Messages();
	/**
	 * The per-run cache folder is named after the first index, so two runs in one test keep
	 * separate files.
	 */
	private String dir;

	/** Downloads count chapters of book 1001 from index first; only that chapter's entry is given. */
	private void start(int first, int count) {
		dir = tmp.getRoot() + "/b" + first + "/";
		BatchDownloader d = BatchDownloader.getInstance();
		d.init(1001, 12, 1, dir);
		d.setHandler(h);
		ChapterInfo c = new ChapterInfo();
		c.index = first;
		c.chapterId = 100 + first;
		d.start(Arrays.asList(c), count);
	}

	@Test
	public void downloadsChaptersWithProgress() throws Exception {
		start(0, 3);
		// The end message is what 0. Its arg1 matches the number of chapters saved in each test: 3
		// here, 2 when chapter 2 fails, and 0 when the run stops at a purchase.
		assertEquals(3, h.await(0).arg1);
		// Progress messages (what 1) must carry arg1 counting up from 0 in order. A run of three
		// chapters posts four of them.
		int n = 0;
		for (Message m : h.got)
			if (m.what == 1)
				assertEquals(n++, m.arg1);
		assertEquals(4, n);
		assertEquals("第二章 来客\n来的是一个背着画箱的年轻人，他想去对岸看那座灯塔。\n老周摇摇头，说雾散之前谁也看不清方向。",
				new String(Files.readAllBytes(new File(dir + "1.ibe").toPath()), StandardCharsets.UTF_8));
		// Chapters 0 to 2 are saved, and index 3 lies outside the count of three.
		assertTrue(new File(dir + "2.ibe").exists());
		assertFalse(new File(dir + "3.ibe").exists());
		assertEquals("后台批量下载全部完成", ShadowToast.getTextOfLatestToast());
		assertTrue(BatchDownloader.isIdle());
	}

	@Test
	public void payPromptNeverCompletesAPurchase() throws Exception {
		signIn("pw3141");
		start(9, 2);
		// The pay prompt arrives as what 2. Its obj is a list whose first element is text quoting
		// the button label; the next three are the order path, the label and the chapter title.
		List pay = (List) h.await(2).obj;
		assertEquals(Arrays.asList("/order?bid=1001&cid=109", "确认订购", "第十章 回音"), pay.subList(1, 4));
		assertTrue(((String) pay.get(0)).contains("\"确认订购\""));
		// Confirming with the prompt's own order path still ends the run. Chapter 9 is not saved,
		// and the stop toast reports a network or service error.
		BatchDownloader.getInstance().onPayConfirmed(true, (String) pay.get(1));
		assertEquals(0, h.await(0).arg1);
		assertEquals("后台批量下载已停止：网络或服务异常", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(dir + "9.ibe").exists());
		// Clearing the record makes the waits below see only the second run's messages.
		h.got.clear();
		start(9, 2);
		h.await(2);
		// Declining the prompt must also finish with an end message and leave the downloader idle.
		BatchDownloader.getInstance().onPayConfirmed(false, null);
		h.await(0);
		assertTrue(BatchDownloader.isIdle());
	}

	@Test
	public void stopsWhenNotLoggedIn() throws Exception {
		// Without signIn, the same paid chapter stops the run with the not-logged-in toast instead
		// of a prompt.
		start(9, 2);
		h.await(0);
		assertEquals("后台批量下载已停止：您还未登录", ShadowToast.getTextOfLatestToast());
		assertTrue(BatchDownloader.isIdle());
	}

	@Test
	public void retriesFailedRepliesThenStops() throws Exception {
		// the first catalog page answers 500; chapter 2 answers a page that is no JSON
		OperatorStandIn store = new OperatorStandIn();
		// A one-element array lets the lambda count catalog requests, so only the first one
		// answers 500.
		int[] catalogs = {0};
		StandInServer.register((method, uri, form) -> uri.getPath().equals("/r/p/catalogdata.jsp") && catalogs[0]++ == 0
				? new StandInServer.Reply(500, "text/plain", new byte[0])
				: uri.getPath().equals("/r/1001/102/index.htm") ? StandInServer.Reply.html("<html><body>请稍后再试</body></html>")
				: store.handle(method, uri, form), "wap.cmread.com");
		try {
			start(0, 3);
			// Only chapters 0 and 1 are saved. The catalog is asked again after its 500, while the
			// non-JSON page for chapter 2 ends the run.
			assertEquals(2, h.await(0).arg1);
			assertEquals("后台批量下载已停止：网络或服务异常", ShadowToast.getTextOfLatestToast());
			assertFalse(new File(dir + "2.ibe").exists());
		} finally {
			OperatorStandIn.install();
		}
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		OperatorStandIn.hold(true);
		start(0, 3);
		BatchDownloader.cancel();
		OperatorStandIn.hold(false);
		Calls calls = new Calls();
		// Waits for a later request to the store to be answered after the hold is released, so the
		// held chapter reply has had its turn.
		BookStoreClient.getInstance().requestTicket(6, calls);
		calls.next();
		assertTrue(BatchDownloader.isIdle());
		// Only the message posted before the cancel is recorded. The reply that came after it
		// posted nothing and saved no file.
		assertEquals(1, h.got.size());
		assertFalse(new File(dir + "0.ibe").exists());
	}
}
