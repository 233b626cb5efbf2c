/*
 * Reads the device maker and telephony details through the SDK's context.
 */
package com.fenneLin.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fenneLin.sdk.NetSdkManager;

public class DeviceUtil {
	public static boolean IsMeizuDevice() {
		// Compares Build.MANUFACTURER with "meizu" ignoring case.
		return "meizu".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The SIM's carrier: 1 China Mobile, 2 China Unicom, 3 China Telecom, -1 another carrier, 0 no SIM. */
	public static int GetCarrierType() {
		TelephonyManager tm = (TelephonyManager) NetSdkManager.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// No telephony service or a SIM that is not ready both give 0, before any operator code is
		// read.
		if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY)
			return 0;
		// String.valueOf turns a null operator into "null", which matches no code and so gives -1.
		String op = String.valueOf(tm.getSimOperator());
		if (op.equals("46000") || op.equals("46002") || op.equals("46004") || op.equals("46007") || op.equals("46008"))
			return 1;
		if (op.equals("46001") || op.equals("46006") || op.equals("46009"))
			return 2;
		if (op.equals("46003") || op.equals("46005") || op.equals("46011"))
			return 3;
		return -1;
	}

	/** The device id, "" where the system does not give it. */
	public static String GetImei() {
		// Any exception, such as a missing phone-state permission, gives "" instead of reaching
		// the caller.
		try {
			TelephonyManager tm = (TelephonyManager) NetSdkManager.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm.getDeviceId();
			return id != null ? id : "";
		} catch (Exception e) {
			return "";
		}
	}
}
