package com.fenneLin.operator;

import com.fenneLin.bookstore.BookStoreClient;
import com.fenneLin.chapter.ReadProgressManager;
import com.fenneLin.config.AppConfig;
import com.fenneLin.download.BatchDownloader;
import com.fenneLin.LooperTestBase;
import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.stubs.OperatorStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Starts the operator store stand-in signed out; helpers to wait for and record main-looper deliveries. */
public abstract class OperatorTestBase extends LooperTestBase {
	/**
	 * Counts the numbers handed out, so each signIn in the process uses a new phone.
	 */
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

	/** Registers a new phone number with the store and signs it in; returns the number. */
	static String signIn(String pwd) throws InterruptedException {
		// Four zero-padded digits make an 11-digit number; the first call gives 13900000001.
		String phone = "1390000" + String.format("%04d", ++phones);
		Calls calls = new Calls();
		OperatorStandIn.setCaptcha("5821");
		BookStoreClient.getInstance().requestRegister(AppConfig.cmccPostUrl, phone, pwd, "5821", calls);
		// calls.next blocks until registration answers, so login is only sent for an existing
		// account.
		calls.next();
		BookStoreClient.getInstance().requestLogin(phone, pwd, calls);
		calls.next();
		return phone;
	}
}
