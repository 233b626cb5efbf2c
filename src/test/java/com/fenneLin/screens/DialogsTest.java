package com.fenneLin.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.fenneLin.R;
import com.fenneLin.dialog.LoadingDialogs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	static void idle() {
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void loadingDialogShowsTextCancelsToListenerAndHidesItsView() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] cancelled = {false};
		Dialog d = LoadingDialogs.showLoadingDialog(a, "正在登录...", new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelled[0] = true;
			}
		});
		TextView v = (TextView) d.findViewById(R.id.dialog_loading_LoadingView);
		assertTrue(d.isShowing());
		assertEquals("正在登录...", v.getText().toString());
		LoadingDialogs.setLoadingText(d, "短信已发送，请稍候", "(20)");
		assertEquals("短信已发送，请稍候 (20)", v.getText().toString());
		d.cancel();
		idle();
		assertTrue(cancelled[0]);
		assertEquals(View.INVISIBLE, v.getVisibility());
		// a text ending in "null" keeps the default text; extras that are no listener are ignored
		Dialog d2 = LoadingDialogs.showLoadingDialog(a, "Loading null", "not a listener");
		assertEquals("正在加载...", ((TextView) d2.findViewById(R.id.dialog_loading_LoadingView)).getText().toString());
		d2.dismiss();
		assertFalse(d2.isShowing());
	}
}
