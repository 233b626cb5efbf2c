/*
 * Holds a start, end and length as plain public integers.
 */
package com.fenneLin.chapter;

public class PageIndex
{
	public int start;
	public int end;
	public int length;

}
