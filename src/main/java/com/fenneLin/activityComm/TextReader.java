/*
 * Runs the reading screen as a chain of steps on the main looper. onCreate reads the Bundle,
 * builds the PageTextView with its touch handling, restores the shelf record and bookmark, and
 * asks the store for the book's detail. The answer is posted to iHandler, and OnBookDetail saves
 * the shelf record and opens the loader singleton for the online type, whose chapter-ready
 * messages reach ShowChapter. The view calls BookBeginOrEndNotify at either end of a chapter, and
 * the loader's answer lands on the first or last page through iLoadingBack. iChapterIndex,
 * iOpenOffset and iPercent are shared by every step; onPause saves them and onDestroy releases the
 * loader.
 */
package com.fenneLin.activityComm;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.fenneLin.activityManager.BaseActivity;
import com.fenneLin.book.BookFileInfo;
import com.fenneLin.bookstore.BookMeta;
import com.fenneLin.bookstore.BookStoreManager;
import com.fenneLin.bookstore.ReaderState;
import com.fenneLin.chapter.BookRemark;
import com.fenneLin.chapter.BookmarkInfo;
import com.fenneLin.chapter.ChapterLoader;
import com.fenneLin.chapter.ChapterMessage;
import com.fenneLin.chapter.ReadProgressManager;
import com.fenneLin.chapter.RemarkTip;
import com.fenneLin.chapter.TextLine;
import com.fenneLin.config.LocalStore;
import com.fenneLin.config.Prefs;
import com.fenneLin.download.BatchChapterDownloader;
import com.fenneLin.download.BatchDownloader;
import com.fenneLin.listener.DataListener;
import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.utils.GeneralUtil;
import com.fenneLin.views.OnScrollChangedListener;
import com.fenneLin.views.PageTextView;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The reader screen. It opens the book the Bundle names (bid, bookstore) chapter by chapter: books
 * of the own book API (online type 3) through ChapterLoader, books of the operator store (online
 * type 1) through ReadProgressManager. The book goes on the shelf and reopens at the position saved
 * when it was last closed. One chapter at a time fills the PageTextView; paging past either end
 * loads the neighbouring chapter, at its first or its last page.
 */
public class TextReader extends BaseActivity implements OnScrollChangedListener, DataListener {
	/**
	 * The what of the message OnNewDataArrived posts, so that OnBookDetail always runs on the main
	 * looper whatever thread delivered the detail.
	 */
	private static final int KMsg_BookDetail = 1;

	public String iBookName = "";
	private BookMeta.MBookSimpleInfo iBookInfo = new BookMeta.MBookSimpleInfo();
	/**
	 * Saved as the shelf record's file type and returned by GetReadType; nothing in this class
	 * changes it.
	 */
	private int iReadType = 5;
	/**
	 * Overwritten in onCreate from the Bundle; 1 selects the ReadProgressManager path everywhere
	 * in this class and every other value the ChapterLoader path.
	 */
	private int iOnlineType = 3;
	private long iBid;
	/** The shelf record (Books.id), -1 until the book is on the shelf. */
	private long iBookId = -1;
	/**
	 * First built in onCreate under the app's files directory, then replaced by the shelf record's
	 * stored path when the book is already on the shelf.
	 */
	private String iBookPath;
	/** The key the book API's chapters are sealed with. */
	private String iBookKey;
	/**
	 * Taken from the shelf record, then from the detail answer; it is the divisor of ReadPercent,
	 * so 0 falls back to the chapter-only percentage.
	 */
	private int iChapterCount;
	/**
	 * -1 means no chapter shown or restored yet: BookBeginOrEndNotify ignores paging and onPause
	 * saves no bookmark while it holds.
	 */
	private int iChapterIndex = -1;
	private String iChapterName = "";
	/** Length of the shown chapter's text (title, line end, body): the positions it has. */
	private int iChapterLength;
	/** Position to open the next shown chapter at. */
	private int iOpenOffset;
	/**
	 * Restored from the bookmark and saved with both bookmark and shelf record; UpdateReadPercent
	 * keeps it in step with the view.
	 */
	private double iPercent;
	/**
	 * Set by a long press that hits text; while true the touch listener routes moves and releases
	 * to the selection handles instead of paging.
	 */
	private boolean iSelectMode;
	/** The touch under way scrolled the text (scroll mode). */
	private boolean iScrolled;
	/** Paging back into the previous chapter shows its last page. */
	private boolean iLoadingBack;
	private PageTextView iTextView;

