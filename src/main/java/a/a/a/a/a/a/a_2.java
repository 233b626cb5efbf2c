package a.a.a.a.a.a;

import content.text.stream.decode.parse.util.StreamTextParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** BatchDownloader's content reader: the text of a page given as a String, as StreamTextParser gives it. */
public class a_2 extends StreamTextParser {
	public boolean a(String page, boolean html) { return parse(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)), html); }
	public String b() { return getText(); }
}
