/*
 * Unit conversions, system dimens, dates and small Android helpers, each working alone.
 */
package com.fenneLin.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class GeneralUtil {
	/** Whole days from the first to the last read ("yyyy-MM-dd HH:mm:ss"); "0" when either is missing. */
	public static String FormatDateTime(String firstRead, String lastRead) {
		// A new formatter per call, because SimpleDateFormat is not safe to share between threads.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try {
			// Integer division truncates: 36 hours apart gives "1". Any parse failure, including a
			// null argument, gives "0".
			return String.valueOf((f.parse(lastRead).getTime() - f.parse(firstRead).getTime()) / android.text.format.DateUtils.DAY_IN_MILLIS);
		} catch (Exception e) {
			return "0";
		}
	}

	/** The cover image kept beside a book file: "cover.jpg" in its folder. */
	public static String getCoverPath(String bookPath) {
		return FileNameParser.GetPath(bookPath) + "cover.jpg";
	}

	/** A new id for the page views of one session. */
	public static long GeneratePageSessionId() {
		// Millisecond time, so two calls within the same millisecond give the same id.
		return System.currentTimeMillis();
	}

	public static int dip2px(android.content.Context context, float dip) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dip at density 1.5 is 4.5,
		// plus 0.5 gives 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static float sp2px(android.content.Context context, float sp) {
		// Not rounded, unlike dip2px.
		return sp * context.getResources().getDisplayMetrics().scaledDensity;
	}

	/** Opens the system's detail page of the installed app pkg. */
	public static void showInstalledAppDetails(android.content.Context context, String pkg) {
		android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				android.net.Uri.fromParts("package", pkg, null));
		// Needed because context may not be an activity.
		intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** The image file as a bitmap, scaled to w x h unless either is -1; null when it does not decode. */
	public static android.graphics.Bitmap decodeFile(String path, int w, int h) {
		android.graphics.Bitmap bmp;
		// A missing or unreadable file gives null; the stream is closed either way.
		try (java.io.FileInputStream in = new java.io.FileInputStream(path)) {
			bmp = android.graphics.BitmapFactory.decodeStream(in);
		} catch (java.io.IOException e) {
			return null;
		}
		// Scales only when both sizes are positive, so -1 or 0 in either keeps the decoded size.
		if (bmp != null && w > 0 && h > 0)
			bmp = android.graphics.Bitmap.createScaledBitmap(bmp, w, h, true);
		return bmp;
	}

	/** Lets a window draw under a translucent status bar (API 19+). */
	public static void SupportImmerseV19(android.view.WindowManager.LayoutParams lp) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			lp.flags |= android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
	}

	/** dip in pixels of the display. */
	public static int dip2px(float dip) {
		// Uses the system display metrics, so it needs no context; rounds like the context form.
		return (int) (dip * DeviceInfo.DefaultDisplayMetrics().density + 0.5f);
	}

	/** Height of the system navigation bar, 0 when the device has none. */
	public static int getNavigationBarHeight(android.content.Context context) {
		return systemDimen(context.getResources(), "navigation_bar_height");
	}

	public static int getNavigationBarWidth(android.content.Context context) {
		return systemDimen(context.getResources(), "navigation_bar_width");
	}

	/** The system's dimen of that name in px, 0 when it has none. */
	static int systemDimen(android.content.res.Resources res, String name) {
		// A name the system does not define gives id 0, hence the 0 result.
		int id = res.getIdentifier(name, "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}
}
