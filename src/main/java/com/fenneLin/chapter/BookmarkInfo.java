/*
 * Carries one bookmark or reading-position record as public fields. The four-argument constructor
 * sets path, level, type and percent and gives every other field a default.
 */
package com.fenneLin.chapter;

public class BookmarkInfo
{
	public int type;
	public String chapterName;
	public String path;
	public double percent;
	public String content;
	public boolean selected;
	public int level;
	public int count;
	public long fileSize;
	public int state;
	public long startTime;
	public long endTime;

	public int index;

	// the reading position and how the text was decoded (BookMarks row, LocalStore)
	public long id;
	public long bookId;
	public int pos;
	public int offset;
	public int targetEncode;
	public int contentPattern;
	public boolean removeErrBreak;
	public int forceEncode;

	public BookmarkInfo()
	{
		this( null, 0, 0, 0 );
	}

	public BookmarkInfo( String vPath, int vLevel, int vType, double vRatio )
	{
		path = vPath;
		level = vLevel;
		type = vType;
		percent = vRatio;
		state = 0;
		count = 0;
		selected = false;
		// startTime, endTime and index use -1 as their unset value, and the no-argument
		// constructor passes null and zeros.
		startTime = -1;
		endTime = -1;
		fileSize = 0;
		index = -1;
	}
}
