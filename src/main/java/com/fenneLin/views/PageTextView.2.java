package com.fenneLin.views;

import lib.common.text.util.StringUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Region.Op;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenneLin.R;
import com.fenneLin.activityComm.TextReader;
import com.fenneLin.bookstore.BookMeta;
import com.fenneLin.config.Prefs;
import com.fenneLin.chapter.TextLayout;
import com.fenneLin.utils.DeviceInfo;
import com.fenneLin.utils.GeneralUtil;
import java.util.Random;

public class PageTextView extends SurfaceView implements SurfaceHolder.Callback {
	TextReader iTextReader;
	private TextLayout iTextLayout;

	private Rect iCanvasRect = new Rect();

	Bitmap iBgBitmap;
	public int iWidth, iHeight, iMarginHorizontal = 12;
	private int iTitleBarHeight;
	private int iTextColor = Color.BLACK, iPercentTextColor;
	private int iBgColor = Color.WHITE;
	private TextPaint iPercentPaint;

	private boolean[] iPageEdgeRefreshFlag = new boolean[3];
	private Canvas[] iPageCanvas;
	private int iBookHeadPageType = -1;

	int iActivePageIndex = 0;
	boolean iScrollPage = false;

	private boolean iTextSelectMode = false;

	private String iChapterNameOrg = "", iChapterName = "";
	private String iBookName = "";
	private float iChapterWidth;
	private boolean iPageDown = true;
	private float iAutoReadStep;

