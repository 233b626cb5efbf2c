package com.fenneLin.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenneLin.activityComm.TextReader;
import com.fenneLin.config.Prefs;
import com.fenneLin.chapter.TextLayout;
import com.fenneLin.chapter.RemarkTip;
import com.fenneLin.chapter.TextLine;
import com.fenneLin.chapter.PageInfo;
import com.fenneLin.utils.GeneralUtil;
import java.util.ArrayList;
import java.util.List;

/**
 * SurfaceView that renders a reading page into one of the offscreen canvases in iPageCanvas,
 * chosen by iActivePageIndex. It draws the background, text lines, images, rules, underlines,
 * remark strokes and the text-selection highlight with its cursors.
 */
public class PageTextView extends SurfaceView implements SurfaceHolder.Callback{
	Bitmap iBgBitmap;
	private float iExtraLineSpace;
	private int iHyperLinkColor;
	private int iLineSpace;  //正常行间距
	private Canvas[] iPageCanvas;
	private int iParaSpace;  //段落间距
	private int iPercentBarHeight;
	private int iPercentTextColor;
	private int[] iRemarkColorList;
	private Drawable iRemarkTipDrawable;
	private TextLayout iTextLayout;
	private int iTitleBarHeight;
	private int iTitleTextColor;
	private int iUnderLineSpace;
	public int iMarginHorizontal = 12;  //页面静止区距页面边的水平方向距离
	public int iMarginTop = 6;     //标题区距页面顶部的距离
	public int iMarginBottom = 10;     //进度条距页面底部的距离
	private int iTextColor = -16777216;
	private int iBgColor = -1;
	private int iIntervalBgColor = -1329281852;
	private int iUnderLineType = 0;
	private boolean iLineIsIntervalBgColor = false;
	private Path iPath = new Path();
	private PathEffect iDashUnderLineEffects = new DashPathEffect(new float[]{8.0F, 5.0F, 8.0F, 5.0F}, 1.0F);
	private PathEffect iDotUnderLineEffects = new DashPathEffect(new float[]{2.0F, 5.0F, 2.0F, 5.0F}, 1.0F);
	private PathEffect iDotDashUnderLineEffects = new DashPathEffect(new float[]{2.0F, 5.0F, 20.0F, 5.0F, 2.0F}, 1.0F);
	private boolean[] iPageEdgeRefreshFlag = new boolean[3];
	private Rect iCanvasRect = new Rect();
	int iActivePageIndex = 0;
	private Matrix iMatrix = null;
	private PageInfo iCurrPageInfo = new PageInfo();
	private int iVisibleEndLineIndex = -1;
	private int iSysStatusBarHeight = 0;  //系统状态栏高度
	private int iSelectStart = -1;
	private int iSelectStartLine = -1;
	private int iSelectEnd = -1;
	private int iSelectEndLine = -1;
	private Drawable iSelectUpCursor = null;
	private Drawable iSelectDownCursor = null;
	private boolean iTextSelectMode = false;
	private RectF iSelectRegion = null;
	private List iRemarkTipList = new ArrayList<>();
	public RectF iSelectedStarRect = new RectF();
	public RectF iSelectedEndRect = new RectF();
	public int iWidth;
	public int iOldWidth;
	public int iHeight;
	TextReader iTextReader;

