/*
 * Renders a book laid out by TextLayout and pages through it. iCurrPageInfo holds the page on
 * screen: its first line, its last line (or -1 when that is still unknown) and an image line that
 * may be cut. iPrePageStack holds the pages left behind. PageDown, PageUp, PrepareNextPage and
 * PreparePrevPage move iCurrPageInfo, toggle iActivePageIndex and draw the new page into its
 * canvas. The page is then either copied to the surface by FlipNoAnim or handed to iScroller,
 * whose frames computeScroll draws according to iAnimReason. In scroll mode, a pending
 * iScrollDYOffset is turned into a new first line and iStartPos before each draw. Auto-reading
 * runs on iTimerHandler ticks, and the bars are repainted in place when the clock, battery or
 * percent changes while the view is idle.
 */
package com.fenneLin.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PixelFormat;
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
import lib.common.text.util.StringUtils;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Region.Op;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import com.fenneLin.R;
import com.fenneLin.bookstore.BookMeta;
import com.fenneLin.utils.DeviceInfo;
import com.fenneLin.utils.GeneralUtil;
import java.util.Random;
import android.graphics.Paint;
import com.fenneLin.chapter.RemarkTip;
import android.graphics.Region;
import java.util.Iterator;
import com.fenneLin.chapter.ChapterLoader;
import com.fenneLin.chapter.ReadProgressManager;
import android.view.ViewConfiguration;
import com.fenneLin.chapter.BookRemark;
import com.fenneLin.chapter.BookRemark2;
import java.util.HashMap;
import java.util.Map;
import android.graphics.Typeface;
import java.math.BigDecimal;

/**
 * Message codes 50000 to 50005 are public and sit far above the private auto-read codes 1 and 2,
 * so both sets can share one Handler without colliding.
 * <p>
 * SurfaceView that renders a reading page into one of the offscreen canvases in iPageCanvas,
 * chosen by iActivePageIndex. It draws the background, text lines, images, rules, underlines,
 * remark strokes and the text-selection highlight with its cursors.
 * <p>
 * Page turns draw from two cached page bitmaps, indexed by iActivePageIndex and
 * iOldActivePageIndex, so no text is laid out during a frame.
 * <p>
 * SurfaceView extension supporting paging animation.
 */
@SuppressWarnings("deprecation")
public class PageTextView extends SurfaceView implements SurfaceHolder.Callback{
	/**
	 * Codes posted to the handler given by SetNotifyHandler. Each post first removes any queued
	 * message with the same code, so only the latest request of a kind stays pending.
	 * KMsg_OpenImage carries the string from downloadImage. The two hyperlink codes carry
	 * getCoverUrl or getAuthor of the tapped line. KMsg_ShowRemarkEdit carries a Long remark id,
	 * KMsg_ShowRemarkTip the RemarkTip that was hit, and KMsg_ReadinfoSetting nothing.
	 */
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
	private static final int KMakeDirtyAll = (KMakeDirtyClient | KMakeDirtyPercentBar);
	/**
	 * Two offscreen pages. Indices toggle with (i + 1) % KPageCanvasCount, so one canvas holds the
	 * page on screen while the other receives the page being turned to.
	 */
	private static final int KPageCanvasCount = 2;
	/**
	 * Width in pixels of the gradient drawn beside a moving page edge. FlipAnim and the drag
	 * release scroll 12 px past the view width on forward turns, so this strip also leaves the
	 * screen.
	 */
	private static final int KEdgeShadowWidth = 12;
	private static final float KFACTOR = 1.0f;
	/**
	 * Share of an image line's height that may stick out past the text bottom while the image
	 * still counts as on the page. For a 90 px image the limit is 29.7 px.
	 */
	private static final float KIMGFACTOR = 0.33f;
	private int iTextColor = 0xFF000000;
	private int iTitleTextColor;
	private int iBgColor = 0xFFFFFFFF;
	/**
	 * Colour of the alternating line bands drawn when iUnderLineType is 5. SetBackgroundColor and
	 * SetBackgroundImage recompute it from the page background.
	 */
	private int iIntervalBgColor = 0xB0C4C4C4;
	private int iPercentTextColor;
	/**
	 * iParaSpace follows iLineSpace times iParaSpaceRate, truncated to whole pixels. SetTextSize
	 * sets iPageSpace to one line height plus iLineSpace, and that amount is added below page-tail
	 * and chapter-break lines.
	 */
	private int iLineSpace;
	private int iParaSpace;
	private float iParaSpaceRate;
	private int iPageSpace;
	/**
	 * Pixel width left for the chapter name in the title bar. CalcTitleBarXyPos computes it and
	 * cuts iChapterName to fit it.
	 */
	private float iChapterWidth;
	/**
	 * Heights of the top and bottom info bars, 0 while a bar is hidden. iOldTitleBarHeight and
	 * iOldPercentBarHeight keep the full heights set by SetReadInfoTextSize. UpdateTopReadInfo and
	 * UpdateBottomReadInfo use them to restore a bar, and DoDrawReadInfo uses them to place
	 * content inside it.
	 */
	private int iTitleBarHeight;
	private int iPercentBarHeight;
	private int iUnderLineSpace;
	/**
	 * Line decoration. Values 1 to 4 draw a stroke under every text line: dotted, dashed and
	 * dot-dash use the path effects below, while 4 uses a plain solid stroke. Value 5 fills
	 * alternating background bands instead, and 0 draws nothing.
	 */
	private int iUnderLineType = 0;
	private Rect iClipRect = new Rect();
	/**
	 * iOldWidth is the surface width; iWidth is that width minus iPageEdgeWidth, set by
	 * SwitchPageEdge. Page bitmaps are iOldWidth wide, while text and backgrounds use iWidth. The
	 * strip between the two widths holds the page-edge drawing.
	 */
	public int iWidth;
	public int iOldWidth;
	public int iHeight;
	private int iOldTitleBarHeight;
	private int iOldPercentBarHeight;
	/**
	 * Stays -1 until the first cover draw, then keeps a random 0 or 1 for the life of the view.
	 */
	private int iBookHeadPageType = -1;
	/**
	 * Default margins in pixels. UpdateHorizontalMargin replaces iMarginHorizontal from Prefs, and
	 * the margin setters replace the top and bottom values.
	 */
	public int iMarginHorizontal = 12;
	public int iMarginTop = 6;
	public int iMarginBottom = 10;
	public int iPageEdgeWidth;
	private boolean iLineIsIntervalBgColor = false;
	private Path iPath = new Path();
	/**
	 * Stroke patterns given as on/off lengths in pixels with phase 1: dashed is 8 on and 5 off,
	 * dotted is 2 on and 5 off, and dot-dash mixes 2 px and 20 px dashes.
	 */
	private PathEffect iDashUnderLineEffects = new DashPathEffect(new float[]{8, 5, 8, 5}, 1);
	private PathEffect iDotUnderLineEffects = new DashPathEffect(new float[]{2, 5, 2, 5}, 1);
	private PathEffect iDotDashUnderLineEffects = new DashPathEffect(new float[]{2, 5, 20, 5, 2}, 1);
	/**
	 * Entries 0 and 1 ask the matching page canvas to redraw the page-edge strip on its next draw.
	 * Entry 2 asks DoDrawPageEdge to rebuild its cached edge bitmap.
	 */
	private boolean iPageEdgeRefreshFlag[] = new boolean[3];
	/**
	 * Rough number of body lines per page, from UpdatePageLineCount. TopLinePosPercent and
	 * BottomLinePosPercent use it to tell whether the page is near either end of the laid-out
	 * text.
	 */
	public int iPageLinesCount;
	private Bitmap iPageEdgeBitmap;
	/**
	 * Offscreen page images and their canvases, created and resized in OnConfigurationChanged. The
	 * draw methods check for a null canvas because the canvases do not exist before the first
	 * surfaceChanged.
	 */
	Bitmap  iPageBitmap[];
	private Canvas	iPageCanvas[];
	private Canvas  iPageEdgeCanvas;
	private Rect    iCanvasRect = new Rect();
	private GradientDrawable iPageEdgeShadow;
	/**
	 * iActivePageIndex is the canvas that receives the newest page; iOldActivePageIndex is the one
	 * shown before it. When both are equal, FlipAnim has nothing to animate.
	 */
	int iActivePageIndex = 0;
	int iOldActivePageIndex = 0;
	private Matrix 	iMatrix = null;
	/**
	 * Holds startLine, endLine (-1 while unknown, so the next draw measures forward) and an image
	 * line cut at the bottom together with its visible height. iNextPageInfo keeps a copy taken
	 * before a backward page is prepared, for RestoreOldPageAnim.
	 */
	private PageInfo iCurrPageInfo = new PageInfo();
	private PageInfo iNextPageInfo = new PageInfo();
	/**
	 * Seconds left before the next page in auto-read mode 2. The bottom bar shows it as a
	 * countdown.
	 */
	int iTimeCount;
	/**
	 * Copies of pages left by forward paging in paged layout. PageUp and PreparePrevPage pop them
	 * to return to exactly the same start line. Every change of geometry or of scroll position
	 * clears the stack, since the stored breaks no longer hold.
	 */
	private Stack iPrePageStack = new Stack();
	/**
	 * iPageBegin and iPageEof mark that paging or a drag ran past the first or last line.
	 * iBookBegin is true while the cover page is shown, and iBookBeginOld records iBookBegin when
	 * a drag begins.
	 */
	public boolean iPageBegin;
	public boolean iPageEof;
	public boolean iBookBegin;
	public boolean iBookBeginOld;
	/**
	 * Index one past the last line drawn on the page. Each draw updates it; setting it to -1
	 * forces the next draw to report the read percent again.
	 */
	private int iVisibleEndLineIndex=-1;
	private int iSysStatusBarHeight = 0;
	/**
	 * Text position of the top line to restore after a size change. Integer.MIN_VALUE means none
	 * is pending.
	 */
	private int iTopCharPos = Integer.MIN_VALUE;
	/**
	 * Space kept free below the last line. It equals the body font descent, plus 4 px when a
	 * stroke underline (types 1 to 4) is drawn. SetTextSize sets it.
	 */
	private float iPageBottomSpace;
	/**
	 * Extra gap added after each line so that a nearly full page ends flush with the text bottom.
	 * CalcExtraLineSpace sets it for each page.
	 */
	private float iExtraLineSpace;
	/**
	 * True when the next draw must lay out a whole page from its start line. False while
	 * scroll-mode drawing follows a finger or a fling offset.
	 */
	boolean iScrollPage = false;
	/**
	 * Page-break line passed to UpdateChapterName on the last draw. Integer.MIN_VALUE forces the
	 * chapter name to be read again.
	 */
	private int iPageBreakLineIndex = Integer.MIN_VALUE;
	private Handler iNotifyHandler = null;
	/**
	 * False after a frame went straight to the surface without updating the cached page bitmap.
	 * When PageDown or UpdatePercent sees false, it redraws the cache first.
	 */
	private boolean iDrawCache = true;
	/**
	 * First line, and that line's top offset, for the view that ends the text.
	 * CalcIndexAndOffsetOfLastPage sets them, and forward scrolling is clamped there.
	 */
	private int iLineIndexOfLastPage; 
	private float iStartPosOfLastPage;
	private SurfaceHolder iHolder;
	/**
	 * Set by SetChangeSizeType. A value of -1 stops surfaceChanged from ignoring a height change
	 * that matches the navigation bar; a real resize resets it to 0.
	 */
	public int iChangeSizeType;
	private boolean iSurfaceInited = false;
	/**
	 * Touch-down point of the current gesture. Drag animations measure from it.
	 */
	PointF mTouch = new PointF();
	boolean iDragFromRight;
	/**
	 * False on touch-down and true once the gesture has moved. UpdateBatteryInfo, UpdatePercent
	 * and UpdateTime skip repainting while it is true.
	 */
	boolean iFirstMoveEvent;
	/**
	 * Whether a page exists to turn to for the current drag. It is always true for forward drags
	 * and holds the result of PreparePrevPage for backward ones; move events animate only when it
	 * is true.
	 */
	boolean iHasNextPage;
	/**
	 * Selection as character indices within lines. In text select mode the line fields are
	 * absolute line indices. HighlightSpeakingText, HighlightTextSelectForSearch and
	 * ScrollToInnerPositionForSearch store them relative to iCurrPageInfo.startLine instead, and
	 * the draw code adds the start line back.
	 */
	private int   iSelectStart = -1;
	private int   iSelectStartLine = -1;
	private int   iSelectEnd = -1;
	private int   iSelectEndLine = -1;
	/**
	 * Distance from the top and bottom edges inside which dragging a selection cursor scrolls the
	 * text. Set when a selection starts.
	 */
	private int   iSelectTopScrollDis;
	private int   iSelectBottomScrollDis;
	/**
	 * Which selection cursor is being dragged. Both are true right after a selection starts, so
	 * the first move decides which end follows the finger.
	 */
	private boolean iSelectMoveUp = false;
	private boolean iSelectMoveDown = false;
	/**
	 * Cursor drawables in use. InitSelectBar points them at the day pair or the night pair.
	 */
	private Drawable iSelectUpCursor = null;
	private Drawable iSelectDownCursor = null;
	private Drawable iSelectUpCursorDay = null;
	private Drawable iSelectDownCursorDay = null;
	private Drawable iSelectUpCursorNight = null;
	private Drawable iSelectDownCursorNight = null;
	/**
	 * Selection colours for day and night: the text colour and the filled background band behind
	 * it.
	 */
	private static final int KSelectTextColor = 0xFFE0EDFF;
	private static final int KSelectBgColor = 0xFF006AB4;
	private static final int KSelectTextColorNight = 0xFF77A0B2;
	private static final int KSelectBgColorNight = 0xFF393C42;
	/**
	 * Paint for the fade page animation. Its alpha goes from 255 to 0 as the scroller runs.
	 */
	private TextPaint iFadingPaint;
	private boolean iTextSelectMode = false;
	/**
	 * Bounding box of the selection and its cursors on screen. It is rebuilt on every draw in
	 * select mode, and GetSelectRegion returns it.
	 */
	private RectF iSelectRegion = null;
	/**
	 * Lines the selection may scroll to. CalcSelectScope sets them to 3 and size - 3, and
	 * DoScrollForMark stops at them.
	 */
	private int iSelectFirstLine = -1;
	private int iSelectLastLine = -1;
	/**
	 * Last move event seen by MoveMarkPoint, kept so that iSelectHandler can replay it while the
	 * finger rests near an edge.
	 */
	MotionEvent iLastEvent = null;	
	private TextLayout iTextLayout;
	/**
	 * Area of the cover page above the intro box. DoDrawCustomFirstPage1 sets it and
	 * IsClickInBookCover tests it.
	 */
	private Rect iBookCoverRect = new Rect();
	private int iHyperLinkColor;
	private Drawable iRemarkTipDrawable;
	private Drawable iRemarkTipDrawableDay = null;
	private Drawable iRemarkTipDrawableNight = null;
	/**
	 * Five remark stroke colours indexed by TextLine.remarkColorIndex. InitRemarkResources
	 * switches between the day set and the night set.
	 */
	private int iRemarkColorList[];
	private int iRemarkColorListDay[] = null;
	private int iRemarkColorListNight[] = null;
	/**
	 * Tip icons placed on the last draw, each with its remark id and screen rectangle. DoClick
	 * hit-tests them.
	 */
	private List iRemarkTipList = new ArrayList();
	/**
	 * Remark to focus on at the next RelayoutAndFocusDraw by position. When adjust is set, the
	 * page starts two lines above the remark.
	 */
	private boolean iRemarkJumpAdjust = false;
	private long iRemarkJumpId = -1;
	private TextPaint iPercentPaint;
	/**
	 * Formatted percent such as 7.50%, built by SetPercent.
	 */
	private StringBuilder iPercentSb = new StringBuilder(10);
	/**
	 * Text sizes and battery outline height, all derived from one size in SetReadInfoTextSize.
	 */
	private int iPercentFontSize;
	private int iBatteryFontSize;
	private int iBatteryRectHeight;
	private int iBatteryInfo = 100;
	/**
	 * Battery outline and its small head, for the top bar and for the bottom bar. An empty
	 * rectangle means DoDrawReadInfo must recompute the geometry.
	 */
	private Rect iTopBatteryRect = new Rect();
	private Rect iTopBatteryHeadRect = new Rect();
	private Rect iBottomBatteryRect = new Rect();
	private Rect iBottomBatteryHeadRect = new Rect();
	/**
	 * Baselines of the bottom bar text and the top bar text, computed together with the battery
	 * rectangles.
	 */
	private float iTextYPos;
	private float iTextYPosTop = 0;
	private Time iTime = new Time();
	private String iCurDateStr;
	/**
	 * iChapterNameOrg is the full chapter name; iChapterName is the part that fits the title bar.
	 */
	private String iChapterNameOrg = "";
	private String iChapterName = "";
	/**
	 * Out-parameter passed to GetCurChapterName.
	 */
	private int iChapterPos[] = new int[2];
	private Handler iTimerHandler;
	private int iAutoCountTextColor;
	/**
	 * Pixels advanced per tick in auto-read modes 0 and 1, and the distance covered so far.
	 */
	private float iAutoReadStep;
	private float iAutoReadYOffset;
	private boolean iAutoReading;
	private boolean iAutoReadingPaused;
	private double iPercent;
	private String iBookName = "";
	/**
	 * Drives flings and page animations. computeScroll reads its position on each frame.
	 */
	Scroller iScroller;
	/**
	 * iStartPos is the top of the start line relative to the top of the text area. It is negative
	 * when the line is partly hidden above, and positive when the text top falls in the gap above
	 * the line. iScrollDYOffset is the pending scroll distance, positive forward.
	 * iOldScrollYOffset is the last scroller y seen during a fling.
	 */
	float iStartPos; 
	float iScrollDYOffset; 
	private float iOldScrollYOffset; 
	private OnScrollChangedListener iScrollListener;
	/**
	 * Page-curl animation, used when the effective animation type is 1.
	 */
	TrueBookAnim iTrueBookAnim;
	GradientDrawable iAnimBorderDrawable;
	GradientDrawable iAnimBottomBorderDrawable;
	/**
	 * Why iScroller is running: 1 for a scroll-mode fling, 2 for a page turn, 3 for the cover page
	 * sliding after DoStopScroll, 0 for none. computeScroll chooses how to draw each frame from it
	 * and acts on it when the scroller ends.
	 */
	int iAnimReason;
	/**
	 * Background image stretched to iCanvasRect. When it is null, iBgColor fills the page.
	 */
	Bitmap iBgBitmap;
	TextReader iTextReader;
	/**
	 * Direction of the current or last move, true for forward. It picks the load-more text, the
	 * side the animation runs from and how UpdateChapterName reacts.
	 */
	private boolean iPageDown = true;
	/**
	 * Selection highlight rectangles of the first and the last selected line, from the last draw.
	 */
	public RectF iSelectedStartRect = new RectF();
	public RectF iSelectedEndRect = new RectF();
	/**
	 * Message 1 replays the last move through MoveMarkPoint. MoveMarkPoint sends the message again
	 * whenever it scrolled, so the text keeps scrolling while the finger stays near an edge.
	 * EndMarkPoint removes the message.
	 */
	private Handler iSelectHandler = new Handler()
	{
		@Override  
        public void handleMessage(Message msg)
        {
        	switch (msg.what)
        	{
        	case 1:
        		iSelectHandler.removeMessages(1);
        		MoveMarkPoint(iLastEvent);
        		break;
        	}
        }
	};
	/**
	 * Stores the initial size and builds the helpers in initialize, which subtracts the page-edge
	 * strip from iWidth. The page bitmaps are created later, by surfaceChanged.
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
	 * Lays out the current page from aYPos and writes line.top for each line on it. Returns the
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
		if(Prefs.chapterNewBegin && Prefs.readMode != 1){
			newSysStatusBar = true;
		}else{
			newSysStatusBar = false;
		}
		// Height of the text area. With chapterNewBegin outside scroll mode (newSysStatusBar),
		// chapter-break lines close the page and add no page space.
		float allTH = iHeight - iMarginTop - iMarginBottom -iPercentBarHeight - iTitleBarHeight - iSysStatusBarHeight;
		TextLine line;
		// The end line is already known, as after backward paging. The heights and gaps of the
		// whole page are summed to see whether it overflows or needs stretching.
		if(iCurrPageInfo.startLine!=-1&&iCurrPageInfo.endLine!=-1){
			float accuTH=0;
			lineIndex = iCurrPageInfo.startLine;
			for(;lineIndex<=iCurrPageInfo.endLine;lineIndex++){
				line = (TextLine) iTextLayout.lines.get(lineIndex);
				accuTH+=line.height;					
				lineSpace = line.paraEnd ? iParaSpace : iLineSpace;
				if(line.isChapterBreak()){
					lineSpace+=newSysStatusBar?0:iPageSpace;
				}else if(line.isPageTail())
					lineSpace+=iPageSpace;
				accuTH+=lineSpace;
			}
			// accuTH minus the last gap is the real height of the page. If it overflows, the cut
			// image line keeps only what fits: a 630 px page in a 600 px area with a 90 px image
			// at the end keeps 60 px. A cut at the start line keeps a quarter of lineHeightHalf
			// more.
			if(accuTH-lineSpace >allTH){
				if(iCurrPageInfo.splitLine==iCurrPageInfo.startLine){
					line = (TextLine) iTextLayout.lines.get(iCurrPageInfo.startLine);
					iCurrPageInfo.splitHeight = line.height-(accuTH-lineSpace-allTH-iTextLayout.lineHeightHalf/4);
				}else if(iCurrPageInfo.splitLine==iCurrPageInfo.endLine){
					line = (TextLine) iTextLayout.lines.get(iCurrPageInfo.endLine);
					iCurrPageInfo.splitHeight = line.height-(accuTH-lineSpace-allTH);
				}
			}else{
				// No overflow, so nothing is cut. When the page fills the area to within the tail
				// space, the height left over is spread over the gaps. Example: area 600, content
				// 580 after swapping the last gap for iPageBottomSpace, 11 lines: 20 / 10 = 2 px
				// extra per gap.
				iCurrPageInfo.splitLine = -1;
				if(accuTH>allTH-iTextLayout.getTailSpace((byte) 31)){
					accuTH=accuTH-lineSpace+iPageBottomSpace;
					if(lineIndex-iCurrPageInfo.startLine >1)
						iExtraLineSpace=(allTH-accuTH)/(lineIndex-iCurrPageInfo.startLine-1);
				}
			}
			// Second pass. It assigns each line's top from aYPos, using splitHeight for the cut
			// line so the lines below follow the shortened image.
			yPos=aYPos;
			for(lineIndex = iCurrPageInfo.startLine;lineIndex<=iCurrPageInfo.endLine;lineIndex++){
				line = (TextLine) iTextLayout.lines.get(lineIndex);
				line.top = yPos;
				allTH = line.height;
				if(lineIndex==iCurrPageInfo.splitLine)
					allTH = iCurrPageInfo.splitHeight;
				yPos+=allTH+(line.paraEnd ? iParaSpace : iLineSpace)+((line.isPageTail()&&!newSysStatusBar)?iPageSpace:0)+iExtraLineSpace;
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
					// An image sticking out by less than KIMGFACTOR of its height stays on the
					// page, cut to the part that fits, and ends the page. Any other line that does
					// not fit goes to the next page.
					if(line.type==10&&(accuTH-allTH)<line.height*KIMGFACTOR){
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
				lineSpace = line.paraEnd ? iParaSpace : iLineSpace; 
				if(line.isChapterBreak()){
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
			// Stretching works as above, but is skipped when the page ends in a cut image.
			if(!addSplit&&accuTH>allTH-iTextLayout.getTailSpace((byte) 31)){
				accuTH=accuTH-lineSpace+iPageBottomSpace;
				if(lineIndex-iCurrPageInfo.startLine>1)
					iExtraLineSpace=(allTH-accuTH)/(lineIndex-iCurrPageInfo.startLine-1);
			}
			int endIndex = lineIndex;
			yPos=aYPos;
			for(lineIndex=iCurrPageInfo.startLine;lineIndex<endIndex;lineIndex++){
				line = (TextLine) iTextLayout.lines.get(lineIndex);
				line.top = yPos;
				allTH = line.height;
				if(lineIndex==iCurrPageInfo.splitLine)
					allTH = iCurrPageInfo.splitHeight;
				yPos+=allTH+(line.paraEnd ? iParaSpace : iLineSpace)+((line.isPageTail()&&!newSysStatusBar)?iPageSpace:0)+iExtraLineSpace;
			}
			// The end found here is stored, so later draws of this page take the first branch.
			iCurrPageInfo.endLine = endIndex-1;
			return endIndex-1;
		}
		return -1;
	}
	/**
	 * Total height from startLine up to, but not including, endLine. Each line adds its gap, any
	 * page space and the current iExtraLineSpace. DoFling uses it to find how far a fling may
	 * travel.
	 */
	private float CalcScrollYOffset(int startLine, int endLine){
		float allTH;
		TextLine line;
		int lineIndex = startLine;
		allTH = 0;
		while (lineIndex < endLine) {
			line  = (TextLine) iTextLayout.lines.get(lineIndex);
			allTH +=line.height;
			allTH+=(line.paraEnd ? iParaSpace : iLineSpace)+(line.isPageTail()?iPageSpace:0)+iExtraLineSpace;
			lineIndex++;
		}
		return allTH;
	}
	/**
	 * Turns the pending scroll distance into a new start line and iStartPos, then clears the
	 * distance. Subtracting iStartPos first measures the distance from the top of the current
	 * start line.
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
		iScrollDYOffset-=iStartPos;
		boolean found=false;
		if(iScrollDYOffset>0){
			// The view is already at or past the last page's position, so the forward move is
			// ignored.
			if(iPageDown){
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
					found=true;
					break;
				}
				lineSpace=(line.paraEnd ? iParaSpace : iLineSpace)+(line.isPageTail()?iPageSpace:0)+extraSpace;
				accuTH+=lineSpace;
				lineIndex++;
			}
			if(!found&&accuTH>iScrollDYOffset)
				iStartPos=accuTH-iScrollDYOffset;
			else if(!found)
				iStartPos=0;
			// Clamp to the last page, so forward scrolling stops with the last line at the bottom.
			if(iPageDown){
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
			// Backward: walk up from the line above the start, subtracting each gap and then each
			// line. When a gap reaches above the new top, the line below it becomes the start.
			// Example: distance -25, 30 px lines, 10 px gaps: -10, -40, then -50 < -25, so the
			// line at -40 now starts at -15.
			lineIndex-=1;
			while (lineIndex >= 0){
				line = (TextLine) iTextLayout.lines.get(lineIndex);
				lineSpace = (line.paraEnd ? iParaSpace : iLineSpace)+(line.isPageTail()?iPageSpace:0)+extraSpace;
				accuTH -= lineSpace;
				if(accuTH<iScrollDYOffset){
					iStartPos=accuTH+lineSpace-iScrollDYOffset;
					found = true;
					lineIndex++;
					break;
				}
				accuTH -= line.height;
				lineIndex--;
			}
			if(!found&&accuTH<iScrollDYOffset )
				iStartPos=accuTH-iScrollDYOffset;
			else if(!found)
				iStartPos=0;
			toLineIndex = found ? lineIndex : 0;
		}
		iCurrPageInfo.startLine = toLineIndex;
		iScrollDYOffset = 0;
	}
	/**
	 * Finds where the view stands when scrolled to the very end. It walks up from the last line,
	 * adding heights and gaps, until the sum passes the text height less one line height. The line
	 * below the stopping point becomes iLineIndexOfLastPage, and its top becomes
	 * iStartPosOfLastPage. With no lines, or text shorter than a page, both are 0.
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
			// The last line adds no gap below it. Every other line adds its own gap and any page
			// space before its height is added.
			if(lineIndex!=iTextLayout.lines.size()-1)
				lineSpace = (line.paraEnd ? iParaSpace : iLineSpace)+(line.isPageTail()?iPageSpace:0);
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
			iStartPosOfLastPage = startYPos-(allTH-lineSpace);
		}
	}
	private void CalcSelectScope(){
		iSelectFirstLine = 3; 
		iSelectLastLine = iTextLayout.lines.size() - 3;
	}

	/**
	 * Fits the title bar texts to the width, for the slot codes in Prefs.readInfoConfig: 0 book
	 * name, 1 chapter name, 2 to 4 battery, date or percent, 5 empty. It fills iBookName and
	 * iChapterName and returns false only when the bar is hidden. Combinations without a name,
	 * such as 2 with 3, leave both texts unchanged.
	 */
	private boolean CalcTitleBarXyPos() {
		if (iTitleBarHeight <= 0) {
			return false;
		}
		if (Prefs.readInfoConfig.topLeft == 0 && Prefs.readInfoConfig.topRight == 1) {
			// 30 px is held back as a gap between the two texts.
			int availWidth = iWidth - iMarginHorizontal * 2 - 30;
			iBookName = iTextReader.iBookName;

			iChapterWidth = iPercentPaint.measureText(iChapterNameOrg);
			float fullWidth = iPercentPaint.measureText(iBookName);

			// If the book name and chapter name do not fit side by side, the book name is cut to
			// the space the chapter leaves. For example, width 480 and margin 12 give availWidth 426. A
			// chapter of 300px leaves 126px for the book name. If the chapter alone is wider than
			// availWidth, the book name is dropped and the chapter is capped at availWidth.
			if(availWidth - fullWidth < iChapterWidth) {
				float remaining = availWidth - iChapterWidth;
				if(remaining > 0) {
					int offset = iPercentPaint.breakText(iBookName, true, remaining, null);
					iBookName = iBookName.substring(0, offset);
				}
				else {
					iBookName = "";
					iChapterWidth = availWidth;
				}
			} else {
				iChapterWidth = availWidth - fullWidth;
			}

			int offset = iPercentPaint.breakText(iChapterNameOrg, true, iChapterWidth, null);
			iChapterName = iChapterNameOrg.substring(0, offset);
		} else if (Prefs.readInfoConfig.topLeft == 1 && Prefs.readInfoConfig.topRight == 0) {
			int availWidth = iWidth - iMarginHorizontal * 2 - 30;
			iBookName = iTextReader.iBookName;

			iChapterWidth = iPercentPaint.measureText(iChapterNameOrg);
			float fullWidth = iPercentPaint.measureText(iBookName);

			if(availWidth - fullWidth < iChapterWidth) {
				float remaining = availWidth - iChapterWidth;
				if(remaining > 0) {
					int offset = iPercentPaint.breakText(iBookName, true, remaining, null);
					iBookName = iBookName.substring(0, offset);
				}
				else {
					iBookName = "";
					iChapterWidth = availWidth;
				}
			} else {
				iChapterWidth = availWidth - fullWidth;
			}

			int offset = iPercentPaint.breakText(iChapterNameOrg, true, iChapterWidth, null);
			iChapterName = iChapterNameOrg.substring(0, offset);
		} else if (Prefs.readInfoConfig.topLeft == 0 && Prefs.readInfoConfig.topRight == 0) {
			int availWidth = iWidth - iMarginHorizontal * 2 - 30;
			iBookName = iTextReader.iBookName;
			int offset = iPercentPaint.breakText(iBookName, true, availWidth / 2, null);
			iBookName = iBookName.substring(0, offset);
		} else if (Prefs.readInfoConfig.topLeft == 1 && Prefs.readInfoConfig.topRight == 1) {
			int availWidth = iWidth - iMarginHorizontal * 2 - 30;

			int offset = iPercentPaint.breakText(iChapterNameOrg, true, availWidth / 2, null);
			iChapterName = iChapterNameOrg.substring(0, offset);
		} else if (Prefs.readInfoConfig.topLeft == 0 && Prefs.readInfoConfig.topRight == 5) {
			int availWidth = iWidth - iMarginHorizontal * 2;
			iBookName = iTextReader.iBookName;
			int offset = iPercentPaint.breakText(iBookName, true, availWidth, null);
			iBookName = iBookName.substring(0, offset);
		} else if (Prefs.readInfoConfig.topLeft == 1 && Prefs.readInfoConfig.topRight == 5) {
			int availWidth = iWidth - iMarginHorizontal * 2;

			int offset = iPercentPaint.breakText(iChapterNameOrg, true, availWidth, null);
			iChapterName = iChapterNameOrg.substring(0, offset);
		} else if (Prefs.readInfoConfig.topLeft == 5 && Prefs.readInfoConfig.topRight == 0) {
			int availWidth = iWidth - iMarginHorizontal * 2;
			iBookName = iTextReader.iBookName;
			int offset = iPercentPaint.breakText(iBookName, true, availWidth, null);
			iBookName = iBookName.substring(0, offset);
		} else if (Prefs.readInfoConfig.topLeft == 5 && Prefs.readInfoConfig.topRight == 1) {
			int availWidth = iWidth - iMarginHorizontal * 2;

			int offset = iPercentPaint.breakText(iChapterNameOrg, true, availWidth, null);
			iChapterName = iChapterNameOrg.substring(0, offset);
		} else if (Prefs.readInfoConfig.topLeft == 0 && Prefs.readInfoConfig.topRight >= 2 && Prefs.readInfoConfig.topRight <= 4) {
			int textLen = (int) iPercentPaint.measureText("国") * 3;
			int availWidth = iWidth - iMarginHorizontal * 2 - textLen;
			iBookName = iTextReader.iBookName;

			int offset = iPercentPaint.breakText(iBookName, true, availWidth, null);
			iBookName = iBookName.substring(0, offset);
		} else if (Prefs.readInfoConfig.topLeft == 1 && Prefs.readInfoConfig.topRight >= 2 && Prefs.readInfoConfig.topRight <= 4) {
			int textLen = (int) iPercentPaint.measureText("国") * 3;
			int availWidth = iWidth - iMarginHorizontal * 2 - textLen;

			int offset = iPercentPaint.breakText(iChapterNameOrg, true, availWidth, null);
			iChapterName = iChapterNameOrg.substring(0, offset);
		} else if (Prefs.readInfoConfig.topLeft >= 2 && Prefs.readInfoConfig.topLeft <= 4 && Prefs.readInfoConfig.topRight == 0) {
			int textLen = (int) iPercentPaint.measureText("国") * 3;
			int availWidth = iWidth - iMarginHorizontal * 2 - textLen;
			iBookName = iTextReader.iBookName;

			int offset = iPercentPaint.breakText(iBookName, true, availWidth, null);
			iBookName = iBookName.substring(0, offset);
		} else if (Prefs.readInfoConfig.topLeft >= 2 && Prefs.readInfoConfig.topLeft <= 4 && Prefs.readInfoConfig.topRight == 1) {
			int textLen = (int) iPercentPaint.measureText("国") * 3;
			int availWidth = iWidth - iMarginHorizontal * 2 - textLen;

			int offset = iPercentPaint.breakText(iChapterNameOrg, true, availWidth, null);
			iChapterName = iChapterNameOrg.substring(0, offset);
		}
		return true;
	}

