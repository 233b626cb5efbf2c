/*
 * Drives BatchChapterDownloader against the book API server and checks its handler messages,
 * files, toasts and final idle state. The runs cover progress and completion, a pay prompt
 * answered either way, a recharge stop, and failing replies.
 */
package com.fenneLin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.fenneLin.bookstore.ChapterInfo;
import com.fenneLin.download.BatchChapterDownloader;
import com.fenneLin.stubs.BookApiStandIn;
import com.fenneLin.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BatchChapterDownloaderTest extends NetTestBase {
	private final Messages h = new Messages();
	private String dir;

	/** Starts a download of count chapters of a book from chapter index first. */
	private void start(long bid, int total, String key, int first, int count) {
		// Chapters are saved in the book's folder as <index>.ibe, which the tests read directly.
		dir = RuntimeEnvironment.getApplication().getFilesDir() + "/batch/" + bid + "/";
		BatchChapterDownloader d = BatchChapterDownloader.getInstance();
		d.init(bid, total, dir);
		d.setHandler(h, key);
		ChapterInfo c = new ChapterInfo();
		c.index = first;
		// The start chapter needs the server's id for its index; count chapters from it are
		// fetched.
		c.chapterId = BookApiStandIn.chapterId(bid, first);
		d.start(Arrays.asList(c), count);
	}

	@Test
	public void downloadsChaptersWithProgress() throws Exception {
		// Chapters 3, 4 and 5 are fetched. The -1 message carries the count 3 in arg1, and the
		// what-1 progress messages count arg1 from 0 to 3, four in all.
		start(1001, 23, "yunbian-1001", 3, 3);
		Message done = h.await(-1);
		assertEquals(3, done.arg1);
		int n = 0;
		for (Message m : h.got)
			if (m.what == 1)
				assertEquals(n++, m.arg1);
		assertEquals(4, n);
		assertEquals("第五章 码头\n废弃的码头边停着一条没有名字的小船。",
				new String(Files.readAllBytes(new File(dir + "4.ibe").toPath()), "UTF-8"));
		// Index 6 is past the three chapters, so no file exists for it.
		assertFalse(new File(dir + "6.ibe").exists());
		assertEquals("后台批量下载全部完成", ShadowToast.getTextOfLatestToast());
		assertTrue(BatchChapterDownloader.isIdle());
	}

	@Test
	public void stopsOnUnpaidChapter() throws Exception {
		// Starting from 19, index 20 is paid. The what-2 list names the chapter in item 0, holds
		// in item 1 what is handed back to onPayConfirmed, and holds the button text in item 2.
		// The message just before the prompt reports one chapter done.
		start(1001, 23, "yunbian-1001", 19, 3);
		List pay = (List) h.await(2).obj;
		assertTrue(((String) pay.get(0)).contains("第二十一章"));
		assertEquals("确认订购", pay.get(2));
		assertEquals(1, h.got.get(h.got.size() - 2).arg1);
		// the order is answered unpaid
		BatchChapterDownloader.getInstance().onPayConfirmed(true, (String) pay.get(1));
		// The -2 stop still reports the one chapter saved before the prompt.
		assertEquals(1, h.await(-2).arg1);
		assertEquals("后台批量下载已停止：您还未登录", ShadowToast.getTextOfLatestToast());
		assertTrue(BatchChapterDownloader.isIdle());
	}

	@Test
	public void stopsWhenRechargeNeededOrPayDeclined() throws Exception {
		// Book 1002 needs a recharge and ends with -3; declining the pay prompt below ends with
		// -4.
		start(1002, 6, "shanhai-1002", 1, 3);
		h.await(-3);
		assertEquals("后台批量下载已停止：当前账号余额不足", ShadowToast.getTextOfLatestToast());
		start(1001, 23, "yunbian-1001", 20, 1);
		h.await(2);
		BatchChapterDownloader.getInstance().onPayConfirmed(false, null);
		h.await(-4);
		assertTrue(BatchChapterDownloader.isIdle());
	}

	@Test
	public void retriesFailedRepliesThenStops() throws Exception {
		// the first list page answers 500; the chapter of index 5 answers text that does not decrypt
		BookApiStandIn api = new BookApiStandIn();
		int[] lists = {0};
		// Registering a handler for the host replaces the default one. The counter makes only the
		// first chapter-list request fail, so the list must be asked for again.
		StandInServer.register((method, uri, form) -> uri.getPath().equals("/book/chapters") && lists[0]++ == 0
				? new StandInServer.Reply(500, "text/plain", new byte[0])
				: String.valueOf(BookApiStandIn.chapterId(1001, 5)).equals(form.get("cid"))
				? StandInServer.Reply.json("{\"success\":true,\"data\":{\"name\":\"第六章\",\"content\":\"plain\"}}")
				: api.handle(method, uri, form), "api.readerapp.example");
		try {
			start(1001, 23, "yunbian-1001", 3, 3);
			// Chapters 3 and 4 are saved before index 5 fails to decrypt, so arg1 is 2 and no
			// 5.ibe is written.
			assertEquals(2, h.await(Integer.MIN_VALUE).arg1);
			assertEquals("后台批量下载已停止：网络或服务异常", ShadowToast.getTextOfLatestToast());
			assertFalse(new File(dir + "5.ibe").exists());
			assertTrue(BatchChapterDownloader.isIdle());
		} finally {
			// Restarting BookApiStandIn restores the default handler for later tests.
			BookApiStandIn.start();
		}
	}
}
