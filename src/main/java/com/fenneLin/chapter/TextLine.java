package com.fenneLin.chapter;

import android.graphics.Bitmap;

import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.utils.DeviceInfo;

import lib.common.text.util.StringUtils;

import java.lang.ref.SoftReference;

/**
 * One laid-out line of a TextLayout. loadBitmap and downloadImage act only on image lines (type
 * 10), and both take the image path from chapter.getTitle().
 */
public class TextLine
{
	public byte type;
	public String path;
	public int width;
	public int height;
	public boolean downloaded;
	public float[] matrix;
	public byte state;
	public long timestamp;
	public float scaleX;
	public float scaleY;
	public float offsetX;
	public float offsetY;
	public ContentMeta chapter;
	public int startPos;
	public int endPos;
	public boolean locked;
	public long lastModified;
	public int chapterPage;
	public int pageIndex;
	public String sourceUrl;
	public int retryCount;
	public boolean hasCache;
	/** The characters of the line; text lines are type 0, titles 1, images 10 and rules 39. */
	public String text;
	public int charCount;
	/** Left edge of each character from the line start, with one more entry for the right edge. */
	public float[] charX;
	/** Blank characters at the line start and end. */
	public int leadingCount;
	public int trailingCount;
	/** Set by the view: the line's top on the page. */
	public float top;
	public boolean paraEnd;
	public boolean hasIntervalBg;
	/** The remark the line shows and the characters it covers (both inclusive); none when remarkEnd is -1. */
	public long remarkId = -1;
	public int remarkStart;
	public int remarkEnd = -1;
	public int remarkColorIndex;
	public boolean remarkTip;
	/** 1 the line ends a section, 2 it ends a chapter (a title follows). */
	public byte breakType;
	public boolean chapterStart;

	public TextLine( String vPath, int vWidth, int vHeight, boolean vDown, byte vState, ContentMeta vChapter, long vTime )
	{
		path = vPath;
		width = vWidth;
		height = vHeight;
		downloaded = vDown;
		matrix = null;
		state = vState;
		timestamp = vTime;
		scaleX = 0;
		scaleY = 0;
		offsetX = 0;
		offsetY = 0;
		chapter = vChapter;

		startPos = 0;
		endPos = 0;
		locked = false;
		lastModified = -1;
		chapterPage = -1;
		pageIndex = -1;

		sourceUrl = null;
		retryCount = 0;
		hasCache = false;
	}

	/**
	 * Type 1 or 2 is valid, but only type 1 is ready.
	 */
	public boolean isValid()
	{
		return type == 1 || type == 2;
	}

	public boolean isReady()
	{
		return type == 1;
	}

	/**
	 * Tries TextLayout.bitmapCache, then the soft reference in bitmapEntries, and only then
	 * decodes from scratch. Any bitmap found is registered in activeBitmaps. Returns null when
	 * nothing is found.
	 */
	public Bitmap loadBitmap()
	{
		String path = null;
		Bitmap value = null;
		if ( type == 10 )
		{
			path = chapter.getTitle();
			value = (Bitmap) TextLayout.bitmapCache.get( path );
			if ( value == null )
			{
				BitmapCacheEntry bce = (BitmapCacheEntry) TextLayout.bitmapEntries.get( path );
				if ( bce != null )
				{
					if ( bce.bitmapRef != null )
						value = (Bitmap) bce.bitmapRef.get();
					// A cleared reference or a recycled bitmap is decoded again from the entry
					// size and offsets, then stored as a new soft reference.
					if ( value == null || value.isRecycled() )
					{
						value = TextLayout.decodeBitmap( path, offsetX, offsetY, bce.width, bce.height );
						if ( value != null )
							bce.bitmapRef = new SoftReference( value );
					}
				}
			}
			if ( value != null )
				TextLayout.activeBitmaps.put( path, value );
		}
		return value;
	}

	/**
	 * Saves to one fixed file named pic plus the source extension, e.g. "a.png" becomes
	 * ".../pic.png", so each download replaces the last. Returns null on failure or an empty
	 * title.
	 */
	public String downloadImage()
	{
		String picPath = null;
		String path = null;

		if ( type == 10 )
		{
			path = chapter.getTitle();
			if ( path != null && path.length() > 0 )
			{
				// The extension comes from the last path segment, without query text.
				String name = path.split( "[?#]", 2 )[ 0 ];
				int pos = name.lastIndexOf( '.' );
				if ( pos > name.lastIndexOf( '/' ) )
					picPath = DeviceInfo.iSdcardPath + NetSdkManager.dataPath + "/pic" + name.substring( pos );
				else
					picPath = DeviceInfo.iSdcardPath + NetSdkManager.dataPath + "/pic.jpg";
				if ( !TextLayout.downloadFile( path, picPath ) )
					picPath = null;
			}
			else
				return null;
		}
		return picPath;
	}

	public boolean hasChapters()
	{
		return chapter != null && chapter.getTags().size() > 0;
	}

	public boolean hasLink()
	{
		return chapter != null && ( chapter.getCover() != null || chapter.getAuthor() != null );
	}

	public String getCoverUrl()
	{
		return chapter != null ? chapter.getCover() : null;
	}

	public String getAuthor()
	{
		return chapter != null ? chapter.getAuthor() : null;
	}

	public boolean isInCache()
	{
		return TextLayout.isCached( state );
	}

	/**
	 * Needs all three values set. A new line starts at -1 for each, so it is not positioned.
	 */
	public boolean isPositioned()
	{
		return lastModified > 0 && chapterPage >= 0 && pageIndex >= 0;
	}

	public boolean isCoverReady()
	{
		return hasCache && StringUtils.hasText( sourceUrl );
	}

	public boolean isTitle()
	{
		return type == 1;
	}

	public boolean hasRemark()
	{
		return remarkEnd >= 0;
	}

	public boolean hasRemarkTip()
	{
		return remarkTip;
	}

	public boolean isPageTail()
	{
		return breakType == 1;
	}

	public boolean isChapterBreak()
	{
		return breakType == 2;
	}

	public boolean isChapterStart()
	{
		return chapterStart;
	}
}
