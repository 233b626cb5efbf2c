/*
 * Builds each store request as a ChapterRequest tagged with [listener, background flag, extra] and
 * queues it on HttpManager; the answer returns to onComplete, which parses the body by request id
 * and calls the listener once. Two fields link calls: orderUrl, taken from the last order prompt
 * readPage saw and used by requestOrder, and loginUrl, the submit address of the last login form,
 * used by the next login without a redirect. The singleton keeps both until clearInstance, while
 * showName is static and survives it.
 */
package com.fenneLin.bookstore;

import com.fenneLin.config.AppConfig;
import com.fenneLin.download.ChapterRequest;
import com.fenneLin.download.DownloadListener;
import com.fenneLin.download.HttpManager;
import com.fenneLin.download.HttpMethod;
import com.fenneLin.download.PageTextParser;
import com.fenneLin.json.FieldReader;
import com.fenneLin.json.JsonException;
import com.fenneLin.json.JsonObjectWrapper;
import com.fenneLin.listener.DataListener;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's client of the operator reading store: its WAP catalog and chapter pages, sign-in
 * (login, SMS login, register with captcha) and billing (order, recharge ticket). Requests go
 * through HttpManager; each answer reaches the caller's DataListener under the id the caller
 * tests for: 7 chapter list, 6 chapter content or order, 302 login, 27 SMS-login poll, 304
 * register, 305 captcha image file, 307 recharge ticket.
 */
public class BookStoreClient implements DownloadListener
{
	private static final String HOST = "http://wap.cmread.com";
	private static BookStoreClient instance = null;
	/**
	 * Set by a successful login to the user name passed to requestLogin; static, so clearInstance
	 * leaves it in place.
	 */
	private static String showName = "";
	/**
	 * Null until readPage meets an order prompt; requestOrder appends to it, so it needs an
	 * earlier order prompt.
	 */
	private String orderUrl;
	/**
	 * Replaced by each login form's submit path and reset to "/login" after a successful login.
	 */
	private String loginUrl = "/login";

	public static BookStoreClient getInstance()
	{
		// Created on first use; clearInstance makes the next call build a fresh client without
		// orderUrl or the stored login path.
		if (instance == null)
			instance = new BookStoreClient();
		return instance;
	}

	public static void clearInstance()
	{
		instance = null;
	}

	/** The signed-in user's name, "" before a login. */
	public static String getShowName()
	{
		return showName;
	}

	/** Adds the chapters of one catalog page ("content": [{id, name, url, fee}]), indexed from startIndex. */
	public static boolean parseChapters(int startIndex, JsonObjectWrapper root, List<ChapterInfo> chapters) throws JsonException
	{
		FieldReader items = root.getArray("content");
		// A page without a "content" array adds nothing.
		for (int i = 0; items != null && i < items.size(); i++)
		{
			JsonObjectWrapper item = items.getObject(i);
			ChapterInfo info = new ChapterInfo();
			// Chapter numbers continue from startIndex: with 20, the third item gets index 22.
			info.index = startIndex + i;
			info.chapterId = item.getInt("id");
			info.name = item.getString("name");
			info.url = item.optString("url");
			info.price = item.optString("fee");
			chapters.add(info);
		}
		// True whenever the list is non-empty, which includes chapters the caller put in before
		// this call.
		return chapters.size() > 0;
	}

	public void requestChapterList(int bookId, int index, boolean background, boolean desc, DataListener l)
	{
		// The store pages by ten: index 23 asks for page 3 and hands 20 to onComplete as the first
		// index of that page.
		send(7, HOST + "/r/p/catalogdata.jsp?vt=9&bid=" + bookId + "&page=" + (index / 10 + 1) + "&orderType=asc&pageSize=10", null, l, background, index / 10 * 10);
	}

	public void requestChapterDetail(int bookId, int chapterId, String url, boolean background, DataListener l)
	{
		send(6, HOST + "/r/" + bookId + "/" + chapterId + "/index.htm?vt=9&cm=" + AppConfig.pickChannelId(), null, l, background, false);
	}

