package com.fenneLin.views;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Scroller;

import com.fenneLin.activityComm.TextReader;
import com.fenneLin.config.Prefs;
import com.fenneLin.chapter.TextLayout;
import com.fenneLin.chapter.PageInfo;
import com.fenneLin.utils.DeviceInfo;
import com.fenneLin.utils.GeneralUtil;

import java.math.BigDecimal;
import java.util.Stack;

public class PageTextView extends SurfaceView implements SurfaceHolder.Callback{
	
	public int iMarginHorizontal = 12;//左右边距
	public int iMarginTop = 6;//上边距
	public int iMarginBottom = 10;
	private int iAutoCountTextColor;
	private int iPercentTextColor;
	private int iHyperLinkColor;
	private int iTextColor = Color.BLACK;//内容字体颜色
	private int iTitleTextColor;//标题字体颜色
	private int iPageSpace;
	private OnScrollChangedListener iScrollListener;
	private int iUnderLineType = 0;
	private float iOldScrollYOffset;
	
	public int iPageEdgeWidth;
	private boolean[] iPageEdgeRefreshFlag = new boolean[3];
	private Rect iCanvasRect = new Rect();
	private float iAutoReadStep;
	private float iAutoReadYOffset;
	private boolean iAutoReading;
	Bitmap[] iPageBitmap;
	int iActivePageIndex = 0;
	private PageInfo iCurrPageInfo = new PageInfo();
	private Stack iPrePageStack = new Stack<Integer>(); //存放前几页内容的索引;

	private int iVisibleEndLineIndex = -1;
	private int iSysStatusBarHeight = 0;
	private int iTopCharPos = Integer.MIN_VALUE;
	boolean iScrollPage = false;
	private int iPageBreakLineIndex = Integer.MIN_VALUE;
	private boolean iDrawCache = true;
	private boolean iSurfaceInited = false;
	private Drawable iSelectUpCursor = null;
	private Drawable iSelectDownCursor = null;
	private RectF iSelectRegion = null;
	
	private boolean iRemarkJumpAdjust = false;
	private long iRemarkJumpId = -1;

	public long SetParaInfos(Object aCurList,int aStartIndex,String aBookName)
	{
		return iTextLayout.setParaInfos(aCurList,aStartIndex,aBookName);
	}
	public void SetParaSpace(float aRate, boolean aAdjust)
	{
		iParaSpaceRate = aRate;
		// e.g. lineSpace 10 with rate 1.5 gives a paragraph space of 15.
		iParaSpace = (int) (iLineSpace*aRate);
		if(aAdjust) {
			CalcIndexAndOffsetOfLastPage();
			// The old start no longer fits the new layout. It is marked unknown, and the saved
			// previous-page indices are cleared because they belong to the old layout.
			iCurrPageInfo.setStart(iCurrPageInfo.lineIndex, -1);//不是页首（未知起始）
			iPrePageStack.clear();
		}
	}
	
	private double iPercent;
	private int iPercentBarHeight;
	private int iTitleBarHeight;
	private int iPercentFontSize;
	private int iBatteryFontSize;
	private int iBatteryRectHeight;
	private StringBuilder iPercentSb = new StringBuilder(10);
	private TextPaint iPercentPaint;
	private int iBatteryInfo=100;
	private Rect iTopBatteryRect = new Rect();
	private Rect iBottomBatteryRect = new Rect();
	private Time iTime=new Time();
	private String iCurDateStr;
	private int iOldPercentBarHeight;
	private int iOldTitleBarHeight;
	public void SetPercent(double aPos)
	{
		iPercent = aPos;
		try{
			BigDecimal bd;
			// Rounds half up to two decimals, e.g. 12.3456 gives "12.35%". On NaN or infinity
			// BigDecimal throws, and the previous text is kept.
			bd = (new BigDecimal(iPercent).setScale(2, BigDecimal.ROUND_HALF_UP));
			iPercentSb.setLength(0);
			iPercentSb.append(bd.toString());
			iPercentSb.append('%');
		}catch (Exception e) {
		}
	}
	
