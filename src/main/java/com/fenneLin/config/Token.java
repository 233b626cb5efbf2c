package com.fenneLin.config;

/**
 * No constructor is declared, so channelId starts null and weight starts at 0.
 */
public class Token
{
	public String channelId;
	public int weight;
}