	/**
	 * Fits the book name and chapter name into the title bar by cutting each one at a pixel width
	 * chosen by the left/right slot types. It returns false only when there is no title bar. Type
	 * pairs not listed here leave both names as they were.
	 */
	private boolean CalcTitleBarXyPos() {
		if (iTitleBarHeight <= 0) {
			return false;
		}
		if (Prefs.defaultIndex.leftType == 0 && Prefs.defaultIndex.rightType == 1) {
			int pos1x = iWidth - iMarginHorizontal * 2 - 30;
			iBookName = iTextReader.iBookName;

			iChapterWidth = iPercentPaint.measureText(iChapterNameOrg);
			float fullWidth = iPercentPaint.measureText(iBookName);

			// If the book name and chapter name do not fit side by side, the book name is cut to
			// the space the chapter leaves. For example, width 480 and margin 12 give pos1x 426. A
			// chapter of 300px leaves 126px for the book name. If the chapter alone is wider than
			// pos1x, the book name is dropped and the chapter is capped at pos1x.
			if(pos1x - fullWidth < iChapterWidth) {
				float remaining = pos1x - iChapterWidth;
				if(remaining > 0) {
					int offset = iPercentPaint.breakText(iBookName, true, remaining, null);
					iBookName = iBookName.substring(0, offset);
				}
				else {
					iBookName = "";
					iChapterWidth = pos1x;
				}
			} else {
				// Both fit, so the chapter may use everything the full book name does not take.
				iChapterWidth = pos1x - fullWidth;
			}

			int offset = iPercentPaint.breakText(iChapterNameOrg, true, iChapterWidth, null);
			iChapterName = iChapterNameOrg.substring(0, offset);
		} else if (Prefs.defaultIndex.leftType == 1 && Prefs.defaultIndex.rightType == 0) {
			int pos1x = iWidth - iMarginHorizontal * 2 - 30;
			iBookName = iTextReader.iBookName;

			iChapterWidth = iPercentPaint.measureText(iChapterNameOrg);
			float fullWidth = iPercentPaint.measureText(iBookName);

			if(pos1x - fullWidth < iChapterWidth) {
				float remaining = pos1x - iChapterWidth;
				if(remaining > 0) {
					int offset = iPercentPaint.breakText(iBookName, true, remaining, null);
					iBookName = iBookName.substring(0, offset);
				}
				else {
					iBookName = "";
					iChapterWidth = pos1x;
				}
			} else {
				iChapterWidth = pos1x - fullWidth;
			}

			int offset = iPercentPaint.breakText(iChapterNameOrg, true, iChapterWidth, null);
			iChapterName = iChapterNameOrg.substring(0, offset);
		} else if (Prefs.defaultIndex.leftType == 0 && Prefs.defaultIndex.rightType == 0) {
			int pos1x = iWidth - iMarginHorizontal * 2 - 30;
			iBookName = iTextReader.iBookName;
			// Both slots hold the book name, so each copy gets half the width (integer division).
			int offset = iPercentPaint.breakText(iBookName, true, pos1x / 2, null);
			iBookName = iBookName.substring(0, offset);
		} else if (Prefs.defaultIndex.leftType == 1 && Prefs.defaultIndex.rightType == 1) {
			int pos1x = iWidth - iMarginHorizontal * 2 - 30;

			int offset = iPercentPaint.breakText(iChapterNameOrg, true, pos1x / 2, null);
			iChapterName = iChapterNameOrg.substring(0, offset);
		} else if (Prefs.defaultIndex.leftType == 0 && Prefs.defaultIndex.rightType == 5) {
			// Type 5 on the other side reserves nothing, so the name may span the whole inner
			// width.
			int pos1x = iWidth - iMarginHorizontal * 2;
			iBookName = iTextReader.iBookName;
			int offset = iPercentPaint.breakText(iBookName, true, pos1x, null);
			iBookName = iBookName.substring(0, offset);
		} else if (Prefs.defaultIndex.leftType == 1 && Prefs.defaultIndex.rightType == 5) {
			int pos1x = iWidth - iMarginHorizontal * 2;

			int offset = iPercentPaint.breakText(iChapterNameOrg, true, pos1x, null);
			iChapterName = iChapterNameOrg.substring(0, offset);
		} else if (Prefs.defaultIndex.leftType == 5 && Prefs.defaultIndex.rightType == 0) {
			int pos1x = iWidth - iMarginHorizontal * 2;
			iBookName = iTextReader.iBookName;
			int offset = iPercentPaint.breakText(iBookName, true, pos1x, null);
			iBookName = iBookName.substring(0, offset);
		} else if (Prefs.defaultIndex.leftType == 5 && Prefs.defaultIndex.rightType == 1) {
			int pos1x = iWidth - iMarginHorizontal * 2;

			int offset = iPercentPaint.breakText(iChapterNameOrg, true, pos1x, null);
			iChapterName = iChapterNameOrg.substring(0, offset);
		} else if (Prefs.defaultIndex.leftType == 0 && Prefs.defaultIndex.rightType >= 2 && Prefs.defaultIndex.rightType <= 4) {
			// A right slot of type 2 to 4 gets the width of three wide glyphs, and the name gets
			// what is left.
			int textLen = (int) iPercentPaint.measureText("国") * 3;
			int pos1x = iWidth - iMarginHorizontal * 2 - textLen;
			iBookName = iTextReader.iBookName;

			int offset = iPercentPaint.breakText(iBookName, true, pos1x, null);
			iBookName = iBookName.substring(0, offset);
		} else if (Prefs.defaultIndex.leftType == 1 && Prefs.defaultIndex.rightType >= 2 && Prefs.defaultIndex.rightType <= 4) {
			int textLen = (int) iPercentPaint.measureText("国") * 3;
			int pos1x = iWidth - iMarginHorizontal * 2 - textLen;

			int offset = iPercentPaint.breakText(iChapterNameOrg, true, pos1x, null);
			iChapterName = iChapterNameOrg.substring(0, offset);
		} else if (Prefs.defaultIndex.leftType >= 2 && Prefs.defaultIndex.leftType <= 4 && Prefs.defaultIndex.rightType == 0) {
			int textLen = (int) iPercentPaint.measureText("国") * 3;
			int pos1x = iWidth - iMarginHorizontal * 2 - textLen;
			iBookName = iTextReader.iBookName;

			int offset = iPercentPaint.breakText(iBookName, true, pos1x, null);
			iBookName = iBookName.substring(0, offset);
		} else if (Prefs.defaultIndex.leftType >= 2 && Prefs.defaultIndex.leftType <= 4 && Prefs.defaultIndex.rightType == 1) {
			int textLen = (int) iPercentPaint.measureText("国") * 3;
			int pos1x = iWidth - iMarginHorizontal * 2 - textLen;

			int offset = iPercentPaint.breakText(iChapterNameOrg, true, pos1x, null);
			iChapterName = iChapterNameOrg.substring(0, offset);
		}
		return true;
	}

	private boolean CanHideSystemUi() {
		// True only on SDK 19 or later when a navigation bar of non-zero height is reported.
		return (Build.VERSION.SDK_INT >= 19 && (GeneralUtil.getNavigationBarHeight(getContext()) > 0));
	}

