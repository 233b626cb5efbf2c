package com.fenneLin.screens;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fenneLin.activityComm.*;
import com.fenneLin.bookstore.BookstoreConfig;
import com.fenneLin.json.JsonObjectWrapper;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchShots extends ScreenTestBase {
	static void shot(View root, String name) throws Exception {
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("/tmp/shot-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
	}
	@Test public void panel() throws Exception {
		BookstoreConfig.primaryStore = new JsonObjectWrapper("{smsTo:'1'}");
		Shadows.shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setSimOperator("46000");
		Activity a = start(Cmcc_Login.class, null);
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Dialog d = ShadowDialog.getLatestDialog();
		shot(d.getWindow().getDecorView(), "panel");
		d.dismiss();
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		com.fenneLin.dialog.BottomDialogBuilder.create(a, true).setTitle("无法发送短信~\n您的手机可能禁止阅读星发送短信，请至“应用详情/权限管理”设置中解除限制").setButtonTexts("马上去修改", "取消").setOverlayColor(0x66000000);
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "bottom");
		Dialog l = com.fenneLin.dialog.LoadingDialogs.showLoadingDialog(a, "正在登录...");
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		shot(l.getWindow().getDecorView(), "loading");
	}
}
