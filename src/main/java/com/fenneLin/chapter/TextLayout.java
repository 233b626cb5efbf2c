/*
 * Sections enter through setParaInfos, appendParaInfos or insertParaInfos, and layoutSection
 * breaks each one into lines. finishLayout then rebuilds sourceText, titleLines, the section-end
 * break types and the remark marks, and relayout repeats this for every kept section. The lines
 * list is shared state that the remove methods slice using each Section's lineCount, so a
 * section's lines must stay contiguous and in section order. Remarks live in their own list and
 * are reapplied after every layout and every remark change. The static bitmap maps are shared by
 * all layouts: image sizes are probed once per path, bitmaps are kept by soft reference, and those
 * drawn on the last page are held strongly.
 */
package com.fenneLin.chapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Lays the text of one or more sections (chapters) out into TextLines for the text area of the
 * view. A section is an optional title, laid out as title lines (type 1) with a rule line (type 39)
 * under it, then its paragraphs: text (type 0) or images (type 10, a ContentPiece whose field 10 is
 * the image path). Lines break at the area width: CJK text anywhere, latin words at spaces, and a
 * closing punctuation mark never starts a line. The first line of a paragraph is indented by two
 * characters and every line but the last of a paragraph is justified to the full width.
 * <p>
 * Positions (TextLine.startPos) count the characters of a section's plain text (title, '\n',
 * then the paragraphs joined by '\n') from the start the section was given with. Remarks kept on
 * the layout mark the lines they cover.
 */
public class TextLayout {
	/** Bitmaps held for the page being drawn, by image path. */
	public static HashMap bitmapCache = new HashMap();
	/** Every decoded image by path, as a BitmapCacheEntry that allows decoding it again. */
	public static HashMap bitmapEntries = new HashMap();
	/** Bitmaps drawn since the last onPageDrawn. */
	public static HashMap activeBitmaps = new HashMap();

	/**
	 * These line types go into TextLine.type. getPaint gives titles the bold, larger paint and
	 * gives every other type the text paint.
	 */
	private static final byte TYPE_TEXT = 0;
	private static final byte TYPE_TITLE = 1;
	private static final byte TYPE_IMAGE = 10;
	private static final byte TYPE_RULE = 39;
	/**
	 * A character listed here may not begin a line. breakParagraph pulls it onto the end of the
	 * previous line, even past the width.
	 */
	private static final String NO_LINE_START = "，。、；：？！）》」』”’〕】…,.;:?!)]}%";

	/**
	 * lines holds every section's lines in section order. titleLines is rebuilt from lines by
	 * finishLayout and holds the same TextLine objects.
	 */
	public List lines = new ArrayList();
	public List titleLines = new ArrayList();
	public int lineHeight;
	public int lineHeightHalf;
	public int charWidth;
	public int layoutVersion = 1;
	public TextPaint textPaint;
	public TextPaint extraPaint;
	/** The plain text of every section, joined in order. */
	public Object sourceText = "";

	/**
	 * The area size in pixels. The width decides line breaks and justification, and both sizes cap
	 * image scaling.
	 */
	private int iWidth;
	private int iHeight;
	private boolean iRemoveErrBreak;
	private List iSections = new ArrayList();
	private List iRemarks = new ArrayList();

	/**
	 * One laid-out section. start is the position of its first character, plain is its title and
	 * body text as positions count them, and lineCount is how many entries of lines belong to it.
	 */
	private static class Section {
		int start;
		String title;
		Object body;
		int lineCount;
		String plain;
	}

	public TextLayout(int aWidth, int aHeight) {
		iWidth = aWidth;
		iHeight = aHeight;
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		extraPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		extraPaint.setFakeBoldText(true);
		// No sections exist yet, so the relayout inside only fills lineHeight and charWidth.
		setTextSize(20);
	}

	public TextPaint getPaint(byte type) {
		return type == TYPE_TITLE ? extraPaint : textPaint;
	}

	/** The space a line of this type needs below its baseline. */
	public float getTailSpace(byte type) {
		return getPaint(type).descent();
	}

