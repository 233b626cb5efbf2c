/*
 * Plain holder for one reading theme's settings, with public fields and no logic. Most day
 * settings have a matching field with a "night" prefix: reading background, text and title
 * colours, image background flag and path, background colour, and the font shadow values. Font,
 * sizes, spacing and padding have one value for both modes.
 */
package com.fenneLin.config;

/**
 * A reading theme: day and night colours and backgrounds, font, text sizes, spacing, padding and
 * shadows (themestyle.json, LocalStore.loadThemes/saveThemes).
 */
public class FileSession {
	public String name;
	public int type;
	public String readbg;
	public int textcolor;
	public int titleTextcolor;
	public boolean useImgBg;
	public String imgBgPath;
	public int bgcolor;
	public String nightreadbg;
	public int nighttextcolor;
	public int nighttitletextcolor;
	public boolean nightuseimgbg;
	public String nightimgbgpath;
	public int nightbgcolor;
	public String readfont;
	public String fontpath;
	public int textsize;
	public int readinfotextsize;
	public int wordspace;
	public int linespace;
	public int paraspacerate;
	public int toppadding;
	public int bottompadding;
	public int leftpadding;
	public int rightpadding;
	public int underline;
	public int fontscalex;
	public boolean fontshadow;
	public int fontshadowcolor;
	public int fontshadowx;
	public int fontshadowy;
	public int fontshadowr;
	public boolean nightfontshadow;
	public int nightfontshadowcolor;
	public int nightfontshadowx;
	public int nightfontshadowy;
	public int nightfontshadowr;
	public boolean fontbold;
	public boolean fontsmooth;
}
