package com.fenneLin.views;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenneLin.activityComm.TextReader;
import com.fenneLin.chapter.BookRemark2;
import com.fenneLin.chapter.PageInfo;
import com.fenneLin.chapter.TextLayout;
import com.fenneLin.chapter.TextLine;
import com.fenneLin.config.Prefs;
import java.util.Iterator;
import java.util.Stack;

/**
 * SurfaceView extension supporting paging animation.
 * 
 */
public class PageTextView extends SurfaceView implements SurfaceHolder.Callback {

	private boolean iAutoReading;
	//
    // Member variables
    //
	private TextLayout iTextLayout;
	Bitmap[] iPageBitmap;
	private int iTitleBarHeight;
	private int iPercentBarHeight;
	public int iMarginTop = 6;
	public int iMarginBottom = 10;
	private int iBgColor = -1;
	private int iLineSpace;
	private int iParaSpace;
	private float iParaSpaceRate;
	private int iIntervalBgColor = -1329281852;
	private int iUnderLineType = 0;
	private boolean iLineIsIntervalBgColor = false;
	Bitmap iBgBitmap;
	private boolean[] iPageEdgeRefreshFlag = new boolean[3];
	int iActivePageIndex = 0;
	int iOldActivePageIndex = 0;
	private PageInfo iCurrPageInfo = new PageInfo();
	private PageInfo iNextPageInfo = new PageInfo();
	private Stack iPrePageStack = new Stack<>();
	private int iVisibleEndLineIndex = -1;
	private int iSysStatusBarHeight = 0;
	private int iPageBreakLineIndex = Integer.MIN_VALUE;

	private Handler iNotifyHandler = null;
	private OnScrollChangedListener iScrollListener;
	float iStartPos;
    float iScrollDYOffset;
	//选中文字的起始位置
    private int iSelectStart = -1;
    private int iSelectStartLine = -1;
    //选择结束位置
    private int iSelectEnd = -1;
    private int iSelectEndLine = -1;
    
    private boolean iTextSelectMode = false;
    private boolean iRemarkJumpAdjust = false;
    private long iRemarkJumpId = -1L;
    
	private Rect iTopBatteryRect = new Rect();
	private Rect iBottomBatteryRect = new Rect();
	public boolean iBookBegin;
	public boolean iBookBeginOld;
	public boolean iPageBegin;
	public boolean iPageEof;
	private String iChapterNameOrg = "";
	TextReader iTextReader;
	private boolean iPageDown = true;
	public int iHeight;
	public int iChangeSizeType;
	
