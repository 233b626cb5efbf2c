package com.fenneLin.views;

import lib.common.text.util.StringUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Scroller;

import com.fenneLin.R;
import com.fenneLin.activityComm.TextReader;
import com.fenneLin.bookstore.BookMeta;
import com.fenneLin.config.Prefs;
import com.fenneLin.chapter.BookRemark;
import com.fenneLin.chapter.TextLayout;
import com.fenneLin.chapter.TextLine;
import com.fenneLin.chapter.PageInfo;
import java.util.Stack;

@SuppressWarnings("deprecation")
public class PageTextView extends SurfaceView implements SurfaceHolder.Callback
{
	TextReader		iTextReader;
	public int		iMarginHorizontal	= 12;
	public int		iMarginTop			= 6;
	public int		iMarginBottom		= 10;
	//for double buffer
	Bitmap			iPageBitmap[];
	private Canvas	iPageCanvas[];
	int				iActivePageIndex	= 0;
	int				iOldActivePageIndex	= 0;
	public boolean	iBookBegin;
	public boolean	iBookBeginOld;
	public boolean	iPageBegin;
	public boolean	iPageEof;
	public int		iOldWidth;
	public int		iHeight;
	private TextLayout iTextLayout;
	private PageInfo iCurrPageInfo = new PageInfo();
	private PageInfo iNextPageInfo = new PageInfo();
	private int		iVisibleEndLineIndex	= -1;
	//surface y
	private int		iTitleBarHeight;
	private int		iSysStatusBarHeight	= 0;	//system status bar height
	private int		iPercentBarHeight;
	private int		iLineSpace;
	private int		iParaSpace;
	private int		iPageSpace;
	private Stack	iPrePageStack		= new Stack();
	//char position of the top line, kept across layout changes
	private int		iTopCharPos			= Integer.MIN_VALUE;
	private Rect 	iBookCoverRect;//book cover rect, used for hit testing

	//for scroller
	Scroller		iScroller;
	float			iStartPos;
	float			iScrollDYOffset;
	boolean			iScrollPage			= false;
	private boolean	iPageDown			= true;

	private boolean iDrawCache	= true;
	
	//selection
	private int 	iSelectStart = -1;
	private int 	iSelectStartLine = -1;
	private int 	iSelectEnd = -1;
	private int 	iSelectEndLine = -1;
	private int 	iSelectTopScrollDis;
	private int 	iSelectBottomScrollDis;
	private boolean iSelectMoveUp = false;
	private boolean iSelectMoveDown = false;
	private Drawable iSelectUpCursor = null;
	private Drawable iSelectDownCursor = null;
	MotionEvent	iLastEvent = null;
	
	//remarks
	private Drawable iRemarkTipDrawable;
	private Drawable iRemarkTipDrawableDay = null;
	private Drawable iRemarkTipDrawableNight = null;
	public void InitRemarkResources()
	{
		if (iRemarkColorListDay == null)
		{
			iRemarkColorListDay = new int[5];
			iRemarkColorListDay[0] = getContext().getResources().getColor(R.color.bookremarkc0);
			iRemarkColorListDay[1] = getContext().getResources().getColor(R.color.bookremarkc1);
			iRemarkColorListDay[2] = getContext().getResources().getColor(R.color.bookremarkc2);
			iRemarkColorListDay[3] = getContext().getResources().getColor(R.color.bookremarkc3);
			iRemarkColorListDay[4] = getContext().getResources().getColor(R.color.bookremarkc4);

			iRemarkColorListNight = new int[5];
			iRemarkColorListNight[0] = getContext().getResources().getColor(R.color.bookremarkc0n);
			iRemarkColorListNight[1] = getContext().getResources().getColor(R.color.bookremarkc1n);
			iRemarkColorListNight[2] = getContext().getResources().getColor(R.color.bookremarkc2n);
			iRemarkColorListNight[3] = getContext().getResources().getColor(R.color.bookremarkc3n);
			iRemarkColorListNight[4] = getContext().getResources().getColor(R.color.bookremarkc4n);
		}
		// The colour lists load once, but the day or night choice is made on every call, so call
		// again after Prefs.nightMode changes.
		if (Prefs.nightMode)
		{
			iRemarkTipDrawable = iRemarkTipDrawableNight;
			iRemarkColorList = iRemarkColorListNight;
		}
		else
		{
			iRemarkTipDrawable = iRemarkTipDrawableDay;
			iRemarkColorList = iRemarkColorListDay;
		}
	}
	private int[] iRemarkColorList;
	private int [] iRemarkColorListDay = null;
	private int[] iRemarkColorListNight = null;
	
