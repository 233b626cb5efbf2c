/*
 * A serializable count, size and label; the no-argument constructor leaves them at zero, zero and
 * null.
 */
package com.fenneLin.config;

import java.io.Serializable;

public class Item implements Serializable
{
	public int count = 0;
	public int size = 0;
	public String label = null;

	public Item()
	{
	}

	public Item(int count, int size, String label)
	{
		this.count = count;
		this.size = size;
		this.label = label;
	}
}
