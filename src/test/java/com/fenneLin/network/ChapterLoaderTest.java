/*
 * Exercises ChapterLoader through the messages it posts to a Messages handler. 10000 means a
 * requested chapter is ready and 10002 a preload is ready. The 2000x codes cover book ends,
 * orders, recharges, refusals and missing offline data, and 200030 follows a failed background
 * fetch. Chapters are cached as <index>.ibe under the book folder, so tests either write those
 * files or wait for them.
 */
package com.fenneLin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenneLin.bookstore.ChapterInfo;
import com.fenneLin.bookstore.ReaderState;
import com.fenneLin.chapter.ChapterLoader;
import com.fenneLin.chapter.ChapterMessage;
import com.fenneLin.config.AppConfig;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ChapterLoaderTest extends NetTestBase {
	private final Messages h = new Messages();
	private ChapterLoader cl;
	private String dir;

	private void open(long bid, int count, String key, boolean offline) {
		dir = RuntimeEnvironment.getApplication().getFilesDir() + "/books/" + bid + "/";
		// Releasing first means each open starts from a new instance rather than the previous
		// test's loader.
		ChapterLoader.release();
		cl = ChapterLoader.getInstance();
		cl.setHandler(h);
		cl.open(dir + "book.txt", 3, bid, count, key, offline);
	}

	private static ChapterInfo chapter(int index, int id) {
		ChapterInfo c = new ChapterInfo();
		c.index = index;
		c.chapterId = id;
		// Every chapter gets a page URL; offline loading also needs urlKey, which only some tests
		// set.
		c.url = "http://pages.reader.example/x.html";
		return c;
	}

	@Test
	public void opensBookLoadsChapterAndPrefetchesNeighbours() throws Exception {
		AppConfig.batchDownCharpterCount = 2;
		open(1001, 23, "yunbian-1001", false);
		cl.requestChapter(0, false);
		// The payload of the ready message is the chapter index.
		ChapterMessage ready = (ChapterMessage) h.await(10000).obj;
		assertEquals(1001L, ready.bookId);
		assertEquals(23, ready.chapterCount);
		assertEquals(0, ready.payload);
		int[] out = new int[1];
		// out receives the index of the chapter returned.
		assertTrue(((String) cl.loadChapterAt(0, out)).startsWith("第一章 回到小镇\n清晨的班车"));
		assertEquals(0, out[0]);
		// reading chapter 0 fetches chapter 1 in the background, not 2 (window of 2 each side)
		await(() -> new File(dir + "1.ibe").exists());
		assertFalse(new File(dir + "2.ibe").exists());
		// Moving to chapter 1 shifts the window, so chapter 2 is fetched next.
		assertTrue(cl.loadNeighbor(true, out).startsWith("第二章 旧邮局"));
		assertEquals(1, out[0]);
		assertEquals(1, cl.getCurrentIndex());
		assertEquals(0, cl.getFirstChapterIndex());
		await(() -> new File(dir + "2.ibe").exists());
	}

	@Test
	public void backgroundReplyIsSavedUnderItsChapterAfterAJump() throws Exception {
		open(1001, 23, "yunbian-1001", false);
		cl.requestChapter(0, false);
		h.await(10000);
		// reopened, the saved chapter list serves the background downloads
		open(1001, 23, "yunbian-1001", false);
		cl.applyPageSize(3);
		int[] out = new int[1];
		cl.loadChapterAt(0, out);
		// hold the request worker: chapter 2, asked for once chapter 1 arrives, waits behind it
		CountDownLatch release = holdRequestWorker("http://pages.reader.example/");
		await(() -> new File(dir + "1.ibe").exists());
		// Writing 5.ibe by hand lets the jump to 5 load without a download while the chapter-2
		// request is still held.
		ChapterLoader.writeFile(dir + "5.ibe", new StringBuilder("x"));
		cl.loadChapterAt(5, out);
		release.countDown();
		// the chain goes on from chapter 3 and ends with 7, the last of the window around 5
		await(() -> new File(dir + "7.ibe").exists());
		// Chapter 4's file holds chapter 4's text, so each reply was filed under its own index
		// despite the jump.
		assertTrue(((String) cl.loadChapterAt(4, out)).startsWith("第五章 码头"));
	}

	@Test
	public void failedBackgroundDownloadIsNotReportedReadyToTheWaitingPreload() throws Exception {
		// the book API knows no book 1009: its chapters answer 404
		open(1009, 5, "k", false);
		// Set on the first open, the list is saved and picked up by the second open.
		cl.setChapters(Arrays.asList(chapter(0, 1009001), chapter(1, 1009002)));
		open(1009, 5, "k", false);
		ChapterLoader.writeFile(dir + "0.ibe", new StringBuilder("a"));
		cl.loadChapterAt(0, new int[1]);
		// chapter 1 is on its way in the background: the preload waits on it
		cl.preload(0, true);
		// 200030 reports the failed fetch of chapter 1.
		h.await(200030);
		// and no ready message, not even once the two retries have failed too
		runFor(500);
		assertNull(h.find(10002));
	}

	@Test
	public void offlinePreloadIsNotLeftWaitingOnAPrefetchThatFoundNothing() throws Exception {
		open(1003, 4, "yuye-1003", true);
		ChapterInfo second = chapter(1, 1003002);
		second.url = "http://pages.reader.example/1003/1003002.html";
		second.urlKey = "k";
		cl.setChapters(Arrays.asList(chapter(0, 1003001), second));
		ChapterLoader.writeFile(dir + "0.ibe", new StringBuilder("a"));
		// the background list (none was saved at open) lacks chapter 1: offline nothing is fetched
		cl.loadChapterAt(0, new int[1]);
		cl.preload(0, true);
		// Even so, the preload ends with 10002 and payload 1, the next index.
		assertEquals(1, ((ChapterMessage) h.await(10002).obj).payload);
	}

	@Test
	public void beginEndAndOfflineMessages() throws Exception {
		open(1003, 4, "yuye-1003", true);
		int[] out = new int[1];
		// Offline with no file the chapter is missing: null, with index -1.
		assertNull(cl.loadChapterAt(0, out));
		assertEquals(-1, out[0]);
		ChapterLoader.writeFile(dir + "0.ibe", new StringBuilder("a"));
		ChapterLoader.writeFile(dir + "3.ibe", new StringBuilder("d"));
		assertEquals("a", cl.loadChapterAt(0, out));
		// Before the first chapter the neighbour is null with MIN_VALUE; after the last (index 3
		// of 4) it is null with MAX_VALUE.
		assertNull(cl.loadNeighbor(false, out));
		assertEquals(Integer.MIN_VALUE, out[0]);
		assertEquals("d", cl.loadChapterAt(3, out));
		assertNull(cl.loadNeighbor(true, out));
		assertEquals(Integer.MAX_VALUE, out[0]);
		// Preloading backward from the first chapter posts 20004; preloading forward from the last
		// posts 20002.
		cl.preload(0, false);
		h.await(20004);
		cl.preload(3, true);
		h.await(20002);
		// an offline chapter needs url and urlKey
		cl.setChapters(Arrays.asList(chapter(1, 1003002)));
		cl.requestChapter(1, false);
		// 20008: chapter 1 lacks urlKey while offline.
		h.await(20008);
	}

	@Test
	public void orderRechargeAndRefusedMessages() throws Exception {
		open(1001, 23, "yunbian-1001", false);
		cl.requestChapter(20, false);
		// 20006 asks for an order and 20007 for a recharge; 20005 refuses an unknown chapter id.
		h.await(20006);
		assertTrue(ReaderState.message.contains("第二十一章 新店"));
		ChapterLoader.release();
		open(1002, 6, "shanhai-1002", false);
		cl.requestChapter(3, false);
		h.await(20007);
		cl.setChapters(Arrays.asList(chapter(1, 1002999)));
		cl.requestChapter(1, true);
		h.await(20005);
	}

	@Test
	public void cancelDropsQueuedRequestAndTheNextOneWorks() throws Exception {
		open(1003, 4, "yuye-1003", false);
		// hold the request worker so that the chapter request waits in its queue
		CountDownLatch release = holdRequestWorker("http://pages.reader.example/");
		// The chapter request waits behind the held one, so onCancel drops it before it runs.
		cl.requestChapter(2, false);
		cl.onCancel(null);
		release.countDown();
		// Half a second with no 10000 shows the cancelled request never answered.
		runFor(500);
		assertNull(h.find(10000));
		// A new request after the cancel is served and saved normally.
		cl.requestChapter(2, false);
		assertEquals(2, ((ChapterMessage) h.await(10000).obj).payload);
		assertTrue(new File(dir + "2.ibe").exists());
	}
}
