package com.fenneLin.config;

/**
 * bookshelfViewType and activityAnimStyle start at 1 and three flags start true, unlike
 * Java's zero and false defaults.
 */
public class MiscSettings
{
	public static int bookSortType = 0;
	public static boolean bookAscend = false;
	public static int bookshelfViewType = 1;
	public static String beginSearchPath = null;
	public static boolean appFullScreen = true;
	public static boolean toolbarVisible = true;
	public static String wifiSyncPath = null;
	public static int cloudSortType = 0;
	public static boolean cloudSortAscend = true;
	public static int activityAnimStyle = 1;
	public static int countK = 0;
    public static int countL = 0;
    public static int countM = 0;
    public static int countN = 0;
}
