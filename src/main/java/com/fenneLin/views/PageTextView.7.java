package com.fenneLin.views;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Scroller;

import com.fenneLin.activityComm.TextReader;
import com.fenneLin.config.Prefs;
import com.fenneLin.chapter.BookRemark;
import com.fenneLin.chapter.TextLayout;
import com.fenneLin.chapter.RemarkTip;
import com.fenneLin.chapter.BookRemark2;
import com.fenneLin.chapter.TextLine;
import com.fenneLin.chapter.PageInfo;
import com.fenneLin.utils.GeneralUtil;
import java.util.ArrayList;
import java.util.List;

public class PageTextView extends SurfaceView implements SurfaceHolder.Callback
{
	private SurfaceHolder iHolder;
	public int               iWidth;
	public int               iHeight;
	private Rect             iClipRect = new Rect();//绝对区域
	private int iLineSpace,iParaSpace;
	public int               iMarginTop   = 6;
	public int               iMarginBottom   = 10;
	public int               iMarginHorizontal     = 12;//单边
	private int iTitleBarHeight = 0;
	private int iPercentBarHeight = 0;
	private int iSysStatusBarHeight = 0;
	public int iPageLinesCount = 0;
	private float iPageBottomSpace;
	int iActivePageIndex = 0,iOldActivePageIndex = 0;
	Bitmap  iPageBitmap[];
	private Canvas  iPageCanvas[];
	private PageInfo iCurrPageInfo = new PageInfo();
	private int   iVisibleEndLineIndex = -1;
	/*
	 * 文本绘制类
	 */
	private TextPaint	                        iPercentPaint;
	/*
	 * 章节解释类
	 */
	private TextLayout                    iTextLayout;
	/*
	 * 翻页滚动控制类,可设置通知类
	 */
    Scroller            iScroller;
    int                       iAnimReason;
    private float             iOldScrollYOffset=0;
    float iScrollDYOffset;
	public boolean             iPageBegin = false,iPageEof = false;
	public boolean iBookBegin=false;
	private boolean iPageDown = true;
    private OnScrollChangedListener iScrollListener;
    TrueBookAnim iTrueBookAnim;
	/*
	 * 文本滚动动画,交给主程序处理类
	 */
	private Handler           iTimerHandler;
	int iTimeCount;
	 private boolean iAutoReading = false, iAutoReadingPaused = false;
	 private   float             iAutoReadYOffset,iAutoReadStep; 
	private Handler iNotifyHandler = null;
	private boolean iDrawCache = true;
	private boolean iSurfaceInited = false;
	PointF mTouch = new PointF();
	/*
	 * 复制粘贴选择相关参数
	 */
	private   boolean           iTextSelectMode=false,iSelectMoveUp=false,iSelectMoveDown=false;
	private   int               iSelectStart=-1,iSelectEnd=-1;
	private   int               iSelectStartLine=-1,iSelectEndLine=-1;
	private   int               iSelectTopScrollDis,iSelectBottomScrollDis;
	private   Drawable          iSelectUpCursor=null,iSelectDownCursor=null;
	private List iRemarkTipList = new ArrayList();
	/*
	 * 电池,时间刷新相关参数
	 */
	private   String            iCurDateStr;//HH:mm
	private   StringBuilder     iPercentSb = new StringBuilder(10);
	private   Time              iTime = new Time();
	boolean iScrollPage = false;
	boolean iDragFromRight;
	 boolean            iFirstMoveEvent;
	 float iStartPos;
	TextReader iTextReader;

