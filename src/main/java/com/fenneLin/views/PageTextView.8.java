package com.fenneLin.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Scroller;
import com.fenneLin.config.Prefs;
import com.fenneLin.chapter.BookRemark;
import com.fenneLin.chapter.TextLayout;
import com.fenneLin.chapter.TextLine;
import com.fenneLin.chapter.PageInfo;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PageTextView extends SurfaceView implements SurfaceHolder.Callback {
	public int iWidth;
	public int iHeight;
	public int iMarginHorizontal = 12;
	public int iMarginTop = 6;
	public int iMarginBottom = 10;
	private int iLineSpace;

	Bitmap iPageBitmap[];
	int iActivePageIndex = 0;
	int iOldActivePageIndex = 0;
	int iAnimReason; // 动画触发原因 0无动画 2翻页
	boolean iDragFromRight;
	boolean iHasNextPage;

	private PageInfo iCurrPageInfo = new PageInfo();
	private TextLayout iTextLayout;
	private int iVisibleEndLineIndex = -1;

	public boolean iPageEof;
	public boolean iBookBegin;
	public boolean iBookBeginOld;
	public boolean iPageBegin;

	Scroller iScroller;
	boolean iFirstMoveEvent;
	PointF mTouch = new PointF();

	private int iParaSpace;

	boolean iScrollPage = false;
	float iStartPos;
	float iScrollDYOffset;
	private SurfaceHolder iHolder;
	private int iSelectStart = -1;
	private int iSelectStartLine = -1;
	private int iSelectEnd = -1;
	private int iSelectEndLine = -1;
	private RectF iSelectRegion = null;
	private String iChapterNameOrg = "";

	TrueBookAnim iTrueBookAnim;

	private Handler sSelectHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Clears any selection, then looks up the word at the event's point. Message 7 is
				// sent and the view redrawn only when a word is found.
				if (msg.obj != null) {
					try {
						MotionEvent event = (MotionEvent) msg.obj;
						iSelectStartLine = iSelectEndLine = -1;
						iSelectStart = iSelectEnd = -1;
						iSelectRegion = null;
						String word = GetWordByXY(event.getX(), event.getY());
						if (word != null) {
							Message msg1 = Message
									.obtain(readactivityHandler, 7);
							msg1.obj = word;
							readactivityHandler.sendMessage(msg1);

							DrawAndInvalidateNoAnim();
						}

					} catch (Exception e) {
					}
				}
				break;
			}
		}
	};

	/**
	 * Returns true only if a fling was still running.
	 */
	public boolean DoStopFling() {
		boolean flag = false;
		if (!iScroller.isFinished()) {
			iScroller.abortAnimation();
			flag = true;
		}
		return flag;
	}

	public void DoStopScroll(MotionEvent event) {
		// On the cover, a vertical move of more than twice the touch slop animates. A shorter move
		// stays on the cover when dy is negative; otherwise the cover state is cleared, and the
		// active bitmap is shown without animation.
		if (iBookBegin) {
			if (iFirstMoveEvent) {
				float dy = event.getY() - mTouch.y;
				if (Math.abs(dy) > 2 * Prefs.touchSlop) {
					if (dy > 0) {
						iScrollPage = false;

						iAnimReason = 3;
						iDragFromRight = false;
						iScroller.startScroll(0, (int) event.getY(), 0,
								(int) (iHeight - dy), Prefs.pageAnimDuration);
						invalidate();
					} else {
						iBookBegin = iPageBegin = iPageEof = false;

						iScrollPage = false;

						iAnimReason = 3;
						iDragFromRight = true;
						iScroller.startScroll(0, (int) event.getY(), 0,
								(int) -(iHeight + dy), Prefs.pageAnimDuration);
						invalidate();
					}
				} else {
					iBookBegin = dy < 0 ? true : false;
					if (!iBookBegin) {
						iPageBegin = iPageEof = false;
					}

					FlipNoAnim();
				}
			}
		} else if ((iPageEof || iPageBegin)) {
			RestoreOldPageAnimForLoadmore(Math.abs(mTouch.y - event.getY()) > Prefs.touchSlop + 10);
		}
	}

	public boolean DoTouchEvent(MotionEvent event) {
		boolean flag = true;

		if (Prefs.readMode == 2) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				iFirstMoveEvent = false;
				flag = DoTouchEventGesture(event);
				break;
			case MotionEvent.ACTION_MOVE:
				iFirstMoveEvent = true;
				break;
			// After a drag, ACTION_UP is swallowed. After a plain tap it falls through to default,
			// so the gesture handler sees it as a tap.
			case MotionEvent.ACTION_UP:
				// 拖动过则不再按点击处理
				if (iFirstMoveEvent)
					break;
			default:
				flag = DoTouchEventGesture(event);
			}
		} else if (Prefs.pageAnimStyle == 1) {
			flag = iTrueBookAnim.DoTouchEvent(event);
		} else {
			flag = DoTouchEventGesture(event);
		}

		return flag;
	}

	public boolean DoTouchEventGesture(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			iFirstMoveEvent = false;
			iScroller.abortAnimation();
			mTouch.x = event.getX();
			mTouch.y = event.getY();
			// A touch during a page-turn animation jumps straight to the finished page.
			if (iAnimReason == 2) {
				DrawAndInvalidateNoAnim();
				iAnimReason = 0;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Direction is fixed on the first move, from x against the down point, and the
			// adjacent page is prepared only once per drag.
			if (!iFirstMoveEvent) {
				iHasNextPage = true;
				iFirstMoveEvent = true;
				iBookBeginOld = iBookBegin;
				iDragFromRight = event.getX() < mTouch.x;

				if (iDragFromRight) {
					PrepareNextPage(false);
				} else {
					iHasNextPage = PreparePrevPage();
				}

			}

			if (iHasNextPage) {
				DoGesturePageAnim((int) event.getX(), (int) event.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!iFirstMoveEvent) {
				// Tap zones. Mode 1 splits left and right halves, mode 2 splits top and bottom.
				// Mode 3 turns forward from the bottom third away from the left fifth, and back
				// from the top third away from the right fifth. Mode 4 mirrors mode 3, and mode 5
				// always turns forward.
				if (Prefs.tapZoneMode == 1) {
					if (mTouch.x > (iWidth / 2))
						PageDown(true);
					else
						PageUp(true);
				} else if (Prefs.tapZoneMode == 2) {
					if (mTouch.y > (iHeight / 2))
						PageDown(true);
					else
						PageUp(true);
				} else if (Prefs.tapZoneMode == 3) {
					if (mTouch.y > (iHeight * 2 / 3) && mTouch.x > (iWidth / 5))
						PageDown(true);
					else {
						if (mTouch.y < (iHeight / 3)
								&& mTouch.x < (iWidth * 4 / 5))
							PageUp(true);
					}
				} else if (Prefs.tapZoneMode == 4) {
					if (mTouch.y > (iHeight * 2 / 3)
							&& mTouch.x < (iWidth * 4 / 5))
						PageDown(true);
					else {
						if (mTouch.y < (iHeight / 3) && mTouch.x > (iWidth / 5))
							PageUp(true);
					}
				} else if (Prefs.tapZoneMode == 5) {
					PageDown(true);
				}
			} else if (iHasNextPage) {
				iFirstMoveEvent = false;
				if (iDragFromRight) {
					// At a page end, or at a page beginning when not on the cover, releasing
					// always restores the old page. The flag reports whether the move exceeded
					// touchSlop + 10.
					if (iPageEof) {
						RestoreOldPageAnimForLoadmore(Math.abs(mTouch.x
								- event.getX()) > Prefs.touchSlop + 10);
					} else if (mTouch.x - event.getX() > (iWidth / 10)) {
						iScrollPage = false;
						iScrollDYOffset = 0;
						iStartPos = 0;
						iAnimReason = 2;
						if (Prefs.pageAnimStyle == 0) {
							iScroller.startScroll(
									(int) event.getX(),
									0,
									(int) -(iWidth + (event.getX() - mTouch.x) + 12.0F),
									0,
									Prefs.pageAnimDuration);
						} else {
							iScroller.startScroll(
									(int) event.getX(),
									0,
									(int) -(iWidth + (event.getX() - mTouch.x)), 0,
									Prefs.pageAnimDuration);
						}
						invalidate();
					} else if (iBookBeginOld) {
						RestoreToBookBegin(true);
					} else
						RestoreOldPageAnim(!iDragFromRight);
				} else if (iPageBegin && !iBookBegin) {
					RestoreOldPageAnimForLoadmore(Math.abs(mTouch.x
							- event.getX()) > Prefs.touchSlop + 10);
				} else if (event.getX() - mTouch.x > (iWidth / 10)) {
					iScrollPage = false;
					iScrollDYOffset = 0;
					iStartPos = 0;
					iAnimReason = 2;
					iScroller.startScroll(
							(int) event.getX(),
							0,
							(int) (iWidth - (event.getX() - mTouch.x) + 1.0F), 0,
							Prefs.pageAnimDuration);
					invalidate();
				} else if (iBookBegin) {
					RestoreToBookBegin(false);
				} else
					RestoreOldPageAnim(!iDragFromRight);

			}
			break;
		}
		return true;
	}

	public void DrawAndInvalidate() {
		DoDrawInBackground();

		FlipAnim();
	}

	public void DrawAndInvalidateNoAnim() {
		iOldActivePageIndex = iActivePageIndex;
		// The text page is drawn into one bitmap, then the index toggles between 0 and 1 so the
		// cover is drawn into the other bitmap and shown.
		if (iBookBegin) {
			iScrollPage = true;
			DoDrawInBackground();
			iActivePageIndex = ++iActivePageIndex % 2;
			DoDrawCustomCoverBackground(-1);
			FlipNoAnim();
		} else
			DrawAndInvalidate();
	}

	public void DrawEmptyView() {
		iTextLayout.lines.clear();
		DrawAndInvalidateNoAnim();
	}

	public void EnableDrawCoverFlag() {
		iBookBegin = true;
	}

	public void EndMarkPoint() {
		// Drops a queued word lookup before it runs.
		sSelectHandler.removeMessages(1);
	}

	public void FlipNoAnim() {
		// lockCanvas returns null while the surface is unavailable; the frame is then skipped.
		Canvas cv = iHolder.lockCanvas();
		if (cv != null) {
			cv.drawBitmap(iPageBitmap[iActivePageIndex], 0, 0,
					null);
			iHolder.unlockCanvasAndPost(cv);
		}
	}

	public int GetAutoReadSpeed() {
		if (Prefs.autoReadLevel == 2)
			return Prefs.columnWidths[Prefs.autoReadLevel];
		return 120 - Prefs.columnWidths[Prefs.autoReadLevel];
	}

	public BookRemark GetBookRemark(long id) {
		return iTextLayout.findRemark(id);
	}

	/**
	 * iVisibleEndLineIndex is exclusive; the index is clamped to the last line. Returns null when
	 * there are no lines or the end index is 0 or less.
	 */
	public TextLine GetBottomLineInfo() {
		TextLine line = null;
		if (iTextLayout.lines.size() > 0) {
			if (iVisibleEndLineIndex > 0) {
				int index = iVisibleEndLineIndex - 1;
				int count = iTextLayout.lines.size();
				if (index >= count)
					index = count - 1;
				line = (TextLine) iTextLayout.lines.get(index);
			}
		}
		return line;
	}

	public String GetCurrentBookmarkText() {
		StringBuilder text = new StringBuilder();
		// Takes at most six lines from the page start, capped at the last visible line.
		int max = iCurrPageInfo.startLine + 5;
		if (max > iVisibleEndLineIndex - 1)
			max = iVisibleEndLineIndex - 1;
		for (int i = iCurrPageInfo.startLine; i <= max; i++) {
			TextLine line = (TextLine) iTextLayout.lines.get(i);
			text.append(line.text);
			if (line.endsParagraph) {
				text.append('\n');
			}
		}

		return text.toString();
	}

	public String GetCurrentCharpterName() {
		return this.iChapterNameOrg;
	}

	public Map GetCurrentContentForIBE(int sectionCount[]) {
		String name = "";
		int index = iCurrPageInfo.startLine - 1;
		while (index >= 0
				&& !((TextLine) iTextLayout.lines.get(index)).isTitleLine())
			index--;
		int count = iTextLayout.lines.size();
		if (index < count) {
			for (int i = index + 1; i < count; i++) {
				TextLine line = (TextLine) iTextLayout.lines.get(i);
				if (!TextLayout.isSkippableChar(line.charCode)) {
					break;
				}
				name += line.text;
			}
		}

		Map item = new HashMap();
		item.put("name", name);
		return item;
	}

	public Map GetCurrentContentForTxt() {
		String name = "";
		int index = iCurrPageInfo.startLine - 1;
		while (index >= 0
				&& !((TextLine) iTextLayout.lines.get(index)).isTitleLine())
			index--;
		if (index >= 0) {
			int count = iTextLayout.lines.size();
			for (int i = index + 1; i < count; i++) {
				TextLine line = (TextLine) iTextLayout.lines.get(i);
				if (!TextLayout.isSkippableChar(line.charCode)) {
					break;
				}
				name += line.text;
			}
			Map item = new HashMap();
			item.put("name", name);
			return item;
		}
		return null;
	}

	public String GetCurrentPageText() {
		StringBuilder text = new StringBuilder();
		for (int i = iCurrPageInfo.startLine; i < iVisibleEndLineIndex; i++) {
			TextLine line = (TextLine) iTextLayout.lines.get(i);
			// Lines whose char code is ' or \n carry no page text and are skipped.
			if (line.charCode == '\'' || line.charCode == '\n')
				continue;
			text.append(line.text);
			if (line.endsParagraph) {
				text.append('\n');
			}
		}
		return text.toString();
	}

	public String GetCurrentPageTextForIntro() {
		StringBuilder text = new StringBuilder();
		text.append("简介：\n");
		for (int i = iCurrPageInfo.startLine; i < iVisibleEndLineIndex; i++) {
			TextLine line = (TextLine) iTextLayout.lines.get(i);
			if (line.charCode == '\'' || line.charCode == '\n'
					|| TextLayout.isSkippableChar(line.charCode))
				continue;
			text.append(line.text);
			if (line.endsParagraph) {
				text.append('\n');
			}
		}
		return text.toString();
	}

	/**
	 * Packs the layout settings into one key, 8 bits per field: top plus bottom margin at bit 0,
	 * horizontal margin at 8, line space at 16, paragraph space at 24, font size plus 50 at 32,
	 * layout version at 40 and orientation at 48. With margins 6+10 and 12, the low 16 bits are 16
	 * + (12 << 8) = 3088. Fields are added, not OR-ed, so a value above 255 carries into the field
	 * above it.
	 */
	public long GetLayoutParam() {
		long myLayoutParam = 0;
		myLayoutParam += iMarginTop + iMarginBottom;
		myLayoutParam += (long) iMarginHorizontal << 8;
		myLayoutParam += (long) iLineSpace << 16;
		myLayoutParam += (long) iParaSpace << 24;
		myLayoutParam += (Prefs.fontSize + 50L) << 32;
		myLayoutParam += (long) iTextLayout.layoutVersion << 40;
		myLayoutParam += (long) getResources().getConfiguration().orientation << 48;
		return myLayoutParam;
	}

	/**
	 * count[0] is a cursor held by the caller, advanced by one per call. Returns null once it
	 * passes the visible lines.
	 */
	public String GetNextLineText(int count[]) {
		String text = null;
		int index = iCurrPageInfo.startLine + count[0];
		if (index >= iVisibleEndLineIndex)
			return null;
		TextLine line = (TextLine) iTextLayout.lines.get(index);
		count[0]++;
		text = line.text;
		return text;
	}

	// 高16位为距页尾的行数，低16位为该行内的偏移
	public int GetOffsetLineCountFromEnd(int beginPos) {
		for (int i = iCurrPageInfo.startLine, count = 0; i < iVisibleEndLineIndex; i++) {
			TextLine line = (TextLine) iTextLayout.lines.get(i);
			if (line.charCode == '\'' || line.charCode == '\n')
				continue;
			count += line.length;
			if (beginPos < count) {
				return (iVisibleEndLineIndex - i) << 16
						| (line.length - (count - beginPos));
			}
		}
		return 0;
	}

	public int GetPageBeginPos() {
		int pos = 0;
		pos = ((TextLine) iTextLayout.lines.get(iCurrPageInfo.startLine)).beginPos;
		return pos;
	}

	/**
	 * Uses the first contiguous run of visible lines carrying remarkId. charWidths at startIdx and
	 * at endIdx + 1 serve as left and right x offsets. With no match, an empty rect at the left
	 * margin is returned.
	 */
	public Rect GetRemarkRegion(long remarkId, int XY[]) {
		Rect region = new Rect(iMarginHorizontal, 0, iMarginHorizontal, 0);
		TextLine begin = null, end;
		int i;
		for (i = iCurrPageInfo.startLine; i < iVisibleEndLineIndex; i++) {
			TextLine line = (TextLine) iTextLayout.lines.get(i);
			if (line.remarkId == remarkId) {
				if (begin == null)
					begin = line;
			} else {
				if (begin == null)
					continue;
				else
					break;
			}

		}
		// 批注所在的最后一行
		end = (TextLine) iTextLayout.lines.get(i - 1);

		if (begin != null) {
			if (begin == end) {
				region.left = iMarginHorizontal
						+ (int) begin.charWidths[begin.startIdx];
				region.right = iMarginHorizontal
						+ (int) begin.charWidths[begin.endIdx + 1];
				region.top = (int) begin.top;
				region.bottom = (int) (begin.top + begin.height);
				XY[0] = region.centerX();
				XY[1] = region.centerX();
			} else {
				region.left = iMarginHorizontal;
				region.right = iWidth - iMarginHorizontal;
				region.top = (int) begin.top;
				region.bottom = (int) (end.top + end.height);
				XY[0] = iMarginHorizontal
						+ (int) (begin.charWidths[begin.startIdx] + begin.charWidths[begin.endIdx + 1]) / 2;
				XY[1] = iMarginHorizontal
						+ (int) (end.charWidths[end.startIdx] + end.charWidths[end.endIdx + 1]) / 2;
			}
		}
		return region;
	}

	public RectF GetSelectRegion() {
		return iSelectRegion;
	}

	public int GetSelectTextBeginPos() {
		if (iSelectStartLine >= 0 && iSelectStart >= 0) {
			return ((TextLine) iTextLayout.lines.get(iSelectStartLine)).beginPos
					+ iSelectStart;
		}
		return -1;
	}

	public int GetSelectTextEndPos() {
		if (iSelectEndLine >= 0 && iSelectEnd >= 0) {
			return ((TextLine) iTextLayout.lines.get(iSelectEndLine)).beginPos
					+ iSelectEnd;
		}
		return -1;
	}

	/**
	 * Swaps the start and end fields in place so the start comes first. iSelectEnd is inclusive,
	 * so each substring ends at e + 1. A trailing paragraph break is trimmed.
	 */
	public String GetSelectionText() {
		if (iSelectStart != -1 && iSelectEnd != -1) {
			if (iSelectEndLine <= iSelectStartLine) {
				if (iSelectEndLine == iSelectStartLine) {
					if (iSelectEnd < iSelectStart) {
						int tmp = iSelectEnd;
						iSelectEnd = iSelectStart;
						iSelectStart = tmp;
					}
				} else {
					int tmp = iSelectEndLine;
					iSelectEndLine = iSelectStartLine;
					iSelectStartLine = tmp;
					tmp = iSelectEnd;
					iSelectEnd = iSelectStart;
					iSelectStart = tmp;
				}
			}
			boolean same = false;
			StringBuilder text = new StringBuilder();
			for (int i = iSelectStartLine; i <= iSelectEndLine; i++) {
				TextLine line = (TextLine) iTextLayout.lines.get(i);

				if (line.charCode == '\n' || line.charCode == '\'') {
					continue;
				}

				int e;
				if (i == iSelectStartLine) {
					same = false;
					e = line.length - 1;
					if (iSelectStartLine == iSelectEndLine) {
						same = true;
						e = iSelectEnd;
					}
					text.append(line.text.substring(iSelectStart, e + 1));
					if (!same && line.endsParagraph) {
						text.append('\n');
					}
				} else if (i > iSelectStartLine && i < iSelectEndLine) {
					text.append(line.text);
					if (line.endsParagraph) {
						text.append('\n');
					}
				} else if (i == iSelectEndLine) {
					text.append(line.text.substring(0, iSelectEnd + 1));
				}

			}

			if (text.length() > 0) {
				if (text.charAt(text.length() - 1) == '\n') {
					text.deleteCharAt(text.length() - 1);
				}
			}

			return text.toString();
		}
		return "";
	}

	public String GetText() {
		return TextLayout.toPlainText(iTextLayout.sourceText);
	}

	public TextLine GetTopLineInfo() {
		TextLine line = null;
		if (iCurrPageInfo.startLine >= 0
				&& iCurrPageInfo.startLine < iTextLayout.lines.size())
			return (TextLine) iTextLayout.lines.get(iCurrPageInfo.startLine);
		return line;
	}

	/**
	 * from is inclusive and to is exclusive, both counted within the page's text. Selection lines
	 * are stored relative to the page's start line. With 8-char lines, from 3 and to 10 select
	 * index 3 of the first line through index 1 of the second.
	 */
	public void HighlightSpeakingText(int from, int to) {
		boolean started = false;
		for (int i = iCurrPageInfo.startLine, count = 0; i < iVisibleEndLineIndex; i++) {
			TextLine line = (TextLine) iTextLayout.lines.get(i);
			if (line.charCode == '\'' || line.charCode == '\n') {
				continue;
			}
			count += line.length;
			if (!started) {
				if (from < count) {
					iSelectStartLine = i - iCurrPageInfo.startLine;
					iSelectStart = line.length - (count - from);
					started = true;
				}
			}
			if (to <= count) {
				iSelectEndLine = i - iCurrPageInfo.startLine;
				iSelectEnd = line.length - (count - (to - 1));
				break;
			}

		}
		DrawAndInvalidateNoAnim();
	}

	public void HighlightTextSelectForSearch(int textOffset, int length) {
		int lineIndex = 0;
		Iterator iterator = iTextLayout.lines.iterator();
		while (true) {
			// 找不到所在行时从第0行开始
			if (!iterator.hasNext()) {
				lineIndex = 0;
				break;
			}
			TextLine line = (TextLine) iterator.next();
			int end = line.beginPos + line.length;
			if (textOffset < end)
				break;
			lineIndex++;
		}

		int pos;
		int sum = 0;
		int size;
		iSelectStartLine = iSelectStart = -1;
		{
			size = iTextLayout.lines.size();
			iSelectStartLine = lineIndex;
			for (pos = lineIndex; pos < size; pos++) {
				TextLine line = (TextLine) iTextLayout.lines.get(pos);
				if (pos == lineIndex) {
					iSelectStart = textOffset - line.beginPos;

					if (iSelectStart + length <= line.length) {
						iSelectEndLine = iSelectStartLine;
						iSelectEnd = iSelectStart + length - 1;
						break;
					} else {
						sum += line.length - iSelectStart;
					}
				} else if (textOffset + length <= line.beginPos + line.length) {
					iSelectEndLine = pos;
					iSelectEnd = length - sum - 1;
					break;
				} else {
					sum += line.length;
				}
			}
		}

		iSelectStartLine -= iCurrPageInfo.startLine;
		iSelectEndLine -= iCurrPageInfo.startLine;

		DrawAndInvalidateNoAnim();
	}

}
