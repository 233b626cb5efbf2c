/*
 * Reads the whole stream into memory and decodes it as UTF-8. For markup it strips elements and
 * tags with regular expressions in a fixed order, then keeps the trimmed non-empty lines.
 */
package content.text.stream.decode.parse.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reduces a web page (or plain text) to its text: one paragraph a line, without markup, scripts
 * and styles, entities decoded. The bytes are UTF-8 (the page comes as text already decoded).
 */
public class StreamTextParser {
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|nbsp|amp|lt|gt|quot|apos);");
	private String text = "";

	/** html: the input is markup to strip; otherwise it is kept as plain text. False when unreadable. */
	public boolean parse(InputStream in, boolean html) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			String s = out.toString("UTF-8");
			if (html) {
				// Order matters. Whole script, style and head elements and comments go first, so
				// their contents never reach the text. Block tags and br then become line breaks,
				// and every other tag is dropped. Entities are decoded last, so an escaped
				// "&lt;b&gt;" survives as text instead of being stripped.
				s = s.replaceAll("(?is)<(script|style|head)\\b.*?</\\1\\s*>|<!--.*?-->", "")
						.replaceAll("(?i)<br\\s*/?>|</?(p|div|h[1-6]|li|tr|title)\\b[^>]*>", "\n")
						.replaceAll("<[^>]*>", "");
				StringBuffer sb = new StringBuffer();
				Matcher e = ENTITY.matcher(s);
				while (e.find())
					e.appendReplacement(sb, Matcher.quoteReplacement(entity(e.group(1))));
				s = e.appendTail(sb).toString();
			}
			StringBuilder result = new StringBuilder();
			for (String line : s.split("\r?\n")) {
				// Decoded non-breaking spaces become spaces here, so a line holding only &nbsp;
				// trims to empty and is dropped.
				line = line.replace('\u00a0', ' ').trim();
				if (line.length() > 0)
					result.append(result.length() > 0 ? "\n" : "").append(line);
			}
			text = result.toString();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static String entity(String name) {
		switch (name) {
		case "nbsp": return "\u00a0";
		case "amp": return "&";
		case "lt": return "<";
		case "gt": return ">";
		case "quot": return "\"";
		case "apos": return "'";
		default:
			// Numeric references give their code point: "#65" and "#x41" both give "A". A value
			// past the Unicode range throws, and parse turns that into false.
			return new String(Character.toChars(name.startsWith("#x") || name.startsWith("#X")
					? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1))));
		}
	}

	public String getText() {
		return text;
	}
}
