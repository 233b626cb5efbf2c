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
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class PageTextView extends SurfaceView implements SurfaceHolder.Callback{
	private SurfaceHolder iHolder;
	private Canvas[] iPageCanvas;
	private float iExtraLineSpace;
	private int iLineSpace;
	private int iParaSpace;
	private int iPageSpace;
	private TextLayout iTextLayout;
	public int iMarginHorizontal = 12;
    public int iMarginTop = 6;
    public int iMarginBottom = 10;
    private int iPercentBarHeight;
	
    private int iTextColor = 0xff000000;
    private int iTitleTextColor;
    private int iPercentTextColor;
    private int iHyperLinkColor;
    private int iBgColor = 0xffffffff;
    private int iIntervalBgColor = 0xb0c4c4c4;
    private int[] iRemarkColorList;
    private Drawable iRemarkTipDrawable;
    private int iUnderLineType = 0;
    private boolean iLineIsIntervalBgColor = false; 
    private int iUnderLineSpace;
    private Path iPath = new Path();
    private PathEffect iDashUnderLineEffects = new DashPathEffect(new float[]{8,5,8,5}, 1);
    private PathEffect iDotUnderLineEffects = new DashPathEffect(new float[]{2,5,2,5}, 1);
    private PathEffect iDotDashUnderLineEffects = new DashPathEffect(new float[]{2,5,20,5,2}, 1);
    private int iTitleBarHeight;
    private boolean[] iPageEdgeRefreshFlag = new boolean[3];
    Bitmap iBgBitmap;
    float iStartPos;
    
    private Rect iCanvasRect = new Rect();
    int iActivePageIndex = 0;
    private Matrix iMatrix = null;
    private PageInfo iCurrPageInfo = new PageInfo();
    private Stack iPrePageStack = new Stack();
    private int iVisibleEndLineIndex = -1;
    private int iSysStatusBarHeight = 0;
    
    private boolean iDrawCache = true;
    
    private  int iSelectStart = -1;
    private  int iSelectStartLine = -1;
    private  int iSelectEnd = -1;
    private  int iSelectEndLine = -1;
    private Drawable iSelectUpCursor = null;
    private Drawable iSelectDownCursor = null;
    private boolean iTextSelectMode = false;
    private RectF iSelectRegion = null;
    private List iRemarkTipList = new ArrayList();
    public RectF iSelectedStarRect = new RectF();
	public RectF iSelectedEndRect = new RectF();
    public int iWidth;
    public  int iOldWidth;
    public  int iHeight;
    
    TextReader iTextReader;
    
    private void DoDrawTextContentForFling(boolean aDrawOnCacheCanvas)
    {
    	Canvas canvas;
		if (aDrawOnCacheCanvas)
		{
			canvas = iPageCanvas[iActivePageIndex];
		}
		else 
		{
			canvas = iHolder.lockCanvas();
		}
		// A null canvas means the surface is not ready. Returning here also avoids
		// unlockCanvasAndPost on a canvas that was never locked.
		if (canvas == null)
		{
			return;
		}
		
		// save and restore keep the background clip from narrowing the text clip set later.
		canvas.save();
		canvas.clipRect(iCanvasRect);
		if (iBgBitmap != null)
		{
			canvas.drawBitmap(iBgBitmap, (Rect)null, iCanvasRect, null);
		}
		else {
			canvas.drawColor(iBgColor);
		}
		canvas.restore();
    	
    	// Tip bounds are collected fresh each draw, so they match the current layout.
    	iRemarkTipList.clear();
    	
    	boolean isSelect = false;
    	if (!iTextLayout.lines.isEmpty())
        {
    		float dipOffset = GeneralUtil.dip2px(2.0f);
        	RectF selectRegion = null;
        	if (iSelectStart != -1 && iSelectEnd != -1)
    		{
        		isSelect = true;
        		selectRegion = new RectF();
        		selectRegion.left = iMarginHorizontal;
        		// The selection starts as a zero-height band at the top of the text area. If it
        		// began above this page, the first highlighted line grows from here.
        		selectRegion.top = iMarginTop + iTitleBarHeight + iSysStatusBarHeight;
        		selectRegion.right = iWidth - iMarginHorizontal;
        		selectRegion.bottom = selectRegion.top;
        		
        		if (iTextSelectMode)
        		{
        			if (iSelectRegion == null)
                	{
                		iSelectRegion = new RectF();
                	}
                	// Rebuilt on every draw from the lines actually visible.
                	iSelectRegion.setEmpty();
                	iSelectedStarRect.setEmpty();
                	iSelectedEndRect.setEmpty();
        		}
    		}
            
            final float extraLineSpace = iExtraLineSpace;
            int txtColor;
            int bgColor;
            if(Prefs.nightMode)
            {
            	txtColor = 0xff77a0b2;
            	bgColor = 0xff393c42;
            }
            else
            {
            	txtColor = 0xffe0edff;
            	bgColor = 0xff006ab4;
            }
            
            canvas.save();
            // Text is clipped between the top bars and the percent bar.
            canvas.clipRect(0, iMarginTop + iTitleBarHeight + iSysStatusBarHeight, iWidth, iHeight - iPercentBarHeight - iMarginBottom);
            
            // iStartPos and iCurrPageInfo.firstLineIndex are both read after this call.
            CalcFirstLineIndexByDYOffset();
            float startLineYPos = this.iStartPos;
            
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
            		selectStart = iSelectStartLine + iCurrPageInfo.firstLineIndex;
                	selectEnd = iSelectEndLine + iCurrPageInfo.firstLineIndex;
				}
            }
            
            int pageBreakLineIndex = -1;	//分页的行索引
        	final int heightLimit = iHeight - iPercentBarHeight - iMarginBottom;
        	float lineYOffset = iMarginTop + iTitleBarHeight + iSysStatusBarHeight + startLineYPos;
        	float lineXOffset = iMarginHorizontal;
        	final List lineList = iTextLayout.lines;
        	int lineIndex = iCurrPageInfo.firstLineIndex;
        	int listSize = lineList.size();
        	TextLine line;
        	int lineHeight;
        	
        	TextPaint paint = iTextLayout.getPaint((byte)0);
        	float descent = paint.descent();
        	// Gap padding for interval backgrounds. A descent above 8 is halved, otherwise 4 is
        	// used, and the gap is split around that. Example: descent 10, iLineSpace 20 gives (20
        	// - 5) / 2 = 7.5.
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
        	// Each step adds the spacing of the line just drawn: iPageSpace after a page break
        	// line, then paragraph or line spacing, then extraLineSpace. The body itself adds
        	// line.height. The loop stops once the next line would start at or below heightLimit,
        	// so the last line may be clipped.
        	for ( ; lineIndex < listSize && lineYOffset < heightLimit; lineYOffset += (line.isPageBreak() ? iPageSpace : 0) + lineHeight + extraLineSpace, lineIndex++)
    		{
        		lineXOffset = iMarginHorizontal;
        		line = (TextLine)lineList.get(lineIndex);
            	line.yPos = lineYOffset;  //行的Y位置
            	
            	if (lineIndex == iCurrPageInfo.firstLineIndex)
            	{
            		iLineIsIntervalBgColor = line.hasIntervalBg;
            	}
            	
            	// Only the first break on the page is kept. A line that starts a new page makes
            	// the line before it the break, unless it is the page's first line.
            	if (pageBreakLineIndex == -1)
        		{
        			if (line.isPageBreak())
        			{
        				pageBreakLineIndex = lineIndex;
        			}
        			else if (line.startsNewPage())
        			{
        				if (lineIndex > iCurrPageInfo.firstLineIndex)
        				{
        					pageBreakLineIndex = lineIndex - 1;
        				}
        			}
        		}
            	if (line.type == 39)
        		{
        			lineYOffset += line.height;
        			paint = iTextLayout.getPaint((byte)0);
        			// The lineIndex > 0 check keeps get from reading index -1.
        			if (lineIndex > 0 && ((TextLine)lineList.get(lineIndex - 1)).isTitle())
        			{
        				paint.setColor(iTitleTextColor);
        			}
        			else 
        			{
        				paint.setColor(iPercentTextColor);
        			}
        			paint.setStyle(Paint.Style.STROKE);
        			// The paint is shared from the layout, so the stroke width is put back. The
        			// text branch sets FILL again before drawing text.
        			final float originalWidth = paint.getStrokeWidth();
        			paint.setStrokeWidth(2f);
        			iPath.rewind();
        			iPath.moveTo(lineXOffset, line.yPos + line.height / 2f);
        			// The rule extends half a margin past the line's width.
        			iPath.lineTo(line.width + lineXOffset + iMarginHorizontal / 2, line.yPos + line.height / 2f);
        			canvas.drawPath(iPath, paint);
        			paint.setStrokeWidth(originalWidth);
        			
        			if (isSelect)
            		{
        				// Non-text lines are not highlighted but still push the selection bottom
        				// down, so the next highlighted line starts below them.
        				selectRegion.bottom = (line.isParagraphEnd ? iParaSpace : iLineSpace) + lineYOffset;
            		}
        		}
        		else if (line.type == 10)
        		{
        			Bitmap bmp;
        			
        			// Zero-height image lines add no height and do not move the selection bottom.
        			if (line.height > 0)
            		{
	        			// The matrix is reused across image lines and reset, otherwise scales and
	        			// translations would compound.
	        			if (iMatrix == null)
	            		{
	            			iMatrix = new Matrix();
	            		}
	            		else {
	            			iMatrix.reset();
	            		}
	        			lineXOffset += line.xOffset;
	        			float h = line.height;
	        			// Only the part of the image that fits is drawn, scaled to
	        			// partialImageHeight. lineYOffset still advances by the full line.height.
	        			if (lineIndex == iCurrPageInfo.partialImageLineIndex)
	            		{
	        				h = iCurrPageInfo.partialImageHeight;
	            		}
	
	        			bmp = line.getBitmap();
	        			if (bmp != null)
	            		{
	            			// Example: a 400px tall bitmap drawn at h 200 gets scale 0.5. A 300px
	            			// width then becomes 150 and is centered within line.width.
	            			float scale = h / bmp.getHeight();
	            			float w = bmp.getWidth() * scale;
	            			float txpos = lineXOffset + (line.width - w) / 2;
	            			// The scale is applied before the translate, so txpos and lineYOffset
	            			// stay in screen pixels.
	            			iMatrix.postScale(scale, scale);
	            			iMatrix.postTranslate(txpos, lineYOffset);
	            			canvas.drawBitmap(bmp, iMatrix, null);
	            		}
	        			
	        			lineYOffset += line.height;
	        			if (isSelect)
	            		{
	        				selectRegion.bottom = (line.isParagraphEnd ? iParaSpace : iLineSpace) + lineYOffset;
	            		}
            		}
        		}
            	else {
            		PathEffect pathEffect = null;
            		boolean hasRemarkLine = false;
            		boolean hasUnderLine = false;
            		paint = iTextLayout.getPaint(line.type);
            		// Taken from this line's paint, so underline depth follows the line's font.
            		iUnderLineSpace = (int)paint.descent();
        			paint.setStrokeCap(Paint.Cap.ROUND);

            		if (line.hasRemark())
            		{
            			hasRemarkLine = true;
            		}
            		// Hyperlinks are always underlined, whatever iUnderLineType is. A null
            		// pathEffect gives a solid line, which is also what type 4 gets.
            		if (line.isHyperLink())
					{
						hasUnderLine = true;
		    			iPath.rewind();
					}
            		//1:点线, 2:虚线, 3:点划线, 4:实线, 5:间隔背景色
            		else if (iUnderLineType > 0 && iUnderLineType < 5)
            		{
            			iPath.rewind();
            			hasUnderLine = true;
            			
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
            		
            		// lineYOffset now marks the baseline. Text positions are taken from it, and
            		// underlines sit one descent (iUnderLineSpace) below it.
            		lineYOffset += line.height;
            		if (iUnderLineType == 5)
            		{
            			// The band runs from the previous band's bottom to just below this line's
            			// descent. It is clamped to at most line.height + iLineSpace +
            			// extraLineSpace tall. The top is advanced even when nothing is drawn, so
            			// consecutive bands always touch.
            			lineBg.bottom = lineYOffset + descent + heightHalf + extraLineSpace / 3;
        				if (lineBg.top < lineBg.bottom - line.height - iLineSpace - extraLineSpace)
        				{
        					lineBg.top = lineBg.bottom - line.height - iLineSpace - extraLineSpace;
						}
        				// Excluded line types still advance lineBg above, leaving a gap in the
        				// band rather than a break in the chain.
        				if (line.hasIntervalBg && !TextLayout.isIntervalBgExcluded(line.type))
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
	        				selectRegion.top = line.yPos;
        					selectRegion.bottom = lineYOffset + iUnderLineSpace + 2f;
                			// pos holds an x,y pair per character, two floats each. drawPosText
                			// reads positions from index 0, so later segments shift the array left
                			// before drawing. System.arraycopy throws unless pos has at least
                			// (iSelectStart + charCount) * 2 entries.
                			float[] pos = iTextLayout.getCharPositions(line, lineXOffset, lineYOffset);
            				selectRegion.left = line.charX[iSelectStart] + lineXOffset;
            				// index is the last visible character, skipping trailing ones. When
            				// the selection also ends on this line it is iSelectEnd instead.
            				// charX[i + 1] is the right edge of character i, so charX needs
            				// charCount + 1 entries.
            				int index = line.charCount - 1 - line.trailingCount;
            				if (selectStart == selectEnd)
                			{
                				index = iSelectEnd;
                			}
            				selectRegion.right = line.charX[index + 1] + lineXOffset;
            				
            				if (iTextSelectMode)
            				{
            					iSelectUpCursor.setBounds((int)selectRegion.left - iSelectUpCursor.getIntrinsicWidth() / 2, (int)selectRegion.top - iSelectUpCursor.getIntrinsicHeight(), (int)selectRegion.left + iSelectUpCursor.getIntrinsicWidth() / 2, (int)selectRegion.top);
            					// getBounds returns the drawable's own Rect, so offsetting it
            					// moves the cursor directly. The up cursor is centered on the
            					// selection start and sits above it. It may stick out at most 16dp
            					// past the left edge, and it is pushed down so it never sits above
            					// the text area.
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
            						// The down cursor hangs below the selection. It may stick out
            						// at most 16dp past iOldWidth, and its top is clamped to the
            						// bottom of the text area.
            						if (theDownRect.right > iOldWidth + GeneralUtil.dip2px(getContext(), 16.0f))
                    				{
            							theDownRect.offset(iOldWidth + GeneralUtil.dip2px(getContext(), 16.0f) - theDownRect.right, 0);
            						}
            						if (theDownRect.top > iHeight - iMarginBottom - iPercentBarHeight)
                					{
            							theDownRect.offset(0, iHeight - iMarginBottom - iPercentBarHeight - theDownRect.top);
            						}
            					}
            					// The horizontal extent of iSelectRegion is seeded from the start
            					// line, and later lines only widen it.
            					iSelectRegion.left = selectRegion.left;
        						iSelectRegion.right = selectRegion.right;
            				}
            				
            				//选择区域Start DrawRect
                			iSelectedStarRect.set(selectRegion);
            				paint.setColor(bgColor);
            				canvas.drawRect(selectRegion, paint);
            				
            				if (line.isHyperLink())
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
                			System.arraycopy(pos, iSelectStart * 2, pos, 0, line.charCount * 2);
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
            				if (line.isHyperLink())
                    		{
            					paint.setColor(iHyperLinkColor);
                			}
            				else {
            					paint.setColor(line.isTitle() ? iTitleTextColor : iTextColor);
    						}
            				
            				// This shift is relative to the one above, which already put character
            				// iSelectStart at pos[0]. Example: iSelectStart 3, index 7 copies from
            				// (8 - 3) * 2 = 10, which lands on character 8, the first one after
            				// the selection.
            				System.arraycopy(pos, (index + 1 - iSelectStart) * 2, pos, 0, line.charCount * 2);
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
	                			paint.setStrokeWidth(dipOffset);
	                			paint.setColor(iRemarkColorList[line.remarkColorIndex]);
	                			paint.setStyle(Paint.Style.STROKE);
	                			
	                			iPath.moveTo(line.charX[line.remarkStart] + lineXOffset, iUnderLineSpace + lineYOffset);
	                			iPath.lineTo(line.charX[line.remarkEnd + 1] + lineXOffset, iUnderLineSpace + lineYOffset);
	                			canvas.drawPath(iPath, paint);
	                			
	                			paint.setStrokeWidth(orgWidth);
	                			
	                			if (line.hasRemarkTip())
            					{
	                				// The tip icon sits 3px left of the end of the remark and is
	                				// vertically centered on the remark stroke. It is shifted left
	                				// if it would pass iWidth.
	                				int left = (int) (line.charX[line.remarkEnd + 1] + lineXOffset - 3);
	                				int top = (int) (iUnderLineSpace + lineYOffset + dipOffset / 2 - iRemarkTipDrawable.getIntrinsicHeight() / 2);
            						Rect r = new Rect(left,top,left + iRemarkTipDrawable.getIntrinsicWidth(),top + iRemarkTipDrawable.getIntrinsicHeight());
            						if (r.right > iWidth)
                    				{
            							r.offset(iWidth - r.right, 0);
                					}
            						
            						RemarkTip rt = new RemarkTip();
        							rt.remark = line.remark;
        							rt.bounds = r;
        							iRemarkTipList.add(rt);
            					}
                    		}
                		}
                		else if (lineIndex > selectStart && lineIndex < selectEnd)
                		{
                			// Middle and end lines start one pixel above the previous bottom, so
                			// stacked highlights overlap instead of leaving a seam.
                			selectRegion.top = selectRegion.bottom - 1;
        					selectRegion.bottom = lineYOffset + iUnderLineSpace + 2f;
        					float[] pos = iTextLayout.getCharPositions(line, lineXOffset, lineYOffset);
                			selectRegion.left = line.charX[line.leadingCount] + lineXOffset;
                			selectRegion.right = line.charX[line.charCount - line.trailingCount] + lineXOffset;
                			if (iTextSelectMode)
                    		{
                				// iSelectRegion is widened to the union of all highlighted lines
                				// on the page.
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
                    			paint.setStrokeWidth(dipOffset);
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
                    				int top = (int) (iUnderLineSpace + lineYOffset + dipOffset / 2 - iRemarkTipDrawable.getIntrinsicHeight() / 2);
    	            				Rect r = new Rect(left,top,left + iRemarkTipDrawable.getIntrinsicWidth(),top + iRemarkTipDrawable.getIntrinsicHeight());
    	            				if (r.right > iWidth)
                    				{
    	            					r.offset(iWidth - r.right, 0);
                					}
    	            				
    	            				RemarkTip rt = new RemarkTip();
    	        					rt.remark = line.remark;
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
            				
            				if (line.isHyperLink())
                    		{
            					paint.setColor(iHyperLinkColor);
                			}
            				else {
            					paint.setColor(line.isTitle() ? iTitleTextColor : iTextColor);
    						}
                			
                			// On the end line pos was never shifted, so the offset counts from
                			// character 0. Example: iSelectEnd 4 copies from 10, which is
                			// character 5.
                			System.arraycopy(pos, (iSelectEnd + 1) * 2, pos, 0, line.charCount * 2);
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
                    			paint.setStrokeWidth(dipOffset);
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
                    				int top = (int) (iUnderLineSpace + lineYOffset + dipOffset / 2 - iRemarkTipDrawable.getIntrinsicHeight() / 2);
		            				Rect r = new Rect(left,top,left + iRemarkTipDrawable.getIntrinsicWidth(),top + iRemarkTipDrawable.getIntrinsicHeight());
		            				if (r.right > iWidth)
                    				{
		            					r.offset(iWidth - r.right, 0);
                					}
		            				RemarkTip rt = new RemarkTip();
		        					rt.remark = line.remark;
		        					rt.bounds = r;
		        					iRemarkTipList.add(rt);
            					}
                    		}
                		}
            			else 
            			{
            				if (line.isHyperLink())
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
                    			paint.setStrokeWidth(dipOffset);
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
    	            				int top = (int) (iUnderLineSpace + lineYOffset + dipOffset / 2 - iRemarkTipDrawable.getIntrinsicHeight() / 2);
    	            				Rect r = new Rect(left,top,left + iRemarkTipDrawable.getIntrinsicWidth(),top + iRemarkTipDrawable.getIntrinsicHeight());
    	            				if (r.right > iWidth)
                    				{
    	            					r.offset(iWidth - r.right, 0);
                    				}
    	            				
    	            				RemarkTip rt = new RemarkTip();
            						rt.remark = line.remark;
            						rt.bounds = r;
            						iRemarkTipList.add(rt);
            					}
                    		}
                		}
            		}
            		else 
            		{
            			if (line.isHyperLink())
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
                			paint.setStrokeWidth(dipOffset);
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
	            				int top = (int) (iUnderLineSpace + lineYOffset + dipOffset / 2 - iRemarkTipDrawable.getIntrinsicHeight() / 2);
	            				Rect r = new Rect(left,top,left + iRemarkTipDrawable.getIntrinsicWidth(),top + iRemarkTipDrawable.getIntrinsicHeight());
	            				if (r.right > iWidth)
                				{
	            					r.offset(iWidth - r.right, 0);
                				}
	            				
	            				RemarkTip rt = new RemarkTip();
    							rt.remark = line.remark;
    							rt.bounds = r;
    							iRemarkTipList.add(rt);
            				}
                		}
            		}
            	}
            	// Set last in the body because the loop update reads it to place the next line.
            	lineHeight = line.isParagraphEnd ? iParaSpace : iLineSpace;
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
         
    		// The last line whose top was above heightLimit. If the loop never ran, this becomes
    		// firstLineIndex - 1.
    		iCurrPageInfo.lastLineIndex = lineIndex - 1;
    		// If no break showed up on the page, a next line that starts a new page makes the last
    		// drawn line the break.
    		if (pageBreakLineIndex == -1 && lineIndex < listSize)
    		{
    			TextLine nextLine = (TextLine) lineList.get(lineIndex);
    			if (nextLine.startsNewPage())
    			{
    				pageBreakLineIndex = lineIndex - 1;
    			}
    		}
   
    		// The read percent is updated only for cache draws whose visible end changed. Direct
    		// draws just record the end line.
    		if (aDrawOnCacheCanvas && iVisibleEndLineIndex != lineIndex)
    		{
    			iVisibleEndLineIndex = lineIndex;
    			iTextReader.UpdateReadPercent( Double.NEGATIVE_INFINITY);
    		}
    		iVisibleEndLineIndex = lineIndex;
    		
    		UpdateChapterName(pageBreakLineIndex);
    		TextLayout.onPageDrawn();
        }
        
        // Read info is drawn even when the layout has no lines.
        DoDrawReadInfo(canvas);
        
        if (!aDrawOnCacheCanvas)
        {
        	DoDrawPageEdge(canvas);
        }
        else 
        {
        	// Direct draws always draw the edge. Cached pages redraw it only when flagged, and
        	// iActivePageIndex must be 0 to 2.
        	if (iPageEdgeRefreshFlag[iActivePageIndex])
            {
            	DoDrawPageEdge(canvas);
            	iPageEdgeRefreshFlag[iActivePageIndex] = false;
            }
		}
        
        // Empty cursor bounds are taken to mean that end of the selection is not on this page. The
        // region then extends to the edge of the text area.
        if (isSelect && iTextSelectMode)
        {
        	if (!iSelectUpCursor.getBounds().isEmpty())
            {
        		iSelectRegion.top = iSelectUpCursor.getBounds().top;
        		iSelectUpCursor.draw(canvas);
        		
        		if (iSelectUpCursor.getBounds().right > iWidth)
        		{
        			// A cursor past iWidth overlaps the page edge, so the edge is redrawn on this
        			// cache page's next draw.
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
        
        // Only direct draws lock the surface, so only they post it.
        if (!aDrawOnCacheCanvas)
        {
        	iHolder.unlockCanvasAndPost(canvas);
        	iDrawCache = false;
        }
    }
}
