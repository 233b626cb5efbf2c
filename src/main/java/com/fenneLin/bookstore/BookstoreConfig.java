/*
 * Process-wide static bookstore settings; the three JSON stores stay null until assigned, and
 * NetSdkManager setup assigns primaryStore.
 */
package com.fenneLin.bookstore;

import com.fenneLin.json.JsonObjectWrapper;

public class BookstoreConfig {
    public static String baseUrl = "";
    public static JsonObjectWrapper primaryStore;
    public static JsonObjectWrapper secondaryStore;
    public static String channel = "";
    public static JsonObjectWrapper fallbackStore;
}
