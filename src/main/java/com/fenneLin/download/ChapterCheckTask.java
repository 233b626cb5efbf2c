/*
 * A Runnable that resumes a BatchDownloader by calling checkNextChapter, used for the delayed step
 * between chapters.
 */
package com.fenneLin.download;

class ChapterCheckTask implements Runnable
{
	final BatchDownloader owner;

	ChapterCheckTask(BatchDownloader batchdownloader)
	{
		owner = batchdownloader;
	}

	@Override
	public void run()
	{
		owner.checkNextChapter();
	}
}
