package com.fenneLin.activityComm;

import android.app.Activity;
import android.os.Bundle;

import com.fenneLin.bookstore.BookMeta;

/**
 * The reader screen: opens a book of the store chapter by chapter and shows it in a PageTextView.
 */
public class TextReader extends Activity {
	public String iBookName = "";
	private BookMeta.MBookSimpleInfo iBookInfo = new BookMeta.MBookSimpleInfo();
	private int iReadType = 4;
	private int iOnlineType = 3;

	public static void StartActivity(Bundle aBundle) {
	}

	public BookMeta.MBookSimpleInfo GetCurrentBookInfo() {
		return iBookInfo;
	}

	public int GetReadType() {
		return iReadType;
	}

	public int GetOnlineType() {
		return iOnlineType;
	}

	public void UpdateReadPercent(double aPercent) {
	}

	public String GetCurChapterName(int[] aChapterPos) {
		return null;
	}

	public void OnAutoReadCompleted() {
	}

	public void BookBeginOrEndNotify(boolean aEnd, boolean aFromDrag) {
	}

	public void ClearSelectMode() {
	}
}
