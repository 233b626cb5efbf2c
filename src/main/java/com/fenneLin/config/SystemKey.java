package com.fenneLin.config;

/**
 * systemSec is ordinal 0. Each constant's name() is its exact identifier, including trailing
 * digits.
 */
public enum SystemKey {
    systemSec,
    syspref_booksorttype,   //书架排序方式
    syspref_bookshelfviewtype,  //书架界面显示类型
    syspref_beginsearchpath,    //初始开始目录
    syspref_appfullscreen2,     //App全屏显示
    syspref_toolbarvisible,     //工具栏显示
    syspref_bookascend,         //书籍排序升序
    syspref_wifisyncpath,       //Wifi同步固定目录
    syspref_activityanimstyle,  //App采用哪种动画风格
    syspref_yunfilefolderordertype, //文件夹排序在前
    syspref_yunsorttype, //网盘文件排序方式
    syspref_yunsortascend;  //网盘文件排序升序
}
