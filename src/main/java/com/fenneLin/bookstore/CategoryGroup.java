/*
 * Pairs a raw list of items with a raw list of sub-items; both start null.
 */
package com.fenneLin.bookstore;

import java.util.List;

public class CategoryGroup {
    public List items = null;
    public List subItems = null;
}
