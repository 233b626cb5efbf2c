/*
 * A release hook kept for the SDK's teardown; it does nothing.
 */
package com.fenneLin.store;

/**
 * The SDK's in-memory cache; it holds nothing that outlives a session, so release has nothing to free.
 */
public class CacheStore {
	public static void release() {
	}
}
