package com.fenneLin.chapter;

public class PageInfo
{
	public int start = 0;
	public int end = -1;
	public int cursor = -1;
	public float ratio = 0;

	public PageInfo copy()
	{
		PageInfo page = new PageInfo();
		page.start = start;
		page.end = end;
		page.cursor = cursor;
		page.ratio = ratio;
		return page;
	}

	/**
	 * Also resets cursor and ratio, so a reused page drops its old position.
	 */
	public void set( int vStart, int vEnd )
	{
		start = vStart;
		end = vEnd;
		cursor = -1;
		ratio = 0.0f;
	}

	public void copyFrom( PageInfo page )
	{
		start = page.start;
		end = page.end;
		cursor = page.cursor;
		ratio = page.ratio;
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
