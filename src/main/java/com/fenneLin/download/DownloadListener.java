package com.fenneLin.download;

public interface DownloadListener {
	public void onComplete(int reqId, int iExceType, Object aResult, Object aUserData);
	public void onUpdate(int reqId, int curLen, int totalLen);
}
