package com.fenneLin.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.fenneLin.bookstore.BookStoreClient;
import com.fenneLin.config.AppConfig;
import com.fenneLin.stubs.OperatorStandIn;

import java.util.Arrays;

import org.junit.Test;

public class BookStoreClientTest extends OperatorTestBase {
	private final Calls calls = new Calls();

	private static BookStoreClient client() {
		return BookStoreClient.getInstance();
	}

	@Test
	public void registerChecksTheCaptchaOfTheImage() throws Exception {
		OperatorStandIn.setCaptcha("3907");
		client().requestRegisterCaptcha(calls);
		Object[] captcha = calls.next();
		assertEquals(305, captcha[0]);
		assertEquals(0, captcha[1]);
		assertEquals(72, BitmapFactory.decodeFile((String) captcha[2]).getWidth());
		client().requestRegister(AppConfig.cmccPostUrl, "13800001111", "pw0001", "1234", calls);
		assertEquals(1, calls.next()[1]);
		client().requestRegister(AppConfig.cmccPostUrl, "13800001111", "pw0001", "3907", calls);
		Object[] ok = calls.next();
		assertEquals(304, ok[0]);
		assertEquals(0, ok[1]);
		client().requestRegister(AppConfig.cmccPostUrl, "13800001111", "pw0001", "3907", calls);
		assertEquals(2, calls.next()[1]);
	}

	@Test
	public void loginAcceptsOnlyTheRegisteredPassword() throws Exception {
		String phone = signIn("pw7777");
		OperatorStandIn.install();
		client().requestLogin(phone, "pw0000", calls);
		assertEquals(Arrays.asList(302, Integer.MIN_VALUE, "手机号或密码错误"), Arrays.asList(calls.next()).subList(0, 3));
		client().requestLogin(phone, "pw0000", calls, "http://wap.cmread.com/recharge");
		assertEquals(Integer.MIN_VALUE, calls.next()[1]);
		client().requestLogin(phone, "pw7777", calls);
		assertEquals(Arrays.asList(302, 2147483645), Arrays.asList(calls.next()).subList(0, 2));
		assertEquals(phone, BookStoreClient.getShowName());
	}

	@Test
	public void smsLoginPollsUntilTheSmsArrives() throws Exception {
		client().requestSmsLogin("VC77", "CHANNEL_ID_1", calls);
		assertEquals(Arrays.asList(27, 0), Arrays.asList(calls.next()).subList(0, 2));
		OperatorStandIn.smsArrived("VC77", "13800002222");
		client().requestSmsLogin("VC77", "CHANNEL_ID_1", calls);
		assertEquals(Arrays.asList(302, 2147483645), Arrays.asList(calls.next()).subList(0, 2));
		// signed in: a paid chapter now asks to be ordered, an unknown one fails
		client().requestChapterDetail(1001, 109, "", false, calls);
		assertEquals(Arrays.asList(6, Integer.MAX_VALUE), Arrays.asList(calls.next()).subList(0, 2));
		client().requestChapterDetail(1001, 999, "", false, calls);
		assertEquals(-1, calls.next()[1]);
	}

	@Test
	public void ticketGivesTheRechargePostUrl() throws Exception {
		client().requestTicket(9, calls);
		Object[] ticket = calls.next();
		assertEquals(Arrays.asList(307, 0), Arrays.asList(ticket).subList(0, 2));
		assertTrue(((String) ticket[2]).startsWith("http://wap.cmread.com/recharge?"));
	}
}
