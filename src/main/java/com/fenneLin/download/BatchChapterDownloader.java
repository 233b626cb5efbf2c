/*
 * Downloads a range of one book's chapters in the background, one at a time, and writes each
 * decrypted chapter to a cache file named after its index. start fixes the range and creates a
 * request queue, then downloadNext walks the indices. It skips files already cached, requests
 * content for chapters in the held list, or fetches the 10-item page that holds the index and then
 * calls downloadCurrent. Every response ends in handleReason, which counts progress, reports to
 * the bound Handler and schedules the next step. A negative reason ends the run and clears the
 * singleton; init must precede start, and the key must be bound before content arrives.
 */
package com.fenneLin.download;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fenneLin.bookstore.BookStoreManager;
import com.fenneLin.bookstore.ChapterInfo;
import com.fenneLin.bookstore.ReaderState;
import com.fenneLin.chapter.ChapterLoader;
import com.fenneLin.config.AppConfig;
import com.fenneLin.json.JsonObjectWrapper;
import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.utils.Encryptor;
import com.fenneLin.utils.Tracer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BatchChapterDownloader implements DownloadListener {
	/**
	 * Set back to null when a run ends, so the next getInstance builds a downloader with fresh
	 * counters and flags.
	 */
	private static BatchChapterDownloader instance;
	private String cachePath;
	/**
	 * start sets this one below the first chapter so that the first downloadNext increments onto
	 * it.
	 */
	private int currentIndex;
	private Handler delayHandler = new Handler();
	/**
	 * Exclusive upper bound on currentIndex.
	 */
	private int endIndex;
	private Handler handler;
	private int completedCount = 0;
	private RequestQueueThread requestThread;
	private StringBuilder contentBuffer;
	private List chapters;
	private int totalCount;
	private Object bookId;
	private String decryptKey;
	/**
	 * Consecutive failures at one index; while nonzero, downloadNext retries that index instead of
	 * advancing.
	 */
	private int errorCount;
	private int requestType;
	/**
	 * Once true, later paid chapters are ordered without asking the UI again.
	 */
	private boolean payConfirmed = false;
	/**
	 * Target count, sent as arg2 of every progress message.
	 */
	private int remaining;

	public static BatchChapterDownloader getInstance() {
		if (instance == null)
			instance = new BatchChapterDownloader();
		return instance;
	}

	/**
	 * Does nothing when no run is active, so a screen can reattach to a running download.
	 */
	public static void bindHandler(final Handler uihandler, final Object pid,
			final String key) {
		if (instance != null)
			instance.bindHandlerIfMatch(uihandler, pid, key);
	}

	/**
	 * pexdata is the page number that requestChapterPage attached; the page's base index is
	 * (page-1)*10, e.g. page 3 gives 20. Any exception returns false, and onComplete then stops
	 * the whole run.
	 */
	private boolean parseChapterList(String pdata, Object pexdata) {
		boolean success = false;
		try {
			JsonObjectWrapper json = new JsonObjectWrapper(pdata);
			JsonObjectWrapper data = json.getObject("data");
			int requestPage = (Integer) pexdata;
			requestPage = (requestPage - 1) * 10;
			List newList = new ArrayList();
			success = BookStoreManager.parseContentItems(requestPage, data,
					newList);
			if (success) {
				// The held list is replaced only after a successful parse, so a bad page keeps the
				// old list.
				chapters.clear();
				chapters.addAll(newList);
				downloadCurrent();
			}
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	private void handleChapterResponse(String pdata, boolean isNeedPay) {
		if (pdata != null && pdata.length() > 0)
			try {
				JsonObjectWrapper root = new JsonObjectWrapper(pdata);
				if (root.getBoolean("success")) {
					JsonObjectWrapper data = root.optObject("data");
					if (data != null) {
						if (contentBuffer == null)
							contentBuffer = new StringBuilder();
						// The buffer is reused across chapters, so it is emptied first to keep
						// earlier text out of this file.
						contentBuffer.setLength(0);
						String name = data.optString("name", "");
						if (name.length() > 0)
							contentBuffer.append(name).append('\n');
						String encrypted = data.optString("content", "");
						// ISO-8859-1 maps each char 0-255 to exactly one byte, turning the payload
						// string back into raw bytes before decryption.
						String content = new String(Encryptor.decrypt(
								encrypted.getBytes("ISO-8859-1"),
								Encryptor.decodeKey(decryptKey)));
						contentBuffer.append(content);
						// Path is cachePath + index + ".ibe", e.g. index 7 gives "...7.ibe", the
						// same name downloadNext checks for.
						String path = ChapterLoader.writeFile(new StringBuilder(
								String.valueOf(cachePath)).append(currentIndex).append(".ibe")
								.toString(), contentBuffer);
						if (path != null)
							errorCount = 0;
						// A failed write counts as reason 1, so the same index is retried.
						handleReason(path != null ? 0 : 1);
					} else
						handleReason(1);
				} else {
					// Code 1 with type 1 or 3 carries order details; any other type stops with -3,
					// code 2 stops with -2, and other codes are retried.
					int code = root.getInt("code");
					if (code == 1) {
						JsonObjectWrapper data = root.optObject("data");
						int type = data.getInt("type");
						if (type == 1 || type == 3) {
							// [msg, orderUrl, button label] goes to the UI as message 2; the UI
							// answers through onPayConfirmed.
							List list = new ArrayList(4);
							list.add(data.getString("msg"));
							String orderUrl = data.getString("orderUrl");
							list.add(orderUrl);
							list.add("确认订购");
							// The UI is asked only when the tip is enabled, nothing is confirmed
							// yet and a handler is bound; otherwise the order URL is requested
							// directly.
							if (AppConfig.bgBatchDownPayTip && !payConfirmed) {
								if (handler != null) {
									// ask the UI to confirm the payment
									Message msg = handler.obtainMessage(
											2, list);
									handler.sendMessage(msg);
								} else
									requestRelativeUrl(orderUrl);
							} else
								requestRelativeUrl(orderUrl);
						} else
							handleReason(-3);
					} else if (code == 2) {
						errorCount = 0;
						handleReason(-2);
					} else {
						handleReason(1);
					}
				}
			} catch (Exception e) {
				// Any parse or decrypt error is treated as a retryable failure.
				e.printStackTrace();
				handleReason(1);
			}
		else
			handleReason(1);
	}

	/**
	 * Reasons: 0 written, 2 already cached, 1 failed; negative values stop the run.
	 */
	private void handleReason(int reason) {
		Tracer.Log((new StringBuilder("aReason = ")).append(reason).toString());
		if (reason < 0) {
			// negative reasons stop the batch download
			if (handler != null) {
				// what = reason, arg1 = completed count, arg2 = remaining.
				Message msg = handler.obtainMessage(reason, completedCount,
						remaining);
				handler.sendMessage(msg);
			}
			// -1 means every index was reached; -4 (user declined payment) shows no toast;
			// Integer.MIN_VALUE gets the generic stop toast.
			if (reason == -1)
				Toast.makeText(NetSdkManager.getAppContext()
						.getApplicationContext(), "后台批量下载全部完成", 0).show();
			else if (reason == -2)
				Toast.makeText(NetSdkManager.getAppContext()
						.getApplicationContext(), "后台批量下载已停止：您还未登录", 1)
						.show();
			else if (reason == -3)
				Toast.makeText(
						NetSdkManager.getAppContext().getApplicationContext(),
						"后台批量下载已停止：当前账号余额不足", 1).show();
			else if (reason != -4)
				Toast.makeText(NetSdkManager.getAppContext()
						.getApplicationContext(), "后台批量下载已停止：网络或服务异常", 0)
						.show();
			// After this, onComplete ignores late responses and isIdle returns true.
			HttpManager.getInstance().releaseQueue(requestThread);
			instance = null;
		} else {
			if (reason == 0 || reason == 2) {
				completedCount++;
				if (handler != null) {
					Message msg = handler.obtainMessage(1, completedCount,
							remaining);
					handler.sendMessage(msg);
				}
			} else if (reason == 1) {
				errorCount++;
				Tracer.Log((new StringBuilder("iBgDownErr = ")).append(errorCount)
						.toString());
			}
			// A cached file advances at once; other outcomes wait batchDownDelay on delayHandler
			// before DownloadCheckTask calls downloadNext.
			if (reason == 2)
				downloadNext();
			else
				delayHandler.postDelayed(new DownloadCheckTask(this),
						AppConfig.batchDownDelay);
		}
	}

	/**
	 * With a pid, the handler and key change only when its long value equals bookId's; both must
	 * hold Long. A null pid rebinds the handler and keeps the key.
	 */
	private void bindHandlerIfMatch(Handler uihandler, Object pid, String key) {
		if (pid != null) {
			if (((Long) bookId).longValue() == ((Long) pid).longValue()) {
				decryptKey = key;
				handler = uihandler;
			}
		} else
			handler = uihandler;
	}

	public static boolean isIdle() {
		return instance == null;
	}

	/**
	 * Linear search on ChapterInfo.index; null when the list is null or the index is absent.
	 */
	private ChapterInfo findChapter(int index) {
		ChapterInfo chapter = null;
		if (chapters != null) {
			int size = chapters.size();
			int c = 0;
			do {
				if (c >= size)
					break;
				chapter = (ChapterInfo) chapters.get(c);
				if (index == chapter.index)
					return chapter;
				c++;
			} while (true);
		}
		return null;
	}

	/**
	 * After three failures in a row at one index, the run stops with Integer.MIN_VALUE.
	 */
	final void downloadNext() {
		if (errorCount != 0) {
			if (errorCount >= 3) {
				errorCount = 0;
				handleReason(Integer.MIN_VALUE);
				return;
			}
		} else
			currentIndex++;
		if (currentIndex < endIndex) {
			Tracer.Log((new StringBuilder("2 bg check = ")).append(
					currentIndex).toString());
			String path = (new StringBuilder(String.valueOf(cachePath))).append(currentIndex)
					.append(".ibe").toString();
			File f = new File(path);
			// An existing file counts as done, and no request is made.
			if (f.exists())
				handleReason(2);
			else {
				ChapterInfo chapter = findChapter(currentIndex);
				if (chapter != null)
					requestChapterContent((Long) bookId, chapter.chapterId,
							chapter.name);
				else
					requestChapterPage(currentIndex);
			}
		} else {
			handleReason(-1);
		}
	}

	/**
	 * Runs after a page load; if the index is still not in the list, it counts as a failure.
	 */
	private void downloadCurrent() {
		ChapterInfo chapter = findChapter(currentIndex);
		if (chapter != null)
			requestChapterContent((Long) bookId, chapter.chapterId,
					chapter.name);
		else
			handleReason(1);
	}

	public void init(Object pid, int total, String path) {
		bookId = pid;
		totalCount = total;
		cachePath = path;
	}

	public void requestRelativeUrl(String url) {
		requestType = 100013;
		String requestUrl = (new StringBuilder("http://api.readerapp.example"))
				.append(url).toString();
		HttpManager.getInstance().addRequest(
				requestThread,
				new ChapterRequest(requestType, requestUrl, HttpMethod.METHOD_GET, this),
				false);
	}

	public void requestChapterPage(int index) {
		requestType = 100002;
		String strBookId = String.valueOf(bookId);
		// Example: index 23 gives page 3, covering 20-29, which matches the base index
		// parseChapterList computes.
		int chapterNum = index / 10 + 1;
		String requestUrl = (new StringBuilder(
				"http://api.readerapp.example/book/chapters?bid="))
				.append(strBookId).append("&page.page=").append(chapterNum)
				.append("&order=0&page.size=10").toString();
		HttpManager.getInstance().addRequest(
				requestThread,
				new ChapterRequest(requestType, requestUrl, HttpMethod.METHOD_GET, this,
						Integer.valueOf(chapterNum)), false);
	}

	public void requestChapterContent(long pbookId, long pcid, String ptitle) {
		requestType = 100003;
		ReaderState.title = ptitle;
		String requestUrl = (new StringBuilder(
				"http://api.readerapp.example/book/chapter?bid="))
				.append(pbookId).append("&cid=").append(pcid).toString();
		HttpManager.getInstance().addRequest(new ChapterRequest(requestType, requestUrl, HttpMethod.METHOD_GET, this), false);
	}

	public void setHandler(Handler uihandler, String key) {
		handler = uihandler;
		decryptKey = key;
	}

	/**
	 * items must be non-empty. A count of -1 means up to the end of the book. Example: first index
	 * 10, total 100, count 5 gives endIndex 15 and remaining 5; count 200 gives endIndex 100 and
	 * remaining 90.
	 */
	public void start(List items, int count) {
		remaining = count;
		chapters = new ArrayList();
		chapters.addAll(items);
		ChapterInfo chapter = (ChapterInfo) chapters.get(0);
		currentIndex = chapter.index;
		currentIndex--;
		if (count == -1) {
			endIndex = totalCount;
			remaining = totalCount - chapter.index;
		} else {
			endIndex = chapter.index + count;
			if (endIndex > totalCount) {
				endIndex = totalCount;
				remaining = totalCount - chapter.index;
			}
		}
		if (handler != null) {
			Message msg = handler.obtainMessage(1, completedCount,
					remaining);
			handler.sendMessage(msg);
		}
		// The queue must exist before downloadNext issues the first request.
		requestThread = HttpManager.getInstance()
				.createQueue();
		downloadNext();
	}

	/**
	 * Declining stops the run with -4.
	 */
	public void onPayConfirmed(final boolean confirm, final String orderUrl) {
		payConfirmed = confirm;
		Tracer.Log((new StringBuilder("iPayConfirmed = ")).append(
				payConfirmed).toString());
		if (payConfirmed) {
			requestRelativeUrl(orderUrl);
		} else {
			handleReason(-4);
		}
	}

	@Override
	public void onComplete(int protocolId, int statusCode, Object pdata,
			Object pexdata) {
		// A null instance means the run already ended, so the response is dropped; any non-200
		// status is retried as reason 1.
		if (instance != null) {
			if (statusCode != 200) {
				handleReason(1);
				return;
			}
			switch (protocolId) {
			case 100002:
				if (!parseChapterList((String) pdata, pexdata))
					handleReason(Integer.MIN_VALUE);
				break;
			case 100003:
			case 100013:
				handleChapterResponse((String) pdata,
						protocolId == 100013);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onUpdate(int protocolId, int currentLen, int totalLen) {

	}
}
