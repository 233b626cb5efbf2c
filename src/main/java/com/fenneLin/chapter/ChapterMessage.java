package com.fenneLin.chapter;

/**
 * Handler payload: owner holds the book id, code the chapter count, payload the result.
 */
public class ChapterMessage

{
	public Object owner;
	public int code;
	public Object payload;

	public ChapterMessage( Object owner, int code, Object payload )
	{
		this.owner = owner;
		this.code = code;
		this.payload = payload;
	}
}
