package com.fenneLin.activityManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Base of the SDK's screens: `that` is the activity itself, UpdateSkin is overridden by the screens
 * (they call it after setContentView), and the activity is the cancel listener of its wait dialogs.
 */
public class BaseActivity extends Activity implements DialogInterface.OnCancelListener {
	protected Activity that = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void UpdateSkin() {
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}
}
