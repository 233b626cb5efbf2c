/*
 * Wraps a public int so callers can update one shared holder in place.
 */
package com.fenneLin.config;

/**
 * Mutable int holder.
 */
public class Offset
{
	public int value = 0;
	public Offset()
	{
		this.value = 0;
	}

	public Offset(int value)
	{
		this.value = value;
	}
}
