/*
 * Holds one per-instance offset, starting at zero, unlike the process-wide static counters.
 */
package com.fenneLin.bookstore;

public class ScrollState {
    public int offset = 0;
}
