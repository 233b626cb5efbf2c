/*
 * Display and storage facts about the device, read as static fields. iSys_status_height is 0, the
 * int default, until InitDeviceInfo runs.
 */
package com.fenneLin.utils;

import android.content.res.Resources;
import android.os.Environment;
import android.util.DisplayMetrics;

public class DeviceInfo {
	/**
	 * Read once, when the class loads.
	 */
	public static String iSdcardPath = Environment.getExternalStorageDirectory().getPath();

	public static DisplayMetrics DefaultDisplayMetrics() {
		// These are the system resources' metrics, not those of any particular context.
		return Resources.getSystem().getDisplayMetrics();
	}

	/** Height of the system status bar in px, read by InitDeviceInfo. */
	public static int iSys_status_height;
	private static final DeviceInfo sInstance = new DeviceInfo();

	public static DeviceInfo Instance() {
		return sInstance;
	}

	public static void InitDeviceInfo() {
		// Gives 0 where the system has no such dimen.
		iSys_status_height = GeneralUtil.systemDimen(Resources.getSystem(), "status_bar_height");
	}

	/** Nothing watches the external storage while the SDK runs; destroy's call has nothing to stop. */
	public void stopWatchingExternalStorage() {
	}
}
