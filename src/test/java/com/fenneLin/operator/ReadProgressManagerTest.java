package com.fenneLin.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.fenneLin.R;
import com.fenneLin.activityComm.Cmcc_Login;
import com.fenneLin.bookstore.BookStoreClient;
import com.fenneLin.bookstore.ChapterInfo;
import com.fenneLin.chapter.ChapterMessage;
import com.fenneLin.chapter.ReadProgressManager;
import com.fenneLin.config.LocalStore;
import com.fenneLin.stubs.OperatorStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

public class ReadProgressManagerTest extends OperatorTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Messages h = new Messages();
	private ReadProgressManager rpm;
	private String dir;

	private void open() throws Exception {
		dir = tmp.newFolder("book1001").getPath() + "/";
		reopen();
	}

	/** A fresh manager on the same book: the chapter list saved so far serves the prefetch. */
	private void reopen() {
		ReadProgressManager.release();
		rpm = ReadProgressManager.getInstance();
		rpm.setHandler(h);
		rpm.open(dir + "1001.txt", 1, 1001, 12);
	}

	private String cached(int index) throws Exception {
		return new String(Files.readAllBytes(new File(dir + index + ".ibe").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void loadsChapterPrefetchesAndMovesToNeighbours() throws Exception {
		open();
		rpm.loadChapter(0, false);
		// The ready message carries the loaded chapter's index as its payload.
		assertEquals(0, ((ChapterMessage) h.await(10000).obj).payload);
		assertEquals("第一章 雾起\n清晨的河面上起了雾，渡口的老周把船系在木桩上。\n他说今天不会有客人，可远处还是传来了脚步声。", cached(0));
		// The chapter list saved on the first load holds ten entries.
		assertEquals(10, LocalStore.loadTxtChapters("book1001", 1, new Object[3]).size());
		int[] out = new int[1];
		// A second read of chapter 0 must return the same text as the file written for it.
		assertEquals(cached(0), rpm.loadChapterAt(0, out));
		assertEquals(0, out[0]);
		// the next chapter comes in the background
		await(() -> new File(dir + "1.ibe").exists());
		rpm.moveChapter(1, true);
		assertEquals(2, ((ChapterMessage) h.await(10002).obj).payload);
		assertTrue(cached(2).startsWith("第三章 等待\n"));
		// Moving back from chapter 0, or forward from chapter 11 (the last of 12), answers with
		// its own message code instead of a load.
		rpm.moveChapter(0, false);
		h.await(20004);
		rpm.moveChapter(11, true);
		h.await(20002);
	}

	@Test
	public void prefetchedReplyIsSavedUnderItsChapterAfterAJump() throws Exception {
		open();
		rpm.loadChapter(0, false);
		h.await(10000);
		reopen();
		// Sets the prefetch window that applies after the jump below.
		rpm.setCacheSize(3);
		int[] out = new int[1];
		rpm.loadChapterAt(0, out);
		// hold the request worker: chapter 2, asked for once chapter 1 arrives, waits behind it
		CountDownLatch release = holdRequestWorker("http://wap.cmread.com/");
		await(() -> new File(dir + "1.ibe").exists());
		// Writing a file for chapter 5 lets the jump load it from disk without a request.
		ReadProgressManager.writeFile(dir + "5.ibe", new StringBuilder("x"));
		rpm.loadChapterAt(5, out);
		// Releasing the worker lets the held reply arrive after the jump has already happened.
		release.countDown();
		// the chain goes on from chapter 3 and ends with 7, the last of the window around 5
		await(() -> new File(dir + "7.ibe").exists());
		// Index 4 holding the fifth chapter's text shows each reply was written under the chapter
		// it was asked for.
		assertTrue(cached(4).startsWith("第五章 河心\n"));
	}

	@Test
	public void failedPrefetchIsNotReportedLoadedToTheWaitingMove() throws Exception {
		open();
		// the store knows no chapter id 999: it answers 404
		ChapterInfo first = new ChapterInfo(), second = new ChapterInfo();
		// Chapter 0 gets id 100, and chapter 1 gets an id the store does not know.
		first.chapterId = 100;
		second.index = 1;
		second.chapterId = 999;
		rpm.saveChapters(Arrays.asList(first, second));
		reopen();
		// Chapter 0 is on disk, so only chapter 1 needs a request.
		ReadProgressManager.writeFile(dir + "0.ibe", new StringBuilder("a"));
		rpm.loadChapterAt(0, new int[1]);
		// chapter 1 is on its way in the background: the move waits on it
		rpm.moveChapter(0, true);
		h.await(200030);
		// and no ready message, not even once the two retries have failed too
		runFor(500);
		// find returns null when no message with that code was recorded.
		assertNull(h.find(10002));
	}

	@Test
	public void paidChapterAsksLoginThenOrderAndBillingAnswersRechargeNeeded() throws Exception {
		String phone = signIn("pw2024");
		OperatorStandIn.install();
		open();
		rpm.loadChapter(9, false);
		// The paid chapter 9 first asks for a login.
		h.await(20005);
		// the login screen posts the store's login form; its answer is forwarded to the manager
		Cmcc_Login login = Robolectric.buildActivity(Cmcc_Login.class).setup().get();
		((EditText) login.findViewById(R.id.phonestretchtext)).setText(phone);
		((EditText) login.findViewById(R.id.pwdstretchtext)).setText("pw2024");
		login.findViewById(R.id.loginbtn).performClick();
		// Once the forwarded login answer is in, the manager asks for the order.
		h.await(20006);
		assertTrue(login.isFinishing());
		rpm.submitOrder();
		// Billing's recharge-needed answer comes as 20007, and nothing is saved for chapter 9.
		h.await(20007);
		assertFalse(new File(dir + "9.ibe").exists());
	}

	@Test
	public void cancelDropsThePendingChapter() throws Exception {
		open();
		OperatorStandIn.hold(true);
		rpm.loadChapter(3, false);
		rpm.onCancel(null);
		OperatorStandIn.hold(false);
		Calls calls = new Calls();
		// Waits on a later request to the store, so the released chapter reply has had its turn
		// before the checks.
		BookStoreClient.getInstance().requestTicket(6, calls);
		calls.next();
		assertTrue(h.got.isEmpty());
		assertFalse(new File(dir + "3.ibe").exists());
	}
}
