/*
 * Adds a rank to the BookSummary fields, which keep their inherited initial values.
 */
package com.fenneLin.bookstore;

public class ExtendedBookSummary extends BookSummary {
    public int rank;
}
