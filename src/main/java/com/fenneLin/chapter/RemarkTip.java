package com.fenneLin.chapter;

import android.graphics.Rect;

/**
 * A remark's comment tip on the page: the remark and where the tip is drawn.
 */
public class RemarkTip
{
	/** The id of the remark the tip belongs to. */
	public long remark;

	public Rect bounds;
}
