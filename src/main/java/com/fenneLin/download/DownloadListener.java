/*
 * Callback for finished and in-progress requests. BatchDownloader implements it and uses reqId to
 * route replies.
 */
package com.fenneLin.download;

public interface DownloadListener {
	public void onComplete(int reqId, int statusCode, Object aResult, Object aUserData);
	public void onUpdate(int reqId, int curLen, int totalLen);
}