	//auto reading
	private boolean iAutoReading;
	private boolean iAutoReadingPaused;
	
	public void InitScrollCharPos(int iTopCharPos)
	{
		this.iTopCharPos = iTopCharPos;
	}
	
	public void InsertBookRemarks(BookRemark tip)
	{
		iTextLayout.insertBookRemarks(tip);
	}
	
	public long InsertParaInfos(Object paraInfo, int index, String text)
	{
		return iTextLayout.insertParaInfos(paraInfo, index, text);
	}
	
	public boolean IsAutoReadPaused()
	{
		return iAutoReading && iAutoReadingPaused;
	}

	public boolean IsAutoReading()
	{
		return iAutoReading;
	}
	
	public boolean IsFlingFinished()
	{
		return iScroller.isFinished();
	}
	
	public boolean IsTopMost()
	{
		return iCurrPageInfo.startLine<=0;
	}
	
	private OnScrollChangedListener iScrollListener = null;
	
	public boolean IsClickInBookCover(int x, int y)
	{
		return iBookCoverRect.contains(x, y);
	}
	
	private Handler sSelectHandler = new Handler()
	{
		@Override  
        public void handleMessage(Message msg)
        {
        	switch (msg.what)
        	{
        	case 1:
        		sSelectHandler.removeMessages(1);
        		MoveMarkPoint(iLastEvent);
        		break;
        	}
        }
	};
	