	/** x,y pairs for drawPosText: each character of the line at x + charX, on the baseline. */
	public float[] getCharPositions(TextLine line, float x, float baseline) {
		// charX has one more entry than charCount (the line end), so only the first charCount
		// entries are used. Every pair shares the same baseline y.
		float[] pos = new float[line.charCount * 2];
		for (int i = 0; i < line.charCount; i++) {
			pos[i * 2] = x + line.charX[i];
			pos[i * 2 + 1] = baseline;
		}
		return pos;
	}

	public float getCharWidth(char c, byte type) {
		return getPaint(type).measureText(String.valueOf(c));
	}

	/** A new text area size; the lines are laid out again when the width changed. */
	public void setViewSize(int aWidth, int aHeight) {
		// The width is compared before the fields are overwritten. A height change alone keeps the
		// current lines.
		boolean changed = aWidth != iWidth;
		iWidth = aWidth;
		iHeight = aHeight;
		if (changed)
			relayout();
	}

	/** Titles are drawn a fifth larger than the text. */
	public void setTextSize(int aSize) {
		textPaint.setTextSize(aSize);
		extraPaint.setTextSize(aSize * 1.2f);
		updateMetrics();
		// Every line is laid out again because both character widths and line heights depend on
		// the size.
		relayout();
	}

	public void setTypeface(Typeface aTypeface) {
		textPaint.setTypeface(aTypeface);
		extraPaint.setTypeface(aTypeface);
		updateMetrics();
	}

	private void updateMetrics() {
		lineHeight = lineHeightOf(textPaint);
		lineHeightHalf = lineHeight / 2;
		// charWidth is the width of one CJK character, the same unit breakParagraph uses for the
		// two-character indent.
		charWidth = (int) textPaint.measureText("国");
	}

	private static int lineHeightOf(TextPaint p) {
		// The height is the ascent only, rounded up: an ascent of -18.4 gives 19. The descent is
		// asked for separately through getTailSpace.
		return (int) Math.ceil(-p.getFontMetrics().ascent);
	}

	/** Takes effect at the next layout: line breaks inside a sentence no longer end the paragraph. */
	public void setRemoveErrBreak(boolean aRemove) {
		iRemoveErrBreak = aRemove;
	}

	public long setParaInfos(Object aParas, int aStart, String aTitle) {
		// All sections and lines are cleared first, so the new section is the only one. Remarks
		// are kept and reapplied by finishLayout.
		iSections.clear();
		lines.clear();
		titleLines.clear();
		return appendParaInfos(aParas, aStart, aTitle);
	}

	/** Adds a section after the last one; returns the position just past its text. */
	public long appendParaInfos(Object aParas, int aStart, String aTitle) {
		// Layout runs before the section is stored, and it sets the section's lineCount. Nothing
		// checks that aStart follows the previous section.
		Section s = newSection(aParas, aStart, aTitle);
		List sectionLines = layoutSection(s);
		iSections.add(s);
		lines.addAll(sectionLines);
		finishLayout();
		// Example: start 100, title "Ch1" and body "ab\ncd" give the plain text "Ch1\nab\ncd", 9
		// characters long, so the return value is 109.
		return s.start + s.plain.length();
	}

	/** Adds a section before the first one; returns the position just past its text. */
	public long insertParaInfos(Object aParas, int aStart, String aTitle) {
		Section s = newSection(aParas, aStart, aTitle);
		List sectionLines = layoutSection(s);
		// The section and its lines both go to index 0, so the head of lines is exactly this
		// section's lineCount lines.
		iSections.add(0, s);
		lines.addAll(0, sectionLines);
		finishLayout();
		return s.start + s.plain.length();
	}

	/** Drops the first aCount sections and their lines. */
	public void removeHeadSection(int aCount) {
		// The loop stops early when fewer sections remain than were asked for.
		while (aCount-- > 0 && iSections.size() > 0) {
			Section s = (Section) iSections.remove(0);
			// These are the first lineCount entries because sections and their lines are kept in
			// the same order.
			lines.subList(0, s.lineCount).clear();
		}
		finishLayout();
	}

