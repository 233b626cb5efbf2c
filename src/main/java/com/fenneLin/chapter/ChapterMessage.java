package com.fenneLin.chapter;

/**
 * Handler payload: the book id, its chapter count and the result.
 */
public class ChapterMessage

{
	public Object bookId;
	public int chapterCount;
	public Object payload;

	public ChapterMessage( Object bookId, int chapterCount, Object payload )
	{
		this.bookId = bookId;
		this.chapterCount = chapterCount;
		this.payload = payload;
	}
}
