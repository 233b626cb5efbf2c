package com.fenneLin.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region.Op;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Scroller;

import com.fenneLin.activityComm.TextReader;
import com.fenneLin.chapter.ChapterLoader;
import com.fenneLin.chapter.OnlineChapterLoader;
import com.fenneLin.chapter.PageInfo;
import com.fenneLin.chapter.TextLayout;
import com.fenneLin.chapter.TextLine;
import com.fenneLin.config.Prefs;

/**
 * Page turns draw from two cached page bitmaps, indexed by iActivePageIndex and
 * iOldActivePageIndex, so no text is laid out during a frame.
 */
public class PageTextView extends SurfaceView implements SurfaceHolder.Callback{
	private SurfaceHolder iHolder;
	
	int iAnimReason;
	float iScrollDYOffset;
		
	public int iMarginHorizontal = 12;
	public int iMarginTop = 6;
	public int iMarginBottom = 10;
	public boolean iPageBegin;
	public boolean iPageEof;
	public int iWidth;
	public int iHeight;

	TextReader iTextReader;
	boolean iScrollPage = false;
	
	boolean iDragFromRight;
	Bitmap[] iPageBitmap;
	int iActivePageIndex = 0;     //当前页图片索引
	TrueBookAnim iTrueBookAnim;
	Scroller iScroller;
	int iOldActivePageIndex = 0;
	PointF mTouch = new PointF();
	float iStartPos;
	
	private boolean iPageDown = true;

	private TextLayout iTextLayout;
	private PageInfo iCurrPageInfo = new PageInfo();
	private int iLineSpace;
	private int iPageSpace;
	private int iParaSpace;
	private int iTitleBarHeight;
	private int iSysStatusBarHeight = 0;
	/**
	 * -1 until a page has been measured; it is compared as an exclusive end, so the last visible
	 * line is iVisibleEndLineIndex - 1.
	 */
	private int iVisibleEndLineIndex = -1;
	/**
	 * MIN_VALUE marks "no page shown yet"; -1 is a real value handled separately in
	 * UpdateChapterName.
	 */
	private int iPageBreakLineIndex = Integer.MIN_VALUE;
	private Drawable iSelectUpCursor = null;
	private Drawable iSelectDownCursor = null;
	private Drawable iSelectUpCursorDay = null;
	private Drawable iSelectDownCursorDay = null;
	private Drawable iSelectUpCursorNight = null;
	private Drawable iSelectDownCursorNight = null;
	private int iSelectFirstLine = -1;
	private int iSelectLastLine = -1;
	private String iChapterNameOrg = "";
	private String iChapterName = "";
	private int[] iChapterPos = new int[2];
	
	/**
	 * Toggles between bitmap 0 and 1 and keeps the previous index, so the outgoing page stays
	 * drawable for the animation.
	 */
	private void SwitchPageIndex()
	{
		iOldActivePageIndex = iActivePageIndex;
		iActivePageIndex = (++iActivePageIndex)%2;	
	}
	
