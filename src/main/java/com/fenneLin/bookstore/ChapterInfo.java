/*
 * Plain data holder for one chapter entry. Every String field starts empty rather than null, so
 * readers can call string methods on them without a null check.
 */
package com.fenneLin.bookstore;

/**
 * One chapter of a book's chapter list: its position in the book, the store's chapter id, its
 * name, the volume it belongs to, its page URL and price label (the own store gives "(免费)" when free).
 */
public class ChapterInfo {
	public int index;
	public int chapterId;
	public String name = "";
	public String parentName = "";
	public String url = "";
	public String price = "";
	public String urlKey = "";
	public String summary = "";
}
