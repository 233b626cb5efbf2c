/*
 * Holds a title, author, cover string and a list of tag strings. TextLine reads these, and for an
 * image line it takes the image path from the title.
 */
package com.fenneLin.chapter;

import java.util.ArrayList;
import java.util.List;

public class ContentMeta

{

	public String title = null;
	public String author = null;
	public String cover = null;
	public List tags = null;

	public ContentMeta()
	{
		// The tag list starts empty, so addTag and getTags().size() need no null check.
		tags = new ArrayList();
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor( String author )
	{
		this.author = author;
	}

	public String getCover()
	{
		return cover;
	}

	public void setCover( String cover )
	{
		this.cover = cover;
	}

	public List getTags()
	{
		return tags;
	}

	public void addTag( String tag )
	{
		tags.add( tag );
	}
}
