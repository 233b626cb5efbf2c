package com.fenneLin.operator;

import static org.junit.Assert.assertEquals;

import com.fenneLin.bookstore.BookStoreClient;
import com.fenneLin.stubs.OperatorStandIn;

import java.util.Arrays;

import org.junit.Test;

public class BookStoreClientTest extends OperatorTestBase {
	private final Calls calls = new Calls();

	private static BookStoreClient client() {
		return BookStoreClient.getInstance();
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
}
