package com.fenneLin.operator;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenneLin.bookstore.BookStoreClient;
import com.fenneLin.chapter.ReadProgressManager;
import com.fenneLin.config.AppConfig;
import com.fenneLin.download.BatchDownloader;
import com.fenneLin.listener.DataListener;
import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.stubs.OperatorStandIn;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Starts the operator store stand-in signed out; helpers to wait for and record main-looper deliveries. */
@RunWith(RobolectricTestRunner.class)
public abstract class OperatorTestBase {
	private static int phones;

	@Before
	public void startStore() throws Exception {
		NetSdkManager.setup(RuntimeEnvironment.getApplication());
		OperatorStandIn.install();
		BookStoreClient.clearInstance();
	}

	@After
	public void stop() {
		OperatorStandIn.hold(false);
		ReadProgressManager.release();
		BatchDownloader.cancel();
	}

	/** Runs the main looper (and its clock) until the condition holds (at most 10 s). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Registers a new phone number with the store and signs it in; returns the number. */
	static String signIn(String pwd) throws InterruptedException {
		String phone = "1390000" + String.format("%04d", ++phones);
		Calls calls = new Calls();
		OperatorStandIn.setCaptcha("5821");
		BookStoreClient.getInstance().requestRegister(AppConfig.cmccPostUrl, phone, pwd, "5821", calls);
		calls.next();
		BookStoreClient.getInstance().requestLogin(phone, pwd, calls);
		calls.next();
		return phone;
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
			OperatorTestBase.await(() -> find(what) != null);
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