	private void DoPageAnim(int x, int y)
	{
		int pageAnimType = Prefs.pageAnimType;
		// In flip mode 0, flip animation types 0 to 2 override pageAnimType; any other value keeps
		// the general setting.
		if (Prefs.flipMode == 0){
			if (Prefs.flipAnimType == 1){
				pageAnimType = 1;
			}
			else if (Prefs.flipAnimType == 2){
				pageAnimType = 2;
			}
			else if (Prefs.flipAnimType == 0){
				pageAnimType = 0;
			}
		}
		Canvas canvas = iHolder.lockCanvas();
		if (canvas != null){
			switch (pageAnimType){
				case 0:
					if (iPageDown){
						canvas.save();
						// XOR against the full canvas leaves everything right of iWidth - x, where
						// the new page shows; REPLACE then limits drawing to the left strip for
						// the old page, shifted left by x.
						canvas.clipRect(0, 0, iWidth - x, iHeight, Op.XOR);
						canvas.drawBitmap(iPageBitmap[iActivePageIndex], 0, 0, null);
						canvas.clipRect(0, 0, iWidth - x, iHeight, Op.REPLACE);
						canvas.drawBitmap(iPageBitmap[iOldActivePageIndex], -x, 0, null);
						canvas.restore();
						DoDrawPageBorderShadow(canvas, iWidth - x, true);
					}
					else{
						canvas.save();
						canvas.clipRect(0, 0, x, iHeight, Op.XOR);
						canvas.drawBitmap(iPageBitmap[iOldActivePageIndex], 0, 0, null);
						canvas.clipRect(0, 0, x, iHeight, Op.REPLACE);
						canvas.drawBitmap(iPageBitmap[iActivePageIndex], x - iWidth, 0, null);
						canvas.restore();
						DoDrawPageBorderShadow(canvas, x, true);
					}
					break;
				case 1:
					iTrueBookAnim.DoDrawOneFrame(canvas, x, y);
					break;
				case 2:
					if (iPageDown){
						canvas.drawBitmap(iPageBitmap[iOldActivePageIndex], -x, 0, null);
						canvas.drawBitmap(iPageBitmap[iActivePageIndex], iWidth - x, 0, null);
					}
					else{
						// Once x reaches the width the old page is fully off-screen, so only the
						// new page is drawn.
						if (x >= iWidth)
							canvas.drawBitmap(iPageBitmap[iActivePageIndex], 0, 0, null);
						else{
							canvas.drawBitmap(iPageBitmap[iActivePageIndex], x - iWidth, 0, null);
							canvas.drawBitmap(iPageBitmap[iOldActivePageIndex], x, 0, null);
						}
					}
					break;
				case 3:
					if (iFadingPaint == null) 
						iFadingPaint = new TextPaint(iTextLayout.paint);
					// x runs 0 to 255 (see FlipAnim), so the old page fades from opaque to clear:
					// x = 0 gives alpha 255, x = 255 gives alpha 0.
					iFadingPaint.setAlpha(255 - x);
					canvas.drawColor(0xFFFFFFFF);
					
					canvas.drawBitmap(iPageBitmap[iActivePageIndex], 0, 0, null);
					canvas.drawBitmap(iPageBitmap[iOldActivePageIndex], 0, 0, iFadingPaint);
					break;
				case 4:
					if (iPageDown) {
						canvas.save();
						canvas.clipRect(0, 0, iWidth, iHeight - y, Op.XOR);
						canvas.drawBitmap(iPageBitmap[iActivePageIndex], 0, 0, null);
						canvas.clipRect(0, 0, iWidth, iHeight - y, Op.REPLACE);
						canvas.drawBitmap(iPageBitmap[iOldActivePageIndex], 0, -y, null);
						canvas.restore();
						DoDrawPageBorderShadow(canvas, iHeight - y, false);
					}
					else{
						canvas.save();
						canvas.clipRect(0, 0, iWidth, y, Op.XOR);
						canvas.drawBitmap(iPageBitmap[iOldActivePageIndex], 0, 0, null);
						canvas.clipRect(0, 0, iWidth, y, Op.REPLACE);
						canvas.drawBitmap(iPageBitmap[iActivePageIndex], 0, y - iHeight, null);
						canvas.restore();
						DoDrawPageBorderShadow(canvas, y, false);
					}
					break;				
			}
			iHolder.unlockCanvasAndPost(canvas);
		}
	}
	
