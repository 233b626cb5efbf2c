/*
 * Holds a reading position as chapter index, page index and offset.
 */
package com.fenneLin.bookstore;

public class ReadProgress {
    public int chapterIndex;
    public int pageIndex;
    public int offset;
}
