package com.fenneLin.download;

/** The book store screen's name for ChapterRequest. */
public class DownloadRequest extends ChapterRequest {
	public DownloadRequest(int reqId, String url, HttpMethod method, DownloadListener onListener, Object extra) {
		super(reqId, url, method, onListener, extra);
	}
}
