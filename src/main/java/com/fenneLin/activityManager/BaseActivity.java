/*
 * Gives every screen two shared behaviours: the SDK is set up before the activity's own onCreate,
 * and each resume and pause is logged as a page view that records which screen came before it. The
 * static lastPage links consecutive page views across all subclasses.
 */
package com.fenneLin.activityManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.stats.LogCache;
import com.fenneLin.stats.PageNode;
import com.fenneLin.stats.PageProvider;

/**
 * Base of the SDK's screens: `that` is the activity itself, UpdateSkin is overridden by the screens
 * (they call it after setContentView), the first screen starts the SDK, and the activity is the cancel listener of its wait dialogs.
 */
public class BaseActivity extends Activity implements DialogInterface.OnCancelListener, PageProvider {
	protected Activity that = this;
	/** The screen shown last: the origin of the next page view. */
	private static PageNode lastPage = new PageNode(0, 0, "", 0, "");
	private PageNode pageNode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The SDK starts (once) with the app's context before a screen uses it.
		NetSdkManager.setup(getApplicationContext());
		super.onCreate(savedInstanceState);
	}

	/** Each showing of a screen is a page view of the session, coming from the screen shown before. */
	@Override
	protected void onResume() {
		super.onResume();
		// The node takes the previous screen's id and name before lastPage moves on; savePageView
		// runs in between, while lastPage still names the origin.
		pageNode = new PageNode(LogCache.sessionId, getPageId(), getPageName(), lastPage.pageId, lastPage.pageName);
		LogCache.savePageView(this);
		lastPage = pageNode;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the page view that onResume opened for this screen.
		LogCache.updatePageOutTime(this);
	}

	public String getPageName() {
		return getClass().getSimpleName();
	}

	public long getPageId() {
		// Two screen classes with the same simple name share one page id.
		return getPageName().hashCode();
	}

	public PageNode getPageNode() {
		return pageNode;
	}

	public void UpdateSkin() {
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}
}
