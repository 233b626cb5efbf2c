/*
 * Hosts a web bookstore page in a WebView and links it to the app's local bookshelf and reader.
 * Page scripts call JsInterface methods through the "Client" object to read or change shelf data
 * and to open the reader. In the other direction, refreshBookDetail and refreshBookShelf, reached
 * through the static getInstance, run functions in the page. MyWebViewClient keeps same-host
 * navigation inside the view and rewrites requests marked with DOMAIN_LABEL into real hosts. Those
 * requests are fetched through HttpManager and their bodies are piped back to the page. The header
 * JSON is built once in onCreate and handed to the page when it asks.
 */
package com.fenneLin.activityComm;

import com.fenneLin.R;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fenneLin.activityManager.BaseActivity;
import com.fenneLin.config.AppConfig;
import com.fenneLin.config.LocalStore;
import com.fenneLin.dialog.LoadingDialogs;
import com.fenneLin.download.DownloadListener;
import com.fenneLin.download.ChapterRequest;
import com.fenneLin.download.Md5Util;
import com.fenneLin.download.HttpManager;
import com.fenneLin.download.HttpMethod;
import com.fenneLin.json.FieldReader;
import com.fenneLin.json.JsonObjectWrapper;
import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.utils.Tracer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookStoreWeb extends BaseActivity {
	/**
	 * Set in onCreate and cleared in onDestroy, or in onPause when the screen is finishing, so
	 * getInstance returns null whenever no live screen exists and callers must check for that.
	 */
	private static BookStoreWeb sInstance=null;
	public static BookStoreWeb getInstance()
	{
		return sInstance;
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		sInstance=null;
	}
	@Override
	public void onPause()
	{
		super.onPause();
		if(this.isFinishing())
			sInstance=null;
	}
	private static final String InitWebUrl = "http://api.novelsite.example/sdk_html/";
	private static final String DOMAIN_LABEL = "api.novelsite.example/____";
	/**
	 * Static, so one wait dialog is shared by all instances; ShowNetWaitDlg opens a new one only
	 * while this is null, and resetWaitDlg returns true exactly when it dismissed one.
	 */
	protected static Dialog iDlgHandle;
	private WebView iWebView;
	String iDefaultHeader;
	ProgressBar iPb;
	Vibrator mVibrator;
	
	protected void ShowNetWaitDlg(String... prompt)
	{
		if(iDlgHandle==null&&!isFinishing())
		{
			if(prompt.length<=0)
				iDlgHandle = LoadingDialogs.showLoadingDialog(that,this);
			else
				iDlgHandle = LoadingDialogs.showLoadingDialog(that, prompt[0], this); 
		}
	}
	protected void UpdateWaitDlgTip(String strTip,String strStat)
	{
		if(iDlgHandle!=null&&!isFinishing())
			LoadingDialogs.setLoadingText(iDlgHandle, strTip, strStat);
	}
	protected boolean resetWaitDlg()
	{
		boolean netcanceled = false;
		if(iDlgHandle!=null)
		{
			netcanceled = true;
			iDlgHandle.dismiss();
			iDlgHandle = null;
		}
		return netcanceled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		setContentView(R.layout.bookstore_web);
		HttpManager.getInstance();
		// The header is built before the page loads so getDefaultHeader has a value when page
		// scripts first ask; if building throws, it stays null.
		initDefaultHeader();
		mVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		iPb = (ProgressBar)findViewById(R.id.bs_webview_pb); 
		iWebView = (WebView) findViewById(R.id.webview);
		iWebView.setBackgroundColor(0x00ff0000); // transparent
		iWebView.setWebViewClient(new MyWebViewClient());
		iWebView.setWebChromeClient(iWebChromeClient);
		iWebView.getSettings().setJavaScriptEnabled(true);  
		iWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// The bridge is registered before loadUrl so the first page can already see Client.
		iWebView.addJavascriptInterface(new JsInterface(), "Client");
		iWebView.loadUrl(InitWebUrl);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps through web history first and only leaves the screen once there is no page to
		// return to.
		if(keyCode == KeyEvent.KEYCODE_BACK && iWebView.canGoBack())
		{
			iWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private WebChromeClient iWebChromeClient = new WebChromeClient() { //监听window事件,
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) { //webview内alert()等同于javascript的window.alert
			return super.onJsAlert(view, url, message, result);
		}
	};
	class MyWebViewClient extends WebViewClient implements DownloadListener {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only pages of the store's own host load here, next to the Client bridge; any other
			// link opens in the outside browser.
			if(Uri.parse(InitWebUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
				view.loadUrl(url);
			} else {
				// A URL without a host, such as a mailto: link, gives a null host, which
				// equalsIgnoreCase treats as unequal, so it also ends up here; if no app can open
				// it, the exception is only printed.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Returning true in both branches tells the WebView the URL was handled here.
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		@Override
		public void onUpdate(int reqId, int curLen, int totalLen) {
		}

		@Override
		public void onComplete(int reqId, int httpCode, Object data,
				Object userObj) {
			// Runs when the ChapterRequest queued by doLoadDataAsync ends, and userObj is that
			// request's PipedOutputStream. Any status other than 200 writes an empty body. Closing
			// the writer ends the stream, so the WebView's read of the paired PipedInputStream
			// finishes.
			OutputStream outputStream=(OutputStream)userObj;
			OutputStreamWriter writer = new OutputStreamWriter(outputStream);
			String text="";
			if(httpCode==HttpURLConnection.HTTP_OK){
				text=(String)data;
			}
			try {
				writer.write(text);
				writer.close();
			} catch (Exception e) {
				e.printStackTrace();	
			}
		}
		private void doLoadDataAsync(String url,OutputStream outputStream)
		{
			// The listener is this client, so the result arrives in onComplete; request id 0 is
			// the same for every call.
			ChapterRequest dr=new ChapterRequest(0, url, HttpMethod.METHOD_GET,this,outputStream);
			HttpManager.getInstance().addRequest(dr,false);
		}
		
		// Requests to DOMAIN_LABEL + "host_name/path" are fetched from "host.name/path"
		// and streamed back to the page through a pipe.
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			Tracer.Log(">>>>>>>>>>>>>>>>>>>>shouldInterceptRequest url = " + url);
			if(url.contains(DOMAIN_LABEL)) {
				int pos = url.indexOf(DOMAIN_LABEL);
				String preDomain = url.substring(0, pos);
				String domain = url.substring(pos + DOMAIN_LABEL.length());
				int pos2 = domain.indexOf('/');
				String host = pos2 != -1 ? domain.substring(0, pos2) : domain;
				String path = pos2 != -1 ? domain.substring(pos2) : "";
				host = host.replaceAll("_", ".");
				String dest = preDomain + host + path;
				PipedInputStream inputStream;
				PipedOutputStream outputStream=new PipedOutputStream();
				try {
					// The reading end is connected before the request is queued, so onComplete
					// always writes into a live pipe. The response is returned at once, and the
					// WebView waits on the pipe until data arrives. The MIME type is always
					// application/json whatever is fetched, and on IOException the request falls
					// back to default loading.
					inputStream = new PipedInputStream(outputStream);
					doLoadDataAsync(dest, outputStream);
					return new WebResourceResponse("application/json", "utf-8", inputStream);
				} catch (IOException e) {
					
				}
			}
			return super.shouldInterceptRequest(view, url);
		}
		
	}
	/**
	 * info-vcode is the MD5 of the time string followed by the version code; for example, t "1000"
	 * with versionCode 5 hashes "10005". The time is taken once, so the header stays the same for
	 * the life of the screen.
	 */
	private void initDefaultHeader() {
		try {
			JsonObjectWrapper header = new JsonObjectWrapper();
			header.put("info-imei", NetSdkManager.imei);
			header.put("info-channel", AppConfig.appTag);
			header.put("info-version", String.valueOf(NetSdkManager.versionCode));
			header.put("info-subversion", String.valueOf(NetSdkManager.sdkFlags));
			header.put("info-model", android.os.Build.MODEL);
			header.put("info-os", android.os.Build.VERSION.RELEASE);
			header.put("info-platform", "android");
			header.put("info-dt", "sdk_phone");
			Time time=new Time();
			time.setToNow();
			long curTime=time.toMillis(true);
			String t = String.valueOf(curTime);
			header.put("info-time", t);
			header.put("info-vcode", Md5Util.md5(
					t + String.valueOf(NetSdkManager.versionCode)));
			header.put("info-userid",String.valueOf(0));
			iDefaultHeader = header.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Both run page functions by loading a javascript: URL, and like other WebView calls they
	 * belong on the main thread.
	 */
	public void refreshBookDetail(){
		iWebView.loadUrl("javascript:App.addToShelfCallBack()");
	}
	public void refreshBookShelf(){
		iWebView.loadUrl("javascript:App.onActive()");
	}
	/**
	 * JavascriptInterface methods run on a WebView background thread rather than the main thread,
	 * which is why the loading-bar methods post to iPb instead of changing it directly.
	 */
	public class JsInterface {
		@JavascriptInterface
		public String getShelfBooks() {
			// Stays null if loading or converting any book throws, so the page gets null rather
			// than a partial list.
			String bookshelfJSON = null;
			try {
				List<Map<String, Object>> localBookDetail = new ArrayList<Map<String, Object>>();
				LocalStore.loadBookshelf(localBookDetail,new int[]{Integer.MAX_VALUE});
				FieldReader fieldReader = new FieldReader();
				for(Map<String, Object> localBook:localBookDetail){
					JsonObjectWrapper book = new JsonObjectWrapper();
					book.put("iBookId", localBook.get("bookid"));
					book.put("iOnlineType", localBook.get("onlinetype"));
					// iStatus is 1 exactly when file_type_raw equals 4 and 0 otherwise; a missing
					// file_type_raw fails on unboxing and the whole call returns null.
					book.put("iStatus", ((Integer)localBook.get("file_type_raw"))==4?1:0);
					book.put("iCharpterCount", localBook.get("charptercount"));
					book.put("iReadPercentRaw", localBook.get("read_percentage_raw"));
					book.put("iCoverPath", localBook.get("cover_path"));
					book.put("iFileFullName", localBook.get("file_fullname"));
					book.put("iHaveNew", localBook.get("havenew"));
					fieldReader.insert(book);
				}
				bookshelfJSON = fieldReader.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bookshelfJSON;
		}

		@JavascriptInterface
		public void vibrate() {
			// A short 50 ms pulse.
			mVibrator.vibrate(50);
		}

		@JavascriptInterface
		public String getDefaultHeader() {
			return iDefaultHeader;
		}

		@JavascriptInterface
		public void ShowLoadingDlg() {
			iPb.post(new Runnable(){
				@Override
				public void run() {
					iPb.setVisibility(View.VISIBLE);
				}});
		}

		@JavascriptInterface
		public void DismissLoadingDlg() {
			iPb.post(new Runnable(){
				@Override
				public void run() {
					iPb.setVisibility(View.GONE);
				}});
		}
		
		@JavascriptInterface
		public void goBack() {
			BookStoreWeb.this.finish();
		}
		
		@JavascriptInterface
		public void continueRead(String aBookId, String aBookStore) {
			// A non-numeric id or store string throws NumberFormatException before the reader is
			// started.
			long bookid = Long.parseLong(aBookId);
			int bookstore = Integer.parseInt(aBookStore);
			Bundle aBundle = new Bundle();
			aBundle.putLong("bid", bookid);
			aBundle.putInt("bookstore", bookstore);
			TextReader.StartActivity(aBundle);
		}
		
		@JavascriptInterface
		public void preView(String aBookJson, String aBookStore) {
			// The id and store both come from the JSON's iId and iBookStore fields through
			// json2BookInfo.
			Object[] aBookInfo = json2BookInfo(aBookJson);
			long bookid = (long) aBookInfo[0];
			int bookstore = (int) aBookInfo[1];
			Bundle aBundle = new Bundle();
			aBundle.putLong("bid", bookid);
			aBundle.putInt("bookstore", bookstore);
			TextReader.StartActivity(aBundle);
		}
		
		@JavascriptInterface
		public void addToBookshelf(String aBookJson) {
			Object[] aBookInfo = json2BookInfo(aBookJson);
			long bookid = (long) aBookInfo[0];
			int bookstore = (int) aBookInfo[1];
			Bundle aBundle = new Bundle();
			aBundle.putLong("bid", bookid);
			aBundle.putInt("bookstore", bookstore);
			TextReader.StartActivity(aBundle);
		}

		@JavascriptInterface
		public boolean hasAddToBookshelf(String aBookId, String aBookStore) {
			long bookid = Long.parseLong(aBookId);
			int bookstore = Integer.parseInt(aBookStore);
			// True when LocalStore already holds this book for this store.
			return LocalStore.existsBook(bookid, bookstore);
		}
		
		@JavascriptInterface
		public void updateNewFlag(String aBookId, int aBookStore) {
			long bookid = Long.parseLong(aBookId);
			LocalStore.markBooksNotNew(bookid, aBookStore);
		}
		
		@JavascriptInterface
		public void deleteShelfBooks(String aBookId, int aBookStore,String aFileFullName, boolean aIsDelFromSd) {
			long bookid = Long.parseLong(aBookId);
			LocalStore.deleteBook(bookid, aBookStore, aFileFullName, aIsDelFromSd);
		}
		
		@JavascriptInterface
		public void syncBookSerialize(String aBookId, int aBookStore, int aChapterCount, int aNewFlag) {
			long bookid = Long.parseLong(aBookId);
			LocalStore.updateBookChapterCount(bookid, aBookStore, aChapterCount, aNewFlag);
		}

		@JavascriptInterface
		public void goBookshelf() {
			
		}
	}
	
	/**
	 * Returns the book id as a Long and the store as an Integer. Both start at -1, so a parse
	 * failure leaves -1 in any field not yet read: invalid JSON gives both -1, while a missing
	 * iBookStore keeps only the store at -1.
	 */
	public static Object[] json2BookInfo(String aJson) {
		Object[] aBookInfo = {-1L,-1};
		try {
			JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper(aJson);
			aBookInfo[0] = jsonObjectWrapper.getLong("iId");
			aBookInfo[1] = jsonObjectWrapper.getInt("iBookStore");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aBookInfo;
	}
}
