package com.fenneLin.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.fenneLin.config.Prefs;
import com.fenneLin.utils.GeneralUtil;

public class PageTextView extends SurfaceView implements SurfaceHolder.Callback {
	private float iTextYPos;

	private int iPercentBarHeight;
	private int iBatteryRectHeight;
	public int iPageEdgeWidth;
	private int iPercentFontSize;
	private int iBatteryFontSize;


	private GradientDrawable iPageEdgeShadow;
	private TextPaint iPercentPaint;

	public int iMarginHorizontal = 12;
	public int iMarginTop = 6;
	private int iPercentTextColor;
	private boolean iAutoReading;
	private int iAutoCountTextColor;
	private int iBgColor = 0xFFFFFFFF;

	private Bitmap iPageEdgeBitmap;
	private Canvas iPageEdgeCanvas;

	private boolean[] iPageEdgeRefreshFlag = new boolean[3];


	private Rect iCanvasRect = new Rect();

	public int iOldWidth;
	Bitmap iBgBitmap;

	public int iWidth;
	public int iHeight;
	
	int iActivePageIndex = 0;

	
	private int iSysStatusBarHeight = 0;

	private Canvas[] iPageCanvas;
	
	public boolean iBookBegin;
	
	private Drawable iSelectUpCursor = null;
	private Drawable iSelectDownCursor = null;
	
	private boolean iTextSelectMode = false;
	
	private StringBuilder  iPercentSb = new StringBuilder(10);

	private int iBatteryInfo = 100;
	private Rect iTopBatteryRect = new Rect();
	private Rect iTopBatteryHeadRect = new Rect();
	private Rect iBottomBatteryRect = new Rect();
	private Rect iBottomBatteryHeadRect = new Rect();
	private int iOldPercentBarHeight;
	private int iOldTitleBarHeight;
	private float iTextYPosTop = 0;
	private int iTitleBarHeight;
	private String iChapterName = "";
	private String iBookName="";
	private String iCurDateStr;

