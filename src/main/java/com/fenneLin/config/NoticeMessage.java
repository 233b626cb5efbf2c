/*
 * Holds one notice's type, text, link, title and second entry, with defaults kept until
 * AppConfig.loadConfig overwrites them; noticeInterval is shared by every instance.
 */
package com.fenneLin.config;

public class NoticeMessage {
	public static int noticeInterval = 30;
	public static String defaultNoticeText = "公告栏板块将及时向您展示各种书友交流、促销限免、热门头条和阅读星内部重要信息，请务必仔细阅读";
	public int msgType = 0;
	public String msg = defaultNoticeText;
	public String url = "";
	public String title = "公告栏";

	public int bookstoreFlag = 1;
	public int msgType2 = 5;
	public String title2 = "换换皮肤 换种心情";
	public String url2 = "com.fenneLin.activityComm.ExtraReader";
}
