/*
 * Renders text as a view that does its own line breaking and glyph placement. Latin letter runs
 * break as whole words, other characters break one at a time, and some punctuation is moved across
 * the break. setText only flags the text as changed. The next onMeasure fixes the width,
 * RequestBreakLines fills iLines through SmartBreakText and breakText, and buildTextPositions
 * fills iTextPos with an x,y pair per glyph. onDraw reads those two lists and adds the enlarged
 * head characters, an emphasised range and an optional leading drawable. Every width comes from
 * per-character tables that must exist before any break is made.
 */
package com.fenneLin.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenneLin.R;
import com.fenneLin.config.Offset;
import com.fenneLin.config.Prefs;
import com.fenneLin.utils.GeneralUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class AlignedTextView extends View implements AutoNightRefresh {
	private int iColor;
	private int iEmphasisColor;
	/**
	 * Integer.MIN_VALUE means unset: onDraw then uses iColor for the head, and skips the head
	 * background when iEmphasisBgColor is unset.
	 */
	private int iHeadEmphasisColor = Integer.MIN_VALUE;
	private int iEmphasisBgColor = Integer.MIN_VALUE;
	private Drawable iListDrawable;
	private Drawable iHeadDrawable;
	/**
	 * Horizontal room kept for the list drawable. It is subtracted from the break width in
	 * breakText and added to every x in buildTextPositions.
	 */
	private int iListModeCharXOffset;
	/**
	 * When true, each paragraph gets two ideographic spaces in front before it is broken;
	 * setHeadDrawable also switches this on.
	 */
	private boolean iPrgInded;
	private boolean iFrontPunctuationEnable = true;
	private int iCharDistance = 0;
	/**
	 * Number of leading characters of the first line drawn at iTextSize + iBigCharSizeMore;
	 * breaking and positioning both charge the extra size for them.
	 */
	private int iBigCharCount = 0;
	/**
	 * Character offsets of the emphasised range, end exclusive, matched in onDraw against a
	 * running sum of line lengths; -1 turns emphasis off.
	 */
	private int iEmphasisFirst = -1;
	private int iEmphasisEnd = -1;
	private int iBigCharSizeMore = 0;
	
	/**
	 * Forces measureWidth to break the lines again even when the width has not changed.
	 */
	private boolean iTextChanged;
	
	/**
	 * Pairs of inclusive bounds; breakText tests only the first pair when deciding punctuation at
	 * a break.
	 */
	public static final char KAsciiMarkBegin = (char) 0x21;
	public static final char KAsciiMarkEnd = (char) 0x2F;
	public static final char KAsciiMarkBegin2 = (char) 0x3A;
	public static final char KAsciiMarkEnd2 = (char) 0x3F;
	public static final char KAsciiMarkBegin3 = (char) 0x5B;
	public static final char KAsciiMarkEnd3 = (char) 0x60;
	public static final char KAsciiMarkBegin4 = (char) 0x7B;
	public static final char KAsciiMarkEnd4 = (char) 0xFF;
	//标点符号的Unicode编码范围
	public static final char KCjkMarkBegin = (char)0x3001;
	public static final char KCjkMarkEnd = (char)0x303F;
	public static final char KFullwidthMarkBegin = (char)0xFF00;
	public static final char KFullwidthMarkEnd = (char)0xFFEF;
	public static final char KSpecialChsBegin = (char)0x2010;
	public static final char KSpecialChsEnd = (char)0x2026;
	
	public static final char KAlign_Left = 0;
	public static final char KAlign_Right = 1;
	public static final char KAlign_Center = 2;
	public static final char KAlign_Adjust = 3;
	
	/**
	 * Not final: InitFontSizeTable sets it to the decoded table length, and every table lookup
	 * uses it as the exclusive upper bound.
	 */
	private static int KAsciiCharCount=256;
	/**
	 * Inclusive range size: 0x2026 - 0x2010 + 1 = 23 entries in the special width table.
	 */
	private static final int KChsSpecialSymbol = KSpecialChsEnd - KSpecialChsBegin + 1;

	/**
	 * Metrics are whole pixels truncated from the paint; the ascent is negative, so subtracting it
	 * moves the first baseline down.
	 */
	private int iLineSpace;
	private int iTextHeight;
	private int iDescent;
	private int iAscent;
	
	private int iLineCount;
	private int iMaxLines;
	/**
	 * Extra space above the first baseline, kept for enlarged head characters or a head drawable
	 * taller than a text line.
	 */
	private int iTopMorePadding = 0;
	
	/**
	 * Width the lines are broken against. measureWidth sets it, or the four-argument constructor
	 * does.
	 */
	private float iTotalWidth;
	private float iTotalHeight;
	
	private Paint iPaint;
	
	/**
	 * iLines holds String lines. iTextPos holds one float[] per line at the same index, but only
	 * when the alignment is not centre.
	 */
	private ArrayList iLines = new ArrayList();
	private ArrayList iTextPos = new ArrayList();
	
	private boolean iAutoAligned;
	private String iText;
	private int iTextAlign;

	/**
	 * 表示某个char所表示字符的宽度，ascii码用同样大小的应该可以算出字符，所以这里只有ASCII码的字符宽度
	 */
	private float[] iAsciiFontWidth;
	private static String iAsciiCharTable;
	private float[] iSpecialChsFontWidth;
	private static String iSpecialChsCharTable;
	/**
	 * Width used for every character outside the two tables.
	 */
	private float iChsCharWidth;
	private float iTextSize;
	/**
	 * When set, PrepareDraw picks between these and iTextColorNight; both must then be non-null.
	 */
	private Offset iTextColorDay;
	private Offset iTextColorNight;

	/**
	 * Delegates with null attrs, so every attribute read in that constructor falls back to its
	 * default.
	 */
	public AlignedTextView(Context context) {
		this(context, null);
	}

	/**
	 * Runs the plain initialisation first, then initialises again with the given paint. The fixed
	 * size replaces values set at measure time, and iTotalHeight is later used by
	 * setDrawBoundPadding.
	 */
	public AlignedTextView(Context context, Paint paint, int w, int h) {
		this(context);
		InitAlignedTextView(context, paint);
		iTotalWidth = w;
		iTotalHeight = h;
	}

	public AlignedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Must come before the attribute reads, because setTextColor and SetTextSizeInner below
		// dereference iPaint.
		InitAlignedTextView(context, null);

		// A spacing of 0 keeps the 6 dp default, and a line count overrides max lines.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AlignedTextView);
		float f = a.getDimension(R.styleable.AlignedTextView_atvLineSpacing, 0);
		if (f != 0)
			iLineSpace = (int) f;

		iLineCount = a.getInt(R.styleable.AlignedTextView_atvLineCount, 0);
		iMaxLines = a.getInt(R.styleable.AlignedTextView_atvMaxLines, Integer.MAX_VALUE);

		if (iLineCount > 0)
			iMaxLines = iLineCount;

		// setText only flags the change, so a text size read later from the attributes still
		// applies to the first break.
		CharSequence text = a.getString(R.styleable.AlignedTextView_atvText);

		if (text != null) {
			setText(text.toString());
		}

		setTextColor(a.getColor(R.styleable.AlignedTextView_atvTextColor, 0xFF000000));
		
		f = a.getDimension(R.styleable.AlignedTextView_atvTextSize, 0);

		if (f > 0){
			SetTextSizeInner(f);
		}

		a.recycle();
	}

	/**
	 * Sums each glyph width plus the head enlargement, e.g. two glyphs of 10 with an extra 4 give
	 * 28.
	 */
	private float MesureBigTextWidth(String str){
		int totalLen = str.length();
		float totalWidth = 0;
		for (int j = 0; j < totalLen; j++) {
			char c = str.charAt(j);
			totalWidth += GetCharWidth(c) + iBigCharSizeMore;
		}
		return totalWidth;
	}
	
	/**
	 * setTextColor already invalidates, so only the branch without day/night colours needs an
	 * explicit invalidate.
	 */
	private void PrepareDraw() {
		if(iTextColorDay!=null){
			if(Prefs.nightMode){
				setTextColor(iTextColorNight.value);
			}else{
				setTextColor(iTextColorDay.value);
			}
		}else{
			invalidate();
		}
	}
	
	/**
	 * iLines is cleared before the early return but iTextPos is cleared only after it, so an empty
	 * text or zero width leaves the old positions.
	 */
	private void RequestBreakLines(){
		iLines.clear();
		
		if (iTotalWidth <= 0 || iText == null || iText.length() <= 0)
			return;

		iTextPos.clear();
		
		String textRemaining = iText;
		StringBuilder buff = null;
		while (true) {
			// Splits on LF; a CR just before the LF is dropped, so CRLF text yields the same
			// lines.
			int n = textRemaining.indexOf(0xA);
			String text = null;
			
			if (n == -1) {
				text = textRemaining;
				textRemaining = "";
			} else {
				if(n > 0 && textRemaining.charAt(n-1) == 0xD){//去掉行尾的0xD
					text = textRemaining.substring(0, n-1);
				}else{
					text = textRemaining.substring(0, n);
				}
				
			}
			
			// 中间的空行也要占一行，只有最后一段为空时才跳过
			if (n != -1 || text.length() > 0) {
				if(iPrgInded){
					if(buff==null){
						buff = new StringBuilder();
					}
					buff.setLength(0);
					// SmartBreakText counts these two ideographic spaces as leading blanks, so an
					// empty indented paragraph still becomes one empty line.
					buff.append("　　");
					buff.append(text);
					text = buff.toString();
				}
				SmartBreakText(text);
			}
			if (n == -1){
				break;
			}
			
			// Skips control characters, spaces and ideographic spaces after the newline, stopping
			// at the next LF. "a\n  b" continues with "b", while "a\n\nb" continues with "\nb" and
			// so yields an empty line.
			int totalLen = textRemaining.length();
			for (n++; n < totalLen; n++) {
				char c = textRemaining.charAt(n);
				if (c == 0xA || (c > 0x20 && c != 0x3000)){
					break;
				}
			}
			textRemaining = textRemaining.substring(n);
		}
		
		// Centre alignment draws whole strings with Paint.Align.CENTER, so it needs no positions.
		// The first baseline is paddingTop - ascent + iTopMorePadding, e.g. 3 - (-15) + 0 = 18,
		// and each line adds iTextHeight + iLineSpace.
		if (iTextAlign != KAlign_Center){
			int count = iLines.size();
			if(count > 0){
				float y = getPaddingTop() - iAscent + iTopMorePadding;
				for (int i = 0; i < count; i++) {
					float[] textPos = buildTextPositions((String) iLines.get(i), y, i==0);
					iTextPos.add(textPos);
					y += (iTextHeight + iLineSpace);
				}
			}
		}
		// One line centres the view in its RelativeLayout and more lines align it left; the rule
		// is added to whatever rules the layout params already hold.
		if(iAutoAligned && getParent() instanceof RelativeLayout){
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)getLayoutParams();
			if(iLines.size()<=1){
				lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}else{
				lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
		}
	}
	
	/**
	 * Height is the truncated descent minus the truncated ascent, e.g. 3 - (-14) = 17.
	 */
	private void SetTextSizeInner(float f){
		iTextSize = f;
		iPaint.setTextSize(iTextSize);
		iAscent = (int) iPaint.ascent();
		iDescent = (int) iPaint.descent();
		iTextHeight = (int) Math.ceil(iDescent - iAscent);
		
		// The old tables hold widths of the old size, so they are built again and the lines
		// are broken again at the next measure.
		iAsciiFontWidth = null;
		InitFontSizeTable();
		iTextChanged = true;
		
		requestLayout();
		invalidate();
	}
	
	/**
	 * Counts leading and trailing blanks, meaning ideographic spaces, chars up to space and chars
	 * 0x81–0xFF. breakText uses the counts only to detect an all-blank line.
	 */
	private void SmartBreakText(String s) {
		int totalLen = s.length();
		
		int i = 0;
		int beginCharCount = 0, endCharCount = 0;
		for (i = 0; i < totalLen; i++) {
			char c = s.charAt(i);
			if (c == '　' || c <= ' ' || (c <= 0xFF && c >= 0x81)) {
				beginCharCount++;
			} else
				break;
		}

		for (i = totalLen - 1; i >= 0; i--) {
			char c = s.charAt(i);
			if (c == '　' || c <= ' ' || (c <= 0xFF && c >= 0x81)) {
				endCharCount++;
			} else
				break;
		}

		breakText(s, iTotalWidth, beginCharCount, endCharCount, 0);
	}

	/**
	 * Greedy breaker that appends to iLines and stops at iMaxLines. A line reaching the last
	 * allowed slot ends with an ellipsis, and the rest of the paragraph is dropped.
	 */
	private void breakText(String s, float totalWidth, int beginCharCount, int endCharCount, int adjustAimLineCount) {
		int totalLen = s.length();
		// An all-blank string such as three spaces gives 3 - 3 <= 3, so it becomes a single empty
		// line.
		if ((totalLen - endCharCount) <= beginCharCount) {
			if (iLines.size() < iMaxLines) {
				iLines.add("");
			}
			return;
		}

		if (iLines.size() >= iMaxLines)
			return;

		float[] wordWidth = new float[1];
		int wordLen = 0;

		float currentWidth = 0;
		int currentCharCount = 0;

		totalWidth -= getPaddingLeft() + getPaddingRight();
		
		// Every glyph width includes iCharDistance, so one is added back because the last glyph's
		// trailing gap need not fit.
		totalWidth += iCharDistance;
		
		if(iListDrawable!=null){
			totalWidth -= iListModeCharXOffset;
		}
		for (int i = 0; i < totalLen; i++) {
			char c = s.charAt(i);
			// A run of ASCII letters that fits on a line is placed whole; if it would overflow the
			// current line, the line closes before it and the run starts the next line.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				wordLen = GetWord(s, i, wordWidth);
				if (wordWidth[0] <= totalWidth) {
					currentWidth += wordWidth[0];
					if (currentWidth > totalWidth) {
						if (iLines.size() == iMaxLines - 1) {
							// Last allowed line: its text runs from the line start to i - 1 with
							// an ellipsis appended, and the method returns.
							iLines.add(String.format("%s…", s.substring(i - currentCharCount, i - 1)));
							return;
						}
						iLines.add(s.substring(i - currentCharCount, i));
						currentWidth = 0;
						currentCharCount = 0;
						// Stepping back lets the loop's increment read the same character again as
						// the first of the new line.
						i--;
						if (iLines.size() >= iMaxLines) {
							currentCharCount = 0;
							break;
						}
					} else {
						// Jumps past the rest of the word; the loop's own increment supplies the
						// final step.
						i += (wordLen - 1);
						currentCharCount += wordLen;
					}
				} else {
					// 单词比一行还宽时按字符折行
					currentWidth += GetCharWidth(c);
					// The extra size applies only while the first line of the whole text is being
					// built, since iLines is still empty then.
					if(i<iBigCharCount&&iLines.size()==0){
						currentWidth += iBigCharSizeMore;
					}
					
					if (currentWidth > totalWidth) {
						if (iLines.size() == iMaxLines - 1) {
							iLines.add(String.format("%s…", s.substring(i - currentCharCount, i - 1)));
							return;
						}
						iLines.add(s.substring(i - currentCharCount, i));
						currentWidth = 0;
						currentCharCount = 0;
						i--;
						if (iLines.size() >= iMaxLines) {
							currentCharCount = 0;
							break;
						}
					} else {
						currentCharCount++;
					}
				}
			} else {
				currentWidth += GetCharWidth(c);
				if(i<iBigCharCount&&iLines.size()==0){
					currentWidth += iBigCharSizeMore;
				}
				if (currentWidth > totalWidth) {
					// Both quote marks lie inside 0x2010–0x2026, so they must be tested before the
					// range checks. A closing quote is kept on the full line, and an opening quote
					// starts the next line.
					if(iFrontPunctuationEnable){
						if(c == (char)0x201D){//向前折行
							i++;
							currentCharCount++;
						}else if(c == (char)0x201C){
						}else if(c>=KFullwidthMarkBegin && c<=KFullwidthMarkEnd
								|| c>=KCjkMarkBegin && c<=KCjkMarkEnd
								|| c>=KSpecialChsBegin &&c<=KSpecialChsEnd
								|| c>=KAsciiMarkBegin && c<= KAsciiMarkEnd){//向后借折行
							// Both values drop by one, so the line start i - currentCharCount
							// stays fixed and only its end moves back.
							i--;
							currentCharCount--;
						}
					}
					if (iLines.size() == iMaxLines - 1) {
						iLines.add(String.format("%s…", s.substring(i - currentCharCount, i - 1)));
						return;
					}

					// After a punctuation step-back, the previous character moves down with the
					// punctuation mark, so the mark never starts a line.
					iLines.add(s.substring(i - currentCharCount, i));
					currentWidth = 0;
					currentCharCount = 0;
					i--;
					if (iLines.size() >= iMaxLines) {
						currentCharCount = 0;
						break;
					}
				} else {
					currentCharCount++;
				}
			}
		}

		// The unfinished tail becomes the last line if room remains.
		if (currentCharCount > 0 && iLines.size() < iMaxLines)
			iLines.add(s.substring(totalLen - currentCharCount, totalLen));
	}

	/**
	 * Height is lines × text height + gaps × spacing + padding + iTopMorePadding, with at least
	 * iLineCount lines. For example 3 lines of 17 with spacing 6 and padding 3+3 give 51 + 12 + 6
	 * = 69.
	 */
	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		int result = 0;
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			int lineCount = iLines.size();
			if(lineCount > 0){
				lineCount = Math.max(lineCount, iLineCount);
				result = lineCount * iTextHeight + (lineCount - 1) * iLineSpace + getPaddingTop() + getPaddingBottom();
			}else{
				// With no lines, iLineCount rows are reserved, each with its own padding; a count
				// of 0 leaves only iTopMorePadding.
				result = (iTextHeight  + getPaddingTop() + getPaddingBottom())* iLineCount;
			}
			result += iTopMorePadding;
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * AT_MOST asks for the unbroken text width plus padding, capped by the limit. UNSPECIFIED
	 * returns 0 and keeps iTextChanged set.
	 */
	private int measureWidth(int measureSpec) {//这里有指定宽度时按指定来显示
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		int result = 0;
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			int textWidth = iText == null ? 0 : (int) (iPaint.measureText(iText) + getPaddingLeft() + getPaddingRight());
			result = Math.min(textWidth, specSize);
		} else {
			result = 0;
			return result;
		}

		// Reads as (nonzero and changed width) or text changed. A text change with width 0 still
		// clears the flag, and RequestBreakLines then just empties the lines.
		if (result != 0 && iTotalWidth != result || iTextChanged) {
			iTextChanged = false;
			iTotalWidth = result;
			RequestBreakLines();
		}
		return result;
	}
	
	/**
	 * Looks up chars below KAsciiCharCount in the first table and 0x2010–0x2026 in the second; any
	 * other char gets the single CJK width. Each result includes iCharDistance.
	 */
	public float GetCharWidth(char c) {
		if (c >= 0 && c < KAsciiCharCount) {
			return iAsciiFontWidth[c]+iCharDistance;
		} else if (c>=KSpecialChsBegin&&c<=KSpecialChsEnd) {
			return iSpecialChsFontWidth[c-KSpecialChsBegin]+iCharDistance;
		} else {
			return iChsCharWidth+iCharDistance;
		}
	}

	/**
	 * Returns the length of the ASCII letter run starting at start, 0 if none, and leaves its
	 * total width in wordWidth[0]. For example "ab," at 0 gives 2.
	 */
	public int GetWord(String str, int start, float[] wordWidth) {
		wordWidth[0] = 0;
		int i = 0;
		int strLen = str.length();
		while (start + i <= strLen - 1) {
			char c = str.charAt(start + i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				wordWidth[0] += iAsciiFontWidth[c] + iCharDistance;
				if(start + i<iBigCharCount&&iLines.size()==0){
					wordWidth[0] += iBigCharSizeMore;
				}
			}else
				break;
			
			i++;
		}

		return i;
	}

	public void InitAlignedTextView(Context context, Paint paint) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			//使用软件层绘制，而不是GPU硬件加速
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
		
		iFrontPunctuationEnable = true;
		iTextAlign = KAlign_Adjust;
		// Default line spacing is 6 dp; a nonzero atvLineSpacing replaces it.
		iLineSpace = GeneralUtil.dip2px(context, 6.0f);
		
		iColor = 0xFF000000;
		iEmphasisColor = 0xFFFF0000;
		
		if (paint != null) {
			// With a paint given, the view does not draw itself, and widths come from a copy of
			// that paint. Without one, the tables are built at 16 px until a text size is set.
			setWillNotDraw(true);
			iPaint = new Paint(paint);
			
			iTextSize = iPaint.getTextSize();
			iAscent = (int) iPaint.ascent();
			iDescent = (int) iPaint.descent();
			iTextHeight = (int) Math.ceil(iDescent - iAscent);
			
			InitFontSizeTable();
		} else {
			iPaint = new Paint();
			iPaint.setAntiAlias(true);
			SetTextSizeInner(16);
			iPaint.setColor(iColor);
			
			// Gives 3 px vertical padding only when neither top nor bottom padding is set.
			if(getPaddingTop()<=0 && getPaddingBottom()<=0){
				setPadding(getPaddingLeft(), 3, getPaddingRight(), 3);
			}
		}
	}
	
	public void InitFontSizeTable(){
		// Tables are built from the paint size current at that time, and kept until
		// SetTextSizeInner drops them for a new size.
		if(iAsciiFontWidth!=null){
			return;
		}
		// The character tables are static and built once for all instances; the width arrays
		// belong to each instance and its paint.
		if(iAsciiCharTable == null){
			byte[] tmp = new byte[KAsciiCharCount];
			for(int i = 0;i<KAsciiCharCount;i++){
				tmp[i] = (byte) i;
			}
			// ISO-8859-1 maps each byte to the char of the same value, so the table holds chars
			// 0-255. KAsciiCharCount then takes the decoded length, so the table and every range
			// check agree.
			iAsciiCharTable = new String(tmp, StandardCharsets.ISO_8859_1);
			KAsciiCharCount = iAsciiCharTable.length();
		}
		
		// Writes each char low byte first, so decoding as UTF-16LE gives 0x2010..0x2026 in order:
		// 23 chars from 46 bytes.
		if(iSpecialChsCharTable == null){
			int count = KChsSpecialSymbol * 2;
			byte[] tmp = new byte[count];
			
			for(int i = 0,j=KSpecialChsBegin;i<KChsSpecialSymbol;i++,j++){
				char c = (char) j;
				tmp[i*2] = (byte) c;
				tmp[i*2+1] = (byte) (c>>8);
			}
			
			try {
				iSpecialChsCharTable = new String(tmp, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		int count = KAsciiCharCount;
		iAsciiFontWidth = new float[count];
		for(int i = 0;i<count;i++){
			iAsciiFontWidth[i] = iPaint.measureText(iAsciiCharTable, i, i+1);
		}
		
		count = KChsSpecialSymbol;
		iSpecialChsFontWidth = new float[count];
		for(int i = 0;i<count;i++){
			iSpecialChsFontWidth[i] = iPaint.measureText(iSpecialChsCharTable, i, i+1);
		}
		// This one glyph's width is used for every character outside the two tables.
		iChsCharWidth = iPaint.measureText("国");
	}
	
	@Override
	public void RedrawSelf(){
		PrepareDraw();
	}
	
	public void SetColors(Offset color_day, Offset color_night){
		iTextColorDay = color_day;
		iTextColorNight = color_night;
		
		RedrawSelf();
	}
	
	/**
	 * A 1 px shadow shifted 1 px up; radius 0 removes the paint's shadow layer.
	 */
	public void SetFontShadow(boolean shadow, int shadowColor){
		if(shadow){
			iPaint.setShadowLayer(1, 0, -1, shadowColor);
		}else{
			iPaint.setShadowLayer(0, 0, 0, shadowColor);
		}
	}

	/**
	 * Starts x at the left padding plus the list offset. On the head line, head glyphs advance x
	 * by their enlarged width but get no slots, so the remaining glyphs take the first slots and
	 * the trailing slots stay zero.
	 */
	public float[] buildTextPositions(String line, float y, boolean head) {
		int totalLen = line.length();
		
		float[] textPos = new float[2 * totalLen];
		float totalWidth = getPaddingLeft();
		
		if(iListDrawable!=null){
			totalWidth += iListModeCharXOffset;
		}
		int indentCount=0;
		for (int j = 0; j < totalLen; j++) {
			char c = line.charAt(j);
			float charWidth = 0;
			if (c >= 0 && c < KAsciiCharCount) {
				charWidth = iAsciiFontWidth[c] + iCharDistance;
			} else if (c>=KSpecialChsBegin&&c<=KSpecialChsEnd) {
				charWidth = iSpecialChsFontWidth[c-KSpecialChsBegin]+iCharDistance;
			} else {
				charWidth = iChsCharWidth+iCharDistance;
			}
			
			if(head&&j<iBigCharCount){
				indentCount++;
				totalWidth += charWidth + iBigCharSizeMore;
			}else{
				textPos[2 * (j-indentCount)] = totalWidth;
				textPos[2 * (j-indentCount) + 1] = y;
				totalWidth += charWidth;
			}
		}

		// Slack left on the line; one iCharDistance is added back because the last glyph's gap
		// does not need to fit.
		float spaceHit = iTotalWidth - getPaddingRight() - totalWidth + iCharDistance;
		// Positions stay unadjusted for lines of 0 or 1 char, for any alignment other than adjust,
		// and for head lines with at most one plain char.
		if (totalLen <= 1 || iTextAlign != KAlign_Adjust || (head&&iBigCharCount>=totalLen-1)) {
			return textPos;
		}

		// Slack of 2 px or less, or more than two CJK widths, is left alone, so a short final line
		// is not stretched. For example slack 12 over 7 chars gives 2 per gap, and char j moves
		// right 2j.
		float lineSpaceHit = (iChsCharWidth+iCharDistance)*2;
		if(spaceHit > 2 && spaceHit<=iChsCharWidth+iCharDistance){
			if(head && iBigCharCount>0){
				spaceHit = (spaceHit / (totalLen - iBigCharCount - 1));
			}else{
				spaceHit = (spaceHit / (totalLen - 1));
			}
		}else if(spaceHit>iChsCharWidth+iCharDistance && spaceHit<=lineSpaceHit){
			if(head && iBigCharCount>0){
				spaceHit = (spaceHit / (totalLen - iBigCharCount - 1));
			}else{
				spaceHit = (spaceHit / (totalLen - 1));
			}
		}else if(spaceHit>lineSpaceHit){
			return textPos;
		}else{
			return textPos;
		}
		
		for (int j = 1; j < totalLen; j++) {
			textPos[j * 2] += (spaceHit * j);
		}
		
		return textPos;
	}

	public String getText() {
		return iText;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = iLines.size();
		if (count <= 0)
			return;

		// Paint.Align.CENTER draws around x, so x is half the broken width.
		if (iTextAlign == KAlign_Center) {
			iPaint.setColor(iColor);
			iPaint.setTextAlign(Paint.Align.CENTER);

			float y = getPaddingTop() - iAscent + iTopMorePadding;
			float x = iTotalWidth / 2;
			for (int i = 0; i < count; i++) {
				canvas.drawText((String) iLines.get(i), x, y, iPaint);
				y += (iTextHeight + iLineSpace);
			}
		} else {
			int y = getPaddingTop() - iAscent + iTopMorePadding;
			// Centres the list drawable on the first line. For y 18, ascent -15, descent 4 and
			// height 10: bottom = 18 + 2 - (2 + 15 - 10) / 2 = 17 with integer division, so top =
			// 7.
			if(iListDrawable!=null){
				Rect bounds = new Rect();
				int intrinsicWidth = iListDrawable.getIntrinsicWidth();
				if (intrinsicWidth == -1) {
					intrinsicWidth = iListDrawable.getBounds().width();
				}
				bounds.left = getPaddingLeft();
				bounds.right = bounds.left+intrinsicWidth;
				int intrinsicHeight = iListDrawable.getIntrinsicHeight();
				if (intrinsicHeight == -1) {
					intrinsicHeight = iListDrawable.getBounds().height();
				}
				bounds.bottom = y + iDescent/2 - (iDescent/2 - iAscent - intrinsicHeight)/2;
				bounds.top = bounds.bottom - intrinsicHeight;
				
				iListDrawable.setBounds(bounds);
				iListDrawable.draw(canvas);
			}else if(iHeadDrawable!=null){
				Rect bounds = new Rect();
				int intrinsicWidth = iHeadDrawable.getIntrinsicWidth();
				if (intrinsicWidth == -1) {
					intrinsicWidth = iHeadDrawable.getBounds().width();
				}
				bounds.left = getPaddingLeft();
				bounds.right = bounds.left+intrinsicWidth;
				
				// The head drawable sits on the first baseline plus half the descent;
				// setHeadDrawable reserves iTopMorePadding when it is taller than a text line.
				bounds.bottom = y + iDescent/2;
				int intrinsicHeight = iHeadDrawable.getIntrinsicHeight();
				if (intrinsicHeight == -1) {
					intrinsicHeight = iHeadDrawable.getBounds().height();
				}
				bounds.top = bounds.bottom-intrinsicHeight;
					
				iHeadDrawable.setBounds(bounds);
				iHeadDrawable.draw(canvas);
			}
			int startPos = 0;
			if(iBigCharCount>0){//只有第一行可以强调
				int x = getPaddingLeft();
				startPos = 1;
				String firstLine = (String) iLines.get(0);
				// A first line shorter than the head count, such as an empty one, is all head.
				int bigCount = Math.min(iBigCharCount, firstLine.length());
				String headText = firstLine.substring(0, bigCount);
				iPaint.setTextSize(iTextSize + iBigCharSizeMore);
				
				if(iEmphasisBgColor != Integer.MIN_VALUE){
					iPaint.setStyle(Paint.Style.FILL);
					iPaint.setColor(iEmphasisBgColor);
					int textWidth = (int) iPaint.measureText(headText);
					// Background spans the enlarged glyph height up from the descent line, 2 px
					// higher and 4 px lower.
					int bottom = y + iDescent;
					int top = bottom - (int)(iPaint.descent() - iPaint.ascent());
					Rect rect = new Rect(x,
							top - 2, 
							x + textWidth, 
							bottom + 4);
					canvas.drawRect(rect, iPaint);
				}
				
				iPaint.setColor(iHeadEmphasisColor != Integer.MIN_VALUE ? iHeadEmphasisColor : iColor);
				canvas.drawText(headText, x, y, iPaint);
				
				iPaint.setTextSize(iTextSize);
				iPaint.setColor(iColor);
				// The rest of the first line uses iTextPos[0], whose first slots
				// buildTextPositions filled after the head glyphs.
				canvas.drawPosText(firstLine.substring(bigCount), (float[])iTextPos.get(0), iPaint);
			}
			if(iEmphasisFirst >= 0 && iEmphasisEnd > iEmphasisFirst){
				// index is the running end offset and last the start offset of the current line.
				// They count only lines from startPos and include indent spaces but not newlines.
				int index = 0;
				int last = 0;
				for(int i = startPos;i<count;i++){
					String line = (String)iLines.get(i);
					index += line.length();
					float[] pos = (float[])iTextPos.get(i);
					// The range starts in this line: the text before it, the emphasised part and
					// any text after it are each drawn with a matching slice of positions, because
					// drawPosText needs two floats per char.
					if(iEmphasisFirst<index && iEmphasisFirst>=last){
						String part = line.substring(0, iEmphasisFirst-last);
						int n = 0;
						if(part != null && (n = part.length())>0){
							float[] tmp = new float[n*2];
							System.arraycopy(pos, 0, tmp, 0, 2*n);
							iPaint.setColor(iColor);
							canvas.drawPosText(part, tmp, iPaint);
						}
						
						if(iEmphasisEnd < index){
							part = line.substring(iEmphasisFirst-last, iEmphasisEnd-last);
						}else{
							part = line.substring(iEmphasisFirst-last);
						}
						
						if(part != null && (n=part.length())>0){
							float[] tmp = new float[n*2];
							System.arraycopy(pos, 2*(iEmphasisFirst-last), tmp, 0, 2*n);
							iPaint.setColor(iEmphasisColor);
							canvas.drawPosText(part, tmp, iPaint);
						}
						
						if(iEmphasisEnd < index){
							part = line.substring(iEmphasisEnd-last);
							if(part != null && (n = part.length())>0){
								float[] tmp = new float[n*2];
								System.arraycopy(pos, 2*(iEmphasisEnd-last), tmp, 0, 2*n);
								iPaint.setColor(iColor);
								canvas.drawPosText(part, tmp, iPaint);
							}
						}
					}else if(iEmphasisFirst < last && iEmphasisEnd >= index){
						iPaint.setColor(iEmphasisColor);
						canvas.drawPosText(line, pos, iPaint);
					}else if(iEmphasisEnd < index
							&& iEmphasisEnd >= last){
						String part = line.substring(0, iEmphasisEnd-last);
						int n = 0;
						if(part != null && (n=part.length())>0){
							float[] tmp = new float[n*2];
							System.arraycopy(pos, 0, tmp, 0, 2*n);
							iPaint.setColor(iEmphasisColor);
							canvas.drawPosText(part, tmp, iPaint);
						}

						part = line.substring(iEmphasisEnd-last);
						if(part != null && (n=part.length())>0){
							float[] tmp = new float[n*2];
							System.arraycopy(pos, 2*(iEmphasisEnd-last), tmp, 0, 2*n);
							iPaint.setColor(iColor);
							canvas.drawPosText(part, tmp, iPaint);
						}
					}else{
						iPaint.setColor(iColor);
						canvas.drawPosText(line, pos, iPaint);
					}
					last = index;
				}
			}else{
				iPaint.setColor(iColor);
				for(int i = startPos;i<count;i++){
					canvas.drawPosText((String)iLines.get(i), (float[])iTextPos.get(i), iPaint);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is measured first so the lines are broken before measureHeight counts them.
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	public void setAutoAligned(boolean aFlag){
		iAutoAligned = aFlag;
	}
	
	/**
	 * Extra size becomes 2 dp when it is currently zero or negative, and 0 otherwise.
	 */
	public void setBigCharCount(int count) {
		setBigCharCountAndSize(count, iBigCharSizeMore > 0 ? 0 : GeneralUtil.dip2px(getContext(), 2));
	}

	public void setBigCharCountAndSize(int aCount, int aSizeDelta) {
		iBigCharCount = aCount;
		iBigCharSizeMore = aSizeDelta;
		if(iBigCharSizeMore > 0){
			iPaint.setTextSize(iTextSize + iBigCharSizeMore);
			// Extra top room is the enlarged text height minus the normal one, e.g. 20 - 17 = 3.
			// Nothing here sets iTextChanged, so lines already broken keep their old widths.
			iTopMorePadding = (int) Math.ceil(iPaint.descent() - iPaint.ascent()) - iTextHeight;
			iPaint.setTextSize(iTextSize);
		}else{
			iTopMorePadding = 0;
		}
	}

	public void setBigCharTextColor(int color) {
		iHeadEmphasisColor = color;
	}

	public void setCharDistance(int distance) {
		iCharDistance = distance;
	}
	
	public void setDrawBoundPadding(int left, int top, int right, int bottom){
		setPadding(left, top, right, bottom);
		
		float totalHeight = iTextHeight + iLineSpace;
		// Lines that fit in the fixed height, truncated: (100 - 3 - 3) / (17 + 6) = 4.
		iMaxLines = (int) ((iTotalHeight - getPaddingTop() - getPaddingBottom())/totalHeight);
	}

	public void setEmphasisBgColor(int c) {
		iEmphasisBgColor = c;
	}

	public void setEmphasisTextColor(int c) {
		iEmphasisColor = c;
	}
	
	public void setEmphasisTextRange(int lastStart, int lastEnd) {
		iEmphasisFirst = lastStart;
		iEmphasisEnd = lastEnd;
	}

	public void setFrontPunctuationEnable(boolean enable) {
		iFrontPunctuationEnable = enable;
	}

	public void setHeadDrawable(Drawable head) {
		iHeadDrawable = head;
		// A head drawable also turns paragraph indentation on, and removing it turns indentation
		// off.
		iPrgInded = iHeadDrawable != null;
		if(iHeadDrawable!=null){
			int intrinsicHeight = iHeadDrawable.getIntrinsicHeight();
			if (intrinsicHeight == -1) {
				intrinsicHeight = iHeadDrawable.getBounds().height();
			}
			// iTopMorePadding is only raised here, never lowered for a smaller drawable.
			if(intrinsicHeight > iTextHeight){
				iTopMorePadding = intrinsicHeight - iTextHeight;
			}
		}
	}

	public void setHeadListDrawable(Drawable head) {
		iListDrawable = head;
		if(iListDrawable!=null){
			iListModeCharXOffset = iListDrawable.getIntrinsicWidth();
			if (iListModeCharXOffset == -1) {
				iListModeCharXOffset = iListDrawable.getBounds().width();
			}
			// The offset is the drawable width, intrinsic or else from its bounds, plus 10 dp.
			iListModeCharXOffset += GeneralUtil.dip2px(getContext(), 10);
		}else{
			iListModeCharXOffset = 0;
		}
	}

	public void setLineCount(int count) {
		// Counts of zero or less are ignored and change nothing.
		if (count > 0) {
			iLineCount = count;
			iMaxLines = iLineCount;
		}
	}

	public void setLineSpacing(int spacing) {
		iLineSpace = spacing;
	}
	
	public void setMaxLines(int maxLines) {
		iMaxLines = maxLines;
	}

	public void setPrgInded(boolean indent) {
		iPrgInded = indent;
	}

	/**
	 * The break is deferred to the next measure through iTextChanged.
	 */
	public void setText(String s) {
		iText = s;
		iTextChanged = true;
		requestLayout();
		invalidate();
	}

	public void setTextAlign(int align) {
		iTextAlign = align;
	}
	
	/**
	 * Breaks at once against the current iTotalWidth without requesting layout, so the measured
	 * height is not updated here.
	 */
	public void setTextAndLayout(String s) {
		iText = s;
		RequestBreakLines();
	}

	public void setTextColor(int color) {
		iColor = color;
		iPaint.setColor(iColor);
		invalidate();
	}

	public void setTextSize(float textSize) {
		// The value goes through GeneralUtil.sp2px before use.
		SetTextSizeInner(GeneralUtil.sp2px(getContext(), textSize));
	}

	public void setTextSize(int unit, float textSize) {
		Context c = getContext();
		Resources r = null;
		// Without a context, system resources supply the display metrics used for the conversion.
		if (c == null)
			r = Resources.getSystem();
		else
			r = c.getResources();
		textSize = TypedValue.applyDimension(unit, textSize, r.getDisplayMetrics());
		SetTextSizeInner(textSize);
	}
}
