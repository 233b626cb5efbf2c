/*
 * Calls BookStoreManager's request methods against the book API server and checks what reaches the
 * DataListener, recorded as {id, code, result, extras...}. The id names the request kind and code
 * 0 is success. A server status such as 404 passes through unchanged. Integer.MAX_VALUE, MAX_VALUE
 * - 1 and MIN_VALUE mark a chapter that needs an order or a recharge, or is refused. The static
 * parsers are checked directly on small JSON strings.
 */
package com.fenneLin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenneLin.bookstore.BookListPage;
import com.fenneLin.bookstore.BookMeta;
import com.fenneLin.bookstore.BookStoreManager;
import com.fenneLin.bookstore.ChapterInfo;
import com.fenneLin.bookstore.ReaderState;
import com.fenneLin.json.JsonObjectWrapper;
import com.fenneLin.stubs.BookApiStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BookStoreManagerTest extends NetTestBase {
	/**
	 * A singleton; NetTestBase resets it before each test.
	 */
	private final BookStoreManager bsm = BookStoreManager.getInstance();
	private final Calls l = new Calls();

	@Test
	public void bookDetailHasAllFieldsAndRelatedSections() throws Exception {
		// Book 1001 is the fully populated book; its detail arrives under id 100001 with code 0.
		bsm.requestBookDetail(1001, 3, l);
		Object[] c = l.next();
		assertEquals(100001, c[0]);
		assertEquals(0, c[1]);
		BookMeta.MYdxBookDetailInfo b = (BookMeta.MYdxBookDetailInfo) c[2];
		assertEquals("云边小镇", b.name);
		assertEquals("林知远", b.author);
		assertEquals("都市", b.category);
		assertTrue(b.intro.startsWith("一个在云边长大的少年"));
		assertEquals(23, b.chapterCount);
		assertEquals(58210, b.clickCount);
		assertEquals("完本", b.status);
		assertEquals("yunbian-1001", b.encryptKey);
		assertEquals("远山文化", b.provider);
		assertEquals(1, b.chartId);
		assertEquals("/book/order?bid=1001", b.orderUrl);
		assertTrue(Integer.parseInt(b.wordCount) > 300);
		assertEquals(3, b.stats.albumCount);
		// headers (view type 0, not clickable) each followed by their books
		assertEquals(4, b.sections.size());
		// Two headers with one book each make four entries, and each header comes before the book
		// it heads.
		assertEquals("同类书籍", b.sections.get(0).name);
		assertEquals(0, b.sections.get(0).viewType);
		assertFalse(b.sections.get(0).clickable);
		assertEquals("雨夜书店", b.sections.get(1).name);
		assertEquals(1003, b.sections.get(1).bookId);
		assertEquals("作者其他作品", b.sections.get(2).name);
		assertEquals("山海行记", b.sections.get(3).name);
		assertEquals("林知远", b.sections.get(3).extraText);
		assertEquals("txt", b.fileFormat); // format 0
	}

	@Test
	public void chapterListPagesInBothOrders() throws Exception {
		// The result is the page of ten chapters starting at index 10, the page that holds chapter
		// 15; the extras are true and 10.
		bsm.requestChapterList(1001, 15, true, true, l);
		Object[] c = l.next();
		assertEquals(0, c[1]);
		assertEquals(true, c[3]);
		assertEquals(10, c[4]);
		BookMeta.MYdxBookDetailInfo page = (BookMeta.MYdxBookDetailInfo) c[2];
		assertEquals(23, page.chapterCount);
		assertEquals(10, page.contents.size());
		ChapterInfo first = page.contents.get(0);
		assertEquals(10, first.index);
		assertEquals("第十一章 渡口", first.name);
		assertEquals(BookApiStandIn.chapterId(1001, 10), first.chapterId);
		assertEquals("(免费)", first.price);
		// order=1 starts from the last chapter, which is paid
		bsm.requestChapterList(1001, 0, false, false, l);
		// Here the paid last chapter shows an empty price, where a free chapter above shows the
		// free label.
		page = (BookMeta.MYdxBookDetailInfo) l.next()[2];
		assertEquals("第二十三章 云边", page.contents.get(0).name);
		assertEquals(0, page.contents.get(0).index);
		assertEquals("", page.contents.get(0).price);
	}

	@Test
	public void chapterTextDecryptedWithTitleFirst() throws Exception {
		// The text arrives decrypted with the book's key, the chapter title prepended as its first
		// line, and the title is also left in ReaderState.title.
		bsm.requestChapterDetail(1003, BookApiStandIn.chapterId(1003, 0), "第一章 开门", false, "yuye-1003", l);
		Object[] c = l.next();
		assertEquals(100003, c[0]);
		assertEquals(0, c[1]);
		assertEquals("第一章 开门\n雨点敲在玻璃上，书店的灯亮了。\n店主把写着“营业中”的牌子翻了过来。",
				((List) c[2]).get(0).toString());
		assertEquals(false, c[3]);
		assertEquals(false, c[4]);
		assertEquals("第一章 开门", ReaderState.title);
	}

	@Test
	public void paidRechargeAndRefusedChaptersReachListenerAndOrderIsUnpaid() throws Exception {
		// A paid chapter reports MAX_VALUE and leaves the order URL, prompt text and price in
		// ReaderState.
		bsm.requestChapterDetail(1001, BookApiStandIn.chapterId(1001, 20), "第二十一章 新店", true, "yunbian-1001", l);
		Object[] c = l.next();
		assertEquals(Integer.MAX_VALUE, c[1]);
		assertEquals(true, c[3]);
		assertEquals("/book/order?bid=1001&cid=1001021", ReaderState.orderUrl);
		assertTrue(ReaderState.message.contains("第二十一章 新店"));
		assertEquals(12.0, ReaderState.price, 0);
		// the order is answered unpaid: reported as 100003, refused
		bsm.requestOrder(true, "yunbian-1001", l);
		c = l.next();
		assertEquals(100003, c[0]);
		assertEquals(Integer.MIN_VALUE, c[1]);
		assertEquals(true, c[3]);
		// Book 1002's chapter needs a recharge, reported as MAX_VALUE - 1 with the recharge URL in
		// ReaderState.
		bsm.requestChapterDetail(1002, BookApiStandIn.chapterId(1002, 3), "第四章 古寺", false, "shanhai-1002", l);
		assertEquals(Integer.MAX_VALUE - 1, l.next()[1]);
		assertEquals("/book/recharge?bid=1002&cid=1002004", ReaderState.rechargeUrl);
		// A chapter id the server does not know is refused with MIN_VALUE.
		bsm.requestChapterDetail(1001, 1001999, "?", false, "yunbian-1001", l);
		assertEquals(Integer.MIN_VALUE, l.next()[1]);
	}

	@Test
	public void serverErrorReachesListenerAndFreesTheRequest() throws Exception {
		// An unknown book answers 404, which arrives as the code with a null result.
		bsm.requestBookDetail(9999, 3, l);
		Object[] c = l.next();
		assertEquals(100001, c[0]);
		assertEquals(404, c[1]);
		assertNull(c[2]);
		bsm.requestChapterDetail(9999, 1, "x", false, null, l);
		assertEquals(404, l.next()[1]);
		// the failed chapter request does not block the next one
		bsm.requestChapterDetail(1003, BookApiStandIn.chapterId(1003, 3), "第四章 天亮", false, "yuye-1003", l);
		assertEquals(0, l.next()[1]);
	}

	@Test
	public void pageUrlGivesPlainText() throws Exception {
		// A page URL goes through the markup-to-text path and arrives under id 100017, shaped like
		// a chapter result.
		bsm.requestUrl("http://pages.reader.example/1003/1003001.html", true, l);
		Object[] c = l.next();
		assertEquals(100017, c[0]);
		assertEquals(0, c[1]);
		assertEquals("第一章 开门\n雨点敲在玻璃上，书店的灯亮了。\n店主把写着“营业中”的牌子翻了过来。",
				((List) c[2]).get(0).toString());
		assertEquals(true, c[3]);
	}

	@Test
	public void parseContentItemsKeepsEntriesBeforeABadOne() throws Exception {
		List<ChapterInfo> out = new ArrayList<ChapterInfo>();
		// An object without content parses as success and adds nothing.
		assertTrue(BookStoreManager.parseContentItems(5, new JsonObjectWrapper("{}"), out));
		assertEquals(0, out.size());
		// The second item lacks fields, so parsing returns false but keeps the first. Indexes
		// start at the given 5, and fee 0 gives an empty price.
		assertFalse(BookStoreManager.parseContentItems(5, new JsonObjectWrapper(
				"{\"content\":[{\"name\":\"a\",\"id\":7,\"fee\":0},{\"id\":8}]}"), out));
		assertEquals(1, out.size());
		assertEquals(5, out.get(0).index);
		assertEquals(7, out.get(0).chapterId);
		assertEquals("", out.get(0).price);
	}

	@Test
	public void parseRecommendationsGroupsAndSinglePage() throws Exception {
		String book = "{\"bid\":1,\"name\":\"n\",\"author\":\"a\",\"status\":\"s\",\"click_count\":3,\"current_chapter\":4,"
				+ "\"long_sub_title\":\"long\",\"introduction\":\"intro\"}";
		String album = "{\"type\":1,\"id\":9,\"name\":\"al\",\"count\":2}";
		String page = "{\"id\":11,\"name\":\"p\",\"style\":2,\"recommendWords\":\"w\",\"books\":[" + book + "," + album + "]}";
		Object[] extra = new Object[1];
		// Type 0 reads groups. Pages from all groups are flattened into one list, and extra[0]
		// gets a tab per group: the group with an empty list counts, the one with only an id does
		// not.
		List pages = BookStoreManager.parseRecommendations(0,
				"[{\"id\":1,\"name\":\"g1\",\"recommends\":[" + page + "]},{\"id\":2,\"name\":\"g2\",\"recommends\":[]},{\"id\":3}]", extra);
		assertEquals(1, pages.size());
		BookListPage p = (BookListPage) pages.get(0);
		assertEquals(11, p.id);
		assertEquals(2, p.style);
		assertEquals("w", p.recommendWords);
		BookMeta.MBookSimpleInfo b = (BookMeta.MBookSimpleInfo) p.books.get(0);
		assertEquals("long", b.intro);
		// Books here get bookstoreType 3 and take intro from long_sub_title; the album entry sorts
		// last with MAX_VALUE.
		assertEquals(3, b.bookstoreType);
		assertEquals(Integer.MAX_VALUE, ((BookMeta.MBookSimpleInfo) p.books.get(1)).sortKey);
		List<Map<String, Object>> tabs = (List<Map<String, Object>>) extra[0];
		assertEquals(2, tabs.size());
		assertEquals("g2", tabs.get(1).get("name"));
		// type 2: one page object, intro from "introduction"; a page without id fails
		pages = BookStoreManager.parseRecommendations(2, page, null);
		assertEquals("intro", ((BookMeta.MBookSimpleInfo) ((BookListPage) pages.get(0)).books.get(0)).intro);
		assertNull(BookStoreManager.parseRecommendations(1, "{\"name\":\"p\"}", null));
	}

	@Test
	public void parseNavigationReadsCategoriesAndFailsOnMissingField() throws Exception {
		String nav = "{\"choiceNavigation\":[{\"id\":4,\"name\":\"n\",\"count\":6,\"promotion_words\":\"pw\",\"ori_pub\":\"op\","
				+ "\"bookJsons\":[{\"bid\":8,\"name\":\"b\",\"author\":\"a\",\"introduction\":\"i\",\"status\":\"s\","
				+ "\"click_count\":1,\"current_chapter\":2}]},{\"id\":5,\"name\":\"m\",\"count\":0,\"promotion_words\":\"\"}]}";
		// Each category becomes a page; one without bookJsons keeps books null rather than an
		// empty list.
		List pages = BookStoreManager.parseNavigation(nav, false);
		assertEquals(2, pages.size());
		BookListPage p = (BookListPage) pages.get(0);
		assertEquals(4, p.id);
		assertEquals(6, p.totalCount);
		assertEquals("op", p.oriPub);
		assertEquals(8, ((BookMeta.MYdxBookDetailInfo) p.books.get(0)).bookId);
		assertNull(((BookListPage) pages.get(1)).books);
		// One category missing required fields makes the whole parse return null.
		assertNull(BookStoreManager.parseNavigation("{\"choiceNavigation\":[{\"id\":4}]}", false));
	}
}
