/*
 * Stores statistics records in local database tables and turns them into JSON array strings for
 * upload. Each kind of record has a save method, a get method that serialises the cached rows, and
 * a clear method that deletes the same rows. StatsUploader calls the get method and calls the
 * clear method only after the server accepts the data. Page views are grouped by the static
 * sessionId, and a PageNode's rowId links each savePageView call to its later updatePageOutTime
 * call.
 */
package com.fenneLin.stats;

import android.content.ContentValues;

import com.fenneLin.config.BooksDatabase;
import com.fenneLin.config.CursorWrapper;
import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.utils.GeneralUtil;

import org.json.JSONObject;

public class LogCache {

	/**
	 * Generated once when the class loads and shared by every page view of this run. The page-view
	 * read and clear methods skip rows carrying this id, so the session still being recorded is
	 * never sent or deleted.
	 */
	public static long sessionId = GeneralUtil.GeneratePageSessionId();
	
	/**
	 * Deletes every cached credits row; any database error is only printed.
	 */
	public static void clearUserCredits() {
		try {
			BooksDatabase.getInstance(NetSdkManager.getAppContext()).execSQL("DELETE FROM UserCreditsCache");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 保存阅读点击
	 */
	public static void saveChapterClick(int bid, int freeType, int chapterId, String username, String userPhone) {
		try {
			ContentValues values = new ContentValues();
			values.put("bid", bid);
			values.put("freetype", freeType);
			values.put("chapterId", chapterId);
			values.put("username", username);
			values.put("userphone", userPhone);
			// If the insert throws, the click is printed and lost, because nothing retries it.
			BooksDatabase.getInstance(NetSdkManager.getAppContext()).insert("ChapterClickCache", values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取缓存的阅读记录
	 */
	public static String getChapterClicks() {
		// Returns null when the table is empty or the query fails, so callers treat null as
		// "nothing to send". Two rows give "[{...},{...}]", and each object holds bid, type,
		// chapterId, username and userphone.
		String result = null;
		try {
			CursorWrapper cursor = BooksDatabase.getInstance(NetSdkManager.getAppContext()).
					query("SELECT bid, freetype, chapterId, username, userphone FROM ChapterClickCache", null);
			if(cursor.getCount() > 0) {
				boolean isFirst = true;
				StringBuilder sb = new StringBuilder();
				sb.append("[");
				while(cursor.moveToNext()) {
					// A comma goes before every object except the first, so the array never has a
					// leading or trailing comma.
					if(!isFirst)
						sb.append(",");
					sb.append("{");
					sb.append("\"bid\":").append(cursor.getInt(0));
					// The freetype column is sent under the key "type".
					sb.append(",\"type\":").append(cursor.getInt(1));
					sb.append(",\"chapterId\":").append(cursor.getInt(2));
					// A null column becomes "" through the optString default, and quote() adds the
					// quotes and escapes special characters so the output stays valid JSON.
					sb.append(",\"username\":").append(JSONObject.quote(cursor.optString(3, "")));
					sb.append(",\"userphone\":").append(JSONObject.quote(cursor.optString(4, "")));
					sb.append("}");
					isFirst = false;
				}
				sb.append("]");
				result = sb.toString();
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * 清除缓存的阅读记录
	 */
	public static void clearChapterClicks() {
		try {
			BooksDatabase.getInstance(NetSdkManager.getAppContext()).execSQL("DELETE FROM ChapterClickCache");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 保存移动验证码错误
	 */
	public static void saveVerifyCodeError(String username, int result, int tryTimes, String chargeChannel, String errorPage) {
		try {
			ContentValues values = new ContentValues();
			values.put("username", username);
			values.put("result", result);
			values.put("trytimes", tryTimes);
			values.put("cmccchannel", chargeChannel);
			values.put("extra", errorPage);
			// Stored in seconds, while page-view times are stored in milliseconds.
			values.put("time", System.currentTimeMillis()/1000);
			BooksDatabase.getInstance(NetSdkManager.getAppContext()).insert("VerifyCodeAndErrorCache", values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取移动验证码错误列表
	 */
	public static String getVerifyCodeErrors(int limit) {
		String result = null;
		try {
			CursorWrapper cursor;
			// A limit of zero or less reads every row; otherwise it reads the oldest rows by id.
			// For example, 20 gives "LIMIT 0,20".
			if(limit <= 0)
				cursor = BooksDatabase.getInstance(NetSdkManager.getAppContext()).query("SELECT id, username, result, trytimes, cmccchannel, time, extra FROM VerifyCodeAndErrorCache ORDER BY id ASC", null);
			else
				cursor = BooksDatabase.getInstance(NetSdkManager.getAppContext()).query("SELECT id, username, result, trytimes, cmccchannel, time, extra FROM VerifyCodeAndErrorCache ORDER BY id ASC LIMIT 0," + limit, null);
			if(cursor.getCount() > 0) {
				boolean isFirst = true;
				StringBuilder sb = new StringBuilder();
				sb.append("[");
				while(cursor.moveToNext()) {
					if(!isFirst)
						sb.append(",");
					sb.append("{");
					// The id column is selected only so the rows can be ordered; it is not put
					// into the JSON.
					sb.append("\"username\":").append(JSONObject.quote(cursor.optString(1, ""))); //用户名
					sb.append(",\"result\":").append(cursor.getInt(2)); //错误原因
					sb.append(",\"tryTimes\":").append(cursor.getInt(3)); //已尝试次数
					sb.append(",\"chargeChannel\":").append(JSONObject.quote(cursor.optString(4, "")));
					sb.append(",\"time\":").append(cursor.getLong(5)); //时间
					sb.append(",\"errorPage\":").append(JSONObject.quote(cursor.optString(6, ""))); //哪个页面出现的错误
					sb.append("}");
					isFirst = false;
				}
				sb.append("]");
				result = sb.toString();
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * 清除移动验证码错误列表
	 */
	public static void clearVerifyCodeErrors(int limit) {
		try {
			// Uses the same oldest-first selection as getVerifyCodeErrors, so passing the same
			// limit after an upload targets the rows that were read.
			if(limit <= 0)
				BooksDatabase.getInstance(NetSdkManager.getAppContext()).execSQL("DELETE FROM VerifyCodeAndErrorCache");
			else
				BooksDatabase.getInstance(NetSdkManager.getAppContext()).execSQL("DELETE FROM VerifyCodeAndErrorCache WHERE id IN (SELECT id FROM VerifyCodeAndErrorCache ORDER BY id ASC LIMIT 0, "
						+ limit + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Inserts one row when a page opens, with in_time and out_time both set to the current time in
	 * milliseconds. Nothing is saved when the node is disabled. The content and linker columns are
	 * written only when their ids are positive.
	 */
	public static void savePageView(PageProvider pageProvider) {
		PageNode pageNode = null;
		try {
			pageNode = pageProvider.getPageNode();
			if(pageNode.enabled == false)
				return;
			ContentValues values = new ContentValues();
			values.put("session_id", pageNode.sessionId);
			values.put("origin_page_name", pageNode.originPageName);
			values.put("origin_page_id", pageNode.originPageId);
			values.put("page_name", pageNode.pageName);
			values.put("page_id", pageNode.pageId);
			long currTime = System.currentTimeMillis();
			values.put("in_time", currTime);
			values.put("out_time", currTime);
			if(pageNode.contentId > 0)
				values.put("content_id", pageNode.contentId);
			if(pageNode.linkerId > 0) {
				values.put("linker_id", pageNode.linkerId);
				values.put("linker_type", pageNode.linkerType);
			}
			long ret = BooksDatabase.getInstance(NetSdkManager.getAppContext()).insert("PagesClickCache", values);
			// updatePageOutTime finds the row through this id, so savePageView must run first for
			// the same node.
			pageNode.rowId = ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves out_time to now and also records content or linker ids that were set after the row was
	 * inserted. The row is matched by pageNode.rowId.
	 */
	public static void updatePageOutTime(PageProvider pageProvider) {
		PageNode pageNode = null;
		try {
			pageNode = pageProvider.getPageNode();
			if(pageNode.enabled == false)
				return;
			ContentValues values = new ContentValues();
			values.put("out_time", System.currentTimeMillis());
			if(pageNode.contentId > 0)
				values.put("content_id", pageNode.contentId);
			if(pageNode.linkerId > 0) {
				values.put("linker_id", pageNode.linkerId);
				values.put("linker_type", pageNode.linkerType);
			}
			BooksDatabase.getInstance(NetSdkManager.getAppContext()).update("PagesClickCache", values, "id = ?", new String[] {String.valueOf(pageNode.rowId)});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String getPageViews() {
		String result = null;
		try {
			// The subquery takes the session_id of the lowest-id row outside the current session,
			// and the outer query returns every row of that one session. For example, if the rows
			// belong to sessions A, A, B and the current one, the A rows are returned now and the
			// B rows on the next call.
			CursorWrapper cursor = BooksDatabase.getInstance(NetSdkManager.getAppContext()).
					query("SELECT * FROM PagesClickCache WHERE session_id = (SELECT session_id FROM PagesClickCache WHERE session_id != ? ORDER BY id ASC LIMIT 0, 1)",
							new String[] {String.valueOf(sessionId)});
			if(cursor.getCount() > 0) {
				boolean isFirst = true;
				StringBuilder sb = new StringBuilder();
				sb.append("[");
				while(cursor.moveToNext()) {
					if(!isFirst)
						sb.append(",");
					sb.append("{");
					// getColumnIndex is needed because the query uses SELECT *, and optLong
					// returns 0 for a null column.
					sb.append("\"sessionId\":").append(cursor.optLong(cursor.getColumnIndex("session_id"), 0));
					sb.append(",\"originId\":").append(cursor.optLong(cursor.getColumnIndex("origin_page_id"), 0));
					sb.append(",\"originName\":").append(JSONObject.quote(cursor.optString(cursor.getColumnIndex("origin_page_name"), "")));
					sb.append(",\"id\":").append(cursor.optLong(cursor.getColumnIndex("page_id"), 0));
					sb.append(",\"name\":").append(JSONObject.quote(cursor.optString(cursor.getColumnIndex("page_name"), "")));
					sb.append(",\"inTime\":").append(cursor.optLong(cursor.getColumnIndex("in_time"), 0));
					sb.append(",\"outTime\":").append(cursor.optLong(cursor.getColumnIndex("out_time"), 0));
					long contentId = cursor.optLong(cursor.getColumnIndex("content_id"), 0);
					// Only positive ids are sent, matching how savePageView and updatePageOutTime
					// store them.
					if(contentId > 0)
						sb.append(",\"contentId\":").append(contentId);
					long linkerId = cursor.optLong(cursor.getColumnIndex("linker_id"), 0);
					if(linkerId > 0) {
						sb.append(",\"linkerId\":").append(linkerId);
						sb.append(",\"linkerType\":").append(cursor.optInt(cursor.getColumnIndex("linker_type"), 0));
					}
					sb.append("}");
					isFirst = false;
				}
				sb.append("]");
				result = sb.toString();
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	public static void clearPageViews() {
		try {
			// Picks the same oldest non-current session as getPageViews, so a successful upload
			// deletes exactly the session it sent.
			BooksDatabase.getInstance(NetSdkManager.getAppContext()).execSQL("DELETE FROM PagesClickCache WHERE session_id = (SELECT session_id FROM PagesClickCache WHERE session_id != "
					+ sessionId + " ORDER BY id ASC LIMIT 0,1)");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
