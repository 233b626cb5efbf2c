/*
 * Downloads a range of a book's chapters one at a time in the background and stores each as a file
 * named by its index under a cache directory. Callers take the shared instance from getInstance,
 * call init with the book id, chapter total, state and cache path, optionally call setHandler, and
 * then call start with an initial chapter list. Requests go through an HttpManager queue and
 * replies come back through onComplete. reportStatus turns each reply into a status code and then
 * either stops the run or schedules checkNextChapter, directly or through a delayed
 * ChapterCheckTask, until limit is reached or one chapter fails three times in a row. Progress,
 * stop and payment-prompt messages go to the attached Handler with what codes 1, 0 and 2.
 */
package com.fenneLin.download;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fenneLin.bookstore.BookStoreClient;
import com.fenneLin.bookstore.BookstoreConfig;
import com.fenneLin.bookstore.ChapterInfo;
import com.fenneLin.chapter.ReadProgressManager;
import com.fenneLin.config.AppConfig;
import com.fenneLin.json.JsonObjectWrapper;
import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.stats.LogCache;
import com.fenneLin.utils.Tracer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BatchDownloader implements DownloadListener
{
	/**
	 * Cleared whenever a run stops or is cancelled; onComplete ignores replies while it is null.
	 */
	private static BatchDownloader instance = null;
	private int total;
	private int limit;
	/**
	 * Index of the chapter being fetched. It advances only after a success, so a failure retries
	 * the same chapter.
	 */
	private int currentIndex;
	private int successCount;
	/**
	 * Counts consecutive failures of the current chapter. It is reset to 0 each time a chapter is
	 * saved and when a login stop occurs.
	 */
	private int errorCount;

	private int state;
	private Object bookId;
	/**
	 * Number of chapters planned for the run, sent together with successCount in every progress
	 * and stop message.
	 */
	private int remaining;
	private int requestType;
	private Handler handler;
	private RequestQueueThread requestHandle;
	private String cacheDir;
	private StringBuilder content;
	private List chapters;
	private boolean payConfirmed;
	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs the downloader.
	 */
	private Handler postHandler = new Handler();
	
	public static BatchDownloader getInstance()
	{
		if (instance == null)
		{
			instance = new BatchDownloader();
		}
		return instance;
	}
	
	/**
	 * With a non-null key, the handler is attached only if a run with state 1 exists for that same
	 * Integer book id. A null key attaches it unconditionally.
	 */
	public static void attachListener(Handler handler, Object bookkey)
	{
		if (instance != null)
		{
			instance.bindListener(handler, bookkey);
		}
	}

	public BatchDownloader()
	{
		successCount = 0;
		payConfirmed = false;
	}
	
	/**
	 * Rebuilds the shared content buffer as an optional title line followed by the text
	 * PageTextParser extracts from page. Any exception or failed parse returns false.
	 */
	private boolean appendChapterContent(String page,String name)
	{
		if(content==null)
			content = new StringBuilder(page.length());
		
		content.setLength(0);
		if(name!=null){
			content.append(name);
			content.append('\n');
		}
		try {
			PageTextParser parser = new PageTextParser();
			
			if (parser.parse(page, false))
			{
				content.append(parser.getText());
				return true;
			}
		} catch (Exception excp) {
		}
		return false;
	}
	
	/**
	 * Handles both chapter replies and order replies; isrecharge is true for order replies. A
	 * reply with content is saved and counted. A reply with an order link either asks the user
	 * through the Handler or places the order. A reply with a login link stops the run, and
	 * anything else, including unparsable JSON, counts as a failure.
	 */
	private void handleResponse(String json,boolean isrecharge,Object obj)
	{
		if(json!=null && json.length()>0){
			try {
				JsonObjectWrapper root = new JsonObjectWrapper(json);
				// content body
				String page = root.optString("content");
				if (page.length() > 0)
				{
					boolean parsed=appendChapterContent(page,root.getString("name"));
					// The file path is cacheDir plus the chapter index plus ".ibe", so index 7
					// under "/c/" becomes "/c/7.ibe". checkNextChapter looks for the same name to
					// skip cached chapters, and a null result counts as a failed write.
					String iNewFile=parsed?ReadProgressManager.writeFile(new StringBuilder(String.valueOf(cacheDir)).append(String.valueOf(currentIndex)).append(".ibe").toString(),content):null;
					if(iNewFile!=null){
						errorCount = 0;
						LogCache.saveChapterClick(((Integer) bookId).intValue(), isrecharge?1:0, currentIndex, BookStoreClient.getShowName(), HttpManager.getInstance().getUserAgent());
					}
					reportStatus(iNewFile!=null?0:1);
				}
				else
				{
					String orderurl = root.optString("orderUrl");
					if (orderurl.length() > 0)
					{
						// The prompt payload holds, in order, the message, the order URL, the
						// button label and the chapter name; the receiving Handler reads it by
						// position.
						List items = new ArrayList(4);
						String msg=root.optString("orderMsg").replaceAll("&quot;", "\"");
						items.add(msg);
						orderurl=orderurl.replaceAll("&amp;", "&");
						items.add(orderurl);
						items.add("确认订购");
						String order_chapter_name=root.optString("showName");
						items.add(order_chapter_name);
						// Once the user has confirmed payment through onPayConfirmed, later orders
						// in the same run are placed without asking again.
						if (AppConfig.bgBatchDownPayTip&&!payConfirmed)
						{
							if (handler != null)
							{
								Message m = handler.obtainMessage(2, items);
								handler.sendMessage(m);
							}
							else
							{
								requestOrder(orderurl);
							}
						}
						else
						{
							requestOrder(orderurl);
						}
					}
					else
					{
						String loginurl = root.optString("loginSubmitUrl");
						if (loginurl.length() > 0)
						{
							errorCount = 0;
							reportStatus(-2);
						}
						else
						{
							reportStatus(1);
						}
					}
				}
			} catch (Exception e) {
				reportStatus(1);
			}
		}
		else reportStatus(1);
	}
	
	/**
	 * obj is the page number set in requestChapterList, so page 3 gives an offset of 20. On
	 * success, the held chapter list is replaced by that page and the current chapter is
	 * requested.
	 */
	private boolean handleChapterList(String data, Object obj)
	{
		boolean success = false;
		try
		{
			int iCurPage=(Integer) obj;
			int iAfter = (iCurPage-1)*10;
			JsonObjectWrapper obj_root = new JsonObjectWrapper(data);
			ArrayList<ChapterInfo> chapterlist = new ArrayList<ChapterInfo>();
			success = BookStoreClient.parseChapters(iAfter, obj_root, chapterlist);
			if(success){
				chapters.clear();
				chapters.addAll(chapterlist);
				downloadCurrent();
			}
		} catch (Exception e) {
			success = false;
		}
		return success;
	}
	
	/**
	 * Negative codes end the run: -1 means everything finished, -2 means not logged in, -4 is a
	 * declined payment with no toast, and other negatives show a failure toast. In each case the
	 * queue is released and the instance dropped. 0 (chapter saved) and 2 (already cached) count
	 * as successes and 1 as a failure. Code 2 moves on immediately, while the others wait
	 * AppConfig.batchDownDelay before the next check.
	 */
	private void reportStatus(int iReason)
	{
		Tracer.Log("aReason = " + iReason);
		if (iReason < 0){
			if (handler != null){
				Message m = handler.obtainMessage(0, successCount, remaining);
				handler.sendMessage(m);
			}
			if (iReason == -1)
				Toast.makeText(NetSdkManager.getAppContext().getApplicationContext(), "后台批量下载全部完成", 0).show();
			else if (iReason == -2)
				Toast.makeText(NetSdkManager.getAppContext().getApplicationContext(), "后台批量下载已停止：您还未登录", 1).show();
			else if (iReason == -3)
				Toast.makeText(NetSdkManager.getAppContext().getApplicationContext(), "后台批量下载已停止：当前账号余额不足", 1).show();
			else if(iReason==-4)
				;
			else
				Toast.makeText(NetSdkManager.getAppContext().getApplicationContext(), "后台批量下载已停止：网络或服务异常", 0).show();

			HttpManager.getInstance().releaseQueue(requestHandle);
			instance = null;
		}
		else{
			if (iReason == 0||iReason==2){
				successCount++;
				if (handler != null){
					Message m = handler.obtainMessage(1, successCount, remaining);
					handler.sendMessage(m);
				}
			}
			else if (iReason == 1){
				errorCount++;
				Tracer.Log("iBgDownErr = " + errorCount);
			}
			if(iReason==2)checkNextChapter();
			else postHandler.postDelayed(new ChapterCheckTask(this), AppConfig.batchDownDelay);
		}
	}
	
	private void bindListener(Handler handler, Object obj)
	{
		if (obj != null)
		{
			if (state == 1)
			{
				if (((Integer)bookId).intValue() == ((Integer)obj).intValue())
				{
					this.handler = handler;
				}
			}
		}
		else
		{
			this.handler = handler;
		}
	}

	public static boolean isIdle()
	{
		return (instance == null);
	}

	/**
	 * Searches linearly by ChapterInfo.index, not by list position. It returns null when the list
	 * has no such index or has not been set.
	 */
	private ChapterInfo findChapter(int index)
	{
		if (chapters != null) {
			int size = chapters.size();
			for (int i = 0; i < size; i++)
			{
				ChapterInfo chapter = (ChapterInfo) chapters.get(i);
				if (index == chapter.index)
					return chapter;
			}
			return null;
		}
		else return null;
	}
	
	/**
	 * Releases the request queue and drops the instance; replies still in flight are then ignored
	 * by onComplete.
	 */
	public static void cancel()
	{
		if (instance != null)
		{
			instance.detach();
			instance = null;
		}
	}

	private void detach()
	{
		HttpManager.getInstance().releaseQueue(requestHandle);
	}

	/**
	 * Called from start, after each non-final status report, and from ChapterCheckTask. Three
	 * consecutive failures on one chapter stop the run with a generic error. Otherwise an existing
	 * cache file skips the download, a known chapter is fetched, and an unknown one loads the
	 * catalogue page that holds it. Requests are sent only while state is 1.
	 */
	final void checkNextChapter()
	{
		//上一章下载成功才自增序号，失败则重试当前章节
		if(errorCount==0)currentIndex++;
		else if(errorCount>=3){
			errorCount=0;
			reportStatus(Integer.MIN_VALUE);
			return;
		}
		if (currentIndex < limit){
			Tracer.Log("2 bg check = " + currentIndex);
			File cFile = new File(new StringBuilder(String.valueOf(cacheDir)).append(String.valueOf(currentIndex)).append(".ibe").toString());
			if (cFile.exists())
				reportStatus(2);
			else
			{
				ChapterInfo info = findChapter(currentIndex);
				if (info != null){
					if (state == 1)
						requestChapter(((Integer)bookId).intValue(),  info.chapterId,info.url);
				}
				else
				{
					if (state == 1)
						requestChapterList(currentIndex);
				}
			}
		}
		else
		{
			reportStatus(-1);
		}
	}
	private void downloadCurrent()
	{
		ChapterInfo chapter = findChapter(currentIndex);
		if (chapter != null){
			if (state == 1)
				requestChapter(((Integer)bookId).intValue(),  chapter.chapterId,chapter.url);
		}
		else reportStatus(1);
	}

	/**
	 * Pages hold 10 chapters and are numbered from 1, so index 23 asks for page 23 / 10 + 1 = 3.
	 * That page number travels with the request as its extra value.
	 */
	public void requestChapterList(int index)
	{
		requestType = 7;
		String url = new StringBuilder("http://wap.cmread.com/r/p/catalogdata.jsp?vt=9&bid=")
			.append(String.valueOf(bookId)).append("&page=")
			.append(index / 10+1).append("&orderType=asc")
			.append("&pageSize=").append(10).toString();
		int iCurPage=index/10+1;
		ChapterRequest ahttpget =new ChapterRequest(requestType,url,HttpMethod.METHOD_GET,this,iCurPage);
		HttpManager.getInstance().addRequest(requestHandle, ahttpget, false);
	}
	
	public void requestChapter(int aBookid, int iChapterid,String iChapterUrl)
	{
		requestType = 6;
		// Overwrites the global BookstoreConfig.baseUrl with this chapter's url before the request
		// is queued.
		BookstoreConfig.baseUrl = iChapterUrl;
		// The channel id is chosen once, placed in the URL and also attached as the request's
		// extra value.
		String cm=AppConfig.pickChannelId();
		String url = new StringBuilder("http://wap.cmread.com/r/")
			.append(aBookid).append("/").append(iChapterid)
			.append("/index.htm?vt=9&cm=").append(cm).toString();
		ChapterRequest ahttpget =new ChapterRequest(requestType,url,HttpMethod.METHOD_GET,this,cm);
		HttpManager.getInstance().addRequest(requestHandle, ahttpget, false);
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	/**
	 * Must be called before start. cacheDir is used as a plain prefix for file names, and bookId
	 * must be an Integer because it is cast when logging and when binding listeners.
	 */
	public void init(Object bookid, int total, int state, String s)
	{
		this.bookId = bookid;
		this.state = state;
		this.total = total;
		cacheDir = s;
	}

	/**
	 * data is a path appended to the fixed host. A cm parameter is added if missing, and its value
	 * is then cut out between "&cm=" and the next '&' or the end, so "...&cm=M1&x=2" yields "M1".
	 */
	public void requestOrder(String data)
	{
		requestType = 8;
		StringBuilder strUrl=new StringBuilder("http://wap.cmread.com");
		strUrl.append(data);
		if(strUrl.indexOf("&cm=")==-1)
			strUrl.append("&cm="+AppConfig.pickChannelId());
		int iBegin=strUrl.indexOf("&cm=")+4;
		int iEnd=strUrl.indexOf("&",iBegin);
		String cm=iEnd==-1?strUrl.substring(iBegin):strUrl.substring(iBegin, iEnd);
		ChapterRequest ahttpget =new ChapterRequest(requestType,strUrl.toString(),HttpMethod.METHOD_GET,this,cm);
		HttpManager.getInstance().addRequest(requestHandle, ahttpget, false);
	}

	/**
	 * The run starts one before the first chapter's index, so the first checkNextChapter lands on
	 * it. An iCount of -1 means through the last chapter; otherwise the end is capped at total.
	 * For example, first index 5, iCount 10 and total 12 give limit 12 and remaining 7 (indices 5
	 * to 11).
	 */
	public void start(List chapter, int iCount)
	{
		remaining = iCount;
		chapters = new ArrayList();
		chapters.addAll(chapter);
	
		// The chapter list must not be empty.
		int firstIndex = ((ChapterInfo)chapters.get(0)).index;
		currentIndex = firstIndex-1;
		if (iCount == -1)
		{
			limit = total;
			remaining = total - firstIndex;
		}
		else
		{
			limit = firstIndex + iCount;
			if (limit > total)
			{
				limit = total;
				remaining = total - firstIndex;
			}
		}
		if (handler != null)
	    {
		    Message message = handler.obtainMessage(1, successCount, remaining);
		    handler.sendMessage(message);
	    }
		requestHandle = HttpManager.getInstance().createQueue();
		checkNextChapter();
	}

	/**
	 * Called when the user answers the payment prompt sent as message 2. Declining stops the run
	 * silently with -4.
	 */
	public void onPayConfirmed(boolean confirmed,String orderUrl)
	{
		payConfirmed = confirmed;
		Tracer.Log("iPayConfirmed = " + payConfirmed);
		if (payConfirmed)
			requestOrder(orderUrl);
		else
            reportStatus(-4);
	}

	@Override
	public void onComplete(int reqType, int statusCode, Object aResult, Object aUserData)
	{
		if (instance != null)
		{
			if (statusCode != 200) {
				reportStatus(1);
				return;
			}
			switch (reqType)
			{
				case 6:
				case 8:
					handleResponse((String)aResult, reqType==8, aUserData);
					break;
				case 7:
					if (!handleChapterList((String)aResult, aUserData))
						reportStatus(Integer.MIN_VALUE);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onUpdate(int reqType, int curLen, int totalLen)
	{
		
	}
}
