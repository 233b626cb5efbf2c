/*
 * ChapterLoader is a process-wide singleton that serves a book's chapters from a cache directory
 * of "<index>.ibe" files and downloads missing ones through BookStoreManager. After open, callers
 * pull text with loadChapterAt and loadNeighbor, which keep readIndexes as an ordered window
 * bounded by backwardIndex and forwardIndex. Downloads are made with this loader as listener;
 * OnNewDataArrived saves returned text and reports through sendResult, which posts Messages to the
 * handler from setHandler. Each chapter load also starts prefetchNearby, a background chain that
 * walks currentIndex across nearby chapters, with loadState tracking its progress.
 */
package com.fenneLin.chapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.fenneLin.bookstore.BookMeta;
import com.fenneLin.bookstore.BookStoreManager;
import com.fenneLin.bookstore.ChapterInfo;
import com.fenneLin.config.AppConfig;
import com.fenneLin.config.LocalStore;
import com.fenneLin.dialog.LoadingDialogs;
import com.fenneLin.listener.DataListener;
import com.fenneLin.utils.DynArrayInt;
import com.fenneLin.utils.FileNameParser;
import com.fenneLin.utils.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChapterLoader implements DialogInterface.OnCancelListener,
		DataListener {

	/**
	 * Created lazily by getInstance and dropped by release, so the next getInstance starts with
	 * fresh state.
	 */
	private static ChapterLoader instance = null;

	/**
	 * Ordered chapter indexes loaded into the reading window; its first and last entries back
	 * backwardIndex and forwardIndex.
	 */
	private DynArrayInt readIndexes;
	private DynArrayInt prefetchIndexes;
	/**
	 * chapters serves foreground requests; remoteChapters starts as a copy and is refreshed by
	 * background list fetches used by the prefetch chain.
	 */
	public List chapters;
	public List remoteChapters;
	public String bookDir;
	private String cacheDir;
	public int chapterCount;
	public Object bookId;
	private Handler handler;
	private Context context;
	private Dialog dialog;
	/**
	 * Holds the batch count that applyPageSize replaced, so release can put it back.
	 */
	public int savedBatchCount = -1;
	/**
	 * Consecutive failed background downloads of currentIndex; while nonzero prefetchNearby stays
	 * on that index, and at 3 it gives up.
	 */
	private int retryCount = 0;
	/**
	 * Counted when vByOrder is set; once it reaches AppConfig.batchDownTipCount a single 8000
	 * message is sent and it drops to Integer.MIN_VALUE.
	 */
	private int pendingCount = 0;
	/**
	 * 0 idle, 1 a background download of currentIndex is running, 2 a preload waits for that
	 * download to finish.
	 */
	private int loadState = 0;
	/**
	 * Index the background chain is working on; requestIndex is the target of the latest
	 * foreground request, centerIndex the last loaded chapter.
	 */
	private int currentIndex = -1;
	private int requestIndex = -1;
	private int centerIndex = -1;
	private String bookKey;
	private boolean downloadFailed;
	/**
	 * Added to 10000 when a requested chapter is reported: 2 after a forward preload, 1 after a
	 * backward one, then reset to 0.
	 */
	private int pendingDirection = 0;
	/**
	 * loadChapterAt sets forwardIndex to index-1 so that the next forward load yields index
	 * itself.
	 */
	int forwardIndex = -1;
	int backwardIndex = -1;
	private boolean offline;
	private boolean ready = false;
	private int sourceType = 0;
    int pageStart;
    int pageEnd;
	/**
	 * Builds a new instance on first call or after release.
	 */
	public static ChapterLoader getInstance() {
		if (instance == null) {
			instance = new ChapterLoader();
		}
		return instance;
	}

	/**
	 * Creates parent directories and the file, overwrites it with the content in the platform
	 * default charset, and returns fileName, or null on any exception, which callers treat as a
	 * failed save.
	 */
	public static String writeFile(String fileName, StringBuilder content) {
		String ret;
		try {
			File file = new File(fileName);
			file.getParentFile().mkdirs();
			if (!file.exists()) {
				file.createNewFile();
			}
			try (FileOutputStream stream = new FileOutputStream(file)) {
				stream.write(content.toString().getBytes());
				stream.flush();
			}
			ret = fileName;
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

	/**
	 * Code 20003 ends a background step: an Integer param is an error, and a waiting preload
	 * (loadState 2) gets 20006, 20007 or 20005 chosen by its value; a null param gives a waiting
	 * preload 10000+pendingDirection for requestIndex and then starts the next prefetch. Code
	 * 10000 also adds pendingDirection, e.g. 10002 after a forward preload; other codes pass
	 * straight through with a ChapterMessage.
	 */
	private void sendResult(int result, Object param) {
		if (result == 20003) {
			if (param != null) {
				if (loadState == 2) {
					Message message = Message.obtain();
					int err = (Integer) param;
					if (err == Integer.MAX_VALUE) {
						message.what = 20006;
					} else if (err == 2147483646) {
						message.what = 20007;
					} else {
						message.what = 20005;
					}
					handler.sendMessage(message);
				}
				// Reset to idle before prefetchNearby so the next step can set its own state.
				loadState = 0;
			} else {
				if (loadState == 2) {
					Message message = Message.obtain();
					message.what = 10000 + pendingDirection;
					pendingDirection = 0;
					message.obj = new ChapterMessage(bookId, chapterCount,
							requestIndex);
					handler.sendMessage(message);
				}
				loadState = 0;
				// Each successful step re-enters here, so the chain keeps walking currentIndex
				// forward.
				prefetchNearby();
				if (pendingCount >= AppConfig.batchDownTipCount) {
					pendingCount = Integer.MIN_VALUE;
					Message message = Message.obtain();
					message.what = 8000;
					handler.sendMessage(message);
				}
			}
		} else if (result == 10000) {
			Message message = Message.obtain();
			message.what = result + pendingDirection;
			pendingDirection = 0;
			message.obj = new ChapterMessage(bookId, chapterCount, param);
			handler.sendMessage(message);
		} else {
			Message message = Message.obtain();
			message.what = result;
			message.obj = new ChapterMessage(bookId, chapterCount, param);
			handler.sendMessage(message);
		}
	}

	/**
	 * An open dialog only has its text changed; otherwise a new one is opened with this loader as
	 * cancel listener, and nothing is shown without a context.
	 */
	private void showDialog(String... vTexts) {
		if (dialog != null) {
			if (vTexts.length > 0) {
				LoadingDialogs.setLoadingText(dialog, vTexts[0], "");
			}
		} else if (context != null) {
			if (vTexts.length <= 0) {
				dialog = LoadingDialogs.showLoadingDialog(context, this);
			} else {
				dialog = LoadingDialogs.showLoadingDialog(context, vTexts[0],
						this);
			}
		}
	}

	/**
	 * Returns the file's bytes as a default-charset string, or null when the file is empty or
	 * cannot be opened.
	 */
	private String readFile(String fileName) {
		FileInputStream input = null;
		String ret = null;
		try {
			input = new FileInputStream(fileName);
			int length = input.available();
			if (length > 0) {
				byte[] buffer = new byte[length];
				while (input.read(buffer) != -1) {
				}
				ret = new String(buffer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Clears the chapter list, drops the singleton and resets BookStoreManager.
	 */
	public static void release() {
		if (instance != null) {
			// savedBatchCount starts at -1, so the batch count is restored only after
			// applyPageSize has run.
			if (instance.savedBatchCount > 0) {
				AppConfig.batchDownCharpterCount = instance.savedBatchCount;
			}
			if (instance.chapters != null) {
				instance.chapters.clear();
			}
			instance = null;
			BookStoreManager.reset();
		}
	}

	/**
	 * Linear search by ChapterInfo.index; null when the list is null or has no match, which
	 * callers answer by fetching the chapter list.
	 */
	private ChapterInfo findChapter(int index, boolean bRemote) {
		List chapterList;
		if (bRemote) {
			chapterList = remoteChapters;
		} else {
			chapterList = chapters;
		}
		if (chapterList != null) {
			Iterator i = chapterList.iterator();
			while (i.hasNext()) {
				ChapterInfo chapter = (ChapterInfo) i.next();
				if (index == chapter.index) {
					return chapter;
				}
			}
		}
		return null;
	}

	/**
	 * Clears the window state for a new book; chapters, remoteChapters, loadState and the counters
	 * are kept.
	 */
	private void reset() {
		if (readIndexes != null) {
			readIndexes.removeAll();
		}
		if (prefetchIndexes != null) {
			prefetchIndexes.removeAll();
		}
		backwardIndex = forwardIndex = -1;
		pageStart = pageEnd = -1;
		bookId = bookKey = null;
	}

	/**
	 * vParams[0] marks a background request and vParams[1] an ordered download, each false when
	 * missing or not Boolean. Background results feed the prefetch chain through sendResult(20003,
	 * ...); foreground results refresh the list or save requestIndex's text.
	 */
	@Override
	public boolean OnNewDataArrived(int nEvent, int nResult, Object message,
			Object... vParams) {
		boolean background = vParams.length > 0 ? ((vParams[0] instanceof Boolean) ? (Boolean) vParams[0]
				: false)
				: false;
		boolean vByOrder = vParams.length > 1 ? ((vParams[1] instanceof Boolean) ? (Boolean) vParams[1]
				: false)
				: false;
		Tracer.Log(">>>>>>>>>>>>>>>>vByOrder = " + vByOrder);
		// Every arrival closes the loading dialog, background ones included.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (background) {
			if (nEvent != 100003 && nEvent != 100017) {
				if (nEvent == 100002) {
					if (nResult == 0) {
						BookMeta.MYdxBookDetailInfo bookDetailInfo = (BookMeta.MYdxBookDetailInfo) message;
						if (bookDetailInfo.contents != null) {
							// A background list result replaces only remoteChapters and then
							// retries the download of currentIndex.
							remoteChapters.clear();
							remoteChapters.addAll(bookDetailInfo.contents);
							requestCurrentChapter();
						}
					} else {
						loadState = 0;
					}
				}
			} else {
				if (nResult == 0) {
					retryCount = 0;
					Tracer.Log("后台下载成功： " + currentIndex);
					StringBuilder text = (StringBuilder) ((List) message)
							.get(0);
					// Saved under currentIndex, the index the background chain requested.
					if (writeFile(cacheDir + currentIndex + ".ibe", text) != null) {
						if (vByOrder == true) {
							pendingCount++;
						}
						sendResult(20003, null);
					} else {
						loadState = 0;
					}
				} else if (nResult == Integer.MAX_VALUE) {
					retryCount = 0;
					// downloadFailed is set by a foreground Integer.MAX_VALUE result; afterwards
					// the background path calls retryDownload and stops the chain instead of
					// reporting.
					if (downloadFailed) {
						retryDownload();
						loadState = 0;
					} else {
						sendResult(20003, nResult);
					}
				} else if (nResult != Integer.MIN_VALUE
						&& nResult != 2147483646) {
					// A nonzero retryCount makes prefetchNearby retry the same index, up to 3
					// times. A waiting preload is told of the failure instead of a ready chapter.
					retryCount++;
					if (loadState == 2) {
						loadState = 1;
						sendResult(200030, "未知错误，请稍候重试");
					}
					// With loadState now 1 this skips the ready message, resets to idle and calls
					// prefetchNearby, which retries currentIndex.
					sendResult(20003, null);
				} else {
					retryCount = 0;
					sendResult(20003, nResult);
				}
			}
		} else if ((nResult == 0) || (nEvent == 100003 || nEvent == 100017)) {
			if (nEvent != 100003 && nEvent != 100017) {
				if ((nEvent == 100002 || nEvent == 102002) && nResult == 0) {
					BookMeta.MYdxBookDetailInfo bookDetailInfo = (BookMeta.MYdxBookDetailInfo) message;
					if (bookDetailInfo.contents != null) {
						// The list is saved before replacing chapters; only event 100002 then
						// fetches requestIndex's text.
						LocalStore.saveTxtChapters(bookDir,
								bookDetailInfo.contents, chapterCount, bookId,
								-1, sourceType);
						chapters.clear();
						chapters.addAll(bookDetailInfo.contents);
						if (nEvent == 100002) {
							fetchCurrentChapter();
						}
					}
				}
			} else if (nResult == 0) {
				StringBuilder text = (StringBuilder) ((List) message)
						.get(0);
				// On a failed write nothing is reported, and the dialog is already closed.
				if (writeFile(cacheDir + requestIndex + ".ibe", text) != null) {
					if (vByOrder == true) {
						pendingCount++;
					}
					sendResult(10000, requestIndex);
				}
			} else if (nResult == Integer.MIN_VALUE) {
				sendResult(20005, null);
			} else if (nResult == Integer.MAX_VALUE) {
				downloadFailed = true;
				sendResult(20006, null);
			} else if (nResult == 2147483646) {
				sendResult(20007, null);
			} else {
				sendResult(
						200030,
						"未知错误，请稍候重试");
			}
		}
		return true;
	}

	/**
	 * Maps a window position to its chapter index.
	 */
	public int getChapterIndex(int index) {
		return readIndexes.getInt(index);
	}

	/**
	 * The chapter last loaded into the window (the one being read).
	 */
	public int getCurrentIndex() {
		return centerIndex;
	}

	/**
	 * Restarts the window at index, e.g. index 5 sets forwardIndex 4 and loads 5. An out-of-range
	 * index returns null and leaves vReadIndex untouched.
	 */
	public Object loadChapterAt(int index, int[] vReadIndex) {
		String text = null;
		if (index >= 0 && index < chapterCount) {
			readIndexes.removeAll();
			forwardIndex = index - 1;
			text = loadNeighbor(true, vReadIndex);
		}
		return text;
	}

	/**
	 * Reads the chapter after forwardIndex or before backwardIndex from the cache only, never
	 * downloading text. vReadIndex[0] gets the loaded index, Integer.MIN_VALUE before chapter 0,
	 * Integer.MAX_VALUE past the end, or -1 when the file is absent.
	 */
	public String loadNeighbor(boolean vForward, int[] vReadIndex) {
		int index;
		if (vForward) {
			index = forwardIndex + 1;
		} else {
			index = backwardIndex - 1;
			if (index < 0) {
				vReadIndex[0] = Integer.MIN_VALUE;
				return null;
			}
		}
		String text = null;
		String fileName = cacheDir + index + ".ibe";
		File file = new File(fileName);
		// A zero-length file counts as absent.
		if (file.exists() && file.length() > 0) {
			ChapterInfo chapter = findChapter(index, false);
			// Text is cached but the local list lacks it: adopt the remote list if it has the
			// chapter, else fetch the list unless offline.
			if (chapter == null) {
				chapter = findChapter(index, true);
				if (chapter != null) {
					chapters.clear();
					chapters.addAll(remoteChapters);
					LocalStore.saveTxtChapters(bookDir, chapters, chapterCount,
							bookId,
							-1,
							sourceType);
				} else if (!offline) {
					Tracer.Log("文件存在，目录不存在，开始下载");
					requestIndex = index;
					BookStoreManager.getInstance().requestChapterList(((Long) bookId).longValue(), index, false, true, this);
				}
			}
			// Forward loads append with addInt and read the first entry back as backwardIndex;
			// backward loads use insertInt and read the last entry as forwardIndex.
			if (vForward) {
				forwardIndex = index;
				readIndexes.addInt(forwardIndex);
				backwardIndex = readIndexes.getInt(0);
			} else {
				backwardIndex = index;
				readIndexes.insertInt(backwardIndex);
				forwardIndex = readIndexes.getLastInt();
			}
			centerIndex = index;
			// When idle, starts the chain: prefetchNearby increments first, so loading chapter 10
			// sets 8 and the chain begins at 9.
			if (loadState == 0) {
				currentIndex = index - 2;
				sendResult(20003, null);
			}
			vReadIndex[0] = index;
			text = readFile(fileName);
		} else {
			if (index >= chapterCount) {
				vReadIndex[0] = Integer.MAX_VALUE;
			} else {
				vReadIndex[0] = -1;
			}
		}
		return text;
	}

	/**
	 * Without remote and with the file present, reports 10000 at once; otherwise fetches the text,
	 * or the list when the local list lacks the chapter. Offline without url and urlKey it reports
	 * 20008.
	 */
	public void requestChapter(int index, boolean remote) {
		boolean fileExist = false;
		String fileName = cacheDir + index + ".ibe";
		File file = new File(fileName);
		if (remote || !file.exists()) {
			ChapterInfo chapter = findChapter(index, false);
			if (chapter != null) {
				requestIndex = index;
				if (!offline) {
					BookStoreManager.getInstance().requestChapterDetail(((Long) bookId).longValue(), chapter.chapterId, chapter.name, false, bookKey, this);
					showDialog("正在获取章节...");
				} else if (lib.common.text.util.StringUtils.hasText(chapter.url)
						&& lib.common.text.util.StringUtils.hasText(chapter.urlKey)) {
					BookStoreManager.getInstance().requestUrl(chapter.url, false, this);
					showDialog("正在获取章节...");
				} else {
					sendResult(20008, null);
				}
			} else if (!offline) {
				requestIndex = index;
				BookStoreManager.getInstance().requestChapterList(((Long) bookId).longValue(), index, false, true, this);
				showDialog("正在获取目录...");
			}
		} else {
			fileExist = true;
		}
		if (fileExist) {
			sendResult(10000, index);
		}
	}

	public void setContext(Context ctx) {
		context = ctx;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setBookDir(String dir) {
		bookDir = dir;
	}

	/**
	 * chapters must be non-null, which loadChapterList ensures when bookDir is set.
	 */
	public void setChapters(List chapter) {
		LocalStore.saveTxtChapters(bookDir, chapter, chapterCount, bookId,
				-1, sourceType);
		chapters.clear();
		chapters.addAll(chapter);
	}

	/**
	 * bookDir and cacheDir come from fileName, the index arrays are created once, and the list is
	 * loaded. A list from an earlier open is kept unless release ran, since loadChapterList
	 * returns it early.
	 */
	public boolean open(String fileName, int type, Object id, int count,
			String key, boolean vOffline) {
		reset();
		bookId = id;
		chapterCount = count;
		sourceType = type;
		offline = vOffline;
		bookDir = FileNameParser.GetParentPathSimpleName(fileName);
		FileNameParser parser = new FileNameParser(fileName);
		cacheDir = parser.Path();
		bookKey = key;
		if (readIndexes == null) {
			readIndexes = new DynArrayInt();
		}
		if (prefetchIndexes == null) {
			prefetchIndexes = new DynArrayInt();
		}
		loadChapterList();
		return true;
	}

	/**
	 * Chapter index at that window position over chapterCount, e.g. 25 of 100 gives 0.25.
	 */
	public double getProgress(int index) {
		return readIndexes.getInt(index) * 1.0 / chapterCount;
	}

	/**
	 * A cached neighbour is reported as 10000 at once; otherwise it is downloaded and reported
	 * later with pendingDirection added. Before chapter 0 gives 20004, past the end 20002.
	 */
	public void preload(int chapterIndex, boolean vNext) {
		int index;
		if (vNext) {
			index = chapterIndex + 1;
		} else {
			index = chapterIndex - 1;
			if (index < 0) {
				sendResult(20004, null);
				return;
			}
		}
		String chapterFile = cacheDir + index + ".ibe";
		File file = new File(chapterFile);
		if (file.exists() && file.length() > 0) {
			sendResult(10000, index);
		} else {
			if (index >= chapterCount) {
				sendResult(20002, null);
			} else {
				ChapterInfo chapter = findChapter(index, false);
				if (chapter != null) {
					pendingDirection = vNext ? 2 : 1;
					requestIndex = index;
					// A background download of this chapter is already running; deliver it when done.
					if (loadState == 1 && currentIndex == requestIndex) {
						loadState = 2;
					} else {
						if (!offline) {
							BookStoreManager.getInstance().requestChapterDetail(((Long) bookId).longValue(), chapter.chapterId, chapter.name, false, bookKey, this);
							showDialog("正在获取章节...");
						} else if (lib.common.text.util.StringUtils.hasText(chapter.url)
								&& lib.common.text.util.StringUtils.hasText(chapter.urlKey)) {
							BookStoreManager.getInstance().requestUrl(chapter.url, false, this);
							showDialog("正在获取章节...");
						}
					}
				} else if (!offline) {
					requestIndex = index;
					BookStoreManager.getInstance().requestChapterList(((Long) bookId).longValue(), index, false, true, this);
					showDialog("正在获取目录...");
				}
			}
		}
	}

	public String getCacheDir() {
		return cacheDir;
	}

	/**
	 * A second call saves the first new value, not the original one.
	 */
	public void applyPageSize(int pageSize) {
		savedBatchCount = AppConfig.batchDownCharpterCount;
		AppConfig.batchDownCharpterCount = pageSize;
	}

	public int getFirstChapterIndex() {
		return readIndexes.getInt(0);
	}

	public int getLastChapterIndex() {
		return readIndexes.getLastInt();
	}

	/**
	 * (last window index + 1) / chapterCount, e.g. last index 49 of 200 gives 0.25.
	 */
	public double getLoadedRatio() {
		return (readIndexes.getLastInt() + 1) * 1.0 / chapterCount;
	}

	/**
	 * Moves backwardIndex to the new first entry after dropping the oldest chapter.
	 */
	public void removeFirstIndex() {
		readIndexes.removeIndex(0);
		backwardIndex = readIndexes.getInt(0);
	}

	public void removeLastIndex() {
		int size = readIndexes.getSize();
		readIndexes.removeIndex(size - 1);
		forwardIndex = readIndexes.getLastInt();
	}

	/**
	 * The saved list loads once and later calls return the same list; chapterCount and bookId come
	 * from it only when bookId is unset. Returns null when no list exists and bookDir is empty.
	 */
	public List loadChapterList() {
		List retList = null;
		if (chapters != null) {
			retList = chapters;
		} else if (bookDir != null && bookDir.length() > 0) {
			Object[] vResult = new Object[3];
			chapters = LocalStore
					.loadTxtChapters(bookDir, sourceType, vResult);
			if (chapters != null && bookId == null) {
				chapterCount = (Integer) vResult[0];
				bookId = vResult[1];
			}
			// No saved list yet: start from an empty one.
			if (chapters == null) {
				chapters = new ArrayList();
			}
			remoteChapters = new ArrayList(chapters.size());
			remoteChapters.addAll(chapters);
			retList = chapters;
		}
		return retList;
	}

	// Downloads the next chapter around the reading position in the background.
	public void prefetchNearby() {
		// Only indexes strictly between centerIndex-batch and centerIndex+batch (capped at
		// chapterCount) are fetched; centerIndex 10 with batch 3 covers 8 to 12.
		int toIndex = centerIndex + AppConfig.batchDownCharpterCount;
		if (toIndex > chapterCount) {
			toIndex = chapterCount;
		}
		int fromIndex = centerIndex - AppConfig.batchDownCharpterCount;
		// A zero retryCount moves to the next index; a nonzero one stays on the failed index.
		if (retryCount == 0) {
			currentIndex++;
		} else if (retryCount >= 3) {
			retryCount = 0;
			return;
		}
		// Negative indexes step ahead via sendResult: loading chapter 0 sets -2, here -1, and the
		// recursion reaches 0.
		if (currentIndex < 0) {
			sendResult(20003, null);
			return;
		}
		if (currentIndex > fromIndex && currentIndex < toIndex) {
			loadState = 1;
			String chapterFile = cacheDir + currentIndex + ".ibe";
			File file = new File(chapterFile);
			// Already cached: go straight to the next index.
			if (file.exists()) {
				sendResult(20003, null);
				return;
			}
			// A missing entry fetches the list, whose arrival calls requestCurrentChapter.
			ChapterInfo chapter = findChapter(currentIndex, true);
			if (chapter != null) {
				if (!offline) {
					BookStoreManager.getInstance().requestChapterDetail(((Long) bookId).longValue(), chapter.chapterId, chapter.name, true, bookKey, this);
				} else if (lib.common.text.util.StringUtils.hasText(chapter.url)
						&& lib.common.text.util.StringUtils.hasText(chapter.urlKey)) {
					BookStoreManager.getInstance().requestUrl(chapter.url, true, this);
				} else {
					loadState = 0;
				}
			} else if (!offline) {
				BookStoreManager.getInstance().requestChapterList(((Long) bookId).longValue(), currentIndex, true, true, this);
			} else {
				loadState = 0;
			}
		} else {
			// Outside the window the chain stops until the next loadNeighbor restarts it.
			loadState = 0;
			return;
		}
	}

	/**
	 * Does nothing offline; the result arrives in OnNewDataArrived.
	 */
	public void retryDownload() {
		if (!offline) {
			BookStoreManager.getInstance().requestOrder(true, bookKey, this);
		}
	}

	/**
	 * Runs after a foreground list arrives: requests requestIndex's text if it is uncached and now
	 * listed.
	 */
	public void fetchCurrentChapter() {
		String fileName = cacheDir + requestIndex + ".ibe";
		File file = new File(fileName);
		if (!file.exists() || file.length() <= 0) {
			ChapterInfo chapter = findChapter(requestIndex, false);
			if (chapter != null) {
				if (offline) {
					if (lib.common.text.util.StringUtils.hasText(chapter.url)
							&& lib.common.text.util.StringUtils.hasText(chapter.urlKey)) {
						BookStoreManager.getInstance().requestUrl(chapter.url, false, this);
						showDialog("正在获取章节...");
					}
				} else {
					BookStoreManager.getInstance().requestChapterDetail(((Long) bookId).longValue(), chapter.chapterId, chapter.name, false, bookKey, this);
					showDialog("正在获取章节...");
				}
			}
		}
	}

	/**
	 * Background counterpart after a list refresh; idle again when remoteChapters still lacks
	 * currentIndex.
	 */
	private void requestCurrentChapter() {
		ChapterInfo chapter = findChapter(currentIndex, true);
		if (chapter != null) {
			if (offline) {
				if (lib.common.text.util.StringUtils.hasText(chapter.url)
						&& lib.common.text.util.StringUtils.hasText(chapter.urlKey)) {
					BookStoreManager.getInstance().requestUrl(chapter.url, true, this);
				}
			} else {
				BookStoreManager.getInstance().requestChapterDetail(((Long) bookId).longValue(), chapter.chapterId, chapter.name, true, bookKey, this);
			}
		} else {
			loadState = 0;
		}
	}

	/**
	 * Returns whether a dialog was open.
	 */
	protected boolean dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}

	/**
	 * Cancelling the dialog also cancels outstanding BookStoreManager requests.
	 */
	@Override
	public void onCancel(DialogInterface dialogInterface) {
		dismissDialog();
		BookStoreManager.getInstance().cancelRequests();
	}

}
