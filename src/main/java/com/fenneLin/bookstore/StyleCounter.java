package com.fenneLin.bookstore;

/**
 * Static counter shared across the whole process; starts at zero.
 */
public class StyleCounter {
    public static int count = 0;
}
