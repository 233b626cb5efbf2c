package com.fenneLin.chapter;

public class BookmarkInfo
{
	public int type;
	public String title;
	public String path;
	public double ratio;
	public String subtitle;
	public boolean selected;
	public int level;
	public int count;
	public long size;
	public int state;
	public long startTime;
	public long endTime;

	public int index;

	/**
	 * Path stays null, and level, type and ratio start at 0.
	 */
	public BookmarkInfo()
	{
		this( null, 0, 0, 0 );
	}

	/**
	 * Counters and state start at 0. Both times and index start at -1.
	 */
	public BookmarkInfo( String vPath, int vLevel, int vType, double vRatio )
	{
		path = vPath;
		level = vLevel;
		type = vType;
		ratio = vRatio;
		state = 0;
		count = 0;
		selected = false;
		startTime = -1;
		endTime = -1;
		size = 0;
		index = -1;
	}
}