	/**
	 * Set the next page content beforehand
	 * 
	 * @return	true, if flipping is scheduled
	 * 			false, if it is not scheduled due to page EOF or others
	 */
	public boolean PrepareNextPage(boolean pageDown) {
		boolean iBookEndPage = false;
		if (iBookBegin) {
			iPageEof = false;
			iPageBegin = false;
			iBookBegin = false;
			iOldActivePageIndex = iActivePageIndex;
			iActivePageIndex = (++iActivePageIndex) % 2;
			iPageDown = true;
		}
		else {
			iPageEof = false;
			iPageBegin = false;
			iBookBegin = false;

			iScrollListener.scrollChanged(Integer.MIN_VALUE, 1, 0, 0);

			TextLine startLine = null;
			int iPageIsBreak = 0;
			int iStartLine = iVisibleEndLineIndex;
			// iVisibleEndLineIndex starts at -1, so a page that was never drawn counts as the end
			// of the text.
			if (iStartLine <= 0) {
				iPageEof = true;
			} else if (iStartLine >= iTextLayout.lines.size()) {
				startLine = (TextLine) iTextLayout.lines.get(iStartLine - 1);
				// The text bottom is iHeight - iMarginBottom - iPercentBarHeight, e.g. 800 - 10 -
				// 20 = 770. A last line reaching past it was clipped, so it is shown again at the
				// top of the next page.
				if ((startLine.y + startLine.height) > iHeight - iMarginBottom - iPercentBarHeight) {
					iStartLine--;
					iPageIsBreak = 1;
				} else
					iPageEof = true;
			}
			// In auto reading no load-more page is drawn here, and the call falls through to
			// return false below.
			if (iPageEof)
			{
				if(!iAutoReading){
					iOldActivePageIndex = iActivePageIndex;
					iActivePageIndex = (++iActivePageIndex) % 2;
					iPageDown = true;
					DoDrawLoadMoreInBackground(-1);
					return false;
				}
			}

			// --- Prepare next page's content and page break
			if (!iPageEof) {
				if (iPageIsBreak == 0) {
					startLine = (TextLine) iTextLayout.lines.get(iStartLine - 1);
				}
				if (iPageIsBreak == 0) {
					if (pageDown) {
						if(Prefs.sizeY==1)
						{
							// A line ending in a newline (char 10) is carried to the next page
							// when it sticks out below the text bottom by more than a third of its
							// height. With height 30 and 12 px past the bottom, 12 > 9.9, so the
							// page starts one line earlier.
							if(startLine.lastChar==10 && (startLine.y + startLine.height-(iHeight - iMarginBottom - iPercentBarHeight))>startLine.height * 0.33f)
							{
								iStartLine--;
							}
							else
							{
								 float fy = startLine.y;
								 if (fy + startLine.height > iHeight - iMarginBottom - iPercentBarHeight) {
										iStartLine--;
									}
							}
						}
				   }
				   else {
					   // With Prefs.enabledAN the last visible line is repeated on the next page.
					   // When Prefs.sizeY is not 1, a line ending in a newline (or a paragraph end
					   // under Prefs.enabledAO) is not repeated.
					   if(Prefs.enabledAN)
					   {
						   iStartLine--;
						   if(Prefs.sizeY!=1)
							{
							     if(startLine.lastChar==10)
									iStartLine++;
					    	     else if(Prefs.enabledAO &&  startLine.endsParagraph())
						    	{
					    		     iStartLine++;
						    	}	
						}
						else
						{
							if(startLine.lastChar==10 && (startLine.y + startLine.height-(iHeight - iMarginBottom - iPercentBarHeight))<startLine.height * 0.33f)
							{
								iStartLine++;
							}
					    }
					}
					else				
				    {
					    if(Prefs.sizeY==1)
						{
							if(startLine.lastChar==10 && (startLine.y + startLine.height-(iHeight - iMarginBottom - iPercentBarHeight))>startLine.height * 0.33f)
							{
								iStartLine--;
							}
							else
							{
								 float fy = startLine.y;
								 if (fy + startLine.height > iHeight - iMarginBottom - iPercentBarHeight) {
										iStartLine--;
									}
							}
						}						
					}					
				}

				}
			     // The page being left is stacked only when Prefs.sizeY is not 1. Otherwise
			     // backward paging has to recompute it through GetPrePageLineIndex.
			     if(Prefs.sizeY!=1)
				    iPrePageStack.push(iCurrPageInfo.copy());
				iCurrPageInfo.set(iStartLine, -1);

				iScrollDYOffset = 0.0f;
				iStartPos = 0.0f;
				// The old index is saved before the toggle, so the flip still knows the page it
				// leaves. (x + 1) % 2 keeps the index at 0 or 1.
				iOldActivePageIndex = iActivePageIndex;
				iActivePageIndex = (++iActivePageIndex) % 2;
				iPageDown = true;
				DoDrawInBackground();
			} else {
				return false;
			}
		}
		return !iBookEndPage;
	}

