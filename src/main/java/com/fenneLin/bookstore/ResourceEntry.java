/*
 * Holds a key, a path, a version number and an untyped payload.
 */
package com.fenneLin.bookstore;

public class ResourceEntry {
    public String key = null;
    public String path = null;
    public int version = 0;
    public Object payload = null;
}
