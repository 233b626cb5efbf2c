/*
 * Delayed Runnable that resumes a downloader by calling its downloadNext.
 */
package com.fenneLin.download;

class DownloadCheckTask implements Runnable {
	final BatchChapterDownloader owner;

	DownloadCheckTask(BatchChapterDownloader owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.downloadNext();
	}
}
