/*
 * Parses a page held in memory by encoding it as UTF-8 bytes and feeding them to
 * StreamTextParser's stream parse. The html flag is passed through unchanged.
 */
package com.fenneLin.download;

import content.text.stream.decode.parse.util.StreamTextParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** The text of a page given as a String, as StreamTextParser gives it. */
public class PageTextParser extends StreamTextParser {
	public boolean parse(String page, boolean html) { return parse(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)), html); }
}
