/*
 * Carries what the reader fills in before LocalStore.saveBookRecord; the class itself reads and
 * checks none of these fields.
 */
package com.fenneLin.book;

/**
 * A book file as the reader saves it to the bookshelf (LocalStore.saveBookRecord). shelfId -1
 * means no shelf was chosen.
 */
public class BookFileInfo {
	public int shelfId = -1;
	public int onlineType;
	public int fileType;
	public int currentChapter;
	public String path;
	public String mapSize;
	public double readPercentage;
	public boolean updateExisting;
	public boolean finished;
	public boolean updateInfo;
}
