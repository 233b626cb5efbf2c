/*
 * STAND-IN: the SDK's own book API and stats API (hosts api.reader.example and api.readerapp.example,
 * the code names both), and a plain web host (pages.reader.example) serving each chapter as an HTML
 * page. Not the real services. Answers are
 * computed from the books in stubs/data/books/*.txt (a "key: value" header, then "## title"
 * chapters): book detail with related-book sections (with bookstore=1: title and chapter count of
 * an operator store book, as OperatorStandIn reads it), chapter list pages, chapter text encrypted
 * the way com.fenneLin.utils.Encryptor decrypts it (AES/ECB/PKCS5 under MD5 of the book key), paid
 * chapters answered with an order (paytype 1) or recharge (paytype 2) prompt, the order URL always
 * answered unpaid, and the stats uploads (/book/offline, batch read log, verify codes, page views),
 * which it keeps in the lists below.
 */
package com.fenneLin.stubs;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import com.fenneLin.stubs.StandInServer.Reply;

public final class BookApiStandIn implements StandInServer.Host {
	public static final String PAGE_HOST = "pages.reader.example";
	/** What the stats API received: bids reported offline, and the entries of each upload kind. */
	public static final List<Long> offlineBids = new CopyOnWriteArrayList<Long>();
	public static final List<JSONObject> readLogs = new CopyOnWriteArrayList<JSONObject>();
	public static final List<JSONObject> verifyCodes = new CopyOnWriteArrayList<JSONObject>();
	public static final List<JSONObject> pageViews = new CopyOnWriteArrayList<JSONObject>();

	/** One book file: its header fields and chapters. */
	static final class Book {
		final Map<String, String> meta = new LinkedHashMap<String, String>();
		final List<String> titles = new ArrayList<String>();
		final List<StringBuilder> bodies = new ArrayList<StringBuilder>();

		long bid() { return Long.parseLong(meta.get("bid")); }
		String get(String k) { return meta.get(k); }
		int free() { return Integer.parseInt(meta.get("free")); }
		long clicks() { return Long.parseLong(meta.get("clicks")); }
		String body(int i) { return bodies.get(i).toString().trim(); }
	}

	final Map<Long, Book> books = new TreeMap<Long, Book>();

	public BookApiStandIn() throws IOException {
		File[] files = new File("stubs/data/books").listFiles((d, n) -> n.endsWith(".txt"));
		for (File f : files) {
			Book b = new Book();
			boolean header = true;
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				if (header && line.isEmpty())
					header = false;
				else if (header)
					b.meta.put(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
				else if (line.startsWith("## ")) {
					b.titles.add(line.substring(3).trim());
					b.bodies.add(new StringBuilder());
				} else if (!b.bodies.isEmpty())
					b.bodies.get(b.bodies.size() - 1).append(line).append('\n');
			}
			books.put(b.bid(), b);
		}
	}

	/** Registers this stand-in for its hosts and starts the server. */
	public static void start() throws IOException {
		StandInServer.register(new BookApiStandIn(), "api.reader.example", "api.readerapp.example", PAGE_HOST);
		StandInServer.start();
	}

	/** The id of chapter index i (0-based) of a book. */
	public static int chapterId(long bid, int i) {
		return (int) (bid * 1000 + i + 1);
	}