	/**
	 * Set the prev page content beforehand
	 * 
	 * @return	true, if flipping is scheduled
	 * 			false, if it is not scheduled due to page begin or others
	 */
	public boolean PreparePrevPage() {
		boolean scheduled = true;
		if (iBookBegin) {
			scheduled = false;
		}
		else {
			iPageBegin = false;

			iScrollListener.scrollChanged(Integer.MIN_VALUE, 0, 0, 1);

			TextLine startLine = null;
			int iPageIsBreak = 0;
			int iStartLine = iCurrPageInfo.startLine;
			if (iTextLayout.lines.size() <= 0)
				iPageBegin = true;
			else if (iStartLine <= 0) {
				startLine = (TextLine) iTextLayout.lines.get(iStartLine);
				// The text top is iMarginTop + iTitleBarHeight + iSysStatusBarHeight, e.g. 6 + 40
				// + 0 = 46.
				if (startLine.y < iMarginTop + iTitleBarHeight + iSysStatusBarHeight)
					iPageIsBreak = 1;
				else
					iPageBegin = true;
			}

			// --- Prepare prev page's content and page break
			if (iPageBegin) {
				iOldActivePageIndex = iActivePageIndex;
				iActivePageIndex = (++iActivePageIndex) % 2;
				iPageDown = false;
				// At the start of the text the flip shows either the custom cover or a load-more
				// page.
				iBookBegin = IsBookBegin();
				if (iBookBegin)//封面
				{
					DoDrawCustomCoverBackground(-1);
				}
				else
					DoDrawLoadMoreInBackground(-1);
			} else {
				if (iPageIsBreak == 0) {
					startLine = (TextLine) iTextLayout.lines.get(iCurrPageInfo.startLine);
				}
				// The current page is kept as the next page, so RestoreOldPageAnim can go back to
				// it when the flip is cancelled.
				iNextPageInfo.copyFrom(iCurrPageInfo);
				if (iPageIsBreak == 0) {
					// A stacked page gives the exact earlier start. Without one, the start is
					// worked out backwards from this page's first line.
					if (!iPrePageStack.isEmpty()) {
						iCurrPageInfo = (PageInfo) iPrePageStack.pop();
					} else {
						int startLineIndex = iCurrPageInfo.startLine;
						if(Prefs.enabledAN)
						{
							if(Prefs.sizeY!=1) 
				            {
						        if(startLine.lastChar==10)
									  startLineIndex--;
						        else
						    	{
							       // The start line is at least 1 here, because start lines <= 0
							       // were handled above, so reading the line before it stays in
							       // range.
							       TextLine  lastLine = (TextLine) iTextLayout.lines.get(startLineIndex - 1);
							       if(Prefs.enabledAO && lastLine.endsParagraph()) startLineIndex--;
						    	}	
						}
						else
						{
							if(startLine.lastChar==10 && (iMarginTop + iTitleBarHeight + iSysStatusBarHeight - startLine.y)<startLine.height * 0.33f)
							{
								startLineIndex--;
							}
					    }
					}
						else
						{
							startLineIndex--;
							if(Prefs.sizeY==1)
							{
								if(startLine.lastChar==10 && (iMarginTop + iTitleBarHeight + iSysStatusBarHeight - startLine.y)>startLine.height * 0.33f)
								{
									startLineIndex++;
								}
								else if (startLine.y < iMarginTop + iTitleBarHeight + iSysStatusBarHeight)
									startLineIndex++;
							}
						}
						// The one-element array lets GetPrePageLineIndex hand back the previous
						// page's start line next to its returned value.
						int[] preStartLine = { startLineIndex };
						int preEndLine = GetPrePageLineIndex(startLineIndex, true, preStartLine);
						if (preEndLine < 0) {
							preStartLine[0] = -1;
							preEndLine = 0;
						}
						iCurrPageInfo.set(preEndLine, preStartLine[0]);
					}
				} else {
					iCurrPageInfo.set(0, -1);
				}
				iOldActivePageIndex = iActivePageIndex;
				iActivePageIndex = (++iActivePageIndex) % 2;
				iPageDown = false;
				DoDrawInBackground();
			}
		}
		return scheduled;
	}


	public void ProcessIntervalColor() {
		iTextLayout.applyIntervalColor(iUnderLineType == 5, iCurrPageInfo.startLine,iLineIsIntervalBgColor);
	}

	public void Recycle() {
		iTextLayout.recycle();
		// iPageBitmap must be set before this. Bitmaps that are already recycled are skipped.
		for (int i = 0; i < iPageBitmap.length; i++) {
			if (iPageBitmap[i] != null && !iPageBitmap[i].isRecycled()) {
				iPageBitmap[i].recycle();
			}
		}
		iBgBitmap = null;
	}

	public void RelayoutAndFocusDraw(int startPos) {
		UpdateHorizontalMargin();
		iTextLayout.relayout();
		CalcIndexAndOffsetOfLastPage();
		int index = 0;
		boolean found = false;
		for (Iterator iter = iTextLayout.lines.iterator(); iter.hasNext(); ) {
			TextLine line = (TextLine) iter.next();
			if (startPos < line.start + line.length) {
				// a remark jump lands two lines above the remark's line
				if(iRemarkJumpId==line.remarkId && iRemarkJumpAdjust)
				{
					if(index>=2)
					    index-=2;
					else
					    index=0;
				}
				// The remark jump flags are cleared once any line matches, so a jump adjusts only
				// one relayout.
				iRemarkJumpId=-1;
				iRemarkJumpAdjust=false;
				found = true;
				break;
			}
			index++;
		}
		if (!found)
			index = 0;
		iCurrPageInfo.set(index, -1);
		// After a relayout the stacked page starts point at old line indices, so they are dropped.
		iPrePageStack.clear();
		ProcessIntervalColor();
		iScrollDYOffset = 0.0f;
		iStartPos = 0.0f;
		// Integer.MIN_VALUE marks that no page break line is set.
		iPageBreakLineIndex = Integer.MIN_VALUE;
		iChapterNameOrg = "";
		iPageEof = false;
		iPageBegin = false;
		this.DrawAndInvalidateNoAnim();
	}
	
