/*
 * Mutable holder for one page of a book list: header strings, counts, style and a raw list of
 * books; offset and status start at zero, strings and list at null.
 */
package com.fenneLin.bookstore;

import java.util.List;

public class BookListPage {
    public int offset = 0;
    public String title = null;
    public String author = null;
    public String cover = null;
    public int totalCount;
    public int status = 0;
    public List books = null;
    public int id;
    public int style;
    public String recommendWords;
    public String oriPub;
}
