package com.fenneLin.chapter;

/**
 * A page of the layout: its first and last line, and the line split at the page end with the part
 * of its height that shows (splitLine -1 when none).
 */
public class PageInfo
{
	public int startLine = 0;
	public int endLine = -1;
	public int splitLine = -1;
	public float splitHeight = 0;

	public PageInfo copy()
	{
		PageInfo page = new PageInfo();
		page.startLine = startLine;
		page.endLine = endLine;
		page.splitLine = splitLine;
		page.splitHeight = splitHeight;
		return page;
	}

	/**
	 * Also resets splitLine and splitHeight, so a reused page drops its old position.
	 */
	public void set( int vStart, int vEnd )
	{
		startLine = vStart;
		endLine = vEnd;
		splitLine = -1;
		splitHeight = 0.0f;
	}

	public void copyFrom( PageInfo page )
	{
		startLine = page.startLine;
		endLine = page.endLine;
		splitLine = page.splitLine;
		splitHeight = page.splitHeight;
	}

	/**
	 * Delegates to copy() rather than Object.clone; the class does not declare Cloneable.
	 */
	@Override
	public Object clone()
	{
		return copy();
	}
}
