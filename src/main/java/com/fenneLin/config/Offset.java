package com.fenneLin.config;

/**
 * Mutable int holder; the no-argument constructor sets 0, matching the field initializer.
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
