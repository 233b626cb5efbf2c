package com.fenneLin.config;

/**
 * No constructor is declared, so text starts null and position starts at 0.
 */
public class Token
{
	public String text;
	public int position;
}
