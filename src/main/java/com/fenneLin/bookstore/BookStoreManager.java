/*
 * Singleton that sends bookstore API calls as HTTP GET requests and turns the replies, mostly
 * JSON, into book, chapter, category and balance objects for a DataListener. Each request method
 * registers its listener in pendingCallbacks under a fixed request id and queues a ChapterRequest
 * with HttpManager, passing this object as the DownloadListener. When a reply arrives, onComplete
 * takes the listener out of the map by id and stores it in the listener field. A switch on the id
 * then picks a dispatch method, which parses the body and calls that listener itself. A non-zero
 * code returned by a dispatch method is then reported to the same listener with no data. Several
 * dispatchers also write shared state: paging offsets in static counters or the two offset caches,
 * and prompt and order data in ReaderState that requestOrder later reads.
 */
package com.fenneLin.bookstore;

import android.util.DisplayMetrics;

import com.fenneLin.listener.DataListener;
import com.fenneLin.download.ChapterRequest;
import com.fenneLin.download.ChineseUrlEncoder;
import com.fenneLin.download.DownloadListener;
import com.fenneLin.download.HttpManager;
import com.fenneLin.download.HttpMethod;
import com.fenneLin.json.FieldReader;
import com.fenneLin.json.JsonObjectWrapper;
import com.fenneLin.utils.DeviceInfo;
import com.fenneLin.utils.Encryptor;
import com.fenneLin.utils.Tracer;
import content.text.stream.decode.parse.util.StreamTextParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookStoreManager implements DownloadListener{
	/**
	 * Created lazily by getInstance and dropped by reset, so the next getInstance builds a fresh
	 * manager with an empty callback map.
	 */
	private static BookStoreManager instance=null;
	/**
	 * Keyed by the Integer tag of a dispatchBookPage reply, holding the "offset" value from the
	 * latest such reply for that tag.
	 */
	RankCache bookOffsets=new RankCache();
	/**
	 * Keyed by the Integer tag of a dispatchBookPageWithOffset reply, holding the "offset" value
	 * from the latest such reply for that tag.
	 */
	CategoryCache chapterOffsets=new CategoryCache();
	/**
	 * Static, so it is shared by every instance. It holds the key from the latest
	 * requestChapterDetail or requestOrder call. dispatchChapterContent reads it when the reply
	 * arrives, not when the request is sent, so a later call changes the key used for a reply
	 * still in flight.
	 */
	private static String chapterKey=null;
	/**
	 * Together with columnCount, this is a grid size that the constructor picks from the screen
	 * density.
	 */
	private int rowCount;
	private int columnCount;
	/**
	 * Raw map from boxed request id to its DataListener. There is one entry per id, so registering
	 * a listener under an id that is already present replaces the earlier one, and that earlier
	 * listener is never called.
	 */
	private HashMap pendingCallbacks=new HashMap();
	/**
	 * Assigned by onComplete just before a dispatcher runs. The dispatchers read this field
	 * instead of taking the listener as a parameter, so it must hold the listener of the reply
	 * being handled.
	 */
	private DataListener listener;
	private int requestId;
	/**
	 * A single builder reused for every chapter reply. It is cleared and refilled each time, and
	 * the same object is handed to listeners.
	 */
	private StringBuilder chapterText=null;
	/**
	 * Lazily creates the shared instance on first use and returns the same object until reset
	 * clears it.
	 */
	public static BookStoreManager getInstance()
	{
		if(instance == null)
			instance=new BookStoreManager();
		return instance;
	}
	/**
	 * Chooses columnCount and rowCount from the default display density: low gives 10 by 10,
	 * medium gives 15 by 10, high gives 20 by 12, and any other density gives 20 by 15. The
	 * default label is listed first, but switch matching does not depend on label order.
	 */
	public BookStoreManager()
	{
		DisplayMetrics dm= DeviceInfo.DefaultDisplayMetrics();
		switch(dm.densityDpi)
		{
		default:
			columnCount=20;
			rowCount=15;
			break;
		case DisplayMetrics.DENSITY_LOW:
			columnCount=10;
			rowCount=10;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			columnCount=15;
			rowCount=10;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			columnCount=20;
			rowCount=12;
			break;
		}
	}
	/**
	 * Always registers l under 100001, replacing any listener still waiting for an earlier detail
	 * reply, then queues the GET with no tag. dispatchBookDetail parses the reply.
	 */
	public void requestBookDetail(long bookId,int bookstoreType,DataListener l)
	{
		requestId=100001;
		pendingCallbacks.remove(requestId);
		pendingCallbacks.put(requestId, l);
		String currUrl="http://api.reader.example/book/detail?bid="+bookId+"&bookstore="+bookstoreType;
		ChapterRequest request=new ChapterRequest(requestId, currUrl,HttpMethod.METHOD_GET,this);
		HttpManager.getInstance().addRequest(request,false);
	}
	/**
	 * When a 100002 reply is still pending, the call only logs and returns, so l is never
	 * registered and never called. Otherwise the requested chapter index is turned into a
	 * ten-chapter page, and the reply goes to dispatchBookDetailPage.
	 */
	public void requestChapterList(long bookId,int chapterIndex,boolean background,boolean isDesc,DataListener l)
	{
		requestId=100002;
		if(pendingCallbacks.containsKey(requestId))
		{
			Tracer.Log("GetChapterList:后台同类任务还没有结束");
		}
		else
		{
			pendingCallbacks.remove(requestId);
			pendingCallbacks.put(requestId, l);
			
	    	// Pages are 1-based and hold 10 chapters, matching page.size below. For example,
	    	// chapterIndex 25 gives 25/10+1 = page 3, which covers indexes 20 to 29.
	    	StringBuilder sb=new StringBuilder("http://api.reader.example").append("/book/chapters?bid=")
			.append(bookId).append("&page.page=").append(chapterIndex/10+1);
	    	// isDesc selects order=0; otherwise order=1. The background flag only travels in the tag.
	    	if(isDesc){
	    		sb.append("&order=0");
	    	}else{
	    		sb.append("&order=1");
	    	}
	    	 sb.append("&page.size=10");
			// The PendingCategoryRequest tag carries the background flag and the page number back
			// to dispatchBookDetailPage, which derives the first chapter index from that page
			// number.
			ChapterRequest request=new ChapterRequest(requestId, sb.toString(),HttpMethod.METHOD_GET,this,
					new PendingCategoryRequest(this,background,chapterIndex/10+1));
			HttpManager.getInstance().addRequest(request,false);
		}
	}
	/**
	 * Skipped with only a log entry when a 100003 reply is still pending, so l is never called in
	 * that case. Otherwise it stores the decryption key, registers l and records the book and
	 * chapter in ReaderState before sending the request. dispatchChapterContent handles the reply.
	 */
	public void requestChapterDetail(long bookId,int chapterId,String bookName,boolean background,String key,DataListener l){
		requestId=100003;
		if(pendingCallbacks.containsKey(requestId))
		{
			Tracer.Log("GetChapterDetail:后台同类任务还没有结束");
		}
		else
		{
			chapterKey=key;
			pendingCallbacks.remove(requestId);
			pendingCallbacks.put(requestId, l);
			
			// ReaderState is written when the request is sent, so it names the chapter most
			// recently requested, not the one whose reply arrives next.
			ReaderState.title=bookName;
			ReaderState.bookId=bookId;
			ReaderState.chapterId=chapterId;
			String requestUrl= "http://api.reader.example/book/chapter?bid="+bookId+"&cid="+chapterId;
			// The background flag is the request tag, and onComplete passes it back unchanged to
			// the listener.
			HttpManager.getInstance().addRequest(new ChapterRequest(requestId, requestUrl, HttpMethod.METHOD_GET,this,background),false);
		}
	}
	
	/**
	 * The page at the given URL is fetched as-is and later reduced to plain text by
	 * dispatchDecodedText. background travels back as the tag.
	 */
	public void requestUrl(String url,boolean background,DataListener l){
		requestId=100017;
		pendingCallbacks.remove(requestId);
		pendingCallbacks.put(requestId, l);
		ChapterRequest request=new ChapterRequest(requestId, url, HttpMethod.METHOD_GET,this, background);
        HttpManager.getInstance().addRequest(request, false);
	}
	/**
	 * Builds its URL from ReaderState.orderUrl. That value is written by dispatchChapterContent or
	 * dispatchChapterUrl when a reply has code 1 and type 1 or 3, so one of those replies must
	 * come first. The value is appended straight to the host, so it has to be a path. The reply is
	 * handled by dispatchChapterContent with byOrder true.
	 */
	public void requestOrder(boolean background,String key,DataListener l){
		chapterKey=key;
		requestId=100013;
		pendingCallbacks.remove(requestId);
		pendingCallbacks.put(requestId, l);
		String requestUrl= ReaderState.orderUrl;
		HttpManager.getInstance().addRequest(new ChapterRequest(requestId, "http://api.reader.example"+requestUrl, HttpMethod.METHOD_GET,this,background),false);
	}
    public void cancelRequests()
    {
		// This cancels everything queued in HttpManager. Each cancelled request still completes
		// with a non-200 code, which takes its listener out of pendingCallbacks.
		HttpManager.getInstance().cancelAll();
    }
	/**
	 * Called by HttpManager for each finished request. Removing the entry means a reply is
	 * delivered only once per registration, and an id with no registered listener is only logged.
	 * A non-200 status goes to the listener as-is, with null data and the original tag.
	 */
	@Override
	public void onComplete(int id, int statusCode, Object data,Object tag) {
		this.listener=(DataListener)pendingCallbacks.remove(id);
		if(this.listener == null)
			Tracer.Log("Invalid request: "+id);
		else if(statusCode != 200)
    		this.listener.OnNewDataArrived(id, statusCode, null,tag);
    	else
    	{
    		int result=0;
    		// The request methods in this class use ids 100001, 100002, 100003, 100013 and 100017.
    		// Any id without a case here leaves result at 0, so its listener gets no callback at
    		// all.
    		switch(id)
    		{
    		case 100001:
    			result=dispatchBookDetail(id, (String)data);
    			break;
    		case 100002:
    			result=dispatchBookDetailPage(id, (String)data,tag);
    			break;
    		case 100003:
    		case 100013:
    			result=dispatchChapterContent(id, (String)data,tag,id == 100013);
    			break;
    		case 100004:
    			result=dispatchBookPage(id, (String)data,tag);
    			break;
    		case 100005: 
    			result=dispatchNavigation(id, (String)data);
    			break;
    		case 100006:
    			result=dispatchCountedBookPage(id, (String)data,tag);
    			break;
    		case 100007:
    			result=dispatchCategories(id, (String)data);
    			break;
    		case 100008:
    			result=dispatchBookPageWithOffset(id, (String)data,tag);
    			break;
    		case 100009:
    			result=dispatchBookListAl(id, (String)data);
    			break;
    		case 100010:
    			result=dispatchBookListAlt(id, (String)data);
    			break;
    		case 100011:
    			result=dispatchTypes(id, (String)data);
    			break;
    		case 100012:
    			result=dispatchBookListAltWithTag(id, (String)data,tag);
    			break;
    		case 100014:
    			result=dispatchChapterUrl(id,(String)data);
    			break;
    		case 100016:
    			result=dispatchBalanceValue(id,(String)data);
    			break;
    		case 100017:
    			result=dispatchDecodedText(id,(String)data,tag);
    			break;
    		case 100018:
    			result=dispatchBookHeader(id,(String)data);
    			break;
    		case 100020:
    			// Here and for 100021 the tag is unboxed to int, so these requests must carry a
    			// non-null Integer tag.
    			result=dispatchTradeResult(id,(String)data,(Integer)tag);
    			break;
    		case 100021:
    			result=dispatchBalance(id,(String)data,(Integer)tag);
    			break;
    			
				case 100101:
					result = dispatchBookList(id, (String) data, tag);
					break;
				case 100102:
					result = dispatchRecommendWords(id, (String) data, tag);
					break;
				case 100103:
					result=dispatchAuthorBooks(id,(String)data);
					break;
				case 100104:
					result=dispatchBooksWithOffset(id,(String)data);
					break;
				case 100105:
					result=dispatchAlbums(id,(String)data);
					break; 
				case 100106:
					result=dispatchBookStyles(id,(String)data);
					break;
					
				}
			// A dispatcher returns 0 after it has called the listener itself. Any other value,
			// such as -1 for a parse failure, Integer.MIN_VALUE for an empty page or
			// Integer.MAX_VALUE for a server error flag, is sent here as the status with null
			// data.
			if(result != 0 && this.listener != null)
			this.listener.OnNewDataArrived(id, result, null,tag);
		}
	}

	/**
	 * Download progress is ignored, so listeners only hear about a request when it completes.
	 */
	@Override
	public void onUpdate(int id, int bytesRead, int totalBytes) {
	}
	/**
	 * Builds one detail record from the book detail reply and delivers it under status 0. It
	 * returns Integer.MAX_VALUE when "error" is true, and -1 for empty data or any exception,
	 * which leaves nothing delivered.
	 */
	private int dispatchBookDetail(int reqId, String data)
	{
		int errCode=-1;
    	if(data != null && data.length() > 0)
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			if(json.getBoolean("error"))
    				errCode=Integer.MAX_VALUE;
    			else
    			{
    				BookMeta.MYdxBookDetailInfo result=new BookMeta.MYdxBookDetailInfo();
    				result.bookstoreType=json.optInt("bookstore", 1);
    				result.bookId=json.optLong("bid", 0);
    				result.id=json.optLong("id", result.bookId);
    				result.name=json.getString("showName");
    				result.category=json.getString("category");
    				result.author=json.getString("author");
    				result.intro=json.getString("desc");
    				result.wordCount=json.getString("wordSize");
    				// clickValue arrives as a string and is parsed as a long. A non-numeric value
    				// throws, and the whole reply is reported as -1.
    				result.clickCount=Long.parseLong(json.getString("clickValue"));
    				result.chapterCount=json.getInt("chapterSize");
    				result.smallCover=json.getString("bigCoverLogo");
    				result.provider=json.getStringOrNull("cp");
    				result.encryptKey=json.getStringOrNull("encryptKey");
    				result.extraText=json.getStringOrNull("kw");
    				result.lastChapterUpdateTime=json.getStringOrNull("lastChapterUpdateTime");
    				result.chartId=json.getLongValue("chartId");
    				if(json.optInt("format", -1) >= 0){
    					// A format value of 0 means txt; any other value means epub. When the field
    					// is missing or no number (false), fileFormat stays unset.
    					int formattype=Integer.parseInt(json.getString("format"));
    					if(formattype == 0)
    						result.fileFormat="txt";
    					else
    						result.fileFormat="epub";
    				}
    				// A status of 1 selects the first label. Any other value, including 0, selects
    				// the second.
    				int statusVal = json.getInt("status");
    				if(statusVal==1)
    					result.status="完本";
    				else
    					result.status="连载";	
    				result.price= json.optString("price","");
    				result.orderUrl =json.optString("toOrderUrl","");
    				result.bookUrl=json.optString("bookUrl", "");
    				// sections is a flat list. Each group from "list" adds a non-clickable header
    				// record with view type 0, followed by its items as view type 1 records. For
    				// example, two groups of three items give eight entries. Every group must have
    				// an "items" array, or the reply fails.
    				result.sections=new ArrayList<>();
    				FieldReader sections=json.optArray("list");
    				if(sections != null)
    					for(int i=0,size = sections.size();i<size;++i)
    					{
    						JsonObjectWrapper section=sections.getObject(i);
    						BookMeta.MYdxBookDetailInfo title=new BookMeta.MYdxBookDetailInfo();
    						title.name=section.getStringOrNull("name");
    						title.setViewType(0);
    						title.setClickable(false);
    						result.sections.add(title);
    						FieldReader items=section.getArray("items");
    						for(int j=0,jnum=items.size();j<jnum;++j)
    						{
    							JsonObjectWrapper item=items.getObject(j);
    							BookMeta.MYdxBookDetailInfo ritem=new BookMeta.MYdxBookDetailInfo();
    							ritem.name=item.optString("showName", "");
    							ritem.bookstoreType=item.optInt("bookstore", 1);
    							ritem.bookId=item.optLong("bid", 0);
    							ritem.id=item.optLong("id", ritem.bookId);
    							ritem.clickCount=Long.parseLong(item.getString("clickValue"));
    							ritem.category=item.getString("category");
    							ritem.smallCover=item.getStringOrNull("smallCoverLogo");
    							ritem.bigCover=item.getStringOrNull("bigCoverLogo");
    							ritem.extraText=item.getStringOrNull("dynamicField");
    							ritem.setViewType(1);
    							result.sections.add(ritem);
    						}
    					}
    				// With no groups, or only an empty "list", a single non-clickable placeholder
    				// header is added, so sections is never empty.
    				if(result.sections.size() <= 0)
    				{
    					BookMeta.MYdxBookDetailInfo ritem=new BookMeta.MYdxBookDetailInfo();
    					ritem.name="本书暂无相关推荐";
    					ritem.setViewType(0);
    					ritem.setClickable(false);
    					result.sections.add(ritem);
    				}
    				// syntheticData is optional. Without it, the three stats fields are not
    				// assigned here.
    				JsonObjectWrapper wrapper=json.optObject("syntheticData");
    				if(wrapper != null){
    				result.stats.sameReader=wrapper.getIntValue("sameReader");
    				result.stats.authorCount=wrapper.getIntValue("authorCount");
    				result.stats.albumCount=wrapper.getIntValue("albumCount");
    				}
    				if(this.listener != null)
    					this.listener.OnNewDataArrived(reqId, 0, result);
    				errCode=0;
    			}
    		}
    		catch(Exception e)
    		{
    			
    		}
    	return errCode;
	}
	/**
	 * Parses one page of the chapter list. The tag must be the PendingCategoryRequest that
	 * requestChapterList attached. The listener receives the parsed record, the background flag
	 * and the first index of the page. A reply without "success" returns -1.
	 */
	private int dispatchBookDetailPage(int reqId, String data,Object tag)
	{
		int errCode=-1;
    	if(data != null && data.length() > 0)
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			if(json.hasKey("success"))
    			{
    				JsonObjectWrapper dataj=json.getObject("data");
    				PendingCategoryRequest request=(PendingCategoryRequest)tag;
    				// The first chapter index of this page is derived from the tag. For example,
    				// page 3 gives startPos 20, and each parsed chapter gets startPos plus
    				// its position in the page.
    				int startPos=(request.page-1)*10;
    				BookMeta.MYdxBookDetailInfo bookInfo=new BookMeta.MYdxBookDetailInfo();
    				bookInfo.chapterCount=dataj.getInt("totalCount");
    				bookInfo.contents=new ArrayList<>();
    				// parseContentItems also succeeds when "content" is missing or empty, so a
    				// page with no chapters is still delivered with an empty contents list.
    				if(parseContentItems(startPos,dataj,bookInfo.contents)){
	    				if(listener != null)
	    					listener.OnNewDataArrived(reqId, 0, bookInfo,request.background,startPos);
	    				errCode=0;
    				}
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	return errCode;
	}
	/**
	 * Delegates to parseNavigation and returns -1 when the data is empty or parsing returns null.
	 * Otherwise it delivers the list of navigation pages.
	 */
	private int dispatchNavigation(int reqId, String data)
	{
		int errCode=0;
    	if(data != null && data.length() > 0)
    	{
    		List result=parseNavigation(data, false);
    		if(result != null)
    		{
	    		if(this.listener != null)
	    			this.listener.OnNewDataArrived(reqId, 0, result);
    		}
    		else errCode=-1;
    	}
    	else errCode=-1;
    	return errCode;
	}
	/**
	 * Turns the "categories" array into category records with optional one-level children. Empty
	 * data or any missing required field returns -1, and no partial list is delivered.
	 */
	private int dispatchCategories(int reqId,String data)
    {
    	int errCode=0;
    	if(data != null && data.length() > 0)
    	{
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			FieldReader catg=json.getArray("categories");
    			int num=catg.size();
    			List<BookMeta.MCategoryInfo> result=new ArrayList<BookMeta.MCategoryInfo>(num);
    			for(int i=0;i<num;++i)
    			{
    				BookMeta.MCategoryInfo item=new BookMeta.MCategoryInfo();
    				JsonObjectWrapper wjson=catg.getObject(i);
    				item.id=wjson.getInt("id");
    				item.name=wjson.getString("name");
    				item.type=wjson.getInt("type");
    				// subItems is only assigned when "sub_categories" exists and has at least one
    				// entry. Otherwise it is left unassigned here.
    				FieldReader subs=wjson.optArray("sub_categories");
    				if(subs != null)
    				{
    					int subnum=subs.size();
    					if(subnum > 0)
    					{
    						item.subItems=new ArrayList<>(subnum);
    						for(int ii=0;ii<subnum;++ii)
    						{
    							BookMeta.MCategoryInfo subItem=new BookMeta.MCategoryInfo();
    							wjson=subs.getObject(ii);
    							subItem.id=wjson.getInt("id");
    							subItem.name=wjson.getString("name");
    							subItem.type=wjson.getInt("type");
    							item.subItems.add(subItem);
    						}
    					}
    				}
    				result.add(item);
    			}
    			if(listener != null)
    				listener.OnNewDataArrived(reqId, 0, result);
    		}
    		catch(Exception e)
    		{
    			errCode=-1;
    		}
    	}
    	else errCode=-1;
    	return errCode;
    }
	/**
	 * Maps each entry of "types" to a BookSummary with id, name and type. Empty data or any
	 * exception leaves the code at -1.
	 */
	private int dispatchTypes(int reqId,String data)
    {
    	int errCode=-1;
    	if(data != null && data.length() > 0)
    	{
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			FieldReader catg=json.getArray("types");
    			int num=catg.size();
    			List<BookSummary> result=new ArrayList<BookSummary>(num);
    			for(int i=0;i<num;++i)
    			{
    				BookSummary item=new BookSummary();
    				JsonObjectWrapper wjson=catg.getObject(i);
    				item.id=wjson.getInt("id");
    				item.name=wjson.getString("name");
    				item.type=wjson.getInt("type");
    				result.add(item);
    			}
    			if(listener != null)
    				listener.OnNewDataArrived(reqId, 0, result);
    			errCode=0;
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	return errCode;
    }
	/**
	 * Delivers the trade number plus params whose form depends on type: type 0 reads params as a
	 * string, type 4 reads it as an object, and any other type passes null. A reply without
	 * "success" returns -1.
	 */
	private int dispatchTradeResult(int reqId,String data,int type)
    {
    	int errCode=-1;
    	if(data != null && data.length() > 0)
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			if(json.hasKey("success"))
    			{
    				JsonObjectWrapper djson=json.getObject("data");
    				Object params=null;
    				String tradeNo=djson.getString("tradeNo");
	    			if(type == 0)
	    				params=djson.getString("params");
	    			else if(type == 4)
	    				params=djson.getObject("params");
    				if(listener != null)
    					listener.OnNewDataArrived(reqId, 0, tradeNo,type,params);
    				errCode=0;
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	return errCode;
    }
	/**
	 * Delivers two values. The flag tells whether the "result" key exists in data, regardless of
	 * its value. The balance defaults to 0 when absent.
	 */
	private int dispatchBalance(int reqId,String data,int type)
    {
    	int errCode=-1;
    	if(data != null && data.length() > 0)
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			if(json.hasKey("success"))
    			{
    				JsonObjectWrapper result=json.getObject("data");
    				boolean balance=result.hasKey("result");
    				double balances = result.optDouble("balance", 0);
    				if(listener != null)
    					listener.OnNewDataArrived(reqId, 0, balance,type,balances);
    				errCode=0;
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	return errCode;
    }
	/**
	 * Unlike dispatchBalance, "balance" is required here: a missing value throws, and the reply is
	 * reported as -1.
	 */
	private int dispatchBalanceValue(int reqId,String data)
    {
    	int errCode=-1;
    	if(data != null && data.length() > 0)
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			if(json.hasKey("success"))
    			{
    				double balance=json.getObject("data").getDouble("balance");
    				if(listener != null)
    					listener.OnNewDataArrived(reqId, 0, balance);
    				errCode=0;
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	return errCode;
    }
	// Extracts the text of an arbitrary page and hands it on like chapter content
	private int dispatchDecodedText(int reqId,String data,Object tag)
    {
    	int errCode=0;
    	if(data != null && data.length() > 0)
    	{
    		try
    		{
    			StringBuilder text=new StringBuilder();
    			// The page is decoded with the platform default charset. When parsing fails, an
    			// empty text is still delivered, in the same one-element-list form as chapter
    			// content, with byOrder false.
    			ByteArrayInputStream stream=new ByteArrayInputStream(data.getBytes());
    			StreamTextParser parser=new StreamTextParser();
    			if(parser.parse(stream, true))
    				text.append(parser.getText());
    			stream.close();
    			List result=new ArrayList(1);
    			result.add(text);
    			if(listener != null)
    				listener.OnNewDataArrived(reqId, 0, result, tag, false);
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    			errCode=-1;
    		}
    	}
    	else errCode=-1;
    	return errCode;
    }
	
	/**
	 * Parses grouped recommendation data (type 0 in parseRecommendations) and delivers the pages
	 * together with the group tab list. The tab list is null when no group carried "recommends".
	 */
	private int dispatchBookList(int reqId, String data, Object tag) {
		int errCode=0;
    	if(data != null && data.length() > 0)
    	{
    		int listFlag = tag != null ? ((Integer)tag).intValue() : 0;
    		Object[] extra = new Object[1];
    		List result=parseRecommendations(0, data, extra);
    		if(result != null)
    		{
	    		if(this.listener != null)
	    			this.listener.OnNewDataArrived(reqId, 0, result,extra[0]);
    		}
    		else errCode=-1;
    	}
    	else errCode=-1;
    	return errCode;
	}
	/**
	 * A true Boolean tag selects type 2, which fills intro from "introduction", and anything else
	 * selects type 1, which fills it from "long_sub_title". Because non-zero types wrap the reply
	 * in a one-element array, the first page is the only one, and only its books list is
	 * delivered. That list may be null.
	 */
	private int dispatchRecommendWords(int reqId, String data, Object tag) {
		int errCode=0;
    	if(data != null && data.length() > 0)
    	{
    		boolean allBook = tag != null ? ((Boolean)tag).booleanValue() : false;
    		List result=parseRecommendations(allBook ? 2 : 1, data, null);
    		if(result != null && result.size() > 0)
    		{
	    		if(this.listener != null)
	    			this.listener.OnNewDataArrived(reqId, 0, ((BookListPage)result.get(0)).books);
    		}
    		else errCode=-1;
    	}
    	else errCode=-1;
    	return errCode;
	}

	/**
	 * Delivers title, subtitle and description strings, each defaulting to empty. A reply without
	 * "success" returns -1.
	 */
	private int dispatchBookHeader(int reqId, String data) {
		int errCode=-1;
    	if(data != null && data.length() > 0)
    	{
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			if(json.hasKey("success"))
    			{
    				JsonObjectWrapper dataj=json.getObject("data");
    				String title = dataj.optString("title", "");
    				String subTitle = dataj.optString("subTitle", "");
    				String desc = dataj.optString("description", "");
    				if(listener != null)
    					listener.OnNewDataArrived(reqId, 0, title, subTitle, desc);
    				errCode=0;
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	return errCode;
	}	
	/**
	 * Delivers the author's book list with the bid, bookstore type and author of the reply. The
	 * list stays null when "books" is missing or empty, and that is still reported as success with
	 * status 0.
	 */
	private int dispatchAuthorBooks(int reqId, String data) {
		int errCode=-1;
    	if(data != null && data.length() > 0)
    	{
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			long bid = json.optLong("bid", -1);
    			int bookstoreType = json.optInt("bookstore", 0);
    			String author = json.optString("author", "");
    			FieldReader books = json.optArray("books");
    			List<BookMeta.MBookSimpleInfo> bookList=null;
    			if(books != null && books.size() > 0)
    			{
	    			bookList=new ArrayList<BookMeta.MBookSimpleInfo>();
	    			for(int i=0,num=books.size();i<num;++i)
	    			{
	    				JsonObjectWrapper item = books.getObject(i);
	    				BookMeta.MBookSimpleInfo book=new BookMeta.MBookSimpleInfo();
	    				book.id=item.optLong("id",-1);
	    				book.bookId=item.optLong("bid", -1);
	    				book.bookstoreType=item.optInt("bookstore", 1);
	    				book.name=item.optString("name", "");
	    				book.author=item.optString("author","");
	    				book.bigCover=item.optString("bigCoverLogo", "");
	    				book.smallCover=item.optString("smallCoverLogo", "");
	    				book.intro=item.optString("introduction", "");
	    				book.status=item.optString("status", "");
	    				book.clickCount=item.optLong("click_count", 0);
	    				book.category=item.optString("category", "未知分类");
	    				bookList.add(book);
	    			}
    			}
    			if(listener != null)
    				listener.OnNewDataArrived(reqId, 0, bookList,bid,bookstoreType,author);
    			errCode=0;
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	return errCode;
	}
	
	/**
	 * A count of 0 or less returns Integer.MIN_VALUE, so onComplete reports an empty page.
	 * Otherwise LoadCounter.offset is updated even when "books" is missing, and a null list is
	 * delivered.
	 */
	private int dispatchBooksWithOffset(int reqId, String data) 
    {
    	int errCode=-1;
    	if(data != null && data.length() > 0)
    	{
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			int count=json.getInt("count");
    			if(count <= 0)
    				errCode=Integer.MIN_VALUE;
    			else
    			{
    				int offset=json.getInt("offset");
    				FieldReader bookJson=json.optArray("books");
    				List<BookMeta.MBookSimpleInfo> bookList=null;
    				if(bookJson != null && bookJson.size() > 0)
    				{
    					bookList=new ArrayList<BookMeta.MBookSimpleInfo>();
    					for(int i=0,num=bookJson.size();i<num;++i)
    					{
    						JsonObjectWrapper item=bookJson.getObject(i);
    						BookMeta.MBookSimpleInfo bookItem=new BookMeta.MBookSimpleInfo();
    						bookItem.id=item.optLong("id", -1);
    						bookItem.bookId=item.optLong("bid", -1);
    						bookItem.bookstoreType=item.optInt("bookstore", 1);
    						bookItem.name=item.optString("name", "");
    						bookItem.author=item.optString("author", "");
    						bookItem.bigCover=item.optString("bigCoverLogo","");
    						bookItem.smallCover=item.optString("smallCoverLogo","");
    						bookItem.intro=item.optString("introduction", "");
    						bookItem.status=item.optString("status", "");
    						bookItem.clickCount=item.optLong("click_count", 0);
    						bookItem.category=item.optString("category","未知分类");
    						bookItem.wordCount=item.getStringOrNull("word_count");
    						bookItem.subTitle=item.getStringOrNull("sub_title");
    						// current_chapter is required here, while the neighbouring fields fall
    						// back to defaults, so a book without it fails the whole reply.
    						bookItem.chapterCount=item.getInt("current_chapter");
    						bookList.add(bookItem);
    					}
    				}
    				LoadCounter.offset=offset;
    				if(listener != null)
    					listener.OnNewDataArrived(reqId, 0, bookList);
    				errCode=0;
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	return errCode;
    }
	/**
	 * Builds album records and stores the reply's offset in RefreshCounter. An empty "albums"
	 * array returns Integer.MIN_VALUE and leaves the offset unchanged.
	 */
	private int dispatchAlbums(int reqId, String data) {
		int errCode=0;
    	if(data != null && data.length() > 0)
    		try {
				JsonObjectWrapper json = new JsonObjectWrapper(data);
				int offset = json.getInt("offset");
				FieldReader albums = json.getArray("albums");
				int num = albums.size();
				if(num > 0)
				{
					List<BookDetail> albumList = new ArrayList<BookDetail>(num);
					for(int i=0;i<num;++i)
					{
						BookDetail album = new BookDetail();
						JsonObjectWrapper item = albums.getObject(i);
						album.id = item.getInt("id");
						album.title = item.getString("name");
						album.tags = item.optString("tags", "(无)");
						album.intro = item.optString("remarks", "(无)");
						album.totalCount = item.getInt("count");
						// The cover URL is passed through ChineseUrlEncoder with UTF-8 before
						// storing, so listeners receive the encoded form.
						album.cover=ChineseUrlEncoder.encodeChinese(item.getString("cover_url"),"UTF-8");
						albumList.add(album);
					}
					RefreshCounter.offset=offset;
					if(listener != null)
						listener.OnNewDataArrived(reqId, 0, albumList);
				}
				else errCode = Integer.MIN_VALUE;
			} catch (Exception e) {
				e.printStackTrace();
				errCode = -1;
			}
    	else errCode=-1;
    	
    	return errCode;
	}
	/**
	 * Parses a paged book list. count of 0 or less gives Integer.MIN_VALUE, and a positive count
	 * with no books gives -1 without updating the offset. dispatchBookListAlt parses the same way.
	 */
	private int dispatchBookListAl(int reqId, String data) 
    {
    	int errCode=0;
    	if(data != null && data.length() > 0)
    	{
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			int count=json.getInt("count");
    			if(count <= 0)
    				errCode=Integer.MIN_VALUE;
    			else
    			{
    				int offset=json.getInt("offset");
    				FieldReader bookJson=json.optArray("books");
    				if(bookJson != null && bookJson.size() > 0)
    				{
    					// count only sizes the list. The number of records comes from the actual
    					// length of "books".
    					List<BookMeta.MYdxBookDetailInfo> bookList=new ArrayList<BookMeta.MYdxBookDetailInfo>(count);
    					for(int i=0,fnum=bookJson.size();i<fnum;++i)
    					{
    						BookMeta.MYdxBookDetailInfo item=new BookMeta.MYdxBookDetailInfo();
    						JsonObjectWrapper bookItem=bookJson.getObject(i);
    						item.bookId=bookItem.getLong("bid");
    						item.id=bookItem.optLong("id", item.bookId);
    						item.name=bookItem.getString("name");
    						item.author=bookItem.getString("author");
    						item.smallCover=bookItem.getStringOrNull("smallCoverLogo");
    						item.bigCover=bookItem.getStringOrNull("bigCoverLogo");
    						item.intro=bookItem.getString("introduction");										
    						item.status=bookItem.getString("status");
    						item.clickCount=bookItem.getLong("click_count");
    						item.chapterCount=bookItem.getInt("current_chapter");
    						item.category=bookItem.getStringOrNull("category");
    						item.wordCount=bookItem.getStringOrNull("word_count");
    						item.subTitle=bookItem.getStringOrNull("sub_title");
    						item.bookstoreType=bookItem.optInt("bookstore", 3);
    				
    						bookList.add(item);
    					}
    					// dispatchBookListAl, dispatchBookListAlt and dispatchBookListAltWithTag
    					// all write the same ReadCounter.offset. The last response to arrive sets
    					// the next offset for all three.
    					ReadCounter.offset=offset;
    					if(listener != null)
    						listener.OnNewDataArrived(reqId, 0, bookList);
    				}
    				else errCode=-1;
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    			errCode=-1;
    		}
    	}
    	else errCode=-1;
    	return errCode;
    }
	/**
	 * Parses identically to dispatchBookListAl and delivers the list the same way.
	 */
	private int dispatchBookListAlt(int reqId, String data) 
    {
    	int errCode=0;
    	if(data != null && data.length() > 0)
    	{
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			int count=json.getInt("count");
    			if(count <= 0)
    				errCode=Integer.MIN_VALUE;
    			else
    			{
    				int offset=json.getInt("offset");
    				FieldReader bookJson=json.optArray("books");
    				if(bookJson != null && bookJson.size() > 0)
    				{
    					List<BookMeta.MYdxBookDetailInfo> bookList=new ArrayList<BookMeta.MYdxBookDetailInfo>(count);
    					for(int i=0,fnum=bookJson.size();i<fnum;++i)
    					{
    						BookMeta.MYdxBookDetailInfo item=new BookMeta.MYdxBookDetailInfo();
    						JsonObjectWrapper bookItem=bookJson.getObject(i);
    						item.bookId=bookItem.getLong("bid");
    						item.id=bookItem.optLong("id", item.bookId);
    						item.name=bookItem.getString("name");
    						item.author=bookItem.getString("author");
    						item.smallCover=bookItem.getStringOrNull("smallCoverLogo");
    						item.bigCover=bookItem.getStringOrNull("bigCoverLogo");
    						item.intro=bookItem.getString("introduction");										
    						item.status=bookItem.getString("status");
    						item.clickCount=bookItem.getLong("click_count");
    						item.chapterCount=bookItem.getInt("current_chapter");
    						item.category=bookItem.getStringOrNull("category");
    						item.wordCount=bookItem.getStringOrNull("word_count");
    						item.subTitle=bookItem.getStringOrNull("sub_title");
    						item.bookstoreType=bookItem.optInt("bookstore", 3);
    				
    						bookList.add(item);
    					}
    					ReadCounter.offset=offset;
    					if(listener != null)
    						listener.OnNewDataArrived(reqId, 0, bookList);
    				}
    				else errCode=-1;
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    			errCode=-1;
    		}
    	}
    	else errCode=-1;
    	return errCode;
    }
	/**
	 * Same parsing as dispatchBookListAl, except that the listener also receives the request tag
	 * after the list.
	 */
	private int dispatchBookListAltWithTag(int reqId, String data,Object tag) 
    {
    	int errCode=0;
    	if(data != null && data.length() > 0)
    	{
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			int count=json.getInt("count");
    			if(count <= 0)
    				errCode=Integer.MIN_VALUE;
    			else
    			{
    				int offset=json.getInt("offset");
    				FieldReader bookJson=json.optArray("books");
    				if(bookJson != null && bookJson.size() > 0)
    				{
    					List<BookMeta.MYdxBookDetailInfo> bookList=new ArrayList<BookMeta.MYdxBookDetailInfo>(count);
    					for(int i=0,fnum=bookJson.size();i<fnum;++i)
    					{
    						BookMeta.MYdxBookDetailInfo item=new BookMeta.MYdxBookDetailInfo();
    						JsonObjectWrapper bookItem=bookJson.getObject(i);
    						item.bookId=bookItem.getLong("bid");
    						item.id=bookItem.optLong("id", item.bookId);
    						item.name=bookItem.getString("name");
    						item.author=bookItem.getString("author");
    						item.smallCover=bookItem.getStringOrNull("smallCoverLogo");
    						item.bigCover=bookItem.getStringOrNull("bigCoverLogo");
    						item.intro=bookItem.getString("introduction");										
    						item.status=bookItem.getString("status");
    						item.clickCount=bookItem.getLong("click_count");
    						item.chapterCount=bookItem.getInt("current_chapter");
    						item.category=bookItem.getStringOrNull("category");
    						item.wordCount=bookItem.getStringOrNull("word_count");
    						item.subTitle=bookItem.getStringOrNull("sub_title");
    						item.bookstoreType=bookItem.optInt("bookstore", 3);
    				
    						bookList.add(item);
    					}
    					ReadCounter.offset=offset;
    					if(listener != null)
    						listener.OnNewDataArrived(reqId, 0, bookList,tag);
    				}
    				else errCode=-1;
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    			errCode=-1;
    		}
    	}
    	else errCode=-1;
    	return errCode;
    }
	/**
	 * Same book parsing as the list dispatchers, but the code starts at -1, so missing books or
	 * any exception returns -1. The offset is kept per tag rather than in one static counter.
	 */
	private int dispatchBookPage(int reqId, String data,Object tag) 
    {
    	int errCode=-1;
    	if(data != null && data.length() > 0)
    	{
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			int count=json.getInt("count");
    			if(count <= 0)
    				errCode=Integer.MIN_VALUE;
    			else
    			{
    				int offset = json.getInt("offset");
    				FieldReader bookJson=json.optArray("books");
    				if(bookJson != null && bookJson.size() > 0)
    				{
	    				List<BookMeta.MYdxBookDetailInfo> bookList=new ArrayList<BookMeta.MYdxBookDetailInfo>(count);
	    				for(int i=0,fnum=bookJson.size();i<fnum;++i)
	    				{
	    					BookMeta.MYdxBookDetailInfo item=new BookMeta.MYdxBookDetailInfo();
	    					JsonObjectWrapper bookItem=bookJson.getObject(i);
	    					item.bookId=bookItem.getLong("bid");
	    					item.id=bookItem.optLong("id", item.bookId);
	    					item.name=bookItem.getString("name");
	    					item.author=bookItem.getString("author");
	    					item.smallCover=bookItem.getStringOrNull("smallCoverLogo");
	    					item.bigCover=bookItem.getStringOrNull("bigCoverLogo");
	    					item.intro=bookItem.getString("introduction");										
	    					item.status=bookItem.getString("status");
	    					item.clickCount=bookItem.getLong("click_count");
	    					item.chapterCount=bookItem.getInt("current_chapter");
	    					item.category=bookItem.getStringOrNull("category");
	    					item.wordCount=bookItem.getStringOrNull("word_count");
	    					item.subTitle=bookItem.getStringOrNull("sub_title");
	    					item.bookstoreType=bookItem.optInt("bookstore", 3);
	    			
	    					bookList.add(item);
	    				}
	    				// The tag is cast to Integer and used as the key, so each tag keeps its
	    				// own latest offset. Replies with other tags do not overwrite it.
	    				bookOffsets.entries.put((Integer)tag, offset);
	    				if(listener != null)
	    					listener.OnNewDataArrived(reqId, 0, bookList,tag);
	    				errCode=0;
    				}
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	return errCode;
    }
	/**
	 * Same parsing as dispatchBookPage, but the offset goes to the single static PageCounter. The
	 * tag is only passed back to the listener.
	 */
	private int dispatchCountedBookPage(int reqId, String data,Object tag) 
    {
    	int errCode=-1;
    	if(data != null && data.length() > 0)
    	{
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			int count=json.getInt("count");
    			if(count <= 0)
    				errCode=Integer.MIN_VALUE;
    			else
    			{
    				int offset = json.getInt("offset");
    				FieldReader bookJson=json.optArray("books");
    				if(bookJson != null && bookJson.size() > 0)
    				{
	    				List<BookMeta.MYdxBookDetailInfo> bookList=new ArrayList<BookMeta.MYdxBookDetailInfo>(count);
	    				for(int i=0,fnum=bookJson.size();i<fnum;++i)
	    				{
	    					BookMeta.MYdxBookDetailInfo item=new BookMeta.MYdxBookDetailInfo();
	    					JsonObjectWrapper bookItem=bookJson.getObject(i);
	    					item.bookId=bookItem.getLong("bid");
	    					item.id=bookItem.optLong("id", item.bookId);
	    					item.name=bookItem.getString("name");
	    					item.author=bookItem.getString("author");
	    					item.smallCover=bookItem.getStringOrNull("smallCoverLogo");
	    					item.bigCover=bookItem.getStringOrNull("bigCoverLogo");
	    					item.intro=bookItem.getString("introduction");
	    					item.status=bookItem.getString("status");
	    					item.clickCount=bookItem.getLong("click_count");
	    					item.chapterCount=bookItem.getInt("current_chapter");
	    					item.category=bookItem.getStringOrNull("category");
	    					item.wordCount=bookItem.getStringOrNull("word_count");
	    					item.subTitle=bookItem.getStringOrNull("sub_title");
	    					item.bookstoreType=bookItem.optInt("bookstore", 3);
	    			
	    					bookList.add(item);
	    				}
	    				PageCounter.offset=offset;
	    				if(listener != null)
	    					listener.OnNewDataArrived(reqId, 0, bookList,tag);
	    				errCode=0;
    				}
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	return errCode;
    }
	/**
	 * Same parsing as dispatchBookPage. The per-tag offset is stored in chapterOffsets instead of
	 * bookOffsets.
	 */
	private int dispatchBookPageWithOffset(int reqId, String data,Object tag) 
    {
    	int errCode=-1;
    	if(data != null && data.length() > 0)
    	{
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			int count=json.getInt("count");
    			if(count <= 0)
    				errCode=Integer.MIN_VALUE;
    			else
    			{
    				int offsets =json.getInt("offset");
    				FieldReader bookJson=json.optArray("books");
    				if(bookJson != null && bookJson.size() > 0)
    				{
	    				List<BookMeta.MYdxBookDetailInfo> bookList=new ArrayList<BookMeta.MYdxBookDetailInfo>(count);
	    				for(int i=0,fnum=bookJson.size();i<fnum;++i)
	    				{
	    					BookMeta.MYdxBookDetailInfo item=new BookMeta.MYdxBookDetailInfo();
	    					JsonObjectWrapper bookItem=bookJson.getObject(i);
	    					item.bookId=bookItem.getLong("bid");
	    					item.id=bookItem.optLong("id", item.bookId);
	    					item.name=bookItem.getString("name");
	    					item.author=bookItem.getString("author");
	    					item.smallCover=bookItem.getStringOrNull("smallCoverLogo");
	    					item.bigCover=bookItem.getStringOrNull("bigCoverLogo");
	    					item.intro=bookItem.getString("introduction");										
	    					item.status=bookItem.getString("status");
	    					item.clickCount=bookItem.getLong("click_count");
	    					item.chapterCount=bookItem.getInt("current_chapter");
	    					item.category=bookItem.getStringOrNull("category");
	    					item.wordCount=bookItem.getStringOrNull("word_count");
	    					item.subTitle=bookItem.getStringOrNull("sub_title");
	    					item.bookstoreType=bookItem.optInt("bookstore", 3);
	    			
	    					bookList.add(item);
	    				}
	    				chapterOffsets.entries.put((Integer)tag, offsets);
	    				if(listener != null)
	    					listener.OnNewDataArrived(reqId, 0, bookList,tag);
	    				errCode=0;
    				}
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	return errCode;
    }
	/**
	 * Appends one ChapterInfo per "content" entry to the caller's list and returns true when the
	 * loop ends, including when "content" is absent. If an entry lacks name or id, it returns
	 * false, but records added before that entry remain in the list.
	 */
	public static boolean parseContentItems(int startPos,JsonObjectWrapper json,List<ChapterInfo> chapters) {
		boolean success = false;
		try {
		FieldReader jarray = json.optArray("content");
		if(jarray != null && jarray.size() > 0){
			for (int i = 0; i < jarray.size(); i++) {
				JsonObjectWrapper obj = jarray.getObject(i);
				ChapterInfo chapterInfo = new ChapterInfo();
				// Indexes continue from startPos. For example, startPos 20 with three entries
				// gives indexes 20, 21 and 22.
				chapterInfo.index = startPos+i;
				chapterInfo.name = obj.getString("name");
				chapterInfo.chapterId = obj.getInt("id");
				chapterInfo.url=obj.optString("url", "");
				// A chapter without a "fee" key gets the free-label price text. Any chapter with a
				// "fee" key gets an empty price, whatever the value.
				if(!obj.hasKey("fee"))
					chapterInfo.price="(免费)";
				else chapterInfo.price="";
				chapters.add(chapterInfo);
			}
		}
		success = true;
		}
		catch (Exception e) {
		}
		return success;
	}
	/**
	 * On "success" it delivers the chapter URL, or returns -1 when "data" is missing. Otherwise
	 * code 1 stores the purchase prompt in ReaderState, code 2 is reported as Integer.MIN_VALUE,
	 * and any other code returns -1. The listener is always called with id 100014, not reqId.
	 */
	private int dispatchChapterUrl(int reqId, String data) 
    {
    	int errCode=-1;
    	if(data != null && data.length() > 0)
    	{
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			if(json.hasKey("success")){
    			JsonObjectWrapper result = json.optObject("data");
    			if(result!=null){
    				String url = result.optString("url","");
    				if(listener != null)
    					listener.OnNewDataArrived(100014, 0, url);
    				errCode=0;
    			}
    			}else{
    				int code=json.getInt("code");
        			if(code==1){
        				//返回数据存到readerstate
        				JsonObjectWrapper data_d = json.optObject("data");
        				int type = data_d.getInt("type");
        				ReaderState.button1Text = data_d.getString("btn1");
        				ReaderState.button2Text = data_d.getString("btn2");
        				ReaderState.message = data_d.getString("msg");
        				ReaderState.rechargeTip = data_d.optString("rechargeTip", "");
        				ReaderState.price = data_d.optDouble("price", 0);
        				// Types 1 and 3 store an order URL for requestOrder and report
        				// Integer.MAX_VALUE. Every other type stores a recharge URL and reports
        				// Integer.MAX_VALUE-1. Because the code is then 0, onComplete adds no
        				// second callback.
        				if(type != 1 && type != 3) {
        					ReaderState.rechargeUrl = data_d.getString("rechargeUrl");
        					if(listener != null)
        						listener.OnNewDataArrived(100014, Integer.MAX_VALUE-1, null);
        				} else {
        					ReaderState.orderUrl = data_d.getString("orderUrl");
        					if(listener != null)
        						listener.OnNewDataArrived(100014, Integer.MAX_VALUE, null);
        				}
        				errCode=0;
        			}else if(code==2){
        				if(listener != null)
    					listener.OnNewDataArrived(100014, Integer.MIN_VALUE, null);
        				errCode=0;
        			}
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	return errCode;
    }
	/**
	 * Serves both chapter replies (100003) and order replies (100013). On "success" it decrypts
	 * the body into chapterText. Otherwise it handles codes 1 and 2 the same way as
	 * dispatchChapterUrl, but reports under 100003 with the tag.
	 */
	private int dispatchChapterContent(int reqId, String data,Object tag,boolean byOrder) {
		int errCode=-1;
    	if(data != null && data.length() > 0)
    	{
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			if(json.hasKey("success")){
    				JsonObjectWrapper dataj=json.optObject("data");
    				if(dataj!=null){
    					if(chapterText == null)
    						chapterText=new StringBuilder();
    					// The builder delivered for the previous chapter is the same object, so
    					// clearing it here also empties the text any listener still holds from
    					// that earlier reply.
    					chapterText.setLength(0);	//清空
    					String title = dataj.optString("name", "");
    					if(title.length() > 0)
    					{
    						chapterText.append(title);
    						chapterText.append('\n');
    					}
    					String content=dataj.optString("content", "");
    					// ISO-8859-1 maps each character in the range 0 to 255 to exactly one
    					// byte, which recovers the raw cipher bytes from the JSON string. The key
    					// comes from the static chapterKey. The decrypted bytes are decoded with
    					// the platform default charset.
    					String bodyText = new String(Encryptor.decrypt(content.getBytes("ISO-8859-1"),Encryptor.decodeKey(chapterKey)));
    					chapterText.append(bodyText);
    					List result=new ArrayList(1);
    					result.add(chapterText);
    					// The result is reported as 100003 for both 100003 and 100013 responses.
    					// The byOrder flag is the only way the listener can tell them apart.
    					if(listener != null)
    						listener.OnNewDataArrived(100003, 0, result, tag,byOrder);
    					errCode=0;
    				}
    			}else{
    				int code=json.getInt("code");
        			if(code==1){
        				//返回数据存到readerstate
        				JsonObjectWrapper data_d = json.optObject("data");
        				int type = data_d.getInt("type");
        				ReaderState.button1Text = data_d.getString("btn1");
        				ReaderState.button2Text = data_d.getString("btn2");
        				ReaderState.message = data_d.getString("msg");
        				ReaderState.rechargeTip = data_d.optString("rechargeTip", "");
        				ReaderState.price = data_d.optDouble("price", 0);
        				if(type != 1 && type != 3) {
        					ReaderState.rechargeUrl = data_d.getString("rechargeUrl");
        					if(listener != null)
        						listener.OnNewDataArrived(100003, Integer.MAX_VALUE-1, null,tag);
        				} else {
        					ReaderState.orderUrl = data_d.getString("orderUrl");
        					if(listener != null)
        						listener.OnNewDataArrived(100003, Integer.MAX_VALUE, null,tag);
        				}
        				errCode=0;
        			}else if(code==2){
        				if(listener != null)
    					listener.OnNewDataArrived(100003, Integer.MIN_VALUE, null,tag);
        				errCode=0;
        			}
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	return errCode;
	}
	/**
	 * Uses optInt for total, offset and count, so missing fields count as 0. A count of 0 or less
	 * returns Integer.MIN_VALUE. Otherwise a possibly empty list, never null, is delivered
	 * together with the total.
	 */
	private int dispatchBookStyles(int reqId, String data) 
    {
    	int errCode=0;
    	if(data != null && data.length() > 0)
    	{
    		try
    		{
    			JsonObjectWrapper json=new JsonObjectWrapper(data);
    			int totalNum=json.optInt("total", 0);
    			int offset=json.optInt("offset", 0);
    			int count=json.optInt("count", 0);
    			if(count <= 0)
    				errCode=Integer.MIN_VALUE;
    			else
    			{
    				
    				List<BookMeta.MBookStoreStyle> bookList=null;
    				bookList=new ArrayList<BookMeta.MBookStoreStyle>();
    				FieldReader bookJson=json.optArray("books");
    				
    				if(bookJson != null && bookJson.size() > 0)
    				{
    					for(int i=0,num=bookJson.size();i<num;++i)
    					{
    						JsonObjectWrapper item=bookJson.getObject(i);
    						BookMeta.MBookStoreStyle bookItem=new BookMeta.MBookStoreStyle();
    						bookItem.bookId=item.getLong("bid");
    						bookItem.id=item.optLong("id", bookItem.bookId);
    						bookItem.name=item.optString("name", "");
    						bookItem.author=item.optString("author", "");
    						bookItem.smallCover=item.getStringOrNull("smallCoverLogo");
    						bookItem.bigCover=item.getStringOrNull("bigCoverLogo");
    						bookItem.intro=item.getString("introduction");										
    						bookItem.status=item.getString("status");
    						bookItem.bookstoreType=item.optInt("bookstore", 3);
    			
    						bookList.add(bookItem);
    					}
    				}
    				// The offset is written even when "books" is absent, so the next page
    				// continues from the server's offset.
    				StyleCounter.offset=offset;
    				if(listener != null)
    					listener.OnNewDataArrived(reqId, 0, bookList,totalNum);
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    			errCode=-1;
    		}
    	}
    	else errCode=-1;
    	return errCode;
    }

	/**
	 * Type 0 reads data as a JSON array of groups. Any other type reads data as one page object.
	 * Each page becomes a BookListPage with its books. On any exception it returns null and leaves
	 * extra untouched.
	 */
	@SuppressWarnings("unchecked")
	public static List parseRecommendations(int type,String data,Object[] extra)
	{
		List<BookListPage> pages;
		List<Map<String, Object>> groupTabs=null;
		try
		{
			pages=new ArrayList<BookListPage>();
			FieldReader pageJson=null;
			if(type == 0)
			{
				pageJson=new FieldReader(data);
				FieldReader singleTab=null;
				// Groups are scanned in order until the first one without "recommends". Each group
				// scanned adds a name and id tab, and only the first group's recommends become the
				// pages. For example, groups A and B, both with recommends, give two tabs and the
				// pages of A only.
				for(int j=0,pageSize=pageJson.size();j<pageSize;++j)
				{
					JsonObjectWrapper page=pageJson.getObject(j);
					if(page.optArray("recommends") == null)
						break;
					String groupName=page.optString("name", "");
					int id=page.optInt("id",0);
					Map<String, Object> tab=new HashMap<String, Object>();
					tab.put("name", groupName);
					tab.put("id", id);
					if(groupTabs == null)
						groupTabs=new ArrayList<Map<String, Object>>();
					groupTabs.add(tab);
					if(singleTab == null)
						singleTab=page.optArray("recommends");
				}
				// When the very first group lacks "recommends", no tab is made and the top-level
				// array itself is parsed as the list of pages.
				if(singleTab != null)
					pageJson=singleTab;
			}
			else
			{
				// The single object is wrapped in a one-element array, so the same page loop
				// handles both shapes and yields exactly one page.
				JsonObjectWrapper top = new JsonObjectWrapper(data);
				pageJson=new FieldReader();
				pageJson.insert(0, top);
			}
			if(pageJson != null)
				for(int j=0,pageSize=pageJson.size();j<pageSize;++j)
				{
					JsonObjectWrapper page=pageJson.getObject(j);
					BookListPage lpage=new BookListPage();
					lpage.title=page.optString("name", "");
					lpage.id=page.getInt("id");
					lpage.style=page.optInt("style", 0);
					lpage.recommendWords=page.getStringOrNull("recommendWords");
					FieldReader bookJson=page.optArray("books");
					if(bookJson != null)
					{
						lpage.books=new ArrayList<>();
						for(int i=0,fnum=bookJson.size();i<fnum;++i)
						{
							JsonObjectWrapper bookItem=bookJson.getObject(i);
							BookMeta.MBookSimpleInfo item=new BookMeta.MBookSimpleInfo();
							// Type 0 entries are books with a full field set. Type 1 entries take
							// bookId from "id", chapterCount from "count" and intro from
							// "remarks", with sortKey set to Integer.MAX_VALUE. Entries of any
							// other type are still added, with no field set here.
							int bookType = bookItem.optInt("type",0);
							if(bookType==0){
								item.bookId=bookItem.getLong("bid");
								item.id=bookItem.optLong("id", item.bookId);
								item.name=bookItem.getString("name");
								item.author=bookItem.getString("author");
								item.smallCover=bookItem.getStringOrNull("smallCoverLogo");
								item.bigCover=bookItem.getStringOrNull("bigCoverLogo");
								item.status=bookItem.getString("status");
								item.category=bookItem.getStringOrNull("category");	
								item.clickCount=bookItem.getLong("click_count");
								item.chapterCount=bookItem.getInt("current_chapter");
								item.subTitle=bookItem.getStringOrNull("sub_title");
								if(type == 2)
									item.intro=bookItem.getStringOrNull("introduction");
								else
									item.intro=bookItem.getStringOrNull("long_sub_title");
								item.bookstoreType=bookItem.optInt("bookstore", 3);
							}else if(bookType==1){
								item.bookId=bookItem.getInt("id");
								item.name=bookItem.getString("name");
								item.intro=bookItem.getStringOrNull("remarks");
								item.chapterCount=bookItem.getInt("count");
								item.sortKey=Integer.MAX_VALUE;
							}
							
							lpage.books.add(item);
						}
					}
					pages.add(lpage);
				}
			// extra[0] receives the tab list, which stays null for non-zero types and for grouped
			// data whose first group has no "recommends".
			if(extra != null)
				extra[0]=groupTabs;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			pages=null;
		}
		return pages;
	}
	/**
	 * Turns each "choiceNavigation" entry into a BookListPage with its id, name, count, promotion
	 * words and ori_pub. It returns null for empty data or when any required field is missing.
	 */
	public static List parseNavigation(String data,boolean toStar)
	{
		List<BookListPage> result=null;
		if(data != null && data.length() > 0)
		try
		{
			JsonObjectWrapper top = new JsonObjectWrapper(data);
			FieldReader navJson=top.getArray("choiceNavigation");
			int nav_num = navJson.size();
			result=new ArrayList<BookListPage>(nav_num);
			for(int i=0;i<nav_num;++i)
			{
				BookListPage page=new BookListPage();
				JsonObjectWrapper navItem = navJson.getObject(i);
				page.id=navItem.getInt("id");
				page.title=navItem.getString("name");
				page.totalCount=navItem.getInt("count");
				page.recommendWords=navItem.getString("promotion_words");
				page.oriPub=navItem.getStringOrNull("ori_pub");
				// books is only assigned when "bookJsons" has at least one entry. Otherwise the
				// page keeps no list from this method.
				FieldReader bookJson=navItem.optArray("bookJsons");
				if(bookJson != null)
				{
					int num = bookJson.size();
					if(num > 0)
					{
						page.books=new ArrayList<>(num);
						for(int j=0;j<num;++j)
						{
							BookMeta.MYdxBookDetailInfo item=new BookMeta.MYdxBookDetailInfo();
							JsonObjectWrapper bookItem = bookJson.getObject(j);
							item.bookId=bookItem.getLong("bid");
							item.id=bookItem.optLong("id", item.bookId);
							item.name=bookItem.getString("name");
							item.author=bookItem.getString("author");
							item.smallCover=bookItem.getStringOrNull("smallCoverLogo");
							item.bigCover=bookItem.getStringOrNull("bigCoverLogo");
							item.intro=bookItem.getString("introduction");										
							item.status=bookItem.getString("status");
							item.clickCount=bookItem.getLong("click_count");
							item.chapterCount=bookItem.getInt("current_chapter");
							item.category=bookItem.getStringOrNull("category");
							item.subTitle=bookItem.getStringOrNull("sub_title");
							item.bookstoreType=bookItem.optInt("bookstore", 3);
			
							page.books.add(item);
						}
					}

				}
				result.add(page);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result=null;
		}
		return result;
	}
    /**
     * Clears the singleton's registered callbacks and drops it, so replies still in flight for the
     * old instance find no listener and are only logged. The static chapterKey is not touched.
     */
    public static void reset()
    {
    	if(instance != null)
    	{
    		instance.pendingCallbacks.clear();
    		instance=null;
    	}
    }
	
}
