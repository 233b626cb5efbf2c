/*
 * Process-wide static view and sort modes, both starting at zero.
 */
package com.fenneLin.bookstore;

public class ShelfState {
    public static int viewMode = 0;
    public static int sortMode = 0;
}