	/** Drops the last aCount sections and their lines. */
	public void removeTailSection(int aCount) {
		while (aCount-- > 0 && iSections.size() > 0) {
			Section s = (Section) iSections.remove(iSections.size() - 1);
			lines.subList(lines.size() - s.lineCount, lines.size()).clear();
		}
		finishLayout();
	}

	/** Lays every section out again for the current size and paints. */
	public void relayout() {
		lines.clear();
		// Each layoutSection call also renews the section's lineCount for the new width.
		for (Iterator it = iSections.iterator(); it.hasNext();)
			lines.addAll(layoutSection((Section) it.next()));
		finishLayout();
	}

	public void recycle() {
		iSections.clear();
		lines.clear();
		titleLines.clear();
		sourceText = "";
		// The bitmap maps are static, so emptying them affects every other TextLayout as well.
		bitmapCache.clear();
		bitmapEntries.clear();
		activeBitmaps.clear();
	}

	/**
	 * Alternating interval backgrounds, one line on and one off, counted from aStartLine, which
	 * gets aStartValue; with aEnable false no line has one.
	 */
	public void applyIntervalColor(boolean aEnable, int aStartLine, boolean aStartValue) {
		for (int i = 0; i < lines.size(); i++) {
			TextLine line = (TextLine) lines.get(i);
			line.hasIntervalBg = aEnable && (((i - aStartLine) & 1) == 0) == aStartValue;
		}
	}

	private Section newSection(Object aParas, int aStart, String aTitle) {
		Section s = new Section();
		s.start = aStart;
		// A null title counts as none, and trimming makes a blank title add no title lines either.
		s.title = aTitle != null ? aTitle.trim() : "";
		s.body = aParas;
		String body = toPlainText(aParas);
		// The title and its '\n' come first, matching the positions layoutSection gives the title
		// and rule lines.
		s.plain = s.title.length() > 0 ? s.title + "\n" + body : body;
		return s;
	}

	/** Marks the section ends, collects the title lines and puts the remarks on the lines. */
	private void finishLayout() {
		titleLines.clear();
		StringBuilder text = new StringBuilder();
		// index is the running line count up to the end of section i, so index - 1 is that
		// section's last line.
		int index = 0;
		for (int i = 0; i < iSections.size(); i++) {
			Section s = (Section) iSections.get(i);
			// Sections are joined with '\n', but positions inside each section still count from
			// that section's own start.
			if (text.length() > 0)
				text.append('\n');
			text.append(s.plain);
			index += s.lineCount;
			if (s.lineCount > 0) {
				TextLine last = (TextLine) lines.get(index - 1);
				// The value is reset first, because a line that ended a section before may now be
				// the last line of the whole layout, which keeps 0.
				last.breakType = 0;
				// a section followed by a chapter title ends the chapter, any other one only the section
				if (i + 1 < iSections.size())
					last.breakType = (byte) (((Section) iSections.get(i + 1)).title.length() > 0 ? 2 : 1);
			}
		}
		sourceText = text.toString();
		for (Iterator it = lines.iterator(); it.hasNext();) {
			TextLine line = (TextLine) it.next();
			if (line.type == TYPE_TITLE)
				titleLines.add(line);
		}
		// Remarks are applied last because they need the final lines list.
		applyRemarks();
	}