	public void RelayoutAndFocusDraw(String rstLine) {
		UpdateHorizontalMargin();
		iTextLayout.relayout();
		CalcIndexAndOffsetOfLastPage();
		int index = 0;
		boolean found = false;
		for (Iterator iter = iTextLayout.lines.iterator(); iter.hasNext(); ) {
			TextLine line = (TextLine) iter.next();
			if (line.hasAnchors()) {
				Iterator iterator = line.anchors.names().iterator();
				int matched = 0;
				while (iterator.hasNext()) {
					String str = (String) iterator.next();
					// Anchor names are matched by suffix, and the first line with a match wins.
					if (str.endsWith(rstLine)) {
						matched = 1;
						break;
					}
				}
				if (matched == 1) {
					found = true;
					break;
				}
			}
			index++;
		}
		if (!found)
			index = 0;
		if(index<0)
			index=0;
		iCurrPageInfo.set(index, -1);
		iPrePageStack.clear();
		ProcessIntervalColor();
		iScrollDYOffset = 0.0f;
		iStartPos = 0.0f;
		iPageBreakLineIndex = Integer.MIN_VALUE;
		iChapterNameOrg = "";
		iPageEof = false;
		iPageBegin = false;
		this.DrawAndInvalidateNoAnim();
	}

	public void RelayoutAndReLocate(int startPos) {
		UpdateHorizontalMargin();
		iTextLayout.relayout();
		CalcIndexAndOffsetOfLastPage();
		int index = 0;
		// Nothing is drawn here. If startPos lies past every line, the current page and the stack
		// stay unchanged.
		for (Iterator iter = iTextLayout.lines.iterator(); iter.hasNext(); ) {
			TextLine line = (TextLine) iter.next();
			if (startPos < line.start + line.length) {
				if (index < 0) {
					index = 0;
				}
				iCurrPageInfo.set(index, -1);
				iPrePageStack.clear();
				iScrollDYOffset = 0.0f;
				break;
			}
			index++;
		}
		ProcessIntervalColor();
		iPageBreakLineIndex = Integer.MIN_VALUE;
		iChapterNameOrg = "";
	}

	public void RelayoutAndReLocateForRead(int startPos) {
		UpdateHorizontalMargin();
		iTextLayout.relayout();
		CalcIndexAndOffsetOfLastPage();
		int index = 0;
		boolean found = false;
		for (Iterator iter = iTextLayout.lines.iterator(); iter.hasNext(); ) {
			TextLine line = (TextLine) iter.next();
			if (startPos < line.start + line.length) {
				found = true;
				break;
			}
			index++;
		}
		if (!found)
			index = 0;
		if (index < 0) {
			index = 0;
		}
		// The visible end moves by the same amount as the start, e.g. start 10, end 30 and new
		// index 14 give end 34, so later paging keeps working before the next draw.
		iVisibleEndLineIndex = iVisibleEndLineIndex + index - iCurrPageInfo.startLine;
		iCurrPageInfo.set(index, -1);
		iPrePageStack.clear();
		ProcessIntervalColor();
		iScrollDYOffset = 0.0f;
		iPageBreakLineIndex = Integer.MIN_VALUE;
		iChapterNameOrg = "";
		iPageEof = false;
		iPageBegin = false;
	}

	public void RemoveHeadSection(int section) {
		iTextLayout.removeHeadSection(section);
	}

	public void RemoveTailSection(int section) {
		iTextLayout.removeTailSection(section);
	}