	/**
	 * Moves the dragged selection cursor to the touch point, scrolling when it nears the top or bottom.
	 * @return the scroll result, 0 if the view did not scroll
	 */
	public int MoveMarkPoint(MotionEvent cur)
	{
		int ret = 0;
		sSelectHandler.removeMessages(1);
		if ((iTextLayout.lines.size() > 0) && (iSelectMoveUp || iSelectMoveDown))
		{
			TextLine tl;
			float x = cur.getX();
			float y = cur.getY();
			// The framework may reuse the passed event after dispatch, so a copy is kept for the
			// replay and only its location is updated.
			if (iLastEvent == null) {
				iLastEvent = MotionEvent.obtain(cur);
			}
			else {
				iLastEvent.setLocation(x, y);
			}
			int tl1 = iSelectTopScrollDis;
			int tl2 = iHeight - iSelectBottomScrollDis;
			boolean scroll_enabled = false;
			if (iSelectMoveUp && !iSelectMoveDown) {
				// The finger holds the handle beside the text, so y and the scroll threshold are
				// shifted by the cursor height to point at the text row.
				y += iSelectUpCursor.getIntrinsicHeight();
				tl1 += iSelectUpCursor.getIntrinsicHeight();
				scroll_enabled = true;
			}
			else if (!iSelectMoveUp && iSelectMoveDown) {
				y -= iSelectDownCursor.getIntrinsicHeight();
				tl2 -= iSelectDownCursor.getIntrinsicHeight();
				scroll_enabled = true;
			}
			if (scroll_enabled) {
				if (y < tl1) {
					// Dragging the end cursor scrolls up only while the start cursor's bottom lies
					// in the upper half of the view.
					if (!iSelectMoveDown || iSelectUpCursor.getBounds().bottom <= iHeight/2)
						ret = DoScrollForMark(y - tl1, iSelectTopScrollDis);
				}
				else if (y > tl2) {
					// Dragging the start cursor scrolls down only while the end cursor is off the
					// top or in the lower half.
					if (!iSelectMoveUp || iSelectDownCursor.getBounds().top <= 0 || iSelectDownCursor.getBounds().top >= iHeight/2)
						ret = DoScrollForMark(y - tl2, iSelectBottomScrollDis);
				}
				// A scroll re-posts message 1, which replays iLastEvent. Holding a cursor near an
				// edge keeps scrolling until DoScrollForMark returns 0.
				if (ret != 0)
					sSelectHandler.sendEmptyMessage(1);
			}
			int yStart = iTitleBarHeight + iSysStatusBarHeight + iMarginTop;
			int yEnd = iHeight - iMarginBottom - iPercentBarHeight;
			int start = -1;
			if (y < yStart) {
				start = iCurrPageInfo.startLine;
				tl = (TextLine)iTextLayout.lines.get(start);
				// A row of type 10 or 39, or one with every character skipped, cannot hold a
				// selection end. Then start stays -1 and the selection is unchanged.
				if (tl.type == 10 || tl.type == 39 || (tl.charCount - tl.leadingSkip - tl.trailingSkip) <= 0)
					start = -1;
			}
			else if (y >= yEnd) {
				// iVisibleEndLineIndex is exclusive, so this is the last visible row.
				start = iVisibleEndLineIndex - 1;
				tl = (TextLine)iTextLayout.lines.get(start);
				if (tl.type == 10 || tl.type == 39 || (tl.charCount - tl.leadingSkip - tl.trailingSkip) <= 0)
					start = -1;
			}
			else {
				float ss = yStart;
				for (int i = iCurrPageInfo.startLine; i < iVisibleEndLineIndex; ++i) {
					tl = (TextLine)iTextLayout.lines.get(i);
					//line bottom plus half of the spacing below it
					float newy = tl.top + tl.height + ((tl.paraEnd ? iParaSpace : iLineSpace) + (tl.isPageEnd() ? iPageSpace : 0)) / 2;
					// Rows split at the midpoints of the spacing between them. With top 100,
					// height 30 and line space 10, newy is 135: y 134 hits this row and y 135 the
					// next. The spacing sum is halved in integer math, so a sum of 7 adds 3.
					if ((y >= ss) && (y < newy)) {
						if (tl.type != 10 && tl.type != 39 && (tl.charCount - tl.leadingSkip - tl.trailingSkip) > 0)
							start = i;
						break;
					}
					ss = newy;
				}
			}
			if (start != -1) {
				// Clamp so the start line never passes the end line, and the reverse below.
				if (iSelectMoveUp && !iSelectMoveDown) {
					if (start > iSelectEndLine)
						start = iSelectEndLine;
				}
				else if (!iSelectMoveUp && iSelectMoveDown) {
					if (start < iSelectStartLine)
						start = iSelectStartLine;
				}
				int curcharpos = -1;
				tl = (TextLine)iTextLayout.lines.get(start);
				// Picks the character before the first one whose left edge, less half a font size,
				// lies right of x. With fontSize 20, margin 12 and charX 100, the cut is at 102.
				// If no character qualifies, the last visible character is used.
				for (int i=tl.leadingSkip+1,j=tl.charCount-tl.trailingSkip; i<j; ++i) {
					if (tl.charX[i] + iMarginHorizontal - Prefs.fontSize/2 > x) {
						curcharpos = i - 1;
						break;
					}
				}
				if (curcharpos == -1)
					curcharpos = tl.charCount - 1 - tl.trailingSkip;
				// Both flags set means no end is chosen yet. The touch side picks the end to move
				// and clears the other flag. A touch inside the selection changes nothing.
				if (iSelectMoveUp && iSelectMoveDown) {
					if (start < iSelectStartLine || (start == iSelectStartLine && curcharpos < iSelectStart)) {
						iSelectStartLine = start;
						iSelectStart = curcharpos;
						iSelectMoveDown = false;
					}
					else if (start > iSelectEndLine || (start == iSelectEndLine && curcharpos > iSelectEnd)) {
						iSelectEndLine = start;
						iSelectEnd = curcharpos;
						iSelectMoveUp = false;
					}
				}
				else if (iSelectMoveUp) {
					// Keeps start <= end when both cursors share a line.
					if (start == iSelectEndLine && curcharpos > iSelectEnd)
						curcharpos = iSelectEnd;
					iSelectStartLine = start;
					iSelectStart = curcharpos;
				}
				else if (iSelectMoveDown) {
					if (start == iSelectStartLine && curcharpos < iSelectStart)
						curcharpos = iSelectStart;
					iSelectEndLine = start;
					iSelectEnd = curcharpos;
				}
				DoDrawTextContentForFling(true);
				FlipNoAnim();
			}
			else if (ret != 0) {
				DoDrawTextContentForFling(true);
				FlipNoAnim();
			}
		}
		return ret;
	}
	
