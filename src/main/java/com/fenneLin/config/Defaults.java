package com.fenneLin.config;

/**
 * Process-wide mutable defaults; any class can reassign these static fields, and every reader sees
 * the change.
 */
public class Defaults
{
	public static String defaultString1 = null;
	public static String defaultString2 = null;
	public static int defaultZero = 0;
	public static boolean flagD = true;
	public static boolean flagE = true;
	public static int defaultCounter = 0;
	public static boolean flagG = false;
	public static boolean flagH = false;
	public static boolean flagI = false;
	public static int levelJ = 2;
	public static int levelK = 2;
	public static int levelL = 2;
	public static int versionCode = 86;
}
