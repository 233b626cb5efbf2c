package com.fenneLin.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.TextView;

import com.fenneLin.activityComm.Cmcc_Login;
import com.fenneLin.activityComm.Cmcc_PrepareCharge;
import com.fenneLin.activityComm.TextReader;
import com.fenneLin.bookstore.BookStoreClient;
import com.fenneLin.chapter.BookmarkInfo;
import com.fenneLin.config.AppConfig;
import com.fenneLin.config.LocalStore;
import com.fenneLin.download.BatchChapterDownloader;
import com.fenneLin.listener.DataListener;
import com.fenneLin.stubs.OperatorStandIn;
import com.fenneLin.config.Prefs;

import com.fenneLin.chapter.ChapterLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The reader's jobs, started as Android would, against the stand-ins. */
public class ReaderTest extends ReaderTestBase {
	@Test
	public void opensEachStoreAtItsFirstChapterAndShelvesIt() throws Exception {
		open(1001, 3);
		assertTrue(page().startsWith("第一章 回到小镇\n清晨的班车"));
		Bitmap shot = shot("reader-1001-3");
		// title bar, text and the bottom bar with the percentage are drawn
		assertTrue(inked(shot, 0, view.iMarginTop + 20));
		assertTrue(inked(shot, shot.getHeight() / 4, shot.getHeight() / 2));
		assertTrue(inked(shot, shot.getHeight() - 24, shot.getHeight()));
		assertEquals("4.35%", view.CurrentPercent());
		close();
		// The same bid on the operator store must open a separate book.
		open(1001, 1);
		assertTrue(page().startsWith("第一章 雾起\n清晨的河面上起了雾"));
		assertEquals("河边的灯塔", reader.iBookName); // the operator store's book, not the API's of that bid
		assertEquals(12, reader.GetCurrentBookInfo().chapterCount);
		shot("reader-1001-1");
		List shelf = new ArrayList();
		// Integer.MAX_VALUE as the limit reads the whole shelf, so both entries can be found.
		LocalStore.loadBookshelf(shelf, Integer.MAX_VALUE);
		assertTrue(onShelf(shelf, "1001", 3) && onShelf(shelf, "1001", 1));
	}

	/**
	 * True if a shelf row, a map from LocalStore.loadBookshelf, has the bid as a string and the
	 * store as an Integer under onlinetype.
	 */
	private static boolean onShelf(List shelf, String bid, int store) {
		for (Object o : shelf)
			if (bid.equals(((Map) o).get("bookid")) && Integer.valueOf(store).equals(((Map) o).get("onlinetype")))
				return true;
		return false;
	}

	@Test
	public void pagesByTapsDragsAndKeysAcrossChapterEndsWithNotices() throws Exception {
		open(1003, 3);
		assertTrue(page().startsWith("第一章 开门"));
		tap(RIGHT); // the chapter fits one page: its end loads the next chapter
		awaitPage("第二章 第一位客人");
		tap(LEFT); // back into the previous chapter, at its last page
		awaitPage("第一章 开门");
		drag(RIGHT, LEFT);
		awaitPage("第二章 第一位客人");
		drag(LEFT, RIGHT);
		awaitPage("第一章 开门");
		tap(LEFT); // before the first page: the book's cover
		assertTrue(view.iBookBegin);
		tap(RIGHT);
		assertTrue(page().startsWith("第一章 开门"));
		// Volume down pages forward, as a right tap does.
		reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
		awaitPage("第二章 第一位客人");
		// Walks on to the last chapter, so the next tap reaches the end of the book and its toast.
		forwardTo("第四章 天亮");
		tap(RIGHT);
		awaitToast("已到本书末尾");
		close();
		open(1002, 1); // an operator book too
		// Paging back from the first page of an operator book also shows the cover.
		tap(LEFT);
		assertTrue(view.iBookBegin);
	}

	@Test
	public void reopensAtTheSamePageAndPercentage() throws Exception {
		Prefs.fontHeight = 48; // large type: the first chapter takes several pages
		open(1001, 3);
		String first = page();
		tap(RIGHT);
		String text = page();
		assertNotEquals(first, text);
		// The second page must continue the first chapter, not start a new one.
		assertTrue(first.startsWith("第一章 回到小镇") && text.length() > 0 && !text.startsWith("第一章"));
		String percent = view.CurrentPercent();
		close();
		// The saved position is restored asynchronously, hence the wait before comparing pages.
		open(1001, 3);
		await(() -> text.equals(page()));
		assertEquals(percent, view.CurrentPercent());
	}

	@Test
	public void chapterEndsLoadTheNeighbourAtItsFirstOrLastPage() throws Exception {
		Prefs.fontHeight = 48; // large type: the first chapter takes several pages
		open(1001, 3);
		forwardTo("第二章 旧邮局");
		// paging back into a chapter that is no longer cached downloads it and shows its last page
		// (once the background download of the next chapter is done: the API takes one at a time)
		String dir = ChapterLoader.getInstance().getCacheDir();
		await(() -> new File(dir + "2.ibe").exists());
		assertTrue(new File(dir + "0.ibe").delete());
		tap(LEFT);
		// A page that ends with the closing text and has no first-chapter heading is the last page
		// of chapter 1, not its first.
		await(() -> page().endsWith("一样。\n"));
		assertTrue(page().indexOf("第一章") < 0);
		drag(RIGHT, RIGHT - 0.02f); // a drag too short to turn leaves the chapter's end
		assertTrue(page().endsWith("一样。\n"));
		drag(RIGHT, LEFT);
		awaitPage("第二章 旧邮局");
	}