	/**
	 * Receives the detail answer, the loaders' chapter and store messages and the view's
	 * notifications, all dispatched by HandleMessage.
	 */
	private Handler iHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			HandleMessage(msg);
		}
	};

	/** The bulk download's messages (1 progress, 2 pay confirmation: [message, order URL, button text], the rest stop). */
	private Handler iDownHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Only the pay confirmation needs this screen; progress and stop messages are dropped
			// here.
			if (msg.what != 2)
				return;
			final List items = (List) msg.obj;
			DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The answer goes back to whichever downloader runs for this online type: the
					// positive button confirms, the negative one declines, and the order URL from
					// the message comes back with it.
					if (iOnlineType == 1)
						BatchDownloader.getInstance().onPayConfirmed(which == DialogInterface.BUTTON_POSITIVE, (String) items.get(1));
					else
						BatchChapterDownloader.getInstance().onPayConfirmed(which == DialogInterface.BUTTON_POSITIVE, (String) items.get(1));
				}
			};
			// Not cancelable, so the dialog only closes through a button and the downloader always
			// receives an answer.
			new AlertDialog.Builder(TextReader.this).setMessage((String) items.get(0)).setCancelable(false)
					.setPositiveButton((String) items.get(2), answer).setNegativeButton("取消", answer).show();
		}
	};

	/** The system's time tick and battery level, passed on to the info bars while the reader is shown. */
	private BroadcastReceiver iInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Level scaled to a percentage: a level of 45 on a scale of 50 gives 90; a missing
			// scale counts as 100, a missing level as 0. Every other broadcast is the time tick.
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
				iTextView.UpdateBatteryInfo(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
			else
				iTextView.UpdateTime();
		}
	};

	/** Opens the reader from the application context; the Bundle holds bid (long) and bookstore (int). */
	public static void StartActivity(Bundle aBundle) {
		// The application context is not an activity, which is why the intent needs
		// FLAG_ACTIVITY_NEW_TASK to start.
		Context context = NetSdkManager.getAppContext();
		Intent intent = new Intent(context, TextReader.class);
		intent.putExtras(aBundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		iBid = extras.getLong("bid");
		// A missing bookstore means the book API (3); the path follows the pattern
		// books/<type>_<bid>/<bid>.ibe, e.g. type 3 and bid 42 give books/3_42/42.ibe.
		iOnlineType = extras.getInt("bookstore", 3);
		iBookPath = new File(getFilesDir(), "books/" + iOnlineType + "_" + iBid + "/" + iBid + ".ibe").getPath();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		iTextView = new PageTextView(this, dm.widthPixels, dm.heightPixels, this);
		iTextView.SetOnScrollChangedListener(this);
		// Routes the view's messages (images, links, remarks) into HandleMessage.
		iTextView.SetNotifyHandler(iHandler);
		// Style is applied before any chapter text is set, so the first layout already uses these
		// sizes and colours.
		ApplySettings();
		final GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				// a long press on text starts a selection, which the rest of the touch extends
				iSelectMode = iTextView.CheckMarkPoint(e) == 1;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// a tap on a remark, its tip, a link or the info bar is answered instead of paging
				return iTextView.DoClick(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Outside scroll mode (readMode other than 1) the drag is not taken here, so it
				// falls through to DoTouchEvent and pages instead.
				if (Prefs.readMode != 1)
					return false;
				// Tells the listener that the following ACTION_UP must stop the scroll.
				iScrolled = true;
				iTextView.DoScroll(distanceY, e2);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Prefs.readMode != 1)
					return false;
				iTextView.DoFling(velocityY, e2);
				return true;
			}
		});
		iTextView.setOnTouchListener(new View.OnTouchListener() {
			private boolean iEndsSelection;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// while selecting, a touch on a handle moves it and any other touch ends the selection
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Decided once at ACTION_DOWN and kept for the whole gesture, so every later
					// event of a touch that ended the selection is swallowed and does not page.
					iEndsSelection = iSelectMode && !iTextView.CheckPointInCursor(event.getX(), event.getY());
					if (iEndsSelection)
						ClearSelectMode();
				}
				if (iEndsSelection)
					return true;
				if (iSelectMode) {
					if (event.getAction() == MotionEvent.ACTION_MOVE)
						iTextView.MoveMarkPoint(event);
					else if (event.getAction() == MotionEvent.ACTION_UP)
						iTextView.EndMarkPoint();
					return true;
				}
				// Cleared at each new touch so only a drag within this touch counts as a scroll.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					iScrolled = false;
				if (gestures.onTouchEvent(event))
					return true;
				// in scroll mode a drag scrolls the text (onScroll) and its release ends the scroll
				if (Prefs.readMode == 1 && event.getAction() == MotionEvent.ACTION_MOVE)
					return true;
				if (Prefs.readMode == 1 && iScrolled && event.getAction() == MotionEvent.ACTION_UP) {
					iTextView.DoStopScroll(event);
					return true;
				}
				// Page mode, or a scroll-mode touch that was neither dragged nor consumed: the
				// view pages or handles the tap itself.
				return iTextView.DoTouchEvent(event);
			}
		});
		setContentView(iTextView);

		// The stored record, when present, fills in the book before the detail arrives, so a
		// failed detail request can still open a shelved book.
		Map book = LocalStore.getBookInfoByBid(iBid, iOnlineType);
		if (book != null) {
			iBookId = (Long) book.get("uniqueid");
			iBookName = (String) book.get("file_name");
			iBookPath = (String) book.get("file_fullname");
			iChapterCount = (Integer) book.get("charptercount");
			iBookKey = (String) book.get("encrypt_key");
			iBookInfo.name = iBookName;
			iBookInfo.author = (String) book.get("author");
			iBookInfo.category = (String) book.get("category");
			iBookInfo.status = (String) book.get("status");
			iBookInfo.wordCount = (String) book.get("wordcount");
			iBookInfo.intro = (String) book.get("intro");
			iBookInfo.chapterCount = iChapterCount;
			iChapterIndex = (Integer) book.get("current_chapter");
			BookmarkInfo mark = new BookmarkInfo();
			// A saved bookmark overrides current_chapter and adds the exact position and
			// percentage; ShowChapter consumes iOpenOffset for the first chapter only.
			if (LocalStore.loadBookmark(iBookId, mark) && mark.id > 0) {
				iChapterIndex = mark.pos;
				iOpenOffset = mark.offset;
				iPercent = mark.percent;
			}
		}
		// The answer comes back through OnNewDataArrived under id 100001.
		BookStoreManager.getInstance().requestBookDetail(iBid, iOnlineType, this);
	}

	/** The reader settings of Prefs, with defaults for those never loaded. */
	private void ApplySettings() {
		// Unset (zero or negative) Prefs fall back to the defaults; e.g. a text size of 36 px with
		// no line space set gives a line space of 18.
		int textSize = Prefs.fontHeight > 0 ? Prefs.fontHeight : GeneralUtil.dip2px(this, 18);
		iTextView.SetReadInfoTextSize(Prefs.readInfoFontHeight > 0 ? Prefs.readInfoFontHeight : GeneralUtil.dip2px(this, 12), false);
		iTextView.SetTopMargin(Prefs.pageTopMargin > 0 ? Prefs.pageTopMargin : 6, false);
		iTextView.SetBottomMargin(Prefs.pageBottomMargin > 0 ? Prefs.pageBottomMargin : 10, false);
		iTextView.SetLineSpace(Prefs.lineSpace > 0 ? Prefs.lineSpace : textSize / 2);
		// The rate is stored in tenths: the default 18 becomes a paragraph spacing factor of 1.8.
		iTextView.SetParaSpace((Prefs.paraSpaceRate > 0 ? Prefs.paraSpaceRate : 18) / 10f, false);
		iTextView.SetTextSize(textSize);
		iTextView.SetUnderlineType(Prefs.fontUnderline);
		// A colour of 0 counts as unset; in night mode the title uses the same colour as the text.
		if (Prefs.nightMode) {
			iTextView.SetTextColor(Prefs.nightTextColor != 0 ? Prefs.nightTextColor : 0xff3e403f, Prefs.nightTextColor != 0 ? Prefs.nightTextColor : 0xff3e403f);
			iTextView.SetBackgroundColor(Prefs.nightBgColor != 0 ? Prefs.nightBgColor : 0xff0b0c10);
		} else {
			iTextView.SetTextColor(Prefs.textColor != 0 ? Prefs.textColor : 0xff424142, Prefs.titleTextColor != 0 ? Prefs.titleTextColor : 0xff424142);
			iTextView.SetBackgroundColor(Prefs.bgColor != 0 ? Prefs.bgColor : 0xfffffbe7);
		}
		iTextView.InitRemarkResources();
	}

	@Override
	public boolean OnNewDataArrived(int id, int code, Object result, Object... extras) {
		// Every other id is ignored, and true is returned for all of them.
		if (id == 100001)
			iHandler.obtainMessage(KMsg_BookDetail, code, 0, result).sendToTarget();
		return true;
	}

	/** Book detail arrived (or failed): the book goes on the shelf and its loader opens. */
	private void OnBookDetail(int code, Object result) {
		// A failed detail request still opens the book when a shelf record exists, using the
		// values onCreate loaded; only an unshelved book stops here.
		if (code == 0 && result instanceof BookMeta.MBookSimpleInfo) {
			BookMeta.MBookSimpleInfo info = (BookMeta.MBookSimpleInfo) result;
			iBookInfo = info;
			iBookName = info.name;
			iChapterCount = info.chapterCount;
			if (info instanceof BookMeta.MYdxBookDetailInfo)
				iBookKey = ((BookMeta.MYdxBookDetailInfo) info).encryptKey;
		} else if (iBookId <= 0) {
			Toast.makeText(this, "获取书籍信息失败", Toast.LENGTH_SHORT).show();
			return;
		}
		iBookInfo.bookId = iBid;
		// Runs before the loader opens so iBookId is set by the time onPause writes a bookmark.
		SaveBookRecord();
		// Both -1 (nothing restored) and 0 start at the first chapter.
		int index = iChapterIndex > 0 ? iChapterIndex : 0;
		if (iOnlineType == 1) {
			ReadProgressManager rpm = ReadProgressManager.getInstance();
			rpm.setContext(this);
			rpm.setHandler(iHandler);
			rpm.open(iBookPath, iOnlineType, Integer.valueOf((int) iBid), iChapterCount);
			// A bulk download already under way for this book reports to this screen again.
			BatchDownloader.attachListener(iDownHandler, Integer.valueOf((int) iBid));
			rpm.loadChapter(index, false);
		} else {
			ChapterLoader loader = ChapterLoader.getInstance();
			loader.setContext(this);
			loader.setHandler(iHandler);
			loader.open(iBookPath, iOnlineType, Long.valueOf(iBid), iChapterCount, iBookKey, false);
			BatchChapterDownloader.bindHandler(iDownHandler, Long.valueOf(iBid), iBookKey);
			// The chapter arrives later as message 10000 to 10002 with its index as payload.
			loader.requestChapter(index, false);
		}
	}

	private void HandleMessage(Message msg) {
		switch (msg.what) {
		case KMsg_BookDetail:
			OnBookDetail(msg.arg1, msg.obj);
			break;
		case 10000:
		case 10001:
		case 10002:
			// a chapter is ready in the cache: shown at its last page when paging back into it
			Object payload = ((ChapterMessage) msg.obj).payload;
			if (payload instanceof Integer)
				ShowChapter((Integer) payload, msg.what == 10001 || msg.what == 10000 && iLoadingBack);
			// Cleared on every chapter answer, even one without an index payload, so a later
			// forward page never lands on a last page.
			iLoadingBack = false;
			break;
		case 20002:
			Toast.makeText(this, "已到本书末尾", Toast.LENGTH_SHORT).show();
			break;
		case 20004:
			Toast.makeText(this, "已到本书开头", Toast.LENGTH_SHORT).show();
			break;
		case 20006:
			ShowStorePrompt(false);
			break;
		case 20007:
			ShowStorePrompt(true);
			break;
		case 20005:
			// the operator store sells only to a signed-in user
			ShowStoreAnswer("本章需要购买后阅读");
			// The login screen opens only for the operator store; the book API shows the store's
			// text alone.
			if (iOnlineType == 1)
				startActivity(new Intent(this, Cmcc_Login.class));
			break;
		case 200030:
			Object text = ((ChapterMessage) msg.obj).payload;
			Toast.makeText(this, String.valueOf(text), Toast.LENGTH_SHORT).show();
			break;
		case 20008:
			Toast.makeText(this, "无法获取章节", Toast.LENGTH_SHORT).show();
			break;
		case 8000:
			// 批量下载提示: the reader has read enough chapters to be offered the following ones
			if (BatchChapterDownloader.isIdle() && BatchDownloader.isIdle())
				new AlertDialog.Builder(this).setMessage("是否下载后续章节？").setNegativeButton("取消", null)
						.setPositiveButton("下载", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								StartBatchDownload();
							}
						}).show();
			break;
		case PageTextView.KMsg_OpenImage:
			if (msg.obj != null)
				startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File((String) msg.obj)), "image/*"));
			break;
		case PageTextView.KMsg_GotoInternalHyperLink:
			iTextView.RelayoutAndFocusDraw((String) msg.obj);
			break;
		case PageTextView.KMsg_GotoExternalHyperLink:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) msg.obj)));
			break;
		case PageTextView.KMsg_ShowRemarkEdit:
		case PageTextView.KMsg_ShowRemarkTip:
			// The edit message carries the remark id as a Long and the tip message a RemarkTip;
			// either way only a remark with a comment shows a toast.
			long remarkId = msg.obj instanceof RemarkTip ? ((RemarkTip) msg.obj).remark : (Long) msg.obj;
			BookRemark remark = iTextView.GetBookRemark(remarkId);
			if (remark != null && remark.comment != null)
				Toast.makeText(this, remark.comment, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/** The store's answer to an order or a read it refused: the book API words it in ReaderState. */
	private void ShowStoreAnswer(String aDefault) {
		// Only the book API's answer comes from ReaderState, its recharge tip taking precedence
		// over its message; for other types, or when both are empty, aDefault is shown.
		String text = iOnlineType != 3 ? null : ReaderState.rechargeTip != null && ReaderState.rechargeTip.length() > 0 ? ReaderState.rechargeTip : ReaderState.message;
		Toast.makeText(this, text != null && text.length() > 0 ? text : aDefault, Toast.LENGTH_LONG).show();
	}

	/**
	 * The prompt for a paid chapter with the store's text (ReaderState.message) and two buttons
	 * (ReaderState's, for the book API): the first orders the chapter, or opens the recharge screen
	 * when the store asked for a recharge; the second closes it.
	 */
	private void ShowStorePrompt(final boolean aRecharge) {
		boolean api = iOnlineType == 3;
		String message = ReaderState.message;
		// The book API's own button texts are used when present; otherwise the first button reads
		// recharge or order according to aRecharge.
		String first = api && ReaderState.button1Text != null ? ReaderState.button1Text : aRecharge ? "充值" : "订购";
		String second = api && ReaderState.button2Text != null ? ReaderState.button2Text : "取消";
		new AlertDialog.Builder(this).setTitle(api ? ReaderState.title : iBookName).setMessage(message)
				.setPositiveButton(first, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The recharge branch shows the store's answer and then opens the recharge
						// screen; the order branch depends on the online type.
						if (aRecharge) {
							ShowStoreAnswer("余额不足，请充值");
							startActivity(new Intent(TextReader.this, Cmcc_PrepareCharge.class));
						} else if (iOnlineType == 1)
							ReadProgressManager.getInstance().submitOrder();
						else // in the foreground (retryDownload orders in the background): its answer is shown
							BookStoreManager.getInstance().requestOrder(false, iBookKey, ChapterLoader.getInstance());
					}
				}).setNegativeButton(second, null).show();
	}

	/** Downloads the rest of the book, from the loader's chapter list on, into the loader's cache. */
	private void StartBatchDownload() {
		if (iOnlineType == 1) {
			BatchDownloader downloader = BatchDownloader.getInstance();
			downloader.init(Integer.valueOf((int) iBid), iChapterCount, iOnlineType, ReadProgressManager.getInstance().getCacheDir());
			downloader.setHandler(iDownHandler);
			// Both downloaders get the same store id, chapter count and cache directory as the
			// reader's loader, so downloaded chapters land where the reader loads them.
			downloader.start(ReadProgressManager.getInstance().getChapters(), -1);
		} else {
			BatchChapterDownloader downloader = BatchChapterDownloader.getInstance();
			downloader.init(Long.valueOf(iBid), iChapterCount, ChapterLoader.getInstance().getCacheDir());
			downloader.setHandler(iDownHandler, iBookKey);
			downloader.start(ChapterLoader.getInstance().loadChapterList(), -1);
		}
	}

	/** Puts the chapter (cached by its loader) into the view. */
	private void ShowChapter(int aIndex, boolean aLastPage) {
		int[] readIndex = new int[1];
		// Reads the chapter from the cache of the loader for this online type; null means it is
		// not available and the view keeps its current page.
		Object text = iOnlineType == 1 ? ReadProgressManager.getInstance().loadChapterAt(aIndex, readIndex)
				: ChapterLoader.getInstance().loadChapterAt(aIndex, readIndex);
		if (text == null)
			return;
		String s = text.toString();
		int lineEnd = s.indexOf('\n');
		// The first line is the chapter title and the rest the body; text without a line break has
		// an empty title and is all body.
		iChapterName = lineEnd >= 0 ? s.substring(0, lineEnd) : "";
		iChapterIndex = aIndex;
		// Counts title, line break and body, the same measure ReadPercent divides by.
		iChapterLength = s.length();
		iTextView.SetParaInfos(lineEnd >= 0 ? s.substring(lineEnd + 1) : s, 0, iChapterName);
		if (aLastPage && iTextView.CanLayoutAndDraw()) {
			// paged to its end from the start, so paging back goes through the same pages
			iTextView.RelayoutAndFocusDraw(0);
			// The loop stops at the end of the text, and at most iChapterLength page turns are
			// made.
			for (int i = 0; i < iChapterLength && !iTextView.IsEndOfBook(); i++)
				iTextView.PageDown(false);
		} else if (iTextView.CanLayoutAndDraw()) {
			iTextView.RelayoutAndFocusDraw(iOpenOffset);
		} else {
			// the surface keeps this page when it comes up
			iTextView.RelayoutAndReLocate(iOpenOffset);
		}
		// Only the first shown chapter opens at the bookmark; every later one starts at position
		// 0.
		iOpenOffset = 0;
		// the new chapter's first page may end on the same line index as the old page did
		if (iTextView.CanLayoutAndDraw())
			UpdateReadPercent(ReadPercent());
	}

	public BookMeta.MBookSimpleInfo GetCurrentBookInfo() {
		return iBookInfo;
	}

	public int GetReadType() {
		return iReadType;
	}

	public int GetOnlineType() {
		return iOnlineType;
	}

	/** NEGATIVE_INFINITY recomputes the percentage from the chapter and the page's last line. */
	public void UpdateReadPercent(double aPercent) {
		// The sentinel recomputes from the current page through SetPercent; a given value goes to
		// UpdatePercent unchanged.
		if (aPercent == Double.NEGATIVE_INFINITY) {
			iPercent = ReadPercent();
			iTextView.SetPercent(iPercent);
		} else {
			iPercent = aPercent;
			iTextView.UpdatePercent(aPercent);
		}
	}

	/** Chapters before this one and the part of this one up to the page's last line. */
	private double ReadPercent() {
		TextLine bottom = iTextView.GetBottomLineInfo();
		// Position of the bottom line's last char over the chapter length, capped at 1; e.g. the
		// line ends at 500 in a chapter of 2000 gives 0.25.
		double inChapter = bottom != null && iChapterLength > 0 ? Math.min(1.0, (bottom.startPos + bottom.charCount) / (double) iChapterLength) : 0;
		// With 20 chapters and index 4 that gives (4 + 0.25) * 100 / 20 = 21.25; a chapter index
		// of -1 counts as 0.
		return iChapterCount > 0 ? (Math.max(iChapterIndex, 0) + inChapter) * 100 / iChapterCount : inChapter * 100;
	}

	public String GetCurChapterName(int[] aChapterPos) {
		// The caller must pass an array of at least two slots: chapter index, then chapter count.
		aChapterPos[0] = iChapterIndex;
		aChapterPos[1] = iChapterCount;
		return iChapterName;
	}

	public void OnAutoReadCompleted() {
		iTextView.DoStopAutoRead();
		Toast.makeText(this, "自动阅读结束", Toast.LENGTH_SHORT).show();
	}

	/** The view reached the end (or the beginning) of its text: the next (previous) chapter is loaded. */
	public void BookBeginOrEndNotify(boolean aEnd, boolean aFromDrag) {
		if (iChapterIndex < 0)
			return;
		// Set before the request so the chapter answer (message 10000) knows whether to open at
		// the last page.
		iLoadingBack = !aEnd;
		if (iOnlineType == 1)
			ReadProgressManager.getInstance().moveChapter(iChapterIndex, aEnd);
		else
			ChapterLoader.getInstance().preload(iChapterIndex, aEnd);
	}

	public void ClearSelectMode() {
		if (iSelectMode) {
			iSelectMode = false;
			iTextView.ClearSelection();
		}
	}

	@Override
	public void scrollChanged(int l, int t, int oldl, int oldt) {
		ClearSelectMode();
	}

	@Override
	public void OnRestoreOldPage() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			// Returning true consumes the volume keys, so they page instead of changing the
			// volume.
			iTextView.PageDown(true);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			iTextView.PageUp(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Saves the page and the percentage with the shelf record. */
	private void SaveBookRecord() {
		BookFileInfo file = new BookFileInfo();
		file.onlineType = iOnlineType;
		file.fileType = iReadType;
		file.path = iBookPath;
		// A chapter index of -1 is saved as chapter 0.
		file.currentChapter = Math.max(iChapterIndex, 0);
		file.readPercentage = iPercent;
		file.updateExisting = true;
		file.updateInfo = true;
		long[] ids = LocalStore.saveBookRecord(iBookId, file, iBookInfo);
		// A positive third id is the shelf record's id, kept so the bookmark in onPause can be
		// saved under it.
		if (ids[2] > 0)
			iBookId = ids[2];
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// Battery changes are a sticky broadcast, so the current level arrives as soon as the
		// receiver registers.
		registerReceiver(iInfoReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistered here to match the registration in onResume, so the info bar only updates
		// while the screen is shown.
		unregisterReceiver(iInfoReceiver);
		// Nothing is saved before the book is on the shelf, a chapter is shown and the view holds
		// a laid-out page.
		if (iBookId <= 0 || iChapterIndex < 0 || !iTextView.IsValidPage())
			return;
		BookmarkInfo mark = new BookmarkInfo();
		mark.bookId = iBookId;
		mark.pos = iChapterIndex;
		// The page's first position, which onCreate restores into iOpenOffset on the next open.
		mark.offset = iTextView.GetPageBeginPos();
		mark.percent = iPercent;
		mark.chapterName = iChapterName;
		LocalStore.saveBookmark(iBookId, mark);
		SaveBookRecord();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		iTextView.Recycle();
		// a bulk download goes on in the background without this screen
		BatchChapterDownloader.bindHandler(null, null, null);
		BatchDownloader.attachListener(null, null);
		if (iOnlineType == 1)
			ReadProgressManager.release();
		else
			ChapterLoader.release();
	}
}
