/*
 * Holds a book entry's URL, flag, extended summary, label and raw tag list; flag starts at zero.
 */
package com.fenneLin.bookstore;

import java.util.List;

public class CnetBookEntry {
    public int flag = 0;
    public String url;
    public ExtendedBookSummary summary;
    public String label = null;
    public List tags = null;
}
