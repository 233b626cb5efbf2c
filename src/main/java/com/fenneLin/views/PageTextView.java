package com.fenneLin.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import com.fenneLin.chapter.TextLayout;
import com.fenneLin.chapter.TextLine;
import com.fenneLin.chapter.PageInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Message codes 50000 to 50005 are public and sit far above the private auto-read codes 1 and 2,
 * so both sets can share one Handler without colliding.
 */
public class PageTextView extends SurfaceView implements SurfaceHolder.Callback{
	public static final int KMsg_OpenImage = 50000;
	public static final int KMsg_GotoInternalHyperLink = 50001;
	public static final int KMsg_GotoExternalHyperLink = 50002;
	public static final int KMsg_ReadinfoSetting = 50003;
	public static final int KMsg_ShowRemarkEdit = 50004;
	public static final int KMsg_ShowRemarkTip = 50005;
	private static final int KMsgAutoRead0 = 1;
	private static final int KMsgAutoRead1 = 2;
	private static final int KMakeDirtyClient = 1<<0;
	private static final int KMakeDirtyPercentBar = 1<<1;
	/**
	 * Dirty flags are bit masks. KMakeDirtyAll is both bits (value 3), so a single int can mark
	 * the client area and the percent bar at once.
	 */
	private static final int KMakeDirtyAll = (KMakeDirtyClient | KMakeDirtyPercentBar);
	private static final int KPageCanvasCount = 2;
	private static final int KEdgeShadowWidth = 12;
	private static final float KFACTOR = 1.0f;
	private static final float KIMGFACTOR = 0.33f;
	private int iTextColor = 0xFF000000;
	private int iTitleTextColor;
	private int iBgColor = 0xFFFFFFFF;
	private int iIntervalBgColor = 0xB0C4C4C4;
	private int iPercentTextColor;
	private int iLineSpace;
	private int iParaSpace;
	private float iParaSpaceRate;
	private int iPageSpace;
	private float iChapterWidth;
	private int iTitleBarHeight;
	private int iPercentBarHeight;
	private int iUnderLineSpace;
	private int iUnderLineType = 0;
	private Rect iClipRect = new Rect();
	public int iWidth;
	public int iOldWidth;
	public int iHeight;
	private int iOldTitleBarHeight;
	private int iOldPercentBarHeight;
	private int iBookHeadPageType = -1;
	public int iMarginHorizontal = 12;
	public int iMarginTop = 6;
	public int iMarginBottom = 10;
	public int iPageEdgeWidth;
	private boolean iLineIsIntervalBgColor = false;
	private Path iPath = new Path();
	private PathEffect iDashUnderLineEffects = new DashPathEffect(new float[]{8, 5, 8, 5}, 1);
	private PathEffect iDotUnderLineEffects = new DashPathEffect(new float[]{2, 5, 2, 5}, 1);
	private PathEffect iDotDashUnderLineEffects = new DashPathEffect(new float[]{2, 5, 20, 5, 2}, 1);
	private boolean iPageEdgeRefreshFlag[] = new boolean[3];
	public int iPageLinesCount;
	private Bitmap iPageEdgeBitmap;
	Bitmap  iPageBitmap[];
	private Canvas	iPageCanvas[];
	private Canvas  iPageEdgeCanvas;
	private Rect    iCanvasRect = new Rect();
	private GradientDrawable iPageEdgeShadow;
	int iActivePageIndex = 0;
	int iOldActivePageIndex = 0;
	private Matrix 	iMatrix = null;
	private PageInfo iCurrPageInfo = new PageInfo();
	private PageInfo iNextPageInfo = new PageInfo();
	int iTimeCount;
	private Stack iPrePageStack = new Stack();
	public boolean iPageBegin;
	public boolean iPageEof;
	public boolean iBookBegin;
	public boolean iBookBeginOld;
	private int iVisibleEndLineIndex=-1;
	private int iSysStatusBarHeight = 0;
	private int iTopCharPos = Integer.MIN_VALUE;
	private float iPageBottomSpace;
	private float iExtraLineSpace;
	boolean iScrollPage = false;
	private int iPageBreakLineIndex = Integer.MIN_VALUE;
	private Handler iNotifyHandler = null;
	private boolean iDrawCache = true;
	private int iLineIndexOfLastPage; 
	private float iStartPosOfLastPage;
	private SurfaceHolder iHolder;
	public int iChangeSizeType;
	private boolean iSurfaceInited = false;
	PointF mTouch = new PointF();
	boolean iDragFromRight;
	boolean iFirstMoveEvent;
	boolean iHasNextPage;
	private int   iSelectStart = -1;
	private int   iSelectStartLine = -1;
	private int   iSelectEnd = -1;
	private int   iSelectEndLine = -1;
	private int   iSelectTopScrollDis;
	private int   iSelectBottomScrollDis;
	private boolean iSelectMoveUp = false;
	private boolean iSelectMoveDown = false;
	private Drawable iSelectUpCursor = null;
	private Drawable iSelectDownCursor = null;
	private Drawable iSelectUpCursorDay = null;
	private Drawable iSelectDownCursorDay = null;
	private Drawable iSelectUpCursorNight = null;
	private Drawable iSelectDownCursorNight = null;
	private static final int KSelectTextColor = 0xFFE0EDFF;
	private static final int KSelectBgColor = 0xFF006AB4;
	private static final int KSelectTextColorNight = 0xFF77A0B2;
	private static final int KSelectBgColorNight = 0xFF393C42;
	private TextPaint iFadingPaint;
	private boolean iTextSelectMode = false;
	private RectF iSelectRegion = null;
	private int iSelectFirstLine = -1;
	private int iSelectLastLine = -1;
	MotionEvent iLastEvent = null;	
	private TextLayout iTextLayout;
	private Rect iBookCoverRect;
	private int iHyperLinkColor;
	private Drawable iRemarkTipDrawable;
	private Drawable iRemarkTipDrawableDay = null;
	private Drawable iRemarkTipDrawableNight = null;
	private int iRemarkColorList[];
	private int iRemarkColorListDay[] = null;
	private int iRemarkColorListNight[] = null;
	private List iRemarkTipList = new ArrayList();
	private boolean iRemarkJumpAdjust = false;
	private long iRemarkJumpId = -1;
	private TextPaint iPercentPaint;
	private StringBuilder iPercentSb = new StringBuilder(10);
	private int iPercentFontSize;
	private int iBatteryFontSize;
	private int iBatteryRectHeight;
	private int iBatteryInfo = 100;
	private Rect iTopBatteryRect = new Rect();
	private Rect iTopBatteryHeadRect = new Rect();
	private Rect iBottomBatteryRect = new Rect();
	private Rect iBottomBatteryHeadRect = new Rect();
	private float iTextYPos;
	private float iTextYPosTop = 0;
	private Time iTime = new Time();
	private String iCurDateStr;
	private String iChapterNameOrg = "";
	private String iChapterName = "";
	private int iChapterPos[] = new int[2];
	private Handler iTimerHandler;
	private int iAutoCountTextColor;
	private float iAutoReadStep;
	private float iAutoReadYOffset;
	private boolean iAutoReading;
	private boolean iAutoReadingPaused;
	private double iPercent;
	private String iBookName = "";
	Scroller iScroller;
	float iStartPos; 
	float iScrollDYOffset; 
	private float iOldScrollYOffset; 
	private OnScrollChangedListener iScrollListener;
	TrueBookAnim iTrueBookAnim;
	GradientDrawable iAnimBorderDrawable;
	GradientDrawable iAnimBottomBorderDrawable;
	int iAnimReason;
	Bitmap iBgBitmap;
	TextReader iTextReader;
	private boolean iPageDown = true;
	public RectF iSelectedStarRect = new RectF();
	public RectF iSelectedEndRect = new RectF();
	private Handler sSelectHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	/**
	 * iOldWidth starts equal to iWidth, so no width change is recorded at construction. The fields
	 * are set before initialize() so that it can read them.
	 */
	public PageTextView(Context context, int aWidth, int aHeight,TextReader textReader) {
		super(context);
		iWidth = aWidth;
		iOldWidth = aWidth;
		iHeight = aHeight;
		iChangeSizeType = 0;
		this.iTextReader=textReader;
		initialize();
		
	}
	/**
	 * Lays out the current page from aYPos and writes line.yPos for each line on it. Returns the
	 * page's last line index, or -1 when there are no lines or startLine is -1.
	 */
	private int CalcExtraLineSpace(float aYPos){
		float lineSpace=0,yPos;
		int lineIndex,lineCount;
		boolean newSysStatusBar = false;
		if(iTextLayout.lines.size()<=0){
			return -1;
		}
		iExtraLineSpace = 0;
		if(Prefs.enabledAO && Prefs.sizeY != 1){
			newSysStatusBar = true;
		}else{
			newSysStatusBar = false;
		}
		// allTH is the text height left after the margins and the title, percent and status bars.
		// The placement loops below reuse allTH for per-line heights, so measuring has to finish
		// first.
		float allTH = iHeight - iMarginTop - iMarginBottom -iPercentBarHeight - iTitleBarHeight - iSysStatusBarHeight;
		TextLine line;
		if(iCurrPageInfo.startLine!=-1&&iCurrPageInfo.endLine!=-1){
			float accuTH=0;
			lineIndex = iCurrPageInfo.startLine;
			for(;lineIndex<=iCurrPageInfo.endLine;lineIndex++){
				line = (TextLine) iTextLayout.lines.get(lineIndex);
				accuTH+=line.height;					
				lineSpace = line.paragraphEnd ? iParaSpace : iLineSpace;
				if(line.isHeadLine()){
					lineSpace+=newSysStatusBar?0:iPageSpace;
				}else if(line.isPageTail())
					lineSpace+=iPageSpace;
				accuTH+=lineSpace;
			}
			// The spacing after the last line is left out of the overflow test, because nothing
			// follows it on the page.
			if(accuTH-lineSpace >allTH){
				if(iCurrPageInfo.splitLine==iCurrPageInfo.startLine){
					line = (TextLine) iTextLayout.lines.get(iCurrPageInfo.startLine);
					// A split first line keeps only the part that fits, with an extra
					// lineHeightHalf/4 of slack. The split end line gets no slack.
					iCurrPageInfo.splitHeight = line.height-(accuTH-lineSpace-allTH-iTextLayout.lineHeightHalf/4);
				}else if(iCurrPageInfo.splitLine==iCurrPageInfo.endLine){
					line = (TextLine) iTextLayout.lines.get(iCurrPageInfo.endLine);
					iCurrPageInfo.splitHeight = line.height-(accuTH-lineSpace-allTH);
				}
			}else{
				iCurrPageInfo.splitLine = -1;
				// When the page is nearly full, the trailing line space is swapped for
				// iPageBottomSpace and the remaining gap is spread over the n-1 gaps between
				// lines. For example, allTH 800, accuTH 780 and 11 lines give an extra 2 per gap.
				// A single line gets no extra space.
				if(accuTH>allTH-iTextLayout.getTailSpace((byte) 31)){
					accuTH=accuTH-lineSpace+iPageBottomSpace;
					if(lineIndex-iCurrPageInfo.startLine >1)
						iExtraLineSpace=(allTH-accuTH)/(lineIndex-iCurrPageInfo.startLine-1);
				}
			}
			yPos=aYPos;
			for(lineIndex = iCurrPageInfo.startLine;lineIndex<=iCurrPageInfo.endLine;lineIndex++){
				line = (TextLine) iTextLayout.lines.get(lineIndex);
				line.yPos = yPos;
				allTH = line.height;
				if(lineIndex==iCurrPageInfo.splitLine)
					allTH = iCurrPageInfo.splitHeight;
				yPos+=allTH+(line.paragraphEnd ? iParaSpace : iLineSpace)+((line.isPageTail()&&!newSysStatusBar)?iPageSpace:0)+iExtraLineSpace;
			}
			return iCurrPageInfo.endLine;
		}else if(iCurrPageInfo.endLine==-1&&iCurrPageInfo.startLine!=-1){
			iCurrPageInfo.splitLine = -1;
			boolean addSplit = false;
			lineIndex=iCurrPageInfo.startLine;
			lineCount = iTextLayout.lines.size();
			float accuTH=0;
			while(lineIndex<lineCount){
				line = (TextLine) iTextLayout.lines.get(lineIndex);
				accuTH+=line.height;
				if(accuTH>allTH){
					// Only type-10 lines are split, and only when the overflow is under KIMGFACTOR
					// of the line's height. For example, a height of 300 with an overflow of 90
					// (less than 99) keeps 210 on this page. Any other overflowing line is dropped
					// from the page, and lineIndex stays on it.
					if(line.type==10&&(accuTH-allTH)<(float)line.height*KIMGFACTOR){
						iCurrPageInfo.splitHeight = line.height-(accuTH-allTH);
						iCurrPageInfo.splitLine = lineIndex;
						lineIndex++;
						addSplit = true;
						break;
					}else{
						accuTH-=line.height;
						break;
					}
				}
				lineSpace = line.paragraphEnd ? iParaSpace : iLineSpace; 
				if(line.isHeadLine()){
					// with the new system status bar a head line closes the page
					if(newSysStatusBar){
						accuTH+=lineSpace;
						lineIndex++;
						break;
					}
					lineSpace+=iPageSpace;
				}else if(line.isPageTail())
					lineSpace+=iPageSpace;
				accuTH+=lineSpace;
				lineIndex++;
			} 
			// A page that ends on a split line is already full to the edge, so it gets no extra
			// line space.
			if(!addSplit&&accuTH>allTH-iTextLayout.getTailSpace((byte) 31)){
				accuTH=accuTH-lineSpace+iPageBottomSpace;
				if(lineIndex-iCurrPageInfo.startLine>1)
					iExtraLineSpace=(allTH-accuTH)/(lineIndex-iCurrPageInfo.startLine-1);
			}
			// endIndex is one past the last line on the page. If even the first line is dropped,
			// the result is startLine-1.
			int endIndex = lineIndex;
			yPos=aYPos;
			for(lineIndex=iCurrPageInfo.startLine;lineIndex<endIndex;lineIndex++){
				line = (TextLine) iTextLayout.lines.get(lineIndex);
				line.yPos = yPos;
				allTH = line.height;
				if(lineIndex==iCurrPageInfo.splitLine)
					allTH = iCurrPageInfo.splitHeight;
				yPos+=allTH+(line.paragraphEnd ? iParaSpace : iLineSpace)+((line.isPageTail()&&!newSysStatusBar)?iPageSpace:0)+iExtraLineSpace;
			}
			iCurrPageInfo.endLine = endIndex-1;
			return endIndex-1;
		}
		return -1;
	}
	/**
	 * Height from startLine up to but not including endLine, counting the current extra line
	 * space. It returns 0 when startLine >= endLine.
	 */
	private float CalcScrollYOffset(int startLine, int endLine){
		float allTH;
		TextLine line;
		int lineIndex = startLine;
		allTH = 0;
		while (lineIndex < endLine) {
			line  = (TextLine) iTextLayout.lines.get(lineIndex);
			allTH +=line.height;
			allTH+=(line.paragraphEnd ? iParaSpace : iLineSpace)+(line.isPageTail()?iPageSpace:0)+iExtraLineSpace;
			lineIndex++;
		}
		return allTH;
	}
	/**
	 * Turns the pending scroll offset into a new startLine and an in-line offset iStartPos. It
	 * always clears iScrollDYOffset afterwards.
	 */
	private void CalcFirstLineIndexByDYOffset(){
		if(iScrollDYOffset == 0)
			return;
		int toLineIndex;
		float lineSpace;
		int lineCount = iTextLayout.lines.size();
		int lineIndex=iCurrPageInfo.startLine;
		TextLine line;
		float accuTH = 0;
		float extraSpace = iExtraLineSpace;
		// The partly scrolled first line is folded into the offset, so the walk starts from the
		// top of startLine.
		iScrollDYOffset-=iStartPos;
		boolean temp=false;
		if(iScrollDYOffset>0){
			if(iPageDown){
				// When paging down and already at or past the last-page position, the scroll is
				// dropped.
				if(lineIndex> iLineIndexOfLastPage ||(lineIndex ==  iLineIndexOfLastPage && iStartPos<=iStartPosOfLastPage)){
					iScrollDYOffset=0;
					return;
				}
			}
			while (lineIndex < lineCount) {
				line = (TextLine) iTextLayout.lines.get(lineIndex);
				accuTH+=line.height;
				if(accuTH>iScrollDYOffset){
					iStartPos = accuTH - line.height - iScrollDYOffset;
					temp=true;
					break;
				}
				lineSpace=(line.paragraphEnd ? iParaSpace : iLineSpace)+(line.isPageTail()?iPageSpace:0)+extraSpace;
				accuTH+=lineSpace;
				lineIndex++;
			}
			// The walk reached the end of the lines without finding the target.
			if(!temp&&accuTH>iScrollDYOffset)
				iStartPos=accuTH-iScrollDYOffset;
			else if(!temp)
				iStartPos=0;
			if(iPageDown){
				// Forward scrolling is clamped so it never passes the last-page start that
				// CalcIndexAndOffsetOfLastPage computed.
				if(lineIndex>iLineIndexOfLastPage || (lineIndex == iLineIndexOfLastPage && iStartPos<=iStartPosOfLastPage)){
					toLineIndex = iLineIndexOfLastPage;
					iStartPos = iStartPosOfLastPage;
				}
				else
					toLineIndex = lineIndex;
			}
			else
				toLineIndex = lineIndex;

		}else{
			// Going backward, the walk starts at the line above startLine and subtracts the space
			// after each line before that line's height.
			lineIndex-=1;
			while (lineIndex >= 0){
				line = (TextLine) iTextLayout.lines.get(lineIndex);
				lineSpace = (line.paragraphEnd ? iParaSpace : iLineSpace)+(line.isPageTail()?iPageSpace:0)+extraSpace;
				accuTH -= lineSpace;
				if(accuTH<iScrollDYOffset){
					iStartPos=accuTH+lineSpace-iScrollDYOffset;
					temp = true;
					lineIndex++;
					break;
				}
				accuTH -= line.height;
				lineIndex--;
			}
			if(!temp&&accuTH<iScrollDYOffset )
				iStartPos=accuTH-iScrollDYOffset;
			else if(!temp)
				iStartPos=0;
			toLineIndex = temp ? lineIndex : 0;
		}
		iCurrPageInfo.startLine = toLineIndex;
		iScrollDYOffset = 0;
	}
	/**
	 * Finds the first line of the last page by stacking lines up from the end until they exceed
	 * the usable height minus two lineHeightHalf. It does not use iExtraLineSpace.
	 */
	private void CalcIndexAndOffsetOfLastPage(){
		float allTH;
		allTH = iPageBottomSpace;
		float startYPos = iHeight - iTitleBarHeight 
				- iSysStatusBarHeight
				- iMarginTop
				- iMarginBottom
				- iPercentBarHeight
				- iTextLayout.lineHeightHalf*2;

		int lineIndex = iTextLayout.lines.size()-1;
		float lineSpace=0;
		TextLine line;
		for (; lineIndex >= 0;--lineIndex){ 
			line = (TextLine) iTextLayout.lines.get(lineIndex);
			// The last line adds no spacing after itself, so lineSpace stays 0 for it.
			if(lineIndex!=iTextLayout.lines.size()-1)
				lineSpace = (line.paragraphEnd ? iParaSpace : iLineSpace)+(line.isPageTail()?iPageSpace:0);
			allTH += lineSpace;
			if (allTH > startYPos) {
				break;
			}
			allTH += line.height;
		}
		if(lineIndex<0){
			iLineIndexOfLastPage = 0;
			iStartPosOfLastPage = 0;
		}else{
			iLineIndexOfLastPage = lineIndex+1;
			// lineIndex is the first line that does not fit, so the page starts at the next one.
			// The leftover height becomes the starting offset.
			iStartPosOfLastPage = startYPos-(allTH-lineSpace);
		}
	}
	private void CalcSelectScope(){
		iSelectFirstLine = 3; 
		iSelectLastLine = iTextLayout.lines.size() - 3;
	}
}
