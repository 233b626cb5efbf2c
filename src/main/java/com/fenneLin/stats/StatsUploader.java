/*
 * Sends cached statistics to the server through HttpManager and deletes the cached rows only when
 * the response reports success. The single instance listens for its own requests, and onComplete
 * uses the request id to tell them apart. For verification-code errors and page views, each
 * successful response clears the batch that was sent and starts the next upload, until the cache
 * read returns nothing. Responses with a status other than 200 leave the cache unchanged for a
 * later attempt.
 */
package com.fenneLin.stats;

import lib.common.text.util.StringUtils;

import com.fenneLin.download.ChapterRequest;
import com.fenneLin.download.HttpMethod;
import com.fenneLin.download.DownloadListener;
import com.fenneLin.download.HttpManager;
import com.fenneLin.json.JsonObjectWrapper;
import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.utils.Tracer;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计上报
 *
 */
public class StatsUploader implements DownloadListener {

	private static StatsUploader instance;
	
	private static StringBuilder tempBuilder = new StringBuilder(128);
	private static StringBuilder largeBuilder = new StringBuilder(512);
	
	private static final int REQUEST_UPLOAD_BATCH = 1;
	private static final int REQUEST_UPLOAD_VERIFY_CODE = 2;
	private static final int REQUEST_UPLOAD_PAGEVIEW = 3;
	
	/**
	 * These ids are only compared in onComplete and do not collide with the small ids above.
	 */
	private static final int REQUEST_SYNC_CREDITS = Integer.MAX_VALUE - 4;
	private static final int REQUEST_REPORT_BOOKOFFLINE = Integer.MAX_VALUE - 3;
	
	/**
	 * Created on first call and shared by every upload as the request listener.
	 */
	public static StatsUploader getInstance() {
		if(instance == null)
			instance = new StatsUploader();
		return instance;
	}
	
	/**
	 * Sent with no listener, so its response never reaches onComplete.
	 */
	public static void reportBookOffline(int bid) {
		ChapterRequest request = new ChapterRequest(REQUEST_REPORT_BOOKOFFLINE, "http://api.readerapp.example/book/offline?bid=" + bid, HttpMethod.METHOD_GET, null);
		HttpManager.getInstance().addRequest(request, false);
	}
	
	/**
	 * Sends every cached chapter click together with the imei; nothing is sent when the cache is
	 * empty. The cache is cleared only when the response status is 0.
	 */
	public void uploadBatchReadLog() {
		String dataStr = LogCache.getChapterClicks();
		if(dataStr != null && dataStr.length() > 0) {
			StringBuilder urlBuilder = new StringBuilder("http://api.readerapp.example").append("/client_books/batch_read_log");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("imei", NetSdkManager.imei);
			map.put("data", dataStr);
			try {
				ChapterRequest request = new ChapterRequest(REQUEST_UPLOAD_BATCH, urlBuilder.toString(), HttpMethod.METHOD_POST, this);
				request.setPostData(map);
				HttpManager.getInstance().addRequest(request, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 提交移动验证码错误日志，最多提交20条
	 */
	public boolean uploadVerifyCodes() {
		String dataStr = LogCache.getVerifyCodeErrors(20);
		if(!StringUtils.isEmpty(dataStr)) {
			StringBuilder urlBuilder = new StringBuilder("http://api.readerapp.example").append("/log/cmcc_vcode");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("data", dataStr);
			try {
				ChapterRequest request = new ChapterRequest(REQUEST_UPLOAD_VERIFY_CODE, urlBuilder.toString(), HttpMethod.METHOD_POST, this);
				request.setPostData(map);
				HttpManager.getInstance().addRequest(request, false);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * 上报页面访问统计
	 */
	public void uploadPageViews() {
		// Each request carries the rows of a single past session.
		String dataStr = LogCache.getPageViews();
		if(!StringUtils.isEmpty(dataStr)) {
			StringBuilder urlBuilder = new StringBuilder("http://api.readerapp.example").append("/log/page_view");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("data", dataStr);
			try {
				ChapterRequest request = new ChapterRequest(REQUEST_UPLOAD_PAGEVIEW, urlBuilder.toString(), HttpMethod.METHOD_POST, this);
				request.setPostData(map);
				HttpManager.getInstance().addRequest(request, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	@Override
	public void onComplete(int id, int code, Object result, Object userData) {
		// Bodies from responses other than 200 are not read, so no cache is cleared.
		if(code != 200)
			return;
		switch (id) {
		case REQUEST_UPLOAD_BATCH: {
			try {
				String responseStr = (String)result;
				JsonObjectWrapper respObj = new JsonObjectWrapper(responseStr);
				int status = respObj.getInt("status");
				if(status == 0)
					LogCache.clearChapterClicks();
			} catch (Exception e) {
			}
		}
		break;
		case REQUEST_UPLOAD_VERIFY_CODE: {
			try {
				String responseStr = (String)result;
				JsonObjectWrapper respObj = new JsonObjectWrapper(responseStr);
				boolean success = respObj.getBoolean("success");
				if(success) {
					// Deletes the 20 rows just sent, then sends the next 20. The loop stops when
					// no rows remain.
					LogCache.clearVerifyCodeErrors(20);
					uploadVerifyCodes();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		break;
		case REQUEST_UPLOAD_PAGEVIEW: {
			try {
				String responseStr = (String)result;
				JsonObjectWrapper respObj = new JsonObjectWrapper(responseStr);
				boolean success = respObj.getBoolean("success");
				if(success) {
					// Deletes the session just sent, then sends the next one. The loop stops once
					// only current-session rows remain.
					LogCache.clearPageViews();
					uploadPageViews();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		break;
		case REQUEST_SYNC_CREDITS: {
			try {
				Tracer.Log("积分报告 = " + result);
				JsonObjectWrapper wrapper = new JsonObjectWrapper((String)result);
				// The credits cache is cleared on success and also when the response code is 1.
				if(wrapper.getBoolean("success")) {
					LogCache.clearUserCredits();
					wrapper.getJsonObject("data").getInt("redeemedPoints");
				} else if(wrapper.getInt("code") == 1)
					LogCache.clearUserCredits();
			} catch (Exception e) {
			}
		}
		break;
		default:
			break;
		}
	}

	/**
	 * Upload progress is not used.
	 */
	@Override
	public void onUpdate(int id, int curLen, int totalLen) {
	}

}