	public void SetReadInfoTextSize(int size,boolean relayout)
	{
		iPercentFontSize = size;
		iBatteryFontSize = size-6;
		iBatteryRectHeight = size-4;
		iPercentBarHeight = (int)(size*1.6f);
		iTitleBarHeight = (int)(size*1.6f);
		iTopBatteryRect.setEmpty();
		iBottomBatteryRect.setEmpty();
		// The heights are saved before a hidden bar is set to 0, so switching the bar back on can
		// restore them. Size 20 gives a bar of 32, a battery font of 14 and a battery rect of 16.
		iOldPercentBarHeight = iPercentBarHeight;
		iOldTitleBarHeight = iTitleBarHeight;
		if (!Prefs.showTopReadInfo)
		{
			iTitleBarHeight = 0;
		}
		if (!Prefs.showBottomReadInfo)
		{
			iPercentBarHeight = 0;
		}
		iPercentPaint.setTextSize(iPercentFontSize);
		if (iTextLayout.titleLines != null && iTextLayout.titleLines.size() > 0)
		{
			CalcTitleBarXyPos();
		}
		iTextLayout.setViewSize(iWidth - iMarginHorizontal*2, iHeight - iMarginTop - iMarginBottom - iPercentBarHeight - iTitleBarHeight );
		if(relayout) {
			UpdatePageLineCount();
			CalcIndexAndOffsetOfLastPage();
			iCurrPageInfo.setStart(iCurrPageInfo.lineIndex, -1);//不是页首（未知起始）
			iPrePageStack.clear();
		}
	}
	
	private float iParaSpaceRate;
	
	public void SetRemarkJumpInfo(long lineNo,boolean adjust)
	{
		iRemarkJumpId = lineNo;
		iRemarkJumpAdjust = adjust;
	}
	private int iLineSpace;
	
	public void SetRemoveErrBreak(boolean aNewVal)
	{
		iTextLayout.setRemoveErrBreak(aNewVal);
	}
	public void SetScaleX(float aScaleX,boolean aAdjust)
	{
		iTextLayout.textPaint.setTextScaleX(aScaleX);
		iTextLayout.auxPaint.setTextScaleX(aScaleX);
		if(aAdjust)
		{
			iTextLayout.relayout();
		}
	}
	TextReader iTextReader;
	public void SetScrollerZero()
	{
		iScroller.setFinalY(0);
	}
	
	public void SetTextColor(int aTextColor,int aTitleColor)
	{
		iTextColor = aTextColor;
		iTitleTextColor = aTitleColor;
		int r = Color.red(aTextColor);
		int g = Color.green(aTextColor);
		int b = Color.blue(aTextColor);
		// Red is shifted by 100 and wraps, e.g. 0 becomes 100. Alpha 176 makes the percent and
		// link text partly see-through.
		iAutoCountTextColor = Color.argb(255, (r+100)%256, g, b);
		iPercentTextColor = Color.argb(176, r, g, b);
		iHyperLinkColor = Color.argb(176, r, g, (b+100)%255);
	}

	public void SetTextItalic(boolean aItalic)
	{
		if(aItalic)
		{
			iTextLayout.textPaint.setTextSkewX(-0.25f);
			iTextLayout.auxPaint.setTextSkewX(-0.25f);
		}
		else
		{
			iTextLayout.textPaint.setTextSkewX(0);
			iTextLayout.auxPaint.setTextSkewX(0);
		}
	}
	
	public void SetTextSize(int aNewSize){
		iTextLayout.setTextSize(aNewSize);
		// Underline types other than 0 and 5 need 4 extra pixels below the descent.
		iPageBottomSpace = iUnderLineType == 0 || iUnderLineType == 5?iTextLayout.getPaint((byte)0).descent():iTextLayout.getPaint((byte)0).descent() + 4;
		UpdatePageLineCount();
		
		iPageSpace = (iTextLayout.lineHeight + iLineSpace) * 1;
	}
	
