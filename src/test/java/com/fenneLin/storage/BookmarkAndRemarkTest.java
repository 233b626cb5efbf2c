/*
 * Tests LocalStore's bookmark and remark storage on the fresh database that StorageTestBase sets
 * up for each test. The first test checks that saveBookmark keeps one reading-position row per
 * book, separate from bookmarks added with insertBookmark. The second builds remarks through the
 * remark helper and compares the returned ids in order through ids.
 */
package com.fenneLin.storage;

import static org.junit.Assert.*;

import com.fenneLin.chapter.BookRemark;
import com.fenneLin.chapter.BookmarkInfo;
import com.fenneLin.config.BooksDatabase;
import com.fenneLin.config.CursorWrapper;
import com.fenneLin.config.LocalStore;
import com.fenneLin.sdk.NetSdkManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class BookmarkAndRemarkTest extends StorageTestBase {
	@Test
	public void readingPositionIsOneRowPerBookAndManualBookmarksStayApart() {
		BookmarkInfo at = new BookmarkInfo();
		at.pos = 5;
		at.offset = 7;
		at.percent = 33.5;
		at.fileSize = 1234;
		at.removeErrBreak = true;
		at.targetEncode = 2;
		at.chapterName = "c1";
		LocalStore.saveBookmark(9, at);
		at.pos = 6;
		// The second save for book 9 has to replace the first row rather than add one, because the
		// count check below depends on it.
		LocalStore.saveBookmark(9, at);
		BookmarkInfo manual = new BookmarkInfo();
		manual.bookId = 9;
		manual.pos = 100;
		LocalStore.insertBookmark(manual);

		BookmarkInfo out = new BookmarkInfo();
		assertTrue(LocalStore.loadBookmark(9, out));
		assertEquals(6, out.pos);
		assertEquals(7, out.offset);
		assertEquals(33.5, out.percent, 0);
		assertEquals(1234, out.fileSize);
		assertTrue(out.removeErrBreak);
		assertEquals(2, out.targetEncode);
		assertEquals(9, out.bookId);
		// Book 9 should now have two rows: the single reading position (pos 6) and the manual
		// bookmark at pos 100.
		CursorWrapper c = BooksDatabase.getInstance(NetSdkManager.getAppContext()).query("SELECT COUNT(*) FROM BookMarks WHERE book_id = 9", null);
		c.moveToNext();
		assertEquals(2, c.getInt(0));
		c.close();
		// Nothing was saved for book 0, so loading returns false.
		assertFalse(LocalStore.loadBookmark(0, out));
	}

	private long remark(long book, int begin, int end) {
		BookRemark r = new BookRemark();
		r.bookId = book;
		r.beginPos = begin;
		r.endPos = end;
		r.content = "text" + begin;
		return LocalStore.insertRemark(r);
	}

	private long[] ids(List remarks) {
		// A null list gives an empty array instead of throwing.
		long[] ret = new long[remarks == null ? 0 : remarks.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = ((BookRemark) remarks.get(i)).id;
		return ret;
	}

	@Test
	public void remarksAreFoundByOverlappingRangeEditedAndDeleted() {
		long a = remark(3, 10, 20), b = remark(3, 21, 30), c = remark(3, 40, 50), other = remark(4, 10, 20);
		// The range 20 to 30 matches a (10 to 20), which it touches only at 20, and b (21 to 30).
		// It does not match c (40 to 50) or the same range on book 4, so a shared endpoint counts
		// as an overlap.
		assertArrayEquals(new long[]{a, b}, ids(LocalStore.queryRemarks(3, 20, 30)));
		// The range 31 to 39 falls in the gap between b and c, and no match gives null rather than
		// an empty list.
		assertNull(LocalStore.queryRemarks(3, 31, 39));

		LocalStore.updateRemarkColor(a, 2);
		LocalStore.updateRemarkComment(a, "note");
		// The range 0 to 10 reaches a only at a's begin position 10.
		BookRemark r = (BookRemark) LocalStore.queryRemarks(3, 0, 10).get(0);
		assertEquals(2, r.color);
		assertEquals("note", r.comment);
		assertEquals("text10", r.content);
		assertTrue(r.createTime.length() > 0 && r.updateTime.length() > 0);

		assertTrue(LocalStore.deleteRemark(b));
		assertTrue(LocalStore.deleteRemarks(new HashSet(Arrays.asList(c))));
		assertArrayEquals(new long[]{a}, ids(LocalStore.queryRemarks(3, 0, 100)));
		assertTrue(LocalStore.deleteRemarksByBook(3));
		assertNull(LocalStore.queryRemarks(3, 0, 100));
		assertArrayEquals(new long[]{other}, ids(LocalStore.queryRemarks(4, 0, 100)));
	}
}