	/**
	 * True on API 19 or later when the device reports a navigation bar. surfaceChanged then treats
	 * a size change equal to that bar as the bar being hidden or shown.
	 */
	private boolean CanHideSystemUi() {
		return (Build.VERSION.SDK_INT >= 19 && (GeneralUtil.getNavigationBarHeight(getContext()) > 0));
	}

	/**
	 * Advances auto-reading by one step in the mode set by Prefs.autoReadType. Any other mode value
	 * reports true, as if the last page were reached.
	 */
	final boolean DoAutoReadOneFrame() {
		boolean isLastPage = true;
		if (Prefs.autoReadType == 0) {
			isLastPage = UpdateAutoReadFrame0();
		} else if (Prefs.autoReadType == 1) {
			isLastPage = UpdateAutoReadFrame1(iAutoReadStep);
		} else if (Prefs.autoReadType == 2) {
			isLastPage = PageDown(true);
		}
		return isLastPage;
	}

	/**
	 * Draws the cover page into canvas pageIndex, or into the active canvas for -1. The layout
	 * type is chosen once, and DoDrawCustomFirstPage1 draws the cover in every case.
	 */
	private void DoDrawCustomCoverBackground(int pageIndex) {
		if (iBookHeadPageType == -1) {
			iBookHeadPageType = new Random().nextInt(10000) % 2;
		}
		DoDrawCustomFirstPage1(pageIndex);
	}