	public void SetTopMargin(int aMargin,boolean aAdjust){
		iMarginTop = aMargin;
		
		if(!aAdjust)
			return;
		UpdatePageLineCount();
		
		CalcIndexAndOffsetOfLastPage();//计算最后一页的文本索引
		
		iCurrPageInfo.setStart(iCurrPageInfo.lineIndex, -1);//不是页首（未知起始）
		iPrePageStack.clear();
	}
	
	public boolean SetTypeface(String aTypefaceFile ,boolean aAdjust)
	{
		if(aTypefaceFile != null && aTypefaceFile.length()>0)
		{
			try
			{
				Typeface lTypeface = Typeface.createFromFile(aTypefaceFile);
				iTextLayout.setTypeface(lTypeface);
				if(aAdjust)
				{
					iTextLayout.relayout();
				}
			}
			catch (Exception e)
			{
				return false;
			}
		}
		else
		{	
			iTextLayout.setTypeface((Typeface)null);
			if(aAdjust)
			{
				iTextLayout.relayout();
			}
		}
		return true;
	}
	
	public void SetUnderlineType(int aUnderlineType)
	{
		iUnderLineType = aUnderlineType;
		CalcIndexAndOffsetOfLastPage();
	}
	private TextLayout iTextLayout;
	public int iPageLinesCount;
	
	private int iParaSpace;
	private float iPageBottomSpace;
	
	/**
	 * Returns false, changing nothing, when the counter is already at its limit for the current
	 * mode.
	 */
	public boolean SpeedAutoRead(boolean aSpeedUp)
	{
		boolean rtn = true;
		if(aSpeedUp)
		{//加速
			if(Prefs.autoReadMode == 2)
			{
				if(Prefs.columnWidths[Prefs.autoReadMode] < 60)//Max:60
					Prefs.columnWidths[Prefs.autoReadMode]++;
				else
					rtn = false;
			}
			else
			{
				if(Prefs.columnWidths[Prefs.autoReadMode] > 0)
				{
					Prefs.columnWidths[Prefs.autoReadMode] -= 2;
					if(Prefs.columnWidths[Prefs.autoReadMode] < 0)//Min:0
						Prefs.columnWidths[Prefs.autoReadMode] = 0;
					// The step grows as the counter falls. A counter of 0 gives (130-0)/120*2 ≈
					// 2.17 per frame and 120 gives ≈ 0.17. In mode 2 only the counter moves,
					// between 3 and 60, and the step is left alone.
					iAutoReadStep = (130 - Prefs.columnWidths[Prefs.autoReadMode])/120.f * 2;
				}
				else
					rtn = false;
			}
		}
		else
		{//减速
			if(Prefs.autoReadMode == 2)
			{
				if(Prefs.columnWidths[Prefs.autoReadMode] > 3)
					Prefs.columnWidths[Prefs.autoReadMode]--;
				else
					rtn = false;
			}
			else
			{
				if(Prefs.columnWidths[Prefs.autoReadMode] < 120)//Max:120
				{
					Prefs.columnWidths[Prefs.autoReadMode]+=2;
					if(Prefs.columnWidths[Prefs.autoReadMode] > 120)
						Prefs.columnWidths[Prefs.autoReadMode] = 120;
					iAutoReadStep = (130 - Prefs.columnWidths[Prefs.autoReadMode])/120.f * 2;
				}
				else
					rtn = false;
			}
		}
		return rtn;
	}
	
	public void SpeedAutoreadByOffset(float aOffset)
	{
		if(Prefs.autoReadMode == 0)//翻页模式
		{
			iAutoReadYOffset += aOffset;
			// In page mode the offset stays within 0..iHeight. In scroll mode it moves the scroll
			// delta too, with no clamp.
			if(iAutoReadYOffset < 0)
				iAutoReadYOffset = 0;
			else if(iAutoReadYOffset > iHeight)
				iAutoReadYOffset = iHeight;
		}
		else if(Prefs.autoReadMode == 1)//滚动模式
		{
			iAutoReadYOffset -= aOffset;
			iScrollDYOffset -= aOffset;
		}
	}
	
