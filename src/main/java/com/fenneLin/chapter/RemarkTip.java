package com.fenneLin.chapter;

import android.graphics.Rect;

/**
 * Plain data holder; bounds stays null until assigned.
 */
public class RemarkTip
{
	public long timestamp;

	public Rect bounds;
}
