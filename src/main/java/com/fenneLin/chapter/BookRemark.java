/*
 * Plain data holder whose public fields mirror the BookRemarks table columns. TextLayout keeps a
 * list of these and matches beginPos and endPos against its line positions.
 */
package com.fenneLin.chapter;

/**
 * A remark (highlight with an optional comment) on a text range of a book, as BookRemarks stores it.
 */
public class BookRemark {
	public long id;
	public long bookId;
	public long layoutParam;
	public double percent;
	public int beginPos;
	public int beginOffset;
	public int endPos;
	public int endOffset;
	public int color;
	public int pageBeginPos;
	public int pageBeginOffset;
	public String content;
	public String comment;
	public String chapter;
	public String createTime;
	public String updateTime;
}