	/**
	 * 
	 * <br>Description:支持19版本全屏时是否计入状态栏高度
	 * <br>Return:void
	 *
	 * Param：
	 * @param aShown：true：不计状态栏高度；false：计入状态栏高度
	 * */
	public void SupportImmerseV19(boolean aShown)
	{
		// Status bar height is only counted from API 19 on. aShown true leaves it out.
		if(android.os.Build.VERSION.SDK_INT >= 19)
		{
			if(aShown)
				this.iSysStatusBarHeight = 0;
			else
				this.iSysStatusBarHeight = DeviceInfo.iSys_status_height;
		}
		
	}

	public void SwitchBottomReadInfo()
	{
		if (Prefs.showBottomReadInfo)
		{
			UpdateBottomReadInfo();
		}
		else
		{
			this.iPercentBarHeight = 0;
			UpdatePageLineCount();
			iBottomBatteryRect.setEmpty();
			CalcIndexAndOffsetOfLastPage();
			iCurrPageInfo.setStart(this.iCurrPageInfo.lineIndex, -1);
			this.iPrePageStack.clear();
			DrawAndInvalidateNoAnim();
		}
	}
	
	public void SwitchFullScreen(boolean aEnable) {
		SupportImmerseV19(aEnable);
		iHeight = getHeight();
		UpdatePageLineCount();
		ResetPercentBarXy();
		SwitchPageEdge(false);
		CalcIndexAndOffsetOfLastPage();
		iCurrPageInfo.setStart(iCurrPageInfo.lineIndex, -1);
		iPrePageStack.clear();
		DrawAndInvalidateNoAnim();
		// Cleared after the full-screen switch has been applied.
		iChangeSizeType = 0;
	}
	
	public void SwitchPageEdge(boolean aDo)
	{
		if(aDo)
			Prefs.showPageEdge = !Prefs.showPageEdge;//切换类型
		if(Prefs.showPageEdge)
		{
			switch(DeviceInfo.DefaultDisplayMetrics().densityDpi)
			{
			case DisplayMetrics.DENSITY_LOW:iPageEdgeWidth = 12;break;
			case DisplayMetrics.DENSITY_MEDIUM:iPageEdgeWidth = 15;break;
			case DisplayMetrics.DENSITY_HIGH:iPageEdgeWidth = 18;break;
			default:iPageEdgeWidth = 21;break;
			}
		}
		else
			iPageEdgeWidth = 0;
		// iOldWidth holds the full surface width. The page edge is taken out of the drawable
		// width.
		this.iWidth = this.iOldWidth - iPageEdgeWidth;
		
		this.iCanvasRect.set(0, 0, iWidth, iHeight);
		// All three page bitmaps are marked for redraw because their width changed.
		iPageEdgeRefreshFlag[0]=true;iPageEdgeRefreshFlag[1]=true;iPageEdgeRefreshFlag[2]=true;//all of the three pages refresh
	}

	public void SwitchReadMode(boolean aScrollPage) {
		iCurrPageInfo.setStart(iCurrPageInfo.lineIndex, -1);
		
		iScrollDYOffset = 0.0f;
		iStartPos = 0.0f;
		this.iPrePageStack.clear();
		iDrawCache = true;
		if(aScrollPage)
			iScrollPage = false;
		this.DrawAndInvalidateNoAnim();
	}

	
	public void SwitchTopReadInfo()
	{
		if (Prefs.showTopReadInfo)
		{
			UpdateTopReadInfo();
		}
		else
		{
			this.iTitleBarHeight = 0;
			UpdatePageLineCount();
			iTopBatteryRect.setEmpty();
			CalcIndexAndOffsetOfLastPage();
			iCurrPageInfo.setStart(this.iCurrPageInfo.lineIndex, -1);
			this.iPrePageStack.clear();
			DrawAndInvalidateNoAnim();
		}
	}
	