	private void DoDrawPageEdge(Canvas c) {
		if (!Prefs.showPageEdge)
			return;
		// 绘制书脊阴影
		boolean redraw = iPageEdgeRefreshFlag[2];
		// The edge bitmap is cached and rebuilt only when its size no longer matches
		// iPageEdgeWidth x iHeight. The old one is recycled first so its pixel memory is freed
		// before the new allocation.
		if (iPageEdgeBitmap == null || iPageEdgeBitmap.getWidth() != iPageEdgeWidth
				|| iPageEdgeBitmap.getHeight() != iHeight) {
			if (iPageEdgeBitmap != null) {
				iPageEdgeBitmap.recycle();
			}
			iPageEdgeBitmap = Bitmap.createBitmap(iPageEdgeWidth, iHeight, Bitmap.Config.RGB_565);
			// The canvas is reused and re-pointed at the new bitmap instead of being recreated on
			// every resize.
			if (iPageEdgeCanvas == null)
				iPageEdgeCanvas = new Canvas(iPageEdgeBitmap);
			else
				iPageEdgeCanvas.setBitmap(iPageEdgeBitmap);
			redraw = true;

		}
		// Index 2 of iPageEdgeRefreshFlag is this cached edge. Other code sets it to force a
		// repaint without a resize.
		if (redraw) {
			// The shadow gradient runs from black to transparent, left to right. It starts fully
			// opaque in dark mode and half opaque (0x7F alpha) otherwise.
			if (Prefs.darkPageEdge)
				iPageEdgeShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xFF000000, 0 });
			else
				iPageEdgeShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x7F000000, 0 });
			iPageEdgeShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			if (iBgBitmap != null) {
				// The edge is three strips, each about a third of iPageEdgeWidth wide, each inset
				// further vertically and with a narrower shadow (4, 3, 2 px). For width 30 and
				// vspace 3, the strips span x 0-11, 11-21 and 21-30, with tops at 3, 6 and 8.
				int p = 3;
				// The source is the rightmost columns of the background. They are one column wider
				// than edge/3 to match the first strip's +1 width.
				int ox = iBgBitmap.getWidth() - iPageEdgeWidth / p - 1;
				int vspace = GeneralUtil.dip2px(getContext(), 1.5f);
				Rect srect = new Rect(ox, 0, iBgBitmap.getWidth(), iBgBitmap.getHeight());
				Rect drect = new Rect(0, vspace, iPageEdgeWidth / p + 1, iHeight - vspace);
				iPageEdgeCanvas.drawBitmap(iBgBitmap, srect, drect, null);
				iPageEdgeShadow.setBounds(drect.left, drect.top, drect.left + 4, drect.bottom);
				iPageEdgeShadow.draw(iPageEdgeCanvas);

				drect.offset(drect.width(), 0);
				drect.top += vspace;
				drect.bottom -= vspace;
				drect.right = drect.left + iPageEdgeWidth / p;
				srect.left = srect.right - iPageEdgeWidth / p;
				iPageEdgeCanvas.drawBitmap(iBgBitmap, srect, drect, null);
				iPageEdgeShadow.setBounds(drect.left, drect.top, drect.left + 3, drect.bottom);
				iPageEdgeShadow.draw(iPageEdgeCanvas);

				drect.offset(drect.width(), 0);
				// The third strip's extra inset is one pixel less than the others, but never below
				// 1.
				vspace = vspace - 1;
				if (vspace <= 1) {
					vspace = 1;
				}
				drect.top += vspace;
				drect.bottom -= vspace;
				drect.right = iPageEdgeWidth;
				// The last strip takes whatever width remains up to iPageEdgeWidth, so the
				// integer-division remainder lands here.
				srect.left = srect.right - drect.width();

				iPageEdgeCanvas.drawBitmap(iBgBitmap, srect, drect, null);
				iPageEdgeShadow.setBounds(drect.left, drect.top, drect.left + 2, drect.bottom);
				iPageEdgeShadow.draw(iPageEdgeCanvas);
			} else {
				// Without a background bitmap, each strip is filled with iBgColor through a clip,
				// giving the same stepped shape.
				int p = 3;
				int vspace = GeneralUtil.dip2px(getContext(), 1.5f);
				Rect drect = new Rect(0, vspace, iPageEdgeWidth / p + 1, iHeight - vspace);

				iPageEdgeCanvas.save();
				iPageEdgeCanvas.clipRect(drect);
				iPageEdgeCanvas.drawColor(iBgColor);
				iPageEdgeCanvas.restore();

				iPageEdgeShadow.setBounds(drect.left, drect.top, drect.left + 4, drect.bottom);
				iPageEdgeShadow.draw(iPageEdgeCanvas);

				drect.offset(drect.width(), 0);
				drect.top += vspace;
				drect.bottom -= vspace;
				drect.right = drect.left + iPageEdgeWidth / p;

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
		// The cached edge is stretched into the area between iWidth and iOldWidth. That area is to
		// the right of the text page.
		Rect drect = new Rect(iWidth, 0, iOldWidth, iHeight);
		c.drawBitmap(iPageEdgeBitmap, null, drect, null);
	}


	/**
	 * This repaints only the title bar and the bottom percent bar on the active page canvas. It
	 * does nothing at the start of the book, when the canvas is missing, or when
	 * NeedUpdatePercentBar() reports no change.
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
		// The union clip limits the background repaint to the top strip plus the bottom strip, so
		// page text between them is kept.
		c.clipRect(0, 0, iWidth, iTitleBarHeight, Region.Op.UNION);
		if (iBgBitmap != null) {
			c.drawBitmap(iBgBitmap, null, iCanvasRect, null);
		} else {
			c.drawColor(iBgColor);
		}
		DoDrawReadInfo(c);
		c.restore();
		// The background repaint erases any selection cursor that overlaps a bar, so cursors
		// reaching into a bar are drawn again after the clip is restored. Both cursors must be
		// non-null while iTextSelectMode is set.
		if (iTextSelectMode) {
			if (!iSelectUpCursor.getBounds().isEmpty()) {
				if (iSelectUpCursor.getBounds().top < iTitleBarHeight + iSysStatusBarHeight + iMarginTop) {
					iSelectUpCursor.draw(c);
					// A cursor sticking out past iWidth covers the page edge, so that page's edge
					// is flagged for redraw.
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

	int iTimeCount;

	/**
	 * This draws book name, chapter, battery, date or percent into the slots chosen by
	 * Prefs.readInfoLayout. The top slots accept codes 0-4, the bottom slots only 2-4. Any other
	 * code draws nothing. Cases change text size, alignment and style, so these are reset after
	 * each switch.
	 */
	private void DoDrawReadInfo(Canvas c) {
		iPercentPaint.setPathEffect(null);
		iPercentPaint.setStyle(Paint.Style.FILL);
		if (iTitleBarHeight > 0) {
			// Battery rectangles and baselines are computed only while the rect is empty. They
			// come from the "Old" bar heights, so they stay fixed until the rect is cleared.
			if (iTopBatteryRect.isEmpty()) {
				iPercentPaint.setTextSize(iPercentFontSize);
				Paint.FontMetrics fm = iPercentPaint.getFontMetrics();
				float fh = fm.bottom - fm.top;
				// The baseline centres the font height in the title bar below the status bar. For
				// a title bar of 40, fh 20, fm.bottom 5 and no status bar: 40 - 10 - 5 = 25.
				iTextYPosTop = iSysStatusBarHeight + iOldTitleBarHeight - (float) (iOldTitleBarHeight - fh) / (float) 2
						- (float) (fm.bottom);
				iTopBatteryRect.top = (iOldTitleBarHeight - iBatteryRectHeight) / 2 + 2;
				iTopBatteryRect.bottom = iTopBatteryRect.top + iBatteryRectHeight;

				iTopBatteryRect.left = iMarginHorizontal + 1;
				// The battery body is twice as wide as it is high. For height 10 that gives a
				// 20-wide body and a head spanning y +2..-2 and 2 px wide (20/10).
				iTopBatteryRect.right = iTopBatteryRect.left + 2 * iBatteryRectHeight;
				iTopBatteryHeadRect.set(iTopBatteryRect);
				iTopBatteryHeadRect.inset(0, iTopBatteryRect.height() / 4);
				iTopBatteryHeadRect.offset(iTopBatteryRect.width() / 10, 0);
				// Only the head's right edge keeps the width/10 offset. Its left edge is butted
				// against the body.
				iTopBatteryHeadRect.left = iTopBatteryRect.right;
			}
			iPercentPaint.setColor(iPercentTextColor);
			iPercentPaint.setTextSize(iPercentFontSize);
			iPercentPaint.setTextAlign(Paint.Align.LEFT);;
			switch (Prefs.readInfoLayout.topLeft) {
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
				// The battery percent uses the smaller battery font and is raised by a third of
				// the size difference. That difference is integer division.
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
			switch (Prefs.readInfoLayout.topRight) {
			case 0:
				c.drawText(iBookName, iWidth - iMarginHorizontal, iTextYPosTop, iPercentPaint);
				break;
			case 1:
				c.drawText(iChapterName, iWidth - iMarginHorizontal, iTextYPosTop, iPercentPaint);
				break;
			case 2:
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
				// The bottom baseline is approximated as the battery centre plus half the font
				// size.
				iTextYPos = iBottomBatteryRect.centerY() + iPercentFontSize / 2;
			}
			iPercentPaint.setColor(iPercentTextColor);
			iPercentPaint.setTextSize(iPercentFontSize);
			iPercentPaint.setTextAlign(Paint.Align.LEFT);
			switch (Prefs.readInfoLayout.bottomLeft) {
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
			// In auto-read mode 2, the countdown replaces the bottom-centre slot. The normal text
			// colour is restored afterwards.
			if (iAutoReading && Prefs.autoReadMode == 2) {
				iPercentPaint.setColor(iAutoCountTextColor);
				c.drawText(String.format("倒计时: %02d", iTimeCount), iWidth / 2, iTextYPos, iPercentPaint);
				iPercentPaint.setColor(iPercentTextColor);
			} else {
				switch (Prefs.readInfoLayout.bottomCenter) {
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
			switch (Prefs.readInfoLayout.bottomRight) {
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

}
