/*
 * Holds one page of a chapter list: total, start, end, page size and chapters.
 */
package com.fenneLin.bookstore;

import java.util.List;

public class ChapterListPage {
    public int total;
    public int start;
    public int end;
    public int pageSize;
    public List chapters = null;
}