	public boolean TopLinePosPercent() {
		// True while the current line is within the first two pages' worth of lines.
		return this.iCurrPageInfo.lineIndex < this.iPageLinesCount * 2 ? true
				: false;
	}
	
	public boolean TouchEventIsInPercentBar(int x, int y) {
		boolean inYrange;
		boolean inXrange;
		int barHeight=this.iHeight;
		// The hit area is the middle quarter of the height and the middle third of the width. For
		// 800×600 that is y 300–500 and x 200–400.
		if (y >= barHeight / 2 - barHeight / 4 / 2
				&& y <= barHeight / 2 + barHeight / 4 / 2) {
			inYrange = true;
		}else{
			inYrange = false;
		}
		if (x >= this.iWidth / 3 && x <= this.iWidth * 2 / 3) {
			inXrange = true;
		} else {
			inXrange = false;
		}
		return (inYrange && inXrange);
	}

	public boolean UpdateAutoReadFrame1(float aFlingSize)
	{
		boolean rtn = true;
		iAutoReadYOffset += aFlingSize;
		// A full screen height of travel counts as one page turn. The offset restarts at 0, and
		// false is returned at the end of the book.
		if(iAutoReadYOffset >= iHeight)
		{//翻页
			iAutoReadYOffset = 0;
			iTextReader.UpdateReadPercent(Double.NEGATIVE_INFINITY);
			iScrollListener.scrollChanged(Integer.MIN_VALUE, 1, 0, 0);
			if(IsEndOfBook())
			{//滚到最后一页了
				return false;
			}
		}
		iPageDown=true;
		iScrollDYOffset += (aFlingSize);
		DoDrawTextContentForFling(false);
		return rtn;
	}

	public void UpdateBatteryInfo(int aLevel)
	{
		iBatteryInfo = aLevel;

		// The bar is redrawn only while no scroll, auto read or first move is in progress.
		if(iScroller.isFinished() && !iAutoReading && !iFirstMoveEvent)
		{
			DoDrawPercentBarBackground();
			FlipNoAnim();
		}
	}
	
	public void UpdateBookRemark(long id, int bookMark_progress)
	{
		iTextLayout.updateRemark(id, bookMark_progress);
	}
	public void UpdateBookRemark(long id, String bookMark_progress)
	{
		iTextLayout.updateRemarkText(id, bookMark_progress);
	}

	public void UpdateBottomReadInfo()
	{   
		boolean changed = false;
		if (Prefs.showBottomReadInfo)
		{
			// When every bottom slot is 5, the bar takes no height. Lines are only recounted when
			// the height really changed.
			if (Prefs.defaultIndex.bottomLeft == 5 && Prefs.defaultIndex.bottomCenter == 5 && Prefs.defaultIndex.bottomRight == 5)
			{
				if (this.iPercentBarHeight > 0)
				{
					iPercentBarHeight = 0;
					changed = true;
				}
			}
			else
			{
				if (this.iPercentBarHeight <= 0)
				{
					iPercentBarHeight = iOldPercentBarHeight;
					changed = true;
				}
			}
			if (changed)
			{
				UpdatePageLineCount();
				iBottomBatteryRect.setEmpty();
				CalcIndexAndOffsetOfLastPage();
				iCurrPageInfo.setStart(this.iCurrPageInfo.lineIndex, -1);
				this.iPrePageStack.clear();
			}
			DrawAndInvalidateNoAnim();
		}
	}
	
	public void UpdateChapterName()
	{
		// Set back to its starting unset value before the redraw.
		iPageBreakLineIndex = Integer.MIN_VALUE;
		DrawAndInvalidateNoAnim();
	}
	
