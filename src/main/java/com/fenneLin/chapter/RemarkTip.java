package com.fenneLin.chapter;

import android.graphics.Rect;

/**
 * Plain data holder; bounds stays null until assigned.
 */
public class RemarkTip
{
	/** The id of the remark the tip belongs to. */
	public long remark;

	public Rect bounds;
}
