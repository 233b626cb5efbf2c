/*
 * Holds the statistics state of one page visit: session, page and origin ids and names, optional
 * content and linker ids, and the database rowId that LogCache fills in on insert.
 */
package com.fenneLin.stats;

public class PageNode {
	public long rowId;
	public boolean enabled = true;
	public long sessionId;
	public long pageId;
	public long originPageId;
	public long contentId;
	public long linkerId;
	public int linkerType;
	public String pageName;
	public String originPageName;
	/**
	 * 
	 * @param sessionId 本次会话id
	 * @param pageId 本页id
	 * @param pageName 本页名称
	 * @param originPageId 上一页id
	 * @param originPageName 上一页名称
	 */
	public PageNode(long sessionId, long pageId, String pageName, long originPageId, String originPageName) {
		this.sessionId = sessionId;
		this.pageId = pageId;
		this.pageName = pageName;
		this.originPageId = originPageId;
		this.originPageName = originPageName;
	}
}
