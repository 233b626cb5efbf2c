/*
 * A listener that PageTextView tells of page moves and of page restores.
 */
package com.fenneLin.views;

/**
 * Told by PageTextView when the page moves (scrollChanged with a direction flag: (MIN_VALUE or 0,
 * 1, 0, 0) forward, (MIN_VALUE or 0, 0, 0, 1) backward) and when a cancelled drag restores the old
 * page.
 */
public interface OnScrollChangedListener {
	void scrollChanged(int l, int t, int oldl, int oldt);

	/**
	 * Called when a cancelled drag restores the old page, where no scrollChanged happens.
	 */
	void OnRestoreOldPage();
}