	public void UpdateHorizontalMargin()
	{
		if(Prefs.horizontalMargin==-1)
		{
			// -1 means automatic: half the width left over after whole characters fit goes to each
			// side. With width 720, charSpace 2 and charWidth 30: 722 % 32 = 18, so the margin is
			// 9.
			iMarginHorizontal=(int) ((iWidth+Prefs.charSpace)%(iTextLayout.charWidth+Prefs.charSpace)/2.0f);
		}
		else
			iMarginHorizontal = Prefs.horizontalMargin;
		iTextLayout.setViewSize(iWidth - iMarginHorizontal*2, iHeight - iMarginTop - iMarginBottom - iPercentBarHeight - iTitleBarHeight - iSysStatusBarHeight);
	} 
	
	public void UpdatePageLineCount()
	{
		// One line spacing is added back because the last line needs none below it. With height
		// 800, margins 6 and 10, no bars, lineHeight 30 and lineSpace 10: (800+10-16)/40 = 19
		// lines, and integer division drops the partial line.
		iPageLinesCount = (iHeight+iLineSpace-iMarginTop - iMarginBottom -iPercentBarHeight-iTitleBarHeight-iSysStatusBarHeight)/
			(iTextLayout.lineHeight + iLineSpace);
	}
	public void UpdatePercent(double aPercent)
	{
		SetPercent(aPercent);
		if(iScroller.isFinished() && !iAutoReading && !iFirstMoveEvent)
		{
			// If content was drawn without the cache, the whole page is redrawn, not just the bar.
			if(!iDrawCache)
			{
				iDrawCache = true;
				DoDrawTextContentForFling(true);
			}
			else
				DoDrawPercentBarBackground();
			FlipNoAnim();
		}
	}
	
	public void UpdateTime() {
		iTime.setToNow();
		iCurDateStr=iTime.format("%H:%M");
		if (this.iScroller.isFinished() && !this.iAutoReading
				&& !this.iFirstMoveEvent) {
			DoDrawPercentBarBackground();
			FlipNoAnim();
		}
	}

	public void UpdateTopReadInfo()
	{
		boolean changed=false;
		if (Prefs.showTopReadInfo)
		{
			// When both top slots are 5, the title bar takes no height.
			if (Prefs.defaultIndex.topLeft == 5 && Prefs.defaultIndex.topRight == 5){
				if (this.iTitleBarHeight > 0){
					this.iTitleBarHeight = 0;
					changed=true;
				}
			}
			else{
				if (this.iTitleBarHeight <= 0)
				{
					iTitleBarHeight = iOldTitleBarHeight;
					changed=true;
				}
			}
			if(changed)
			{
				UpdatePageLineCount();
				iTopBatteryRect.setEmpty();
				CalcIndexAndOffsetOfLastPage();
				iCurrPageInfo.setStart(this.iCurrPageInfo.lineIndex, -1);
				this.iPrePageStack.clear();
			}
			CalcTitleBarXyPos();
			DrawAndInvalidateNoAnim();
		}
	}
	
	@Override
	public void computeScroll()
	{
		super.computeScroll();
		if(!iSurfaceInited)
			return;
		// iAnimReason 0 means no animation. After the end handling it is set back to 0, so that
		// handling runs only once.
		if(iScroller.computeScrollOffset() && iAnimReason != 0)
		{
			if(iScrollPage)
			{
				int x = iScroller.getCurrX();
				int y = iScroller.getCurrY();
				invalidate();
				DoPageAnim(x, y);
			}
			else
			{
				if(Prefs.readMode == 0)
				{//翻页模式
					int x = iScroller.getCurrX();
					int y = iScroller.getCurrY();
					invalidate();
					DoGesturePageAnim(x, y);
				}
				else
				{//滚动模式
					if(iAnimReason == 3)
					{
						int x = iScroller.getCurrX();
						int y = iScroller.getCurrY();
						invalidate();
						DoGesturePageAnim(x, y);
					}
					else
					{
						float posy = iScroller.getCurrY();
						// Only the change since the last frame is applied, so iOldScrollYOffset
						// must follow the scroller's Y.
						iScrollDYOffset = posy - iOldScrollYOffset;
						invalidate();
						DoDrawTextContentForFling(false);
						iOldScrollYOffset = posy;
					}
				}
			}
		}
		else//动画结束
		{
			if(iAnimReason == 1)
			{//惯性移动
				if(iPageDown)
					iScrollListener.scrollChanged(0, 1, 0, 0);
				else
					iScrollListener.scrollChanged(0, 0, 0, 1);
				// Cleared so the redraw after a fling works out the visible end line again.
				iVisibleEndLineIndex = -1;
				DrawAndInvalidateNoAnim();
			}
			else if(iAnimReason == 2)
			{
			}
			else if(iAnimReason == 3)
			{//手势动画结束
				SwitchPageIndex();
			}
			iAnimReason = 0;
		}
	}
	