	public void OnConfigurationChanged()
	{
		// Old bitmaps are recycled before replacement to free their pixel memory. RGB_565 uses 2
		// bytes per pixel, so 720x1280 is about 1.8 MB per buffer.
		if (iPageBitmap[0] != null)
			iPageBitmap[0].recycle();
		iPageBitmap[0] = Bitmap.createBitmap(iOldWidth, iHeight, Bitmap.Config.RGB_565);
		if (iPageBitmap[1] != null)
			iPageBitmap[1].recycle();
		iPageBitmap[1] = Bitmap.createBitmap(iOldWidth, iHeight, Bitmap.Config.RGB_565);
		if (iPageCanvas[0] == null)
			iPageCanvas[0] = new Canvas(iPageBitmap[0]);
		else
			iPageCanvas[0].setBitmap(iPageBitmap[0]);
		if (iPageCanvas[1] == null)
			iPageCanvas[1] = new Canvas(iPageBitmap[1]);
		else
			iPageCanvas[1].setBitmap(iPageBitmap[1]);
		System.gc();
		// The top char position is kept so the page can be found again after relayout.
		TextLine tl = GetTopLineInfo();
		if (tl != null)
			iTopCharPos = tl.charPos;
	}
	
	public boolean IsBottomMost()
	{
		int lines = iTextLayout.lines.size();
		return iVisibleEndLineIndex >= lines;
	}
	
	public boolean IsValidPage()
	{
		return (iTextLayout.lines != null && iTextLayout.lines.size() > 0);
	}
	

	public boolean IsEndOfBook()
	{
		return (iVisibleEndLineIndex >= iTextLayout.lines.size());
	}
	
	public boolean PageDown(boolean anim, int line)
	{
		iBookBegin = false;
		iPageEof = false;
		iScrollListener.scrollChanged(Integer.MIN_VALUE, 1, 0, 0);
		boolean ret = false;
		int newEndLine = iVisibleEndLineIndex - line;
		int force = 0;
		TextLine tl = null;
		if (newEndLine <= 0)
			iPageEof = true;
		else if (newEndLine >= iTextLayout.lines.size()) {
			tl = (TextLine)iTextLayout.lines.get(newEndLine - 1);
			if (tl.top + tl.height > iHeight - iMarginBottom - iPercentBarHeight) {
				newEndLine--;
				force = 1;
			}
			else
				iPageEof = true;
		}
		if (iPageEof) {
			iTextReader.BookBeginOrEndNotify(true, false);
			iPageEof = false;
		}
		else {
			if (force == 0) {
				tl = (TextLine)iTextLayout.lines.get(newEndLine - 1);
			}
			if (!iDrawCache) {
				iDrawCache = true;
			    DoDrawTextContentForFling(true);
			}
			if (line <= 0 && force == 0 && Prefs.readMode == 1 && !iScrollPage) {
				// In readMode 1, a clipped type 10 row starts the next page only if more than a
				// third of it overflows. With height 30, overflow 12 > 9.9 repeats it. Any other
				// clipped row always repeats.
				if (tl.type == 10 && tl.top + tl.height - (iHeight - iMarginBottom - iPercentBarHeight) > tl.height * 0.33F) {
					newEndLine--;
				}
				else if (tl.top + tl.height > iHeight - iMarginBottom - iPercentBarHeight) {
					newEndLine--;
				}
			}
			iCurrPageInfo.setStart(newEndLine, -1);
			// After this jump a later PageUp recomputes the previous page instead of popping one.
			iPrePageStack.clear();
			iScrollDYOffset=0;
			iStartPos=0;
			iScrollPage = true;
			iOldActivePageIndex = iActivePageIndex;
			// Toggles the double buffer between 0 and 1. The previous index is saved first so the
			// flip can still draw the outgoing page.
			iActivePageIndex = (++iActivePageIndex)%2;
			iPageDown = true;
			if (anim)
				DrawAndInvalidate();
			else
			    DrawAndInvalidateNoAnim();
			ret = true;
		}
		return ret;
	}
	