	/**
	 * Builds the cover page from the current book info. The book name goes on the background, the
	 * author on a tinted band, and then come four info rows, each underlined by a nine-patch rule.
	 * Last is a framed box holding the intro, or a fixed promotion text when the intro is empty.
	 * Sizes come from dip2px, so the layout scales with density.
	 */
	private void DoDrawCustomFirstPage1(int pageIndex) {
		if (pageIndex == -1) {
			pageIndex = iActivePageIndex;
		}
		Canvas c = iPageCanvas[pageIndex];
		if(c == null) {
			return;
		}
		int topHeight = 0, bookNameTextSize = 0, rectHeight = 0;
		int margin = 0;
		Context context = getContext();
		DisplayMetrics dm = DeviceInfo.DefaultDisplayMetrics();
		// Lower densities get a smaller top gap and a shorter name band. bookNameTextSize is used
		// as the height of the name band, not as a text size.
		switch (dm.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
		case DisplayMetrics.DENSITY_MEDIUM:
			topHeight = GeneralUtil.dip2px(context, 10.0f);
			bookNameTextSize = GeneralUtil.dip2px(getContext(), 60);
			break;
		case DisplayMetrics.DENSITY_TV:
		case DisplayMetrics.DENSITY_HIGH:
			topHeight = GeneralUtil.dip2px(context, 15.0f);
			bookNameTextSize = GeneralUtil.dip2px(getContext(), 80);
			break;
		default:
			topHeight = GeneralUtil.dip2px(context, 20.0f);
			bookNameTextSize = GeneralUtil.dip2px(getContext(), 90.0f);
			break;
		}
		margin = GeneralUtil.dip2px(context, 15.0f);

		c.save();
		c.clipRect(iCanvasRect);

		if (iBgBitmap != null) {
			c.drawBitmap(iBgBitmap, null, iCanvasRect, null);
		} else {
			c.drawColor(iBgColor);
		}

		BookMeta.MBookSimpleInfo bookInfo = iTextReader.GetCurrentBookInfo();
		TextPaint p = new TextPaint();
		p.setAntiAlias(true);
		Rect r = new Rect(iCanvasRect);
		// The name is clipped half a margin short of the right edge, so an overlong name is cut
		// off instead of running past the page.
		r.right -= margin / 2;
		c.clipRect(r, Op.REPLACE);
		p.setFakeBoldText(true);
		p.setTextSize(GeneralUtil.dip2px(context, 35.0f));
		p.setColor(iTextColor);
		// Centres the baseline in a band: band height, minus half the spare height, minus the font
		// bottom. Example: band 90, font height 40, bottom 9: 90 - 25 - 9 = 56 px.
		int actualHeight = (int) (bookNameTextSize - (bookNameTextSize - (p.getFontMetrics().bottom - p.getFontMetrics().top)) / 2 - p.getFontMetrics().bottom
				+ r.top);
		c.drawText(bookInfo.name, margin, actualHeight, p);
		c.clipRect(iCanvasRect, Op.REPLACE);

		int blackRectHeight = GeneralUtil.dip2px(getContext(), 40.67f);
		rectHeight = blackRectHeight;
		// The author band sits directly under the name band.
		Rect bandRect = new Rect(0, bookNameTextSize, iCanvasRect.right, bookNameTextSize + rectHeight);
		int[] colors = null;
		// Translucent tint at about 20 percent alpha, blue at night and red by day.
		if (Prefs.nightMode) {
			int color1 = 0x33003168;
			colors = new int[] { color1, color1 };
		} else {
			int color1 = 0x338C0000;
			colors = new int[] { color1, color1 };
		}
		GradientDrawable shadow = new GradientDrawable(Orientation.LEFT_RIGHT, colors);
		shadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		shadow.setBounds(bandRect);
		shadow.draw(c);
		c.clipRect(r, Op.REPLACE);
		p.setFakeBoldText(false);
		p.setTextSize(GeneralUtil.dip2px(context, 25.0f));
		// A negative skew slants the author line to the right, like italics.
		p.setTextSkewX(-1.0f / 4);
		actualHeight = (int) (blackRectHeight - (blackRectHeight - (p.getFontMetrics().bottom - p.getFontMetrics().top)) / 2 - p.getFontMetrics().bottom
				+ bandRect.top);
		c.drawText(String.format("作者: %s", bookInfo.author), margin, actualHeight, p);

		NinePatchDrawable divideDrawable = null;
		int lineOffset = GeneralUtil.dip2px(context, 5.0f);
		int basePosY = GeneralUtil.dip2px(context, 20.0f);
		int addY = GeneralUtil.dip2px(context, 35.0f);
		if (Prefs.nightMode) {
			divideDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.ic_boutique_line_wide2);
		} else {
			divideDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.ic_boutique_line_wide);
		}
		// Each rule is drawn lineOffset below a row's baseline and is exactly as tall as the
		// nine-patch itself.
		rectHeight = divideDrawable.getIntrinsicHeight() + lineOffset;

		p.setTextSkewX(0);
		p.setTextSize(basePosY);
		// Rows are addY apart, starting basePosY below the band. basePosY also serves as the rows'
		// text size.
		int posX = bandRect.left + margin;
		actualHeight = basePosY + bandRect.bottom;
		c.drawText(String.format("类型: %s", bookInfo.category), posX, actualHeight, p);
		Rect lineRect = new Rect();
		lineRect.set(posX, actualHeight + lineOffset, iCanvasRect.right - margin, actualHeight + rectHeight);
		divideDrawable.setBounds(lineRect);
		divideDrawable.draw(c);
		actualHeight += addY;
		c.drawText(String.format("状态: %s", bookInfo.status), posX, actualHeight, p);
		lineRect.set(posX, actualHeight + lineOffset, iCanvasRect.right - margin, actualHeight + rectHeight);
		divideDrawable.setBounds(lineRect);
		divideDrawable.draw(c);
		actualHeight += addY;
		c.drawText(String.format("字数: %s", bookInfo.wordCount), posX, actualHeight, p);
		lineRect.set(posX, actualHeight + lineOffset, iCanvasRect.right - margin, actualHeight + rectHeight);
		divideDrawable.setBounds(lineRect);
		divideDrawable.draw(c);
		actualHeight += addY;
		c.drawText(String.format("章节: %d章", bookInfo.chapterCount), posX, actualHeight, p);
		lineRect.set(posX, actualHeight + lineOffset, iCanvasRect.right - margin, actualHeight + rectHeight);
		divideDrawable.setBounds(lineRect);
		divideDrawable.draw(c);
		lineRect.set(posX, lineOffset + actualHeight, iCanvasRect.right - margin, actualHeight + rectHeight);
		divideDrawable.setBounds(lineRect);
		divideDrawable.draw(c);
		// The intro box starts topHeight below the book info and stops one margin above the
		// bottom; the part above it is the cover that IsClickInBookCover tests.
		int snippetBaseY = topHeight + lineRect.bottom;
		iBookCoverRect.set(0, 0, iCanvasRect.right, snippetBaseY);
		if (Prefs.nightMode) {
			divideDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.ic_boutique_line_widest2);
		} else {
			divideDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.ic_boutique_line_widest);
		}
		// The intro frame runs from snippetBaseY down to one margin above the bottom, and is inset
		// one margin on both sides.
		bandRect.set(margin, snippetBaseY, iCanvasRect.right - margin, iCanvasRect.bottom - margin);
		divideDrawable.setBounds(bandRect);
		divideDrawable.draw(c);

		// AlignedTextView lays the intro out at the frame's size, with the given padding, and
		// draws it onto this canvas.
		AlignedTextView atv = new AlignedTextView(getContext(), p, bandRect.width(), bandRect.height());
		atv.setLineSpacing(GeneralUtil.dip2px(context, 8.0f));
		atv.setDrawBoundPadding(margin, margin, margin, 0);
		if (StringUtils.hasText(bookInfo.intro)) {
			atv.setTextColor(iTextColor);
			atv.setBigCharCount(3);
			atv.setTextAndLayout("简介:\n" + bookInfo.intro);
		} else {
			// no intro: show a promotion text in a shifted color
			int red = Color.red(iTextColor);
			// The shifted red wraps at 255. Day text with red 230 gives (230 + 60) % 255 = 35.
			red += Prefs.nightMode ? 20 : 60;
			red %= 255;
			atv.setTextColor(Color.rgb(red, Color.green(iTextColor), Color.blue(iTextColor)));
			atv.setBigCharCount(5);
			atv.setTextAndLayout("完美扉页:\n您想拥有更真实美观的电子书阅读体验吗？墨香书城隆重推出“完美扉页”功能，不管您是阅读本地书籍还是在线书籍，一键智能适配高清封面、书籍类型、最新章节、连载状态等，赶紧来试试吧！！！");
		}

		// Moves the origin to the frame's corner for atv.onDraw. restore then undoes this
		// translation and the clips together.
		c.translate(margin, snippetBaseY);
		atv.onDraw(c);
		c.restore();

		// The edge strip is drawn only when this canvas is flagged, and the flag is then cleared.
		if (iPageEdgeRefreshFlag[pageIndex]) {
			DoDrawPageEdge(c);
			iPageEdgeRefreshFlag[pageIndex] = false;
		}
	}

	private void DoDrawCustomFirstPage2(int pageIndex) {

	}

	/**
	 * Draws the page into the active canvas. Scroll mode without whole-page drawing, and any page
	 * in select mode, use the offset-based renderer, so the scroll offset and the selection
	 * cursors apply. Everything else uses the paged renderer.
	 */
	private void DoDrawInBackground() {
		boolean scrollMode = (Prefs.readMode == 1 && !iScrollPage);
		if (scrollMode || iTextSelectMode) {
			DoDrawTextContentForFling(true);
		} else {
			DoDrawPageContentInBackground();
		}
	}

	/**
	 * Fills a canvas with the background and a short message, shown while a drag runs past the
	 * first or last line. Read types 4 and 5 get a prompt about loading the next or previous
	 * chapter on release; other types get a note that the end or start of the book was reached.
	 * iPageDown picks which of the two.
	 */
	private void DoDrawLoadMoreInBackground(int pageIndex) {
		if (pageIndex == -1) {
			pageIndex = iActivePageIndex;
		}
		Canvas c = iPageCanvas[pageIndex];
		if (c == null) {
			return;
		}

		String text = null;

		int currentReadType = iTextReader.GetReadType();
		if (currentReadType == 5 || currentReadType == 4) {
			if (iPageDown) {
				text = "松开加载下一章";
			} else {
				text = "松开加载上一章";
			}
		} else {
			if (iPageDown) {
				text = "已到本书末尾";
			} else {
				text = "已到本书开头";
			}
		}

		c.save();
		c.clipRect(iCanvasRect);
		if (iBgBitmap != null) {
			c.drawBitmap(iBgBitmap, null, iCanvasRect, null);
		} else {
			c.drawColor(iBgColor);
		}
		c.restore();

		TextPaint p = iTextLayout.getPaint((byte) 0);
		p.setColor(iPercentTextColor);
		// In layout 0 the message is drawn one character per step down a column, stepping fontHeight +
		// 2 px. Its measured width is used as the column height to centre it. gestureType picks the
		// column: 0 always uses the right side. 2 uses the right when paging back and the left
		// when paging forward. 1 does the reverse and sits near the bottom.
		if (Prefs.readMode == 0) {
			if (Prefs.gestureType == 0) {
				float x = iWidth - Prefs.fontHeight - 10;
				float y = iHeight / 2 - p.measureText(text) / 2;
				for (int i = 0; i < text.length(); ++i) {
					c.drawText(text, i, i + 1, x, y, p);
					y = (float) (y + Prefs.fontHeight + 2);
				}
			} else if (Prefs.gestureType == 2) {
				float x = !iPageDown ? iWidth - Prefs.fontHeight - 10 : 10;
				float y = iHeight / 2 - p.measureText(text) / 2;
				for (int i = 0; i < text.length(); ++i) {
					c.drawText(text, i, i + 1, x, y, p);
					y = (float) (y + Prefs.fontHeight + 2);
				}
			} else if (Prefs.gestureType == 1) {
				float x = iPageDown ? iWidth - Prefs.fontHeight - 10 : 10;
				float y = iHeight - p.measureText(text) - 20;
				for (int i = 0; i < text.length(); ++i) {
					c.drawText(text, i, i + 1, x, y, p);
					y = (float) (y + Prefs.fontHeight + 2);
				}
			}
		} else if (Prefs.readMode == 1) {
			// Scroll mode centres the message horizontally: near the bottom when paging forward
			// and near the top otherwise.
			Align a = p.getTextAlign();
			p.setTextAlign(Align.CENTER);
			float y = iPageDown ? iHeight - Prefs.fontHeight / 3 - 10 : Prefs.fontHeight + 10;
			c.drawText(text, iWidth / 2, y, p);
			p.setTextAlign(a);
		}

		if (iPageEdgeRefreshFlag[pageIndex]) {
			DoDrawPageEdge(c);
			iPageEdgeRefreshFlag[pageIndex] = false;
		}
	}

	/**
	 * Draws a KEdgeShadowWidth gradient, from half-transparent black to clear, just past the
	 * moving edge at animX. It is a vertical strip when verticalDraw is true and a horizontal
	 * strip otherwise. Nothing is drawn while the edge is at or beyond either side of the view,
	 * and the drawables are created on first use and then reused.
	 */
	private void DoDrawPageBorderShadow(Canvas c, int animX, boolean verticalDraw) {
		if (verticalDraw) {
			if (animX > 0 && animX < iWidth) {
				if (iAnimBorderDrawable == null) {
					int color1 = 0x7F000000;
					int color2 = 0x00000000;
					iAnimBorderDrawable = new GradientDrawable(Orientation.LEFT_RIGHT, new int[] { color1, color2 });
					iAnimBorderDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
				}

				iAnimBorderDrawable.setBounds(animX, 0, animX + KEdgeShadowWidth, iHeight);
				iAnimBorderDrawable.draw(c);
			}
		} else {
			if (animX > 0 && animX < iHeight) {
				if (iAnimBottomBorderDrawable == null) {
					int color1 = 0x7F000000;
					int color2 = 0x00000000;

					iAnimBottomBorderDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { color1, color2 });
					iAnimBottomBorderDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
				}

				iAnimBottomBorderDrawable.setBounds(0, animX, iWidth, animX + KEdgeShadowWidth);
				iAnimBottomBorderDrawable.draw(c);
			}
		}
	}

	/**
	 * Paged renderer: draws the page starting at iCurrPageInfo.startLine into the active canvas.
	 * CalcExtraLineSpace first gives every line its top and returns the page's last line. Each
	 * line is then drawn by type: rule line, image, or text with links, underline, selection and
	 * remark strokes. The method then draws the remark tips, bars, page edge and cursors, and
	 * records the visible end for percent and chapter-name updates.
	 */
	private void DoDrawPageContentInBackground(){
		TextLine tmpTextLine;
		TextPaint p;
		Canvas canvas = iPageCanvas[iActivePageIndex];
		if(canvas == null){
			return;
		}
		canvas.save();
		canvas.clipRect(iCanvasRect);
		if(iBgBitmap != null){
			canvas.drawBitmap(iBgBitmap, null, iCanvasRect, null);			
		} else {
			canvas.drawColor(iBgColor);		
		}
		// restore drops the background clip before any lines are drawn.
		canvas.restore();
		
		// The tip list is rebuilt from the lines drawn below, so taps are tested against this page
		// only.
		iRemarkTipList.clear();
		boolean isSelectShow = false;
		if(!iTextLayout.lines.isEmpty()){
			float remarkLineWidth= GeneralUtil.dip2px(2.0f);//划线宽度
	
			int lastlineidx;
			int startlineidx;
			int endlineidx;
			
			RectF selectionRec;
			if((iSelectStart != -1) && (iSelectEnd != -1)){
				// The selection rectangle starts as a zero-height band at the text top, and each
				// selected line moves it down.
				selectionRec = new RectF();
				selectionRec.left = iMarginHorizontal;
				selectionRec.top = iMarginTop + iTitleBarHeight + iSysStatusBarHeight;
				selectionRec.right = iWidth - iMarginHorizontal;
				selectionRec.bottom = selectionRec.top;
				isSelectShow = true;
				// In select mode the region, the start and end rects and the cursor bounds are
				// emptied here and rebuilt from the selected lines drawn below.
				if(iTextSelectMode){
					if(iSelectRegion == null)
						iSelectRegion = new RectF();
					iSelectRegion.setEmpty();
					iSelectedStartRect.setEmpty();
					iSelectedEndRect.setEmpty();
					iSelectUpCursor.setBounds(0, 0, 0, 0);
					iSelectDownCursor.setBounds(0, 0, 0, 0);
				}
			} else {
				selectionRec = null;
			}
			
			int selectBgColor = 0;
			int selectTxtColor = 0;
			if(Prefs.nightMode)
			{
				selectTxtColor = KSelectTextColorNight;
				selectBgColor = KSelectBgColorNight;
			}	else {
				selectTxtColor = KSelectTextColor;
				selectBgColor = KSelectBgColor;
			}
			
			float startHorizontalOffset = iMarginHorizontal;
			// Lays out the page. -1 means there is nothing to draw, and the page keeps only its
			// background.
			lastlineidx = CalcExtraLineSpace(iMarginTop + iTitleBarHeight + iSysStatusBarHeight);
			if(lastlineidx == -1){
				return;
			}
			// Select-mode line indices are absolute; highlights from speech or search are relative
			// to the page start.
			if(isSelectShow)
			{
				if(iTextSelectMode)
				{
					startlineidx = iSelectStartLine;
					endlineidx = iSelectEndLine;
				} else{
					startlineidx = iSelectStartLine+iCurrPageInfo.startLine;
					endlineidx = iSelectEndLine+iCurrPageInfo.startLine;
				}
			} else {
				startlineidx = -1;
				endlineidx = -1;
			}
			p = iTextLayout.getPaint((byte)0);
					
			float descent = p.descent();
			// Half of the line gap left after reserving half the descent, or 4 px for small fonts.
			// It is used to centre interval bands. Example: descent 10 and line space 20 give (20
			// - 5) / 2 = 7.5.
			float underlinespace = (iLineSpace - (descent > 8 ? descent / 2 : 4)) / 2;
			RectF tmpRec = new RectF(0,iMarginTop + iTitleBarHeight + iSysStatusBarHeight,iWidth,iMarginTop + iTitleBarHeight + iSysStatusBarHeight);
			int endlineidx_toSetTail = -1;
			int i = iCurrPageInfo.startLine;
			for(; i <= lastlineidx; ++i){
				startHorizontalOffset = iMarginHorizontal;
				tmpTextLine = (TextLine) iTextLayout.lines.get(i);
				if(i == iCurrPageInfo.startLine){
					iLineIsIntervalBgColor = tmpTextLine.hasIntervalBg;
				}
				// Remembers where the page breaks: the first page-tail line, or the line before a
				// chapter start that is not the page's first line. UpdateChapterName uses it.
				if(endlineidx_toSetTail == -1){
					if(tmpTextLine.isPageTail()){
						endlineidx_toSetTail = i;
					} else if(tmpTextLine.isChapterStart() && (i > iCurrPageInfo.startLine)){
						endlineidx_toSetTail = i - 1;						
					}
				}

				// Rule line (type 39): a 2 px horizontal stroke through the middle of the line,
				// coloured like a title when it follows a title line.
				if(tmpTextLine.type == '\''){
					float top = tmpTextLine.top;
					float bot = top + tmpTextLine.height;
					p = iTextLayout.getPaint((byte)0);
					p.setStyle(Paint.Style.FILL);
					if((i > 0) && ((TextLine) iTextLayout.lines.get(i - 1)).isTitle()){
						p.setColor(iTitleTextColor);						
					}
					else{
						p.setColor(iPercentTextColor);
					}
					p.setStrokeCap(Paint.Cap.ROUND);
					p.setStyle(Paint.Style.STROKE);
					float strokeWidth = p.getStrokeWidth();
					p.setStrokeWidth(2f);
					iPath.rewind();
					iPath.moveTo(startHorizontalOffset, tmpTextLine.top + tmpTextLine.height/2);
					iPath.lineTo(startHorizontalOffset + tmpTextLine.width + iMarginHorizontal/2, tmpTextLine.top + tmpTextLine.height/2);
					canvas.drawPath(iPath, p);
					p.setStrokeWidth(strokeWidth);
					// A rule line inside the selection extends the selection band down past it.
					if(isSelectShow){
						selectionRec.bottom = bot + (tmpTextLine.paraEnd ? iParaSpace : iLineSpace);
					}
				} else if(tmpTextLine.type == 10){
					if(tmpTextLine.height > 0){
						if(iMatrix==null){
							iMatrix = new Matrix();
						}else{
							iMatrix.reset();
						}
						float startpos = startHorizontalOffset + tmpTextLine.offsetX;
						float toppos = tmpTextLine.top;
						float width = tmpTextLine.height;
						if (i == iCurrPageInfo.splitLine ) {
							width = iCurrPageInfo.splitHeight;
						}
						Bitmap bmpPtr = tmpTextLine.loadBitmap();
						if (bmpPtr != null) {
							// Example: a 300 x 200 bitmap on a 100 px line scales by 0.5 to 150 px
							// wide. In a 400 px wide line it then starts 125 px in.
							float multiFactor = width / bmpPtr.getHeight();
							width = bmpPtr.getWidth() * multiFactor;
							startpos += (tmpTextLine.width-width)/2;
							iMatrix.postScale(multiFactor,multiFactor);
							iMatrix.postTranslate(startpos,toppos);
							canvas.drawBitmap(bmpPtr, iMatrix, null);
						}
						if (isSelectShow) {
							float bot = toppos + tmpTextLine.height;
							selectionRec.bottom = bot + (tmpTextLine.paraEnd ? iParaSpace : iLineSpace);
						}
					}	
				} else {
					p = iTextLayout.getPaint(tmpTextLine.type);
					iUnderLineSpace = (int)p.descent();
					p.setStrokeCap(Paint.Cap.ROUND);
					boolean isRemark = tmpTextLine.hasRemark();
					boolean isUnderline = false;
					PathEffect underlineType = null;
					// Link lines are always underlined with a solid stroke; other lines use the
					// chosen stroke type.
					if(tmpTextLine.hasLink()){
						isUnderline = true;
						iPath.rewind();
					} else {
						if(iUnderLineType > 0 && iUnderLineType < 5){
							iPath.rewind();
							isUnderline = true;
							switch (iUnderLineType) {
							case 2:
								underlineType = iDashUnderLineEffects;
								break;
							case 3:
								underlineType = iDotDashUnderLineEffects;
								break;
							case 1:
								underlineType = iDotUnderLineEffects;
							default:
								break;
							}
						}
					}
					p.setStyle(Paint.Style.FILL);
					float bot = tmpTextLine.top + tmpTextLine.height;
					// Interval band: it runs from where the previous band ended to just below this
					// line, with its top raised to at most one line plus its gaps above the
					// bottom. It is filled only for lines marked hasIntervalBg whose type allows a
					// band, and the next band starts at this one's bottom.
					if(iUnderLineType==5){
						tmpRec.bottom = bot + descent+underlinespace+iExtraLineSpace/3;
						if(tmpRec.top < tmpRec.bottom - tmpTextLine.height - iLineSpace - iExtraLineSpace)
						tmpRec.top=tmpRec.bottom - tmpTextLine.height - iLineSpace - iExtraLineSpace;
						if(tmpTextLine.hasIntervalBg && !TextLayout.hasNoIntervalBackground(tmpTextLine.type)){
							p.setColor(iIntervalBgColor);
							canvas.drawRect(tmpRec, p);
						}
						tmpRec.top=tmpRec.bottom;
						
					}
					if(isSelectShow){
						// First selected line, drawn in three parts: the text before iSelectStart
						// in the normal colour, the selected run in the selection colour over the
						// band, then the rest in the normal colour.
						if(i == startlineidx){
							float[] positions;
							selectionRec.top = tmpTextLine.top;
							selectionRec.bottom = bot + iUnderLineSpace + 2.0f;
							positions = iTextLayout.getCharPositions(tmpTextLine, startHorizontalOffset, bot);
							selectionRec.left = tmpTextLine.charX[iSelectStart] + startHorizontalOffset;
							// Last visible character of the line, or iSelectEnd when the selection
							// starts and ends on this line. Example: 20 characters with 1 trailing
							// gives 18.
							int beginIdx = tmpTextLine.charCount - 1 - tmpTextLine.trailingCount;
							if (startlineidx == endlineidx) {
								beginIdx = iSelectEnd;
							}
							selectionRec.right = tmpTextLine.charX[beginIdx + 1] + startHorizontalOffset;
							if(iTextSelectMode){
								// The up cursor sits above the selection's left edge. It may stick
								// out up to 16 dp left of the view but no further, and never rises
								// above the text top.
								iSelectUpCursor.setBounds((int)selectionRec.left - iSelectUpCursor.getIntrinsicWidth()/2, (int)selectionRec.top - iSelectUpCursor.getIntrinsicHeight(), 
									(int)selectionRec.left + iSelectUpCursor.getIntrinsicWidth()/2, (int)selectionRec.top);
								Rect bmpRect = iSelectUpCursor.getBounds();
								if(bmpRect.left < -GeneralUtil.dip2px(getContext(), 16.0f))
									bmpRect.offset(-(GeneralUtil.dip2px(getContext(), 16.0f) + bmpRect.left), 0);
								if(bmpRect.bottom < iMarginTop + iTitleBarHeight + iSysStatusBarHeight)
									bmpRect.offset(0, iMarginTop + iTitleBarHeight + iSysStatusBarHeight - bmpRect.bottom);

								if (startlineidx == endlineidx) {
									// For a single-line selection the down cursor also goes here,
									// below the right edge. It is kept within 16 dp past the full
									// width and no lower than the text bottom.
									iSelectDownCursor.setBounds((int)selectionRec.right - iSelectDownCursor.getIntrinsicWidth()/2, (int)selectionRec.bottom,
										(int)selectionRec.right + iSelectDownCursor.getIntrinsicWidth()/2, (int)selectionRec.bottom + iSelectDownCursor.getIntrinsicHeight());
									bmpRect = iSelectDownCursor.getBounds();
									if(bmpRect.right > (iOldWidth + GeneralUtil.dip2px(getContext(), 16.0f)))
										bmpRect.offset((iOldWidth + GeneralUtil.dip2px(getContext(), 16.0f)) - bmpRect.right, 0);
									if(bmpRect.top > iHeight- iMarginBottom-iPercentBarHeight)
										bmpRect.offset(0, iHeight- iMarginBottom-iPercentBarHeight - bmpRect.top);
								}
								iSelectRegion.left = selectionRec.left;
								iSelectRegion.right = selectionRec.right;
							}
							iSelectedStartRect.set(selectionRec);
							p.setColor(selectBgColor);
							canvas.drawRect(selectionRec, p);
							
							if (tmpTextLine.hasLink()) {
								p.setColor(iHyperLinkColor);
							}
							else{
								p.setColor(tmpTextLine.isTitle() ? iTitleTextColor : iTextColor);
							}
							canvas.drawPosText(tmpTextLine.text.substring(0, iSelectStart), positions, p);
							if (isUnderline) {
								p.setPathEffect(underlineType);
								p.setStyle(Paint.Style.STROKE);
								iPath.moveTo(tmpTextLine.charX[tmpTextLine.leadingCount] + startHorizontalOffset, iUnderLineSpace + bot);
								iPath.lineTo(tmpTextLine.charX[iSelectStart] + startHorizontalOffset, iUnderLineSpace + bot);
								canvas.drawPath(iPath, p);
								p.setPathEffect(null);
								p.setStyle(Paint.Style.FILL);
							}
							
							p.setColor(selectTxtColor);
							// positions holds an x,y pair per character and drawPosText reads from
							// index 0, so the array is shifted left past the characters already
							// drawn.
							System.arraycopy(positions, iSelectStart*2, positions, 0, (tmpTextLine.charCount - iSelectStart)*2);
							canvas.drawPosText(tmpTextLine.text.substring(iSelectStart, beginIdx + 1), positions, p);
							if (isUnderline) {
								p.setPathEffect(underlineType);
								p.setStyle(Paint.Style.STROKE);
								iPath.rewind();
								iPath.moveTo(tmpTextLine.charX[iSelectStart] + startHorizontalOffset, iUnderLineSpace + bot);
								iPath.lineTo(tmpTextLine.charX[beginIdx + 1] + startHorizontalOffset, iUnderLineSpace + bot);
								canvas.drawPath(iPath, p);
								p.setPathEffect(null);
								p.setStyle(Paint.Style.FILL);
							}
							
							if (tmpTextLine.hasLink()) {
								p.setColor(iHyperLinkColor);
							}
							else{
								p.setColor(tmpTextLine.isTitle() ? iTitleTextColor : iTextColor);
							}
							System.arraycopy(positions, (beginIdx + 1 - iSelectStart)*2, positions, 0, (tmpTextLine.charCount - (beginIdx + 1 - iSelectStart))*2);
							canvas.drawPosText(tmpTextLine.text.substring(beginIdx + 1), positions, p);
							if (isUnderline) {
								p.setPathEffect(underlineType);
								p.setStyle(Paint.Style.STROKE);
								iPath.rewind();
								iPath.moveTo(tmpTextLine.charX[beginIdx + 1] + startHorizontalOffset, iUnderLineSpace + bot);
								iPath.lineTo(tmpTextLine.charX[tmpTextLine.charCount - tmpTextLine.trailingCount] + startHorizontalOffset, iUnderLineSpace + bot);
								canvas.drawPath(iPath, p);
								p.setPathEffect(null);
							}
							//划线
							if (isRemark) {
								iPath.rewind();
								float strokeWidth = p.getStrokeWidth();
								p.setStrokeWidth(remarkLineWidth);
								p.setColor(iRemarkColorList[tmpTextLine.remarkColorIndex]);
								p.setStyle(Paint.Style.STROKE);
								iPath.moveTo(tmpTextLine.charX[tmpTextLine.remarkStart] + startHorizontalOffset, iUnderLineSpace + bot);
								iPath.lineTo(tmpTextLine.charX[tmpTextLine.remarkEnd + 1] + startHorizontalOffset, iUnderLineSpace + bot);
								canvas.drawPath(iPath, p);
								p.setStrokeWidth(strokeWidth);	
								//划线点
								if (tmpTextLine.hasRemarkTip()) {
									int dx = (int)(tmpTextLine.charX[tmpTextLine.remarkEnd + 1] + startHorizontalOffset - 3);
									int dy = (int)(iUnderLineSpace + bot + remarkLineWidth/2 - iRemarkTipDrawable.getIntrinsicHeight()/2);
									Rect remRec = new Rect(dx, dy, dx + iRemarkTipDrawable.getIntrinsicWidth(), dy + iRemarkTipDrawable.getIntrinsicHeight());
									if (remRec.right > iWidth) {
										remRec.offset(iWidth-remRec.right, 0);
									}
									RemarkTip remarkTip = new RemarkTip();
									remarkTip.remark = tmpTextLine.remarkId;
									remarkTip.bounds = remRec;
									iRemarkTipList.add(remarkTip);
								}
							}
							
						} else if(i > startlineidx && i < endlineidx){
							float[] positions;
							selectionRec.top = selectionRec.bottom - 1;
							selectionRec.bottom = bot + iUnderLineSpace + 2.0f;
							positions = iTextLayout.getCharPositions(tmpTextLine, startHorizontalOffset, bot);
							selectionRec.left = tmpTextLine.charX[tmpTextLine.leadingCount] + startHorizontalOffset;
							selectionRec.right = tmpTextLine.charX[tmpTextLine.charCount - tmpTextLine.trailingCount] + startHorizontalOffset;
							if(iTextSelectMode){
								if(iSelectRegion.left > selectionRec.left)
									iSelectRegion.left = selectionRec.left;
								if(iSelectRegion.right < selectionRec.right)
									iSelectRegion.right = selectionRec.right;
							}
							p.setColor(selectBgColor);
							canvas.drawRect(selectionRec, p); 				

							p.setColor(selectTxtColor);
							canvas.drawPosText(tmpTextLine.text, positions, p);
							if (isUnderline) {
								p.setPathEffect(underlineType);
								p.setStyle(Paint.Style.STROKE);
								iPath.moveTo(tmpTextLine.charX[tmpTextLine.leadingCount] + startHorizontalOffset, iUnderLineSpace + bot);
								iPath.lineTo(tmpTextLine.charX[tmpTextLine.charCount - tmpTextLine.trailingCount] + startHorizontalOffset, iUnderLineSpace + bot);
								canvas.drawPath(iPath, p);
								p.setPathEffect(null);
							}
							
							
							//划线
							if (isRemark) {
								iPath.rewind();
								float strokeWidth = p.getStrokeWidth();
								p.setStrokeWidth(remarkLineWidth);
								p.setColor(iRemarkColorList[tmpTextLine.remarkColorIndex]);
								p.setStyle(Paint.Style.STROKE);
								iPath.moveTo(tmpTextLine.charX[tmpTextLine.remarkStart] + startHorizontalOffset, iUnderLineSpace + bot);
								iPath.lineTo(tmpTextLine.charX[tmpTextLine.remarkEnd + 1] + startHorizontalOffset, iUnderLineSpace + bot);
								canvas.drawPath(iPath, p);
								p.setStrokeWidth(strokeWidth);
								//划线点
								if (tmpTextLine.hasRemarkTip()) {
									int dx = (int)(tmpTextLine.charX[tmpTextLine.remarkEnd + 1] + startHorizontalOffset - 3);
									int dy = (int)(iUnderLineSpace + bot + remarkLineWidth/2 - iRemarkTipDrawable.getIntrinsicHeight()/2);
									Rect remRec = new Rect(dx, dy, dx + iRemarkTipDrawable.getIntrinsicWidth(), dy + iRemarkTipDrawable.getIntrinsicHeight());
									if (remRec.right > iWidth) {
										remRec.offset(iWidth-remRec.right, 0);
									}
									RemarkTip remarkTip = new RemarkTip();
									remarkTip.remark = tmpTextLine.remarkId;
									remarkTip.bounds = remRec;
									iRemarkTipList.add(remarkTip);
								}
							}
						} else if(i == endlineidx){
							float[] positions;
							selectionRec.top = selectionRec.bottom - 1;
							selectionRec.bottom = bot + iUnderLineSpace + 2.0f;
							positions = iTextLayout.getCharPositions(tmpTextLine, startHorizontalOffset, bot);
							selectionRec.left = tmpTextLine.charX[tmpTextLine.leadingCount] + startHorizontalOffset;
							selectionRec.right = tmpTextLine.charX[iSelectEnd + 1] 
									+ startHorizontalOffset;
							if(iTextSelectMode){
								iSelectDownCursor.setBounds((int)selectionRec.right - iSelectDownCursor.getIntrinsicWidth()/2, (int)selectionRec.bottom,
									(int)selectionRec.right + iSelectDownCursor.getIntrinsicWidth()/2, (int)selectionRec.bottom + iSelectDownCursor.getIntrinsicHeight());
								Rect bmpRect = iSelectDownCursor.getBounds();
								if(bmpRect.right > (iOldWidth + GeneralUtil.dip2px(getContext(), 16.0f)))
									bmpRect.offset((iOldWidth + GeneralUtil.dip2px(getContext(), 16.0f)) - bmpRect.right, 0);
								if(bmpRect.top > iHeight- iMarginBottom - iPercentBarHeight)
									bmpRect.offset(0, iHeight- iMarginBottom - iPercentBarHeight - bmpRect.top);
								if(iSelectRegion.right < selectionRec.right)
									iSelectRegion.right = selectionRec.right;
							}
							iSelectedEndRect.set(selectionRec);
							p.setColor(selectBgColor);
							canvas.drawRect(selectionRec, p); 					

							p.setColor(selectTxtColor);
							canvas.drawPosText(tmpTextLine.text.substring(0, iSelectEnd + 1), positions, p);
							if (isUnderline) {
								p.setPathEffect(underlineType);
								p.setStyle(Paint.Style.STROKE);
								iPath.moveTo(tmpTextLine.charX[tmpTextLine.leadingCount] + startHorizontalOffset, iUnderLineSpace + bot);
								iPath.lineTo(tmpTextLine.charX[iSelectEnd + 1] + startHorizontalOffset, iUnderLineSpace + bot);
								canvas.drawPath(iPath, p);
								p.setPathEffect(null);
								p.setStyle(Paint.Style.FILL);
							}
							
							if (tmpTextLine.hasLink()) {
								p.setColor(iHyperLinkColor);
							}
							else{
								p.setColor(tmpTextLine.isTitle() ? iTitleTextColor : iTextColor);
							}
							System.arraycopy(positions, (iSelectEnd + 1)*2, positions, 0, (tmpTextLine.charCount - (iSelectEnd + 1))*2);
							canvas.drawPosText(tmpTextLine.text.substring(iSelectEnd + 1), positions, p);
							if (isUnderline) {
								p.setPathEffect(underlineType);
								p.setStyle(Paint.Style.STROKE);
								iPath.rewind();
								iPath.moveTo(tmpTextLine.charX[iSelectEnd + 1] + startHorizontalOffset, iUnderLineSpace + bot);
								iPath.lineTo(tmpTextLine.charX[tmpTextLine.charCount - tmpTextLine.trailingCount] + startHorizontalOffset, iUnderLineSpace + bot);
								canvas.drawPath(iPath, p);
								p.setPathEffect(null);
							}
							
							//划线
							if (isRemark) {
								iPath.rewind();
								float strokeWidth = p.getStrokeWidth();
								p.setStrokeWidth(remarkLineWidth);
								p.setColor(iRemarkColorList[tmpTextLine.remarkColorIndex]);
								p.setStyle(Paint.Style.STROKE);
								iPath.moveTo(tmpTextLine.charX[tmpTextLine.remarkStart] + startHorizontalOffset, iUnderLineSpace + bot);
								iPath.lineTo(tmpTextLine.charX[tmpTextLine.remarkEnd + 1] + startHorizontalOffset, iUnderLineSpace + bot);
								canvas.drawPath(iPath, p);
								p.setStrokeWidth(strokeWidth);
								//划线点
								if (tmpTextLine.hasRemarkTip()) {
									int dx = (int)(tmpTextLine.charX[tmpTextLine.remarkEnd + 1] + startHorizontalOffset - 3);
									int dy = (int)(iUnderLineSpace + bot + remarkLineWidth/2 - iRemarkTipDrawable.getIntrinsicHeight()/2);
									Rect remRec = new Rect(dx, dy, dx + iRemarkTipDrawable.getIntrinsicWidth(), dy + iRemarkTipDrawable.getIntrinsicHeight());
									if (remRec.right > iWidth) {
										remRec.offset(iWidth-remRec.right, 0);
									}
									RemarkTip remarkTip = new RemarkTip();
									remarkTip.remark = tmpTextLine.remarkId;
									remarkTip.bounds = remRec;
									iRemarkTipList.add(remarkTip);
								}
							}
						} else {
							if(tmpTextLine.hasLink()){
								p.setColor(iHyperLinkColor);
							}
							else{
								p.setColor(tmpTextLine.isTitle() ? iTitleTextColor : iTextColor);
							}
							float[] positions = iTextLayout.getCharPositions(tmpTextLine, startHorizontalOffset, bot);
							canvas.drawPosText(tmpTextLine.text, positions, p);
							if (isUnderline) {
								p.setPathEffect(underlineType);
								p.setStyle(Paint.Style.STROKE);
								iPath.moveTo(tmpTextLine.charX[tmpTextLine.leadingCount] + startHorizontalOffset, iUnderLineSpace + bot);
								iPath.lineTo(tmpTextLine.charX[tmpTextLine.charCount - tmpTextLine.trailingCount] + startHorizontalOffset, iUnderLineSpace + bot);
								canvas.drawPath(iPath, p);
								p.setPathEffect(null);
							}
							
							//划线
							if (isRemark) {
								iPath.rewind();
								float strokeWidth = p.getStrokeWidth();
								p.setStrokeWidth(remarkLineWidth);
								p.setColor(iRemarkColorList[tmpTextLine.remarkColorIndex]);
								p.setStyle(Paint.Style.STROKE);
								iPath.moveTo(tmpTextLine.charX[tmpTextLine.remarkStart] + startHorizontalOffset, iUnderLineSpace + bot);
								iPath.lineTo(tmpTextLine.charX[tmpTextLine.remarkEnd + 1] + startHorizontalOffset, iUnderLineSpace + bot);
								canvas.drawPath(iPath, p);
								p.setStrokeWidth(strokeWidth);	
								//划线点
								if (tmpTextLine.hasRemarkTip()) {
									int dx = (int)(tmpTextLine.charX[tmpTextLine.remarkEnd + 1] + startHorizontalOffset - 3);
									int dy = (int)(iUnderLineSpace + bot + remarkLineWidth/2 - iRemarkTipDrawable.getIntrinsicHeight()/2);
									Rect remRec = new Rect(dx, dy, dx + iRemarkTipDrawable.getIntrinsicWidth(), dy + iRemarkTipDrawable.getIntrinsicHeight());
									if (remRec.right > iWidth) {
										remRec.offset(iWidth-remRec.right, 0);
									}
									RemarkTip remarkTip = new RemarkTip();
									remarkTip.remark = tmpTextLine.remarkId;
									remarkTip.bounds = remRec;
									iRemarkTipList.add(remarkTip);
								}
							}
						}
					} else{
						if(tmpTextLine.hasLink()){
							p.setColor(iHyperLinkColor);
						}
						else{
							p.setColor(tmpTextLine.isTitle() ? iTitleTextColor : iTextColor);
						}
						float[] positions = iTextLayout.getCharPositions(tmpTextLine, startHorizontalOffset, bot);
						canvas.drawPosText(tmpTextLine.text, positions, p);
						if (isUnderline) {
							p.setPathEffect(underlineType);
							p.setStyle(Paint.Style.STROKE);
							iPath.moveTo(tmpTextLine.charX[tmpTextLine.leadingCount] + startHorizontalOffset, iUnderLineSpace + bot);
							iPath.lineTo(tmpTextLine.charX[tmpTextLine.charCount - tmpTextLine.trailingCount] + startHorizontalOffset, iUnderLineSpace + bot);
							canvas.drawPath(iPath, p);
							p.setPathEffect(null);
						}
						
						//划线
						if (isRemark) {
							iPath.rewind();
							float strokeWidth = p.getStrokeWidth();
							p.setStrokeWidth(remarkLineWidth);
							p.setColor(iRemarkColorList[tmpTextLine.remarkColorIndex]);
							p.setStyle(Paint.Style.STROKE);
							iPath.moveTo(tmpTextLine.charX[tmpTextLine.remarkStart] + startHorizontalOffset, iUnderLineSpace + bot);
							iPath.lineTo(tmpTextLine.charX[tmpTextLine.remarkEnd + 1] + startHorizontalOffset, iUnderLineSpace + bot);
							canvas.drawPath(iPath, p);
							p.setStrokeWidth(strokeWidth);
							//划线点
							if (tmpTextLine.hasRemarkTip()) {
								int dx = (int)(tmpTextLine.charX[tmpTextLine.remarkEnd + 1] + startHorizontalOffset - 3);
								int dy = (int)(iUnderLineSpace + bot + remarkLineWidth/2 - iRemarkTipDrawable.getIntrinsicHeight()/2);
								Rect remRec = new Rect(dx, dy, dx + iRemarkTipDrawable.getIntrinsicWidth(), dy + iRemarkTipDrawable.getIntrinsicHeight());
								if (remRec.right > iWidth) {
									remRec.offset(iWidth-remRec.right, 0);
								}
								RemarkTip remarkTip = new RemarkTip();
								remarkTip.remark = tmpTextLine.remarkId;
								remarkTip.bounds = remRec;
								iRemarkTipList.add(remarkTip);
							}
						}
					}
				}
			}
			
			// Tips are drawn after all lines, so no later text can cover them.
			if(iRemarkTipList.size() > 0){
				for(RemarkTip remarkTip: (List<RemarkTip>) iRemarkTipList){
					iRemarkTipDrawable.setBounds(remarkTip.bounds);
					iRemarkTipDrawable.draw(canvas);
				}
			}
			
			// No break was found on the page, but the next line starts a chapter, so the page's
			// last line is the break.
			if(endlineidx_toSetTail == -1 && i < iTextLayout.lines.size() && ((TextLine) iTextLayout.lines.get(i)).isChapterStart()){
				endlineidx_toSetTail = i - 1;
			}
			
			// i is one past the last line drawn. UpdateReadPercent runs only when this value
			// changes.
			if (iVisibleEndLineIndex != i) {
				iVisibleEndLineIndex=i;
				iTextReader.UpdateReadPercent(Double.NEGATIVE_INFINITY); //更新底部百分比，需前面设置了iVisibleEndLineIndex
			}
			UpdateChapterName(endlineidx_toSetTail);
			TextLayout.onPageDrawn();
		}
		DoDrawReadInfo(canvas);
		if(iPageEdgeRefreshFlag[iActivePageIndex]){
			DoDrawPageEdge(canvas);
			iPageEdgeRefreshFlag[iActivePageIndex] = false;
		}
		// Cursors are drawn last so they cover the edge strip. A cursor reaching past iWidth flags
		// the edge strip for redrawing next time. When a cursor is absent, the region extends to
		// the text top or bottom instead.
		if(isSelectShow && iTextSelectMode){
			if(!iSelectUpCursor.getBounds().isEmpty()){
				iSelectRegion.top = iSelectUpCursor.getBounds().top;
				iSelectUpCursor.draw(canvas);
				if(iSelectUpCursor.getBounds().right > iWidth)
					iPageEdgeRefreshFlag[iActivePageIndex] = true;
			}else
				iSelectRegion.top = iMarginTop + iTitleBarHeight + iSysStatusBarHeight;
			
			if(!iSelectDownCursor.getBounds().isEmpty()){
				iSelectRegion.bottom = iSelectDownCursor.getBounds().bottom;
				iSelectDownCursor.draw(canvas);
				if(iSelectDownCursor.getBounds().right > iWidth)
					iPageEdgeRefreshFlag[iActivePageIndex] = true;
			}else
				iSelectRegion.bottom = iHeight -iMarginBottom-iPercentBarHeight;
		}
	}

	/**
	 * Draws the page-edge strip between iWidth and iOldWidth from a cached bitmap of three
	 * narrowing strips that look like stacked page edges. Each strip copies the right edge of the
	 * background image, or is filled with the background colour, and gets a small shadow on its
	 * left. The cache is rebuilt when its size stops matching or entry 2 of iPageEdgeRefreshFlag
	 * is set.
	 */
	private void DoDrawPageEdge(Canvas c) {
		if (!Prefs.pageEdgeOn)
			return;
		// 绘制书脊阴影
		boolean redraw = iPageEdgeRefreshFlag[2];
		if (iPageEdgeBitmap == null || iPageEdgeBitmap.getWidth() != iPageEdgeWidth
				|| iPageEdgeBitmap.getHeight() != iHeight) {
			if (iPageEdgeBitmap != null) {
				iPageEdgeBitmap.recycle();
			}
			iPageEdgeBitmap = Bitmap.createBitmap(iPageEdgeWidth, iHeight, Bitmap.Config.RGB_565);
			if (iPageEdgeCanvas == null)
				iPageEdgeCanvas = new Canvas(iPageEdgeBitmap);
			else
				iPageEdgeCanvas.setBitmap(iPageEdgeBitmap);
			redraw = true;

		}
		if (redraw) {
			if (Prefs.nightMode)
				iPageEdgeShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xFF000000, 0 });
			else
				iPageEdgeShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x7F000000, 0 });
			iPageEdgeShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			if (iBgBitmap != null) {
				// Example: an edge width of 21 gives strips 8, 7 and 6 px wide. Each strip is
				// inset a little more at top and bottom, and the shadows are 4, 3 and 2 px wide.
				int stripCount = 3;
				int ox = iBgBitmap.getWidth() - iPageEdgeWidth / stripCount - 1;
				int vspace = GeneralUtil.dip2px(getContext(), 1.5f);
				Rect srect = new Rect(ox, 0, iBgBitmap.getWidth(), iBgBitmap.getHeight());
				Rect drect = new Rect(0, vspace, iPageEdgeWidth / stripCount + 1, iHeight - vspace);
				iPageEdgeCanvas.drawBitmap(iBgBitmap, srect, drect, null);
				iPageEdgeShadow.setBounds(drect.left, drect.top, drect.left + 4, drect.bottom);
				iPageEdgeShadow.draw(iPageEdgeCanvas);

				drect.offset(drect.width(), 0);
				drect.top += vspace;
				drect.bottom -= vspace;
				drect.right = drect.left + iPageEdgeWidth / stripCount;
				srect.left = srect.right - iPageEdgeWidth / stripCount;
				iPageEdgeCanvas.drawBitmap(iBgBitmap, srect, drect, null);
				iPageEdgeShadow.setBounds(drect.left, drect.top, drect.left + 3, drect.bottom);
				iPageEdgeShadow.draw(iPageEdgeCanvas);

				drect.offset(drect.width(), 0);
				// The third strip's extra inset is one pixel less than the previous one, but at
				// least 1.
				vspace = vspace - 1;
				if (vspace <= 1) {
					vspace = 1;
				}
				drect.top += vspace;
				drect.bottom -= vspace;
				drect.right = iPageEdgeWidth;
				srect.left = srect.right - drect.width();

				iPageEdgeCanvas.drawBitmap(iBgBitmap, srect, drect, null);
				iPageEdgeShadow.setBounds(drect.left, drect.top, drect.left + 2, drect.bottom);
				iPageEdgeShadow.draw(iPageEdgeCanvas);
			} else {
				int stripCount = 3;
				int vspace = GeneralUtil.dip2px(getContext(), 1.5f);
				Rect drect = new Rect(0, vspace, iPageEdgeWidth / stripCount + 1, iHeight - vspace);

				iPageEdgeCanvas.save();
				iPageEdgeCanvas.clipRect(drect);
				iPageEdgeCanvas.drawColor(iBgColor);
				iPageEdgeCanvas.restore();

				iPageEdgeShadow.setBounds(drect.left, drect.top, drect.left + 4, drect.bottom);
				iPageEdgeShadow.draw(iPageEdgeCanvas);

				drect.offset(drect.width(), 0);
				drect.top += vspace;
				drect.bottom -= vspace;
				drect.right = drect.left + iPageEdgeWidth / stripCount;

				iPageEdgeCanvas.save();
				iPageEdgeCanvas.clipRect(drect);
				iPageEdgeCanvas.drawColor(iBgColor);
				iPageEdgeCanvas.restore();
				iPageEdgeShadow.setBounds(drect.left, drect.top, drect.left + 3, drect.bottom);
				iPageEdgeShadow.draw(iPageEdgeCanvas);
				drect.offset(drect.width(), 0);
				vspace = vspace - 1;
				if (vspace <= 1) {
					vspace = 1;
				}
				drect.top += vspace;
				drect.bottom -= vspace;
				drect.right = iPageEdgeWidth;

				iPageEdgeCanvas.save();
				iPageEdgeCanvas.clipRect(drect);
				iPageEdgeCanvas.drawColor(iBgColor);
				iPageEdgeCanvas.restore();

				iPageEdgeShadow.setBounds(drect.left, drect.top, drect.left + 2, drect.bottom);
				iPageEdgeShadow.draw(iPageEdgeCanvas);

			}
			iPageEdgeRefreshFlag[2] = false;
		}
		Rect drect = new Rect(iWidth, 0, iOldWidth, iHeight);
		c.drawBitmap(iPageEdgeBitmap, null, drect, null);
	}


	/**
	 * Repaints only the two bar areas of the active canvas, with their clips joined, drawing
	 * background and read info for clock, battery and percent updates. It does nothing on the
	 * cover page or when no shown slot holds a changing value. Cursors that overlap a bar are
	 * drawn again on top of it.
	 */
	private void DoDrawPercentBarBackground() {
		if (iBookBegin)
			return;
		Canvas c  = iPageCanvas[iActivePageIndex];
		if (c == null)
			return;
		if (!NeedUpdatePercentBar())
			return;

		c.save();
		c.clipRect(0, iHeight - iPercentBarHeight, iWidth, iHeight);
		c.clipRect(0, 0, iWidth, iTitleBarHeight, Region.Op.UNION);
		if (iBgBitmap != null) {
			c.drawBitmap(iBgBitmap, null, iCanvasRect, null);
		} else {
			c.drawColor(iBgColor);
		}
		DoDrawReadInfo(c);
		c.restore();
		if (iTextSelectMode) {
			if (!iSelectUpCursor.getBounds().isEmpty()) {
				if (iSelectUpCursor.getBounds().top < iTitleBarHeight + iSysStatusBarHeight + iMarginTop) {
					iSelectUpCursor.draw(c);
					if (iSelectUpCursor.getBounds().right > iWidth) {
						iPageEdgeRefreshFlag[iActivePageIndex] = true;
					}
				}

			}
			if (!iSelectDownCursor.getBounds().isEmpty()) {
				if (iSelectDownCursor.getBounds().bottom > iHeight - iPercentBarHeight) {
					iSelectDownCursor.draw(c);
					if (iSelectDownCursor.getBounds().right > iWidth) {
						iPageEdgeRefreshFlag[iActivePageIndex] = true;
					}
				}

			}

		}

	}

	/**
	 * This draws book name, chapter, battery, date or percent into the slots chosen by
	 * Prefs.readInfoConfig. The top slots accept codes 0-4, the bottom slots only 2-4. Any other
	 * code draws nothing. Cases change text size, alignment and style, so these are reset after
	 * each switch.
	 */
	private void DoDrawReadInfo(Canvas c) {
		iPercentPaint.setPathEffect(null);
		iPercentPaint.setStyle(Paint.Style.FILL);
		if (iTitleBarHeight > 0) {
			// The geometry is computed once after each reset, from the full bar height, so it
			// stays in place while iTitleBarHeight is 0.
			if (iTopBatteryRect.isEmpty()) {
				iPercentPaint.setTextSize(iPercentFontSize);
				Paint.FontMetrics fm = iPercentPaint.getFontMetrics();
				float fh = fm.bottom - fm.top;
				// Baseline centred in the bar, below the status bar. Example: bar 32, font height
				// 24, bottom 5: 32 - 4 - 5 = 23 px below the status bar.
				iTextYPosTop = iSysStatusBarHeight + iOldTitleBarHeight - (iOldTitleBarHeight - fh) / 2
						- fm.bottom;
				iTopBatteryRect.top = (iOldTitleBarHeight - iBatteryRectHeight) / 2 + 2;
				iTopBatteryRect.bottom = iTopBatteryRect.top + iBatteryRectHeight;

				iTopBatteryRect.left = iMarginHorizontal + 1;
				// The battery body is twice as wide as it is tall. The head is half as tall, a
				// tenth of the body's width, and sits on its right side. Example: a 32 x 16 body
				// gets a 3 x 8 head.
				iTopBatteryRect.right = iTopBatteryRect.left + 2 * iBatteryRectHeight;
				iTopBatteryHeadRect.set(iTopBatteryRect);
				iTopBatteryHeadRect.inset(0, iTopBatteryRect.height() / 4);
				iTopBatteryHeadRect.offset(iTopBatteryRect.width() / 10, 0);
				iTopBatteryHeadRect.left = iTopBatteryRect.right;
			}
			iPercentPaint.setColor(iPercentTextColor);
			iPercentPaint.setTextSize(iPercentFontSize);
			iPercentPaint.setTextAlign(Paint.Align.LEFT);
			switch (Prefs.readInfoConfig.topLeft) {
			case 0:
				c.drawText(iBookName, iMarginHorizontal, iTextYPosTop, iPercentPaint);
				break;
			case 1:
				c.drawText(iChapterName, iMarginHorizontal, iTextYPosTop, iPercentPaint);
				break;
			case 2:
				iTopBatteryRect.offsetTo(iMarginHorizontal + 1, iTopBatteryRect.top);
				iTopBatteryHeadRect.offsetTo(iTopBatteryRect.right, iTopBatteryHeadRect.top);
				iPercentPaint.setStyle(Paint.Style.STROKE);
				c.drawRect(iTopBatteryHeadRect, iPercentPaint);
				c.drawRect(iTopBatteryRect, iPercentPaint);
				iPercentPaint.setStyle(Paint.Style.FILL);
				iPercentPaint.setTextAlign(Paint.Align.CENTER);
				iPercentPaint.setTextSize(iBatteryFontSize);
				// The battery level is centred in the body in a smaller font. Its baseline moves
				// up by a third of the size difference, less 1 px.
				c.drawText(String.valueOf(iBatteryInfo), (iTopBatteryRect.left + iTopBatteryRect.right) / 2 - 1, iTextYPosTop + 1
						- (iPercentFontSize - iBatteryFontSize) / 3, iPercentPaint);
				break;
			case 3:
				c.drawText(iCurDateStr, iMarginHorizontal, iTextYPosTop, iPercentPaint);
				break;
			case 4:
				c.drawText(iPercentSb.toString(), iMarginHorizontal, iTextYPosTop, iPercentPaint);
				break;
			}
			iPercentPaint.setTextSize(iPercentFontSize);
			iPercentPaint.setTextAlign(Paint.Align.RIGHT);
			switch (Prefs.readInfoConfig.topRight) {
			case 0:
				c.drawText(iBookName, iWidth - iMarginHorizontal, iTextYPosTop, iPercentPaint);
				break;
			case 1:
				c.drawText(iChapterName, iWidth - iMarginHorizontal, iTextYPosTop, iPercentPaint);
				break;
			case 2:
				// Right slot: the battery is placed so that its head ends at the right margin.
				iTopBatteryRect.offsetTo(iWidth - iMarginHorizontal - iTopBatteryRect.width()- iTopBatteryHeadRect.width(), iTopBatteryRect.top);
				iTopBatteryHeadRect.offsetTo(iTopBatteryRect.right, iTopBatteryHeadRect.top);
				iPercentPaint.setStyle(Paint.Style.STROKE);
				c.drawRect(iTopBatteryHeadRect, iPercentPaint);
				c.drawRect(iTopBatteryRect, iPercentPaint);
				iPercentPaint.setStyle(Paint.Style.FILL);
				iPercentPaint.setTextAlign(Paint.Align.CENTER);
				iPercentPaint.setTextSize(iBatteryFontSize);
				c.drawText(String.valueOf(iBatteryInfo), (iTopBatteryRect.left + iTopBatteryRect.right) / 2 - 1, iTextYPosTop + 1
						- (iPercentFontSize - iBatteryFontSize) / 3, iPercentPaint);
				break;
			case 3:
				c.drawText(iCurDateStr, iWidth - iMarginHorizontal, iTextYPosTop, iPercentPaint);
				break;
			case 4:
				c.drawText(iPercentSb.toString(), iWidth - iMarginHorizontal, iTextYPosTop, iPercentPaint);
				break;
			}
		}
		if (iPercentBarHeight > 0) {
			if (iBottomBatteryRect.isEmpty()) {
				iBottomBatteryRect.top = iHeight - iOldPercentBarHeight + (iOldPercentBarHeight - iBatteryRectHeight) / 2 + 2;
				iBottomBatteryRect.bottom = iBottomBatteryRect.top + iBatteryRectHeight;

				iBottomBatteryRect.left = iMarginHorizontal + 1;
				iBottomBatteryRect.right = iBottomBatteryRect.left + 2 * iBatteryRectHeight;
				iBottomBatteryHeadRect.set(iBottomBatteryRect);
				iBottomBatteryHeadRect.inset(0, iBottomBatteryRect.height() / 4);
				iBottomBatteryHeadRect.offset(iBottomBatteryRect.width() / 10, 0);
				iBottomBatteryHeadRect.left = iBottomBatteryRect.right;
				// Bottom baseline: the battery's centre plus half the font size.
				iTextYPos = iBottomBatteryRect.centerY() + iPercentFontSize / 2;
			}
			iPercentPaint.setColor(iPercentTextColor);
			iPercentPaint.setTextSize(iPercentFontSize);
			iPercentPaint.setTextAlign(Paint.Align.LEFT);
			switch (Prefs.readInfoConfig.bottomLeft) {
			case 2:
				iBottomBatteryRect.offsetTo(iMarginHorizontal + 1, iBottomBatteryRect.top);
				iBottomBatteryHeadRect.offsetTo(iBottomBatteryRect.right, iBottomBatteryHeadRect.top);
				iPercentPaint.setStyle(Paint.Style.STROKE);
				c.drawRect(iBottomBatteryHeadRect, iPercentPaint);
				c.drawRect(iBottomBatteryRect, iPercentPaint);
				iPercentPaint.setStyle(Paint.Style.FILL);
				iPercentPaint.setTextAlign(Paint.Align.CENTER);
				iPercentPaint.setTextSize(iBatteryFontSize);
				c.drawText(String.valueOf(iBatteryInfo), (iBottomBatteryRect.left + iBottomBatteryRect.right) / 2 - 1, iTextYPos
						- (iPercentFontSize - iBatteryFontSize) / 2 - iBatteryFontSize / 10, iPercentPaint);
				break;
			case 3:
				c.drawText(iCurDateStr, iMarginHorizontal, iTextYPos, iPercentPaint);
				break;
			case 4:
				c.drawText(iPercentSb.toString(), iMarginHorizontal, iTextYPos, iPercentPaint);
				break;
			}
			iPercentPaint.setTextSize(iPercentFontSize);
			iPercentPaint.setTextAlign(Paint.Align.CENTER);
			// During page auto-read the centre slot shows the countdown instead, in its own
			// colour.
			if (iAutoReading && Prefs.autoReadType == 2) {
				iPercentPaint.setColor(iAutoCountTextColor);
				c.drawText(String.format("倒计时: %02d", iTimeCount), iWidth / 2, iTextYPos, iPercentPaint);
				iPercentPaint.setColor(iPercentTextColor);
			} else {
				switch (Prefs.readInfoConfig.bottomCenter) {
				case 2:
					iBottomBatteryRect.offsetTo((iWidth - iBottomBatteryRect.width() - iBottomBatteryHeadRect.width()) / 2,
							iBottomBatteryRect.top);
					iBottomBatteryHeadRect.offsetTo(iBottomBatteryRect.right, iBottomBatteryHeadRect.top);
					iPercentPaint.setStyle(Paint.Style.STROKE);
					c.drawRect(iBottomBatteryHeadRect, iPercentPaint);
					c.drawRect(iBottomBatteryRect, iPercentPaint);
					iPercentPaint.setStyle(Paint.Style.FILL);
					iPercentPaint.setTextAlign(Paint.Align.CENTER);
					iPercentPaint.setTextSize(iBatteryFontSize);
					c.drawText(String.valueOf(iBatteryInfo), (iBottomBatteryRect.left + iBottomBatteryRect.right) / 2 - 1,
							iTextYPos - (iPercentFontSize - iBatteryFontSize) / 2 - iBatteryFontSize / 10, iPercentPaint);
					break;
				case 3:
					c.drawText(iCurDateStr, iWidth / 2, iTextYPos, iPercentPaint);
					break;
				case 4:
					c.drawText(iPercentSb.toString(), iWidth / 2, iTextYPos, iPercentPaint);
					break;
				}
			}
			iPercentPaint.setTextSize(iPercentFontSize);
			iPercentPaint.setTextAlign(Paint.Align.RIGHT);
			switch (Prefs.readInfoConfig.bottomRight) {
			case 2:
				iBottomBatteryRect.offsetTo(iWidth - iMarginHorizontal - iBottomBatteryRect.width()- iBottomBatteryHeadRect.width(), iBottomBatteryRect.top);
				iBottomBatteryHeadRect.offsetTo(iBottomBatteryRect.right, iBottomBatteryHeadRect.top);
				iPercentPaint.setStyle(Paint.Style.STROKE);
				c.drawRect(iBottomBatteryHeadRect, iPercentPaint);
				c.drawRect(iBottomBatteryRect, iPercentPaint);
				iPercentPaint.setStyle(Paint.Style.FILL);
				iPercentPaint.setTextAlign(Paint.Align.CENTER);
				iPercentPaint.setTextSize(iBatteryFontSize);
				c.drawText(String.valueOf(iBatteryInfo), (iBottomBatteryRect.left + iBottomBatteryRect.right) / 2 - 1, iTextYPos
						- (iPercentFontSize - iBatteryFontSize) / 2 - iBatteryFontSize / 10, iPercentPaint);
				break;
			case 3:
				c.drawText(iCurDateStr, iWidth - iMarginHorizontal, iTextYPos, iPercentPaint);
				break;
			case 4:
				c.drawText(iPercentSb.toString(), iWidth - iMarginHorizontal, iTextYPos, iPercentPaint);
				break;
			}
		}
		iPercentPaint.setTextSize(iPercentFontSize);
	}
    
    /**
     * Scroll-mode renderer. It first turns the pending scroll offset into a start line and top,
     * then draws lines downward from that top, clipped to the text area, until a line starts below
     * it. With aDrawOnCacheCanvas it updates the active page bitmap; otherwise it draws straight
     * to the surface and marks the cache stale. It records the end line, visible end and page
     * break like the paged renderer.
     */
    private void DoDrawTextContentForFling(boolean aDrawOnCacheCanvas)
    {
    	Canvas canvas;
		if (aDrawOnCacheCanvas)
		{
			canvas = iPageCanvas[iActivePageIndex];
		}
		else 
		{
			// Direct drawing locks the surface, and the canvas must be posted at the end.
			canvas = iHolder.lockCanvas();
		}
		if (canvas == null)
		{
			return;
		}
		
		canvas.save();
		canvas.clipRect(iCanvasRect);
		if (iBgBitmap != null)
		{
			canvas.drawBitmap(iBgBitmap, null, iCanvasRect, null);
		}
		else {
			canvas.drawColor(iBgColor);
		}
		canvas.restore();
    	
    	iRemarkTipList.clear();
    	
    	boolean isSelect = false;
    	if (!iTextLayout.lines.isEmpty())
        {
    		float remarkLineWidth = GeneralUtil.dip2px(2.0f);
        	RectF selectRegion = null;
        	if (iSelectStart != -1 && iSelectEnd != -1)
    		{
        		isSelect = true;
        		selectRegion = new RectF();
        		selectRegion.left = iMarginHorizontal;
        		selectRegion.top = iMarginTop + iTitleBarHeight + iSysStatusBarHeight;
        		selectRegion.right = iWidth - iMarginHorizontal;
        		selectRegion.bottom = selectRegion.top;
        		
        		if (iTextSelectMode)
        		{
        			if (iSelectRegion == null)
                	{
                		iSelectRegion = new RectF();
                	}
                	// Rebuilt on every draw from the lines actually visible, the cursors too.
                	iSelectRegion.setEmpty();
                	iSelectedStartRect.setEmpty();
                	iSelectedEndRect.setEmpty();
                	iSelectUpCursor.setBounds(0, 0, 0, 0);
                	iSelectDownCursor.setBounds(0, 0, 0, 0);
        		}
    		}
            
            final float extraLineSpace = iExtraLineSpace;
            int txtColor;
            int bgColor;
            if(Prefs.nightMode)
            {
            	txtColor = KSelectTextColorNight;
            	bgColor = KSelectBgColorNight;
            }
            else
            {
            	txtColor = KSelectTextColor;
            	bgColor = KSelectBgColor;
            }
            
            canvas.save();
            canvas.clipRect(0, iMarginTop + iTitleBarHeight + iSysStatusBarHeight, iWidth, iHeight - iPercentBarHeight - iMarginBottom);
            
            // iStartPos and iCurrPageInfo.startLine are both read after this call.
            CalcFirstLineIndexByDYOffset();
            float startLineYPos = this.iStartPos;
            
            // Stored page starts are dropped, since scrolling moves the page boundaries.
            if (!iPrePageStack.isEmpty())
            {
            	iPrePageStack.clear();
            }
            
            /*------------------------------- 开始遍历行列表 ------------------------*/
            //记录选中区域的起始与结束行，方便跨多行时画区域
            int selectStart = -1;
            int selectEnd = -1;
            if (isSelect)
            {
            	if (iTextSelectMode)
            	{
            		selectStart = iSelectStartLine;
                	selectEnd = iSelectEndLine;
            	}
            	else 
            	{
            		selectStart = iSelectStartLine + iCurrPageInfo.startLine;
                	selectEnd = iSelectEndLine + iCurrPageInfo.startLine;
				}
            }
            
            int pageBreakLineIndex = -1;	//分页的行索引
        	// Lines starting at or below this y are not drawn; the clip hides any part of the last
        	// line that extends past it.
        	final int heightLimit = iHeight - iPercentBarHeight - iMarginBottom;
        	float lineYOffset = iMarginTop + iTitleBarHeight + iSysStatusBarHeight + startLineYPos;
        	float lineXOffset = iMarginHorizontal;
        	final List lineList = iTextLayout.lines;
        	int lineIndex = iCurrPageInfo.startLine;
        	int listSize = lineList.size();
        	TextLine line;
        	int lineSpace;
        	
        	TextPaint paint = iTextLayout.getPaint((byte)0);
        	float descent = paint.descent();
        	// Same band-centring offset as in the paged renderer.
        	float heightHalf = descent;
        	if (heightHalf > 8)
        	{
        		heightHalf /= 2;
			}
        	else {
				heightHalf = 4;
			}
        	//为了便于竖中
        	heightHalf = (iLineSpace - heightHalf) / 2;

        	RectF lineBg = new RectF(0, iMarginTop + iTitleBarHeight + iSysStatusBarHeight, iWidth, iMarginTop + iTitleBarHeight + iSysStatusBarHeight);
        	// lineYOffset holds a line's top at the start of each pass and its bottom after the
        	// line body. The loop update adds the gap, page space and extra space to reach the
        	// next line's top.
        	for ( ; lineIndex < listSize && lineYOffset < heightLimit; lineYOffset += (line.isPageTail() ? iPageSpace : 0) + lineSpace + extraLineSpace, lineIndex++)
    		{
        		lineXOffset = iMarginHorizontal;
        		line = (TextLine)lineList.get(lineIndex);
            	line.top = lineYOffset;  //行的Y位置
            	
            	if (lineIndex == iCurrPageInfo.startLine)
            	{
            		iLineIsIntervalBgColor = line.hasIntervalBg;
            	}
            	
            	if (pageBreakLineIndex == -1)
        		{
        			if (line.isPageTail())
        			{
        				pageBreakLineIndex = lineIndex;
        			}
        			else if (line.isChapterStart())
        			{
        				if (lineIndex > iCurrPageInfo.startLine)
        				{
        					pageBreakLineIndex = lineIndex - 1;
        				}
        			}
        		}
            	if (line.type == 39)
        		{
        			lineYOffset += line.height;
        			paint = iTextLayout.getPaint((byte)0);
        			if (lineIndex > 0 && ((TextLine)lineList.get(lineIndex - 1)).isTitle())
        			{
        				paint.setColor(iTitleTextColor);
        			}
        			else 
        			{
        				paint.setColor(iPercentTextColor);
        			}
        			paint.setStyle(Paint.Style.STROKE);
        			final float originalWidth = paint.getStrokeWidth();
        			paint.setStrokeWidth(2f);
        			iPath.rewind();
        			iPath.moveTo(lineXOffset, line.top + line.height / 2f);
        			iPath.lineTo(line.width + lineXOffset + iMarginHorizontal / 2, line.top + line.height / 2f);
        			canvas.drawPath(iPath, paint);
        			paint.setStrokeWidth(originalWidth);
        			
        			if (isSelect)
            		{
        				selectRegion.bottom = (line.paraEnd ? iParaSpace : iLineSpace) + lineYOffset;
            		}
        		}
        		else if (line.type == 10)
        		{
        			Bitmap bmp;
        			
        			if (line.height > 0)
            		{
	        			if (iMatrix == null)
	            		{
	            			iMatrix = new Matrix();
	            		}
	            		else {
	            			iMatrix.reset();
	            		}
	        			lineXOffset += line.offsetX;
	        			float h = line.height;
	        			// Only the part of the image that fits is drawn, scaled to the height h.
	        			// lineYOffset still advances by the full line.height.
	        			if (lineIndex == iCurrPageInfo.splitLine)
	            		{
	        				h = iCurrPageInfo.splitHeight;
	            		}
	
	        			bmp = line.loadBitmap();
	        			if (bmp != null)
	            		{
	            			float scale = h / bmp.getHeight();
	            			float w = bmp.getWidth() * scale;
	            			float txpos = lineXOffset + (line.width - w) / 2;
	            			iMatrix.postScale(scale, scale);
	            			iMatrix.postTranslate(txpos, lineYOffset);
	            			canvas.drawBitmap(bmp, iMatrix, null);
	            		}
	        			
	        			lineYOffset += line.height;
	        			if (isSelect)
	            		{
	        				selectRegion.bottom = (line.paraEnd ? iParaSpace : iLineSpace) + lineYOffset;
	            		}
            		}
        		}
            	else {
            		PathEffect pathEffect = null;
            		boolean hasRemarkLine = false;
            		boolean hasUnderLine = false;
            		paint = iTextLayout.getPaint(line.type);
            		iUnderLineSpace = (int)paint.descent();
        			paint.setStrokeCap(Paint.Cap.ROUND);

            		if (line.hasRemark())
            		{
            			hasRemarkLine = true;
            		}
            		if (line.hasLink())
					{
						hasUnderLine = true;
		    			iPath.rewind();
					}
            		//1:点线, 2:虚线, 3:点划线, 4:实线, 5:间隔背景色
            		else if (iUnderLineType > 0 && iUnderLineType < 5)
            		{
            			iPath.rewind();
            			hasUnderLine = true;
            			
            			// Types 1 to 3 select a path effect; type 4 keeps the solid stroke.
            			if (iUnderLineType == 1)
                		{
            				pathEffect = iDotUnderLineEffects;
            			}
            			if (iUnderLineType == 2)
                		{
                			pathEffect = iDashUnderLineEffects;
            			}
            			else if (iUnderLineType == 3)
                		{
		            		pathEffect = iDotDashUnderLineEffects;
            			}
            		}
            		paint.setStyle(Paint.Style.FILL);
            		
            		// From here on, lineYOffset is the line's bottom, used as the y for character
            		// positions and strokes.
            		lineYOffset += line.height;
            		if (iUnderLineType == 5)
            		{
            			lineBg.bottom = lineYOffset + descent + heightHalf + extraLineSpace / 3;
        				if (lineBg.top < lineBg.bottom - line.height - iLineSpace - extraLineSpace)
        				{
        					lineBg.top = lineBg.bottom - line.height - iLineSpace - extraLineSpace;
						}
        				if (line.hasIntervalBg && !TextLayout.hasNoIntervalBackground(line.type))
            			{
        					paint.setColor(iIntervalBgColor);
        					canvas.drawRect(lineBg, paint);
            			}
        				lineBg.top = lineBg.bottom;
            		}
            		
            		if (isSelect)
            		{	
            			if (lineIndex == selectStart)
                		{
	        				selectRegion.top = line.top;
        					selectRegion.bottom = lineYOffset + iUnderLineSpace + 2f;
                			// pos holds an x,y pair per character, two floats each. drawPosText
                			// reads positions from index 0, so later segments shift the array left
                			// before drawing.
                			float[] pos = iTextLayout.getCharPositions(line, lineXOffset, lineYOffset);
            				selectRegion.left = line.charX[iSelectStart] + lineXOffset;
            				int index = line.charCount - 1 - line.trailingCount;
            				if (selectStart == selectEnd)
                			{
                				index = iSelectEnd;
                			}
            				selectRegion.right = line.charX[index + 1] + lineXOffset;
            				
            				if (iTextSelectMode)
            				{
            					iSelectUpCursor.setBounds((int)selectRegion.left - iSelectUpCursor.getIntrinsicWidth() / 2, (int)selectRegion.top - iSelectUpCursor.getIntrinsicHeight(), (int)selectRegion.left + iSelectUpCursor.getIntrinsicWidth() / 2, (int)selectRegion.top);
            					Rect theRect = iSelectUpCursor.getBounds();
            					if (theRect.left < -GeneralUtil.dip2px(getContext(), 16.0f))
                				{
                					theRect.offset(-(GeneralUtil.dip2px(getContext(), 16.0f) + theRect.left), 0);
            					}
            					if (theRect.bottom < iMarginTop + iTitleBarHeight + iSysStatusBarHeight)
                				{
            						theRect.offset(0, iMarginTop + iTitleBarHeight + iSysStatusBarHeight - theRect.bottom);
        						}
            					if (selectStart == selectEnd)
                				{
            						iSelectDownCursor.setBounds((int)selectRegion.right - iSelectDownCursor.getIntrinsicWidth() / 2, (int)selectRegion.bottom, (int)selectRegion.right + iSelectDownCursor.getIntrinsicWidth() / 2, (int)selectRegion.bottom + iSelectDownCursor.getIntrinsicHeight());
            						Rect theDownRect = iSelectDownCursor.getBounds();
            						if (theDownRect.right > iOldWidth + GeneralUtil.dip2px(getContext(), 16.0f))
                    				{
            							theDownRect.offset(iOldWidth + GeneralUtil.dip2px(getContext(), 16.0f) - theDownRect.right, 0);
            						}
            						if (theDownRect.top > iHeight - iMarginBottom - iPercentBarHeight)
                					{
            							theDownRect.offset(0, iHeight - iMarginBottom - iPercentBarHeight - theDownRect.top);
            						}
            					}
            					iSelectRegion.left = selectRegion.left;
        						iSelectRegion.right = selectRegion.right;
            				}
            				
            				//选择区域Start DrawRect
                			iSelectedStartRect.set(selectRegion);
            				paint.setColor(bgColor);
            				canvas.drawRect(selectRegion, paint);
            				
            				if (line.hasLink())
                    		{
            					paint.setColor(iHyperLinkColor);
                			}
            				else {
            					paint.setColor(line.isTitle() ? iTitleTextColor : iTextColor);
    						}
            				
            				canvas.drawPosText(line.text.substring(0, iSelectStart), pos, paint);
            				if (hasUnderLine)
                    		{
            					paint.setPathEffect(pathEffect);
	            				paint.setStyle(Paint.Style.STROKE);
	            				iPath.moveTo(line.charX[line.leadingCount] + lineXOffset, iUnderLineSpace + lineYOffset);
	                			iPath.lineTo(line.charX[iSelectStart] + lineXOffset, iUnderLineSpace + lineYOffset);
	                			canvas.drawPath(iPath, paint);
	                			
	                			paint.setPathEffect(null);
                    			paint.setStyle(Paint.Style.FILL); 
                			}
            				
            				//绘制选择区域Start
                			paint.setColor(txtColor);
                			System.arraycopy(pos, iSelectStart * 2, pos, 0, (line.charCount - iSelectStart) * 2);
                			canvas.drawPosText(line.text.substring(iSelectStart, index + 1), pos, paint);
                			if (hasUnderLine)
                    		{
                				paint.setPathEffect(pathEffect);
            					paint.setStyle(Paint.Style.STROKE);
	                			iPath.rewind();
	                			iPath.moveTo(line.charX[iSelectStart] + lineXOffset, iUnderLineSpace + lineYOffset);
	                			iPath.lineTo(line.charX[index + 1] + lineXOffset, iUnderLineSpace + lineYOffset);
	                			canvas.drawPath(iPath, paint);
                            	
	                			paint.setPathEffect(null);
                    			paint.setStyle(Paint.Style.FILL);
        					}
            				
            				//选择区域之后
            				if (line.hasLink())
                    		{
            					paint.setColor(iHyperLinkColor);
                			}
            				else {
            					paint.setColor(line.isTitle() ? iTitleTextColor : iTextColor);
    						}
            				
            				System.arraycopy(pos, (index + 1 - iSelectStart) * 2, pos, 0, (line.charCount - (index + 1 - iSelectStart)) * 2);
                			canvas.drawPosText(line.text.substring(index + 1), pos, paint);
                			if (hasUnderLine)
                    		{
                				paint.setPathEffect(pathEffect);
            					paint.setStyle(Paint.Style.STROKE);
	            				iPath.rewind();
	                			iPath.moveTo(line.charX[index + 1] + lineXOffset, iUnderLineSpace + lineYOffset);
	                			iPath.lineTo(line.charX[line.charCount - line.trailingCount] + lineXOffset, iUnderLineSpace + lineYOffset);
	                			canvas.drawPath(iPath, paint);
	                			
	                			paint.setPathEffect(null);
                			}
                			if (hasRemarkLine)
                    		{
                    			iPath.rewind();
	                			float orgWidth = paint.getStrokeWidth();
	                			paint.setStrokeWidth(remarkLineWidth);
	                			paint.setColor(iRemarkColorList[line.remarkColorIndex]);
	                			paint.setStyle(Paint.Style.STROKE);
	                			
	                			iPath.moveTo(line.charX[line.remarkStart] + lineXOffset, iUnderLineSpace + lineYOffset);
	                			iPath.lineTo(line.charX[line.remarkEnd + 1] + lineXOffset, iUnderLineSpace + lineYOffset);
	                			canvas.drawPath(iPath, paint);
	                			
	                			paint.setStrokeWidth(orgWidth);
	                			
	                			if (line.hasRemarkTip())
            					{
	                				int left = (int) (line.charX[line.remarkEnd + 1] + lineXOffset - 3);
	                				int top = (int) (iUnderLineSpace + lineYOffset + remarkLineWidth / 2 - iRemarkTipDrawable.getIntrinsicHeight() / 2);
            						Rect r = new Rect(left,top,left + iRemarkTipDrawable.getIntrinsicWidth(),top + iRemarkTipDrawable.getIntrinsicHeight());
            						if (r.right > iWidth)
                    				{
            							r.offset(iWidth - r.right, 0);
                					}
            						
            						RemarkTip rt = new RemarkTip();
        							rt.remark = line.remarkId;
        							rt.bounds = r;
        							iRemarkTipList.add(rt);
            					}
                    		}
                		}
                		else if (lineIndex > selectStart && lineIndex < selectEnd)
                		{
                			selectRegion.top = selectRegion.bottom - 1;
        					selectRegion.bottom = lineYOffset + iUnderLineSpace + 2f;
        					float[] pos = iTextLayout.getCharPositions(line, lineXOffset, lineYOffset);
                			selectRegion.left = line.charX[line.leadingCount] + lineXOffset;
                			selectRegion.right = line.charX[line.charCount - line.trailingCount] + lineXOffset;
                			if (iTextSelectMode)
                    		{
                				if (iSelectRegion.left > selectRegion.left)
                				{
                					iSelectRegion.left = selectRegion.left;
            					}
                				if (iSelectRegion.right < selectRegion.right)
                				{
                					iSelectRegion.right = selectRegion.right;
            					}
                			}

                			paint.setColor(bgColor);
                			canvas.drawRect(selectRegion, paint);
                			paint.setColor(txtColor);
                			canvas.drawPosText(line.text, pos, paint);
                			if (hasUnderLine)
                    		{
                				paint.setPathEffect(pathEffect);
                				paint.setStyle(Paint.Style.STROKE);
                				iPath.moveTo(line.charX[line.leadingCount] + lineXOffset, iUnderLineSpace + lineYOffset);
                				iPath.lineTo(line.charX[line.charCount - line.trailingCount] + lineXOffset, iUnderLineSpace + lineYOffset);
                				canvas.drawPath(iPath, paint);
                    			
                    			paint.setPathEffect(null);
                			}
                			if (hasRemarkLine)
                    		{
                    			iPath.rewind();
                    			
                    			float orgWidth = paint.getStrokeWidth();
                    			paint.setStrokeWidth(remarkLineWidth);
                    			paint.setColor(iRemarkColorList[line.remarkColorIndex]);
                    			paint.setStyle(Paint.Style.STROKE);
                    			
                    			iPath.moveTo(line.charX[line.remarkStart] + lineXOffset, iUnderLineSpace + lineYOffset);
                    			iPath.lineTo(line.charX[line.remarkEnd + 1] + lineXOffset, iUnderLineSpace + lineYOffset);
                    			canvas.drawPath(iPath, paint);
                    			
                    			paint.setStrokeWidth(orgWidth);
                    			//这里没有设为Style.FILL

                    			if (line.hasRemarkTip())
            					{
                    				int left = (int) (line.charX[line.remarkEnd + 1] + lineXOffset - 3);
                    				int top = (int) (iUnderLineSpace + lineYOffset + remarkLineWidth / 2 - iRemarkTipDrawable.getIntrinsicHeight() / 2);
    	            				Rect r = new Rect(left,top,left + iRemarkTipDrawable.getIntrinsicWidth(),top + iRemarkTipDrawable.getIntrinsicHeight());
    	            				if (r.right > iWidth)
                    				{
    	            					r.offset(iWidth - r.right, 0);
                					}
    	            				
    	            				RemarkTip rt = new RemarkTip();
    	        					rt.remark = line.remarkId;
    	        					rt.bounds = r;
    	        					iRemarkTipList.add(rt);
            					}
                    		}
                		}
                		else if (lineIndex == selectEnd)
                		{
                			selectRegion.top = selectRegion.bottom - 1;
        					selectRegion.bottom = lineYOffset + iUnderLineSpace + 2f;
        					float[] pos = iTextLayout.getCharPositions(line, lineXOffset, lineYOffset);
            				selectRegion.left = line.charX[line.leadingCount] + lineXOffset;
            				selectRegion.right = line.charX[iSelectEnd + 1] + lineXOffset;
            				
            				if (iTextSelectMode)
            				{
            					iSelectDownCursor.setBounds((int)selectRegion.right - iSelectDownCursor.getIntrinsicWidth() / 2, (int)selectRegion.bottom, (int)selectRegion.right + iSelectDownCursor.getIntrinsicWidth() / 2, (int)selectRegion.bottom + iSelectDownCursor.getIntrinsicHeight());
            					Rect theRect = iSelectDownCursor.getBounds();
                    			if (theRect.right > iOldWidth + GeneralUtil.dip2px(getContext(), 16.0f))
                				{
                    				theRect.offset(iOldWidth + GeneralUtil.dip2px(getContext(), 16.0f) - theRect.right, 0);
                				}
                    			if (theRect.top > iHeight - iMarginBottom - iPercentBarHeight)
                				{
                    				theRect.offset(0, iHeight - iMarginBottom - iPercentBarHeight - theRect.top);
        						}
                    			if (iSelectRegion.right < selectRegion.right)
                				{
					        		iSelectRegion.right = selectRegion.right;
					        	}
            				}
            				
                			iSelectedEndRect.set(selectRegion);
                			paint.setColor(bgColor);
            				canvas.drawRect(selectRegion, paint);
                			
                			paint.setColor(txtColor);
                			canvas.drawPosText(line.text.substring(0, iSelectEnd + 1), pos, paint);
                			if (hasUnderLine)
                    		{
                				paint.setPathEffect(pathEffect);
                        		paint.setStyle(Paint.Style.STROKE);
                				iPath.moveTo(line.charX[line.leadingCount] + lineXOffset, iUnderLineSpace + lineYOffset);
                    			iPath.lineTo(line.charX[iSelectEnd + 1] + lineXOffset, iUnderLineSpace + lineYOffset);
                    			canvas.drawPath(iPath, paint);
                    			
                    			paint.setPathEffect(null);
                    			paint.setStyle(Paint.Style.FILL);
                			}
            				
            				if (line.hasLink())
                    		{
            					paint.setColor(iHyperLinkColor);
                			}
            				else {
            					paint.setColor(line.isTitle() ? iTitleTextColor : iTextColor);
    						}
                			
                			System.arraycopy(pos, (iSelectEnd + 1) * 2, pos, 0, (line.charCount - (iSelectEnd + 1)) * 2);
                			canvas.drawPosText(line.text.substring(iSelectEnd + 1), pos, paint);
                			if (hasUnderLine)
                    		{
                    			paint.setPathEffect(pathEffect);
                        		paint.setStyle(Paint.Style.STROKE);
                				iPath.rewind();
                    			iPath.moveTo(line.charX[iSelectEnd + 1] + lineXOffset, iUnderLineSpace + lineYOffset);
                        		iPath.lineTo(line.charX[line.charCount - line.trailingCount] + lineXOffset, iUnderLineSpace + lineYOffset);
                        		canvas.drawPath(iPath, paint);
                        		
                        		paint.setPathEffect(null);
                    		}
                			if (hasRemarkLine)
                    		{
                    			iPath.rewind();
                    			
                    			float orgWidth = paint.getStrokeWidth();
                    			paint.setStrokeWidth(remarkLineWidth);
                    			paint.setColor(iRemarkColorList[line.remarkColorIndex]);
                    			paint.setStyle(Paint.Style.STROKE);
                    			
                    			iPath.moveTo(line.charX[line.remarkStart] + lineXOffset, iUnderLineSpace + lineYOffset);
                    			iPath.lineTo(line.charX[line.remarkEnd + 1] + lineXOffset, iUnderLineSpace + lineYOffset);
                    			canvas.drawPath(iPath, paint);
                    			
                    			paint.setStrokeWidth(orgWidth);
                    			//这里没有设为Style.FILL

                    			if (line.hasRemarkTip())
            					{
                    				int left = (int) (line.charX[line.remarkEnd + 1] + lineXOffset - 3);
                    				int top = (int) (iUnderLineSpace + lineYOffset + remarkLineWidth / 2 - iRemarkTipDrawable.getIntrinsicHeight() / 2);
		            				Rect r = new Rect(left,top,left + iRemarkTipDrawable.getIntrinsicWidth(),top + iRemarkTipDrawable.getIntrinsicHeight());
		            				if (r.right > iWidth)
                    				{
		            					r.offset(iWidth - r.right, 0);
                					}
		            				RemarkTip rt = new RemarkTip();
		        					rt.remark = line.remarkId;
		        					rt.bounds = r;
		        					iRemarkTipList.add(rt);
            					}
                    		}
                		}
            			else 
            			{
            				if (line.hasLink())
	            			{
            					paint.setColor(iHyperLinkColor);
                			}
            				else {
            					paint.setColor(line.isTitle() ? iTitleTextColor : iTextColor);
    						}
	            			float[] pos = iTextLayout.getCharPositions(line, lineXOffset, lineYOffset);
	            			canvas.drawPosText(line.text, pos, paint);
	            			if (hasUnderLine)
	            			{
		            			paint.setPathEffect(pathEffect);
		            			paint.setStyle(Paint.Style.STROKE);
	                			iPath.moveTo(line.charX[line.leadingCount] + lineXOffset, iUnderLineSpace + lineYOffset);
	                			iPath.lineTo(line.charX[line.charCount - line.trailingCount] + lineXOffset, iUnderLineSpace + lineYOffset);
	                			canvas.drawPath(iPath, paint);
	                			
	                			paint.setPathEffect(null);
	                		}
	            			if (hasRemarkLine)
                    		{
	            				iPath.rewind();
                    			float orgWidth = paint.getStrokeWidth();
                    			paint.setStrokeWidth(remarkLineWidth);
                    			paint.setColor(iRemarkColorList[line.remarkColorIndex]);
                    			paint.setStyle(Paint.Style.STROKE);
                    			
                    			iPath.moveTo(line.charX[line.remarkStart] + lineXOffset, iUnderLineSpace + lineYOffset);
                    			iPath.lineTo(line.charX[line.remarkEnd + 1] + lineXOffset, iUnderLineSpace + lineYOffset);
                    			canvas.drawPath(iPath, paint);
                    			
                    			paint.setStrokeWidth(orgWidth);
    	            			//这里没有设为Style.FILL
    	            			
    	            			if (line.hasRemarkTip())
            					{
    	            				int left = (int) (line.charX[line.remarkEnd + 1] + lineXOffset - 3);
    	            				int top = (int) (iUnderLineSpace + lineYOffset + remarkLineWidth / 2 - iRemarkTipDrawable.getIntrinsicHeight() / 2);
    	            				Rect r = new Rect(left,top,left + iRemarkTipDrawable.getIntrinsicWidth(),top + iRemarkTipDrawable.getIntrinsicHeight());
    	            				if (r.right > iWidth)
                    				{
    	            					r.offset(iWidth - r.right, 0);
                    				}
    	            				
    	            				RemarkTip rt = new RemarkTip();
            						rt.remark = line.remarkId;
            						rt.bounds = r;
            						iRemarkTipList.add(rt);
            					}
                    		}
                		}
            		}
            		else 
            		{
            			if (line.hasLink())
            			{
        					paint.setColor(iHyperLinkColor);
            			}
        				else {
        					paint.setColor(line.isTitle() ? iTitleTextColor : iTextColor);
						}
            			float[] pos = iTextLayout.getCharPositions(line, lineXOffset, lineYOffset);
            			canvas.drawPosText(line.text, pos, paint);
            			if (hasUnderLine)
                		{
                			paint.setPathEffect(pathEffect);
                			
                        	paint.setStyle(Paint.Style.STROKE);
                			iPath.moveTo(line.charX[line.leadingCount] + lineXOffset, iUnderLineSpace + lineYOffset);
                			iPath.lineTo(line.charX[line.charCount - line.trailingCount] + lineXOffset, iUnderLineSpace + lineYOffset);
                			canvas.drawPath(iPath, paint);
                			
                			paint.setPathEffect(null);
	                	}
            			if (hasRemarkLine)
                		{
            				iPath.rewind();
                			float orgWidth = paint.getStrokeWidth();
                			paint.setStrokeWidth(remarkLineWidth);
                			paint.setColor(iRemarkColorList[line.remarkColorIndex]);
                			paint.setStyle(Paint.Style.STROKE);
                			
                			iPath.moveTo(line.charX[line.remarkStart] + lineXOffset, iUnderLineSpace + lineYOffset);
                			iPath.lineTo(line.charX[line.remarkEnd + 1] + lineXOffset, iUnderLineSpace + lineYOffset);
                			canvas.drawPath(iPath, paint);
                			
                			paint.setStrokeWidth(orgWidth);
	            			//这里没有设为Style.FILL
	            			
	            			if (line.hasRemarkTip())
        					{
	            				int left = (int) (line.charX[line.remarkEnd + 1] + lineXOffset - 3);
	            				int top = (int) (iUnderLineSpace + lineYOffset + remarkLineWidth / 2 - iRemarkTipDrawable.getIntrinsicHeight() / 2);
	            				Rect r = new Rect(left,top,left + iRemarkTipDrawable.getIntrinsicWidth(),top + iRemarkTipDrawable.getIntrinsicHeight());
	            				if (r.right > iWidth)
                				{
	            					r.offset(iWidth - r.right, 0);
                				}
	            				
	            				RemarkTip rt = new RemarkTip();
    							rt.remark = line.remarkId;
    							rt.bounds = r;
    							iRemarkTipList.add(rt);
            				}
                		}
            		}
            	}
            	lineSpace = line.paraEnd ? iParaSpace : iLineSpace;
    		}
        	//画完remark提示图标
        	if (iRemarkTipList.size() > 0)
        	{
        		for (Iterator it = iRemarkTipList.iterator(); it.hasNext(); )
    			{
        			RemarkTip rtp = (RemarkTip) it.next();
        			iRemarkTipDrawable.setBounds(rtp.bounds);
        			iRemarkTipDrawable.draw(canvas);
    			}
        	}    
        	canvas.restore();
         
    		// The last line drawn ends the page, and the visible end is one past it.
    		iCurrPageInfo.endLine = lineIndex - 1;
    		if (pageBreakLineIndex == -1 && lineIndex < listSize)
    		{
    			TextLine nextLine = (TextLine) lineList.get(lineIndex);
    			if (nextLine.isChapterStart())
    			{
    				pageBreakLineIndex = lineIndex - 1;
    			}
    		}
   
    		// The read percent is refreshed only for cache draws, but the visible end is always
    		// stored.
    		if (aDrawOnCacheCanvas && iVisibleEndLineIndex != lineIndex)
    		{
    			iVisibleEndLineIndex = lineIndex;
    			iTextReader.UpdateReadPercent( Double.NEGATIVE_INFINITY);
    		}
    		iVisibleEndLineIndex = lineIndex;
    		
    		UpdateChapterName(pageBreakLineIndex);
    		TextLayout.onPageDrawn();
        }
        
        DoDrawReadInfo(canvas);
        
        // Direct draws have no cached edge, so the edge strip is drawn on every frame.
        if (!aDrawOnCacheCanvas)
        {
        	DoDrawPageEdge(canvas);
        }
        else 
        {
        	if (iPageEdgeRefreshFlag[iActivePageIndex])
            {
            	DoDrawPageEdge(canvas);
            	iPageEdgeRefreshFlag[iActivePageIndex] = false;
            }
		}
        
        if (isSelect && iTextSelectMode)
        {
        	if (!iSelectUpCursor.getBounds().isEmpty())
            {
        		iSelectRegion.top = iSelectUpCursor.getBounds().top;
        		iSelectUpCursor.draw(canvas);
        		
        		if (iSelectUpCursor.getBounds().right > iWidth)
        		{
        			iPageEdgeRefreshFlag[iActivePageIndex] = true;
        		}
        	}
        	else 
        	{
        		iSelectRegion.top = iMarginTop + iTitleBarHeight + iSysStatusBarHeight;
    		}
        	
        	if (!iSelectDownCursor.getBounds().isEmpty())
            {
            	iSelectRegion.bottom = iSelectDownCursor.getBounds().bottom;
            	iSelectDownCursor.draw(canvas);
            	if (iSelectDownCursor.getBounds().right > iWidth)
        		{
        			iPageEdgeRefreshFlag[iActivePageIndex] = true;
        		}
        	}
        	else {
        		iSelectRegion.bottom = iHeight - iMarginBottom - iPercentBarHeight;
        	}
        }
        
        // The cached bitmap no longer matches the screen, so later updates redraw it first.
        if (!aDrawOnCacheCanvas)
        {
        	iHolder.unlockCanvasAndPost(canvas);
        	iDrawCache = false;
        }
    }
	
	/**
	 * Makes the active canvas the old one and the other canvas the active one. computeScroll calls
	 * it when the cover slide ends.
	 */
	private void SwitchPageIndex()
	{
		iOldActivePageIndex = iActivePageIndex;
		iActivePageIndex = (++iActivePageIndex)%KPageCanvasCount;	
	}
	
	/**
	 * Draws one frame of an animated page turn from iScroller's position: x for the horizontal
	 * types, y for the vertical one, and x as progress for the fade. In paged mode the gesture
	 * type overrides Prefs.pageAnim. Type 0 slides the old page off over the new one, 1 curls, 2
	 * slides both pages, 3 cross-fades and 4 slides the old page up.
	 */
	private void DoPageAnim(int x, int y)
	{
		int pageAnimType = Prefs.pageAnim;
		if (Prefs.readMode == 0){
			if (Prefs.gestureType == 1){
				pageAnimType = 1;
			}
			else if (Prefs.gestureType == 2){
				pageAnimType = 2;
			}
			else if (Prefs.gestureType == 0){
				pageAnimType = 0;
			}
		}
		Canvas canvas = iHolder.lockCanvas();
		if (canvas != null){
			switch (pageAnimType){
				case 0:
					if (iPageDown){
						canvas.save();
						// XOR with the full clip leaves the uncovered right part, where the new
						// page shows; the old page is then drawn shifted left into the rest.
						// Example: width 480, x 120: the old page sits at -120 in 0..360, the new
						// page shows in 360..480, and the shadow is at 360.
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
						// Once x reaches the width, only the new page is shown.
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
						iFadingPaint = new TextPaint(iTextLayout.textPaint);
					// The old page is drawn over the new one with alpha 255 - x, after the surface
					// is cleared to white.
					iFadingPaint.setAlpha(255 - x);
					canvas.drawColor(0xFFFFFFFF);
					
					canvas.drawBitmap(iPageBitmap[iActivePageIndex], 0, 0, null);
					canvas.drawBitmap(iPageBitmap[iOldActivePageIndex], 0, 0, iFadingPaint);
					break;
				case 4:
					// Vertical cover: going forward, the old page slides up by y and reveals the
					// new page below it; going back, the new page drops in from above.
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
	
	/**
	 * Draws one frame of a finger-driven turn, using the distance from mTouch and clamping it so
	 * the page cannot move against the drag. Paged mode animates horizontally by gesture type: 1
	 * curls, 0 covers, any other value slides. Scroll mode animates the cover or load-more page
	 * vertically. computeScroll also calls this to finish a slide after release.
	 */
	final void DoGesturePageAnim(int x, int y)
	{
		Canvas canvas = iHolder.lockCanvas();
		if (canvas != null){
			if (Prefs.readMode == 0){
				if (Prefs.gestureType == 1){
					iTrueBookAnim.DoDrawOneFrame(canvas, x, y);
				}
				else if (Prefs.gestureType == 0){
					if (iDragFromRight){
						// Dragging left: dx is at most 0, and the old page follows the finger to
						// the left.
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
			else if (Prefs.readMode == 1){
				// Dragging up slides the active page up and uncovers the old canvas's page beneath
				// it. Dragging down lowers the old canvas's page from the top over the active one.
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
	
	/**
	 * Starts the scroller for an animated turn from iOldActivePageIndex to iActivePageIndex, and
	 * computeScroll then draws each frame through DoPageAnim. Equal indices, or an unknown type,
	 * show the page at once.
	 */
	private void FlipAnim()
	{		
		iScroller.abortAnimation();
		if (iOldActivePageIndex == iActivePageIndex)
			FlipNoAnim();
		else{
			int pageAnimType = Prefs.pageAnim;
			if (Prefs.readMode == 0){
				if (Prefs.gestureType == 1){
					pageAnimType = 1;
				}
				else if (Prefs.gestureType == 2){
					pageAnimType = 2;
				}
				else if (Prefs.gestureType == 0){
					pageAnimType = 0;
				}
			}
			switch (pageAnimType){
				case 0:
					iAnimReason = 2;
					if (iPageDown){
						// Forward cover travel is 12 px longer than the width, so the shadow strip
						// leaves the screen too.
						iScroller.startScroll(0, 0, iWidth + 12 ,0, Prefs.pageAnimTime);
					}
					else
						iScroller.startScroll(0, 0, iWidth, 0, Prefs.pageAnimTime);
					invalidate();
					break;
				case 1:
					iAnimReason = 2;
					if (iPageDown){
						// The curl starts from a point 80 px in from the right edge (forward) or
						// the left edge (back), 150 px above the bottom.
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
					iScroller.startScroll(0, 0, iWidth, 0, Prefs.pageAnimTime);
					invalidate();
					break;
				case 3:
					iAnimReason = 2;
					// The fade runs x from 0 to 255, the full alpha range.
					iScroller.startScroll(0, 0, 255, 0, Prefs.pageAnimTime);
					invalidate();
					break;
				case 4:
					iAnimReason = 2;
					if (iPageDown){
						iScroller.startScroll(0, 0, 0, iHeight + 12, Prefs.pageAnimTime);
					}
					else
						iScroller.startScroll(0, 0, 0, iHeight, Prefs.pageAnimTime);
					invalidate();
					break;
				default:
					FlipNoAnim();
					break;
			}
		}
	}

	// Scrolls the page while a selection is being dragged; returns -1 (up), 1 (down) or 0 (no scroll)
	private int DoScrollForMark(float delta, float ratio)
	{
		if (delta < 0){
			// The offset per tick grows with how far the finger is past the limit: 15 * delta /
			// ratio. Example: 40 px past a 120 px zone gives 15 * -40 / 120 = -5 px.
			float offset = 15.0f * delta / ratio;
			// At the first selectable line the offset is limited to iStartPos, which stops
			// scrolling once that line's top reaches the text top.
			if (iCurrPageInfo.startLine == iSelectFirstLine && iStartPos > offset)
				offset = iStartPos;
			// Only moves smaller than one line plus its gap are applied, so a single tick never
			// skips a line.
			if (offset < 0 && offset > -iTextLayout.lineHeight - iLineSpace){
				iScrollDYOffset = offset;
				iPageDown = false;
				iScrollPage = false;
				return -1;
			}
		}
		else if (delta > 0){
			float offset = 15.0f * delta / ratio;
			// When the last selectable line is on screen, the move is capped at the distance that
			// brings its bottom, plus half its gap, to the text bottom.
			if (iVisibleEndLineIndex - 1 == iSelectLastLine){
				TextLine line = (TextLine)iTextLayout.lines.get(iSelectLastLine);
				float lineBottom = line.height + line.top;
				if ((line.paraEnd ? iParaSpace : iLineSpace) / 2 + lineBottom - (iHeight - iMarginBottom - iPercentBarHeight) < offset){
					offset = (line.paraEnd ? iParaSpace : iLineSpace) / 2 + lineBottom - (iHeight - iMarginBottom - iPercentBarHeight);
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

	/**
	 * Reads the chapter name for the current position from the reader and refits the title bar;
	 * nothing is read at the end of content. A null name becomes the empty string.
	 */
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
	 * Walks forward from lineIndex and returns the first line that does not fit on a page starting
	 * there. When chapters start new pages outside scroll mode, a chapter break ends the page
	 * right after itself.
	 */
	private int GetNextPageLineIndex(int lineIndex, boolean allowOverflow)
	{
		boolean breakAtChapter = Prefs.chapterNewBegin && Prefs.readMode != 1;
		float pageHeight = iHeight - iMarginTop - iMarginBottom - iPercentBarHeight - iTitleBarHeight - iSysStatusBarHeight;
		int size = iTextLayout.lines.size();
		float usedHeight = 0;
		while (lineIndex < size){
			TextLine line = (TextLine)iTextLayout.lines.get(lineIndex);
			float lineBottom = line.height + usedHeight;
			if (!(lineBottom > pageHeight)){
				float nextTop = (line.paraEnd ? iParaSpace : iLineSpace) + lineBottom;
				if (line.isChapterBreak()){
					if (breakAtChapter){
						lineIndex++;
						return lineIndex;
					}
					usedHeight = iPageSpace + nextTop;
				}
				else
					usedHeight = line.isPageTail() ? iPageSpace + nextTop : nextTop;
				lineIndex++;
				continue;
			}
			// an image line that overflows by less than a third of its height still fits
			if (allowOverflow && line.type == 10 && lineBottom - pageHeight < line.height * KIMGFACTOR)
				lineIndex++;
			break;
		}
		return lineIndex;
	}

	/**
	 * Character index under x on the page line lineOffset lines below the start, found by summing
	 * character widths from the left margin. Returns the line length when x is past the last
	 * character.
	 */
	private int GetOffsetForHorizontal(int lineOffset, float x)
	{
		TextLine line = (TextLine)iTextLayout.lines.get(iCurrPageInfo.startLine + lineOffset);
		float right = iMarginHorizontal;
		int charIndex;
		for (charIndex = 0; charIndex < line.text.length(); charIndex++){
			right += iTextLayout.getCharWidth(line.text.charAt(charIndex), line.type);
			if (right > x)
				break;
		}
		return charIndex;
	}

	// Walks back from lastLine to find the first line of the previous page; flags[0] is set to -1 when the page is not full
	private int GetPrePageLineIndex(int lastLine, boolean allowOverflow, int[] flags)
	{
		boolean breakAtChapter = Prefs.chapterNewBegin && Prefs.readMode != 1;
		float pageHeight = iHeight - iMarginTop - iMarginBottom - iPercentBarHeight - iTitleBarHeight - iSysStatusBarHeight;
		int lineIndex = lastLine;
		float usedHeight = 0;
		while (lineIndex >= 0){
			TextLine line = (TextLine)iTextLayout.lines.get(lineIndex);
			float spacing;
			// Each line above the last one adds its own gap and any page space below it; the last
			// line adds only its height.
			if (lineIndex != lastLine){
				float extraSpace;
				if (line.isChapterBreak()){
					// Chapters start new pages here, so a chapter break above ends the walk and
					// the page is marked as not full.
					if (breakAtChapter){
						if (flags != null)
							flags[0] = -1;
						break;
					}
					extraSpace = iPageSpace;
				}
				else
					extraSpace = line.isPageTail() ? iPageSpace : 0.0f;
				spacing = extraSpace + (line.paraEnd ? iParaSpace : iLineSpace);
			}
			else
				spacing = 0;
			usedHeight = spacing + usedHeight + line.height;
			if (!(usedHeight > pageHeight)){
				lineIndex--;
				continue;
			}
			// Only an overflowing image line (type 10) can be kept or set the flag; other
			// overflowing line types end the walk silently.
			if (line.type == 10){
				if (allowOverflow && usedHeight - pageHeight < line.height * KIMGFACTOR)
					lineIndex--;
				else if (flags != null)
					flags[0] = -1;
			}
			break;
		}
		if (lineIndex < 0 && flags != null)
			flags[0] = -1;
		// lineIndex stopped on the first line that does not fit, so the page starts on the line
		// after it.
		lineIndex++;
		return lineIndex;
	}

	/**
	 * Loads the cursor drawables once, as separate instances so that each keeps its own bounds,
	 * then picks the day pair or the night pair.
	 */
	private void InitSelectBar()
	{
		if (iSelectUpCursorDay == null){
			iSelectUpCursorDay = getResources().getDrawable(R.drawable.select_cursor);
			iSelectDownCursorDay = getResources().getDrawable(R.drawable.select_cursor);
			iSelectUpCursorNight = getResources().getDrawable(R.drawable.select_cursor_night);
			iSelectDownCursorNight = getResources().getDrawable(R.drawable.select_cursor_night);
		}
		if (Prefs.nightMode){
			iSelectDownCursor = iSelectDownCursorNight;
			iSelectUpCursor = iSelectUpCursorNight;
		}
		else{
			iSelectDownCursor = iSelectDownCursorDay;
			iSelectUpCursor = iSelectUpCursorDay;
		}
	}

	/**
	 * Called at the first line to decide whether the cover comes next. For read types 4 and 5 that
	 * requires the current chapter index to be 0, read from ChapterLoader for online type 3 and
	 * from ReadProgressManager otherwise. Other read types use iPageBegin.
	 */
	private boolean IsBookBegin()
	{
		int readType = iTextReader.GetReadType();
		if (readType != 4 && readType != 5)
			return iPageBegin;
		return (iTextReader.GetOnlineType() == 3 ? ChapterLoader.getInstance().getCurrentIndex()
				: ReadProgressManager.getInstance().getCurrentIndex()) == 0;
	}

	/**
	 * True when a shown bar has a slot whose content changes over time: battery, date or percent
	 * (codes 2 to 4) in the top bar, or any bottom slot not set to 5.
	 */
	private boolean NeedUpdatePercentBar()
	{
		return Prefs.topReadInfo && (Prefs.readInfoConfig.topLeft >= 2 && Prefs.readInfoConfig.topLeft <= 4
					|| Prefs.readInfoConfig.topRight >= 2 && Prefs.readInfoConfig.topRight <= 4)
				|| Prefs.bottomReadInfo && (Prefs.readInfoConfig.bottomLeft != 5 || Prefs.readInfoConfig.bottomCenter != 5
					|| Prefs.readInfoConfig.bottomRight != 5);
	}
	
	/**
	 * One tick of auto-read mode 0. The next page, already drawn into the active canvas, is
	 * revealed from the top down to iAutoReadYOffset over the old page, with a short gradient
	 * under the moving edge. When the edge reaches the bottom, the next page is prepared and the
	 * edge starts over. Returns false only when no next page could be prepared.
	 */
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
			iAnimBottomBorderDrawable.setBounds(0, (int)iAutoReadYOffset, iWidth, (int)iAutoReadYOffset + 20);
			iClipRect.bottom = (int)iAutoReadYOffset;
			
			canvas.clipRect(iClipRect, Op.XOR);
			canvas.drawBitmap(iPageBitmap[iOldActivePageIndex], 0, 0, null);
			canvas.clipRect(iClipRect, Op.REPLACE);
			canvas.drawBitmap(iPageBitmap[iActivePageIndex], 0, 0, null);
			canvas.restore();
			
			iAnimBottomBorderDrawable.draw(canvas);
			
			iHolder.unlockCanvasAndPost(canvas);
			iDrawCache = false;
			if (iAutoReadYOffset - iHeight >= 0){
				iAutoReadYOffset = 0;
				returnValue = PrepareNextPage(true);
			}
		}
		return returnValue;
	}

	// Re-reads the chapter name when the page crosses a chapter boundary
	private void UpdateChapterName(int pageBreakLineIndex)
	{
		// this.iPageBreakLineIndex is the previous page's value.
		if (this.iPageBreakLineIndex == Integer.MIN_VALUE)
			ExtractChapterName();
		else if (this.iPageBreakLineIndex != pageBreakLineIndex){
			// Forward: the name is read again when the new page has no break, or when the previous
			// page had one.
			if (iPageDown){
				if (pageBreakLineIndex == -1 || this.iPageBreakLineIndex != -1)
					ExtractChapterName();
			}
			else if (pageBreakLineIndex != -1)
				ExtractChapterName();
		}
		this.iPageBreakLineIndex = pageBreakLineIndex;
	}

	/**
	 * Repaints the bars of the active page and shows it. Used for the page countdown.
	 */
	final void UpdatePercentBar()
	{
		DoDrawPercentBarBackground();
		FlipNoAnim();
	}

	/**
	 * One-time setup. Drawing goes through the surface holder, so the view skips onDraw, and the
	 * surface uses RGB_565 like the page bitmaps. SwitchPageEdge sets iWidth and iCanvasRect.
	 * TextLayout is given the size of the text area; the page bitmaps are created later, by
	 * surfaceChanged.
	 */
	private void initialize()
	{
		setWillNotDraw(true);
		this.iScroller = new Scroller(getContext());
		SwitchPageEdge(false);
		this.iTrueBookAnim = new TrueBookAnim(this);
		this.iHolder = getHolder();
		this.iHolder.addCallback(this);
		this.iHolder.setFormat(PixelFormat.RGB_565);
		this.iPageBitmap = new Bitmap[KPageCanvasCount];
		this.iPageCanvas = new Canvas[KPageCanvasCount];
		this.iTime.setToNow();
		this.iCurDateStr = this.iTime.format("%H:%M");
		this.iTextLayout = new TextLayout(this.iWidth - this.iMarginHorizontal * 2,
				this.iHeight - this.iMarginTop - this.iMarginBottom - this.iPercentBarHeight - this.iTitleBarHeight - this.iSysStatusBarHeight);
		this.iPercentPaint = new TextPaint();
		this.iPercentPaint.setAntiAlias(true);
		this.iPercentPaint.setTypeface(null);
	}
	public long AddBookRemark(BookRemark remark)
	  {
	    return this.iTextLayout.addBookRemark(remark);
	  }
	public void AppendBookRemarks(BookRemark2 remarks)
	  {
	    this.iTextLayout.appendBookRemarks(remarks);
	  }
	public long AppendParaInfos(Object aParas, int aStart, String aTitle)
	  {
	    return this.iTextLayout.appendParaInfos(aParas, aStart, aTitle);
	  }
	/**
	 * True when fewer than three pages of lines remain after the visible end. With 20 lines per
	 * page, that means fewer than 60 lines.
	 */
	public boolean BottomLinePosPercent()
	  {
	    return this.iTextLayout.lines.size() - this.iVisibleEndLineIndex < 3 * this.iPageLinesCount;
	  }
	/**
	 * True once the first surfaceChanged has run and the page bitmaps exist.
	 */
	public boolean CanLayoutAndDraw()
	{
		return this.iSurfaceInited;
	}
	/**
	 * Starts a selection on a suitable line near the middle of the page: a text line, not a rule
	 * or image, with more than three visible characters. The caret goes to the middle character,
	 * both cursors are live, and the page is redrawn with its cursors. Returns 1 when such a line
	 * was found, otherwise 0.
	 */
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
				// Lines are tried in the order middle, middle + 1, middle - 1, middle + 2, middle
				// - 2 and so on, until one falls outside the page.
				int index = middle + step * sign;
				// With an even line count the middle has one more line above it than below, so a
				// step down past the end still tries the line above.
				if (index >= this.iVisibleEndLineIndex && step > 0)
				{
					sign = -1;
					flipped++;
					index = middle - step;
				}
				if (index >= this.iVisibleEndLineIndex || index < this.iCurrPageInfo.startLine)
				{
					return 0;
				}
				TextLine line = (TextLine)this.iTextLayout.lines.get(index);
				if (line.type != 39 && line.type != 10 && line.charCount - line.leadingCount - line.trailingCount > 3)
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
					// Each scroll zone is the larger of the bar area plus 50 px and a tenth of the
					// height. Example: height 1280, title bar 40, top margin 6: 96 versus 128, so
					// 128.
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
	/**
	 * Long-press hit test. Each visible line's hit box runs from the previous box's bottom to this
	 * line's bottom plus half its gap, across its visible characters. A hit on an image posts
	 * KMsg_OpenImage with the image string and returns -1. A hit on text starts a one-character
	 * selection at the touched character and returns 1; no hit returns 0.
	 */
	public int CheckMarkPoint(MotionEvent event)
	{
		int result = 0;
		int size = this.iTextLayout.lines.size();
		if (size > 0)
		{
			float x = event.getX();
			float y = event.getY();
			int maxBottom = this.iHeight - this.iMarginBottom - this.iPercentBarHeight;
			RectF lineRect = new RectF(this.iMarginHorizontal, this.iTitleBarHeight + this.iSysStatusBarHeight + this.iMarginTop,
					this.iWidth - this.iMarginHorizontal, this.iTitleBarHeight + this.iSysStatusBarHeight + this.iMarginTop);
			int lineIndex = this.iCurrPageInfo.startLine;
			TextLine line = null;
			while (lineIndex < size && lineIndex < this.iVisibleEndLineIndex)
			{
				line = (TextLine)this.iTextLayout.lines.get(lineIndex);
				lineRect.top = lineRect.bottom;
				lineRect.left = this.iMarginHorizontal + line.charX[line.leadingCount];
				// charX is read at charCount - trailingCount, so it must hold one entry past the
				// last visible character.
				lineRect.right = this.iMarginHorizontal + line.charX[line.charCount - line.trailingCount];
				float lineTop = line.top;
				float lineBottom = line.height + lineTop;
				lineRect.bottom = (line.paraEnd ? this.iParaSpace : this.iLineSpace) / 2 + lineBottom;
				// The last box is cut at the text bottom.
				if (lineRect.bottom > maxBottom)
					lineRect.bottom = maxBottom;
				if (!lineRect.contains(x, y))
				{
					lineIndex++;
					continue;
				}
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
				String content = line.downloadImage();
				this.iNotifyHandler.removeMessages(KMsg_OpenImage);
				this.iNotifyHandler.obtainMessage(KMsg_OpenImage, content).sendToTarget();
			}
			else if (result == 1)
			{
				this.iTextSelectMode = true;
				this.iSelectStartLine = lineIndex;
				this.iSelectEndLine = lineIndex;
				int charIndex = -1;
				int charEnd = line.charCount - line.trailingCount;
				for (int n = line.leadingCount + 1; n < charEnd; n++)
				{
					// Each boundary is moved left by half of Prefs.charDistance before the comparison.
					// charIndex is the character just before the first shifted boundary to the
					// right of the touch.
					if (line.charX[n] + this.iMarginHorizontal - Prefs.charDistance / 2 > x)
					{
						charIndex = n - 1;
						break;
					}
				}
				// The touch is past the last boundary, so the last visible character is selected.
				if (charIndex == -1)
					charIndex = line.charCount - 1 - line.trailingCount;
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
						offset = prevLine.charCount;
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
	 /**
	  * Tests the touch against the cursor bounds from the last draw and sets which end will move;
	  * the up cursor wins where the two overlap. Returns false, with both flags cleared, when
	  * neither cursor is hit.
	  */
	 public boolean CheckPointInCursor(float x, float y)
	  {
	    boolean inCursor = true;
	    this.iSelectMoveUp = false;
	    this.iSelectMoveDown = false;
	    if (this.iSelectUpCursor != null && this.iSelectUpCursor.getBounds().contains((int)x, (int)y))
	    	this.iSelectMoveUp = true;
	    else if (this.iSelectDownCursor != null && this.iSelectDownCursor.getBounds().contains((int)x, (int)y))
	    	this.iSelectMoveDown = true;
	    else
	    	inCursor = false;
	    return inCursor;
	  }
	
	 /**
	  * Drops the selection and leaves select mode. Setting endLine to -1 makes the page lay out
	  * again from its start line.
	  */
	 public void ClearSelection()
	 {
	     this.iSelectStart = -1;
	     this.iSelectEnd = -1;
	     this.iTextSelectMode=false;
	     iCurrPageInfo.set(this.iCurrPageInfo.startLine, -1);
	     // Scroll offsets are kept when Prefs.readMode is 1.
	     if(Prefs.readMode!=1)
	     {
	       iScrollDYOffset=0;
	       iStartPos=0;
	     }
	     this.DrawAndInvalidateNoAnim();
	 }
	 
	 public boolean CompareLayoutParam(long layoutParam)
	  {
	    int orientation = getResources().getConfiguration().orientation;
	    long fontSizeKey = 50L + Prefs.fontHeight;
	    int layoutVersion = this.iTextLayout.layoutVersion;
	    // Packs the layout inputs into one key by adding shifted values: top plus bottom margin in
	    // bits 0-7, horizontal margin from bit 8, line space from 16, paragraph space from 24, 50
	    // plus Prefs.fontHeight from 32, layoutVersion from 40 and orientation from 48. Each field must
	    // stay below 256 or it carries into the next one and different layouts can give the same
	    // key. Margins 6 and 10 with horizontal 12 give 16 + (12 << 8) = 3088 in the low bits.
	    return layoutParam == (this.iMarginTop + this.iMarginBottom) + ((long)this.iMarginHorizontal << 8) + ((long)this.iLineSpace << 16) + ((long)this.iParaSpace << 24) + (fontSizeKey << 32) + ((long)layoutVersion << 40) + ((long)orientation << 48);
	  }
	 public String CurrentPercent()
	  {
	    return this.iPercentSb.toString();
	  }
	public boolean DeleteAllBookRemark(long bookId)
	  {
	    return this.iTextLayout.deleteAllBookRemark(bookId);
	  }

	 public boolean DeleteBookRemark(long id)
	  {
	    return this.iTextLayout.deleteBookRemark(id);
	  }
	public void DisableDrawCoverFlag()
	{
		this.iBookBegin = false;
	}
	/**
	 * Starts auto-reading in the mode from Prefs.autoReadType; that value is also the message code
	 * of its ticks. Mode 0 reveals the next page from the top down, mode 1 scrolls, and mode 2
	 * turns whole pages after a countdown. When nothing is left to read, it reports completion at
	 * once.
	 */
	public void DoAutoRead()
	{
		if (this.iTimerHandler == null)
		{
			// Created once and then kept. Each tick posts itself again until auto-read stops,
			// pauses or runs out of text.
			this.iTimerHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// 自动阅读的一次计时
					if (!iAutoReading || iAutoReadingPaused)
						return;
					// The message code is the auto-read mode taken from Prefs.autoReadType. Code 2 counts
					// down whole pages; any other code draws one frame of the mode per tick.
					if (msg.what == 2)
					{
						// In mode 2 a tick comes each second. At 0 the countdown restarts and the
						// page turns; otherwise only the bar is repainted with the new count.
						if (--iTimeCount <= 0)
						{
							iTimeCount = Prefs.autoReadDelays[Prefs.autoReadType];
							if (!PageDown(true))
							{
								iTextReader.OnAutoReadCompleted();
								return;
							}
						}
						else
							UpdatePercentBar();
						sendEmptyMessageDelayed(msg.what, 1000L);
					}
					else
					{
						if (!DoAutoReadOneFrame())
						{
							iTextReader.OnAutoReadCompleted();
							return;
						}
						sendEmptyMessageDelayed(msg.what, Prefs.autoReadDelays[Prefs.autoReadType]);
					}
				}
			};
		}
		if (Prefs.autoReadType == 0)
		{
			this.iScrollPage = true;
			if (PrepareNextPage(true))
			{
				// Speed comes from the delay setting as (130 - delay) / 120 * 2 px per tick. Delay
				// 10 gives 2 px; delay 120 gives about 0.17 px.
				this.iAutoReadStep = (130 - Prefs.autoReadDelays[Prefs.autoReadType]) / 120.0F * 2.0F;
				this.iAutoReadYOffset = 0;
				this.iAutoReading = true;
				this.iAutoReadingPaused = false;
				// The reveal clip starts with zero height, across the full width.
				this.iClipRect.set(0, 0, this.iWidth, (int)this.iAutoReadYOffset);
				this.iTimerHandler.sendEmptyMessageDelayed(Prefs.autoReadType, 400L);
			}
			else
			{
				this.iTextReader.OnAutoReadCompleted();
			}
		}
		else if (Prefs.autoReadType == 1)
		{
			if (!IsEndOfBook())
			{
				this.iAutoReadStep = (130 - Prefs.autoReadDelays[Prefs.autoReadType]) / 120.0F * 2.0F;
				this.iScrollPage = false;
				this.iAutoReading = true;
				this.iAutoReadingPaused = false;
				this.iAutoReadYOffset = 0;
				this.iTimerHandler.sendEmptyMessageDelayed(Prefs.autoReadType, 400L);
			}
			else
			{
				this.iTextReader.OnAutoReadCompleted();
			}
		}
		else if (Prefs.autoReadType == 2)
		{
			if (!IsEndOfBook())
			{
				this.iScrollPage = false;
				this.iAutoReading = true;
				this.iAutoReadingPaused = false;
				this.iAutoReadYOffset = 0;
				// One extra second is added because the first tick, sent at once, counts down
				// before anything is shown.
				this.iTimeCount = Prefs.autoReadDelays[Prefs.autoReadType] + 1;
				this.iTimerHandler.sendEmptyMessage(Prefs.autoReadType);
			}
			else
			{
				this.iTextReader.OnAutoReadCompleted();
			}
		}
	}
	/**
	 * Handles a tap on the page, checking in this order. A remark tip (hit box padded 5 dp
	 * sideways, 10 dp vertically) posts KMsg_ShowRemarkTip, and a tap on a line's remarked
	 * characters posts KMsg_ShowRemarkEdit. A link line posts its getCoverUrl or getAuthor value.
	 * A tap in the top 50 dp posts KMsg_ReadinfoSetting. Returns true when a message was posted.
	 */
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
			for (int n = 0; n < this.iRemarkTipList.size(); n++)
			{
				RemarkTip tip = (RemarkTip)this.iRemarkTipList.get(n);
				rect.set(tip.bounds.left - padX, tip.bounds.top - padY, tip.bounds.right + padX, tip.bounds.bottom + padY);
				if (rect.contains((int)x, (int)y))
				{
					this.iNotifyHandler.removeMessages(KMsg_ShowRemarkTip);
					this.iNotifyHandler.obtainMessage(KMsg_ShowRemarkTip, tip).sendToTarget();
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
				lineRect.left = this.iMarginHorizontal + line.charX[line.leadingCount];
				lineRect.right = this.iMarginHorizontal + line.charX[line.charCount - line.trailingCount];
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
				if (line.hasRemark() && x >= this.iMarginHorizontal + line.charX[line.remarkStart] && x <= this.iMarginHorizontal + line.charX[line.remarkEnd + 1])
				{
					this.iNotifyHandler.removeMessages(KMsg_ShowRemarkEdit);
					this.iNotifyHandler.obtainMessage(KMsg_ShowRemarkEdit, Long.valueOf(line.remarkId)).sendToTarget();
					return true;
				}
				if (line.getCoverUrl() != null)
				{
					this.iNotifyHandler.removeMessages(KMsg_GotoInternalHyperLink);
					this.iNotifyHandler.obtainMessage(KMsg_GotoInternalHyperLink, line.getCoverUrl()).sendToTarget();
					return true;
				}
				if (line.getAuthor() != null)
				{
					this.iNotifyHandler.removeMessages(KMsg_GotoExternalHyperLink);
					this.iNotifyHandler.obtainMessage(KMsg_GotoExternalHyperLink, line.getAuthor()).sendToTarget();
					return true;
				}
			}
			// Reached when no line action fired. A tap in the top 50 dp then posts KMsg_ReadinfoSetting.
			if (y < GeneralUtil.dip2px(getContext(), 50.0F))
			{
				this.iNotifyHandler.removeMessages(KMsg_ReadinfoSetting);
				this.iNotifyHandler.obtainMessage(KMsg_ReadinfoSetting).sendToTarget();
				return true;
			}
			return false;
		}
		return false;
	}
	/**
	 * Starts a scroll-mode fling. A negative velocity scrolls forward, from 0 up to the height of
	 * the text still below the page; a positive one scrolls back from the height above the page
	 * down to 0. computeScroll feeds the scroller's moves into iScrollDYOffset. On the cover, at a
	 * load-more page, or with nothing left to scroll, no fling starts.
	 */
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
            // Remaining height: the text from the start line to the end, plus iStartPos, minus one
            // text area less the bottom space.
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
		// Prefs.autoReadType, so the mode must not change between starting and pausing or stopping.
		this.iTimerHandler.removeMessages(Prefs.autoReadType);
	}
	public void DoResumeAutoRead()
	{
		this.iAutoReadingPaused = false;
		// The page countdown ticks once a second; the other modes wait their interval.
		this.iTimerHandler.sendEmptyMessageDelayed(Prefs.autoReadType, Prefs.autoReadType == 2 ? 1000L : Prefs.autoReadDelays[Prefs.autoReadType]);
	}
	/**
	 * Follows a scroll-mode drag; a positive scrollDY moves forward. Past the last line it
	 * switches to the load-more page, and before the first line to the cover or load-more page.
	 * From then on, each move only animates that page. Otherwise the offset is applied, the page
	 * is redrawn into the cache and shown.
	 */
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
			TextLine lastLine = (TextLine)this.iTextLayout.lines.get(this.iTextLayout.lines.size() - 1);
			if (this.iVisibleEndLineIndex >= this.iTextLayout.lines.size())
			{
				float lineTop = lastLine.top;
				// The end counts as reached once the last line's bottom is inside the text area
				// less the bottom space.
				if (lastLine.height + lineTop <= this.iHeight - this.iPercentBarHeight - this.iMarginBottom - this.iPageBottomSpace)
				{
					this.iDragFromRight = true;
					this.iPageEof = true;
					this.mTouch.x = event.getX();
					this.mTouch.y = event.getY();
					// Makes sure the load-more page goes into the canvas that is not on screen.
					if (this.iOldActivePageIndex == this.iActivePageIndex)
						this.iOldActivePageIndex = (this.iOldActivePageIndex + 1) % KPageCanvasCount;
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
					this.iOldActivePageIndex = (this.iOldActivePageIndex + 1) % KPageCanvasCount;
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
		if(Prefs.autoReadType==0)
		{
			
		}
		else if(Prefs.autoReadType==1)
		{
			
		}
		else if(Prefs.autoReadType==2)
		{
			// Only the page-countdown mode acts here. The countdown restarts and the page turns in
			// the given direction; when it cannot turn, auto-read completes.
			iTimeCount=Prefs.autoReadDelays[Prefs.autoReadType ];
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
	/**
	 * Stops auto-reading and redraws the current page from its start line. Returns whether
	 * auto-read was running.
	 */
	public boolean DoStopAutoRead()
	{
		boolean preAutoReading=iAutoReading;
		if(this.iAutoReading)
		{
			iAutoReading=false;
			iAutoReadingPaused=false;
			this.iTimerHandler.removeMessages(Prefs.autoReadType);
			iScrollDYOffset=0;
			iStartPos=0;
			iCurrPageInfo.set(this.iCurrPageInfo.startLine, -1);
			iDrawCache = true;
			DrawAndInvalidateNoAnim();
		}
		return preAutoReading;
	}

	/**
	 * Aborts a running fling or animation. Returns true when one was running.
	 */
	public boolean DoStopFling() {
		boolean flag = false;
		if (!iScroller.isFinished()) {
			iScroller.abortAnimation();
			flag = true;
		}
		return flag;
	}

	/**
	 * Finishes a drag on release. On the cover, a move beyond two touch slops animates the cover
	 * fully down or away with iAnimReason 3, and a shorter move settles back. At the text ends the
	 * load-more page is removed; the reader is notified only when the finger moved more than the
	 * slop plus 10 px.
	 */
	public void DoStopScroll(MotionEvent event) {
		if (iBookBegin) {
			if (iFirstMoveEvent) {
				float dy = event.getY() - mTouch.y;
				if (Math.abs(dy) > 2 * ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					if (dy > 0) {
						iScrollPage = false;

						iAnimReason = 3;
						iDragFromRight = false;
						// Scrolls y from the release point by the height less the distance already
						// dragged, so DoGesturePageAnim completes the slide.
						iScroller.startScroll(0, (int) event.getY(), 0,
								(int) (iHeight - dy), Prefs.pageAnimTime);
						invalidate();
					} else {
						iBookBegin = iPageBegin = iPageEof = false;

						iScrollPage = false;

						iAnimReason = 3;
						iDragFromRight = true;
						iScroller.startScroll(0, (int) event.getY(), 0,
								(int) -(iHeight + dy), Prefs.pageAnimTime);
						invalidate();
					}
				} else {
					// After a short move, the view stays on the cover only when it was dragged
					// upward.
					iBookBegin = dy < 0;
					if (!iBookBegin) {
						iPageBegin = iPageEof = false;
					}

					FlipNoAnim();
				}
			}
		} else if ((iPageEof || iPageBegin)) {
			RestoreOldPageAnimForLoadmore(Math.abs(mTouch.y - event.getY()) > ViewConfiguration.get(getContext()).getScaledTouchSlop() + 10);
		}
	}

	/**
	 * Routes touches by mode. In readMode 2 moves are only noted: a tap (an up with no move)
	 * reaches the gesture handler, and an up after a move is dropped. The curl gesture type uses
	 * TrueBookAnim's own handler, and everything else goes to DoTouchEventGesture.
	 */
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
			case MotionEvent.ACTION_UP:
				// 拖动过则不再按点击处理
				if (iFirstMoveEvent)
					break;
			// An ACTION_UP without a move falls through and is handled here too.
			default:
				flag = DoTouchEventGesture(event);
			}
		} else if (Prefs.gestureType == 1) {
			flag = iTrueBookAnim.DoTouchEvent(event);
		} else {
			flag = DoTouchEventGesture(event);
		}

		return flag;
	}

	/**
	 * Paged-mode gesture handler. Down records the point and ends any running turn. The first move
	 * fixes the direction and prepares the next or previous page in the other canvas; later moves
	 * animate it. Up handles a tap by Prefs.movePageAction zones, completes the turn when the drag
	 * passed a tenth of the width, or puts the old page back.
	 */
	public boolean DoTouchEventGesture(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			iFirstMoveEvent = false;
			iScroller.abortAnimation();
			mTouch.x = event.getX();
			mTouch.y = event.getY();
			// A turn still running is cut short by drawing its target page at once.
			if (iAnimReason == 2) {
				DrawAndInvalidateNoAnim();
				iAnimReason = 0;
			}
			break;
		case MotionEvent.ACTION_MOVE:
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
				// Tap zones: 1 right half forward, 2 lower half forward, 3 bottom third except the
				// left fifth forward and top third except the right fifth back, 4 the mirror of 3,
				// 5 any tap forward. Example for 3 at 500 x 900: a tap at (300, 700) is past 600
				// and past 100, so it pages forward.
				if (Prefs.movePageAction == 1) {
					if (mTouch.x > (iWidth / 2))
						PageDown(true);
					else
						PageUp(true);
				} else if (Prefs.movePageAction == 2) {
					if (mTouch.y > (iHeight / 2))
						PageDown(true);
					else
						PageUp(true);
				} else if (Prefs.movePageAction == 3) {
					if (mTouch.y > (iHeight * 2 / 3) && mTouch.x > (iWidth / 5))
						PageDown(true);
					else {
						if (mTouch.y < (iHeight / 3)
								&& mTouch.x < (iWidth * 4 / 5))
							PageUp(true);
					}
				} else if (Prefs.movePageAction == 4) {
					if (mTouch.y > (iHeight * 2 / 3)
							&& mTouch.x < (iWidth * 4 / 5))
						PageDown(true);
					else {
						if (mTouch.y < (iHeight / 3) && mTouch.x > (iWidth / 5))
							PageUp(true);
					}
				} else if (Prefs.movePageAction == 5) {
					PageDown(true);
				}
			} else if (iHasNextPage) {
				iFirstMoveEvent = false;
				if (iDragFromRight) {
					if (iPageEof) {
						RestoreOldPageAnimForLoadmore(Math.abs(mTouch.x
								- event.getX()) > ViewConfiguration.get(getContext()).getScaledTouchSlop() + 10);
					} else if (mTouch.x - event.getX() > (iWidth / 10)) {
						iScrollPage = false;
						iScrollDYOffset = 0;
						iStartPos = 0;
						iAnimReason = 2;
						if (Prefs.gestureType == 0) {
							iScroller.startScroll(
									(int) event.getX(),
									0,
									(int) -(iWidth + (event.getX() - mTouch.x) + 12.0F),
									0,
									Prefs.pageAnimTime);
						} else {
							iScroller.startScroll(
									(int) event.getX(),
									0,
									(int) -(iWidth + (event.getX() - mTouch.x)), 0,
									Prefs.pageAnimTime);
						}
						invalidate();
					} else if (iBookBeginOld) {
						RestoreToBookBegin(true);
					} else
						RestoreOldPageAnim(!iDragFromRight);
				} else if (iPageBegin && !iBookBegin) {
					RestoreOldPageAnimForLoadmore(Math.abs(mTouch.x
							- event.getX()) > ViewConfiguration.get(getContext()).getScaledTouchSlop() + 10);
				} else if (event.getX() - mTouch.x > (iWidth / 10)) {
					iScrollPage = false;
					iScrollDYOffset = 0;
					iStartPos = 0;
					iAnimReason = 2;
					// Dragged right far enough: the previous page finishes sliding in.
					iScroller.startScroll(
							(int) event.getX(),
							0,
							(int) (iWidth - (event.getX() - mTouch.x) + 1.0F), 0,
							Prefs.pageAnimTime);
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

	/**
	 * Draws the new page into the active canvas and turns to it, with animation when the two
	 * indices differ.
	 */
	public void DrawAndInvalidate() {
		DoDrawInBackground();

		FlipAnim();
	}

	/**
	 * Redraws the current page in place: making the old index equal to the active one turns
	 * FlipAnim into a plain copy. On the cover, the text page is drawn first and the cover into
	 * the other canvas, which then becomes active. A later forward turn therefore reveals the text
	 * page.
	 */
	public void DrawAndInvalidateNoAnim() {
		iOldActivePageIndex = iActivePageIndex;
		if (iBookBegin) {
			iScrollPage = true;
			DoDrawInBackground();
			iActivePageIndex = ++iActivePageIndex % KPageCanvasCount;
			DoDrawCustomCoverBackground(-1);
			FlipNoAnim();
		} else
			DrawAndInvalidate();
	}

	/**
	 * Drops all lines and redraws, leaving only the background and the bars.
	 */
	public void DrawEmptyView() {
		iTextLayout.lines.clear();
		DrawAndInvalidateNoAnim();
	}

	public void EnableDrawCoverFlag() {
		iBookBegin = true;
	}

	public void EndMarkPoint() {
		iSelectHandler.removeMessages(1);
	}

	/**
	 * Copies the active page bitmap to the surface. Does nothing when the surface cannot be
	 * locked.
	 */
	public void FlipNoAnim() {
		Canvas cv = iHolder.lockCanvas();
		if (cv != null) {
			cv.drawBitmap(iPageBitmap[iActivePageIndex], 0, 0,
					null);
			iHolder.unlockCanvasAndPost(cv);
		}
	}

	/**
	 * Mode 2 reports its countdown seconds. The other modes report 120 minus the delay, so a
	 * larger value means faster; delay 10 gives 110.
	 */
	public int GetAutoReadSpeed() {
		if (Prefs.autoReadType == 2)
			return Prefs.autoReadDelays[Prefs.autoReadType];
		return 120 - Prefs.autoReadDelays[Prefs.autoReadType];
	}

	public BookRemark GetBookRemark(long id) {
		return iTextLayout.findRemark(id);
	}

	/**
	 * Last line on the page, capped at the last line of the text. Returns null when there are no
	 * lines or before the first draw.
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

	/**
	 * Up to six lines from the page start, stopping at the last visible line, with a newline after
	 * each paragraph end.
	 */
	public String GetCurrentBookmarkText() {
		StringBuilder text = new StringBuilder();
		int max = iCurrPageInfo.startLine + 5;
		if (max > iVisibleEndLineIndex - 1)
			max = iVisibleEndLineIndex - 1;
		for (int i = iCurrPageInfo.startLine; i <= max; i++) {
			TextLine line = (TextLine) iTextLayout.lines.get(i);
			text.append(line.text);
			if (line.paraEnd) {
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
				&& !((TextLine) iTextLayout.lines.get(index)).isTitle())
			index--;
		int count = iTextLayout.lines.size();
		if (index < count) {
			for (int i = index + 1; i < count; i++) {
				TextLine line = (TextLine) iTextLayout.lines.get(i);
				if (!TextLayout.isSkippableChar(line.type)) {
					break;
				}
				name += line.text;
			}
		}

		Map item = new HashMap();
		item.put("name", name);
		return item;
	}

	/**
	 * Same lookup, but returns null when there is no title line above the page.
	 */
	public Map GetCurrentContentForTxt() {
		String name = "";
		int index = iCurrPageInfo.startLine - 1;
		while (index >= 0
				&& !((TextLine) iTextLayout.lines.get(index)).isTitle())
			index--;
		if (index >= 0) {
			int count = iTextLayout.lines.size();
			for (int i = index + 1; i < count; i++) {
				TextLine line = (TextLine) iTextLayout.lines.get(i);
				if (!TextLayout.isSkippableChar(line.type)) {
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
			// Rule lines (type ') and image lines (type \n, 10) carry no page text and are skipped.
			if (line.type == '\'' || line.type == '\n')
				continue;
			text.append(line.text);
			if (line.paraEnd) {
				text.append('\n');
			}
		}
		return text.toString();
	}

	/**
	 * Page text under an intro heading, also skipping lines of skippable type.
	 */
	public String GetCurrentPageTextForIntro() {
		StringBuilder text = new StringBuilder();
		text.append("简介：\n");
		for (int i = iCurrPageInfo.startLine; i < iVisibleEndLineIndex; i++) {
			TextLine line = (TextLine) iTextLayout.lines.get(i);
			if (line.type == '\'' || line.type == '\n'
					|| TextLayout.isSkippableChar(line.type))
				continue;
			text.append(line.text);
			if (line.paraEnd) {
				text.append('\n');
			}
		}
		return text.toString();
	}

	/**
	 * Builds the key that CompareLayoutParam checks. Both methods must pack the same fields at the
	 * same shifts.
	 */
	public long GetLayoutParam() {
		long myLayoutParam = 0;
		myLayoutParam += iMarginTop + iMarginBottom;
		myLayoutParam += (long) iMarginHorizontal << 8;
		myLayoutParam += (long) iLineSpace << 16;
		myLayoutParam += (long) iParaSpace << 24;
		myLayoutParam += (Prefs.fontHeight + 50L) << 32;
		myLayoutParam += (long) iTextLayout.layoutVersion << 40;
		myLayoutParam += (long) getResources().getConfiguration().orientation << 48;
		return myLayoutParam;
	}

	/**
	 * Returns the page's lines one per call. count[0] is the caller's cursor, advanced after each
	 * line, and null comes back after the last visible line.
	 */
	public String GetNextLineText(int count[]) {
		int index = iCurrPageInfo.startLine + count[0];
		if (index >= iVisibleEndLineIndex)
			return null;
		TextLine line = (TextLine) iTextLayout.lines.get(index);
		count[0]++;
		return line.text;
	}

	// 高16位为距页尾的行数，低16位为该行内的偏移
	public int GetOffsetLineCountFromEnd(int beginPos) {
		for (int i = iCurrPageInfo.startLine, count = 0; i < iVisibleEndLineIndex; i++) {
			TextLine line = (TextLine) iTextLayout.lines.get(i);
			if (line.type == '\'' || line.type == '\n')
				continue;
			// Only text lines are counted. Example: two 20-character lines and beginPos 25: the
			// second line holds the position, at offset 20 - (40 - 25) = 5.
			count += line.charCount;
			if (beginPos < count) {
				return (iVisibleEndLineIndex - i) << 16
						| (line.charCount - (count - beginPos));
			}
		}
		return 0;
	}

	/**
	 * Text position of the page's first line.
	 */
	public int GetPageBeginPos() {
		return ((TextLine) iTextLayout.lines.get(iCurrPageInfo.startLine)).startPos;
	}

	/**
	 * Screen area of the first run of visible lines that carry the remark. For one line it is the
	 * box around the remarked characters. For several lines it spans the full text width from the
	 * first line's top to the last line's bottom, and XY receives the remark centres on the first
	 * and last lines.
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
						+ (int) begin.charX[begin.remarkStart];
				region.right = iMarginHorizontal
						+ (int) begin.charX[begin.remarkEnd + 1];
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
						+ (int) (begin.charX[begin.remarkStart] + begin.charX[begin.remarkEnd + 1]) / 2;
				XY[1] = iMarginHorizontal
						+ (int) (end.charX[end.remarkStart] + end.charX[end.remarkEnd + 1]) / 2;
			}
		}
		return region;
	}

	public RectF GetSelectRegion() {
		return iSelectRegion;
	}

	/**
	 * Absolute text position of the selection start: the line's start position plus the character
	 * index. Returns -1 without a selection.
	 */
	public int GetSelectTextBeginPos() {
		if (iSelectStartLine >= 0 && iSelectStart >= 0) {
			return ((TextLine) iTextLayout.lines.get(iSelectStartLine)).startPos
					+ iSelectStart;
		}
		return -1;
	}

	public int GetSelectTextEndPos() {
		if (iSelectEndLine >= 0 && iSelectEnd >= 0) {
			return ((TextLine) iTextLayout.lines.get(iSelectEndLine)).startPos
					+ iSelectEnd;
		}
		return -1;
	}

	/**
	 * Returns the selected text, swapping start and end first when the end lies before the start.
	 * Rule and image lines add nothing, paragraph ends add a newline, and a final newline is
	 * removed.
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

				if (line.type == '\n' || line.type == '\'') {
					continue;
				}

				int e;
				if (i == iSelectStartLine) {
					same = false;
					// A multi-line selection takes its start line through to the line's last
					// character.
					e = line.charCount - 1;
					if (iSelectStartLine == iSelectEndLine) {
						same = true;
						e = iSelectEnd;
					}
					text.append(line.text.substring(iSelectStart, e + 1));
					if (!same && line.paraEnd) {
						text.append('\n');
					}
				} else if (i > iSelectStartLine && i < iSelectEndLine) {
					text.append(line.text);
					if (line.paraEnd) {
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

	/**
	 * First line of the page, or null when the start line is outside the text.
	 */
	public TextLine GetTopLineInfo() {
		if (iCurrPageInfo.startLine >= 0
				&& iCurrPageInfo.startLine < iTextLayout.lines.size())
			return (TextLine) iTextLayout.lines.get(iCurrPageInfo.startLine);
		return null;
	}

	/**
	 * Highlights page characters from up to to, exclusive, counting through the visible text lines
	 * as GetCurrentPageText does, then redraws. Example: 10-character lines, from 12, to 15: both
	 * fall in the second line, so its characters 2 to 4 are marked.
	 */
	public void HighlightSpeakingText(int from, int to) {
		boolean started = false;
		for (int i = iCurrPageInfo.startLine, count = 0; i < iVisibleEndLineIndex; i++) {
			TextLine line = (TextLine) iTextLayout.lines.get(i);
			if (line.type == '\'' || line.type == '\n') {
				continue;
			}
			count += line.charCount;
			if (!started) {
				if (from < count) {
					iSelectStartLine = i - iCurrPageInfo.startLine;
					iSelectStart = line.charCount - (count - from);
					started = true;
				}
			}
			if (to <= count) {
				iSelectEndLine = i - iCurrPageInfo.startLine;
				iSelectEnd = line.charCount - (count - (to - 1));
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
			int end = line.startPos + line.charCount;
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
					iSelectStart = textOffset - line.startPos;

					if (iSelectStart + length <= line.charCount) {
						iSelectEndLine = iSelectStartLine;
						iSelectEnd = iSelectStart + length - 1;
						break;
					} else {
						sum += line.charCount - iSelectStart;
					}
				} else if (textOffset + length <= line.startPos + line.charCount) {
					iSelectEndLine = pos;
					iSelectEnd = length - sum - 1;
					break;
				} else {
					sum += line.charCount;
				}
			}
		}

		iSelectStartLine -= iCurrPageInfo.startLine;
		iSelectEndLine -= iCurrPageInfo.startLine;

		DrawAndInvalidateNoAnim();
	}
	/**
	 * Loads the day and night remark colours and tip icons once, then points the active set at the
	 * one for the current mode.
	 */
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
			iRemarkTipDrawableDay = getContext().getResources().getDrawable(R.drawable.remark_tip);
			iRemarkTipDrawableNight = getContext().getResources().getDrawable(R.drawable.remark_tip);
		}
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
	
	/**
	 * Sets the text position to restore on the next size change.
	 */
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
	
	public boolean IsClickInBookCover(int x, int y)
	{
		return iBookCoverRect.contains(x, y);
	}
	
	/**
	 * Moves the dragged selection cursor to the touch point, scrolling when it nears the top or bottom.
	 * @return the scroll result, 0 if the view did not scroll
	 */
	public int MoveMarkPoint(MotionEvent cur)
	{
		int ret = 0;
		iSelectHandler.removeMessages(1);
		if ((iTextLayout.lines.size() > 0) && (iSelectMoveUp || iSelectMoveDown))
		{
			TextLine tl;
			float x = cur.getX();
			float y = cur.getY();
			// Kept as the view's own copy, so iSelectHandler can replay the position later.
			if (iLastEvent == null) {
				iLastEvent = MotionEvent.obtain(cur);
			}
			else {
				iLastEvent.setLocation(x, y);
			}
			int topLimit = iSelectTopScrollDis;
			int bottomLimit = iHeight - iSelectBottomScrollDis;
			boolean scroll_enabled = false;
			// Only one end is moving: the point is moved from the finger to the cursor's tip, one
			// cursor height toward the text, and the scroll limit moves with it.
			if (iSelectMoveUp && !iSelectMoveDown) {
				y += iSelectUpCursor.getIntrinsicHeight();
				topLimit += iSelectUpCursor.getIntrinsicHeight();
				scroll_enabled = true;
			}
			else if (!iSelectMoveUp && iSelectMoveDown) {
				y -= iSelectDownCursor.getIntrinsicHeight();
				bottomLimit -= iSelectDownCursor.getIntrinsicHeight();
				scroll_enabled = true;
			}
			if (scroll_enabled) {
				if (y < topLimit) {
					// Dragging the down cursor into the top zone scrolls back only while the up
					// cursor's bottom is in the upper half. Dragging the up cursor into the bottom
					// zone scrolls forward only when the down cursor's top is at or above 0, or in
					// the lower half.
					if (!iSelectMoveDown || iSelectUpCursor.getBounds().bottom <= iHeight/2)
						ret = DoScrollForMark(y - topLimit, iSelectTopScrollDis);
				}
				else if (y > bottomLimit) {
					if (!iSelectMoveUp || iSelectDownCursor.getBounds().top <= 0 || iSelectDownCursor.getBounds().top >= iHeight/2)
						ret = DoScrollForMark(y - bottomLimit, iSelectBottomScrollDis);
				}
				// A scroll schedules another replay at once, so scrolling continues while the
				// finger rests.
				if (ret != 0)
					iSelectHandler.sendEmptyMessage(1);
			}
			int yStart = iTitleBarHeight + iSysStatusBarHeight + iMarginTop;
			int yEnd = iHeight - iMarginBottom - iPercentBarHeight;
			int start = -1;
			// Above the text the page's first line is used; below it, the last visible line.
			// Neither counts when it is an image or a rule or has no visible characters.
			if (y < yStart) {
				start = iCurrPageInfo.startLine;
				tl = (TextLine)iTextLayout.lines.get(start);
				if (tl.type == 10 || tl.type == 39 || (tl.charCount - tl.leadingCount - tl.trailingCount) <= 0)
					start = -1;
			}
			else if (y >= yEnd) {
				start = iVisibleEndLineIndex - 1;
				tl = (TextLine)iTextLayout.lines.get(start);
				if (tl.type == 10 || tl.type == 39 || (tl.charCount - tl.leadingCount - tl.trailingCount) <= 0)
					start = -1;
			}
			else {
				float rowTop = yStart;
				for (int i = iCurrPageInfo.startLine; i < iVisibleEndLineIndex; ++i) {
					tl = (TextLine)iTextLayout.lines.get(i);
					//line bottom plus half of the spacing below it
					float rowBottom = tl.top + tl.height + ((tl.paraEnd ? iParaSpace : iLineSpace) + (tl.isPageTail() ? iPageSpace : 0)) / 2;
					// Rows split at the midpoints of the spacing between them. With top 100,
					// height 30 and line space 10, rowBottom is 135: y 134 hits this row and y 135 the
					// next. The spacing sum is halved in integer math, so a sum of 7 adds 3.
					if ((y >= rowTop) && (y < rowBottom)) {
						if (tl.type != 10 && tl.type != 39 && (tl.charCount - tl.leadingCount - tl.trailingCount) > 0)
							start = i;
						break;
					}
					rowTop = rowBottom;
				}
			}
			// The cursors may not pass each other. The up cursor stops at the end line and the
			// down cursor at the start line, and the character is clamped the same way further
			// down.
			if (start != -1) {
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
				for (int i=tl.leadingCount+1,j=tl.charCount-tl.trailingCount; i<j; ++i) {
					// Boundaries are shifted left by half the font height, and the character
					// before the first boundary past x is picked.
					if (tl.charX[i] + iMarginHorizontal - Prefs.fontHeight/2 > x) {
						curcharpos = i - 1;
						break;
					}
				}
				if (curcharpos == -1)
					curcharpos = tl.charCount - 1 - tl.trailingCount;
				// Both ends are live (a new selection): the first move outside the current range
				// picks which end follows and freezes the other.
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
	
	/**
	 * Recreates both page bitmaps at the full surface size in RGB_565 and rebinds the canvases. It
	 * then remembers the top line's text position so the page can be found again after a relayout.
	 */
	public void OnConfigurationChanged()
	{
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
		TextLine tl = GetTopLineInfo();
		if (tl != null)
			iTopCharPos = tl.startPos;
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
	

	/**
	 * True once the visible end reaches the line count, that is, once the text's last line is on
	 * the page.
	 */
	public boolean IsEndOfBook()
	{
		return (iVisibleEndLineIndex >= iTextLayout.lines.size());
	}
	
	/**
	 * Turns forward so the new page starts line lines before the visible end, repeating those
	 * lines. Past the end it notifies the reader instead. When the last line is cut at the bottom,
	 * that line starts the new page so it is shown whole. Stored page starts are dropped.
	 */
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
			// In scroll mode without whole-page drawing and with no overlap, a last line cut at
			// the bottom starts the next page.
			if (line <= 0 && force == 0 && Prefs.readMode == 1 && !iScrollPage) {
				if (tl.type == 10 && tl.top + tl.height - (iHeight - iMarginBottom - iPercentBarHeight) > tl.height * KIMGFACTOR) {
					newEndLine--;
				}
				else if (tl.top + tl.height > iHeight - iMarginBottom - iPercentBarHeight) {
					newEndLine--;
				}
			}
			iCurrPageInfo.set(newEndLine, -1);
			iPrePageStack.clear();
			iScrollDYOffset=0;
			iStartPos=0;
			iScrollPage = true;
			iOldActivePageIndex = iActivePageIndex;
			iActivePageIndex = (++iActivePageIndex)%KPageCanvasCount;
			iPageDown = true;
			if (anim)
				DrawAndInvalidate();
			else
			    DrawAndInvalidateNoAnim();
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Turns one page forward. From the cover it only toggles to the text page drawn behind it.
	 * Otherwise the next page starts at the visible end, adjusted for a cut last line and
	 * Prefs.reserveLine, and the page left is stacked for PageUp. Returns false at the end of the
	 * text, after notifying the reader.
	 */
	public boolean PageDown(boolean draw)
	{
		boolean ret = true;
		if (iBookBegin)
		{
			iPageEof = false;
			iPageBegin = false;
			iBookBegin = false;
			iOldActivePageIndex = iActivePageIndex;
			iActivePageIndex = (++iActivePageIndex)%KPageCanvasCount;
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
				// The last line is cut at the bottom, so the next page starts on it.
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
					// Prefs.reserveLine repeats the last visible line at the top of the next page.
					// In paged layout an image line, or a paragraph end under chapterNewBegin, is
					// not repeated; in scroll mode an image cut by less than a third is not
					// repeated.
					if (Prefs.reserveLine) {
						endLine--;
						if (Prefs.readMode != 1) {
							if (tl.type == 10) 
							{
								endLine++;
							}
							else if (Prefs.chapterNewBegin && tl.paraEnd)
							{
								endLine++;
							}
						}
						else {
							if (tl.type == 10 && tl.top + tl.height - (iHeight - iMarginBottom - iPercentBarHeight) < tl.height * KIMGFACTOR) {
								endLine++;
							}
						}
					}
					else if (Prefs.readMode == 1 && !iScrollPage) {
						if (tl.type == 10 && tl.top + tl.height - (iHeight - iMarginBottom - iPercentBarHeight) > tl.height * KIMGFACTOR) {
							endLine--;
						}
						else if (tl.top + tl.height > iHeight - iMarginBottom - iPercentBarHeight) {
							endLine--;
						}
					}
				}
				if (Prefs.readMode != 1 || iScrollPage)
					iPrePageStack.push(iCurrPageInfo.copy());
				iCurrPageInfo.set(endLine, -1);
				iScrollDYOffset=0;
				iStartPos=0;
				iScrollPage = true;
				iOldActivePageIndex = iActivePageIndex;
				iActivePageIndex = (++iActivePageIndex)%KPageCanvasCount;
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
				iBookBegin = IsBookBegin();
				if (iBookBegin) {
				    iOldActivePageIndex = iActivePageIndex;
					iActivePageIndex = (++iActivePageIndex)%KPageCanvasCount;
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
				// Copy of the page being left, kept for RestoreOldPageAnim.
				iNextPageInfo.copyFrom(iCurrPageInfo);
				if (force) {
					iCurrPageInfo.set(0, -1);
				}
				else if (!iPrePageStack.isEmpty()) {
					iCurrPageInfo = (PageInfo)iPrePageStack.pop();
				}
				else {
					// lineBeg becomes the previous page's last line. It is the line above the
					// start, or the start itself when reserveLine repeats it. In scroll mode a
					// partly hidden first line, or an image hidden by more than a third, stays at
					// the bottom of the previous page.
					int lineBeg = iCurrPageInfo.startLine;
					if (Prefs.reserveLine) {
						if (Prefs.readMode != 1) {
							if (tl.type == 10)
								lineBeg--;
							else {
								TextLine tl2 = (TextLine)iTextLayout.lines.get(lineBeg - 1);
								if (Prefs.chapterNewBegin && tl2.paraEnd)
									lineBeg--;
							}
						}
						else {
							if (tl.type == 10 && iMarginTop + iTitleBarHeight + iSysStatusBarHeight - tl.top < tl.height * KIMGFACTOR) {
								lineBeg--;
							}
						}
					}
					else {
						lineBeg--;
						if (Prefs.readMode == 1 && !iScrollPage) {
							if (tl.type == 10 && iMarginTop + iTitleBarHeight + iSysStatusBarHeight - tl.top > tl.height * KIMGFACTOR) {
								lineBeg++;
							}
							else if (tl.top < iMarginTop + iTitleBarHeight + iSysStatusBarHeight) {
								lineBeg++;
							}
						}
					}
					int[] preEndLine = {lineBeg};
					// The end line goes in as the flag value. GetPrePageLineIndex sets it to -1
					// when that page is not full, so the next draw measures forward from the
					// start.
					int preStartLine = GetPrePageLineIndex(lineBeg, true, preEndLine);
					if (preStartLine < 0) {
						lineBeg = 0;
						preEndLine[0] = -1;
					}
					else
					    lineBeg = preStartLine;
					iCurrPageInfo.set(lineBeg, preEndLine[0]);
				}
				iScrollDYOffset=0;
				iStartPos=0;
				iScrollPage = true;
				iOldActivePageIndex = iActivePageIndex;
				iActivePageIndex = (++iActivePageIndex)%KPageCanvasCount;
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
	
	/**
	 * With draw false the cover is shown, with true the text page; both go to the active canvas
	 * without animation.
	 */
	public void PastToBookBegin(boolean draw)
	{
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
	
	/**
	 * True when any of author, category, status, word count or intro is empty.
	 */
	public boolean IsSimpleBookInfo(BookMeta.MBookSimpleInfo mbi)
	{
		return StringUtils.isEmpty(mbi.author) || StringUtils.isEmpty(mbi.category) || StringUtils.isEmpty(mbi.status) || StringUtils.isEmpty(mbi.wordCount) || StringUtils.isEmpty(mbi.intro);
	}
	
	/**
	 * Set the next page content beforehand
	 * 
	 * @return	true, if flipping is scheduled
	 * 			false, if it is not scheduled due to page EOF or others
	 */
	public boolean PrepareNextPage(boolean pageDown) {
		boolean iBookEndPage = false;
		// From the cover, the text page already sits in the other canvas, so only the index moves.
		if (iBookBegin) {
			iPageEof = false;
			iPageBegin = false;
			iBookBegin = false;
			iOldActivePageIndex = iActivePageIndex;
			iActivePageIndex = (++iActivePageIndex) % KPageCanvasCount;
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
			if (iStartLine <= 0) {
				iPageEof = true;
			} else if (iStartLine >= iTextLayout.lines.size()) {
				startLine = (TextLine) iTextLayout.lines.get(iStartLine - 1);
				if ((startLine.top + startLine.height) > iHeight - iMarginBottom - iPercentBarHeight) {
					iStartLine--;
					iPageIsBreak = 1;
				} else
					iPageEof = true;
			}
			// At the end, outside auto-read, the load-more page is drawn into the other canvas and
			// the turn is refused.
			if (iPageEof)
			{
				if(!iAutoReading){
					iOldActivePageIndex = iActivePageIndex;
					iActivePageIndex = (++iActivePageIndex) % KPageCanvasCount;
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
					// pageDown true: paged layout starts the next page right after the last
					// visible line, while scroll mode first backs up over a cut last line.
					if (pageDown) {
						if(Prefs.readMode==1)
						{
							// An image line (type 10) is carried to the next page
							// when it sticks out below the text bottom by more than a third of its
							// height. With height 30 and 12 px past the bottom, 12 > 9.9, so the
							// page starts one line earlier.
							if(startLine.type==10 && (startLine.top + startLine.height-(iHeight - iMarginBottom - iPercentBarHeight))>startLine.height * KIMGFACTOR)
							{
								iStartLine--;
							}
							else
							{
								 if (startLine.top + startLine.height > iHeight - iMarginBottom - iPercentBarHeight) {
										iStartLine--;
									}
							}
						}
				   }
				   else {
					   // With Prefs.reserveLine the last visible line is repeated on the next page.
					   // When Prefs.readMode is not 1, an image line (or a paragraph end
					   // under Prefs.chapterNewBegin) is not repeated.
					   if(Prefs.reserveLine)
					   {
						   iStartLine--;
						   if(Prefs.readMode!=1)
							{
							     if(startLine.type==10)
									iStartLine++;
					    	     else if(Prefs.chapterNewBegin &&  startLine.paraEnd)
						    	{
					    		     iStartLine++;
						    	}	
						}
						else
						{
							if(startLine.type==10 && (startLine.top + startLine.height-(iHeight - iMarginBottom - iPercentBarHeight))<startLine.height * KIMGFACTOR)
							{
								iStartLine++;
							}
					    }
					}
					else				
				    {
					    if(Prefs.readMode==1)
						{
							if(startLine.type==10 && (startLine.top + startLine.height-(iHeight - iMarginBottom - iPercentBarHeight))>startLine.height * KIMGFACTOR)
							{
								iStartLine--;
							}
							else
							{
								 if (startLine.top + startLine.height > iHeight - iMarginBottom - iPercentBarHeight) {
										iStartLine--;
									}
							}
						}						
					}					
				}

				}
			     // The page being left is stacked only when Prefs.readMode is not 1. Otherwise
			     // backward paging has to recompute it through GetPrePageLineIndex.
			     if(Prefs.readMode!=1)
				    iPrePageStack.push(iCurrPageInfo.copy());
				// The new page is given only its start; its end is measured when it is drawn.
				iCurrPageInfo.set(iStartLine, -1);

				iScrollDYOffset = 0.0f;
				iStartPos = 0.0f;
				// The old index is saved before the toggle, so the flip still knows the page it
				// leaves. (x + 1) % KPageCanvasCount keeps the index at 0 or 1.
				iOldActivePageIndex = iActivePageIndex;
				iActivePageIndex = (++iActivePageIndex) % KPageCanvasCount;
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
				// The first line is partly hidden, so the previous page is the top of the text.
				if (startLine.top < iMarginTop + iTitleBarHeight + iSysStatusBarHeight)
					iPageIsBreak = 1;
				else
					iPageBegin = true;
			}

			// --- Prepare prev page's content and page break
			if (iPageBegin) {
				// At the first line, the cover or the load-more page goes into the other canvas.
				iOldActivePageIndex = iActivePageIndex;
				iActivePageIndex = (++iActivePageIndex) % KPageCanvasCount;
				iPageDown = false;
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
				// Copy of the page being left, for RestoreOldPageAnim.
				iNextPageInfo.copyFrom(iCurrPageInfo);
				if (iPageIsBreak == 0) {
					if (!iPrePageStack.isEmpty()) {
						iCurrPageInfo = (PageInfo) iPrePageStack.pop();
					} else {
						// Finds the previous page's last line by the same rules as in PageUp.
						int startLineIndex = iCurrPageInfo.startLine;
						if(Prefs.reserveLine)
						{
							if(Prefs.readMode!=1) 
				            {
						        if(startLine.type==10)
									  startLineIndex--;
						        else
						    	{
							       TextLine  lastLine = (TextLine) iTextLayout.lines.get(startLineIndex - 1);
							       if(Prefs.chapterNewBegin && lastLine.paraEnd) startLineIndex--;
						    	}	
						}
						else
						{
							if(startLine.type==10 && (iMarginTop + iTitleBarHeight + iSysStatusBarHeight - startLine.top)<startLine.height * KIMGFACTOR)
							{
								startLineIndex--;
							}
					    }
					}
						else
						{
							startLineIndex--;
							if(Prefs.readMode==1)
							{
								if(startLine.type==10 && (iMarginTop + iTitleBarHeight + iSysStatusBarHeight - startLine.top)>startLine.height * KIMGFACTOR)
								{
									startLineIndex++;
								}
								else if (startLine.top < iMarginTop + iTitleBarHeight + iSysStatusBarHeight)
									startLineIndex++;
							}
						}
						// The one-element array holds the previous page's end line; GetPrePageLineIndex
						// sets it to -1 when that page is not full.
						int[] preEndLine = { startLineIndex };
						int preStartLine = GetPrePageLineIndex(startLineIndex, true, preEndLine);
						if (preStartLine < 0) {
							preEndLine[0] = -1;
							preStartLine = 0;
						}
						iCurrPageInfo.set(preStartLine, preEndLine[0]);
					}
				} else {
					iCurrPageInfo.set(0, -1);
				}
				iOldActivePageIndex = iActivePageIndex;
				iActivePageIndex = (++iActivePageIndex) % KPageCanvasCount;
				iPageDown = false;
				DoDrawInBackground();
			}
		}
		return scheduled;
	}


	/**
	 * Lets the layout recompute which lines get interval bands from the page start when underline
	 * type 5 is active, carrying on the band state of the page's first line.
	 */
	public void ProcessIntervalColor() {
		iTextLayout.applyIntervalColor(iUnderLineType == 5, iCurrPageInfo.startLine,iLineIsIntervalBgColor);
	}

	/**
	 * Frees the layout's resources and the page bitmaps, and drops the background image.
	 */
	public void Recycle() {
		iTextLayout.recycle();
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
			if (startPos < line.startPos + line.charCount) {
				// a remark jump lands two lines above the remark's line
				if(iRemarkJumpId==line.remarkId && iRemarkJumpAdjust)
				{
					if(index>=2)
					    index-=2;
					else
					    index=0;
				}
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
	
	/**
	 * Same as above, but finds the first line whose chapter tags include one ending with rstLine.
	 */
	public void RelayoutAndFocusDraw(String rstLine) {
		UpdateHorizontalMargin();
		iTextLayout.relayout();
		CalcIndexAndOffsetOfLastPage();
		int index = 0;
		boolean found = false;
		for (Iterator iter = iTextLayout.lines.iterator(); iter.hasNext(); ) {
			TextLine line = (TextLine) iter.next();
			if (line.hasChapters()) {
				Iterator iterator = line.chapter.getTags().iterator();
				int matched = 0;
				while (iterator.hasNext()) {
					String str = (String) iterator.next();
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

	/**
	 * Lays the text out again and moves to the line holding startPos without drawing; the caller
	 * draws later.
	 */
	public void RelayoutAndReLocate(int startPos) {
		UpdateHorizontalMargin();
		iTextLayout.relayout();
		CalcIndexAndOffsetOfLastPage();
		int index = 0;
		for (Iterator iter = iTextLayout.lines.iterator(); iter.hasNext(); ) {
			TextLine line = (TextLine) iter.next();
			if (startPos < line.startPos + line.charCount) {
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

	/**
	 * Like RelayoutAndReLocate, but it also shifts iVisibleEndLineIndex by the same number of
	 * lines as the start, so the page keeps its line count until it is redrawn.
	 */
	public void RelayoutAndReLocateForRead(int startPos) {
		UpdateHorizontalMargin();
		iTextLayout.relayout();
		CalcIndexAndOffsetOfLastPage();
		int index = 0;
		boolean found = false;
		for (Iterator iter = iTextLayout.lines.iterator(); iter.hasNext(); ) {
			TextLine line = (TextLine) iter.next();
			if (startPos < line.startPos + line.charCount) {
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
			if (startPos < line.startPos + line.charCount) {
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
				iSelectStart = startPos - line.startPos;
				if(iSelectStart + length <= line.charCount){
					iSelectEnd = iSelectStart + length - 1;
					iSelectEndLine = iSelectStartLine;
					break;
				}else{
					selectLength = line.charCount - iSelectStart;
				}
			}else{
				if(startPos + length <= line.startPos + line.charCount){
					iSelectEnd = length - selectLength - 1;
					iSelectEndLine = selectCurrLineIndex - selectBeginIndex;
					break;					
				}else{
					selectLength = selectLength + line.charCount;
				}
			}
		}
		iPrePageStack.clear();
		// Returns true when the page start moved. When draw is set, the listener hears the
		// direction of the move.
		if(iCurrPageInfo.startLine!= index) scroll = true;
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
		iPageBreakLineIndex = Integer.MIN_VALUE;
		iChapterNameOrg = "";
		this.DrawAndInvalidateNoAnim();
		return scroll;
	}
	
    /**
     * Moves the page start to the line holding startPos, tells the listener the direction, resets
     * the chapter name and redraws.
     */
    public void ScrollToInnerPosition(int startPos)
	{
		int index = 0;
		boolean found = false;
		for (Iterator iter = iTextLayout.lines.iterator(); iter.hasNext(); ) {
			TextLine line = (TextLine) iter.next();
			if (startPos < line.startPos + line.charCount) {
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
	

	/**
	 * Empties both battery rectangles so the next bar draw recomputes their geometry.
	 */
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

	
	/**
	 * Puts back the page shown before a drag that did not finish. pageDown false undoes a forward
	 * preparation by popping the page it stacked. pageDown true undoes a backward one by stacking
	 * the prepared page and restoring the saved iNextPageInfo. The page is then drawn into the
	 * other canvas and shown.
	 */
	public void RestoreOldPageAnim(boolean pageDown) {
		iScrollListener.OnRestoreOldPage();
		if (!pageDown) {
			if (!iPrePageStack.isEmpty()) {
				iCurrPageInfo = (PageInfo) iPrePageStack.pop();
			}
			this.iPageDown = false;
		} else {
			iPrePageStack.push(iCurrPageInfo.copy());
			iCurrPageInfo.copyFrom(iNextPageInfo);
			this.iPageDown = true;
		}
		iOldActivePageIndex = iActivePageIndex;
		iActivePageIndex = (++iActivePageIndex) % KPageCanvasCount;
		DoDrawInBackground();
		FlipNoAnim();
	}
	
	/**
	 * Leaves the load-more state and redraws the current page. With animated set, the reader is
	 * told that a boundary was reached in the current direction.
	 */
	public void RestoreOldPageAnimForLoadmore(boolean animated) {
		iPageEof = false;
		iPageBegin = false;
		DoDrawInBackground();
		FlipNoAnim();
		if(animated)
		    iTextReader.BookBeginOrEndNotify(iPageDown, true);
	}
	
	/**
	 * Draws the cover (when bCover is set) or the first text page into the other canvas and shows
	 * it.
	 */
	public void RestoreToBookBegin(boolean bCover) {
		iOldActivePageIndex = iActivePageIndex;
		iActivePageIndex = (++iActivePageIndex) % KPageCanvasCount;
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

	/**
	 * Switches to a plain colour background and derives the interval band colour: each channel 50
	 * darker, floored at 0, at alpha 64. Example: (240, 230, 40) gives (190, 180, 0). All edge
	 * strips are flagged for rebuilding.
	 */
	public void SetBackgroundColor(int iBgColor) {
		if (iBgBitmap != null) {
			iBgBitmap = null;
			System.gc();
		}
		this.iBgColor = iBgColor;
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
		this.iIntervalBgColor = Color.argb(64, red, green, blue);
		iPageEdgeRefreshFlag[0] = true;
		iPageEdgeRefreshFlag[1] = true;
		iPageEdgeRefreshFlag[2] = true;
	}

	/**
	 * Uses bitmap as the background; the band colour is derived the same way, from the bitmap's
	 * centre pixel.
	 */
	public void SetBackgroundImage(Bitmap bitmap) {
		iBgBitmap = bitmap;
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

	/**
	 * With relay, the line count, last-page position and current page end are recomputed and the
	 * stored starts are dropped, as in the other geometry setters.
	 */
	public void SetBottomMargin(int marginBottom,boolean relay) {
		iMarginBottom = marginBottom;
		if (relay) {
			UpdatePageLineCount();
			CalcIndexAndOffsetOfLastPage();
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
			iTextLayout.textPaint.setShadowLayer(Prefs.fontShadowRadius, Prefs.fontShadowXOffset, Prefs.fontShadowYOffset, color);
			iTextLayout.extraPaint.setShadowLayer(Prefs.fontShadowRadius, Prefs.fontShadowXOffset, Prefs.fontShadowYOffset, color);
		} else {
			iTextLayout.textPaint.setShadowLayer(0, 2, 2, color);
			iTextLayout.extraPaint.setShadowLayer(0, 2, 2, color);
		}
	}

	/**
	 * The paragraph space keeps its ratio: space 20 at rate 1.5 gives 30.
	 */
	public void SetLineSpace(int lineSpace) {
		iLineSpace = lineSpace;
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

	public long SetParaInfos(Object aCurList,int aStartIndex,String aBookName)
	{
		return iTextLayout.setParaInfos(aCurList,aStartIndex,aBookName);
	}
	/**
	 * The paragraph space is truncated to whole pixels: rate 1.25 at line space 10 gives 12.
	 */
	public void SetParaSpace(float aRate, boolean aAdjust)
	{
		iParaSpaceRate = aRate;
		iParaSpace = (int) (iLineSpace*aRate);
		if(aAdjust) {
			CalcIndexAndOffsetOfLastPage();
			iCurrPageInfo.set(iCurrPageInfo.startLine, -1);//不是页首（未知起始）
			iPrePageStack.clear();
		}
	}
	/**
	 * Rounds half-up to two decimals, so 7.5 gives 7.50%. BigDecimal rejects NaN and infinity, and
	 * in that case the old text stays.
	 */
	public void SetPercent(double aPos)
	{
		iPercent = aPos;
		try{
			BigDecimal bd;
			bd = (new BigDecimal(iPercent).setScale(2, BigDecimal.ROUND_HALF_UP));
			iPercentSb.setLength(0);
			iPercentSb.append(bd.toString());
			iPercentSb.append('%');
		}catch (Exception e) {
		}
	}
	
	/**
	 * Derives all bar sizes from one text size. Example: size 20 gives bars 32 px high, a battery
	 * 16 px high and 32 px wide, and a 14 px battery font. The full heights are stored in the old
	 * fields before hidden bars are set to 0, and the battery geometry is reset.
	 */
	public void SetReadInfoTextSize(int size,boolean relayout)
	{
		iPercentFontSize = size;
		iBatteryFontSize = size-6;
		iBatteryRectHeight = size-4;
		iPercentBarHeight = (int)(size*1.6f);
		iTitleBarHeight = (int)(size*1.6f);
		iTopBatteryRect.setEmpty();
		iBottomBatteryRect.setEmpty();
		iOldPercentBarHeight = iPercentBarHeight;
		iOldTitleBarHeight = iTitleBarHeight;
		if (!Prefs.topReadInfo)
		{
			iTitleBarHeight = 0;
		}
		if (!Prefs.bottomReadInfo)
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
			iCurrPageInfo.set(iCurrPageInfo.startLine, -1);//不是页首（未知起始）
			iPrePageStack.clear();
		}
	}
	
	public void SetRemarkJumpInfo(long remarkId,boolean adjust)
	{
		iRemarkJumpId = remarkId;
		iRemarkJumpAdjust = adjust;
	}
	
	public void SetRemoveErrBreak(boolean aNewVal)
	{
		iTextLayout.setRemoveErrBreak(aNewVal);
	}
	/**
	 * Sets the horizontal text scale on both paints; aAdjust makes the layout run again.
	 */
	public void SetScaleX(float aScaleX,boolean aAdjust)
	{
		iTextLayout.textPaint.setTextScaleX(aScaleX);
		iTextLayout.extraPaint.setTextScaleX(aScaleX);
		if(aAdjust)
		{
			iTextLayout.relayout();
		}
	}
	/**
	 * Makes the current scroll end at y 0.
	 */
	public void SetScrollerZero()
	{
		iScroller.setFinalY(0);
	}
	
	/**
	 * Derives the other colours from the text colour: the countdown with red shifted by 100, the
	 * bar text at alpha 176, and links at alpha 176 with blue shifted by 100, each shift wrapping
	 * at 256. Example: black text gives a countdown red of 100 and a link blue of 100.
	 */
	public void SetTextColor(int aTextColor,int aTitleColor)
	{
		iTextColor = aTextColor;
		iTitleTextColor = aTitleColor;
		int r = Color.red(aTextColor);
		int g = Color.green(aTextColor);
		int b = Color.blue(aTextColor);
		iAutoCountTextColor = Color.argb(255, (r+100)%256, g, b);
		iPercentTextColor = Color.argb(176, r, g, b);
		iHyperLinkColor = Color.argb(176, r, g, (b+100)%256);
	}

	public void SetTextItalic(boolean aItalic)
	{
		if(aItalic)
		{
			iTextLayout.textPaint.setTextSkewX(-0.25f);
			iTextLayout.extraPaint.setTextSkewX(-0.25f);
		}
		else
		{
			iTextLayout.textPaint.setTextSkewX(0);
			iTextLayout.extraPaint.setTextSkewX(0);
		}
	}
	
	/**
	 * Changes the layout font, then the bottom space, line count and iPageSpace, which all depend
	 * on it.
	 */
	public void SetTextSize(int aNewSize){
		iTextLayout.setTextSize(aNewSize);
		iPageBottomSpace = iUnderLineType == 0 || iUnderLineType == 5?iTextLayout.getPaint((byte)0).descent():iTextLayout.getPaint((byte)0).descent() + 4;
		UpdatePageLineCount();
		
		iPageSpace = iTextLayout.lineHeight + iLineSpace;
	}
	
	public void SetTopMargin(int aMargin,boolean aAdjust){
		iMarginTop = aMargin;
		
		if(!aAdjust)
			return;
		UpdatePageLineCount();
		
		CalcIndexAndOffsetOfLastPage();//计算最后一页的文本索引
		
		iCurrPageInfo.set(iCurrPageInfo.startLine, -1);//不是页首（未知起始）
		iPrePageStack.clear();
	}
	
	/**
	 * Loads a font file into the layout, or the default typeface for a null or empty path. Returns
	 * false when loading fails, leaving the font unchanged; aAdjust makes the layout run again.
	 */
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
			iTextLayout.setTypeface(null);
			if(aAdjust)
			{
				iTextLayout.relayout();
			}
		}
		return true;
	}
	
	/**
	 * The last-page position is recomputed for the new type.
	 */
	public void SetUnderlineType(int aUnderlineType)
	{
		iUnderLineType = aUnderlineType;
		CalcIndexAndOffsetOfLastPage();
	}
	
	/**
	 * Changes the delay of the current auto-read mode and returns false at a limit. Mode 2 moves
	 * its seconds by 1 between 3 and 60, upward with aSpeedUp. The other modes move the delay by 2
	 * between 0 and 120, downward with aSpeedUp, and recompute the step. Changes are written to
	 * Prefs.autoReadDelays.
	 */
	public boolean SpeedAutoRead(boolean aSpeedUp)
	{
		boolean rtn = true;
		if(aSpeedUp)
		{//加速
			if(Prefs.autoReadType == 2)
			{
				if(Prefs.autoReadDelays[Prefs.autoReadType] < 60)//Max:60
					Prefs.autoReadDelays[Prefs.autoReadType]++;
				else
					rtn = false;
			}
			else
			{
				if(Prefs.autoReadDelays[Prefs.autoReadType] > 0)
				{
					Prefs.autoReadDelays[Prefs.autoReadType] -= 2;
					if(Prefs.autoReadDelays[Prefs.autoReadType] < 0)//Min:0
						Prefs.autoReadDelays[Prefs.autoReadType] = 0;
					iAutoReadStep = (130 - Prefs.autoReadDelays[Prefs.autoReadType])/120.f * 2;
				}
				else
					rtn = false;
			}
		}
		else
		{//减速
			if(Prefs.autoReadType == 2)
			{
				if(Prefs.autoReadDelays[Prefs.autoReadType] > 3)
					Prefs.autoReadDelays[Prefs.autoReadType]--;
				else
					rtn = false;
			}
			else
			{
				if(Prefs.autoReadDelays[Prefs.autoReadType] < 120)//Max:120
				{
					Prefs.autoReadDelays[Prefs.autoReadType]+=2;
					if(Prefs.autoReadDelays[Prefs.autoReadType] > 120)
						Prefs.autoReadDelays[Prefs.autoReadType] = 120;
					iAutoReadStep = (130 - Prefs.autoReadDelays[Prefs.autoReadType])/120.f * 2;
				}
				else
					rtn = false;
			}
		}
		return rtn;
	}
	
	/**
	 * Moves auto-read by aOffset pixels. Mode 0 moves the reveal edge, clamped to the view height;
	 * mode 1 moves both the covered distance and the pending scroll backward.
	 */
	public void SpeedAutoreadByOffset(float aOffset)
	{
		if(Prefs.autoReadType == 0)//翻页模式
		{
			iAutoReadYOffset += aOffset;
			if(iAutoReadYOffset < 0)
				iAutoReadYOffset = 0;
			else if(iAutoReadYOffset > iHeight)
				iAutoReadYOffset = iHeight;
		}
		else if(Prefs.autoReadType == 1)//滚动模式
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
		if(android.os.Build.VERSION.SDK_INT >= 19)
		{
			if(aShown)
				this.iSysStatusBarHeight = 0;
			else
				this.iSysStatusBarHeight = DeviceInfo.iSys_status_height;
		}
		
	}

	/**
	 * Shows or hides the bottom bar according to Prefs.bottomReadInfo. Hiding it gives its height
	 * to the text and redraws.
	 */
	public void SwitchBottomReadInfo()
	{
		if (Prefs.bottomReadInfo)
		{
			UpdateBottomReadInfo();
		}
		else
		{
			this.iPercentBarHeight = 0;
			UpdatePageLineCount();
			iBottomBatteryRect.setEmpty();
			CalcIndexAndOffsetOfLastPage();
			iCurrPageInfo.set(this.iCurrPageInfo.startLine, -1);
			this.iPrePageStack.clear();
			DrawAndInvalidateNoAnim();
		}
	}
	
	/**
	 * Applies the status bar setting, takes the view's current height and recomputes the page for
	 * it.
	 */
	public void SwitchFullScreen(boolean aEnable) {
		SupportImmerseV19(aEnable);
		iHeight = getHeight();
		UpdatePageLineCount();
		ResetPercentBarXy();
		SwitchPageEdge(false);
		CalcIndexAndOffsetOfLastPage();
		iCurrPageInfo.set(iCurrPageInfo.startLine, -1);
		iPrePageStack.clear();
		DrawAndInvalidateNoAnim();
		iChangeSizeType = 0;
	}
	
	/**
	 * With aDo, toggles the page-edge setting. The strip is 12, 15, 18 or 21 px by density, or 0
	 * when off. iWidth and iCanvasRect shrink by that amount, and all edge strips are flagged for
	 * rebuilding.
	 */
	public void SwitchPageEdge(boolean aDo)
	{
		if(aDo)
			Prefs.pageEdgeOn = !Prefs.pageEdgeOn;//切换类型
		if(Prefs.pageEdgeOn)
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
		this.iWidth = this.iOldWidth - iPageEdgeWidth;
		
		this.iCanvasRect.set(0, 0, iWidth, iHeight);
		iPageEdgeRefreshFlag[0]=true;iPageEdgeRefreshFlag[1]=true;iPageEdgeRefreshFlag[2]=true;//all of the three pages refresh
	}

	/**
	 * Restarts the page from its start line after a mode change. aScrollPage turns whole-page
	 * drawing off, so scroll mode draws by offset.
	 */
	public void SwitchReadMode(boolean aScrollPage) {
		iCurrPageInfo.set(iCurrPageInfo.startLine, -1);
		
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
		if (Prefs.topReadInfo)
		{
			UpdateTopReadInfo();
		}
		else
		{
			this.iTitleBarHeight = 0;
			UpdatePageLineCount();
			iTopBatteryRect.setEmpty();
			CalcIndexAndOffsetOfLastPage();
			iCurrPageInfo.set(this.iCurrPageInfo.startLine, -1);
			this.iPrePageStack.clear();
			DrawAndInvalidateNoAnim();
		}
	}
	
	/**
	 * True while the page starts within the first two pages of lines.
	 */
	public boolean TopLinePosPercent() {
		return this.iCurrPageInfo.startLine < this.iPageLinesCount * 2;
	}
	
	/**
	 * True for a point in the centre box: the middle quarter of the height and the middle third of
	 * the width. Example: a height of 800 gives y from 300 to 500.
	 */
	public boolean TouchEventIsInPercentBar(int x, int y) {
		boolean inYrange;
		boolean inXrange;
		int height=this.iHeight;
		if (y >= height / 2 - height / 4 / 2
				&& y <= height / 2 + height / 4 / 2) {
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

	/**
	 * One tick of auto-read mode 1: scrolls by aFlingSize and draws straight to the surface. Each
	 * full view height travelled updates the percent and tells the listener. Returns false when
	 * that happens at the end of the text.
	 */
	public boolean UpdateAutoReadFrame1(float aFlingSize)
	{
		iAutoReadYOffset += aFlingSize;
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
		return true;
	}

	/**
	 * Stores the level and repaints the bars only when no animation, auto-read or drag is running.
	 */
	public void UpdateBatteryInfo(int aLevel)
	{
		iBatteryInfo = aLevel;

		if(iScroller.isFinished() && !iAutoReading && !iFirstMoveEvent)
		{
			DoDrawPercentBarBackground();
			FlipNoAnim();
		}
	}
	
	public void UpdateBookRemark(long id, int color)
	{
		iTextLayout.updateRemark(id, color);
	}
	public void UpdateBookRemark(long id, String comment)
	{
		iTextLayout.updateRemarkText(id, comment);
	}

	/**
	 * With all bottom slots set to 5 the bar collapses to 0; otherwise it gets its full height
	 * back. A height change reflows the page, and the page is redrawn in both cases.
	 */
	public void UpdateBottomReadInfo()
	{   
		boolean changed = false;
		if (Prefs.bottomReadInfo)
		{
			if (Prefs.readInfoConfig.bottomLeft == 5 && Prefs.readInfoConfig.bottomCenter == 5 && Prefs.readInfoConfig.bottomRight == 5)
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
				iCurrPageInfo.set(this.iCurrPageInfo.startLine, -1);
				this.iPrePageStack.clear();
			}
			DrawAndInvalidateNoAnim();
		}
	}
	
	/**
	 * Forces the chapter name to be read again on the redraw.
	 */
	public void UpdateChapterName()
	{
		iPageBreakLineIndex = Integer.MIN_VALUE;
		DrawAndInvalidateNoAnim();
	}
	
	/**
	 * A horizontal margin of -1 centres whole characters: the width left after fitting characters
	 * and their spacing is split between the two sides. Example: width 500, character width 28,
	 * spacing 2: 502 % 30 = 22, so 11 px on each side.
	 */
	public void UpdateHorizontalMargin()
	{
		if(Prefs.horizontalMargin==-1)
		{
			iMarginHorizontal=(int) ((iWidth+Prefs.charDistance)%(iTextLayout.charWidth+Prefs.charDistance)/2.0f);
		}
		else
			iMarginHorizontal = Prefs.horizontalMargin;
		iTextLayout.setViewSize(iWidth - iMarginHorizontal*2, iHeight - iMarginTop - iMarginBottom - iPercentBarHeight - iTitleBarHeight - iSysStatusBarHeight);
	} 
	
	/**
	 * Lines per page, counting one gap fewer than lines. Example: text area 700, line space 10,
	 * line height 40: 710 / 50 = 14.
	 */
	public void UpdatePageLineCount()
	{
		iPageLinesCount = (iHeight+iLineSpace-iMarginTop - iMarginBottom -iPercentBarHeight-iTitleBarHeight-iSysStatusBarHeight)/
			(iTextLayout.lineHeight + iLineSpace);
	}
	/**
	 * Updates the percent text. When idle, a stale cache is redrawn whole; otherwise only the bars
	 * are repainted before the page is shown.
	 */
	public void UpdatePercent(double aPercent)
	{
		SetPercent(aPercent);
		if(iScroller.isFinished() && !iAutoReading && !iFirstMoveEvent)
		{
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
	
	/**
	 * Refreshes the clock text as hours and minutes, then repaints the bars when idle.
	 */
	public void UpdateTime() {
		iTime.setToNow();
		iCurDateStr=iTime.format("%H:%M");
		if (this.iScroller.isFinished() && !this.iAutoReading
				&& !this.iFirstMoveEvent) {
			DoDrawPercentBarBackground();
			FlipNoAnim();
		}
	}

	/**
	 * With both top slots set to 5 the bar collapses to 0; otherwise it gets its full height back.
	 * The titles are refitted and the page is redrawn.
	 */
	public void UpdateTopReadInfo()
	{
		boolean changed=false;
		if (Prefs.topReadInfo)
		{
			if (Prefs.readInfoConfig.topLeft == 5 && Prefs.readInfoConfig.topRight == 5){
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
				iCurrPageInfo.set(this.iCurrPageInfo.startLine, -1);
				this.iPrePageStack.clear();
			}
			CalcTitleBarXyPos();
			DrawAndInvalidateNoAnim();
		}
	}
	
	/**
	 * Runs on each animation frame, and invalidate() schedules the next call while iScroller runs.
	 * Whole-page turns draw through DoPageAnim; drag turns and cover slides through
	 * DoGesturePageAnim. Flings convert the scroller's change in y into a scroll offset drawn
	 * straight to the surface. When the scroller ends, a fling redraws the cache and tells the
	 * listener, a cover slide swaps the page indices, and the reason is cleared.
	 */
	@Override
	public void computeScroll()
	{
		super.computeScroll();
		if(!iSurfaceInited)
			return;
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
				// -1 makes the redraw report the read percent again.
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
		return (int) (iSelectRegion.height()-(iSelectDownCursor.getBounds().height()+iSelectUpCursor.getBounds().height()));
	}

	/**
	 * The first call and any width change rebuild everything: bitmaps, layout size, a cleared
	 * selection, and the page relocated to iTopCharPos when one is pending. A change equal to the
	 * navigation bar's size, on a device that can hide it, is ignored after the first call. With
	 * the same width, a new height rebuilds the page, and an unchanged size only redraws.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if(this.iSurfaceInited && iOldWidth == width)
		{
			if(this.iHeight != height)
			{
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
					iCurrPageInfo.set(iCurrPageInfo.startLine,-1);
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
					RelayoutAndFocusDraw(this.iTopCharPos);
					iTopCharPos = Integer.MIN_VALUE;
				}
			}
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