	@Test
	public void paidChaptersPromptThenRechargeOrLogin() throws Exception {
		open(1002, 3); // chapter 3 of this book needs a recharge
		tap(RIGHT);
		awaitPage("第二章 海岸");
		tap(RIGHT);
		AlertDialog prompt = awaitDialog();
		assertEquals("《山海行记》第三章 山脊需充值后阅读，价格8阅读点", message(prompt));
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click's posted work, so the recharge screen start and the toast are recorded.
		idle();
		assertEquals(Cmcc_PrepareCharge.class.getName(), nextScreen().getComponent().getClassName());
		assertEquals("余额不足时请先充值", ShadowToast.getTextOfLatestToast());
		close();

		open(1001, 3); // reopened at chapter 21, which the book API sells by order
		String dir = ChapterLoader.getInstance().getCacheDir();
		await(() -> new File(dir + "1.ibe").exists()); // the background download is done
		close();
		// A bookmark at position 20 is where start reopens the book. The paid prompt comes before
		// any page, so start is used rather than open, which waits for a valid page.
		BookmarkInfo mark = new BookmarkInfo();
		mark.pos = 20;
		LocalStore.saveBookmark((Long) LocalStore.getBookInfoByBid(1001, 3).get("uniqueid"), mark);
		start(1001, 3);
		prompt = awaitDialog();
		// Counting toasts first lets the wait below catch the one the order answer adds.
		int toasts = ShadowToast.shownToastCount();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> ShadowToast.shownToastCount() > toasts); // the order's unpaid answer
		assertEquals("余额不足时请先充值", ShadowToast.getTextOfLatestToast());
		close();

		open(1001, 1); // the operator store sells chapter 10, to a signed-in user only
		forwardTo("第九章 灯");
		tap(RIGHT);
		// Signed out, the tap past chapter 9 starts the login screen instead of a prompt.
		await(() -> nextScreenOrNull() != null);
		assertEquals(Cmcc_Login.class.getName(), nextScreen().getComponent().getClassName());
		// Signs in through the client directly; the login screen itself is never driven.
		signIn();
		tap(RIGHT);
		prompt = awaitDialog();
		assertEquals("本章需订购，价格0.10元，点\"确认订购\"后扣费", message(prompt)); // the store's text
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Kept in a final local so the lambda can tell the order prompt apart from the dialog that
		// follows it.
		AlertDialog order = prompt;
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != order
				&& ShadowDialog.getLatestDialog().isShowing());
		prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("余额不足，请充值", message(prompt)); // the store's unpaid answer
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Cmcc_PrepareCharge.class.getName(), nextScreen().getComponent().getClassName());
	}

	@Test
	public void batchDownloadTipDownloadsTheFollowingChaptersUpToThePayPrompt() throws Exception {
		AppConfig.batchDownTipCount = 0; // the tip comes with the first chapter downloaded in the background
		try {
			open(1001, 3);
			AlertDialog tip = awaitDialog();
			assertEquals("是否下载后续章节？", message(tip));
			tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// chapter 21 is sold by order: the download asks, and the answer goes back to it
			await(() -> ShadowDialog.getLatestDialog() != tip && ShadowDialog.getLatestDialog().isShowing());
			AlertDialog pay = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(message(pay).contains("第二十一章"));
			pay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Waits for the batch run to stop after the order's answer.
			await(BatchChapterDownloader::isIdle);
			assertEquals("后台批量下载已停止：您还未登录", ShadowToast.getTextOfLatestToast()); // the order's unpaid answer
			String dir = ChapterLoader.getInstance().getCacheDir();
			// Indices 0 to 19 were saved, and index 20, the paid chapter 21, stopped the run.
			for (int i = 0; i < 20; i++)
				assertTrue(new File(dir + i + ".ibe").exists());
			assertFalse(new File(dir + "20.ibe").exists());
		} finally {
			// Puts back the count of 10 that other tests run with.
			AppConfig.batchDownTipCount = 10;
		}
	}

	/** Registers a phone number with the sign-in stand-in and signs it in (the test's own calls). */
	private static void signIn() throws InterruptedException {
		// Counts callbacks so each await knows its reply has arrived; register must finish before
		// login is sent.
		final int[] done = {0};
		DataListener l = new DataListener() {
			public boolean OnNewDataArrived(int id, int code, Object result, Object... extras) {
				done[0]++;
				return true;
			}
		};
		OperatorStandIn.setCaptcha("2468");
		BookStoreClient.getInstance().requestRegister(AppConfig.cmccPostUrl, "13700001234", "pw1234", "2468", l);
		await(() -> done[0] == 1);
		BookStoreClient.getInstance().requestLogin("13700001234", "pw1234", l);
		await(() -> done[0] == 2);
	}

	/**
	 * Reads the dialog's text from the platform's standard message view.
	 */
	private static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Peeks so a wait can poll without consuming the intent; nextScreen then takes it off the
	 * queue.
	 */
	private Intent nextScreenOrNull() {
		return Shadows.shadowOf(reader).peekNextStartedActivity();
	}

	private Intent nextScreen() {
		return Shadows.shadowOf(reader).getNextStartedActivity();
	}

}