	/**
	 * Advances auto-reading by one step in the mode set by Prefs.sizeW. Any other mode value
	 * reports true, as if the last page were reached.
	 */
	final boolean DoAutoReadOneFrame() {
		boolean isLastPage = true;
		if (Prefs.sizeW == 0) {
			isLastPage = UpdateAutoReadFrame0();
		} else if (Prefs.sizeW == 1) {
			isLastPage = UpdateAutoReadFrame1(iAutoReadStep);
		} else if (Prefs.sizeW == 2) {
			isLastPage = PageDown(true);
		}
		return isLastPage;
	}

	private void DoDrawCustomCoverBackground(int pageIndex) {
		// The cover style is picked once (0 or 1) and kept for the life of the view. The
		// first-page layout below is drawn whichever value is picked.
		if (iBookHeadPageType == -1) {
			iBookHeadPageType = new Random().nextInt(10000) % 2;
		}
		DoDrawCustomFirstPage1(pageIndex);
	}

	private void DoDrawCustomFirstPage1(int pageIndex) {
		// -1 selects the page slot that is currently active.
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

		// The save pairs with the restore after the intro is drawn, which undoes every clip and
		// the translate made in between.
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
		r.right -= margin / 2;
		// Op.REPLACE discards the earlier clip, so the title may run up to half a margin short of
		// the right edge.
		c.clipRect(r, Op.REPLACE);
		p.setFakeBoldText(true);
		p.setTextSize(GeneralUtil.dip2px(context, 35.0f));
		p.setColor(iTextColor);
		// Centres the text vertically in a band of height bookNameTextSize, giving the baseline as
		// top + (H + textHeight) / 2 - bottom. For example, H 180 with font top -40 and bottom 10
		// gives a baseline of 105, so the glyphs span 65 to 115 around the band centre of 90.
		int actualHeight = (int) (bookNameTextSize - (bookNameTextSize - (p.getFontMetrics().bottom - p.getFontMetrics().top)) / 2 - p.getFontMetrics().bottom
				+ r.top);
		c.drawText(bookInfo.bookName, margin, actualHeight, p);
		c.clipRect(iCanvasRect, Op.REPLACE);

		int blackRectHeight = GeneralUtil.dip2px(getContext(), 40.67f);
		rectHeight = blackRectHeight;
		Rect bandRect = new Rect(0, bookNameTextSize, iCanvasRect.right, bookNameTextSize + rectHeight);
		int[] colors = null;
		if (Prefs.enabledC2) {
			// Both gradient stops are the same translucent colour, so the band is a flat tint.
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
		p.setTextSkewX(-1.0f / 4);
		// The same centring as the title, here inside the author band.
		actualHeight = (int) (blackRectHeight - (blackRectHeight - (p.getFontMetrics().bottom - p.getFontMetrics().top)) / 2 - p.getFontMetrics().bottom
				+ bandRect.top);
		c.drawText(String.format("作者: %s", bookInfo.author), margin, actualHeight, p);

		NinePatchDrawable divideDrawable = null;
		int lineOffset = GeneralUtil.dip2px(context, 5.0f);
		int basePosY = GeneralUtil.dip2px(context, 20.0f);
		int addY = GeneralUtil.dip2px(context, 35.0f);
		if (Prefs.enabledC2) {
			divideDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.ic_boutique_line_wide2);
		} else {
			divideDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.ic_boutique_line_wide);
		}
		rectHeight = divideDrawable.getIntrinsicHeight() + lineOffset;

