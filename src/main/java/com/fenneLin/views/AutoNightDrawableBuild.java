/*
 * Loads drawables from the SDK's own resources rather than the caller's context.
 */
package com.fenneLin.views;

import android.graphics.drawable.Drawable;

import com.fenneLin.sdk.NetSdkManager;

/**
 * Builds the drawables of the panels and dialogs from the SDK's resources.
 */
public class AutoNightDrawableBuild {
	public static Drawable BuildFullDrawable(int resId) {
		return NetSdkManager.getResources().getDrawable(resId);
	}
}
