/*
 * Writes SDK log lines to the Android log under one tag.
 */
package com.fenneLin.utils;

import android.util.Log;

/**
 * The SDK's log: lines go to Android's log under one tag.
 */
public class Tracer {
	private static final String TAG = "fenneLin";

	public static void Log(String msg) {
		// String.valueOf makes a null message log as "null".
		Log.d(TAG, String.valueOf(msg));
	}

	public static void Info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	/**
	 * Nothing is held open, so this does nothing.
	 */
	public static void Destroy() {
	}
}
