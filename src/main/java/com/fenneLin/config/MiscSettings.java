package com.fenneLin.config;

/**
 * levelC and levelJ start at 1 and three flags start true, unlike Java's zero and false defaults.
 */
public class MiscSettings
{
	public static int countA = 0;
	public static boolean enabledB = false;
	public static int levelC = 1;
	public static String nameD = null;
	public static boolean enabledE = true;
	public static boolean enabledF = true;
	public static String nameG = null;
	public static int countH = 0;
	public static boolean enabledI = true;
	public static int levelJ = 1;
	public static int countK = 0;
    public static int countL = 0;
    public static int countM = 0;
    public static int countN = 0;
}
