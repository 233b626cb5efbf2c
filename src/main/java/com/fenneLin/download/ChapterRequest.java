/*
 * Wraps one Apache HttpClient GET or POST together with the request id, the listener and an
 * optional extra value the caller gets back with the result. The full constructor normalises the
 * URL, builds the underlying request and stamps it with fixed Accept headers plus device, channel,
 * version and time headers. Later setters add a Range header, form data or arbitrary headers. A
 * small attribute table carries the status code and body once set, and abort marks the request and
 * cancels the underlying call.
 */
package com.fenneLin.download;

import android.text.format.Time;

import com.fenneLin.config.AppConfig;
import com.fenneLin.sdk.NetSdkManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class ChapterRequest{
	private String url;
	private int requestId=-1;
	private HttpMethod method;
	private DownloadListener callback;
	private boolean fromCache;
	/**
	 * Holds "status_code" and "body_obj". It is null when the object is built with the id-only
	 * constructor, which is why the setters and getters check for null.
	 */
	private Hashtable attributes;
	protected HttpRequestBase request;
	private boolean aborted=false;
	private boolean finished=false;
	private boolean postDataSet=false;
	private String tag;
	private int rangeStart=0;
	private int maxRetries=-1;
	public Object extra=null;

	/**
	 * Leaves url, method, request and attributes unset.
	 */
	public ChapterRequest(int reqId) {
		requestId=reqId;
	}
	public ChapterRequest(int reqId, String url, HttpMethod method, DownloadListener onListener) {
		if(!(url.startsWith("http://")||url.startsWith("https://")))
			url="http://"+url;
		this.fromCache = false;
		requestId=reqId;
		this.url=url;
		this.method=method;
		this.callback = onListener;
		// Only the built request gets spaces encoded as %20; getUrl still returns the unencoded
		// form.
		url=url.replaceAll(" ", "%20");
		// Any method other than GET or POST leaves request null.
		if(this.method==HttpMethod.METHOD_GET){
			request = new HttpGet(url);
		}else if(this.method==HttpMethod.METHOD_POST){
			request=new HttpPost(url);
		}
		attributes = new Hashtable();
		applyDefaultHeaders();
	}
	public ChapterRequest(int reqId, String url, HttpMethod method, DownloadListener onListener,Object extra) {
		this(reqId,url,method,onListener);
		this.extra=extra;
	}
	public DownloadListener getCallback() {
		return callback;
	}
	public void setStatusCode(int statusCode) {
		if (attributes != null) {
			attributes.put("status_code", statusCode);
		}
	}
	/**
	 * The Range header is set only when end is true, as an open range from rangeStart (500 gives
	 * "bytes=500-"); otherwise the start is only recorded.
	 */
	public void setRange(int rangeStart,boolean end){
		this.rangeStart=rangeStart;
		if(end){
			request.setHeader("Range", "bytes="+this.rangeStart+"-");
		}
	}
	public void setBody(Object obj) {
		if (attributes != null) {
			attributes.put("body_obj", obj);
		}
	}
	public void setUrl(String url) {
		this.url=url;
		request.setURI(URI.create(url));
	}
	public void setHeader(String key,String value){
		if(request!=null){
			request.setHeader(key,value);
		}
	}
	/**
	 * Allowed once per request and only for POST. The entries must map String to String and are
	 * form-encoded as UTF-8. A second call, or non-null data on a GET, throws, and the checked
	 * exception passes on unchecked through sneakyThrow; null data is ignored.
	 */
	public void setPostData(Map postData){
		try {
			if(postData!=null){
				if(method==HttpMethod.METHOD_POST&&!postDataSet){
					List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
					for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) postData
							.entrySet()) {
						postParams.add(new BasicNameValuePair(entry.getKey(), entry
								.getValue()));
					}
					UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParams, "UTF-8");
					((HttpPost)request).setEntity(formEntity);
					postDataSet=true;
				}else{
					throw new Exception("the method should be METHOD.METHOD_POST or is already set post data");
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public String getUrl() {
		return url;
	}
	public void setMaxRetries(int maxRetries){
		this.maxRetries=maxRetries;
	}
	public void setTag(String tag){
		this.tag=tag;
	}
	public String getTag(){
		return this.tag;
	}
	public boolean isFromCache() {
		return fromCache;
	}
	public HttpRequestBase getRequest() {
		return request;
	}
	public int getRequestId() {
		return requestId;
	}
	/**
	 * Returns -1 until setStatusCode has been called.
	 */
	public int getStatusCode() {
		return attributes != null
		&& attributes.containsKey("status_code") ? (Integer) attributes
				.get("status_code") : -1;
	}
	public Object getBody() {
		return attributes != null
		&& attributes.containsKey("body_obj") ? attributes.get("body_obj")
				: null;
	}
	public int getRangeStart(){
		return rangeStart;
	}
	public int getMaxRetries(){
		return maxRetries;
	}
	protected void applyDefaultHeaders() {
		if (request != null) {
			request.setHeader("Accept-Encoding", "gzip, deflate");
			request.setHeader("Accept-Language",
			"en-us,zh-cn,zh-tw,en-gb,en;q=0.7,*;q=0.3");
			request.setHeader("Accept-Charset",
			"big5,gb2312,gbk,utf-8,ISO-8859-1;q=0.7,*;q=0.7");
			request
			.setHeader("Accept",
			"text/html,application/xml;q=0.9,application/xhtml+xml,text/xml;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
			
			request.setHeader("info-imei" , NetSdkManager.imei);  // 手机imei码等
			request.setHeader("info-channel" , AppConfig.appTag);  // 渠道标识
			request.setHeader("info-version" , String.valueOf(NetSdkManager.versionCode));  // 应用版本
			request.setHeader("info-subversion" , String.valueOf(NetSdkManager.sdkFlags));
			request.setHeader("info-model" , android.os.Build.MODEL);  // 手机机型
			request.setHeader("info-os" , android.os.Build.VERSION.RELEASE);  // 手机操作系统版本
			request.setHeader("info-platform" , "android"); // 手机操作系统类别(如ios,android,winpho)
			request.setHeader("info-dt" , "sdk_phone");
			// info-time is the current epoch milliseconds, and info-vcode is the lowercase MD5 hex
			// of that same string followed by the version code. For example, time "1000" and
			// version 12 hash the string "100012".
			Time t=new Time();
			t.setToNow();
			String curTime=String.valueOf(t.toMillis(true));
			request.setHeader("info-time" , curTime); // 当前时间
			String vcodetmp = new StringBuilder(curTime).append(String.valueOf(NetSdkManager.versionCode)).toString();
		    String vcode = Md5Util.md5(vcodetmp);
			request.setHeader("info-vcode" , vcode); // md5(必要参数加密串)
			request.setHeader("info-userid", String.valueOf(-1)); // 保留
		}
	}
	/**
	 * Does nothing when no underlying request exists.
	 */
	public void abort() {
		if(request!=null){
			aborted=true;
			request.abort();
		}
	}
	public boolean isAborted(){
		return aborted;
	}
	public boolean isFinished(){
		return finished;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, and the erased cast lets any
		// Throwable through unchanged. The return type exists only so callers can write throw.
		throw (T) thrown;
	}
}