	final void DoGesturePageAnim(int x, int y)
	{
		Canvas canvas = iHolder.lockCanvas();
		if (canvas != null){
			if (Prefs.flipMode == 0){
				if (Prefs.flipAnimType == 1){
					iTrueBookAnim.DoDrawOneFrame(canvas, x, y);
				}
				else if (Prefs.flipAnimType == 0){
					if (iDragFromRight){
						// A drag from the right may only pull the page left, so positive dx is
						// clamped to 0; the left-drag branches clamp the other way.
						float dx = x - mTouch.x;
						if (dx > 0)
							dx = 0;
						canvas.save();
						canvas.clipRect(0, 0, iWidth + dx, iHeight, Op.XOR);
						canvas.drawBitmap(iPageBitmap[iActivePageIndex], 0, 0, null);
						canvas.clipRect(0, 0, iWidth + dx, iHeight, Op.REPLACE);
						canvas.drawBitmap(iPageBitmap[iOldActivePageIndex], (int)dx, 0, null);
						canvas.restore();
						DoDrawPageBorderShadow(canvas, iWidth + (int)dx, true);
					}
					else{
						float dx = x - mTouch.x;
						if (dx < 0)
							dx = 0;
						canvas.save();
						canvas.clipRect(0, 0, dx, iHeight, Op.XOR);
						canvas.drawBitmap(iPageBitmap[iOldActivePageIndex], 0, 0, null);
						canvas.clipRect(0, 0, dx, iHeight, Op.REPLACE);
						canvas.drawBitmap(iPageBitmap[iActivePageIndex], (int)(-(iWidth - dx)), 0, null);
						canvas.restore();
						DoDrawPageBorderShadow(canvas, (int)dx, true);
					}
				}
				else{
					if (iDragFromRight){
						float dx = x - mTouch.x;
						if (dx > 0)
							dx = 0;
						canvas.drawBitmap(iPageBitmap[iOldActivePageIndex], dx, 0, null);
						canvas.drawBitmap(iPageBitmap[iActivePageIndex], dx + iWidth, 0, null);
					}
					else{
						float dx = x - mTouch.x;
						if (dx < 0)
							dx = 0;
						if (dx >= iWidth)
							canvas.drawBitmap(iPageBitmap[iActivePageIndex], 0, 0, null);
						else{
							canvas.drawBitmap(iPageBitmap[iActivePageIndex], -(iWidth - dx), 0, null);
							canvas.drawBitmap(iPageBitmap[iOldActivePageIndex], dx, 0, null);
						}
					}
				}			
			}
			else if (Prefs.flipMode == 1){
				float dy = y - mTouch.y;
				if (iDragFromRight){
					if (dy > 0)
						dy = 0;
					canvas.save();
					canvas.clipRect(0, 0, iWidth, iHeight + dy, Op.XOR);
					canvas.drawBitmap(iPageBitmap[iOldActivePageIndex], 0, 0, null);
					canvas.clipRect(0, 0, iWidth, iHeight + dy, Op.REPLACE);
					canvas.drawBitmap(iPageBitmap[iActivePageIndex], 0, dy, null);
					canvas.restore();
				}
				else{
					if (dy < 0)
						dy = 0;
					canvas.save();
					canvas.clipRect(0, 0, iWidth, dy, Op.XOR);
					canvas.drawBitmap(iPageBitmap[iActivePageIndex], 0, 0, null);
					canvas.clipRect(0, 0, iWidth, dy, Op.REPLACE);
					canvas.drawBitmap(iPageBitmap[iOldActivePageIndex], 0, -(iHeight - dy), null);
					canvas.restore();
				}
			}
			iHolder.unlockCanvasAndPost(canvas);
		}
	}
	
