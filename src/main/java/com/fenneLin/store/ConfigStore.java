package com.fenneLin.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenneLin.sdk.NetSdkManager;

/**
 * The server-pushed settings (text values by key) that the app keeps in its private "configstore"
 * preferences. getValue gives null for a key that is not stored, so AppConfig uses its defaults.
 */
public class ConfigStore {
	private static SharedPreferences store;

	public static synchronized String getValue(String key) {
		if (store == null)
			store = NetSdkManager.getAppContext().getSharedPreferences("configstore", Context.MODE_PRIVATE);
		return store.getString(key, null);
	}

	public static synchronized void release() {
		store = null;
	}
}
