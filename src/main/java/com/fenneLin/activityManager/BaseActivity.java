package com.fenneLin.activityManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenneLin.sdk.NetSdkManager;

/**
 * Base of the SDK's screens: `that` is the activity itself, UpdateSkin is overridden by the screens
 * (they call it after setContentView), the first screen starts the SDK, and the activity is the cancel listener of its wait dialogs.
 */
public class BaseActivity extends Activity implements DialogInterface.OnCancelListener {
	protected Activity that = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The SDK starts (once) with the app's context before a screen uses it.
		NetSdkManager.setup(getApplicationContext());
		super.onCreate(savedInstanceState);
	}

	public void UpdateSkin() {
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}
}
