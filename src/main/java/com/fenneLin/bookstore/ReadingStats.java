/*
 * Holds a count and a fixed four-slot bucket array, all starting at zero.
 */
package com.fenneLin.bookstore;

public class ReadingStats {
    public int count = 0;
    public int[] buckets = new int[4];
}