	private void FlipAnim()
	{		
		iScroller.abortAnimation();
		// Equal indices mean no second page bitmap exists, so there is nothing to animate between.
		if (iOldActivePageIndex == iActivePageIndex)
			FlipNoAnim();
		else{
			int pageAnimType = Prefs.pageAnimType;
			if (Prefs.flipMode == 0){
				if (Prefs.flipAnimType == 1){
					pageAnimType = 1;
				}
				else if (Prefs.flipAnimType == 2){
					pageAnimType = 2;
				}
				else if (Prefs.flipAnimType == 0){
					pageAnimType = 0;
				}
			}
			switch (pageAnimType){
				case 0:
					iAnimReason = 2;
					if (iPageDown){
						// Scrolling 12 px past the width leaves the old page's edge 12 px
						// off-screen at the end of a forward turn.
						iScroller.startScroll(0, 0, iWidth + 12 ,0, Prefs.pageAnimDuration);
					}
					else
						iScroller.startScroll(0, 0, iWidth, 0, Prefs.pageAnimDuration);
					invalidate();
					break;
				case 1:
					iAnimReason = 2;
					if (iPageDown){
						iTrueBookAnim.TurnPageTrueBook(iWidth - 80, iHeight - 150);
						invalidate();
					}
					else
					{
						iTrueBookAnim.TurnPageTrueBook(80, iHeight - 150);
						invalidate();
					}
					break;
				case 2:
					iAnimReason = 2;
					iScroller.startScroll(0, 0, iWidth, 0, Prefs.pageAnimDuration);
					invalidate();
					break;
				case 3:
					iAnimReason = 2;
					// The scroll distance doubles as the alpha step count for the fade in
					// DoPageAnim case 3.
					iScroller.startScroll(0, 0, 255, 0, Prefs.pageAnimDuration);
					invalidate();
					break;
				case 4:
					iAnimReason = 2;
					if (iPageDown){
						iScroller.startScroll(0, 0, 0, iHeight + 12, Prefs.pageAnimDuration);
					}
					else
						iScroller.startScroll(0, 0, 0, iHeight, Prefs.pageAnimDuration);
					invalidate();
					break;
				default:
					FlipNoAnim();
					break;
			}
		}
	}
	
	private int iPercentBarHeight;
	private Rect iClipRect = new Rect();
    private float iAutoReadStep;
	private float iAutoReadYOffset;
	GradientDrawable iAnimBottomBorderDrawable;
	private TextPaint iFadingPaint;
	private boolean iDrawCache = true;

	// Scrolls the page while a selection is being dragged; returns -1 (up), 1 (down) or 0 (no scroll)
	private int DoScrollForMark(float delta, float ratio)
	{
		if (delta < 0){
			// The drag delta is scaled by 15 / ratio; delta -2 with ratio 1 gives a 30 px step up.
			float offset = 15.0f * delta / ratio;
			// When the selection starts on the page's first line, the upward step is limited to
			// iStartPos.
			if (iCurrPageInfo.startLine == iSelectFirstLine && iStartPos > offset)
				offset = iStartPos;
			// Only steps smaller than one line plus line spacing scroll; larger ones return 0.
			if (offset < 0 && offset > -iTextLayout.lineHeight - iLineSpace){
				iScrollDYOffset = offset;
				iPageDown = false;
				iScrollPage = false;
				return -1;
			}
		}
		else if (delta > 0){
			float offset = 15.0f * delta / ratio;
			// When the selection ends on the last visible line, the downward step stops where that
			// line's bottom plus half its trailing spacing meets the text area's bottom edge.
			if (iVisibleEndLineIndex - 1 == iSelectLastLine){
				TextLine line = (TextLine)iTextLayout.lines.get(iSelectLastLine);
				float lineBottom = line.height + line.top;
				if ((line.paraEnd ? iParaSpace : iLineSpace) / 2 + lineBottom - (iHeight - iMarginBottom - iPercentBarHeight) < offset){
					float bottom = line.top + line.height;
					offset = (line.paraEnd ? iParaSpace : iLineSpace) / 2 + bottom - (iHeight - iMarginBottom - iPercentBarHeight);
				}
			}
			if (offset > 0 && offset < iTextLayout.lineHeight + iLineSpace){
				iScrollDYOffset = offset;
				iPageDown = true;
				iScrollPage = false;
				return 1;
			}
		}
		return 0;
	}

	// Draws the text one character per row, returns the y position after the last character
	private float DrawVertText(String text, Canvas canvas, Paint paint, float step, float x, float y)
	{
		int length = text.length();
		for (int i = 0; i < length; i++){
			canvas.drawText(String.valueOf(text.charAt(i)), x, y, paint);
			y += step;
		}
		return y;
	}

	private void ExtractChapterName()
	{
		if (!iPageEof){
			String name = iTextReader.GetCurChapterName(iChapterPos);
			if (name != null)
				iChapterName = name;
			else
				iChapterName = "";
			iChapterNameOrg = iChapterName;
			CalcTitleBarXyPos();
		}
	}

