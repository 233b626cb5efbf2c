/*
 * Checks whether the SDK's own package is installed beside the host app.
 */
package com.fenneLin.utils;

import android.content.Context;

import com.fenneLin.sdk.NetSdkManager;

/**
 * The SDK as a plug-in: its own package (NetSdkManager.activityPackage) installed beside the host.
 */
public class PluginUtil {
	/** The plug-in package's version code, or -1 when it is not installed. */
	public static int getPluginVersionCode(Context context) {
		try {
			// Any exception, including the not-found case, gives -1.
			return context.getPackageManager().getPackageInfo(NetSdkManager.activityPackage, 0).versionCode;
		} catch (Exception e) {
			return -1;
		}
	}
}