	/** Orders the chapter of the last order prompt. */
	public void requestOrder(boolean background, int retryCount, DataListener l)
	{
		// orderUrl already carries a query string, so the channel id is appended with "&"; the
		// true extra marks the answer as the reply to an order.
		send(6, HOST + orderUrl + "&cm=" + AppConfig.pickChannelId(), null, l, background, true);
	}

	public void requestLogin(String user, String pwd, DataListener l)
	{
		requestLogin(user, pwd, l, null);
	}

	/** Without a redirect the login goes to the last login form the store sent, which names the page to show next. */
	public void requestLogin(String user, String pwd, DataListener l, String redirectUrl)
	{
		Map<String, String> form = new HashMap<String, String>();
		form.put("username", user);
		form.put("password", pwd);
		if (redirectUrl != null)
			form.put("redirect", redirectUrl);
		// Without a redirect the form goes to loginUrl, the path from the last login form; with
		// one it always goes to "/login". The user name rides along as the extra for showName.
		send(302, HOST + (redirectUrl == null ? loginUrl : "/login"), form, l, false, user);
	}

	public void requestSmsLogin(String vcode, String encodedRedirect, DataListener l)
	{
		// The code is URL-encoded here, while the redirect must arrive already encoded.
		send(27, HOST + "/smslogin?vcode=" + URLEncoder.encode(vcode) + "&redirect=" + encodedRedirect, null, l, false, null);
	}

	public void requestRegisterCaptcha(DataListener l)
	{
		send(305, AppConfig.cmccVcodeUrl, null, l, false, null);
	}

	/** Posts the registration form under AppConfig.cmccRegPostKeys. */
	public void requestRegister(String postUrl, String user, String pwd, String vcode, DataListener l)
	{
		// Values are paired by position with AppConfig.cmccRegPostKeys, which must hold at least
		// six keys; the password fills three of the slots.
		String[] values = { pwd, user, pwd, vcode, "on", pwd };
		Map<String, String> form = new HashMap<String, String>();
		for (int i = 0; i < values.length; i++)
			form.put(AppConfig.cmccRegPostKeys[i], values[i]);
		send(304, postUrl, form, l, false, null);
	}

	public void requestTicket(int fee, DataListener l)
	{
		send(307, HOST + "/ticket?fee=" + fee, null, l, false, null);
	}

	public void cancelAllRequests()
	{
		HttpManager.getInstance().cancelAll();
	}

	private void send(int id, String url, Map<String, String> form, DataListener l, boolean background, Object extra)
	{
		// A form turns the request into a POST, no form into a GET; the tag array travels with the
		// request and comes back to onComplete.
		ChapterRequest request = new ChapterRequest(id, url, form == null ? HttpMethod.METHOD_GET : HttpMethod.METHOD_POST, this, new Object[] { l, background, extra });
		request.setPostData(form);
		HttpManager.getInstance().addRequest(request, false);
	}

	/** Keeps the captcha image (a body of ISO-8859-1 chars from HttpManager) in a file; returns its path. */
	private static String writeCaptcha(Object body) throws Exception
	{
		// Always the same file in the temporary directory, so each captcha overwrites the previous
		// one.
		File file = new File(System.getProperty("java.io.tmpdir"), "cmcc_vcode.png");
		FileOutputStream out = new FileOutputStream(file);
		// ISO-8859-1 turns every char back into exactly one byte, restoring the image bytes.
		out.write(((String) body).getBytes(StandardCharsets.ISO_8859_1));
		out.close();
		return file.getPath();
	}

