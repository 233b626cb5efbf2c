/*
 * Holds a search keyword, its total and the raw list of matching items.
 */
package com.fenneLin.bookstore;

import java.util.List;

public class BookSearchResult {
    public String keyword;
    public int total;
    @SuppressWarnings("rawtypes")
	public List items;
}
