/*
 * Tests the app's dialogs hosted on a bare Activity: the loading dialog's text, cancel listener
 * and view hiding; bottom dialogs built by BottomDialogBuilder with and without a negative button;
 * and SlidePanelDialog closing by back key or outside touch. Closing a panel is animated, so the
 * tests advance the main looper, with idle or idleFor, before checking whether a dialog is still
 * showing. The panel helper builds and shows a bottom panel that counts cancels in an array shared
 * across one test.
 */
package com.fenneLin.screens;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.fenneLin.R;
import com.fenneLin.dialog.BottomDialogBuilder;
import com.fenneLin.dialog.LoadingDialogs;
import com.fenneLin.dialog.SlidePanelDialog;
import com.fenneLin.views.AlignedTextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class DialogsTest extends ScreenTestBase {
	static void idleFor(int ms) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	Activity activity() {
		// setup runs the plain Activity through create, start and resume, so dialogs can attach to
		// its window.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void loadingDialogShowsTextCancelsToListenerAndHidesItsView() {
		Activity a = activity();
		final boolean[] cancelled = {false};
		Dialog d = LoadingDialogs.showLoadingDialog(a, "正在登录...", new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelled[0] = true;
			}
		});
		TextView v = (TextView) d.findViewById(R.id.dialog_loading_LoadingView);
		assertTrue(d.isShowing());
		assertEquals("正在登录...", v.getText().toString());
		// The two parts are joined with a single space, giving the text followed by " (20)".
		LoadingDialogs.setLoadingText(d, "短信已发送，请稍候", "(20)");
		assertEquals("短信已发送，请稍候 (20)", v.getText().toString());
		d.cancel();
		// The cancel listener and the hiding of the view do not happen until the looper runs.
		idle();
		assertTrue(cancelled[0]);
		// The loading view turns INVISIBLE rather than GONE after a cancel.
		assertEquals(View.INVISIBLE, v.getVisibility());
		// a text ending in "null" keeps the default text; extras that are no listener are ignored
		Dialog d2 = LoadingDialogs.showLoadingDialog(a, "Loading null", "not a listener");
		assertEquals("正在加载...", ((TextView) d2.findViewById(R.id.dialog_loading_LoadingView)).getText().toString());
		d2.dismiss();
		assertFalse(d2.isShowing());
	}

	@Test
	public void bottomDialogWithAndWithoutNegativeButton() {
		Activity a = activity();
		final View[] clicked = {null};
		SlidePanelDialog d = BottomDialogBuilder.create(a, true).setTitle("删除这本书？").setButtonTexts("删除", "取消")
				.setButtonColors(Color.RED, 0x7FFF0000).setOverlayColor(0x66000000).setCancelable(true)
				.setButtonClickListener(v -> clicked[0] = v).getDialog();
		// Lets the dialog finish showing before the checks.
		idle();
		assertTrue(d.isShowing());
		assertEquals("删除这本书？", ((AlignedTextView) d.findViewById(R.id.dialog_bottom_template_dialogSubject)).getText());
		TextView positive = (TextView) d.findViewById(R.id.dialog_bottom_template_buttonPositive);
		TextView negative = (TextView) d.findViewById(R.id.dialog_bottom_template_buttonNegative);
		assertEquals(Color.RED, positive.getCurrentTextColor());
		assertEquals("取消", negative.getText().toString());
		// With a negative text given, the negative button's row is visible.
		assertEquals(View.VISIBLE, ((View) negative.getParent()).getVisibility());
		negative.performClick();
		assertSame(negative, clicked[0]);
		// The click calls the listener at once; the dialog is gone only after the slide-out has
		// run.
		idleFor(1000);
		assertFalse(d.isShowing());

		// With no negative text and create's flag false, the negative row is GONE and only the
		// positive button is left.
		d = BottomDialogBuilder.create(a, false).setButtonTexts("马上去修改", null).setButtonClickListener(v -> clicked[0] = v).getDialog();
		idle();
		negative = (TextView) d.findViewById(R.id.dialog_bottom_template_buttonNegative);
		assertEquals(View.GONE, ((View) negative.getParent()).getVisibility());
		d.findViewById(R.id.dialog_bottom_template_buttonPositive).performClick();
		assertSame(d.findViewById(R.id.dialog_bottom_template_buttonPositive), clicked[0]);
	}

	SlidePanelDialog panel(Activity a, final int[] cancels) {
		// Every call adds a new panel whose cancels all go to the same counter, so the counts
		// across one test build up to 1, 2 and so on.
		SlidePanelDialog d = new SlidePanelDialog(a, R.layout.dialog_bottom_template);
		d.setOnCancelListener(dialog -> cancels[0]++);
		d.setAnimations(R.anim.panel_slide_in_bottom, R.anim.panel_slide_out_bottom);
		d.showPanel(android.view.Gravity.BOTTOM, 0, 800, true);
		d.show();
		// Lets the slide-in run before the panel is handed back.
		idle();
		return d;
	}

	@Test
	public void slidePanelSlidesOutAndCancelsOnBackOrOutsideTouch() {
		Activity a = activity();
		final int[] cancels = {0};
		SlidePanelDialog d = panel(a, cancels);
		// The panel's own view is the first child of the dialog's content frame.
		View content = ((android.view.ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// the panel slides out first; the dialog closes (cancelled) when the slide ends
		assertEquals(View.GONE, content.getVisibility());
		assertTrue(content.getAnimation() instanceof TranslateAnimation);
		assertTrue(d.isShowing());
		idleFor(1000);
		assertFalse(d.isShowing());
		assertEquals(1, cancels[0]);

		d = panel(a, cancels);
		// A touch at (10, 5) lands near the top-left, outside the panel shown at the bottom, and
		// cancels the panel just as back does.
		d.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
		idleFor(1000);
		assertFalse(d.isShowing());
		assertEquals(2, cancels[0]);

		d = panel(a, cancels);
		// With touch dismissal off, back is not consumed and an outside touch does nothing, so the
		// panel stays showing.
		d.setTouchDismissEnabled(false);
		assertFalse(d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		d.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
		idleFor(1000);
		assertTrue(d.isShowing());
	}
}
