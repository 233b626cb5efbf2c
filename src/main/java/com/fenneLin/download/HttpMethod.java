/*
 * Lists the two HTTP methods ChapterRequest can build, GET and POST, each carrying a numeric code.
 */
package com.fenneLin.download;

public enum HttpMethod {
	METHOD_GET(0),
	METHOD_POST(1);
	private final int code;
	private HttpMethod(int code) {
		this.code = code;
	}
}