	private void initialize()
	{
		setWillNotDraw(true);
		this.iScroller = new Scroller(getContext());
		SwitchPageEdge(false);
		this.iTrueBookAnim = new TrueBookAnim(this);
		this.iHolder = getHolder();
		this.iHolder.addCallback(this);
		this.iHolder.setFormat(4);
		this.iPageBitmap = new Bitmap[2];
		this.iPageCanvas = new Canvas[2];
		this.iTime.setToNow();
		this.iCurDateStr = this.iTime.format("%H:%M");
		// The text area is the view size less both horizontal margins and every vertical margin
		// and bar, taken from the values these fields hold when this runs.
		this.iTextLayout = new TextLayout(this.iWidth - this.iMarginHorizontal * 2,
				this.iHeight - this.iMarginTop - this.iMarginBottom - this.iPercentBarHeight - this.iTitleBarHeight - this.iSysStatusBarHeight);
		this.iPercentPaint = new TextPaint();
		this.iPercentPaint.setAntiAlias(true);
		this.iPercentPaint.setTypeface(null);
	}
	public long AddBookRemark(BookRemark paramBookRemark)
	  {
	    return this.iTextLayout.addBookRemark(paramBookRemark);
	  }
	public void AppendBookRemarks(BookRemark2 paramBookRemark2)
	  {
	    this.iTextLayout.appendBookRemarks(paramBookRemark2);
	  }
	public long AppendParaInfos(Object paramObject, int paramInt, String paramString)
	  {
	    return this.iTextLayout.appendParaInfos(paramObject, paramInt, paramString);
	  }
	public boolean BottomLinePosPercent()
	  {
	    // True when fewer than three pages of lines remain after the visible end. For example, 100
	    // lines, end 80 and 10 lines per page give 20 < 30.
	    return this.iTextLayout.lines.size() - this.iVisibleEndLineIndex < 3 * this.iPageLinesCount;
	  }
	public boolean CanLayoutAndDraw()
	{
		return this.iSurfaceInited;
	}
	public int CheckAutoSelect()
	{
		if (this.iTextLayout.lines.size() > 0)
		{
			int middle = this.iCurrPageInfo.startLine + (this.iVisibleEndLineIndex - this.iCurrPageInfo.startLine) / 2;
			int flipped = 0;
			int sign = 1;
			int step = 0;
			while (true)
			{
				int index = middle + step * sign;
				if (index >= this.iVisibleEndLineIndex || index < this.iCurrPageInfo.startLine)
				{
					return 0;
				}
				TextLine line = (TextLine)this.iTextLayout.lines.get(index);
				// Lines of type 39 or 10 are skipped, as are lines with three or fewer visible
				// characters.
				if (line.type != 39 && line.type != 10 && line.charCount - line.leadingSkip - line.trailingSkip > 3)
				{
					this.iTextSelectMode = true;
					this.iSelectStartLine = index;
					this.iSelectEndLine = index;
					this.iSelectStart = line.charCount / 2;
					this.iSelectEnd = this.iSelectStart;
					this.iSelectMoveUp = true;
					this.iSelectMoveDown = true;
					InitSelectBar();
					DoDrawTextContentForFling(true);
					FlipNoAnim();
					CalcSelectScope();
					// The edge distance is the larger of the top chrome plus 50 and a tenth of the
					// height. With margin 6 and no bars on an 800-pixel view, 56 against 80 gives
					// 80.
					this.iSelectTopScrollDis = this.iTitleBarHeight + this.iSysStatusBarHeight + this.iMarginTop + 50 > this.iHeight / 10
							? this.iTitleBarHeight + this.iSysStatusBarHeight + this.iMarginTop + 50 : this.iHeight / 10;
					this.iSelectBottomScrollDis = this.iMarginBottom + this.iPercentBarHeight + 50 > this.iHeight / 10
							? this.iMarginBottom + this.iPercentBarHeight + 50 : this.iHeight / 10;
					return 1;
				}
				// 从中间行开始,交替向上下扩展查找
				if (step == 0)
				{
					step++;
					continue;
				}
				if (flipped == 0)
				{
					sign *= -1;
					flipped++;
					continue;
				}
				sign *= -1;
				step++;
				flipped = 0;
			}
		}
		return 0;
	}
	public int CheckMarkPoint(MotionEvent event)
	{
		int result = 0;
		int size = this.iTextLayout.lines.size();
		if (size > 0)
		{
			float x = event.getX();
			float y = event.getY();
			int maxBottom = this.iHeight - this.iMarginBottom - this.iPercentBarHeight;
			// The rect starts with zero height at the top of the text area. Each line's top takes
			// the previous bottom, so the hit areas tile the page without gaps.
			RectF lineRect = new RectF(this.iMarginHorizontal, this.iTitleBarHeight + this.iSysStatusBarHeight + this.iMarginTop,
					this.iWidth - this.iMarginHorizontal, this.iTitleBarHeight + this.iSysStatusBarHeight + this.iMarginTop);
			int lineIndex = this.iCurrPageInfo.startLine;
			TextLine line = null;
			while (lineIndex < size && lineIndex < this.iVisibleEndLineIndex)
			{
				line = (TextLine)this.iTextLayout.lines.get(lineIndex);
				lineRect.top = lineRect.bottom;
				lineRect.left = this.iMarginHorizontal + line.charX[line.leadingSkip];
				// charX is read at charCount - trailingSkip, so it must hold one entry past the
				// last visible character.
				lineRect.right = this.iMarginHorizontal + line.charX[line.charCount - line.trailingSkip];
				float lineTop = line.top;
				float lineBottom = line.height + lineTop;
				// The bottom reaches half the line or paragraph spacing below the text and is
				// clamped above the bottom margin and percent bar.
				lineRect.bottom = (line.paraEnd ? this.iParaSpace : this.iLineSpace) / 2 + lineBottom;
				if (lineRect.bottom > maxBottom)
					lineRect.bottom = maxBottom;
				if (!lineRect.contains(x, y))
				{
					lineIndex++;
					continue;
				}
				// Type 39 lines never start a selection, and type 10 lines post their content
				// instead.
				if (line.type != 39)
				{
					if (line.type == 10)
						result = -1;
					else
						result = 1;
				}
				break;
			}
			if (result == -1)
			{
				String content = line.getContent();
				// Removing pending messages first leaves only the newest one queued when taps
				// repeat.
				this.iNotifyHandler.removeMessages(50000);
				this.iNotifyHandler.obtainMessage(50000, content).sendToTarget();
			}
			else if (result == 1)
			{
				this.iTextSelectMode = true;
				this.iSelectStartLine = lineIndex;
				this.iSelectEndLine = lineIndex;
				int charIndex = -1;
				int charEnd = line.charCount - line.trailingSkip;
				for (int n = line.leadingSkip + 1; n < charEnd; n++)
				{
					// Each boundary is moved left by half of Prefs.valueU before the comparison.
					// charIndex is the character just before the first shifted boundary to the
					// right of the touch.
					if (line.charX[n] + this.iMarginHorizontal - Prefs.valueU / 2 > x)
					{
						charIndex = n - 1;
						break;
					}
				}
				// A touch past every shifted boundary selects the last visible character.
				if (charIndex == -1)
					charIndex = line.charCount - 1 - line.trailingSkip;
				this.iSelectStart = charIndex;
				this.iSelectEnd = charIndex;
				int offset = 0;
				StringBuilder builder = new StringBuilder();
				if (lineIndex > 0)
				{
					TextLine prevLine = (TextLine)this.iTextLayout.lines.get(lineIndex - 1);
					if (!prevLine.paraEnd)
					{
						builder.append(prevLine.text);
						offset = prevLine.charCount + 0;
					}
				}
				TextLine curLine = (TextLine)this.iTextLayout.lines.get(lineIndex);
				StringBuilder paraBuilder = builder.append(curLine.text);
				int selectOffset = offset + this.iSelectStart;
				if (!curLine.paraEnd && lineIndex < this.iTextLayout.lines.size() - 1)
					paraBuilder.append(((TextLine)this.iTextLayout.lines.get(lineIndex + 1)).text);
				this.iSelectMoveUp = true;
				this.iSelectMoveDown = true;
				InitSelectBar();
				DoDrawTextContentForFling(true);
				FlipNoAnim();
				CalcSelectScope();
				this.iSelectTopScrollDis = this.iTitleBarHeight + this.iSysStatusBarHeight + this.iMarginTop + 50 > this.iHeight / 10
						? this.iTitleBarHeight + this.iSysStatusBarHeight + this.iMarginTop + 50 : this.iHeight / 10;
				this.iSelectBottomScrollDis = this.iMarginBottom + this.iPercentBarHeight + 50 > this.iHeight / 10
						? this.iMarginBottom + this.iPercentBarHeight + 50 : this.iHeight / 10;
				return result;
			}
			return result;
		}
		return 0;
	}
	 public boolean CheckPointInCursor(float x, float y)
	  {
	    boolean b = true;
	    // Both flags are cleared first. The up cursor is checked before the down one, so it wins
	    // where their bounds overlap.
	    this.iSelectMoveUp = false;
	    this.iSelectMoveDown = false;
	    if (this.iSelectUpCursor != null && this.iSelectUpCursor.getBounds().contains((int)x, (int)y))
	    	this.iSelectMoveUp = true;
	    else if (this.iSelectDownCursor != null && this.iSelectDownCursor.getBounds().contains((int)x, (int)y))
	    	this.iSelectMoveDown = true;
	    else
	    	b = false;
	    return b;
	  }
	
