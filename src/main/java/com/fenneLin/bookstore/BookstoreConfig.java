package com.fenneLin.bookstore;

import com.fenneLin.json.JsonObjectWrapper;

/**
 * baseUrl is the own book API (book and stats requests); channel starts empty; the three stores stay null until assigned.
 */
public class BookstoreConfig {
    public static String baseUrl = "http://api.reader.example";
    public static JsonObjectWrapper primaryStore;
    public static JsonObjectWrapper secondaryStore;
    public static String channel = "";
    public static JsonObjectWrapper fallbackStore;
}
