/*
 * Gives LogCache the PageNode of a page.
 */
package com.fenneLin.stats;

/**
 * 页面实现者实现该接口返回当前page的pageid和pagename
 *
 */
public interface PageProvider {
	public String getPageName();
	public long getPageId();
	public PageNode getPageNode();
}