	/**
	 * 设置选择字体的起始位置
	 * 
	 * @param startPos char
	 * @param length char
	 */
	public boolean ScrollToInnerPositionForSearch(int startPos, int length,boolean draw)
	{
		boolean scroll = false;
		int index = 0;
		boolean found = false;
		for (Iterator iter = iTextLayout.lines.iterator(); iter.hasNext(); ) {
			TextLine line = (TextLine) iter.next();
			if (startPos < line.start + line.length) {
				iScrollDYOffset = 0.0f;
				iStartPos = 0.0f;
				found = true;
				break;
			}
			index++;
		}
		if (!found)
			index = 0;
		
		//处理文本选中状态
		iSelectStart=-1;
		iSelectStartLine = -1;
		int selectLength = 0;
		int selectBeginIndex = index;
		int selectCurrLineIndex = 0;
		TextLine line = null;
		int totalLineCount = iTextLayout.lines.size();
		iSelectStartLine = 0;
		for (int i = selectBeginIndex; i < totalLineCount; i ++){
			line = (TextLine) iTextLayout.lines.get(i);
			selectCurrLineIndex = i;
			//记录选中文字的起始位置
			if (i == selectBeginIndex ){
				iSelectStart = startPos - line.start;
				if(iSelectStart + length <= line.length){
					iSelectEnd = iSelectStart + length - 1;
					iSelectEndLine = iSelectStartLine;
					break;
				}else{
					selectLength = line.length - iSelectStart;
				}
			}else{
				if(startPos + length <= line.start + line.length){
					iSelectEnd = length - selectLength - 1;
					iSelectEndLine = selectCurrLineIndex - selectBeginIndex;
					break;					
				}else{
					selectLength = selectLength + line.length;
				}
			}
		}
		iPrePageStack.clear();
		// The listener is told the direction: forward when the target is at or after the current
		// start, backward otherwise.
		if(index >= iCurrPageInfo.startLine)
		{
			iCurrPageInfo.set(index, -1);
			if(draw)
			    iScrollListener.scrollChanged(Integer.MIN_VALUE, 1, 0, 0);
		}
		else
		{		
			iCurrPageInfo.set(index, -1);
			if(draw)
			    iScrollListener.scrollChanged(Integer.MIN_VALUE, 0, 0, 1);
		}
		if(iCurrPageInfo.startLine!= index) scroll = true;
		iPageBreakLineIndex = Integer.MIN_VALUE;
		iChapterNameOrg = "";
		this.DrawAndInvalidateNoAnim();
		return scroll;
	}
	
    public void ScrollToInnerPosition(int startPos)
	{
		int index = 0;
		boolean found = false;
		for (Iterator iter = iTextLayout.lines.iterator(); iter.hasNext(); ) {
			TextLine line = (TextLine) iter.next();
			if (startPos < line.start + line.length) {
				iScrollDYOffset = 0.0f;
				iStartPos = 0.0f;
				found = true;
				break;
			}
			index++;
		}
		if (!found)
			index = 0;

		iPrePageStack.clear();
		if(index >= iCurrPageInfo.startLine)
		{
			iCurrPageInfo.set(index, -1);
			iScrollListener.scrollChanged(Integer.MIN_VALUE, 1, 0, 0);
		}
		else
		{		
			iCurrPageInfo.set(index, -1);
			iScrollListener.scrollChanged(Integer.MIN_VALUE, 0, 0, 1);
		}

		iPageBreakLineIndex = Integer.MIN_VALUE;
		iChapterNameOrg = "";
		this.DrawAndInvalidateNoAnim();
	}
	

	public void ResetPercentBarXy() {
		iTopBatteryRect.setEmpty();
		iBottomBatteryRect.setEmpty();
	}

	/**
	 * Reset the Selection of current page
	 */
	public void ResetSelection() {
		iSelectStart = -1;
		iSelectEnd = -1;
		iTextSelectMode = false;
	}

	
	public void RestoreOldPageAnim(boolean iPageDown) {
		iScrollListener.OnRestoreOldPage();
		// The parameter hides the field, so the field is set through this.
		if (!iPageDown) {
			if (!iPrePageStack.isEmpty()) {
				iCurrPageInfo = (PageInfo) iPrePageStack.pop();
			}
			this.iPageDown = false;
		} else {
			// Cancelling a backward flip: the page saved in iNextPageInfo by PreparePrevPage
			// becomes current again, and the shown page goes back on the stack.
			iPrePageStack.push(iCurrPageInfo.copy());
			iCurrPageInfo.copyFrom(iNextPageInfo);
			this.iPageDown = true;
		}
		iOldActivePageIndex = iActivePageIndex;
		iActivePageIndex = (++iActivePageIndex) % 2;
		DoDrawInBackground();
		FlipNoAnim();
	}
	
	public void RestoreOldPageAnimForLoadmore(boolean animated) {
		iPageEof = false;
		iPageBegin = false;
		DoDrawInBackground();
		FlipNoAnim();
		if(animated)
		    iTextReader.BookBeginOrEndNotify(iPageDown, true);
	}
	
