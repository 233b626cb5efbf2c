/*
 * Checks how TextLayout turns text, titles, images and remarks into TextLine objects for a 300 by
 * 600 px area. Robolectric's native graphics mode is on, so glyph widths come from real font
 * measurement. Each test lays text out through setParaInfos, or through the append, insert and
 * remove calls, and then reads positions, offsets, types, heights and remark ranges back from
 * layout.lines. JUnit builds a new instance for each test, so every test starts with an empty
 * layout.
 */
package com.fenneLin.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.fenneLin.chapter.BookRemark;
import com.fenneLin.chapter.ContentPiece;
import com.fenneLin.chapter.TextLayout;
import com.fenneLin.chapter.TextLine;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The layout rules: line breaks, paragraph ends, titles, images, sections and remarks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLayoutTest {
	private static final int W = 300;
	private final TextLayout layout = new TextLayout(W, 600);

	/**
	 * Casts each entry of layout.lines to TextLine, so it assumes the entry at i is one.
	 */
	private TextLine line(int i) {
		return (TextLine) layout.lines.get(i);
	}

	private static String repeat(String s, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(s);
		return sb.toString();
	}

	@Test
	public void paragraphsBreakAtTheWidthJustifiedAndIndented() {
		// Eight copies of a ten-character run give 80 full-width characters, far more than one 300
		// px line holds, so the paragraph has to wrap several times.
		String p1 = repeat("春眠不觉晓处处闻啼鸟", 8);
		String p2 = "  夜来风雨声";
		layout.setParaInfos(p1 + "\n" + p2, 0, "");
		int n = layout.lines.size();
		assertTrue(n > 3);
		// The first line of each paragraph is expected to start two full-width character widths
		// in.
		float indent = 2 * layout.getCharWidth('国', (byte) 0);
		int pos = 0;
		for (int i = 0; i < n; i++) {
			TextLine l = line(i);
			boolean first = i == 0 || line(i - 1).paraEnd;
			// The right edge is the x just after the last non-trailing character, so trailing
			// blanks do not count when the line is judged as justified.
			float right = l.charX[l.charCount - l.trailingCount];
			assertEquals(first ? indent : 0, l.charX[0], 0.01f);
			if (l.paraEnd)
				assertTrue(right <= W);
			else
				assertEquals(W, right, 0.5f); // justified to the full width
			if (!first)
				assertEquals(pos, l.startPos); // a paragraph's lines follow each other
			// Keeps the offset just past this line, so the next line of the same paragraph can be
			// checked to begin exactly there.
			pos = l.startPos + l.charCount;
		}
		// the blank start of a paragraph is left out of its line, the positions still count it
		TextLine last = line(n - 1);
		assertTrue(last.paraEnd);
		assertEquals("夜来风雨声", last.text);
		// Offset of the second paragraph: 80 characters, plus 1 for the newline, plus 2 for the
		// skipped leading blanks, gives 83.
		assertEquals(p1.length() + 3, last.startPos);
	}

	@Test
	public void closingMarksHangAndLatinWordsStayWhole() {
		float cw = layout.getCharWidth('国', (byte) 0);
		int fit = (int) ((W - 2 * cw) / cw);
		String text = repeat("国", fit) + "。" + repeat("国", 20) + "\n" + repeat("reading surface ", 12);
		layout.setParaInfos(text, 0, "");
		assertTrue(line(0).text.endsWith("。"));
		for (int i = 1; i < layout.lines.size(); i++) {
			TextLine prev = line(i - 1);
			TextLine l = line(i);
			assertTrue("，。、；：？！".indexOf(l.text.charAt(0)) < 0);
			// a break between two latin letters would split a word
			if (!prev.paraEnd && l.text.charAt(0) < 128 && Character.isLetter(l.text.charAt(0)))
				assertTrue(prev.text.endsWith(" "));
		}
		// The test expects the second-last line to be a wrapped latin line whose last character is
		// a blank counted as trailing.
		TextLine latin = line(layout.lines.size() - 2);
		assertEquals(' ', latin.text.charAt(latin.charCount - 1));
		assertEquals(1, latin.trailingCount);
	}

	@Test
	public void titleLinesThenRuleThenBody() {
		layout.setParaInfos("正文第一段", 100, "第一章 回到小镇");
		TextLine title = line(0);
		TextLine rule = line(1);
		assertTrue(title.isTitle() && title.isChapterStart() && title.paraEnd);
		assertEquals(100, title.startPos);
		assertTrue(TextLayout.isSkippableChar(title.type));
		assertEquals(Arrays.asList(title), layout.titleLines);
		// The line after the title has type 39. Its width is the title's drawn width, cut to an
		// int.
		assertEquals(39, rule.type);
		assertEquals((int) title.charX[title.charCount], rule.width);
		assertTrue(TextLayout.hasNoIntervalBackground(rule.type));
		// The body starts after the title's 8 characters and one separator (100 + 8 + 1 = 109),
		// and toPlainText below shows that separator as a newline.
		assertEquals(100 + "第一章 回到小镇".length() + 1, line(2).startPos);
		assertEquals(0, line(2).type);
		assertTrue(title.height > line(2).height); // titles are larger
		assertEquals("第一章 回到小镇\n正文第一段", TextLayout.toPlainText(layout.sourceText));
	}

	@Test
	public void imagesScaleToTheAreaOrKeepAPlaceholder() throws Exception {
		// The small image fits inside 300 px; the wide one is twice the layout width.
		File small = image(100, 50);
		File wide = image(600, 300);
		// Each image piece has type 10 and stores its file path in field 10. The third path names
		// no file.
		ContentPiece a = new ContentPiece(null, (byte) 10, true);
		a.setField((byte) 10, small.getPath());
		ContentPiece b = new ContentPiece(null, (byte) 10, true);
		b.setField((byte) 10, wide.getPath());
		ContentPiece c = new ContentPiece(null, (byte) 10, true);
		c.setField((byte) 10, "/nowhere.png");
		List paras = Arrays.asList(new ContentPiece("前文", (byte) 0, true), a, b, c);
		layout.setParaInfos(paras, 0, "");
		assertEquals(10, line(1).type);
		// 100x50 keeps its 50 px height, 600x300 is scaled to 300 px wide and so 150 px high, and
		// the missing file gets a three-line placeholder.
		assertEquals(50, line(1).height);
		assertEquals(150, line(2).height);
		assertEquals(layout.lineHeight * 3, line(3).height);
		// "前文" is 2 characters plus the separator, so the first image starts at offset 3.
		assertEquals(3, line(1).startPos);
		Bitmap bmp = line(2).loadBitmap();
		assertNotNull(bmp);
		// The bitmap loads at its full 600 px, so the scaling shows only in the line height.
		assertEquals(600, bmp.getWidth());
		assertEquals("前文\n\uFFFC\n\uFFFC\n\uFFFC", TextLayout.toPlainText(layout.sourceText));
	}

	private static File image(int w, int h) throws Exception {
		File f = File.createTempFile("img", ".png", RuntimeEnvironment.getApplication().getCacheDir());
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	@Test
	public void sectionsAppendInsertAndRemoveAtBothEnds() {
		// The returned end offset is 1000 + 3 title characters + 1 separator + 5 body characters =
		// 1009.
		assertEquals(1009L, layout.setParaInfos("第二章正文", 1000, "第二章"));
		layout.appendParaInfos("第三章正文", 2000, "第三章");
		layout.appendParaInfos("附录", 3000, "");
		// Inserting puts this section before the others. There are three titled sections of three
		// lines each (title, rule, body), plus one untitled single line, giving 10.
		layout.insertParaInfos("第一章正文", 0, "第一章");
		assertEquals(10, layout.lines.size());
		assertEquals(0, line(0).startPos);
		assertTrue(line(2).isChapterBreak()); // a titled section follows
		assertEquals(1000, line(3).startPos);
		assertTrue(line(5).isChapterBreak());
		// The third section's body starts at 2000 + 3 + 1.
		assertEquals(2004, line(8).startPos);
		assertTrue(line(8).isPageTail()); // an untitled section follows
		assertFalse(line(9).isPageTail() || line(9).isChapterBreak());
		layout.removeHeadSection(1);
		assertEquals(1000, line(0).startPos);
		layout.removeTailSection(1);
		// Dropping the untitled tail leaves two titled sections, 2 × 3 = 6 lines.
		assertEquals(6, layout.lines.size());
		assertFalse(line(5).isChapterBreak()); // the last section ends nothing
		layout.appendParaInfos("无题", 4000, "");
		assertTrue(line(5).isPageTail());
		// a new width lays every section out again
		int before = layout.lines.size();
		layout.setViewSize(40, 600);
		assertTrue(layout.lines.size() > before);
	}

	@Test
	public void remarksMarkTheLinesTheyCover() {
		layout.setParaInfos(repeat("床前明月光疑是地上霜", 10), 0, "");
		TextLine l0 = line(0);
		TextLine l1 = line(1);
		BookRemark r = new BookRemark();
		r.id = 7;
		r.beginPos = l0.charCount - 2;
		r.endPos = l0.charCount + 1;
		r.color = 3;
		r.comment = "好句";
		assertEquals(7, layout.addBookRemark(r));
		assertTrue(l0.hasRemark() && l1.hasRemark());
		assertEquals(l0.charCount - 2, l0.remarkStart);
		assertEquals(l0.charCount - 1, l0.remarkEnd);
		assertEquals(0, l1.remarkStart);
		assertEquals(1, l1.remarkEnd);
		assertEquals(3, l1.remarkColorIndex);
		// Only the last line a remark touches carries its tip.
		assertFalse(l0.hasRemarkTip());
		assertTrue(l1.hasRemarkTip());
		assertFalse(line(2).hasRemark());
		// The new color index reaches every line the remark covers.
		layout.updateRemark(7, 1);
		assertEquals(1, l0.remarkColorIndex);
		assertTrue(layout.deleteBookRemark(7));
		assertFalse(l0.hasRemark() || l1.hasRemark());
		// A second delete finds no remark with that id and returns false.
		assertFalse(layout.deleteBookRemark(7));
	}
}
