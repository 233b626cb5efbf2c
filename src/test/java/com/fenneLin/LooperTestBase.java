/*
 * Test helpers for code that answers on the Robolectric main looper. await pumps the looper while
 * giving real threads time to run, and holdRequestWorker parks HttpManager's worker so later
 * requests queue up. Calls and Messages record what arrives, so tests can wait for a given call or
 * message.
 */
package com.fenneLin;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenneLin.download.ChapterRequest;
import com.fenneLin.download.HttpManager;
import com.fenneLin.download.HttpMethod;
import com.fenneLin.listener.DataListener;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpRequestBase;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Waits for main-looper deliveries (answers from the stand-ins) and records them. */
@RunWith(RobolectricTestRunner.class)
public abstract class LooperTestBase {
	/** Runs the main looper, its clock moving along, until the condition holds (at most 10 s). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Each round advances the looper clock by 100 ms, so delayed posts and retry timers fire,
		// then sleeps 20 ms so background threads can deliver. 500 rounds cap the real sleep at
		// about 10 s.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// A last idle runs anything posted during the final sleep before the condition is judged.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Runs the main looper, its clock moving along, for the given wall-clock time. */
	public static void runFor(long millis) throws InterruptedException {
		long until = System.currentTimeMillis() + millis;
		// Each round moves the looper clock 100 ms but the wall clock only about 20 ms, so 500 ms
		// of real time covers roughly 2.5 s of looper time.
		await(() -> System.currentTimeMillis() > until);
	}

	/** Holds the default request worker with a request to url until the returned latch is counted down. */
	public static CountDownLatch holdRequestWorker(String url) throws InterruptedException {
		final CountDownLatch running = new CountDownLatch(1), release = new CountDownLatch(1);
		// getRequest runs on the worker thread: it signals running, then blocks on release, so the
		// worker stays inside this request until the caller counts the latch down.
		HttpManager.getInstance().addRequest(new ChapterRequest(1, url, HttpMethod.METHOD_GET, null) {
			@Override
			public HttpRequestBase getRequest() {
				running.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				return super.getRequest();
			}
		}, false);
		// Once running is counted down the worker is already blocked, so requests added after this
		// method returns queue behind it.
		running.await();
		return release;
	}

	/** A DataListener keeping each call as {id, code, result, extras...}. */
	public static class Calls implements DataListener {
		/**
		 * Copy-on-write, so a test can iterate the list while deliveries append to it.
		 */
		public final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();

		@Override
		public boolean OnNewDataArrived(int id, int code, Object result, Object... extras) {
			Object[] call = new Object[3 + extras.length];
			call[0] = id;
			call[1] = code;
			call[2] = result;
			System.arraycopy(extras, 0, call, 3, extras.length);
			calls.add(call);
			return true;
		}

		/** Waits for the next call and returns it. */
		public Object[] next() throws InterruptedException {
			// The size is read before waiting, so when several calls arrive together next returns
			// the first one after this point, not the latest.
			int seen = calls.size();
			await(() -> calls.size() > seen);
			return calls.get(seen);
		}
	}

	/** A main-looper handler keeping copies of the messages it gets. */
	public static class Messages extends Handler {
		public final List<Message> got = new CopyOnWriteArrayList<Message>();

		public Messages() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// The looper recycles a message once handleMessage returns, so a copy is kept instead.
			got.add(Message.obtain(msg));
		}

		public Message await(int what) throws InterruptedException {
			LooperTestBase.await(() -> find(what) != null);
			return find(what);
		}

		/**
		 * Returns the earliest message with that what, or null.
		 */
		public Message find(int what) {
			for (Message m : got)
				if (m.what == what)
					return m;
			return null;
		}
	}
}