	public void RestoreToBookBegin(boolean bCover) {
		iOldActivePageIndex = iActivePageIndex;
		iActivePageIndex = (++iActivePageIndex) % 2;
		if(bCover)//封面
		{
			iBookBegin = true;
			iBookBeginOld = true;
			DoDrawCustomCoverBackground(-1);
		}
		else
		{
			iBookBegin = false;
			iBookBeginOld = false;
			DoDrawInBackground();
		}
		FlipNoAnim();
	}
	
	public void SetAntiAlias(boolean set) {
		iTextLayout.textPaint.setAntiAlias(set);
		iTextLayout.extraPaint.setAntiAlias(set);
	}

	public void SetBackgroundColor(int iBgColor) {
		if (iBgBitmap != null) {
			iBgBitmap = null;
			System.gc();
		}
		this.iBgColor = iBgColor;
		// The interval colour is the background darkened by 50 per channel, floored at 0, with
		// alpha 64. For example, (200, 30, 120) gives (150, 0, 70).
		int red = Color.red(iBgColor);
		int green = Color.green(iBgColor);
		int blue = Color.blue(iBgColor);
		if (red < 50)
			red = 0;
		else
			red -= 50;
		if (green < 50)
			green = 0;
		else
			green -= 50;
		if (blue < 50)
			blue = 0;
		else
			blue -= 50;
		// This local hides the field, which is assigned on the next line.
		int iIntervalBgColor = Color.argb(64, red, green, blue);
		this.iIntervalBgColor = iIntervalBgColor;
		// All three page edges are marked for repainting with the new colours.
		iPageEdgeRefreshFlag[0] = true;
		iPageEdgeRefreshFlag[1] = true;
		iPageEdgeRefreshFlag[2] = true;
	}

	public void SetBackgroundImage(Bitmap bitmap) {
		iBgBitmap = bitmap;
		// The centre pixel stands in for the image's colour, so the bitmap must be non-null and
		// not recycled.
		int color = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		if (red < 50)
			red = 0;
		else
			red -= 50;
		if (green < 50)
			green = 0;
		else
			green -= 50;
		if (blue < 50)
			blue = 0;
		else
			blue -= 50;
		iIntervalBgColor = Color.argb(64, red, green, blue);
		iPageEdgeRefreshFlag[0] = true;
		iPageEdgeRefreshFlag[1] = true;
		iPageEdgeRefreshFlag[2] = true;
		System.gc();
	}

	public void SetBookRemarks(BookRemark2 bookRemarks) {
		iTextLayout.setBookRemarks(bookRemarks);
	}

	public void SetBottomMargin(int marginBottom,boolean relay) {
		iMarginBottom = marginBottom;
		if (relay) {
			UpdatePageLineCount();
			CalcIndexAndOffsetOfLastPage();
			// The line count per page has changed, so the current start is kept with its second
			// value reset to -1, and the stacked pages are dropped.
			iCurrPageInfo.set(iCurrPageInfo.startLine, -1);
			iPrePageStack.clear();
		}
	}
	
    public void SetChangeSizeType(int changeSizeType)
	{
		iChangeSizeType=changeSizeType;
	}


	public void SetFakeBoldText(boolean set) {
		iTextLayout.textPaint.setFakeBoldText(set);
	}

	public void SetFontShadow(boolean show, int color) {
		if (show) {
			iTextLayout.textPaint.setShadowLayer(Prefs.valueL, Prefs.valueJ, Prefs.valueK, color);
			iTextLayout.extraPaint.setShadowLayer(Prefs.valueL, Prefs.valueJ, Prefs.valueK, color);
		} else {
			iTextLayout.textPaint.setShadowLayer(0, 2, 2, color);
			iTextLayout.extraPaint.setShadowLayer(0, 2, 2, color);
		}
	}

	public void SetLineSpace(int lineSpace) {
		iLineSpace = lineSpace;
		// The paragraph space follows the line space and is truncated, e.g. 10 * 1.5 = 15.
		iParaSpace = (int) (iLineSpace * iParaSpaceRate);
		UpdatePageLineCount();
		CalcIndexAndOffsetOfLastPage();
		iCurrPageInfo.set(iCurrPageInfo.startLine, -1);
		iPrePageStack.clear();
	}

	/**
	 * Set Notify Handler for Stat message
	 * 
	 * @param handler	Stat message handler
	 */
	public void SetNotifyHandler(Handler handler) {
		iNotifyHandler = handler;
	}

	public void SetOnScrollChangedListener(OnScrollChangedListener listener) {
		iScrollListener = listener;
	}

}
