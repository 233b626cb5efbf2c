/*
 * Holds hint text with its hit count and priority, both starting at zero.
 */
package com.fenneLin.bookstore;

public class SearchHint {
    public String text = null;
    public int hits = 0;
    public int priority = 0;
}
