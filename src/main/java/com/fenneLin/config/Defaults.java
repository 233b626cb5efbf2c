/*
 * Static settings shared by every class in the process, with starting values: backAction,
 * sysBackupType and shakeFuncType start at 2 and shakeFuncSens at 86.
 */
package com.fenneLin.config;

public class Defaults
{
	public static String lastDir = null;
	public static String userInitDir = null;
	public static int sortType = 0;
	public static boolean sortAscend = true;
	public static boolean toolbarVisible = true;
	public static int defaultCounter = 0;
	public static boolean flagG = false;
	public static boolean hideFilesVisible = false;
	public static boolean lockStart = false;
	public static int backAction = 2;
	public static int sysBackupType = 2;
	public static int shakeFuncType = 2;
	public static int shakeFuncSens = 86;
}
