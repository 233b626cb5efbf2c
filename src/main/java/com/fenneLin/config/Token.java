package com.fenneLin.config;

/**
 * A channel id and its weight, from the channelinfo setting; AppConfig.pickChannelId draws by weight.
 */
public class Token
{
	public String channelId;
	public int weight;
}
