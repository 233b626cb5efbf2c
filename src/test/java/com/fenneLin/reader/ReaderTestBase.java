package com.fenneLin.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.fenneLin.LooperTestBase;
import com.fenneLin.activityComm.TextReader;
import com.fenneLin.bookstore.BookStoreManager;
import com.fenneLin.chapter.ChapterLoader;
import com.fenneLin.chapter.ReadProgressManager;
import com.fenneLin.config.BooksDatabase;
import com.fenneLin.config.LocalStore;
import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.stubs.BookApiStandIn;
import com.fenneLin.stubs.OperatorStandIn;
import com.fenneLin.views.PageTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the stand-ins and the SDK as the host does, opens books in TextReader through
 * TextReader.StartActivity, brings its surface up the way the window would, and touches the
 * reading surface. Screenshots go to the folder the reader.shots property names, if any.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ReaderTestBase extends LooperTestBase {
	/**
	 * Fractions of the page width used for taps and drags: the right side pages forward and the
	 * left side pages back.
	 */
	static final float RIGHT = 0.9f;
	static final float LEFT = 0.1f;
	Application app;
	ActivityController<TextReader> controller;
	TextReader reader;
	PageTextView view;

	@Before
	public void startHost() throws Exception {
		BookApiStandIn.start();
		OperatorStandIn.install();
		app = RuntimeEnvironment.getApplication();
		// the SDK is set up once per process: later tests give it their app and a fresh shelf
		NetSdkManager.setup(app);
		NetSdkManager.init(app);
		// Clearing these shared objects keeps the previous test's books and caches out of this
		// one.
		BooksDatabase.Destroy();
		LocalStore.loadReaderConfig();
		ChapterLoader.release();
		ReadProgressManager.release();
		BookStoreManager.reset();
	}

	@After
	public void closeDatabase() {
		close();
		BooksDatabase.Destroy();
	}

	/** Closes the reader as the user would. */
	void close() {
		// Drives the lifecycle as leaving the screen would. controller is null when no reader is
		// open, so close can safely run twice.
		if (controller != null)
			controller.pause().stop().destroy();
		controller = null;
		idle();
	}

	/** Opens the book in the reader and waits for its first page. */
	void open(long bid, int bookstore) throws Exception {
		start(bid, bookstore);
		await(() -> view.IsValidPage());
	}

	/** Starts the reader on the book and brings its surface up. */
	void start(long bid, int bookstore) throws Exception {
		Bundle b = new Bundle();
		b.putLong("bid", bid);
		b.putInt("bookstore", bookstore);
		TextReader.StartActivity(b);
		// In Robolectric, StartActivity only records an intent. Taking that intent here also
		// checks that it names TextReader.
		Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(TextReader.class.getName(), intent.getComponent().getClassName());
		// setup takes the activity from create through to visible, including its first layout.
		controller = Robolectric.buildActivity(TextReader.class, intent).setup();
		reader = controller.get();
		// The content root's first child is taken as the page view. The next line reports a
		// surface change at iOldWidth, the full width including the page edge, because
		// Robolectric's surface never changes on its own.
		view = (PageTextView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
		((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, view.iOldWidth, view.iHeight);
	}

	String page() {
		return view.GetCurrentPageText();
	}

	void awaitPage(String start) throws InterruptedException {
		await(() -> page().startsWith(start));
	}

	void awaitToast(String text) throws InterruptedException {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	AlertDialog awaitDialog() throws InterruptedException {
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Runs every task due on the main looper, so posted UI work completes before the next check.
	 */
	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each event gets the current time as its down time. recycle returns the event to the pool
	 * once it is dispatched, and idle lets the view's posted work run.
	 */
	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	/** A tap at the given fraction of the width, halfway down. */
	void tap(float fx) {
		// The tap lands halfway down the page height.
		tap(view.iWidth * fx, view.iHeight / 2);
	}

	/** A tap at the point. */
	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Taps forward, waiting for each page, until the page starts with the text (at most 30 taps). */
	void forwardTo(String start) throws InterruptedException {
		// Capped at 30 taps, so a page that never arrives fails the assert instead of looping
		// forever; each step waits for the text to change.
		for (int i = 0; i < 30 && !page().startsWith(start); i++) {
			String before = page();
			tap(RIGHT);
			await(() -> !before.equals(page()));
		}
		assertTrue(page().startsWith(start));
	}

	/** A drag across the page from one fraction of the width to another. */
	void drag(float from, float to) {
		// Four moves at even steps between the two ends. For example, a drag from 0.9 to 0.1
		// passes through 0.7, 0.5, 0.3 and 0.1 of the width.
		float y = view.iHeight / 2;
		touch(MotionEvent.ACTION_DOWN, view.iWidth * from, y);
		for (int i = 1; i <= 4; i++)
			touch(MotionEvent.ACTION_MOVE, view.iWidth * (from + (to - from) * i / 4), y);
		touch(MotionEvent.ACTION_UP, view.iWidth * to, y);
	}

	/** The page on screen; written as name.png to the folder of the reader.shots property. */
	Bitmap shot(String name) throws Exception {
		Bitmap bmp = view.getCurrentBitmap();
		String dir = System.getProperty("reader.shots");
		// Screenshots are written only when the property is set; otherwise the bitmap is just
		// returned.
		if (dir != null) {
			FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		return bmp;
	}

	/** Whether the rows hold something besides their most frequent colour (left of the page edge). */
	boolean inked(Bitmap bmp, int fromRow, int toRow) {
		// Counts each colour over rows from fromRow up to, but not including, toRow. Only x below
		// iWidth is counted, which leaves the page edge out.
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		int total = 0;
		for (int y = fromRow; y < toRow; y++)
			for (int x = 0; x < view.iWidth; x++, total++)
				counts.merge(bmp.getPixel(x, y), 1, Integer::sum);
		int most = 0;
		for (int n : counts.values())
			most = Math.max(most, n);
		// More than 20 pixels away from the most common colour counts as inked. For example, 100
		// pixels with 90 in the background colour leave 10 and return false.
		return total - most > 20;
	}
}
