/*
 * Tests Cmcc_Register: captcha loading and refresh, checks on the form fields, the result returned
 * on success, and the clear and back buttons. fill types all four fields and submits, and captcha
 * waits for the refresh indicator before reading the captcha bitmap. OperatorStandIn.setCaptcha
 * chooses the code that the next captcha image shows and that a registration will accept.
 */
package com.fenneLin.screens;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenneLin.R;
import com.fenneLin.activityComm.Cmcc_Register;
import com.fenneLin.stubs.OperatorStandIn;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics gives the captcha bitmaps real pixels, so sameAs can tell two captchas apart.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CmccRegisterTest extends ScreenTestBase {
	Cmcc_Register reg;

	/**
	 * Every call is exactly one submit attempt with all four fields replaced.
	 */
	void fill(String user, String pwd, String repwd, String code) {
		((EditText) reg.findViewById(R.id.usernameet)).setText(user);
		((EditText) reg.findViewById(R.id.pwdet)).setText(pwd);
		((EditText) reg.findViewById(R.id.repwdet)).setText(repwd);
		((EditText) reg.findViewById(R.id.vcodeet)).setText(code);
		reg.findViewById(R.id.submit).performClick();
	}

	Bitmap captcha() throws Exception {
		final View progress = reg.findViewById(R.id.vcrefresh);
		// The indicator is visible while a captcha loads; reading the drawable before it hides
		// could return the previous image.
		await(() -> progress.getVisibility() == View.GONE);
		return ((BitmapDrawable) ((ImageView) reg.findViewById(R.id.vcodeimg)).getDrawable()).getBitmap();
	}

	@Test
	public void captchaIsShownAndChanged() throws Exception {
		OperatorStandIn.setCaptcha("1111");
		reg = start(Cmcc_Register.class, null);
		Bitmap first = captcha();
		OperatorStandIn.setCaptcha("2868");
		reg.findViewById(R.id.changevc).performClick();
		// The indicator shows as soon as the change button is clicked, before the new image
		// arrives.
		assertEquals(View.VISIBLE, reg.findViewById(R.id.vcrefresh).getVisibility());
		assertFalse(first.sameAs(captcha()));
	}

	@Test
	public void fieldChecksWrongCaptchaAndSuccessReturningTheTwoExtras() throws Exception {
		OperatorStandIn.setCaptcha("7355");
		reg = start(Cmcc_Register.class, null);
		captcha();
		// Each row leaves a different field empty, and all four get the same toast.
		String[][] missing = {{"", "a1", "a1", "7355"}, {"13700000001", "", "a1", "7355"}, {"13700000001", "a1", "", "7355"}, {"13700000001", "a1", "a1", ""}};
		for (String[] f : missing) {
			fill(f[0], f[1], f[2], f[3]);
			assertEquals("请先全部填写完成", ShadowToast.getTextOfLatestToast());
		}
		// The passwords differ only in letter case, and that is enough for the mismatch toast.
		fill("13700000001", "abc123", "ABC123", "7355");
		assertEquals("两次密码输入不匹配", ShadowToast.getTextOfLatestToast());
		// A wrong captcha ends in the network/server error toast, and the screen stays open.
		fill("13700000001", "abc123", "abc123", "0000");
		await(() -> "~网络或服务器异常~".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reg.isFinishing());
		fill("13700000001", "abc123", "abc123", "7355");
		await(() -> reg.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(reg).getResultCode());
		// These two extras are the keys that Cmcc_Login reads from this screen's result.
		assertEquals("13700000001", Shadows.shadowOf(reg).getResultIntent().getStringExtra("default_intent_key"));
		assertEquals("abc123", Shadows.shadowOf(reg).getResultIntent().getStringExtra("default_intent_key2"));
	}

	@Test
	public void clearButtonsAndBack() {
		reg = start(Cmcc_Register.class, null);
		// Each pair is a field and the button that clears it.
		int[][] fields = {{R.id.usernameet, R.id.utnbtn}, {R.id.pwdet, R.id.pwdbtn}, {R.id.repwdet, R.id.repwdbtn}, {R.id.vcodeet, R.id.vcbtn}};
		for (int[] f : fields) {
			((EditText) reg.findViewById(f[0])).setText("x");
			reg.findViewById(f[1]).performClick();
			assertEquals("", ((EditText) reg.findViewById(f[0])).getText().toString());
		}
		// The toolbar's left view finishes the screen.
		reg.findViewById(R.id.toolbarlt).performClick();
		assertTrue(reg.isFinishing());
	}
}