	/**
	 * Reads a store page as {code, result}: chapter text (0, [StringBuilder]), an order prompt
	 * (MAX_VALUE, 1 when it answers an order), a recharge prompt (MAX_VALUE - 1), a login form
	 * (MIN_VALUE, message) or anything else (-1, message). The order and recharge prompts' texts
	 * go to ReaderState.message for the reader's prompt.
	 */
	private Object[] readPage(JsonObjectWrapper root, boolean byOrder) throws Exception
	{
		// The checks run in order, so a page with content is taken as chapter text even if it also
		// carries order or login fields.
		if (root.optString("content").length() > 0)
		{
			StringBuilder text = new StringBuilder(root.getString("name")).append('\n');
			PageTextParser parser = new PageTextParser();
			// If parsing fails the result holds only the title line.
			if (parser.parse(root.getString("content"), false))
				text.append(parser.getText());
			List<StringBuilder> result = new ArrayList<StringBuilder>(1);
			result.add(text);
			return new Object[] { 0, result };
		}
		if (root.optString("orderUrl").length() > 0)
		{
			// Escaped ampersands are restored so requestOrder can append to a working query
			// string.
			orderUrl = root.getString("orderUrl").replaceAll("&amp;", "&");
			ReaderState.message = root.optString("orderMsg").replaceAll("&quot;", "\"");
			return new Object[] { Integer.MAX_VALUE, byOrder ? 1 : 0 };
		}
		if (root.optString("rechargeUrl").length() > 0)
			return new Object[] { Integer.MAX_VALUE - 1, ReaderState.message = root.optString("msg") };
		if (root.optString("loginSubmitUrl").length() > 0)
		{
			loginUrl = root.getString("loginSubmitUrl");
			return new Object[] { Integer.MIN_VALUE, root.optString("msg") };
		}
		return new Object[] { -1, root.optString("msg") };
	}

	@Override
	public void onComplete(int id, int status, Object body, Object extra)
	{
		Object[] tag = (Object[]) extra;
		int reply = id;
		int code = -1;
		Object result = null;
		// By default the listener receives the background flag and the request's extra.
		Object[] extras = { tag[1], tag[2] };
		try
		{
			// Any status other than 200 fails the request and goes to the catch block.
			if (status != 200)
				throw new Exception("HTTP " + status);
			if (id == 305)
			{
				result = writeCaptcha(body);
				code = 0;
			}
			else
			{
				JsonObjectWrapper root = new JsonObjectWrapper((String) body);
				if (id == 7)
				{
					BookMeta.MCmccBookDetailInfo info = new BookMeta.MCmccBookDetailInfo();
					// For the chapter list the extra is the page's first index from
					// requestChapterList; an empty page reports -1.
					code = parseChapters((Integer) tag[2], root, info.chapters) ? 0 : -1;
					result = info;
					extras = new Object[] { tag[1] };
				}
				else if (id == 6)
				{
					// For chapter detail the extra is the Boolean telling an order reply from a
					// plain chapter read.
					Object[] page = readPage(root, (Boolean) tag[2]);
					code = (Integer) page[0];
					result = page[1];
				}
				else if (id == 27 && root.hasKey("wait"))
					code = 0;
				else if (id == 302 || id == 27)
				{
					// Signed in unless the store sent its login form again; the page shown after
					// the login is reported in the codes the login screen forwards to
					// ReadProgressManager.
					Object[] page = readPage(root, false);
					code = (Integer) page[0];
					result = page[1];
					// Login replies always carry extras of two false flags, whatever the request's
					// own tag held.
					extras = new Object[] { false, false };
					if (code != Integer.MIN_VALUE)
					{
						// Any answer other than a login form counts as signed in and is reported
						// as 302, even when it came from the SMS poll.
						reply = 302;
						loginUrl = "/login";
						if (tag[2] != null)
							showName = (String) tag[2];
						// Swaps the codes so chapter text (0) becomes MAX_VALUE and an order
						// prompt (MAX_VALUE) becomes 0; -1 becomes 2147483645, and the recharge
						// code passes through unchanged.
						code = code == 0 ? Integer.MAX_VALUE : code == Integer.MAX_VALUE ? 0 : code == -1 ? 2147483645 : code;
					}
				}
				else if (id == 304)
				{
					// A reply without "result" reports -1 alongside the store's message.
					code = root.optInt("result", -1);
					result = root.optString("msg");
				}
				else if (id == 307)
				{
					result = root.getString("url");
					code = 0;
				}
			}
		}
		catch (Exception e)
		{
			// Only a failed login gets its own code and message; every other failure reaches the
			// listener with code -1 and the result unset or partly set.
			if (id == 302)
			{
				code = Integer.MIN_VALUE;
				result = "网络或服务异常";
			}
		}
		((DataListener) tag[0]).OnNewDataArrived(reply, code, result, extras);
	}

	@Override
	public void onUpdate(int id, int curLen, int totalLen)
	{
	}
}