	/**
	 * Returns the index of the first line that does not fit on the page starting at lineIndex, or
	 * the line count when the text runs out.
	 */
	private int GetNextPageLineIndex(int lineIndex, boolean allowOverflow)
	{
		boolean breakAtChapter = Prefs.chapterNewPage && Prefs.flipMode != 1;
		float pageHeight = iHeight - iMarginTop - iMarginBottom - iPercentBarHeight - iTitleBarHeight - iSysStatusBarHeight;
		int size = iTextLayout.lines.size();
		float usedHeight = 0;
		while (lineIndex < size){
			TextLine line = (TextLine)iTextLayout.lines.get(lineIndex);
			float lineBottom = line.height + usedHeight;
			if (!(lineBottom > pageHeight)){
				float nextTop = (line.paraEnd ? iParaSpace : iLineSpace) + lineBottom;
				// With chapterNewPage on and flip mode not 1, a chapter-break line ends the page
				// and the next page starts after it.
				if (line.isChapterBreak()){
					if (breakAtChapter){
						lineIndex++;
						return lineIndex;
					}
					usedHeight = iPageSpace + nextTop;
				}
				else
					usedHeight = line.isSectionBreak() ? iPageSpace + nextTop : nextTop;
				lineIndex++;
				continue;
			}
			// a normal text line that overflows by less than a third of its height still fits
			if (allowOverflow && line.lineType == 10 && lineBottom - pageHeight < line.height * 0.33f)
				lineIndex++;
			break;
		}
		return lineIndex;
	}

	/**
	 * Returns the index of the first character whose right edge passes x, measured from the left
	 * margin, or the text length when x lies past the end.
	 */
	private int GetOffsetForHorizontal(int lineOffset, float x)
	{
		TextLine line = (TextLine)iTextLayout.lines.get(iCurrPageInfo.startLine + lineOffset);
		float right = iMarginHorizontal;
		int charIndex;
		for (charIndex = 0; charIndex < line.text.length(); charIndex++){
			right += iTextLayout.getCharWidth(line.text.charAt(charIndex), line.lineType);
			if (right > x)
				break;
		}
		return charIndex;
	}

	// Walks back from lastLine to find the first line of the previous page; flags[0] is set to -1 when the page is not full
	private int GetPrePageLineIndex(int lastLine, boolean allowOverflow, int[] flags)
	{
		boolean breakAtChapter = Prefs.chapterNewPage && Prefs.flipMode != 1;
		float pageHeight = iHeight - iMarginTop - iMarginBottom - iPercentBarHeight - iTitleBarHeight - iSysStatusBarHeight;
		int lineIndex = lastLine;
		float usedHeight = 0;
		while (lineIndex >= 0){
			TextLine line = (TextLine)iTextLayout.lines.get(lineIndex);
			float spacing;
			// Each line above lastLine adds its own trailing gap, which is the space between it
			// and the line below.
			if (lineIndex != lastLine){
				float extraSpace;
				if (line.isChapterBreak()){
					if (breakAtChapter){
						if (flags != null)
							flags[0] = -1;
						break;
					}
					extraSpace = iPageSpace + 0.0f;
				}
				else
					extraSpace = line.isSectionBreak() ? iPageSpace + 0.0f : 0.0f;
				spacing = extraSpace + (line.paraEnd ? iParaSpace : iLineSpace);
			}
			else
				spacing = 0;
			usedHeight = spacing + usedHeight + line.height;
			if (!(usedHeight > pageHeight)){
				lineIndex--;
				continue;
			}
			// Only an overflowing text line (type 10) can be kept or set the flag; other
			// overflowing line types end the walk silently.
			if (line.lineType == 10){
				if (allowOverflow && usedHeight - pageHeight < line.height * 0.33f)
					lineIndex--;
				else if (flags != null)
					flags[0] = -1;
			}
			break;
		}
		// Running past the first line also means the page is not full.
		if (lineIndex < 0 && flags != null)
			flags[0] = -1;
		// The walk stops one line above the page, so the result is the page's top line.
		lineIndex++;
		return lineIndex;
	}

