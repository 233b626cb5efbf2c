/*
 * Holds the reader's display, font, spacing, speech, brightness, layout and page-turn settings as
 * static fields, so every class in the process reads and writes one shared copy. Most fields start
 * at zero, false or null and carry no real value until something assigns them. The exceptions are
 * autoReadDelays and readInfoConfig, which start with concrete defaults. themeStyleType, themeList
 * and currentTheme work together: the current theme is chosen from the list by matching its type.
 */
package com.fenneLin.config;

import java.util.List;

public class Prefs
{
	public static int nightTitleTextColor = 0;
	public static int nightBgColor = 0;
	public static int brightness = 0;
	public static int nightBrightness = 0;
	public static boolean autoBrightness = false;
	/**
	 * A float, unlike the int xunfeiTtsSpeakRate, so it can hold fractional rates; it stays 0.0
	 * until assigned.
	 */
	public static float ttsSpeakRate = 0.0F;
	public static int xunfeiTtsSpeakRate = 0;
	public static boolean ttsIdleQuit = false;
	public static boolean ttsIdleQuitAlways = false;
	public static int ttsIdleExitMode = 0;
	public static int ttsIdleExitType = 0;
	/**
	 * Held as text, whereas ttsIdleExitMode and ttsIdleExitType are ints; it stays null until
	 * assigned.
	 */
	public static String ttsIdleExitTime = null;
	public static boolean ttsAutoStop = false;
	public static String ttsFloatButtonPos = null;
	public static boolean ttsAutoResume = false;
	public static boolean ttsFloatButtonHide = false;
	public static int defaultRemarkColor = 0;
	public static boolean ttsFilterEnabled = false;
	public static String ttsFilterChars = null;
	public static int lastBookshelfIndex = 0;
	public static int restTime = 0;
	public static int sizeV = 0;
	public static int autoReadType = 0;
	/**
	 * Default delays are 30, 10 and 10. The array is shared, so changing one element changes it
	 * for every reader without reassigning the field.
	 */
	public static int[] autoReadDelays = new int[]{30, 10, 10};
	public static int readMode = 0;
	public static int gestureType = 0;
	public static int configVersion = 0;
	public static String readBgImage = null;
	public static boolean nightUseImgBg = false;
	public static String nightReadBgImage = null;
	public static String fontName = null;
	/**
	 * Setting this field alone does not change currentTheme, which is chosen again only when the
	 * reader config is loaded or reset.
	 */
	public static int themeStyleType = 0;
	/**
	 * The reading themes (FileSession) from LocalStore.loadThemes; null until the config is loaded.
	 */
	public static List themeList = null;
	/**
	 * The theme whose type is themeStyleType, picked when the reader config is loaded or reset.
	 */
	public static FileSession currentTheme = null;
	public static boolean topReadInfo = false;
	public static boolean bottomReadInfo = false;
	/**
	 * Created once when the class loads, with slots 0 to 4. Because one mutable object is shared,
	 * calling parse on it changes the values for every reader. Assigning a new ColumnIndex instead
	 * replaces the object for everyone.
	 */
	public static ColumnIndex readInfoConfig = ColumnIndex.defaults();
	public static boolean pageEdgeOn = false;
	public static int idleExitMode = 0;
	public static int sizeAC = 0;
	public static int movePageAction = 0;
	public static int volumePageAction = 0;
	public static int defaultTts = 0;
	public static String xunfeiTtsVoiceName = null;
	public static int bookNameStyle = 0;
	public static boolean bookNameScope = false;
	public static int bookPercentStyle = 0;
	public static int bookDefaultCoverStyle = 0;
	public static int pageAnimTime = 0;
	public static boolean paragraphIndent = false;
	public static boolean reserveLine = false;
	public static boolean chapterNewBegin = false;
	public static boolean infoBarClickable = false;
	public static boolean filterSpLine = false;
	public static boolean keepScreenOn = false;
	public static boolean directToRead = false;
	public static boolean keyboardLightOn = false;
	public static boolean gravityOn = false;
	public static int layoutOrientation = 0;
	public static int layoutRotation = 0;
	public static int rotationOrientation = 0;
	public static boolean useImgBg = false;
	public static boolean fullScreen = false;
	public static int layoutPanelLastIndex = 0;
	public static boolean nightMode = false;
	public static int fontUnderline = 0;
	public static boolean fontItalic = false;
	public static boolean fontBold = false;
	public static boolean fontAntiAlias = false;
	public static boolean fontShadow = false;
	public static int fontShadowColor = 0;
	public static int fontShadowXOffset = 0;
	public static int fontShadowYOffset = 0;
	public static int fontShadowRadius = 0;
	public static int fontHeight = 0;
	public static int readInfoFontHeight = 0;
	public static int fontScaleX = 0;
	public static int horizontalMargin = 0;
	public static int lineSpace = 0;
	public static int paraSpaceRate = 0;
	public static int pageTopMargin = 0;
	public static int pageBottomMargin = 0;
	public static int charDistance = 0;
	public static int pageAnim = 0;
	public static int textColor = 0;
	public static int titleTextColor = 0;
	public static int bgColor = 0;
	public static int nightTextColor = 0;
}
