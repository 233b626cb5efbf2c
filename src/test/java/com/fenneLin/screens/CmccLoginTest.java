/*
 * Exercises the Cmcc_Login screen under Robolectric, running against the operator and sign-in
 * classes that ScreenTestBase installs. operatorSettings gives each test the store's SMS numbers
 * and contents, a SIM operator and an ISms service. Each test then opens the screen with open,
 * fills its fields, clicks by view id and asserts toasts, dialogs, started intents and sent SMS.
 * Every helper reads views from the screen held in login, so open must run before them. registered
 * creates an account through BookStoreClient and waits for its callback, while await, idle and
 * looper idling move the async work and delayed posts forward.
 */
package com.fenneLin.screens;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.fenneLin.R;
import com.fenneLin.activityComm.Cmcc_Login;
import com.fenneLin.activityComm.Cmcc_Register;
import com.fenneLin.bookstore.BookStoreClient;
import com.fenneLin.bookstore.BookstoreConfig;
import com.fenneLin.config.AppConfig;
import com.fenneLin.dialog.SlidePanelDialog;
import com.fenneLin.json.JsonObjectWrapper;
import com.fenneLin.listener.DataListener;
import com.fenneLin.stubs.OperatorStandIn;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

public class CmccLoginTest extends ScreenTestBase {
	/**
	 * Static and never reset, so it counts across every test in the JVM and each call to
	 * registered gets a new number; the third call, for example, yields 13800000003.
	 */
	static int phones;
	Cmcc_Login login;

