/*
 * Tests AlignedTextView by measuring it at exactly 200 px wide with 20 px text and no padding. It
 * then calls onDraw on a Canvas subclass that records each drawPosText call instead of painting
 * it. lines therefore holds one string per drawn line, and positions holds that line's x/y pairs.
 * The assertions compare those pairs and the measured height with a plain Paint at the same text
 * size.
 */
package com.fenneLin.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View.MeasureSpec;

import com.fenneLin.views.AlignedTextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlignedTextViewTest {
	/**
	 * Filled by draw and read by the test that called it; each test instance starts with both
	 * lists empty.
	 */
	final List<String> lines = new ArrayList<String>();
	final List<float[]> positions = new ArrayList<float[]>();

	/** Lays the text out at 200 px and records the lines onDraw draws. */
	AlignedTextView draw(String text, int maxLines) {
		AlignedTextView v = new AlignedTextView(RuntimeEnvironment.getApplication());
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
		v.setPadding(0, 0, 0, 0);
		if (maxLines > 0)
			v.setMaxLines(maxLines);
		v.setText(text);
		v.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Capturing works only if onDraw hands each line to drawPosText.
		v.onDraw(new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawPosText(String t, float[] pos, Paint paint) {
				lines.add(t);
				positions.add(pos);
			}
		});
		return v;
	}

	@Test
	public void fullLinesAreJustifiedToTheRightEdgeAndTheLastLineIsNot() {
		// 20 px CJK glyphs: 10 fit a 200 px line exactly; the mixed line leaves a gap that is spread
		draw("国国国国国国国国国a国国国国国国国国国国国国国", 0);
		// The 23 characters wrap into three lines.
		assertEquals(3, lines.size());
		float[] first = positions.get(0);
		int n = lines.get(0).length();
		Paint p = new Paint();
		p.setTextSize(20);
		// Even entries of pos are x values, so the last glyph's x plus its own width is where the
		// first line ends; justification should put that at 200 px.
		float end = first[2 * (n - 1)] + p.measureText(lines.get(0), n - 1, n);
		assertEquals(200f, end, 1.5f);
		float[] last = positions.get(lines.size() - 1);
		// The last line is left unstretched: it starts at 0 and its second glyph sits one natural
		// 20 px width later.
		assertEquals(0f, last[0], 0.01f);
		assertEquals(20f, last[2] - last[0], 0.01f);
	}

	@Test
	public void maxLinesEndInAnEllipsisAndSetTheHeight() {
		// Thirty glyphs would need three lines at 10 per line, but maxLines cuts them to two.
		AlignedTextView v = draw("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十", 2);
		assertEquals(2, lines.size());
		assertTrue(lines.get(1).endsWith("…"));
		Paint p = new Paint();
		p.setTextSize(20);
		// The height uses int-cut descent and ascent, plus one 6 dp line gap between the two
		// lines, rounded to pixels.
		int textHeight = (int) Math.ceil((int) p.descent() - (int) p.ascent());
		int lineSpace = (int) (6 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density + 0.5f);
		assertEquals(2 * textHeight + lineSpace, v.getMeasuredHeight());
	}

	@Test
	public void aNewTextSizeBreaksTheLinesAgainWithItsWidths() {
		// 15 CJK glyphs: 2 lines at 20 px, 3 lines of 5 at 40 px
		AlignedTextView v = draw("国国国国国国国国国国国国国国国", 0);
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
		// Measuring again at 40 px has to break the lines anew: 15 glyphs at 5 per line give 3
		// lines and 2 gaps.
		v.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		Paint p = new Paint();
		p.setTextSize(40);
		int textHeight = (int) Math.ceil((int) p.descent() - (int) p.ascent());
		int lineSpace = (int) (6 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density + 0.5f);
		assertEquals(3 * textHeight + 2 * lineSpace, v.getMeasuredHeight());
	}

	@Test
	public void aViewWithoutATextSizeMeasuresAtTheDefaultSize() {
		AlignedTextView v = new AlignedTextView(RuntimeEnvironment.getApplication());
		v.setText("国a");
		v.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Without setTextSize, a two-character text still measures taller than 16 px.
		assertTrue(v.getMeasuredHeight() > 16);
	}

	@Test
	public void accentedLettersTakeTheirOwnWidths() {
		draw("éa", 0);
		Paint p = new Paint();
		p.setTextSize(20);
		// The gap between the first two x values must equal the accented letter's own measured
		// width.
		assertEquals(p.measureText("é"), positions.get(0)[2] - positions.get(0)[0], 0.01f);
	}

	@Test
	public void headCharsDrawOnAnEmptyFirstLine() {
		// the text starts with a newline, so the first line is empty
		AlignedTextView v = draw("\n国国国", 0);
		// This test has no assertion: it passes if onDraw, on a real Canvas, does not throw when
		// the big-character settings meet an empty first line.
		v.setBigCharCountAndSize(3, 4);
		v.onDraw(new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888)));
	}
}