	 public void ClearSelection()
	 {
	     this.iSelectStart = -1;
	     this.iSelectEnd = -1;
	     this.iTextSelectMode=false;
	     iCurrPageInfo.setPosition(this.iCurrPageInfo.startLine, -1);
	     // Scroll offsets are kept when Prefs.sizeY is 1.
	     if(Prefs.sizeY!=1)
	     {
	       iScrollDYOffset=0;
	       iStartPos=0;
	     }
	     this.DrawAndInvalidateNoAnim();
	 }
	 
	 public boolean CompareLayoutParam(long paramLong)
	  {
	    int i = getResources().getConfiguration().orientation;
	    long l = 50L + Prefs.valueU;
	    int j = this.iTextLayout.layoutMode;
	    // Packs the layout inputs into one key by adding shifted values: top plus bottom margin in
	    // bits 0-7, horizontal margin from bit 8, line space from 16, paragraph space from 24, 50
	    // plus Prefs.valueU from 32, layoutMode from 40 and orientation from 48. Each field must
	    // stay below 256 or it carries into the next one and different layouts can give the same
	    // key. Margins 6 and 10 with horizontal 12 give 16 + (12 << 8) = 3088 in the low bits.
	    return paramLong == 0L + (this.iMarginTop + this.iMarginBottom) + ((long)this.iMarginHorizontal << 8) + ((long)this.iLineSpace << 16) + ((long)this.iParaSpace << 24) + (l << 32) + ((long)j << 40) + ((long)i << 48);
	  }
	 public String CurrentPercent()
	  {
	    return this.iPercentSb.toString();
	  }
	public boolean DeleteAllBookRemark(long paramLong)
	  {
	    return this.iTextLayout.deleteAllBookRemark(paramLong);
	  }

