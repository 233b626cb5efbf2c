/*
 * Holds a softly referenced decoded bitmap and the size used to decode it again.
 */
package com.fenneLin.chapter;

import java.lang.ref.SoftReference;

public class BitmapCacheEntry
{
	public SoftReference bitmapRef = null;
	public float width = 0;
	public float height = 0;

}
