/*
 * Process-wide static fields, so only one reader state exists at a time. Each new store answer
 * overwrites the earlier values, and nothing here resets them.
 */
package com.fenneLin.bookstore;

/**
 * The chapter last asked for and the last order or recharge prompt the store answered, for the
 * reader's screens.
 */
public class ReaderState {
	public static String title;
	public static long bookId;
	public static int chapterId;
	public static String orderUrl;
	public static String rechargeUrl;
	public static String button1Text;
	public static String button2Text;
	public static String message;
	public static String rechargeTip;
	public static double price;
}
