/*
 * One static two-element int array shared across the whole process, starting zeroed.
 */
package com.fenneLin.bookstore;

public class ScrollPosition {
    public static int[] position = new int[2];
}
