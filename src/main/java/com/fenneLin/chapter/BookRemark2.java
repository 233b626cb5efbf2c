package com.fenneLin.chapter;

import java.util.List;

/**
 * Remarks handed to TextLayout together; items holds the BookRemark objects.
 */
public class BookRemark2
{
	public int current;
	public int pageIndex;
	public int total;
	public List items;
}