	private List layoutSection(Section s) {
		List out = new ArrayList();
		int pos = s.start;
		if (s.title.length() > 0) {
			int first = out.size();
			float titleWidth = breakParagraph(s.title, pos, TYPE_TITLE, false, null, out);
			((TextLine) out.get(first)).chapterStart = true;
			// The rule line sits at the position of the '\n' after the title. It is as wide as the
			// widest title line and half a line high.
			TextLine rule = newLine("", TYPE_RULE, pos + s.title.length(), (int) titleWidth, lineHeightHalf, null);
			rule.paraEnd = true;
			out.add(rule);
			// This skips the title and its '\n', so the first paragraph starts where it does in
			// plain.
			pos += s.title.length() + 1;
		}
		List paras = paragraphs(s.body);
		for (Iterator it = paras.iterator(); it.hasNext();) {
			Object para = it.next();
			if (para instanceof ContentPiece && ((ContentPiece) para).type == TYPE_IMAGE) {
				ContentPiece piece = (ContentPiece) para;
				out.add(imageLine(piece, pos));
				// An image takes two positions: its one replacement character in the plain text
				// and the '\n' after it.
				pos += 2;
			} else {
				String text = para instanceof ContentPiece ? ((ContentPiece) para).text : (String) para;
				ContentMeta meta = para instanceof ContentPiece ? ((ContentPiece) para).meta : null;
				byte type = para instanceof ContentPiece ? ((ContentPiece) para).type : TYPE_TEXT;
				if (text == null)
					text = "";
				// Only plain text paragraphs are indented.
				breakParagraph(text, pos, type, type == TYPE_TEXT, meta, out);
				// Advancing by the whole text, leading blanks included, keeps positions in step
				// with plain even though breakParagraph leaves those blanks out. The +1 counts the
				// joining '\n'.
				pos += text.length() + 1;
			}
		}
		// The remove methods and finishLayout use lineCount to find this section's lines.
		s.lineCount = out.size();
		return out;
	}

	/** The paragraphs of a body: a List of ContentPieces or Strings, or text split at its line ends. */
	private List paragraphs(Object aBody) {
		// A List is used as it is, so iRemoveErrBreak only affects String bodies.
		if (aBody instanceof List)
			return (List) aBody;
		List out = new ArrayList();
		String text = aBody != null ? aBody.toString() : "";
		if (text.length() == 0)
			return out;
		// The -1 limit keeps trailing empty strings, so empty lines stay empty paragraphs.
		String[] parts = text.split("\n", -1);
		for (int i = 0; i < parts.length; i++) {
			// a line that stops inside a sentence is joined to the next one, keeping the positions
			// by replacing the line end with nothing but the one character it took
			if (iRemoveErrBreak && i + 1 < parts.length && parts[i].length() > 0
					&& !isSentenceEnd(parts[i].charAt(parts[i].length() - 1)) && !startsIndented(parts[i + 1])) {
				// Example: "他说\n了话。" becomes "他说 了话。", still 6 characters. A joined part can be
				// joined again with the part after it.
				parts[i + 1] = parts[i] + " " + parts[i + 1];
				continue;
			}
			out.add(parts[i]);
		}
		return out;
	}

	private static boolean isSentenceEnd(char c) {
		return "。！？.!?”\"…」』".indexOf(c) >= 0;
	}

	private static boolean startsIndented(String s) {
		return s.length() > 0 && isBlank(s.charAt(0));
	}

	private static boolean isBlank(char c) {
		return c == ' ' || c == '\t' || c == '\u3000' || c == '\r' || c == '\u00a0';
	}

