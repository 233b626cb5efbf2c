/*
 * Holds the screen text colours, with the day and night arrays indexed by the same slot numbers.
 * Instance builds them lazily on first use, and InitResources can rebuild them. Drawables come
 * from the SDK's resources instead of the host app's.
 */
package com.fenneLin.utils;

import android.graphics.drawable.Drawable;

import com.fenneLin.config.Offset;
import com.fenneLin.sdk.NetSdkManager;

/**
 * The skin: text colours of the screens for day (iSkinColors) and night (iSkinColorsNight), and
 * their drawables from the SDK's resources. Colour slots: 0 title, 2 labels, 3 help text, 4 tips,
 * 8 descriptions.
 */
public class CommonResource {
	private static CommonResource sInstance;
	public Offset[] iSkinColors;
	public Offset[] iSkinColorsNight;

	public static CommonResource Instance() {
		if (sInstance == null)
			InitResources();
		return sInstance;
	}

	public static void InitResources() {
		CommonResource res = new CommonResource();
		// Nine slots in both arrays, so any slot index valid for day is valid for night. Slots 1,
		// 5, 6 and 7 have no named use.
		res.iSkinColors = colors(0xFFFFFFFF, 0xFF333333, 0xFF666666, 0xFF888888, 0xFF333333, 0xFF333333, 0xFF333333, 0xFF333333, 0xFF555555);
		res.iSkinColorsNight = colors(0xFFC4C4C4, 0xFF8C8C8C, 0xFF7A7A7A, 0xFF6A6A6A, 0xFF8C8C8C, 0xFF8C8C8C, 0xFF8C8C8C, 0xFF8C8C8C, 0xFF7A7A7A);
		sInstance = res;
	}

	/**
	 * Wraps each colour int in an Offset, keeping the argument order as the slot order.
	 */
	private static Offset[] colors(int... values) {
		Offset[] list = new Offset[values.length];
		for (int i = 0; i < values.length; i++)
			list[i] = new Offset(values[i]);
		return list;
	}

	public static Drawable BuildSkinDrawable(int resId) {
		return NetSdkManager.getResources().getDrawable(resId);
	}

	/**
	 * flag is ignored; the drawable is the same as in the one-argument form.
	 */
	public static Drawable BuildSkinDrawable(int resId, int flag) {
		return BuildSkinDrawable(resId);
	}
}
