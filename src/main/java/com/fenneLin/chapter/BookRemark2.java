package com.fenneLin.chapter;

import java.util.List;

/**
 * Plain data holder; items is untyped and starts null.
 */
public class BookRemark2
{
	public int current;
	public int pageIndex;
	public int total;
	public List items;
}