	private void InitSelectBar()
	{
		if (Prefs.nightMode){
			iSelectDownCursor = iSelectDownCursorNight;
			iSelectUpCursor = iSelectUpCursorNight;
		}
		else{
			iSelectDownCursor = iSelectDownCursorDay;
			iSelectUpCursor = iSelectUpCursorDay;
		}
	}

	private boolean IsBookBegin()
	{
		int readType = iTextReader.GetReadType();
		// Read types 4 and 5 count as the beginning only at chapter index 0; online type 3 uses
		// the online loader's index.
		if (readType != 4 && readType != 5)
			return iPageBegin;
		return (iTextReader.GetOnlineType() == 3 ? OnlineChapterLoader.getInstance().getCurrentIndex()
				: ChapterLoader.getInstance().getCurrentIndex()) == 0;
	}

	private boolean NeedUpdatePercentBar()
	{
		// Top items 2 to 4 and any bottom item other than 5 need the percent bar redrawn.
		return Prefs.showTopInfo && (Prefs.infoBarItems.topLeft >= 2 && Prefs.infoBarItems.topLeft <= 4
					|| Prefs.infoBarItems.topRight >= 2 && Prefs.infoBarItems.topRight <= 4)
				|| Prefs.showBottomInfo && (Prefs.infoBarItems.bottomLeft != 5 || Prefs.infoBarItems.bottomCenter != 5
					|| Prefs.infoBarItems.bottomRight != 5);
	}
	
	private boolean UpdateAutoReadFrame0()
	{
		boolean returnValue = true;
		Canvas canvas = iHolder.lockCanvas();
		if (canvas != null){
			canvas.save();
			iAutoReadYOffset += iAutoReadStep;
			if (iAnimBottomBorderDrawable == null){
				int GRADIENT_COLOR[] = {0x60575756, 0x00FFFFFF};
				iAnimBottomBorderDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, GRADIENT_COLOR);
				iAnimBottomBorderDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			}
			// The gradient is a 20 px band just below the reveal line.
			iAnimBottomBorderDrawable.setBounds(0, (int)iAutoReadYOffset, iWidth, (int)iAutoReadYOffset + 20);
			iClipRect.bottom = (int)iAutoReadYOffset;
			
			// Drawing the old page outside iClipRect and the new page inside it reveals the new
			// page down to iAutoReadYOffset.
			canvas.clipRect(iClipRect, Op.XOR);
			canvas.drawBitmap(iPageBitmap[iOldActivePageIndex], 0, 0, null);
			canvas.clipRect(iClipRect, Op.REPLACE);
			canvas.drawBitmap(iPageBitmap[iActivePageIndex], 0, 0, null);
			canvas.restore();
			
			iAnimBottomBorderDrawable.draw(canvas);
			
			iHolder.unlockCanvasAndPost(canvas);
			iDrawCache = false;
			// When the reveal line passes the bottom, it resets and the next page is prepared; the
			// result of that becomes the return value, otherwise true, even when no canvas was
			// available.
			if (iAutoReadYOffset - iHeight >= 0){
				iAutoReadYOffset = 0;
				returnValue = PrepareNextPage(true);
			}
		}
		return returnValue;
	}

	// Re-reads the chapter name when the page crosses a chapter boundary
	private void UpdateChapterName(int iPageBreakLineIndex)
	{
		// The parameter shadows the field; this.iPageBreakLineIndex is the previous page's value.
		if (this.iPageBreakLineIndex == Integer.MIN_VALUE)
			ExtractChapterName();
		else if (this.iPageBreakLineIndex != iPageBreakLineIndex){
			// Forward, the name is re-read when the new page has no break or the previous one had
			// one; backward, only when the new page has one.
			if (iPageDown){
				if (iPageBreakLineIndex == -1 || this.iPageBreakLineIndex != -1)
					ExtractChapterName();
			}
			else if (iPageBreakLineIndex != -1)
				ExtractChapterName();
		}
		this.iPageBreakLineIndex = iPageBreakLineIndex;
	}

	final void UpdatePercentBar()
	{
		DoDrawPercentBarBackground();
		// The bar background is redrawn first so the redraw without animation shows it.
		FlipNoAnim();
	}

}