	private TextLine imageLine(ContentPiece piece, int pos) {
		// The image path comes from the meta's title. A piece without meta gets no entry and the
		// placeholder height.
		String path = piece.meta != null ? piece.meta.getTitle() : null;
		float w = 0, h = 0;
		// Sizes come from a bounds-only decode done once per path. A path whose file does not
		// decode is probed again at every layout.
		BitmapCacheEntry entry = (BitmapCacheEntry) bitmapEntries.get(path);
		if (entry == null && path != null) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			decode(path, o);
			if (o.outWidth > 0 && o.outHeight > 0) {
				entry = new BitmapCacheEntry();
				entry.width = o.outWidth;
				entry.height = o.outHeight;
				bitmapEntries.put(path, entry);
			}
		}
		if (entry != null) {
			w = entry.width;
			h = entry.height;
		}
		// an image is scaled down to the width and to the height of the area; one that does not
		// decode keeps a placeholder of three lines
		int height = lineHeight * 3;
		if (w > 0 && h > 0) {
			// Example: an 800x600 image in a 400x700 area gives scale min(1, 0.5, 1.17) = 0.5, so
			// the height is 300.
			float scale = Math.min(1f, Math.min(iWidth / w, iHeight / h));
			height = (int) (h * scale);
		}
		TextLine line = newLine("\uFFFC", TYPE_IMAGE, pos, iWidth, height, piece.meta);
		// The two x entries make the image one character that spans the whole width.
		line.charX = new float[] { 0, iWidth };
		line.paraEnd = true;
		return line;
	}

	private TextLine newLine(String text, byte type, int pos, int width, int height, ContentMeta meta) {
		// charX gets one slot per character plus the end, filled later by placeChars. endPos is
		// exclusive.
		TextLine line = new TextLine(null, width, height, false, (byte) 0, meta, 0);
		line.type = type;
		line.text = text;
		line.charCount = text.length();
		line.charX = new float[text.length() + 1];
		line.startPos = pos;
		line.endPos = pos + text.length();
		return line;
	}

	/**
	 * Breaks one paragraph into lines appended to out; returns the width of the widest line.
	 * Leading blanks of the paragraph are left out and replaced by an indent when aIndent is set.
	 */
	private float breakParagraph(String text, int pos, byte type, boolean aIndent, ContentMeta meta, List out) {
		TextPaint p = getPaint(type);
		// Titles take their height from the larger ascent of the bold paint.
		int height = type == TYPE_TITLE ? lineHeightOf(extraPaint) : lineHeight;
		int n = text.length();
		float[] w = new float[n];
		// Widths are measured once for the whole paragraph and indexed by paragraph offset, which
		// placeChars reads through from.
		p.getTextWidths(text, w);
		int i = 0;
		while (i < n && isBlank(text.charAt(i)))
			i++;
		float indent = aIndent ? 2 * p.measureText("国") : 0;
		float widest = 0;
		boolean first = true;
		if (i >= n) {
			// an empty paragraph is an empty line
			TextLine line = newLine("", type, pos + i, iWidth, height, meta);
			line.paraEnd = true;
			out.add(line);
			return 0;
		}
		while (i < n) {
			float x = first ? indent : 0;
			int j = i;
			// The j == i test puts at least one character on each line, so a character wider than
			// the area still gets a line and the loop always advances.
			while (j < n && (j == i || x + w[j] <= iWidth)) {
				x += w[j];
				j++;
			}
			// Past the width, a closing mark is added even though it overflows, and a latin word
			// cut in the middle is pulled back.
			if (j < n) {
				// a closing mark hangs at the end of the line instead of starting the next one
				if (NO_LINE_START.indexOf(text.charAt(j)) >= 0)
					j++;
				else if (isWordChar(text.charAt(j)) && isWordChar(text.charAt(j - 1))) {
					// a latin word moves to the next line whole when the line has a space before it
					int k = j - 1;
					// k walks back to the last space after the line's first character. With none,
					// the word is split at the width.
					while (k > i && text.charAt(k) != ' ')
						k--;
					if (k > i)
						j = k + 1;
				}
			}
			// startPos is pos + i, so blanks that were skipped still count as positions.
			TextLine line = newLine(text.substring(i, j), type, pos + i, iWidth, height, meta);
			line.paraEnd = j >= n;
			// Only inner lines of a non-title paragraph are justified; a paragraph's last line and
			// titles keep natural spacing.
			float width = placeChars(line, w, i, first ? indent : 0, !line.paraEnd && type != TYPE_TITLE);
			widest = Math.max(widest, width);
			out.add(line);
			first = false;
			i = j;
			// Spaces after a break are dropped so no line starts with one. They still count for
			// positions through i.
			while (i < n && text.charAt(i) == ' ')
				i++;
		}
		return widest;
	}

	private static boolean isWordChar(char c) {
		// Letters and digits below U+3000 form words. CJK ideographs lie above that point, so they
		// can break anywhere.
		return c < 0x3000 && Character.isLetterOrDigit(c);
	}

	/** Fills charX from the widths, spreading the free space over the gaps when justified. */
	private float placeChars(TextLine line, float[] w, int from, float indent, boolean justify) {
		int n = line.charCount;
		// Leading and trailing blanks are counted so that justification spreads space only between
		// the visible characters.
		int lead = 0;
		while (lead < n && isBlank(line.text.charAt(lead)))
			lead++;
		int trail = 0;
		while (trail < n - lead && isBlank(line.text.charAt(n - 1 - trail)))
			trail++;
		line.leadingCount = lead;
		line.trailingCount = trail;
		float used = indent;
		for (int k = 0; k < n - trail; k++)
			used += w[from + k];
		int gaps = n - trail - lead - 1;
		// Example: five 20-pixel characters in a 110-pixel area use 100 pixels, leaving four gaps
		// of 2.5. charX becomes 0, 22.5, 45, 67.5 and 90, with the end at 110.
		float gap = justify && gaps > 0 ? (iWidth - used) / gaps : 0;
		float x = indent;
		for (int k = 0; k < n; k++) {
			line.charX[k] = x;
			x += w[from + k];
			if (k >= lead && k < n - trail - 1)
				x += gap;
		}
		line.charX[n] = x;
		// The end x, indent included, is what breakParagraph compares to find the widest line.
		return x;
	}

	/** Plain text of a section body: a String as it is, a List of paragraphs joined with '\n'. */
	public static String toPlainText(Object aSource) {
		if (aSource == null)
			return "";
		if (aSource instanceof List) {
			StringBuilder sb = new StringBuilder();
			for (Iterator it = ((List) aSource).iterator(); it.hasNext();) {
				if (sb.length() > 0)
					sb.append('\n');
				Object o = it.next();
				// An image piece becomes one replacement character, matching the two positions
				// layoutSection gives it together with its '\n'. A null text becomes empty.
				if (o instanceof ContentPiece)
					sb.append(((ContentPiece) o).type == TYPE_IMAGE ? "\uFFFC" : ((ContentPiece) o).text != null ? ((ContentPiece) o).text : "");
				else
					sb.append(o);
			}
			return sb.toString();
		}
		return aSource.toString();
	}

	/** Types without an interval background: images and rule lines. */
	public static boolean hasNoIntervalBackground(byte type) {
		return type == TYPE_IMAGE || type == TYPE_RULE;
	}

	/** Title lines, which page texts and intros leave out. */
	public static boolean isSkippableChar(byte type) {
		return type == TYPE_TITLE;
	}

	/** Keeps only the bitmaps the page just drawn used; the rest stay as soft references. */
	public static void onPageDrawn() {
		// The cache is cleared and refilled, so bitmaps not drawn on the last page keep only the
		// soft references in bitmapEntries.
		bitmapCache.clear();
		bitmapCache.putAll(activeBitmaps);
		activeBitmaps.clear();
	}

	/** The image file scaled to width x height (both above 0), or null when it does not decode. */
	public static Bitmap decodeBitmap(String path, float x, float y, float width, float height) {
		Bitmap bmp = decode(path, null);
		// The bitmap is scaled only when the wanted size differs from the decoded one, compared
		// after truncating to whole pixels.
		if (bmp != null && width > 0 && height > 0 && (bmp.getWidth() != (int) width || bmp.getHeight() != (int) height))
			bmp = Bitmap.createScaledBitmap(bmp, (int) width, (int) height, true);
		if (bmp != null) {
			// The soft reference is stored only for paths imageLine has probed, since only
			// imageLine creates entries.
			BitmapCacheEntry entry = (BitmapCacheEntry) bitmapEntries.get(path);
			if (entry != null)
				entry.bitmapRef = new SoftReference(bmp);
		}
		return bmp;
	}

	private static Bitmap decode(String path, BitmapFactory.Options o) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				// With inJustDecodeBounds set, this returns null but fills outWidth and outHeight,
				// which imageLine reads. Any failure to open or decode gives null.
				return BitmapFactory.decodeStream(in, null, o);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Copies url (http or a local file) to dest; false on any failure. */
	public static boolean downloadFile(String url, String dest) {
		try {
			File file = new File(dest);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			// A url starting with "http" (https included) is opened over the network; anything
			// else is opened as a local file path.
			InputStream in = url.startsWith("http") ? new URL(url).openStream() : new FileInputStream(url);
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			// The copy runs in 8 KB chunks until read returns no more bytes.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** An image state above 0 is on the device. */
	public static boolean isCached(byte state) {
		return state > 0;
	}

	// remarks kept on the layout

	/** Adds the remark and marks its lines; returns its id. */
	public long addBookRemark(BookRemark remark) {
		// The remark is appended last, so it is not shown on lines an earlier remark already
		// covers.
		iRemarks.add(remark);
		applyRemarks();
		return remark.id;
	}

	public void insertBookRemarks(BookRemark remark) {
		// The remark is put first, so it wins every line it shares with other remarks.
		iRemarks.add(0, remark);
		applyRemarks();
	}

	public void appendBookRemarks(BookRemark2 remarks) {
		// A null holder or null items adds nothing, but the marks are still reapplied.
		if (remarks != null && remarks.items != null)
			iRemarks.addAll(remarks.items);
		applyRemarks();
	}

	public void setBookRemarks(BookRemark2 remarks) {
		iRemarks.clear();
		appendBookRemarks(remarks);
	}

	public boolean deleteBookRemark(long id) {
		BookRemark r = findRemark(id);
		if (r != null) {
			iRemarks.remove(r);
			applyRemarks();
		}
		return r != null;
	}

	/** Removes every remark of the book; false when it had none. */
	public boolean deleteAllBookRemark(long bookId) {
		boolean found = false;
		for (Iterator it = iRemarks.iterator(); it.hasNext();) {
			if (((BookRemark) it.next()).bookId == bookId) {
				it.remove();
				found = true;
			}
		}
		// Marks are reapplied even when nothing was removed.
		applyRemarks();
		return found;
	}

	public BookRemark findRemark(long id) {
		for (Iterator it = iRemarks.iterator(); it.hasNext();) {
			BookRemark r = (BookRemark) it.next();
			if (r.id == id)
				return r;
		}
		return null;
	}

	public void updateRemark(long id, int color) {
		BookRemark r = findRemark(id);
		if (r != null) {
			r.color = color;
			applyRemarks();
		}
	}

	public void updateRemarkText(long id, String comment) {
		BookRemark r = findRemark(id);
		if (r != null) {
			r.comment = comment;
			applyRemarks();
		}
	}

	/**
	 * A line shows one remark: the first kept that covers it. remarkStart and remarkEnd are the
	 * covered characters (both inclusive) and the tip sits on the remark's last line when it has a
	 * comment.
	 */
	private void applyRemarks() {
		for (Iterator it = lines.iterator(); it.hasNext();) {
			TextLine line = (TextLine) it.next();
			// remarkEnd -1 means the line is free. The second pass uses this to leave lines taken
			// by an earlier remark alone.
			line.remarkId = -1;
			line.remarkStart = 0;
			line.remarkEnd = -1;
			line.remarkTip = false;
		}
		for (Iterator ri = iRemarks.iterator(); ri.hasNext();) {
			BookRemark r = (BookRemark) ri.next();
			TextLine last = null;
			for (Iterator it = lines.iterator(); it.hasNext();) {
				TextLine line = (TextLine) it.next();
				// Empty lines, image lines and lines already taken are skipped.
				if (line.charCount == 0 || line.type == TYPE_IMAGE || line.remarkEnd >= 0)
					continue;
				// endPos is inclusive. Example: a remark from 10 to 14 on a 6-character line
				// starting at 12 gives from 0 and to 2.
				int from = Math.max(r.beginPos, line.startPos) - line.startPos;
				int to = Math.min(r.endPos, line.startPos + line.charCount - 1) - line.startPos;
				if (from > to)
					continue;
				line.remarkId = r.id;
				line.remarkStart = from;
				line.remarkEnd = to;
				// The colour is clamped to the indexes 0 to 4.
				line.remarkColorIndex = Math.max(0, Math.min(4, r.color));
				last = line;
			}
			// The tip goes on the last line the remark covered, which is its final line because
			// lines are walked in order.
			if (last != null)
				last.remarkTip = r.comment != null && r.comment.length() > 0;
		}
	}
}