	/**
	 * Redraws the active page from iCurrPageInfo.startLine through the last line that
	 * CalcExtraLineSpace reports. It returns without drawing if the active canvas is null. If
	 * CalcExtraLineSpace returns -1, only the background is drawn, and read info and the page edge
	 * are skipped too. iRemarkTipList is rebuilt on every call.
	 */
	private void DoDrawPageContentInBackground(){
		TextLine tmpTextLine;
		TextPaint p;
		Canvas canvas = iPageCanvas[iActivePageIndex];
		if(canvas == null){
			return;
		}
		// The clip is saved and restored so that it limits only the background fill and not the
		// content drawn afterwards.
		canvas.save();
		canvas.clipRect(iCanvasRect);
		if(iBgBitmap != null){
			canvas.drawBitmap(iBgBitmap, null, iCanvasRect, null);			
		} else {
			canvas.drawColor(iBgColor);		
		}
		canvas.restore();
		
		// Cleared first so the list holds only tips for lines drawn in this pass.
		iRemarkTipList.clear();
		boolean isSelectShow = false;
		if(!iTextLayout.lines.isEmpty()){
			float remarkLineWidth= GeneralUtil.dip2px(2.0f);//划线宽度
	
			int lastlineidx;
			int startlineidx;
			int endlineidx;
			
			RectF selectionRec;
			// Selection is shown only when both ends are set. selectionRec starts as a zero-height
			// strip at the content top. Its bottom carries over from line to line, so each
			// following selected line starts just under the previous one.
			if((iSelectStart != -1) && (iSelectEnd != -1)){
				selectionRec = new RectF();
				selectionRec.left = iMarginHorizontal;
				selectionRec.top = iMarginTop + iTitleBarHeight + iSysStatusBarHeight;
				selectionRec.right = iWidth - iMarginHorizontal;
				selectionRec.bottom = selectionRec.top;
				isSelectShow = true;
				// In select mode the region and the start and end rects are emptied here and
				// rebuilt from the selected lines drawn below.
				if(iTextSelectMode){
					if(iSelectRegion == null)
						iSelectRegion = new RectF();
					iSelectRegion.setEmpty();
					iSelectedStarRect.setEmpty();
					iSelectedEndRect.setEmpty();
				}
			} else {
				selectionRec = null;
			}
			
			int selectBgColor = 0;
			int selectTxtColor = 0;
			if(Prefs.enableOpenCC)
			{
				selectTxtColor = 0xff77a0b2;
				selectBgColor = 0xff393c42;
			}	else {
				selectTxtColor = 0xffe0edff;
				selectBgColor = 0xff006ab4;
			}
			
			float startHorizontalOffset = iMarginHorizontal;
			// Content top is iMarginTop + iTitleBarHeight + iSysStatusBarHeight. The return value
			// is used as the index of the last line to draw, and -1 means there is nothing to
			// draw.
			lastlineidx = CalcExtraLineSpace(iMarginTop + iTitleBarHeight + iSysStatusBarHeight);
			if(lastlineidx == -1){
				return;
			}
			if(isSelectShow)
			{
				// In select mode the stored selection lines are absolute indices into
				// iTextLayout.lines. Otherwise they count from the page's first line, so the page
				// start is added.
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
			// Float gap used for interval background bands. With iLineSpace 20 and descent 10 it
			// is (20 - 5) / 2 = 7.5. With descent 6 it is (20 - 4) / 2 = 8.
			float underlinespace = (iLineSpace - (descent > 8 ? descent / 2 : 4)) / 2;
			// Full-width band of zero height at the content top. Each interval background band
			// starts where the previous one ended.
			RectF tmpRec = new RectF(0,iMarginTop + iTitleBarHeight + iSysStatusBarHeight,iWidth,iMarginTop + iTitleBarHeight + iSysStatusBarHeight);
			int endlineidx_toSetTail = -1;
			int i = iCurrPageInfo.startLine;
			for(; i <= lastlineidx; ++i){
				startHorizontalOffset = iMarginHorizontal;
				tmpTextLine = (TextLine) iTextLayout.lines.get(i);
				if(i == iCurrPageInfo.startLine){
					iLineIsIntervalBgColor = tmpTextLine.intervalBg;
				}
				// Records the first line on this page that ends a chapter, or the line just before
				// a chapter start that is not the page's first line. It stays -1 if there is none,
				// and UpdateChapterName receives it.
				if(endlineidx_toSetTail == -1){
					if(tmpTextLine.isChapterEnd()){
						endlineidx_toSetTail = i;
					} else if(tmpTextLine.isChapterStart() && (i > iCurrPageInfo.startLine)){
						endlineidx_toSetTail = i - 1;						
					}
				}

				// Rule line drawn across the vertical middle of the line. It takes the title color
				// when it follows a title line. The stroke width is restored afterwards because
				// the paint comes from the shared layout.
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
						if (i == iCurrPageInfo.clipLine ) {
							width = iCurrPageInfo.clipHeight;
						}
						Bitmap bmpPtr = tmpTextLine.getBitmap();
						if (bmpPtr != null) {
							float multiFactor = (float) (width / bmpPtr.getHeight());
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
					// Underlines and remark strokes are placed at bot plus this paint's descent.
					iUnderLineSpace = (int)p.descent();
					p.setStrokeCap(Paint.Cap.ROUND);
					boolean isRemark = tmpTextLine.hasRemark();
					boolean isUnderline = false;
					PathEffect underlineType = null;
					// Hyperlinks are always underlined with a solid line.
					if(tmpTextLine.isHyperLink()){
						isUnderline = true;
						iPath.rewind();
					} else {
						int ifalg = iUnderLineType;
						// Underline types 1 to 4 underline every line: 2 is dashed, 3 dot-dash, 1
						// dotted, and 4 solid because its path effect stays null. Type 5 draws
						// interval background bands instead.
						if(ifalg > 0 && ifalg < 5){
							iPath.rewind();
							isUnderline = true;
							switch (ifalg) {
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
					// The band bottom sits below the text by descent + underlinespace +
					// iExtraLineSpace / 3. Its top is clamped to at most one line pitch above that
					// bottom. The band is painted only on lines marked intervalBg whose type
					// allows a background.
					if(iUnderLineType==5){
						tmpRec.bottom = bot + descent+underlinespace+iExtraLineSpace/3;
						if(tmpRec.top < tmpRec.bottom - tmpTextLine.height - iLineSpace - iExtraLineSpace)
						tmpRec.top=tmpRec.bottom - tmpTextLine.height - iLineSpace - iExtraLineSpace;
						if(tmpTextLine.intervalBg && !TextLayout.hasNoIntervalBackground(tmpTextLine.type)){
							p.setColor(iIntervalBgColor);
							canvas.drawRect(tmpRec, p);
						}
						tmpRec.top=tmpRec.bottom;
						
					}
					// A selected line is handled as the start line, a middle line, or the end
					// line. Any other line is drawn unselected.
					if(isSelectShow){
						if(i == startlineidx){
							float[] positions;
							selectionRec.top = tmpTextLine.top;
							selectionRec.bottom = bot + iUnderLineSpace + 2.0f;
							positions = iTextLayout.getCharPositions(tmpTextLine, startHorizontalOffset, bot);
							selectionRec.left = tmpTextLine.charX[iSelectStart] + startHorizontalOffset;
							// beginIdx is the last selected character on the start line. That is
							// the last non-trailing character, unless the selection also ends on
							// this line. charX[k] is the left edge of character k, so charX[k + 1]
							// is its right edge.
							int beginIdx = tmpTextLine.charCount - 1 - tmpTextLine.trailingCount;
							if (startlineidx == endlineidx) {
								beginIdx = iSelectEnd;
							}
							selectionRec.right = tmpTextLine.charX[beginIdx + 1] + startHorizontalOffset;
							if(iTextSelectMode){
								// The up cursor is centred on the selection's left edge, just
								// above its top. It is then nudged so it reaches at most 16dp past
								// the left side and not above the content top.
								iSelectUpCursor.setBounds((int)selectionRec.left - iSelectUpCursor.getIntrinsicWidth()/2, (int)selectionRec.top - iSelectUpCursor.getIntrinsicHeight(), 
									(int)selectionRec.left + iSelectUpCursor.getIntrinsicWidth()/2, (int)selectionRec.top);
								Rect bmpRect = iSelectUpCursor.getBounds();
								if(bmpRect.left < -GeneralUtil.dip2px(getContext(), 16.0f))
									bmpRect.offset(-(GeneralUtil.dip2px(getContext(), 16.0f) + bmpRect.left), 0);
								if(bmpRect.bottom < iMarginTop + iTitleBarHeight + iSysStatusBarHeight)
									bmpRect.offset(0, iMarginTop + iTitleBarHeight + iSysStatusBarHeight - bmpRect.bottom);

								// When the selection starts and ends on one line, the down cursor
								// is placed here. It sits below the selection, with its right edge
								// kept within iOldWidth + 16dp and its top kept above the percent
								// bar.
								if (startlineidx == endlineidx) {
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
							iSelectedStarRect.set(selectionRec);
							p.setColor(selectBgColor);
							canvas.drawRect(selectionRec, p);
							
							if (tmpTextLine.isHyperLink()) {
								p.setColor(iHyperLinkColor);
							}
							else{
								p.setColor(tmpTextLine.isTitle() ? iTitleTextColor : iTextColor);
							}
							// The line is drawn in three passes: the unselected prefix, the
							// selected part, then the unselected tail. positions holds x,y pairs,
							// two floats per character.
							canvas.drawPosText(tmpTextLine.text.substring(0, iSelectStart), positions, p);
							if (isUnderline) {
								p.setPathEffect(underlineType);
								p.setStyle(Paint.Style.STROKE);
								iPath.moveTo(tmpTextLine.charX[tmpTextLine.firstCharIndex] + startHorizontalOffset, iUnderLineSpace + bot);
								iPath.lineTo(tmpTextLine.charX[iSelectStart] + startHorizontalOffset, iUnderLineSpace + bot);
								canvas.drawPath(iPath, p);
								p.setPathEffect(null);
								p.setStyle(Paint.Style.FILL);
							}
							
							p.setColor(selectTxtColor);
							// Shifts positions so the selected substring starts at index 0. For
							// example, iSelectStart 3 copies from index 6.
							System.arraycopy(positions, iSelectStart*2, positions, 0, tmpTextLine.charCount*2);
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
							
							if (tmpTextLine.isHyperLink()) {
								p.setColor(iHyperLinkColor);
							}
							else{
								p.setColor(tmpTextLine.isTitle() ? iTitleTextColor : iTextColor);
							}
							// The offset is relative to the already shifted array, so it is
							// counted from iSelectStart rather than from 0.
							System.arraycopy(positions, (beginIdx + 1 - iSelectStart)*2, positions, 0, tmpTextLine.charCount*2);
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
									// The tip sits 3px left of the remark's end, centred
									// vertically on the stroke, and is pulled back inside iWidth.
									// It is only queued here and drawn after all lines.
									int dx = (int)(tmpTextLine.charX[tmpTextLine.remarkEnd + 1] + startHorizontalOffset - 3);
									int dy = (int)(iUnderLineSpace + bot + remarkLineWidth/2 - iRemarkTipDrawable.getIntrinsicHeight()/2);
									Rect remRec = new Rect(dx, dy, dx + iRemarkTipDrawable.getIntrinsicWidth(), dy + iRemarkTipDrawable.getIntrinsicHeight());
									if (remRec.right > iWidth) {
										remRec.offset(iWidth-remRec.right, 0);
									}
									RemarkTip remarkTip = new RemarkTip();
									remarkTip.remark = tmpTextLine.remark;
									remarkTip.bounds = remRec;
									iRemarkTipList.add(remarkTip);
								}
							}
							
						} else if(i > startlineidx && i < endlineidx){
							float[] positions;
							// Overlaps the previous selected line by one pixel so no gap shows
							// between highlight rows.
							selectionRec.top = selectionRec.bottom - 1;
							selectionRec.bottom = bot + iUnderLineSpace + 2.0f;
							positions = iTextLayout.getCharPositions(tmpTextLine, startHorizontalOffset, bot);
							selectionRec.left = tmpTextLine.charX[tmpTextLine.firstCharIndex] + startHorizontalOffset;
							selectionRec.right = tmpTextLine.charX[tmpTextLine.charCount - tmpTextLine.trailingCount] + startHorizontalOffset;
							// The selection region grows horizontally to cover every selected
							// line.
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
								iPath.moveTo(tmpTextLine.charX[tmpTextLine.firstCharIndex] + startHorizontalOffset, iUnderLineSpace + bot);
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
									remarkTip.remark = tmpTextLine.remark;
									remarkTip.bounds = remRec;
									iRemarkTipList.add(remarkTip);
								}
							}
						} else if(i == endlineidx){
							float[] positions;
							selectionRec.top = selectionRec.bottom - 1;
							selectionRec.bottom = bot + iUnderLineSpace + 2.0f;
							positions = iTextLayout.getCharPositions(tmpTextLine, startHorizontalOffset, bot);
							selectionRec.left = tmpTextLine.charX[tmpTextLine.firstCharIndex] + startHorizontalOffset;
							// Characters 0 through iSelectEnd inclusive are selected on the end
							// line.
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
								iPath.moveTo(tmpTextLine.charX[tmpTextLine.firstCharIndex] + startHorizontalOffset, iUnderLineSpace + bot);
								iPath.lineTo(tmpTextLine.charX[iSelectEnd + 1] + startHorizontalOffset, iUnderLineSpace + bot);
								canvas.drawPath(iPath, p);
								p.setPathEffect(null);
								p.setStyle(Paint.Style.FILL);
							}
							
							if (tmpTextLine.isHyperLink()) {
								p.setColor(iHyperLinkColor);
							}
							else{
								p.setColor(tmpTextLine.isTitle() ? iTitleTextColor : iTextColor);
							}
							System.arraycopy(positions, (iSelectEnd + 1)*2, positions, 0, tmpTextLine.charCount*2);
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
									remarkTip.remark = tmpTextLine.remark;
									remarkTip.bounds = remRec;
									iRemarkTipList.add(remarkTip);
								}
							}
						} else {
							if(tmpTextLine.isHyperLink()){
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
								iPath.moveTo(tmpTextLine.charX[tmpTextLine.firstCharIndex] + startHorizontalOffset, iUnderLineSpace + bot);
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
									remarkTip.remark = tmpTextLine.remark;
									remarkTip.bounds = remRec;
									iRemarkTipList.add(remarkTip);
								}
							}
						}
					} else{
						if(tmpTextLine.isHyperLink()){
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
							iPath.moveTo(tmpTextLine.charX[tmpTextLine.firstCharIndex] + startHorizontalOffset, iUnderLineSpace + bot);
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
								remarkTip.remark = tmpTextLine.remark;
								remarkTip.bounds = remRec;
								iRemarkTipList.add(remarkTip);
							}
						}
					}
				}
			}
			
			// Tips are drawn after every line so text from later lines cannot paint over them.
			if(iRemarkTipList.size() > 0){
				for(RemarkTip remarkTip: (List<RemarkTip>) iRemarkTipList){
					iRemarkTipDrawable.setBounds(remarkTip.bounds);
					iRemarkTipDrawable.draw(canvas);
				}
			}
			
			// If no boundary was found on the page but the next line starts a chapter, this page's
			// last line ends the chapter.
			if(endlineidx_toSetTail == -1 && i < iTextLayout.lines.size() && ((TextLine) iTextLayout.lines.get(i)).isChapterStart()){
				endlineidx_toSetTail = i - 1;
			}
			
			// After the loop, i is one past the last drawn line. The percent update runs only when
			// this value changes.
			if (iVisibleEndLineIndex != i) {
				iVisibleEndLineIndex=i;
				iTextReader.UpdateReadPercent(Double.NEGATIVE_INFINITY); //更新底部百分比，需前面设置了iVisibleEndLineIndex
			}
			UpdateChapterName(endlineidx_toSetTail);
			TextLayout.onPageDrawn();
		}
		// Read info is drawn even when the layout has no lines.
		DoDrawReadInfo(canvas);
		// The page edge is drawn only when flagged, and the flag is then cleared. A cursor
		// reaching past iWidth sets it again so the next pass redraws the edge.
		if(iPageEdgeRefreshFlag[iActivePageIndex]){
			DoDrawPageEdge(canvas);
			iPageEdgeRefreshFlag[iActivePageIndex] = false;
		}
		// The region's top and bottom come from the cursor bounds when set. Otherwise they fall
		// back to the content area's top and the top of the percent bar.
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
}
