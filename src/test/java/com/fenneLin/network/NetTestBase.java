package com.fenneLin.network;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenneLin.bookstore.BookStoreManager;
import com.fenneLin.chapter.ChapterLoader;
import com.fenneLin.listener.DataListener;
import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.stubs.BookApiStandIn;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Starts the book API stand-in; helpers to wait for main-looper deliveries and to record them. */
@RunWith(RobolectricTestRunner.class)
public abstract class NetTestBase {
	@Before
	public void startStandIn() throws Exception {
		BookApiStandIn.start();
		NetSdkManager.init(RuntimeEnvironment.getApplication());
		ChapterLoader.release();
		BookStoreManager.reset();
	}

	/** Runs the main looper, its clock moving along, until the condition holds (at most 10 s). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A DataListener keeping each call as {id, code, result, extras...}. */
	static class Calls implements DataListener {
		final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();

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
		Object[] next() throws InterruptedException {
			int seen = calls.size();
			await(() -> calls.size() > seen);
			return calls.get(seen);
		}
	}

	/** A main-looper handler keeping copies of the messages it gets. */
	static class Messages extends Handler {
		final List<Message> got = new CopyOnWriteArrayList<Message>();

		Messages() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			got.add(Message.obtain(msg));
		}

		Message await(int what) throws InterruptedException {
			NetTestBase.await(() -> find(what) != null);
			return find(what);
		}

		Message find(int what) {
			for (Message m : got)
				if (m.what == what)
					return m;
			return null;
		}
	}
}