	@Before
	public void operatorSettings() throws Exception {
		// the "primarystore" setting NetSdkManager.setup loads
		BookstoreConfig.primaryStore = new JsonObjectWrapper("{smsTo:'10658080', ltSmsto:'1065502', dxSmsto:'1069003',"
				+ " cmccRm:'RM7301', cmccContent:'DL RM7301', noCmccRm:'RN7302', noCmccContent:'DL RN7302'}");
		// Set to true on every run, so the false that carrierPanelAndSmsRowsFollowTheSim sets
		// later does not carry into the next test.
		AppConfig.nocmccSmsRegEnable = true;
		// The operator every test starts with; a test that wants another operator must call sim
		// before open, because the screen reads the SIM when it opens.
		sim("46000");
		// the phone's SMS service that SmsManager.divideMessage asks for the subscription
		final Binder binder = new Binder();
		// The proxy answers every ISms call. asBinder returns the single binder so the service can
		// be registered, int methods return 1, boolean methods return false and all others return
		// null, which lets SmsManager go ahead and ShadowSmsManager record the text.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] {ISms.class}, (p, m, a) -> m.getName().equals("asBinder") ? binder
						: m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false : null));
	}

	/**
	 * Changes only the shadowed TelephonyManager's operator code; screens already open keep what
	 * they read.
	 */
	void sim(String operator) {
		Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
	}

	/** A phone number registered with the sign-in stand-in (the test's own call). */
	static String registered(String pwd) throws Exception {
		// %04d pads the counter to four digits, so the number stays eleven digits long for the
		// first 9999 calls.
		final String phone = "1380000" + String.format("%04d", ++phones);
		// A one-element array, so the anonymous listener can set the flag that the await lambda
		// polls.
		final boolean[] done = {false};
		// The same code is passed to requestRegister below, so OperatorStandIn accepts the
		// registration.
		OperatorStandIn.setCaptcha("4417");
		BookStoreClient.getInstance().requestRegister(AppConfig.cmccPostUrl, phone, pwd, "4417", new DataListener() {
			public boolean OnNewDataArrived(int id, int code, Object result, Object... extras) {
				// Only code 0 sets the flag; any other code leaves it false, so await never sees
				// success.
				return done[0] = code == 0;
			}
		});
		await(() -> done[0]);
		return phone;
	}

	void open(Intent intent) {
		// Replaces login on each call; earlier screens stay alive, but the helpers no longer reach
		// them.
		login = start(Cmcc_Login.class, intent);
	}

	EditText field(int id) {
		return (EditText) login.findViewById(id);
	}

	void click(int id) {
		login.findViewById(id).performClick();
	}

	int row(int id) {
		// Visibility is read from the view's parent row, not from the button, because the screen
		// hides whole rows.
		return ((View) login.findViewById(id).getParent()).getVisibility();
	}

	/** The carrier panel, shown 100 ms after the screen opens. */
	SlidePanelDialog panel() {
		// Advancing 150 ms covers the 100 ms delay. Checks where no panel should appear ignore the
		// result and compare shown-dialog counts instead.
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		return (SlidePanelDialog) ShadowDialog.getLatestDialog();
	}

	String waitText() {
		// Valid only while the newest dialog is the loading dialog that holds this text view.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_loading_LoadingView)).getText().toString();
	}

	@Test
	public void loginRightAndWrongWithTheWaitDialogAndEmptyFieldsRefused() throws Exception {
		sim("");
		open(null);
		// Both fields are empty, so the click is refused with a toast before any request goes out.
		click(R.id.loginbtn);
		assertEquals("手机号和密码不能为空", ShadowToast.getTextOfLatestToast());
		String phone = registered("pass77");
		field(R.id.phonestretchtext).setText(phone);
		field(R.id.pwdstretchtext).setText("wrong");
		click(R.id.loginbtn);
		// Captured right after the click, so its showing state can still be polled after later
		// toasts or dialogs.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertEquals("正在登录...", waitText());
		await(() -> !wait.isShowing());
		assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
		// A wrong password leaves the screen open for another try.
		assertFalse(login.isFinishing());
		field(R.id.pwdstretchtext).setText("pass77");
		click(R.id.loginbtn);
		await(() -> login.isFinishing());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// After a successful login the client's show name is the phone number that was used.
		assertEquals(phone, BookStoreClient.getShowName());
	}

	@Test
	public void withARedirectTheLoginReturnsOk() throws Exception {
		String phone = registered("pass78");
		// The extra under default_intent_key is a page path; with it present, a successful login
		// finishes with RESULT_OK for the caller.
		open(new Intent().putExtra("default_intent_key", "/r/1001/100/index.htm"));
		field(R.id.phonestretchtext).setText(phone);
		field(R.id.pwdstretchtext).setText("pass78");
		click(R.id.loginbtn);
		await(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(login).getResultCode());
	}

	@Test
	public void rememberedPasswordRefillsAfterARestartOnlyWhileTicked() throws Exception {
		sim("");
		open(null);
		field(R.id.phonestretchtext).setText("13900001111");
		field(R.id.pwdstretchtext).setText("secret1");
		// The click alone stores the typed phone and password, because remember is ticked by
		// default. The test does not wait for the outcome of the login.
		click(R.id.loginbtn);
		open(null);
		assertEquals("13900001111", field(R.id.phonestretchtext).getText().toString());
		assertEquals("secret1", field(R.id.pwdstretchtext).getText().toString());
		// Unticks remember, so the next click stores only the phone and the password field reopens
		// empty.
		click(R.id.rememberpwd);
		click(R.id.loginbtn);
		open(null);
		assertEquals("13900001111", field(R.id.phonestretchtext).getText().toString());
		assertEquals("", field(R.id.pwdstretchtext).getText().toString());
		// clear buttons
		click(R.id.clearphone);
		assertEquals("", field(R.id.phonestretchtext).getText().toString());
		field(R.id.pwdstretchtext).setText("x");
		click(R.id.clearpwd);
		assertEquals("", field(R.id.pwdstretchtext).getText().toString());
	}

	@Test
	public void carrierPanelAndSmsRowsFollowTheSim() {
		open(null);
		SlidePanelDialog p = panel();
		assertTrue(p.isShowing());
		assertEquals("移动手机用户", ((TextView) p.findViewById(R.id.item1)).getText().toString());
		// With the default operator the register row is hidden and the send-SMS row is used
		// instead.
		assertEquals(View.GONE, row(R.id.registerbtn));
		click(R.id.sendsmstoregister);
		Intent sms = Shadows.shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:" + AppConfig.cmccSmsNumber, sms.getDataString());
		// item2 sends the noCmcc content to the ltSmsto number from operatorSettings, without
		// leaving the screen.
		p.findViewById(R.id.item2).performClick();
		ShadowSmsManager.TextSmsParams sent = Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("1065502", sent.getDestinationAddress());
		assertEquals("DL RN7302", sent.getText());
		// For each non-mobile code the panel still appears, because nocmccSmsRegEnable is true;
		// the send-SMS row hides and the register row shows.
		for (String unicomTelecomOther : new String[] {"46001", "46003", "31026"}) {
			sim(unicomTelecomOther);
			open(null);
			p = panel();
			assertTrue(p.isShowing());
			assertEquals(View.GONE, row(R.id.sendsmstoregister));
			assertEquals(View.VISIBLE, row(R.id.registerbtn));
		}
		p.findViewById(R.id.cancel).performClick(); // 取消 closes the panel
		// One second lets the slide-out finish, since the dialog closes only when the slide ends.
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(p.isShowing());
		AppConfig.nocmccSmsRegEnable = false;
		sim("46001");
		// Counted before opening, so an unchanged count afterwards shows that no panel was shown.
		int dialogs = ShadowDialog.getShownDialogs().size();
		open(null);
		panel();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(View.GONE, row(R.id.autosendsmstoregister));
		// The hidden row's button still answers a click, with the "unavailable" toast.
		click(R.id.autosendsmstoregister);
		assertEquals("一键登录暂时不可用，请使用其他注册方式", ShadowToast.getTextOfLatestToast());
		// no SIM: no panel, no SMS rows
		Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		open(null);
		panel();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(View.GONE, row(R.id.sendsmstoregister));
	}

	/** Opens the screen, picks China Mobile in the panel and reports the SMS sent with the given result. */
	void sendSms(int result) {
		open(null);
		panel().findViewById(R.id.item1).performClick();
		ShadowSmsManager.TextSmsParams sent = Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10658080", sent.getDestinationAddress());
		assertEquals("DL RM7301", sent.getText());
		assertEquals("短信发送中...", waitText());
		if (result != 0)
			app.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, result, null, null);
		// Runs the sent receiver and whatever it posts to the main looper.
		idle();
	}

	@Test
	public void oneTapSmsLoginPollsUntilTheSmsArrived() throws Exception {
		sendSms(Activity.RESULT_OK);
		assertEquals("短信已发送，请稍候 (20)", waitText());
		// Records that an SMS with RM7301 arrived from this number, so the screen's polling sees
		// it and logs in.
		OperatorStandIn.smsArrived("RM7301", "13912345678");
		await(() -> login.isFinishing());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneTapSmsLoginTimesOut() throws Exception {
		sendSms(Activity.RESULT_OK);
		await(() -> "登录超时，请重试或使用其他方式".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void smsNotSentOrNoSentResultShowsTheSettingsDialogAndDropsTheReceiver() throws Exception {
		sendSms(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertSettingsDialog();
		sendSms(0);
		// Six seconds passes the wait for a sent report, so the settings dialog shows and the
		// receiver has been unregistered.
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertSettingsDialog();
		assertFalse(Shadows.shadowOf(app).hasReceiverForIntent(new Intent("SENT_SMS_ACTION")));
	}

	void assertSettingsDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof SlidePanelDialog);
		assertTrue(((com.fenneLin.views.AlignedTextView) d.findViewById(R.id.dialog_bottom_template_dialogSubject)).getText().startsWith("无法发送短信~"));
		// The positive button opens the app's details page in system settings.
		d.findViewById(R.id.dialog_bottom_template_buttonPositive).performClick();
		Intent settings = Shadows.shadowOf(login).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.fenneLin", settings.getDataString());
	}

	@Test
	public void registerResultLogsIn() throws Exception {
		open(null);
		click(R.id.registerbtn);
		org.robolectric.shadows.ShadowActivity.IntentForResult reg = Shadows.shadowOf(login).getNextStartedActivityForResult();
		assertEquals(Cmcc_Register.class.getName(), reg.intent.getComponent().getClassName());
		String phone = registered("pw79");
		// Returns the phone and password under the same two keys that Cmcc_Register sets, and the
		// screen logs in with them straight away.
		Shadows.shadowOf(login).receiveResult(reg.intent, Activity.RESULT_OK,
				new Intent().putExtra("default_intent_key", phone).putExtra("default_intent_key2", "pw79"));
		assertEquals("注册成功，正在登录", waitText());
		await(() -> login.isFinishing());
		assertEquals(phone, BookStoreClient.getShowName());
	}
}