	public Bitmap getCurrentBitmap() {
		return iPageBitmap[iActivePageIndex];
	}
	
	public int getSelectRegionHeight()
	{
		// Needs a selection region and both cursors set. The cursor heights are taken off the
		// region height.
		return (int) (iSelectRegion.height()-(iSelectDownCursor.getBounds().height()+iSelectUpCursor.getBounds().height()));
	}
	
	int iAnimReason;
	boolean iFirstMoveEvent;
	float iStartPos;
	float iScrollDYOffset;
	Scroller iScroller ;
	private boolean iPageDown = true;
	public int iWidth;
	public int iOldWidth;
	public int iHeight;
	public int iChangeSizeType;

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Same width means a height-only change. A first call or a width change takes the full
		// setup below.
		if(this.iSurfaceInited && iOldWidth == width)
		{
			if(this.iHeight != height)
			{
				// A height drop equal to the navigation bar is ignored unless iChangeSizeType is
				// -1.
				if(CanHideSystemUi() && (iHeight-height) == GeneralUtil.getNavigationBarHeight(getContext())
						&& iChangeSizeType != -1)
				{//隐藏导航栏导致的高度变化，不处理
					;
				}
				else
				{
					this.iHeight = height;
					UpdatePageLineCount();
					ResetPercentBarXy();
					SwitchPageEdge(false);
					OnConfigurationChanged();
					CalcIndexAndOffsetOfLastPage();
					iCurrPageInfo.setStart(iCurrPageInfo.lineIndex,-1);
					iPrePageStack.clear();
					DrawAndInvalidateNoAnim();
					iChangeSizeType = 0;
				}
			}
			else//只画，不设置
				DrawAndInvalidateNoAnim();
		}
		else
		{
			if(CanHideSystemUi() && this.iSurfaceInited && iOldWidth-width == GeneralUtil.getNavigationBarWidth(getContext()))
			{//隐藏导航栏导致的宽度变化，不处理
				;
			}
			else
			{
				this.iHeight = height;
				UpdatePageLineCount();
				ResetPercentBarXy();
				// iOldWidth must be set before SwitchPageEdge, which derives iWidth from it minus
				// the edge width.
				this.iWidth = width;
				iOldWidth = width;
				SwitchPageEdge(false);
				OnConfigurationChanged();
				iTextLayout.setViewSize(this.iWidth - iMarginHorizontal*2, this.iHeight - iMarginTop - iMarginBottom - iPercentBarHeight - iTitleBarHeight - iSysStatusBarHeight);
				iTextReader.ClearSelectMode();
				if(iTopCharPos == Integer.MIN_VALUE)
					DrawAndInvalidateNoAnim();
				else
				{
					// The pending top character position is applied once, then set back to its
					// unset value.
					RelayoutAndFocusDraw(this.iTopCharPos);
					iTopCharPos = Integer.MIN_VALUE;
				}
			}
			// Set even when the navigation-bar change is ignored, so later calls take the
			// same-width path.
			this.iSurfaceInited = true;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
}
