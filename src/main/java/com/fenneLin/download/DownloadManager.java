/*
 * Stops both kinds of background download. The batch chapter downloader is only reached when it is
 * busy, by answering its onPayConfirmed with false; BatchDownloader.cancel runs in every case.
 */
package com.fenneLin.download;

/** Stops the background chapter downloads (on SDK destroy). */
public class DownloadManager {
	public static void cancelAll() {
		if (!BatchChapterDownloader.isIdle())
			BatchChapterDownloader.getInstance().onPayConfirmed(false, null);
		BatchDownloader.cancel();
	}
}
