/*
 * Lists the reader preference keys for page layout, rotation, auto-read, idle exit, gestures,
 * speech voice, bookshelf display and the read-info column setup. Each constant carries no data:
 * name() returns its declared spelling and ordinal() its position. Renaming a constant alters its
 * name, and inserting or reordering constants changes the ordinals of the ones that follow.
 */
package com.fenneLin.config;

public enum ReaderPref {
    srdpref_reserveline,
    srdpref_charpternewbegin,
    srdpref_prginded,
    srdpref_removeerrbreak_v2,
    srdpref_onelinebreak,
    srdpref_infobarclickable,
    srdpref_pageanimon,
    srdpref_filterspline,
    srdpref_topreadinfo,
    srdpref_bottomreadinfo,
    srdpref_keepscreenon,
    srdpref_directtoread,
    srdpref_keyboardlighton,
    srdpref_gravity,
    srdpref_layoutorientation,
    srdpref_layoutrotation,
    srdpref_rotationorientation,
    srdpref_edgeregionwidth_2,
    srdpref_respfirststep,
    srdpref_lastbookshelfindex,
    srdpref_resttime,
    srdpref_resttimeselected,
    srdpref_layoutpanelastindex,
    srdpref_autoreaddelay,
    srdpref_autoreadtype,
    srdpref_idleexitmode2,
    srdpref_idleexitmodeselected,
    srdpref_readmode2,
    srdpref_gesturetype,
    srdpref_pageedgeon,
    srdpref_movepageaction,
    srdpref_volumepageaction,
    srdpref_deftts,
    srdpref_xunfeittsvoicename,
    srdpref_booknamestyle,
    srdpref_booknamescope,
    srdpref_bookpercentstyle,
    srdpref_bookdefaultcoverstyle,
    srdpref_pageanimtime,
    srdpref_readinfoconfig;
}
