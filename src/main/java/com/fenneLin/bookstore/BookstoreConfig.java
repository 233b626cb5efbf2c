package com.fenneLin.bookstore;

import com.fenneLin.json.JsonObjectWrapper;

/**
 * URL and channel start empty; the three stores stay null until assigned.
 */
public class BookstoreConfig {
    public static String baseUrl = "";
    /** The own book API (book store, chapter downloads, stats). */
    public static String apiUrl = "http://api.reader.example";
    public static JsonObjectWrapper primaryStore;
    public static JsonObjectWrapper secondaryStore;
    public static String channel = "";
    public static JsonObjectWrapper fallbackStore;
}