	public boolean PageDown(boolean draw)
	{
		boolean ret = true;
		// While the cover is shown, paging down only flips to the already drawn first text page.
		if (iBookBegin)
		{
			iPageEof = false;
			iPageBegin = false;
			iBookBegin = false;
			iOldActivePageIndex = iActivePageIndex;
			iActivePageIndex = (++iActivePageIndex)%2;
			iPageDown = true;
			iScrollPage = true;
			if (draw)
				FlipAnim();
			else
				FlipNoAnim();
		}
		else 
		{
			iPageEof = false;
			iPageBegin = false;
			iBookBegin = false;
			
			iScrollListener.scrollChanged(Integer.MIN_VALUE, 1, 0, 0);
			TextLine tl = null;
			int endLine = iVisibleEndLineIndex;
			boolean force = false;
			if (endLine <= 0)
				iPageEof = true;
			else if (endLine >= iTextLayout.lines.size()) {
				tl = (TextLine)iTextLayout.lines.get(endLine - 1);
				if (tl.top + tl.height > iHeight - iMarginBottom - iPercentBarHeight) {
					endLine--;
					force = true;
				}
				else
					iPageEof = true;
			}

			if (iPageEof) {
				iTextReader.BookBeginOrEndNotify(true, false);
				iPageEof = false;
				ret = false;
			}
			else 
			{
				if (!force) {
					tl = (TextLine)iTextLayout.lines.get(endLine - 1);
				}
				if (!iDrawCache)
				{
					iDrawCache = true;
				    DoDrawTextContentForFling(true);
				}
				if (force == false) 
				{
					// With overlap on, the last row is repeated at the top of the next page.
					// Outside readMode 1 that is not done for type 10 rows, or for rows that skip
					// overlap when enabled. In readMode 1 a type 10 row overflowing by less than a
					// third is not repeated.
					if (Prefs.overlapLastLine) {
						endLine--;
						if (Prefs.readMode != 1) {
							if (tl.type == 10) 
							{
								endLine++;
							}
							else if (Prefs.overlapSkipEnabled && tl.skipsOverlap())
							{
								endLine++;
							}
						}
						else {
							if (tl.type == 10 && tl.top + tl.height - (iHeight - iMarginBottom - iPercentBarHeight) < tl.height * 0.33F) {
								endLine++;
							}
						}
					}
					else if (Prefs.readMode == 1 && !iScrollPage) {
						if (tl.type == 10 && tl.top + tl.height - (iHeight - iMarginBottom - iPercentBarHeight) > tl.height * 0.33F) {
							endLine--;
						}
						else if (tl.top + tl.height > iHeight - iMarginBottom - iPercentBarHeight) {
							endLine--;
						}
					}
				}
				// Only pages reached this way are stacked, so PageUp can return to them exactly.
				if (Prefs.readMode != 1 || iScrollPage)
					iPrePageStack.push(iCurrPageInfo.copy());
				iCurrPageInfo.setStart(endLine, -1);
				iScrollDYOffset=0;
				iStartPos=0;
				iScrollPage = true;
				iOldActivePageIndex = iActivePageIndex;
				iActivePageIndex = (++iActivePageIndex)%2;
				iPageDown = true;

				if (draw)
					DrawAndInvalidate();
				else
				    DrawAndInvalidateNoAnim();
			}
		}
		return ret;
	}
	
