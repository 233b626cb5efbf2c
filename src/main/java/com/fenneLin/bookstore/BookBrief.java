/*
 * Plain mutable holder for a book's title, id, total size, status, word count and chapter count.
 */
package com.fenneLin.bookstore;

public class BookBrief {
    public String title;
    public int id;
    public int totalSize;
    public int status;
    public int wordCount;
    public int chapterCount;
}
