/*
 * Enumerates the reader setting keys, starting with readerSec and rd_version and going on to font,
 * spacing, color, brightness, speech and background entries. The constants carry no data, so each
 * one's name() is its exact spelling and ordinal() is its declared position. Renaming a constant
 * changes its name, and inserting or reordering constants shifts every later ordinal.
 */
package com.fenneLin.config;

public enum ReaderKey {
    readerSec,
    rd_version,
    rd_nightmode,
    rd_fontunderline,
    rd_fontitalic,
    rd_fontantialias,
    rd_fontshadow,
    rd_fontshadowxoffset,
    rd_fontshadowyoffset,
    rd_fontshadowradius,
    rd_fontbold,
    rd_fontheight,
    rd_readinfofontheight,
    rd_lineheight,
    rd_paraspacerate,
    rd_chardistance,
    rd_pagetopmargin,
    rd_pagebottommargin,
    rd_pageanim,
    rd_pagegesture,
    rd_fontshadowcolor,
    rd_textcolor,
    rd_bgcolor,
    rd_nighttextcolor,
    rd_nightbgcolor,
    rd_brightness2,
    rd_autobrightness,
    rd_ttsidlequit,
    rd_ttsidlequitalways,
    rd_ttsidleexitmode,
    rd_ttsidleexittype,
    rd_ttsidleexittime,
    rd_ttsautostop,
    rd_ttsautoresume,
    rd_ttsfloatbtnhide,
    rd_defaultremarkcolor,
    rd_ttsfilterenable,
    rd_ttsfilterchars,
    rd_ttsspeakrate,
    rd_xunfeittsspeakrate,
    rd_ttsfloatbtnpos,
    rd_nightbrightness2,
    rd_fontscalex,
    rd_horizontalmargin,
    rd_useimgbg,
    rd_fullscreen,
    rd_singlelinetoolbar,
    rd_readbgimg,
    rd_nightuseimgbg,
    rd_nightreadbgimg,
    rd_fontname,
    rd_themestyletype;
}
