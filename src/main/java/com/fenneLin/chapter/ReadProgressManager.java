/*
 * Keeps a book's chapters as text files in a cache folder, named by chapter index, serves them to
 * the reader and fetches missing ones through BookStoreClient. open() must run first, because it
 * sets the book, folder and window lists that the other methods use. loadChapterAt and
 * loadNeighbor read cached files and grow a window of loaded chapter indexes. loadChapter and
 * moveChapter fetch a chapter the user asked for, while prefetch walks nearby chapters one at a
 * time in the background. Network results come back to OnNewDataArrived, which writes the file and
 * reports to the reader's Handler through dispatchMessage, with loadState tying a user request to
 * the background chain.
 */
package com.fenneLin.chapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.fenneLin.bookstore.BookMeta;
import com.fenneLin.bookstore.BookStoreClient;
import com.fenneLin.bookstore.ChapterInfo;
import com.fenneLin.config.AppConfig;
import com.fenneLin.config.LocalStore;
import com.fenneLin.dialog.LoadingDialogs;
import com.fenneLin.download.HttpManager;
import com.fenneLin.listener.DataListener;
import com.fenneLin.stats.LogCache;
import com.fenneLin.utils.DynArrayInt;
import com.fenneLin.utils.FileNameParser;
import com.fenneLin.utils.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReadProgressManager implements DialogInterface.OnCancelListener, DataListener
{
	/**
	 * The ERROR_ codes go to the Handler unchanged. LOAD_TERMINATE is only a signal inside
	 * dispatchMessage and is never sent itself.
	 */
	private static final int ERROR_SHOW_CUST = 200030;
	private static final int ERROR_SHOW_QUESTION = 20006;
	private static final int ERROR_SHOW_PAY = 20005;
	private static final int ERROR_PAGE_NOT_READY = 20007;
	private static final int ERROR_ARGUMENT = 20004;
	private static final int ERROR_REACH_END = 20002;
	private static final int LOAD_TERMINATE = 20003;
	
	/**
	 * Base code for a ready chapter: dispatchMessage adds direction to it, giving 10000 for a
	 * plain load, 10001 going back and 10002 going forward.
	 */
	private static final int MSG_LOAD_PREVIOUS = 10000;
	
	private static final int CMD_FORWARD_BACK = 1;
	private static final int CMD_FORWARD_NEXT = 2;
	
	private static final int BOOK_TYPE_CMCC = 1;

	/**
	 * Created lazily by getInstance and dropped by release, after which the next getInstance
	 * builds a new instance.
	 */
	private static ReadProgressManager instance = null;
	
	public static ReadProgressManager getInstance()
	{
		if ( instance == null )
			instance = new ReadProgressManager();
		return instance;
	}

	/**
	 * Creates the parent folders, then overwrites the file with the buffer's text in the platform
	 * default charset. Returns the path, or null on any exception, including a path with no
	 * parent; callers treat null as a failed cache write.
	 */
	public static String writeFile( String path, StringBuilder vBuffer )
	{
		try
		{
			File file = new File( path );
			file.getParentFile().mkdirs();
			if ( !file.exists() )
				file.createNewFile();
			try ( FileOutputStream fos = new FileOutputStream( file ) )
			{
				fos.write( vBuffer.toString().getBytes() );
				fos.flush();
			}
		}
		catch ( Exception e )
		{
			path = null;
		}
		return path;
	}

	public static void release()
	{
		if ( instance != null )
		{
			// Restores the batch size that setCacheSize replaced; -1 means setCacheSize was never
			// called.
			if ( instance.savedCacheSize > 0 )
				AppConfig.batchDownCharpterCount = instance.savedCacheSize;
			if ( instance.chapters != null )
				instance.chapters.clear();
			instance = null;
			BookStoreClient.clearInstance();
		}
	}

	public Object bookId;
	public String bookName;
	public int chapterCount;
	/**
	 * chapters is the list user loads search and the one saved to LocalStore; originalChapters is
	 * the separate list that the prefetch chain searches and refreshes.
	 */
	public List chapters;
	public List originalChapters;
	private Context context;
	private Dialog loadingDialog;
	private boolean hasSummary;
	private String cacheDir;
	private int bookType = 0;
	/**
	 * Chapter indexes currently loaded; getChapterIndex and getProgress take positions in this
	 * list.
	 */
	private DynArrayInt loadedChapters;
	private DynArrayInt pageHistory;
	/**
	 * errorCount counts failed prefetch downloads in a row, downloadedCount counts in-order
	 * downloads for the tip message, and retryCount counts order replies whose result is 1.
	 */
	private int errorCount = 0;
	private int downloadedCount = 0;
	private int retryCount = 0;
	/**
	 * Set when a user load gets code Integer.MAX_VALUE; later prefetch replies with that code then
	 * retry the order instead of stopping.
	 */
	private boolean failed;
	/**
	 * 0 idle, 1 a prefetch request in flight, 2 the user is waiting for that same prefetch.
	 */
	private int loadState = 0;
	/**
	 * prefetchIndex is the chapter the background chain is on, targetIndex the chapter a user load
	 * waits for, and currentIndex the chapter last read from cache, which is the centre of the
	 * prefetch range.
	 */
	private int prefetchIndex = -1;
	private int targetIndex = -1;
	private int currentIndex = -1;
	int cursor;
	int startIndex = -1;
	int endIndex = -1;
	int previousCursor;
	/**
	 * Holds CMD_FORWARD_BACK or CMD_FORWARD_NEXT for a pending moveChapter and is reset to 0 once
	 * the ready message is sent.
	 */
	private int direction = 0;
	private boolean loading = false;
	private Handler handler;
	public int savedCacheSize = -1;

	private void dispatchMessage( int what, Object result )
	{
		// LOAD_TERMINATE ends one prefetch step: a non-null result is a failure code and stops the
		// chain, and null means success and moves on.
		if ( what == LOAD_TERMINATE )
		{
			if ( null != result )
			{
				// Only a waiting user hears of the failure: Integer.MAX_VALUE maps to
				// ERROR_SHOW_QUESTION, Integer.MAX_VALUE - 1 to ERROR_PAGE_NOT_READY, and any
				// other code, such as Integer.MIN_VALUE, to ERROR_SHOW_PAY.
				if ( loadState == 2 )
				{
					Message msg = Message.obtain();
					int val = (Integer) result;
					if ( val == Integer.MAX_VALUE )
						msg.what = ERROR_SHOW_QUESTION;
					else if ( val == Integer.MAX_VALUE - 1 )
						msg.what = ERROR_PAGE_NOT_READY;
					else
						msg.what = ERROR_SHOW_PAY;
					handler.sendMessage( msg );
				}
				loadState = 0;
			}
			else
			{
				// The waiting user's chapter is reported as targetIndex, which moveChapter matched
				// against prefetchIndex.
				if ( loadState == 2 )
				{
					Message msg = Message.obtain();
					msg.what = MSG_LOAD_PREVIOUS + direction;
					direction = 0;
					msg.obj = new ChapterMessage( bookId, chapterCount, targetIndex );
					handler.sendMessage( msg );
				}
				loadState = 0;

				// Calls prefetch directly, so each cached chapter in range recurses back here on
				// the same stack until a download is needed or the range ends.
				prefetch();
				if ( downloadedCount >= AppConfig.batchDownTipCount )
				{
					// Integer.MIN_VALUE leaves the count far below the threshold, so message 8000
					// does not repeat.
					downloadedCount = Integer.MIN_VALUE;
					Message msg = Message.obtain();
					msg.what = 8000;
					handler.sendMessage( msg );
				}
			}
		}
		else if ( what == MSG_LOAD_PREVIOUS )
		{
			Message msg = Message.obtain();
			msg.what = MSG_LOAD_PREVIOUS + direction;
			direction = 0;
			msg.obj = new ChapterMessage( bookId, chapterCount, result );
			handler.sendMessage( msg );
		}
		else
		{
			Message msg = Message.obtain();
			msg.what = what;
			msg.obj = new ChapterMessage( bookId, chapterCount, result );
			handler.sendMessage( msg );
		}
	}

	/**
	 * Without a context from setContext no dialog shows. Only the first hint is used, and this is
	 * passed as the cancel listener, so cancelling runs onCancel.
	 */
	private void showLoading( String... hints )
	{
		if ( context != null )
			if ( hints.length <= 0 )
				loadingDialog = LoadingDialogs.showLoadingDialog( context, this );
			else
				loadingDialog = LoadingDialogs.showLoadingDialog( context, hints[ 0 ], this );
	}

	/**
	 * Sizes the buffer from available() and decodes with the platform charset. Returns null for an
	 * empty file or after printing any read error.
	 */
	private String readFile( String path )
	{
		String result = null;
		FileInputStream input = null;
		try
		{
			input = new FileInputStream( path );
			int len = input.available();
			if ( len > 0 )
			{
				byte[] bt = new byte[ len ];
				while ( input.read( bt ) != -1 );
				result = new String( bt );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			if ( input != null )
				try
				{
					input.close();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
		}
		return result;
	}

	/**
	 * Searches linearly by ChapterInfo.index, not by list position; vOriginal picks
	 * originalChapters over chapters. Returns null when the list is missing or has no match.
	 */
	private ChapterInfo findChapter( int index, boolean vOriginal )
	{
		List chapters = null;
		if ( vOriginal )
			chapters = originalChapters;
		else
			chapters = this.chapters;
		if ( chapters != null )
		{
			int len = chapters.size();
			for ( int i = 0; i < len; i++ )
			{
				ChapterInfo info = (ChapterInfo) chapters.get( i );

				if ( index == info.index )
					return info;
			}
			return null;
		}
		else
			return null;
	}

	/**
	 * Clears the window and the book id; chapters, counters and loadState are not touched here.
	 */
	private void reset()
	{
		if ( loadedChapters != null )
			loadedChapters.removeAll();
		if ( pageHistory != null )
			pageHistory.removeAll();
		endIndex = -1;
		startIndex = -1;
		cursor = -1;
		previousCursor = -1;
		bookId = null;
	}

	/**
	 * Resumes the prefetch chain after a chapter list arrives. It requests prefetchIndex in
	 * prefetch mode, or sets loadState to 0 when the new list still lacks that chapter, which ends
	 * the chain.
	 */
	private void requestCurrentChapter()
	{
		ChapterInfo charpterInfo = findChapter( prefetchIndex, true );
		if ( charpterInfo != null )
		{
			hasSummary = charpterInfo.summary.length() > 0;
			if ( bookType == BOOK_TYPE_CMCC )
			{
				BookStoreClient.getInstance().requestChapterDetail( (Integer) bookId, charpterInfo.chapterId, charpterInfo.url, true, this );
			}
		}
		else
			loadState = 0;
	}

	@Override
	public boolean OnNewDataArrived( int what, int code, Object result, Object... args )
	{
		// args[0] chooses the prefetch branch and args[1] marks an in-order read; a missing or
		// non-Boolean value counts as false.
		boolean vPrefetch = ( (args.length > 0) && ( args[ 0 ] instanceof Boolean ) ) ? (Boolean) args[ 0 ] : false;
		boolean vByOrder = ( (args.length > 1) && ( args[ 1 ] instanceof Boolean ) ) ? (Boolean) args[ 1 ] : false;
		Tracer.Log( ">>>>>>>>>>>>>>>>vByOrder = " + vByOrder );
		// Results for a user load belong to targetIndex.
		int index = targetIndex;
		if ( bookType == BOOK_TYPE_CMCC )
		{
			if ( vPrefetch )
			{
				// 6: chapter content, 7: chapter list
				if ( what == 6 )
				{
					if ( code == 0 )
					{
						dismissDialog();
						errorCount = 0;
						LogCache.saveChapterClick( (Integer) bookId, vByOrder ? 1 : 0, prefetchIndex, BookStoreClient.getShowName(), HttpManager.getInstance().getUserAgent() );
						retryCount = 0;
						Tracer.Log( "后台下载成功： " + prefetchIndex );
						List vBufferList = (List) result;
						StringBuilder vBuffer = (StringBuilder) vBufferList.get( 0 );
						// If the write fails, no LOAD_TERMINATE is sent and the prefetch chain
						// stops. loadState is then cleared, so a later load can restart it.
						if ( writeFile( cacheDir + prefetchIndex + ".ibe", vBuffer ) != null )
						{
							if ( vByOrder )
							{
								downloadedCount++;
								dispatchMessage( LOAD_TERMINATE, null );
							}
							else
							{
								dispatchMessage( LOAD_TERMINATE, null );
							}
						}
						else
							loadState = 0;
					}
					else if ( code == Integer.MAX_VALUE )
					{
						// When an earlier user order failed, the prefetch retries the order
						// through retryLoad. After more than 20 counted retries it hides the
						// dialog and goes idle.
						errorCount = 0;
						if ( failed )
						{
							if ( ( result != null ) && ( result instanceof Integer ) && ( (Integer) result == 1 ) )
								retryCount++;
							if ( retryCount <= 20 )
								retryLoad();
							else
							{
								dismissDialog();
								loadState = 0;
							}
						}
						else
						{
							// With no earlier order failure this ends the chain, and a waiting
							// user gets ERROR_SHOW_QUESTION.
							dismissDialog();
							dispatchMessage( LOAD_TERMINATE, code );
							loadState = 0;
						}
					}
					else if ( code == Integer.MIN_VALUE || code == 2147483646 )
					{
						// Integer.MIN_VALUE and Integer.MAX_VALUE - 1 also stop the chain;
						// dispatchMessage turns them into ERROR_SHOW_PAY or ERROR_PAGE_NOT_READY
						// for a waiting user.
						dismissDialog();
						errorCount = 0;
						dispatchMessage( LOAD_TERMINATE, code );
						loadState = 0;
					}
					else
					{
						dismissDialog();
						// errorCount is kept here. prefetch() retries the same index while it is
						// below 3 and stops the chain at 3. A waiting user is told of the failure.
						errorCount++;
						if ( loadState == 2 )
						{
							// Set to 1 first, so the LOAD_TERMINATE below does not also report the
							// failed chapter as ready.
							loadState = 1;
							dispatchMessage( ERROR_SHOW_CUST, "未知错误，请稍候重试" );
						}
						dispatchMessage( LOAD_TERMINATE, null );
					}
				}
				else if ( what == 7 )
				{
					dismissDialog();
					BookMeta.MCmccBookDetailInfo bookDetailInfo = null;
					if ( code == 0 )
					{
						bookDetailInfo = (BookMeta.MCmccBookDetailInfo) result;
						if ( bookDetailInfo.chapters != null )
						{
							// A prefetch list reply refreshes only originalChapters; chapters and
							// LocalStore stay as they are.
							originalChapters.clear();
							originalChapters.addAll( bookDetailInfo.chapters );

							requestCurrentChapter();
						}
					}
					else
					{
						loadState = 0;
					}
				}
			}
			else
			{
				// Outside what 6, a failed user request only hides the dialog.
				if ( code != 0 && what != 6 )
				{
					dismissDialog();
					return true;
				}

				if ( what == 6 )
				{
					if ( code == 0 )
					{
						dismissDialog();
						LogCache.saveChapterClick( (Integer) bookId, vByOrder ? 1 : 0, targetIndex, BookStoreClient.getShowName(), HttpManager.getInstance().getUserAgent() );
						retryCount = 0;
						List vBufferList = (List) result;
						StringBuilder vBuffer = (StringBuilder) vBufferList.get( 0 );
						// If the write fails, no message reaches the Handler, and the dialog is
						// already gone.
						if ( writeFile( cacheDir + index + ".ibe", vBuffer ) != null )
						{
							if ( vByOrder )
							{
								downloadedCount++;
								dispatchMessage( MSG_LOAD_PREVIOUS, index );
							}
							else
							{
								dispatchMessage( MSG_LOAD_PREVIOUS, index );
							}
						}
					}
					else if ( code == Integer.MIN_VALUE )
					{
						dismissDialog();
						dispatchMessage( ERROR_SHOW_PAY, null );
					}
					else if ( code == Integer.MAX_VALUE )
					{
						// Nothing in this class clears failed, so it changes prefetch handling of
						// this code from now on.
						failed = true;
						if ( ( result != null ) && ( result instanceof Integer ) && ( (Integer) result == 1 ) )
							retryCount++;
						// Example: each reply with result 1 raises retryCount. A count of 0 or 1
						// shows ERROR_SHOW_QUESTION, counts 2 to 20 send the order again, and 21
						// gives up with an error and resets the count.
						if ( retryCount > 20 )
						{
							dismissDialog();
							retryCount = 0;
							dispatchMessage( ERROR_SHOW_CUST, "订购失败请重试" );
						}
						else if ( retryCount > 1 )
							BookStoreClient.getInstance().requestOrder( false, retryCount, this );
						else
						{
							dismissDialog();
							dispatchMessage( ERROR_SHOW_QUESTION, null );
						}
					}
					else if ( code == 2147483646 )
					{
						dismissDialog();
						dispatchMessage( ERROR_PAGE_NOT_READY, null );
					}
					else
					{
						dismissDialog();
						retryCount = 0;
						dispatchMessage( ERROR_SHOW_CUST, "未知错误，请稍候重试" );
					}
				}
				else if ( what == 7 || what == 2007 )
				{
					dismissDialog();
					BookMeta.MCmccBookDetailInfo bookDetailInfo = null;
					if ( code == 0 )
					{
						bookDetailInfo = (BookMeta.MCmccBookDetailInfo) result;
						if ( bookDetailInfo.chapters != null )
						{
							// Persists the new list and replaces chapters in place; only what 7
							// goes on to fetch targetIndex.
							LocalStore.saveTxtChapters( bookName, bookDetailInfo.chapters, chapterCount, bookId, -1, bookType );
							this.chapters.clear();
							this.chapters.addAll( bookDetailInfo.chapters );

							if ( what == 7 )
								loadMissingChapter();
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * index is a position in loadedChapters, not a chapter index.
	 */
	public int getChapterIndex( int index )
	{
		return loadedChapters.getInt( index );
	}

	/**
	 * Clears the window and sets endIndex to index - 1, so loadNeighbor(true) loads exactly index.
	 * Returns null for an index outside 0..chapterCount-1.
	 */
	public Object loadChapterAt( int index, int[] vReadIndex )
	{
		if ( index >= 0 && index < chapterCount )
		{
			loadedChapters.removeAll();
			endIndex = index - 1;
			return loadNeighbor( true, vReadIndex );
		}
		else
			return null;
	}

	/**
	 * Extends the loaded window at one end. vReadIndex[0] receives the index loaded,
	 * Integer.MIN_VALUE before the first chapter, Integer.MAX_VALUE past the last, or -1 when the
	 * file is not cached yet.
	 */
	public String loadNeighbor( boolean forward, int[] vReadIndex )
	{
		int index = 0;
		if ( forward )
			index = endIndex + 1;
		else
		{
			index = startIndex - 1;
			// Only a backward step checks the lower bound; a forward step past the last chapter is
			// caught below, where no file exists.
			if ( index < 0 )
			{
				vReadIndex[ 0 ] = Integer.MIN_VALUE;
				return null;
			}
		}
		String vPath = cacheDir + index + ".ibe";
		File file = new File( vPath );
		// A zero-length file counts as not cached.
		if ( file.exists() && file.length() > 0 )
		{
			// The file is cached but its chapter is missing from chapters: copy originalChapters
			// over if that list has it, otherwise fetch the list with targetIndex set. In both
			// cases the text is still read and returned now.
			if ( findChapter( index, false ) == null )
			{
				if ( findChapter( index, true ) != null )
				{
					chapters.clear();
					chapters.addAll( originalChapters );
					LocalStore.saveTxtChapters( bookName, chapters, chapterCount, bookId, -1, bookType );
				}
				else
				{
					Tracer.Log( "文件存在，目录不存在，开始下载" );
					targetIndex = index;
					BookStoreClient.getInstance().requestChapterList( (Integer) bookId, index, false, true, this );
				}
			}
			if ( forward )
			{
				endIndex = index;
				loadedChapters.addInt( endIndex );
				// loadedChapters stays ordered by chapter index, and startIndex and endIndex mirror
				// its first and last entries.
				startIndex = loadedChapters.getInt( 0 );
			}
			else
			{
				startIndex = index;
				loadedChapters.insertInt( startIndex );
				endIndex = loadedChapters.getLastInt();
			}
			currentIndex = index;
			// Only an idle manager starts a new chain; a running chain keeps its own position.
			if ( loadState == 0 )
			{
				// prefetch increments before use, so the chain starts one chapter before the one
				// just read. Example: index 10 with batch size 5 gives the open range 5 to 15, so
				// chapters 9 through 14 are tried in turn and 15 ends the chain.
				prefetchIndex = index - 2;
				dispatchMessage( LOAD_TERMINATE, null );
			}
			vReadIndex[ 0 ] = index;
			return readFile( vPath );
		}
		else
		{
			// -1 means the chapter exists but has to be fetched first.
			if ( index >= chapterCount )
			{
				vReadIndex[ 0 ] = Integer.MAX_VALUE;
			}
			else
			{
				vReadIndex[ 0 ] = -1;
			}
		}
		return null;
	}

	public void loadChapter( int index, boolean reload )
	{
		String vPath = cacheDir + index + ".ibe";
		File file = new File( vPath );
		if ( !reload && file.exists() )
		{
			dispatchMessage( MSG_LOAD_PREVIOUS, index );
		}
		else
		{
			// With no list entry the chapter list is fetched first; its callback calls
			// loadMissingChapter for targetIndex.
			ChapterInfo charpterInfo = findChapter( index, false );
			if ( charpterInfo != null )
			{
				hasSummary = charpterInfo.summary.length() > 0;
				targetIndex = index;
				if ( bookType == BOOK_TYPE_CMCC )
					BookStoreClient.getInstance().requestChapterDetail( (Integer) bookId, charpterInfo.chapterId, charpterInfo.url, false, this );
				showLoading( "正在获取章节..." );
			}
			else
			{
				targetIndex = index;
				BookStoreClient.getInstance().requestChapterList( (Integer) bookId, index, false, true, this );
				showLoading( "正在获取目录..." );
			}
		}
	}

	public void setContext( Context vContext )
	{
		context = vContext;
	}

	public void setHandler( Handler handler )
	{
		this.handler = handler;
	}

	public void setBookName( String vBookName )
	{
		bookName = vBookName;
	}

	public void saveChapters( List vChapterList )
	{
		LocalStore.saveTxtChapters( bookName, vChapterList, chapterCount, bookId, -1, bookType );
		chapters.clear();
		chapters.addAll( vChapterList );
	}

	/**
	 * Must run before the load methods, which use cacheDir, chapterCount and the DynArrayInt lists
	 * it sets.
	 */
	public boolean open( String vBookName, int vBookType, Object vBookId, int vChapterCount )
	{
		reset();
		bookId = vBookId;
		chapterCount = vChapterCount;
		bookType = vBookType;
		bookName = FileNameParser.GetParentPathSimpleName( vBookName );
		cacheDir = new FileNameParser( vBookName ).Path();
		if ( null == loadedChapters )
			loadedChapters = new DynArrayInt();
		if ( null == pageHistory )
			pageHistory = new DynArrayInt();
		// getChapters reads LocalStore only while chapters is still null.
		getChapters();
		return true;
	}

	/**
	 * index is a position in loadedChapters. Example: chapter index 5 of 20 gives 0.25.
	 */
	public double getProgress( int index )
	{
		return loadedChapters.getInt( index ) * 1.0 / chapterCount;
	}

	/**
	 * index is the chapter being read, and the step goes one forward or back. The outcome is a
	 * ready message, ERROR_ARGUMENT before the first chapter, ERROR_REACH_END past the last, or a
	 * download with a loading dialog.
	 */
	public void moveChapter( int index, boolean forward )
	{
		if ( forward )
			index++;
		else
		{
			index--;
			if ( index < 0 )
			{
				dispatchMessage( ERROR_ARGUMENT, null );
				return;
			}
		}
		String vPath = cacheDir + index + ".ibe";
		File file = new File( vPath );
		if ( file.exists() && file.length() > 0 )
		{
			dispatchMessage( MSG_LOAD_PREVIOUS, index );
		}
		else if ( index >= chapterCount )
			dispatchMessage( ERROR_REACH_END, null );
		else
		{
			ChapterInfo charpterInfo = findChapter( index, false );
			if ( charpterInfo != null )
			{
				hasSummary = charpterInfo.summary.length() > 0;
				direction = ( forward ? CMD_FORWARD_NEXT : CMD_FORWARD_BACK );
				targetIndex = index;
				// the chapter is already being prefetched: wait for that download
				if ( loadState == 1 && prefetchIndex == targetIndex )
					loadState = 2;
				else
				{
					if ( bookType == BOOK_TYPE_CMCC )
						BookStoreClient.getInstance().requestChapterDetail( (Integer) bookId, charpterInfo.chapterId, charpterInfo.url, false, this );
				}
				showLoading( "正在获取章节..." );
			}
			else
			{
				targetIndex = index;
				if ( bookType == BOOK_TYPE_CMCC )
					BookStoreClient.getInstance().requestChapterList( (Integer) bookId, index, false, true, this );
				showLoading( "正在获取目录..." );
			}
		}
	}

	public int getBookType()
	{
		return bookType;
	}

	/**
	 * Saves the global batch size for release to restore, then sets vSize, which widens or narrows
	 * the prefetch range on both sides of currentIndex.
	 */
	public void setCacheSize( int vSize )
	{
		savedCacheSize = AppConfig.batchDownCharpterCount;
		AppConfig.batchDownCharpterCount = vSize;

	}

	public String getCacheDir()
	{
		return cacheDir;
	}

	/**
	 * The chapter last loaded (the one being read).
	 */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public int getFirstIndex()
	{
		return loadedChapters.getInt( 0 );
	}

	public int getLastIndex()
	{
		return loadedChapters.getLastInt();
	}

	/**
	 * Example: a last loaded index of 9 with 20 chapters gives 0.5.
	 */
	public double getLoadProgress()
	{
		return ( loadedChapters.getLastInt() + 1 ) * 1.0 / chapterCount;
	}

	/**
	 * Drops the lowest loaded chapter and moves startIndex to the new first entry; removeLast does
	 * the same for endIndex.
	 */
	public void removeFirst()
	{
		loadedChapters.removeIndex( 0 );
		startIndex = loadedChapters.getInt( 0 );
	}

	public void removeLast()
	{
		int vSize = loadedChapters.getSize();
		loadedChapters.removeIndex( vSize - 1 );
		endIndex = loadedChapters.getLastInt();
	}

	/**
	 * Returns the list already held. Otherwise it loads the list from LocalStore by bookName,
	 * turning a missing stored list into an empty one, or returns null when there is no name.
	 */
	public List getChapters()
	{
		if ( chapters != null )
		{
		}
		else if ( bookName != null && bookName.length() > 0 )
		{
			Object[] result = new Object[ 3 ];

			// result[0] and result[1] are taken as the chapter count and book id only when open
			// supplied no id.
			chapters = LocalStore.loadTxtChapters( bookName, bookType, result );
			if ( chapters != null )
			{
				if ( bookId == null )
				{
					chapterCount = (Integer) result[ 0 ];
					bookId = result[ 1 ];
				}
			}
			else
				chapters = new ArrayList();
			// originalChapters starts as a separate copy, so clearing one list leaves the other
			// intact.
			originalChapters = new ArrayList( chapters.size() );
			originalChapters.addAll( chapters );
		}
		else
			return null;
		return chapters;
	}

	public void prefetch()
	{
		// Both ends of the range are exclusive. toIndex is capped at chapterCount; a negative
		// fromIndex is harmless because negative indexes are handled first.
		int toIndex = currentIndex + AppConfig.batchDownCharpterCount;
		if ( toIndex > chapterCount )
			toIndex = chapterCount;
		int fromIndex = currentIndex - AppConfig.batchDownCharpterCount;
		if ( errorCount == 0 )
			prefetchIndex++;
		else if ( errorCount < 3 )
		{
		}
		else
		{
			errorCount = 0;
			return;
		}
		// A negative index, from a read near chapter 0, recurses through dispatchMessage until it
		// reaches 0. Example: reading chapter 0 sets -2, then -1 is skipped and 0 is tried.
		if ( prefetchIndex < 0 )
			dispatchMessage( LOAD_TERMINATE, null );
		else if ( prefetchIndex > fromIndex && prefetchIndex < toIndex )
		{
			loadState = 1;
			String vPath = cacheDir + prefetchIndex + ".ibe";
			File file = new File( vPath );
			// Already cached, so the chain moves straight on to the next index.
			if ( file.exists() )
				dispatchMessage( LOAD_TERMINATE, null );
			else
			{
				ChapterInfo charpterInfo = findChapter( prefetchIndex, true );
				if ( charpterInfo != null )
				{
					hasSummary = charpterInfo.summary.length() > 0;
					if ( bookType == BOOK_TYPE_CMCC )
						BookStoreClient.getInstance().requestChapterDetail( (Integer) bookId, charpterInfo.chapterId, charpterInfo.url, true, this );
				}
				else
				{
					// With no list entry, the list is fetched in prefetch mode; the prefetch list
					// reply resumes the chain through requestCurrentChapter.
					if ( bookType == BOOK_TYPE_CMCC )
						BookStoreClient.getInstance().requestChapterList( (Integer) bookId, prefetchIndex, true, true, this );
				}
			}

		}
		else
			loadState = 0;
	}

	/**
	 * Sends the order again with the current retryCount; the reply comes back to OnNewDataArrived.
	 */
	public void retryLoad()
	{
		BookStoreClient.getInstance().requestOrder( true, retryCount, this );
	}

	/**
	 * Called after a user list fetch. It requests targetIndex only when the file is missing or
	 * empty and the chapter now appears in chapters; otherwise nothing is requested and no dialog
	 * shows.
	 */
	public void loadMissingChapter()
	{
		String vPath = cacheDir + targetIndex + ".ibe";
		File file = new File( vPath );
		if ( !file.exists() || file.length() <= 0 )
		{
			ChapterInfo charpterInfo = findChapter( targetIndex, false );
			if ( charpterInfo != null )
			{
				hasSummary = charpterInfo.summary.length() > 0;
				if ( bookType == BOOK_TYPE_CMCC )
					BookStoreClient.getInstance().requestChapterDetail( (Integer) bookId, charpterInfo.chapterId, charpterInfo.url, false, this );
				showLoading( "正在获取章节..." );
			}
		}
	}

	public void submitOrder()
	{
		BookStoreClient.getInstance().requestOrder( false, retryCount, this );
		showLoading( "提交订购..." );
	}

	protected boolean dismissDialog()
	{
		if ( loadingDialog != null )
		{
			loadingDialog.dismiss();
			loadingDialog = null;
			return true;
		}
		else
			return false;
	}

	/**
	 * Cancelling the dialog cancels every pending BookStoreClient request, not only the one the
	 * dialog was for.
	 */
	@Override
	public void onCancel( DialogInterface dialogInterface )
	{
		dismissDialog();
		BookStoreClient.getInstance().cancelAllRequests();
	}
}
