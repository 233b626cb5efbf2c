/*
 * Reads server-pushed settings from the app's private "configstore" preferences. Nothing is cached
 * in this class, so release has no work to do.
 */
package com.fenneLin.store;

import android.content.Context;

import com.fenneLin.sdk.NetSdkManager;

/**
 * The server-pushed settings (text values by key) that the app keeps in its private "configstore"
 * preferences. getValue gives null for a key that is not stored, so AppConfig uses its defaults.
 */
public class ConfigStore {
	public static String getValue(String key) {
		// Opens the preferences on every call, so a value stored elsewhere is seen on the next
		// lookup. The app context must be set before the first call.
		return NetSdkManager.getAppContext().getSharedPreferences("configstore", Context.MODE_PRIVATE).getString(key, null);
	}

	/** The preferences are read where they are kept; release has nothing to free. */
	public static void release() {
	}
}