	public boolean PageUp(boolean draw)
	{
		boolean ret = false;
		if (!iBookBegin)
		{
			iPageBegin = false;
			iScrollListener.scrollChanged(Integer.MIN_VALUE, 0, 0, 1);
			int lines = iTextLayout.lines.size();
			TextLine tl = null;
			boolean force = false;
			if (lines <= 0)
				iPageBegin = true;
			else if (iCurrPageInfo.startLine <= 0) {
				tl = (TextLine)iTextLayout.lines.get(iCurrPageInfo.startLine);
				if (tl.top < iMarginTop + iTitleBarHeight + iSysStatusBarHeight)
					force = true;
				else
					iPageBegin = true;
			}
			if (iPageBegin) {
				// At the text start the cover is shown if IsBookBegin allows it; otherwise the
				// reader is notified.
				iBookBegin = IsBookBegin();
				if (iBookBegin) {
				    iOldActivePageIndex = iActivePageIndex;
					iActivePageIndex = (++iActivePageIndex)%2;
			        iPageDown = false;
			        iScrollPage = true;
			        DoDrawCustomCoverBackground(-1);
				    if (draw)
				    	FlipAnim();
				    else
				    	FlipNoAnim();
				}
				else {
					iTextReader.BookBeginOrEndNotify(false, false);//book begin
					iPageBegin = false;
				}
			}
			else {
				if (!force) 
					tl = (TextLine)iTextLayout.lines.get(iCurrPageInfo.startLine);
				// iNextPageInfo keeps the outgoing page before iCurrPageInfo is replaced.
				iNextPageInfo.copyFrom(iCurrPageInfo);
				if (force) {
					iCurrPageInfo.setStart(0, -1);
				}
				else if (!iPrePageStack.isEmpty()) {
					iCurrPageInfo = (PageInfo)iPrePageStack.pop();
				}
				else {
					// With no stacked page, the previous page is derived by mirroring PageDown's
					// overlap rules. startLine is at least 1 here, so lineBeg - 1 is a valid
					// index.
					int lineBeg = iCurrPageInfo.startLine;
					if (Prefs.overlapLastLine) {
						if (Prefs.readMode != 1) {
							if (tl.type == 10)
								lineBeg--;
							else {
								TextLine tl2 = (TextLine)iTextLayout.lines.get(lineBeg - 1);
								if (Prefs.overlapSkipEnabled && tl2.skipsOverlap())
									lineBeg--;
							}
						}
						else {
							if (tl.type == 10 && iMarginTop + iTitleBarHeight + iSysStatusBarHeight - tl.top < tl.height * 0.33F) {
								lineBeg--;
							}
						}
					}
					else {
						lineBeg--;
						if (Prefs.readMode == 1 && !iScrollPage) {
							if (tl.type == 10 && iMarginTop + iTitleBarHeight + iSysStatusBarHeight - tl.top > tl.height * 0.33F) {
								lineBeg++;
							}
							else if (tl.top < iMarginTop + iTitleBarHeight + iSysStatusBarHeight) {
								lineBeg++;
							}
						}
					}
					int[] begwithfindex = {lineBeg};
					int pageIndex = GetPrePageLineIndex(lineBeg, true, begwithfindex);
					// A negative index means no full page fits before lineBeg, so the page
					// restarts at row 0.
					if (pageIndex < 0) {
						lineBeg = 0;
						begwithfindex[0] = -1;
					}
					else
					    lineBeg = pageIndex;
					iCurrPageInfo.setStart(lineBeg, begwithfindex[0]);
				}
				iScrollDYOffset=0;
				iStartPos=0;
				iScrollPage = true;
				iOldActivePageIndex = iActivePageIndex;
				iActivePageIndex = (++iActivePageIndex)%2;
				iPageDown = false;
				if (draw)
					DrawAndInvalidate();
				else
					DrawAndInvalidateNoAnim();
				ret = true;
			}
		}
		return ret;
	}
	
	public void PastToBookBegin(boolean draw)
	{
		// draw false shows the cover with iBookBegin set; draw true redraws the text with it
		// cleared.
		if (!draw) {
			iBookBegin = true;
			iBookBeginOld = true;
			DoDrawCustomCoverBackground(-1);
		}
		else {
			iBookBegin = false;
			iBookBeginOld = false;
			DoDrawInBackground();
		}
		FlipNoAnim();
	}
	
	public boolean IsSimpleBookInfo(BookMeta.MBookSimpleInfo mbi)
	{
		return StringUtils.isEmpty(mbi.n) || StringUtils.isEmpty(mbi.p) || StringUtils.isEmpty(mbi.m) || StringUtils.isEmpty(mbi.s) || StringUtils.isEmpty(mbi.x);
	}
}
