/*
 * Calls the page view's drawing, paging, scrolling, auto-read, selection, remark, search, speech
 * and layout methods in a running reader, and checks the pixels they produce. surface swaps the
 * view's holder by reflection for one that draws into a bitmap and counts frames. run advances the
 * main looper 16 ms at a time while drawing the decor view, so animations step as they would on
 * screen. differ, count and inked then compare or measure those bitmaps, and several tests set
 * Prefs fields before the call that should use them.
 */
package com.fenneLin.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.fenneLin.chapter.BookRemark;
import com.fenneLin.chapter.TextLine;
import com.fenneLin.config.Prefs;
import com.fenneLin.views.PageTextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The reading surface's calls on the real view in a running reader. */
public class SurfaceTest extends ReaderTestBase {
	/**
	 * screen receives every frame the view posts, and early holds a copy of the fourth frame,
	 * taken mid-animation.
	 */
	Bitmap screen, early;
	/**
	 * Frames posted since the test last reset this counter.
	 */
	int frames;

	/** Gives the view a screen to draw on (Robolectric's surface has none) and counts its frames. */
	void surface() throws Exception {
		screen = Bitmap.createBitmap(view.iOldWidth, view.iHeight, Bitmap.Config.ARGB_8888);
		// The view keeps its holder in the private field iHolder. Replacing it makes lockCanvas
		// hand out a Canvas backed by screen.
		Field holder = PageTextView.class.getDeclaredField("iHolder");
		holder.setAccessible(true);
		holder.set(view, new ShadowSurfaceView.FakeSurfaceHolder() {
			public Canvas lockCanvas() {
				return new Canvas(screen);
			}

			public void unlockCanvasAndPost(Canvas c) {
				// The fourth frame is copied so a test can compare a mid-animation picture with
				// the settled page.
				if (++frames == 4)
					early = screen.copy(Bitmap.Config.ARGB_8888, false);
			}
		});
	}

