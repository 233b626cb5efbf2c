/*
 * Mutable holder for a book's details and its chapter paging state; offset starts at zero, while
 * the four strings and the raw chapter list start null.
 */
package com.fenneLin.bookstore;

import java.util.List;

public class BookDetail {
    public int offset = 0;
    public int pageIndex;
    public int sortType;
    public int pageSize;
    public String title = null;
    public String author = null;
    public String cover = null;
    public String intro = null;
    public int totalCount;
    public List chapters = null;
    public int id;
    public String tags;
}