		p.setTextSkewX(0);
		p.setTextSize(basePosY);
		int posX = bandRect.right + margin;
		actualHeight = basePosY + bandRect.top;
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
		// The intro box starts topHeight below the tinted band and stops one margin above the
		// bottom.
		int snippetBaseY = topHeight + bandRect.bottom;
		if (Prefs.enabledC2) {
			divideDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.ic_boutique_line_widest2);
		} else {
			divideDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.ic_boutique_line_widest);
		}
		bandRect.set(margin, snippetBaseY, iCanvasRect.right - margin, iCanvasRect.bottom - margin);
		divideDrawable.setBounds(bandRect);
		divideDrawable.draw(c);

		AlignedTextView atv = new AlignedTextView(getContext(), p, bandRect.width(), bandRect.height());
		atv.setLineSpacing(GeneralUtil.dip2px(context, 8.0f));
		atv.setDrawBoundPadding(margin, margin, margin, 0);
		if (StringUtils.hasText(bookInfo.intro)) {
			atv.setTextColor(iTextColor);
			atv.setBigCharCount(3);
			atv.setTextAndLayout("简介:\n" + bookInfo.intro);
		} else {
			// no intro: show a promotion text in a shifted color
			int grayColor = Color.red(iTextColor);
			// Shifts only the red channel, wrapping so it stays below 255. For example, red 230 +
			// 60 = 290 becomes 35.
			grayColor += Prefs.enabledC2 ? 20 : 60;
			grayColor %= 255;
			atv.setTextColor(Color.rgb(grayColor, Color.green(iTextColor), Color.blue(iTextColor)));
			atv.setBigCharCount(5);
			atv.setTextAndLayout("完美扉页:\n您想拥有更真实美观的电子书阅读体验吗？墨香书城隆重推出“完美扉页”功能，不管您是阅读本地书籍还是在线书籍，一键智能适配高清封面、书籍类型、最新章节、连载状态等，赶紧来试试吧！！！");
		}

		// AlignedTextView draws from its own origin, so the canvas is moved to the intro box's
		// top-left first.
		c.translate(margin, snippetBaseY);
		atv.onDraw(c);
		c.restore();

		// The page edge is drawn after restore, so it is not clipped. Each slot redraws it only
		// while its flag is set, and the flag is cleared afterwards.
		if (iPageEdgeRefreshFlag[pageIndex]) {
			DoDrawPageEdge(c);
			iPageEdgeRefreshFlag[pageIndex] = false;
		}
	}

	private void DoDrawCustomFirstPage2(int pageIndex) {

	}

	private void DoDrawInBackground() {
		boolean ciRead = (Prefs.sizeY == 1 && !iScrollPage);
		if (ciRead || iTextSelectMode) {
			DoDrawTextContentForFling(true);
		} else {
			DoDrawPageContentInBackground();
		}
	}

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
		// Read types 4 and 5 offer loading the neighbouring chapter. Other types only say the
		// start or end of the book was reached.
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
		// In layout 0 the message is drawn one character per step down a column, stepping valueM +
		// 2 px. Its measured width is used as the column height to centre it. sizeZ picks the
		// column: 0 always uses the right side. 2 uses the right when paging back and the left
		// when paging forward. 1 does the reverse and sits near the bottom.
		if (Prefs.sizeY == 0) {
			if (Prefs.sizeZ == 0) {
				float x = iWidth - Prefs.valueM - 10;
				float y = (float) (iHeight / 2 - p.measureText(text) / 2);
				for (int i = 0; i < text.length(); ++i) {
					c.drawText(text, i, i + 1, x, y, p);
					y = (float) (y + Prefs.valueM + 2);
				}
			} else if (Prefs.sizeZ == 2) {
				float x = !iPageDown ? iWidth - Prefs.valueM - 10 : 10;
				float y = (float) (iHeight / 2 - p.measureText(text) / 2);
				for (int i = 0; i < text.length(); ++i) {
					c.drawText(text, i, i + 1, x, y, p);
					y = (float) (y + Prefs.valueM + 2);
				}
			} else if (Prefs.sizeZ == 1) {
				float x = iPageDown ? iWidth - Prefs.valueM - 10 : 10;
				float y = (float) (iHeight - p.measureText(text) - 20);
				for (int i = 0; i < text.length(); ++i) {
					c.drawText(text, i, i + 1, x, y, p);
					y = (float) (y + Prefs.valueM + 2);
				}
			}
		} else if (Prefs.sizeY == 1) {
			// The paint's alignment is saved and put back so later text keeps its previous
			// alignment.
			Align a = p.getTextAlign();
			p.setTextAlign(Align.CENTER);
			// The message goes at the bottom when paging forward and at the top when paging back.
			float y = iPageDown ? iHeight - Prefs.valueM / 3 - 10 : Prefs.valueM + 10;
			c.drawText(text, iWidth / 2, y, p);
			p.setTextAlign(a);
		}

		if (iPageEdgeRefreshFlag[pageIndex]) {
			DoDrawPageEdge(c);
			iPageEdgeRefreshFlag[pageIndex] = false;
		}
	}

	GradientDrawable iAnimBorderDrawable;
	GradientDrawable iAnimBottomBorderDrawable;

	/**
	 * Draws a 12px shadow strip that fades from half-opaque black to transparent at animX. It is a
	 * vertical strip when verticalDraw is true and a horizontal one otherwise. It is drawn only
	 * when animX lies strictly inside the page. Each drawable is built on first use and reused.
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

				iAnimBorderDrawable.setBounds(animX, 0, animX + 12, iHeight);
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

				iAnimBottomBorderDrawable.setBounds(0, animX, iWidth, animX + 12);
				iAnimBottomBorderDrawable.draw(c);
			}
		}
	}
}
