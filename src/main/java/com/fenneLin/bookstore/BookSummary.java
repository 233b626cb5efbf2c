/*
 * Mutable book summary; type starts at zero, name at null, and desc as an empty string rather than
 * null.
 */
package com.fenneLin.bookstore;

public class BookSummary {
    public int id;
    public int type = 0;
    public String name = null;
    public String desc = "";
}
