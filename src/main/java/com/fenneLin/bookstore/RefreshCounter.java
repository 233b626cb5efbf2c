package com.fenneLin.bookstore;

/**
 * The "offset" of the last list answer that sets it; shared across the whole process, starts at zero.
 */
public class RefreshCounter {
    public static int offset = 0;
}
