/*
 * Holds one raw HashMap in a public field; callers decide its key and value types.
 */
package com.fenneLin.bookstore;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"rawtypes","unchecked"})
public class RankCache {
    public Map entries = new HashMap();
}