	/** The window draws a frame every 16 ms for the time given. */
	void run(int ms) {
		// The decor view is drawn into a throwaway bitmap; only the looper time and the draw calls
		// matter.
		Canvas window = new Canvas(Bitmap.createBitmap(view.iOldWidth, view.iHeight, Bitmap.Config.ARGB_8888));
		// Takes ms / 16 steps, rounded up; for example, 1200 ms gives 75 steps.
		for (int t = 0; t < ms; t += 16) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			reader.getWindow().getDecorView().draw(window);
		}
	}

	static MotionEvent event(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	void touch(int action, float x, float y) {
		view.dispatchTouchEvent(event(action, x, y));
	}

	/** Pixels of the page area (left of the page edge) that differ between a and b. */
	int differ(Bitmap a, Bitmap b) {
		// b is first drawn onto an ARGB_8888 bitmap of a's size, so bitmaps of other configs
		// compare pixel by pixel; only columns below iWidth are counted.
		Bitmap b2 = Bitmap.createBitmap(a.getWidth(), a.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(b2).drawBitmap(b, 0, 0, null);
		int n = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < view.iWidth; x++)
				n += a.getPixel(x, y) != b2.getPixel(x, y) ? 1 : 0;
		return n;
	}

	/** A vertical drag through the reader's touch listener: four moves of dy, one every ms milliseconds. */
	void swipe(float dy, int ms) {
		// All events share the down time t, and their event times step by ms, so the listener sees
		// the speed. At 30 px per 300 ms the swipe is slow, while at 60 px per 10 ms it flings.
		long t = SystemClock.uptimeMillis();
		float y = view.iHeight / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		for (int i = 1; i <= 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * ms, MotionEvent.ACTION_MOVE, 100, y + i * dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 4 * ms, MotionEvent.ACTION_UP, 100, y + 4 * dy, 0));
		idle();
	}

	/** Pixels of the page close to the colour, as a page bitmap stores it. */
	static int count(Bitmap page, int color) {
		// The colour is stored in a one-pixel bitmap of the page's config first, so it is rounded
		// the same way the page's own pixels were.
		Bitmap one = Bitmap.createBitmap(1, 1, page.getConfig());
		one.eraseColor(color);
		int c = one.getPixel(0, 0), n = 0;
		for (int y = 0; y < page.getHeight(); y++)
			for (int x = 0; x < page.getWidth(); x++) {
				int p = page.getPixel(x, y);
				// Sums the red, green and blue differences and ignores alpha; a total under 40
				// counts as close. For example, a pixel off by 10 in each channel scores 30 and
				// counts.
				n += Math.abs((p >> 16 & 255) - (c >> 16 & 255)) + Math.abs((p >> 8 & 255) - (c >> 8 & 255)) + Math.abs((p & 255) - (c & 255)) < 40 ? 1 : 0;
			}
		return n;
	}

	/** Long-presses the second character of the page's first line and drags the end to the fifth. */
	TextLine select() {
		// The line's character positions are relative to the left margin, hence iMarginHorizontal
		// is added; the extra 2 px puts the touch inside the glyph.
		TextLine line = view.GetTopLineInfo();
		float y = line.top + line.height / 2;
		touch(MotionEvent.ACTION_DOWN, view.iMarginHorizontal + line.charX[1] + 2, y);
		// Holding for 700 ms of looper time lets the long press fire before the move.
		run(700);
		touch(MotionEvent.ACTION_MOVE, view.iMarginHorizontal + line.charX[4] + 2, y);
		touch(MotionEvent.ACTION_UP, view.iMarginHorizontal + line.charX[4] + 2, y);
		idle();
		return line;
	}

	@Test
	public void eachPageAnimationDrawsByTouchAndKeysAndCancelledDragsRestore() throws Exception {
		// Large type makes the chapter span enough pages to turn both forward and back.
		Prefs.fontHeight = 48;
		open(1001, 3);
		surface();
		// curl, cover-slide and slide follow the gesture type when paging; fade and vertical are
		// the animation setting in the mode that only taps
		for (int type = 0; type < 5; type++) {
			Prefs.readMode = type < 3 ? 0 : 2;
			Prefs.gestureType = type;
			Prefs.pageAnim = type;
			for (int back = 0; back < 2; back++) {
				String before = page();
				frames = 0;
				// Turning forward by a tap and back by volume up shows each animation in both
				// directions.
				if (back == 0)
					tap(RIGHT);
				else
					reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
				run(1200);
				assertNotEquals(before, page());
				assertTrue(type + ":" + frames, frames > 10);
				// The fourth frame must differ from the final page in more than 2% of the pixels,
				// which shows an animation rather than a jump; for example, a 480 by 800 screen
				// needs more than 7680.
				assertTrue(differ(early, view.getCurrentBitmap()) > screen.getWidth() * screen.getHeight() / 50);
				// After 1200 ms the screen must match the page bitmap, with fewer differing pixels
				// than three per row of height.
				assertTrue(differ(screen, view.getCurrentBitmap()) < screen.getHeight() * 3);
			}
		}
		shot("surface-pages");
		// drags too short to turn leave the page; paging back still finds the previous page
		Prefs.readMode = 0;
		tap(RIGHT);
		String second = page();
		drag(LEFT, LEFT + 0.02f);
		assertEquals(second, page());
		drag(RIGHT, RIGHT - 0.02f);
		assertEquals(second, page());
		reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
		assertTrue(page().startsWith("第一章"));
	}

	@Test
	public void scrollModeScrollsFlingsAndPullsTheNextChapter() throws Exception {
		Prefs.fontHeight = 48;
		open(1001, 3);
		surface();
		Prefs.readMode = 1;
		// Read mode 1 is the scroll mode, and SwitchReadMode applies it to the page on screen.
		view.SwitchReadMode(true);
		// a slow drag up through the reader's touch listener scrolls the text
		TextLine top = view.GetTopLineInfo();
		swipe(-30, 300);
		// The top line object changes once the view has scrolled.
		assertNotSame(top, view.GetTopLineInfo());
		assertTrue(frames >= 3);
		// a quick one flings it
		swipe(-60, 10);
		run(100);
		// A fling from the quick swipe is expected to still be moving after 100 ms.
		assertTrue(view.DoStopFling());
		assertFalse(view.IsBottomMost());
		// A fling at -3000 followed by three seconds of frames carries the text to the chapter's
		// bottom.
		view.DoFling(-3000, event(MotionEvent.ACTION_UP, 100, 200));
		run(3000);
		assertTrue(view.IsBottomMost());
		shot("surface-scroll");
		// pulled past the chapter's end and let go: the next chapter
		swipe(-30, 300);
		awaitPage("第二章 旧邮局");
	}

	@Test
	public void pagingBackFromTheFirstPageShowsTheCover() throws Exception {
		open(1001, 3);
		tap(LEFT);
		assertTrue(view.iBookBegin);
		Bitmap cover = shot("surface-cover");
		// Walks down the middle column until a point no longer counts as a click on the cover.
		// That row is the cover's bottom, expected to lie between a third of the height and 60 px
		// above the bottom.
		int x = view.iWidth / 2, bottom = 0;
		while (view.IsClickInBookCover(x, bottom))
			bottom++;
		assertTrue(bottom > view.iHeight / 3 && bottom < view.iHeight - 60);
		// title, author and the book's info above the intro, the intro below
		assertTrue(inked(cover, bottom - 60, bottom - 20));
		assertTrue(inked(cover, bottom + 20, bottom + 60));
		tap(RIGHT);
		assertFalse(view.iBookBegin);
		assertTrue(page().startsWith("第一章 回到小镇"));
	}

	@Test
	public void batteryAndTimeTickBroadcastsRedrawTheBottomBar() throws Exception {
		open(1001, 3);
		Bitmap before = view.getCurrentBitmap().copy(Bitmap.Config.ARGB_8888, false);
		// A level of 10 on a scale of 50 is 20 percent.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 50));
		idle();
		Bitmap battery = view.getCurrentBitmap().copy(Bitmap.Config.ARGB_8888, false);
		assertTrue(differ(before, battery) > 0);
		// 20 percent matches the broadcast, so the bar is drawn exactly the same.
		view.UpdateBatteryInfo(20); // the level in percent
		assertEquals(0, differ(battery, view.getCurrentBitmap()));
		// Moving the clock by 61 minutes changes the shown time whatever minute it was before.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		assertTrue(differ(battery, view.getCurrentBitmap()) > 0);
	}

	@Test
	public void autoReadOfEachModeAdvancesPausesChangesSpeedAndStops() throws Exception {
		Prefs.fontHeight = 48;
		open(1001, 3);
		surface();
		for (int mode = 0; mode < 2; mode++) {
			Prefs.autoReadType = mode;
			frames = 0;
			view.DoAutoRead();
			run(1500);
			// the wipe and the smooth scroll draw a frame a tick
			assertTrue(mode + ":" + frames, frames > 30);
			view.DoPauseAutoRead();
			int paused = frames;
			run(500);
			// No frame is posted while auto-read is paused.
			assertEquals(paused, frames);
			int speed = view.GetAutoReadSpeed();
			assertTrue(view.SpeedAutoRead(true));
			// Each SpeedAutoRead(true) call raises the speed by 2.
			assertEquals(speed + 2, view.GetAutoReadSpeed());
			view.DoResumeAutoRead();
			run(500);
			assertTrue(frames > paused + 10);
			assertTrue(view.DoStopAutoRead());
			assertFalse(view.IsAutoReading());
			// After stopping, the page no longer shows the chapter heading; in scroll mode, the
			// top line may instead start past position 0.
			assertTrue(page().indexOf("第一章") < 0 || mode == 1 && view.GetTopLineInfo().startPos > 0);
			view.RelayoutAndFocusDraw(0);
		}
		// a page turn every three seconds, the countdown ticking in the bottom bar
		Prefs.autoReadType = 2;
		// Three seconds pass between turns: after 1500 ms the page is unchanged, and 2000 ms later
		// it has turned.
		Prefs.autoReadDelays[2] = 3;
		String first = page();
		view.DoAutoRead();
		run(500);
		// Copied as 565 at 500 ms. A second later, only the countdown band has been redrawn, fewer
		// pixels than 30 rows' worth.
		Bitmap tick = view.getCurrentBitmap().copy(Bitmap.Config.RGB_565, false);
		run(1000);
		assertTrue(differ(screen, tick) > 0 && differ(screen, tick) < view.iWidth * 30);
		assertEquals(first, page());
		run(2000);
		assertNotEquals(first, page());
		// After ten more seconds, auto-read must have stopped by itself and shown its end toast.
		run(10000);
		assertFalse(view.IsAutoReading());
		assertEquals("自动阅读结束", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressSelectsHandlesExtendAndScrollAndATouchElsewhereClears() throws Exception {
		Prefs.fontHeight = 48;
		open(1001, 3);
		TextLine line = select();
		float top = line.top;
		// Characters 1 to 4 of the line, the second through the fifth, are the ones select pressed
		// and dragged over.
		assertEquals(line.text.substring(1, 5), view.GetSelectionText());
		shot("surface-select");
		// the end handle held near the bottom scrolls the page while it stays
		Rect end = new Rect();
		// roundOut grows the float region to whole pixels. Touching 2 px inside its bottom-right
		// corner takes the end handle.
		view.GetSelectRegion().roundOut(end);
		touch(MotionEvent.ACTION_DOWN, end.right - 2, end.bottom - 2);
		touch(MotionEvent.ACTION_MOVE, view.iWidth / 2, view.iHeight - 8);
		// Twenty single looper tasks give the held handle a bounded number of scroll steps before
		// the finger lifts.
		for (int i = 0; i < 20; i++)
			Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
		touch(MotionEvent.ACTION_UP, view.iWidth / 2, view.iHeight - 8);
		idle();
		assertNotSame(line, view.GetTopLineInfo());
		// the start line has left the page: no start cursor, the region begins at the text top
		assertEquals(top, view.GetSelectRegion().top, 0.5f);
		String text = view.GetSelectionText();
		// The selection now runs from the old line's second character, past its end, onto later
		// lines.
		assertTrue(text, text.startsWith(line.text.substring(1)) && text.length() > line.text.length());
		touch(MotionEvent.ACTION_DOWN, view.iWidth / 2, view.iHeight / 2);
		touch(MotionEvent.ACTION_UP, view.iWidth / 2, view.iHeight / 2);
		idle();
		assertEquals("", view.GetSelectionText());
	}

	@Test
	public void remarksDrawInTheirColourWithATipAndAnswerTaps() throws Exception {
		open(1001, 3);
		select();
		BookRemark remark = new BookRemark();
		remark.id = 7;
		// The remark spans the range that was just selected.
		remark.beginPos = view.GetSelectTextBeginPos();
		remark.endPos = view.GetSelectTextEndPos();
		remark.color = 2;
		assertEquals(7, view.AddBookRemark(remark));
		tap(0.5f); // ends the selection: the page is drawn again
		int green = reader.getResources().getColor(com.fenneLin.R.color.bookremarkc2);
		int blue = reader.getResources().getColor(com.fenneLin.R.color.bookremarkc3);
		// More than 40 pixels near green show colour 2 is drawn. After the switch to colour 3,
		// green must fall below 10 and blue must rise.
		assertTrue(count(view.getCurrentBitmap(), green) > 40);
		view.UpdateBookRemark(7, 3);
		// Giving the remark text adds the tip that a tap can open.
		view.UpdateBookRemark(7, "记一笔");
		view.DrawAndInvalidateNoAnim();
		Bitmap page = shot("surface-remark");
		assertTrue(count(page, blue) > 40 && count(page, green) < 10);
		// a tap on the tip or on the stroke shows the comment and leaves the page
		int[] xy = new int[2];
		Rect region = view.GetRemarkRegion(7, xy);
		String text = page();
		// This point just past the region's bottom-right corner is where the tap hits the tip.
		tap(region.right + 2, region.bottom + 4);
		assertEquals("记一笔", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		tap(region.left + 4, region.centerY());
		assertEquals("记一笔", ShadowToast.getTextOfLatestToast());
		// Neither tap turned the page.
		assertEquals(text, page());
		assertTrue(view.DeleteBookRemark(7));
		view.DrawAndInvalidateNoAnim();
		assertTrue(count(view.getCurrentBitmap(), blue) < 10);
		// After deletion, the region lookup returns an empty rect.
		assertTrue(view.GetRemarkRegion(7, xy).isEmpty());
	}

	@Test
	public void searchHitsAndSpokenLinesAreMarked() throws Exception {
		Prefs.fontHeight = 48;
		open(1001, 3);
		int hit = view.GetText().indexOf("河水");
		// Scrolls to the two-character hit and highlights it, which colours more than 100 pixels.
		assertTrue(view.ScrollToInnerPositionForSearch(hit, 2, true));
		assertTrue(page().contains("河水"));
		int selected = count(view.getCurrentBitmap(), 0xFF006AB4);
		assertTrue(selected > 100);
		view.HighlightTextSelectForSearch(view.GetText().indexOf("浑浊"), 4);
		// A second, four-character highlight must add to the pixel count.
		assertTrue(count(view.getCurrentBitmap(), 0xFF006AB4) > selected);
		// speech walks the page line by line, marking the line spoken
		int[] n = {0};
		// n is the line counter that GetNextLineText advances; after the first call it holds 1.
		String first = view.GetNextLineText(n);
		assertTrue(page().startsWith(first) && n[0] == 1);
		view.HighlightSpeakingText(0, first.length());
		shot("surface-speech");
		assertTrue(count(view.getCurrentBitmap(), 0xFF006AB4) > 100);
		// Reads lines until null, leaving the page's line count in n[0].
		while (view.GetNextLineText(n) != null)
			;
		// pageLines restarts from 0 and joins that many lines, which must equal the page text
		// without its newlines.
		assertEquals(page().replace("\n", ""), pageLines(n[0]));
	}

	private String pageLines(int count) {
		StringBuilder sb = new StringBuilder();
		int[] n = {0};
		for (int i = 0; i < count; i++)
			sb.append(view.GetNextLineText(n));
		return sb.toString();
	}

	@Test
	public void appearanceAndInfoBarsChangeThePage() throws Exception {
		open(1001, 3);
		Bitmap before = view.getCurrentBitmap().copy(Bitmap.Config.RGB_565, false);
		view.SetBackgroundColor(0xFF203040);
		view.SetTextColor(0xFFF0E060, 0xFFFFFFFF);
		view.SetUnderlineType(2);
		view.SetFontShadow(true, 0xFF000000);
		view.SetLineSpace(20);
		view.SetParaSpace(2f, true);
		view.SetTopMargin(20, true);
		view.SetTextSize(26);
		view.SetTypeface(null, true);
		view.SwitchPageEdge(true);
		view.SetReadInfoTextSize(16, true);
		view.UpdateBatteryInfo(50);
		view.RelayoutAndFocusDraw(0);
		Bitmap page = shot("surface-appearance");
		assertEquals(view.iOldWidth, view.iWidth); // no page edge
		// The new background must cover more than half the page.
		assertTrue(count(page, 0xFF203040) > page.getWidth() * page.getHeight() / 2);
		assertTrue(count(page, 0xFFF0E060) > 100);
		assertTrue(inked(page, 0, view.iMarginTop + 20) && inked(page, page.getHeight() - 20, page.getHeight()));
		// without the bars the text moves up and the bottom is empty
		Prefs.topReadInfo = false;
		Prefs.bottomReadInfo = false;
		view.SwitchTopReadInfo();
		view.SwitchBottomReadInfo();
		page = view.getCurrentBitmap();
		assertFalse(inked(page, page.getHeight() - 20, page.getHeight()));
		// With the top bar gone, the first line starts above the old margin plus 20.
		assertTrue(view.GetTopLineInfo().top < view.iMarginTop + 20);
		Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		image.eraseColor(0xFF40A040);
		view.SetBackgroundImage(image);
		view.SwitchFullScreen(true);
		// Full screen gives the page the view's whole height.
		assertEquals(view.getHeight(), view.iHeight);
		assertTrue(count(view.getCurrentBitmap(), 0xFF40A040) > page.getWidth() * page.getHeight() / 2);
		assertTrue(differ(before, view.getCurrentBitmap()) > 0);
	}

	@Test
	public void positionCallsKeepThePageThroughATextSizeChange() throws Exception {
		Prefs.fontHeight = 48;
		open(1001, 3);
		tap(RIGHT);
		run(1000);
		// The percentage always shows two decimals, for example 4.35%.
		assertTrue(view.CurrentPercent().matches("\\d+\\.\\d\\d%"));
		Bitmap before = view.getCurrentBitmap().copy(Bitmap.Config.RGB_565, false);
		view.UpdatePercent(12.345);
		assertEquals("12.35%", view.CurrentPercent());
		assertTrue(differ(before, view.getCurrentBitmap()) > 0);
		assertTrue(page().replace("\n", "").startsWith(view.GetCurrentBookmarkText().replace("\n", "")));
		// The layout key matches until the text size changes below.
		long key = view.GetLayoutParam();
		assertTrue(view.CompareLayoutParam(key));
		// pos and the four characters from it mark where the page began.
		int pos = view.GetPageBeginPos();
		String text = view.GetText().substring(pos, pos + 4);
		Prefs.fontHeight = 30;
		view.SetTextSize(30);
		// Lays out again at the old start, so the new page must still contain those characters and
		// begin at or before pos.
		view.RelayoutAndReLocate(pos);
		view.DrawAndInvalidateNoAnim();
		assertTrue(page().contains(text) && view.GetPageBeginPos() <= pos);
		assertFalse(view.CompareLayoutParam(key));
	}
}
