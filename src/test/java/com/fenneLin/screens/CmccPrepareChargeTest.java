/*
 * Tests Cmcc_PrepareCharge: the store session carried into the WebView's cookies, card selection,
 * the submit that posts the chosen amount, and how the right button and back key step out of the
 * web layer. The PostingWebView shadow replaces WebView.postUrl with a real HTTP POST and keeps
 * both the body sent and the page returned. The test can then wait for the page and check both.
 */
package com.fenneLin.screens;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.fenneLin.R;
import com.fenneLin.activityComm.Cmcc_PrepareCharge;
import com.fenneLin.download.HttpManager;
import com.fenneLin.stubs.StandInServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = CmccPrepareChargeTest.PostingWebView.class)
public class CmccPrepareChargeTest extends ScreenTestBase {
	/** Robolectric's WebView, posting as a WebView does: the form body to the URL, keeping the page it answers. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Set before the connection opens, so it can be read even while the request is still
		 * running.
		 */
		String postBody;
		/**
		 * Stays null until the whole response body has been read; tests await a non-null page.
		 */
		String page;

		@Implementation
		protected void postUrl(String url, byte[] postData) throws Exception {
			postBody = new String(postData, StandardCharsets.UTF_8);
			// Runs on the caller's thread and blocks until the server answers.
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			// try-with-resources closes the request stream before the response is read, which
			// completes the request body.
			try (OutputStream out = c.getOutputStream()) {
				out.write(postData);
			}
			page = new String(StandInServer.readAll(c.getInputStream()), StandardCharsets.UTF_8);
		}
	}

	Cmcc_PrepareCharge charge;

	boolean selected(int card) {
		View v = charge.findViewById(card);
		// A card counts as selected only when the card and its parent's second child are both
		// selected; either one alone returns false.
		return v.isSelected() && ((ViewGroup) v.getParent()).getChildAt(1).isSelected();
	}

	int visibility(int id) {
		return charge.findViewById(id).getVisibility();
	}

	@Test
	public void cardSelectionSubmitTicketAndThePostOfTheAmount() throws Exception {
		// the store's session goes along to the WebView
		BasicClientCookie session = new BasicClientCookie("JSESSIONID", "S73");
		session.setDomain("wap.cmread.com");
		session.setPath("/");
		// Added to HttpManager's store before the screen starts, because the screen copies the
		// store into CookieManager when it opens.
		HttpManager.getInstance().getCookieStore().addCookie(session);
		charge = start(Cmcc_PrepareCharge.class, null);
		assertTrue(CookieManager.getInstance().getCookie("wap.cmread.com").contains("JSESSIONID=S73"));
		// Card 6 is preselected when the screen opens.
		assertTrue(selected(R.id.cmcc_prepare_charge_card_6));
		charge.findViewById(R.id.cmcc_prepare_charge_card_30).performClick();
		assertTrue(selected(R.id.cmcc_prepare_charge_card_30));
		assertFalse(selected(R.id.cmcc_prepare_charge_card_6));
		charge.findViewById(R.id.cmcc_prepare_charge_submit).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.rl_cmcc_pc_loading));
		final PostingWebView web = Shadow.extract(charge.findViewById(R.id.cmcc_prepare_charge_webview));
		await(() -> web.page != null);
		// The post body is bt= followed by the amount of the chosen card, here 30.
		assertEquals("bt=30", web.postBody);
		// billing never takes a payment
		assertTrue(web.page.contains("本次未扣费（30元）"));
	}

	@Test
	public void rightButtonGoesBackInTheWebThenClosesTheWebLayer() {
		charge = start(Cmcc_PrepareCharge.class, null);
		charge.findViewById(R.id.cmcc_prepare_charge_submit).performClick();
		PostingWebView web = Shadow.extract(charge.findViewById(R.id.cmcc_prepare_charge_webview));
		// While the web view can go back, the right button calls goBack once and the web layer
		// stays visible.
		web.setCanGoBack(true);
		charge.findViewById(R.id.pd_reader_toprightbtn).performClick();
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(View.VISIBLE, visibility(R.id.rl_cmcc_pc_loading));
		web.setCanGoBack(false);
		charge.findViewById(R.id.pd_reader_toprightbtn).performClick();
		// Once it cannot go back, the same button hides the web layer and shows the card content
		// again; after that, the back key finishes the screen.
		assertEquals(View.GONE, visibility(R.id.rl_cmcc_pc_loading));
		assertEquals(View.VISIBLE, visibility(R.id.cmcc_prepare_charge_content));
		assertTrue(charge.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(charge.isFinishing());
	}
}
