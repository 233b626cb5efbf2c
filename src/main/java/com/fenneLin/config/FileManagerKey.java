/*
 * Lists the file-manager setting keys, starting with filemanSec; renaming a constant changes the
 * string its name() returns.
 */
package com.fenneLin.config;

public enum FileManagerKey {
    filemanSec,
    fm_lastdir,
    fm_userinitdir,
    fm_viewtype,
    fm_backaction3,
    fm_sysbackuptype,
    fm_shakefunctype,
    fm_shakefuncsens,
    fm_filefolderordertype,
    fm_sorttype,
    fm_sortascend,
    fm_toolbarvisible,
    fm_hidefilesvisible,
    fm_lockstart,
    fm_lastfocusIndex;
}
