/*
 * Starts the servers the app talks to and launches whatever activity the manifest declares as
 * launcher. It then lets queued main-looper work run and saves the decor view as a PNG.
 */
package com.fenneLin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.fenneLin.stubs.BookApiStandIn;
import com.fenneLin.stubs.OperatorStandIn;
import com.fenneLin.stubs.StorePageStandIn;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part, and no more: starts the stand-ins on 127.0.0.1 (the proxy properties point at
 * them), launches the manifest's launcher activity as Android would, and writes a screenshot of
 * what shows to target/start.png. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		// The servers are installed before the activity is built, so the requests it makes while
		// being created find them.
		StorePageStandIn.install();
		BookApiStandIn.start();
		OperatorStandIn.install();
		Context app = RuntimeEnvironment.getApplication();
		// Resolving the launcher through the package manager keeps the test free of the activity's
		// class name.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Idling runs work posted during setup, such as answers delivered to the main looper,
		// before the screen is captured.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// The decor view has its size after setup's layout pass; NATIVE graphics mode makes
		// drawing into the bitmap produce real pixels.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory, so a target folder must exist there.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("launched " + launcher.getName() + ", screenshot: target/start.png");
	}
}