	 public boolean DeleteBookRemark(long paramLong)
	  {
	    return this.iTextLayout.deleteBookRemark(paramLong);
	  }
	public void DisableDrawCoverFlag()
	{
		this.iBookBegin = false;
	}
	public void DoAutoRead()
	{
		if (this.iTimerHandler == null)
		{
			this.iTimerHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// 自动阅读的一次计时
					if (!iAutoReading || iAutoReadingPaused)
						return;
					// The message code is the auto-read mode taken from Prefs.sizeW. Code 2 counts
					// down whole pages; any other code moves iAutoReadYOffset a step per tick.
					if (msg.what == 2)
					{
						if (--iTimeCount <= 0)
						{
							// The countdown is reloaded before the page turn. When PageDown fails,
							// the chain stops and the reader is told.
							iTimeCount = Prefs.columnWidths[Prefs.sizeW];
							if (!PageDown(true))
							{
								iTextReader.OnAutoReadCompleted();
								return;
							}
						}
						sendEmptyMessageDelayed(msg.what, 1000L);
					}
					else
					{
						iAutoReadYOffset += iAutoReadStep;
						invalidate();
						sendEmptyMessageDelayed(msg.what, Prefs.columnWidths[Prefs.sizeW]);
					}
				}
			};
		}
		if (Prefs.sizeW == 0)
		{
			this.iScrollPage = true;
			if (PrepareNextPage(true))
			{
				// The step shrinks as the interval grows. An interval of 40 gives (130 - 40) / 120
				// * 2 = 1.5 per tick, and an interval of 130 or more gives no forward movement.
				this.iAutoReadStep = (130 - Prefs.columnWidths[Prefs.sizeW]) / 120.0F * 2.0F;
				this.iAutoReadYOffset = 0;
				this.iAutoReading = true;
				this.iAutoReadingPaused = false;
				this.iClipRect.set(0, 0, this.iWidth, (int)this.iAutoReadYOffset);
				this.iTimerHandler.sendEmptyMessageDelayed(Prefs.sizeW, 400L);
			}
			else
			{
				this.iTextReader.OnAutoReadCompleted();
			}
		}
		else if (Prefs.sizeW == 1)
		{
			if (!IsEndOfBook())
			{
				this.iAutoReadStep = (130 - Prefs.columnWidths[Prefs.sizeW]) / 120.0F * 2.0F;
				this.iScrollPage = false;
				this.iAutoReading = true;
				this.iAutoReadingPaused = false;
				this.iAutoReadYOffset = 0;
				this.iTimerHandler.sendEmptyMessageDelayed(Prefs.sizeW, 400L);
			}
			else
			{
				this.iTextReader.OnAutoReadCompleted();
			}
		}
		else if (Prefs.sizeW == 2)
		{
			if (!IsEndOfBook())
			{
				this.iScrollPage = false;
				this.iAutoReading = true;
				this.iAutoReadingPaused = false;
				this.iAutoReadYOffset = 0;
				// The first message is sent at once and only decrements. With an interval of N,
				// the first page turn comes after N one-second ticks, the same as later turns.
				this.iTimeCount = Prefs.columnWidths[Prefs.sizeW] + 1;
				this.iTimerHandler.sendEmptyMessage(Prefs.sizeW);
			}
			else
			{
				this.iTextReader.OnAutoReadCompleted();
			}
		}
	}
	public boolean DoClick(MotionEvent event)
	{
		int result = 0;
		int size = this.iTextLayout.lines.size();
		if (size > 0)
		{
			float x = event.getX();
			float y = event.getY();
			Rect rect = new Rect();
			int padX = GeneralUtil.dip2px(getContext(), 5.0F);
			int padY = GeneralUtil.dip2px(getContext(), 10.0F);
			// Remark tips are tested before text lines, each padded by 5 dp horizontally and 10 dp
			// vertically, and the first tip hit wins.
			for (int n = 0; n < this.iRemarkTipList.size(); n++)
			{
				RemarkTip tip = (RemarkTip)this.iRemarkTipList.get(n);
				rect.set(tip.bounds.left - padX, tip.bounds.top - padY, tip.bounds.right + padX, tip.bounds.bottom + padY);
				if (rect.contains((int)x, (int)y))
				{
					this.iNotifyHandler.removeMessages(50005);
					this.iNotifyHandler.obtainMessage(50005, tip).sendToTarget();
					return true;
				}
			}
			int maxBottom = this.iHeight - this.iMarginBottom - this.iPercentBarHeight;
			RectF lineRect = new RectF(this.iMarginHorizontal, this.iTitleBarHeight + this.iSysStatusBarHeight + this.iMarginTop,
					this.iWidth - this.iMarginHorizontal, this.iTitleBarHeight + this.iSysStatusBarHeight + this.iMarginTop);
			int lineIndex = this.iCurrPageInfo.startLine;
			TextLine line = null;
			while (lineIndex < size && lineIndex < this.iVisibleEndLineIndex)
			{
				line = (TextLine)this.iTextLayout.lines.get(lineIndex);
				lineRect.top = lineRect.bottom;
				lineRect.left = this.iMarginHorizontal + line.charX[line.leadingSkip];
				lineRect.right = this.iMarginHorizontal + line.charX[line.charCount - line.trailingSkip];
				float lineTop = line.top;
				float lineBottom = line.height + lineTop;
				lineRect.bottom = (line.paraEnd ? this.iParaSpace : this.iLineSpace) / 2 + lineBottom;
				if (lineRect.bottom > maxBottom)
					lineRect.bottom = maxBottom;
				if (!lineRect.contains(x, y))
				{
					lineIndex++;
					continue;
				}
				if (line.hasRemark() || line.hasLink())
					result = 1;
				break;
			}
			if (result != 0)
			{
				// remarkEnd is inclusive, hence the boundary at remarkEnd + 1. A remark wins over
				// the primary target, which wins over the secondary target.
				if (line.hasRemark() && x >= this.iMarginHorizontal + line.charX[line.remarkStart] && x <= this.iMarginHorizontal + line.charX[line.remarkEnd + 1])
				{
					this.iNotifyHandler.removeMessages(50004);
					this.iNotifyHandler.obtainMessage(50004, Long.valueOf(line.remarkId)).sendToTarget();
					return true;
				}
				if (line.getPrimaryTarget() != null)
				{
					this.iNotifyHandler.removeMessages(50001);
					this.iNotifyHandler.obtainMessage(50001, line.getPrimaryTarget()).sendToTarget();
					return true;
				}
				if (line.getSecondaryTarget() != null)
				{
					this.iNotifyHandler.removeMessages(50002);
					this.iNotifyHandler.obtainMessage(50002, line.getSecondaryTarget()).sendToTarget();
					return true;
				}
			}
			// Reached when no line action fired. A tap in the top 50 dp then posts 50003.
			if (y < GeneralUtil.dip2px(getContext(), 50.0F))
			{
				this.iNotifyHandler.removeMessages(50003);
				this.iNotifyHandler.obtainMessage(50003).sendToTarget();
				return true;
			}
			return false;
		}
		return false;
	}
	public void DoFling(float velocityY, MotionEvent event)
	{
		if (this.iBookBegin)
		{
			this.DoStopScroll(event);
			return;
		}
		this.iScrollPage = false;
		float scrollEnd;
		if (velocityY < 0)
		{
            this.iPageBegin = false;
            if (this.iPageEof)
            {
            	this.RestoreOldPageAnimForLoadmore(false);
		       return;
            }
            this.iPageDown = true;
            int maxscroll = this.iHeight-this.iTitleBarHeight - this.iSysStatusBarHeight - this.iMarginTop - this.iMarginBottom-this.iPercentBarHeight;
            this.iOldScrollYOffset = 0;
            // This is the content height from the current first line, adjusted by iStartPos, minus
            // the visible text height less iPageBottomSpace. Zero or less means everything is
            // already shown, so no fling starts.
            scrollEnd=this.CalcScrollYOffset(this.iCurrPageInfo.startLine, this.iTextLayout.lines.size())+iStartPos-(maxscroll-iPageBottomSpace);
            if(scrollEnd<=0)
            {
            	return;
            }
            iAnimReason=1;
            iScroller.fling(0, (int)this.iOldScrollYOffset, 0, (int)-velocityY,
                              0, 0,
                              (int)this.iOldScrollYOffset, (int)scrollEnd);
        }
		else
		{
            this.iPageEof = false;
            if (this.iPageBegin)
            {
            	this.RestoreOldPageAnimForLoadmore(false);
 		        return;
             }
			this.iPageDown = false;
			iAnimReason=1;
			this.iOldScrollYOffset = this.CalcScrollYOffset(0, this.iCurrPageInfo.startLine)-iStartPos;
			// When there is no height above the current page, there is nothing to fling back to.
			if(this.iOldScrollYOffset<=0)
			{
            	return;
            }
            iScroller.fling(0, (int)iOldScrollYOffset, 0, (int)-velocityY,
                              0, 0,
                              0, (int)iOldScrollYOffset);
		}
	    invalidate();
	}
	public void DoPauseAutoRead()
	{
		this.iAutoReadingPaused = true;
		// iTimerHandler exists only after DoAutoRead has run. Messages are removed by the current
		// Prefs.sizeW, so the mode must not change between starting and pausing or stopping.
		this.iTimerHandler.removeMessages(Prefs.sizeW);
	}
	public void DoResumeAutoRead()
	{
		this.iAutoReadingPaused = false;
		this.iTimerHandler.sendEmptyMessageDelayed(Prefs.sizeW, Prefs.columnWidths[Prefs.sizeW]);
	}
	public void DoScroll(float scrollDY, MotionEvent event)
	{
		if (scrollDY > 0)
		{
			if (this.iBookBegin)
			{
				if (!this.iFirstMoveEvent)
				{
					this.iFirstMoveEvent = true;
					this.iDragFromRight = true;
				}
				DoGesturePageAnim((int)event.getX(), (int)event.getY());
				return;
			}
			if (this.iPageBegin)
				this.iPageBegin = event.getY() - this.mTouch.y >= 0;
			if (this.iPageEof || this.iPageBegin)
			{
				DoGesturePageAnim((int)event.getX(), (int)event.getY());
				return;
			}
			this.iScrollListener.scrollChanged(Integer.MIN_VALUE, 1, 0, 0);
			this.iPageDown = true;
			// Needs at least one laid-out line.
			TextLine lastLine = (TextLine)this.iTextLayout.lines.get(this.iTextLayout.lines.size() - 1);
			if (this.iVisibleEndLineIndex >= this.iTextLayout.lines.size())
			{
				float lineTop = lastLine.top;
				// Once the last line ends above the text bottom less iPageBottomSpace, a forward
				// drag switches to the page-turn animation instead of scrolling.
				if (lastLine.height + lineTop <= this.iHeight - this.iPercentBarHeight - this.iMarginBottom - this.iPageBottomSpace)
				{
					this.iDragFromRight = true;
					this.iPageEof = true;
					this.mTouch.x = event.getX();
					this.mTouch.y = event.getY();
					// The two page bitmaps act as front and back buffers. If the old index equals
					// the active one, it is moved to the other buffer so the load-more page is not
					// drawn over the page on screen.
					if (this.iOldActivePageIndex == this.iActivePageIndex)
						this.iOldActivePageIndex = (this.iOldActivePageIndex + 1) % 2;
					DoDrawLoadMoreInBackground(this.iOldActivePageIndex);
					return;
				}
			}
		}
		else
		{
			if (this.iBookBegin)
			{
				if (this.iFirstMoveEvent)
					DoGesturePageAnim((int)event.getX(), (int)event.getY());
				return;
			}
			if (this.iPageEof)
				this.iPageEof = event.getY() - this.mTouch.y <= 0;
			if (this.iPageBegin || this.iPageEof)
			{
				DoGesturePageAnim((int)event.getX(), (int)event.getY());
				return;
			}
			this.iScrollListener.scrollChanged(Integer.MIN_VALUE, 0, 0, 1);
			this.iPageDown = false;
			if (this.iCurrPageInfo.startLine <= 0 && this.iStartPos >= 0)
			{
				this.iFirstMoveEvent = true;
				this.iDragFromRight = false;
				this.iPageBegin = true;
				this.mTouch.x = event.getX();
				this.mTouch.y = event.getY();
				if (this.iOldActivePageIndex == this.iActivePageIndex)
					this.iOldActivePageIndex = (this.iOldActivePageIndex + 1) % 2;
				this.iBookBegin = IsBookBegin();
				if (this.iBookBegin)
				{
					DoDrawCustomCoverBackground(this.iOldActivePageIndex);
					return;
				}
				DoDrawLoadMoreInBackground(this.iOldActivePageIndex);
				return;
			}
		}
		this.iScrollDYOffset = scrollDY;
		this.iScrollPage = false;
		DoDrawTextContentForFling(true);
		FlipNoAnim();
	}
	/**
	 *  执行下一帧
	 */
	public void DoSkipOneFrame(boolean dir)
	{
		if(Prefs.sizeW==0)
		{
			
		}
		else if(Prefs.sizeW==1)
		{
			
		}
		else if(Prefs.sizeW==2)
		{
			// Reloading the countdown makes the next automatic turn wait a full interval after
			// this manual one.
			iTimeCount=Prefs.columnWidths[Prefs.sizeW ];
			if(dir)
			{
				if(!this.PageDown(true))
				{
					this.iTextReader.OnAutoReadCompleted();
				}
			}
			else
			{
				if(!this.PageUp(true))
				{
					this.iTextReader.OnAutoReadCompleted();
				}
			}
		}
	}
	public boolean DoStopAutoRead()
	{
		// Tells callers whether auto-reading was running before this call.
		boolean preAutoReading=iAutoReading;
		if(this.iAutoReading)
		{
			iAutoReading=false;
			iAutoReadingPaused=false;
			this.iTimerHandler.removeMessages(Prefs.sizeW);
			iScrollDYOffset=0;
			iStartPos=0;
			iCurrPageInfo.setPosition(this.iCurrPageInfo.startLine, -1);
			iDrawCache = true;
			DrawAndInvalidateNoAnim();
		}
		return preAutoReading;
	}
}
