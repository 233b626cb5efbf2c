package com.fenneLin.screens;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fenneLin.activityComm.*;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchShots extends ScreenTestBase {
	static void shot(View root, String name) throws Exception {
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("/tmp/shot-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
	}
	@Test public void login() throws Exception { Activity a = start(Cmcc_Login.class, null); idle(); shot(a.getWindow().getDecorView(), "login"); }
	@Test public void register() throws Exception { Activity a = start(Cmcc_Register.class, null); Thread.sleep(500); idle(); shot(a.getWindow().getDecorView(), "register"); }
	@Test public void charge() throws Exception { Activity a = start(Cmcc_PrepareCharge.class, null); idle(); shot(a.getWindow().getDecorView(), "charge"); }
}