	@Override
	public Reply handle(String method, URI uri, Map<String, String> form) throws IOException {
		try {
			if (PAGE_HOST.equals(uri.getHost()))
				return page(uri.getPath());
			Book book = form.containsKey("bid") ? books.get(Long.parseLong(form.get("bid"))) : null;
			switch (uri.getPath()) {
			case "/book/detail":
				if ("1".equals(form.get("bookstore")))
					return operatorDetail(form.get("bid"));
				return book == null ? notFound() : Reply.json(detail(book).toString());
			case "/book/chapters":
				return book == null ? notFound() : Reply.json(chapters(book, Integer.parseInt(form.get("page.page")),
						Integer.parseInt(form.get("page.size")), "1".equals(form.get("order"))).toString());
			case "/book/chapter":
				return book == null ? notFound() : Reply.json(chapter(book, Integer.parseInt(form.get("cid"))).toString());
			case "/book/order":
				// billing: an order is never paid here
				return Reply.json(new JSONObject().put("code", 2).toString());
			case "/book/offline":
				offlineBids.add(Long.parseLong(form.get("bid")));
				return Reply.json(new JSONObject().put("success", true).toString());
			case "/client_books/batch_read_log":
				return Reply.json(new JSONObject().put("status", keep(form.get("data"), readLogs) ? 0 : 1).toString());
			case "/log/cmcc_vcode":
				return Reply.json(ack(keep(form.get("data"), verifyCodes)));
			case "/log/page_view":
				return Reply.json(ack(keep(form.get("data"), pageViews)));
			default:
				return notFound();
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Reply notFound() {
		return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static String ack(boolean ok) throws Exception {
		return (ok ? new JSONObject().put("success", true) : new JSONObject().put("code", 1)).toString();
	}

	private static boolean keep(String data, List<JSONObject> into) {
		try {
			JSONArray array = new JSONArray(data);
			for (int i = 0; i < array.length(); i++)
				into.add(array.getJSONObject(i));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private JSONObject detail(Book b) throws Exception {
		int words = 0;
		for (int i = 0; i < b.bodies.size(); i++)
			words += b.body(i).replace("\n", "").length();
		List<Book> byClicks = new ArrayList<Book>(books.values());
		Collections.sort(byClicks, (x, y) -> Long.compare(y.clicks(), x.clicks()));
		JSONArray sameCategory = new JSONArray(), sameAuthor = new JSONArray();
		for (Book o : books.values())
			if (o != b) {
				if (o.get("category").equals(b.get("category")))
					sameCategory.put(item(o));
				if (o.get("author").equals(b.get("author")))
					sameAuthor.put(item(o));
			}
		JSONArray list = new JSONArray();
		if (sameCategory.length() > 0)
			list.put(new JSONObject().put("name", "同类书籍").put("items", sameCategory));
		if (sameAuthor.length() > 0)
			list.put(new JSONObject().put("name", "作者其他作品").put("items", sameAuthor));
		return new JSONObject().put("error", false).put("bookstore", 3).put("bid", b.bid()).put("id", b.bid())
				.put("showName", b.get("title")).put("category", b.get("category")).put("author", b.get("author"))
				.put("desc", b.get("intro")).put("wordSize", String.valueOf(words)).put("clickValue", b.get("clicks"))
				.put("chapterSize", b.titles.size()).put("bigCoverLogo", b.get("cover")).put("cp", b.get("cp"))
				.put("encryptKey", b.get("key")).put("kw", b.get("kw")).put("lastChapterUpdateTime", b.get("updated"))
				.put("chartId", byClicks.indexOf(b) + 1).put("format", 0).put("status", Integer.parseInt(b.get("status")))
				.put("price", b.get("price")).put("toOrderUrl", "/book/order?bid=" + b.bid())
				.put("bookUrl", "http://" + PAGE_HOST + "/" + b.bid() + "/").put("list", list)
				.put("syntheticData", new JSONObject().put("sameReader", sameCategory.length())
						.put("authorCount", sameAuthor.length()).put("albumCount", Integer.parseInt(b.get("albums"))));
	}

	/** bookstore=1: a book of the operator store, as OperatorStandIn reads it (no more than its title and chapters). */
	private static Reply operatorDetail(String bid) throws Exception {
		List<String[]> chapters = OperatorStandIn.book(bid);
		int words = 0;
		for (String[] c : chapters)
			words += c[2].replace("\n", "").length();
		return chapters.isEmpty() ? notFound() : Reply.json(new JSONObject().put("error", false).put("bookstore", 1)
				.put("bid", Long.parseLong(bid)).put("showName", OperatorStandIn.title(bid)).put("category", "").put("author", "")
				.put("desc", "").put("wordSize", String.valueOf(words)).put("clickValue", "0").put("chapterSize", chapters.size())
				.put("bigCoverLogo", "").put("status", 0).toString());
	}

	private static JSONObject item(Book o) throws Exception {
		return new JSONObject().put("showName", o.get("title")).put("bookstore", 3).put("bid", o.bid()).put("id", o.bid())
				.put("clickValue", o.get("clicks")).put("category", o.get("category")).put("smallCoverLogo", o.get("cover"))
				.put("bigCoverLogo", o.get("cover")).put("dynamicField", o.get("author"));
	}

	/** order=1 lists the book from its last chapter; otherwise from the first. */
	private static JSONObject chapters(Book b, int page, int size, boolean reversed) throws Exception {
		int n = b.titles.size();
		JSONArray content = new JSONArray();
		for (int k = (page - 1) * size; k < Math.min(page * size, n); k++) {
			int i = reversed ? n - 1 - k : k;
			JSONObject c = new JSONObject().put("name", b.titles.get(i)).put("id", chapterId(b.bid(), i))
					.put("url", "http://" + PAGE_HOST + "/" + b.bid() + "/" + chapterId(b.bid(), i) + ".html");
			if (i >= b.free())
				c.put("fee", b.get("price"));
			content.put(c);
		}
		return new JSONObject().put("success", true).put("data", new JSONObject().put("totalCount", n).put("content", content));
	}

	private static JSONObject chapter(Book b, int cid) throws Exception {
		int i = cid - chapterId(b.bid(), 0);
		if (i < 0 || i >= b.titles.size())
			return new JSONObject().put("code", 2);
		if (i >= b.free()) {
			boolean order = "1".equals(b.get("paytype"));
			JSONObject d = new JSONObject().put("type", order ? 1 : 2).put("btn1", order ? "订购" : "充值").put("btn2", "取消")
					.put("msg", "《" + b.get("title") + "》" + b.titles.get(i) + "需" + (order ? "订购" : "充值") + "后阅读，价格"
							+ b.get("price") + "阅读点")
					.put("rechargeTip", "余额不足时请先充值").put("price", Double.parseDouble(b.get("price")));
			if (order)
				d.put("orderUrl", "/book/order?bid=" + b.bid() + "&cid=" + cid);
			else
				d.put("rechargeUrl", "/book/recharge?bid=" + b.bid() + "&cid=" + cid);
			return new JSONObject().put("code", 1).put("data", d);
		}
		byte[] md5 = MessageDigest.getInstance("MD5").digest(b.get("key").getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5, "AES"));
		byte[] sealed = cipher.doFinal(b.body(i).getBytes(StandardCharsets.UTF_8));
		return new JSONObject().put("success", true).put("data", new JSONObject().put("name", b.titles.get(i))
				.put("content", new String(sealed, StandardCharsets.ISO_8859_1)));
	}

	/** /<bid>/<cid>.html: the chapter as a web page. */
	private Reply page(String path) {
		String[] parts = path.split("/");
		Book b = parts.length == 3 ? books.get(Long.parseLong(parts[1])) : null;
		int i = b == null ? -1 : Integer.parseInt(parts[2].replace(".html", "")) - chapterId(b.bid(), 0);
		if (b == null || i < 0 || i >= b.titles.size())
			return notFound();
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
				.append(b.get("title")).append("</title>\n<style>p { text-indent: 2em; }</style></head>\n<body><h1>")
				.append(b.titles.get(i)).append("</h1>\n");
		for (String para : b.body(i).split("\n"))
			html.append("<p>").append(para.replace("&", "&amp;").replace("<", "&lt;")).append("</p>\n");
		return Reply.html(html.append("</body></html>\n").toString());
	}
}
