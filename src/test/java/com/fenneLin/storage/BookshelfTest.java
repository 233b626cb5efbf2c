/*
 * Tests LocalStore's bookshelf records. saveBookRecord stores a BookFileInfo with its book
 * metadata and returns a long[] in which slot 1 is Integer.MIN_VALUE when the record went to the
 * history shelf and -1 otherwise, and slot 2 is the record id. loadBookshelf fills a list of maps
 * for a shelf id, where Integer.MAX_VALUE is the main shelf and Integer.MIN_VALUE the history. The
 * file and book helpers build minimal records, always with onlineType 3, and shelf wraps the
 * loading.
 */
package com.fenneLin.storage;

import static org.junit.Assert.*;

import com.fenneLin.book.BookFileInfo;
import com.fenneLin.bookstore.BookMeta;
import com.fenneLin.bookstore.ChapterInfo;
import com.fenneLin.config.LocalStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BookshelfTest extends StorageTestBase {
	private BookFileInfo file(String path, int fileType, double percent) {
		BookFileInfo f = new BookFileInfo();
		f.path = path;
		f.fileType = fileType;
		f.onlineType = 3;
		f.readPercentage = percent;
		f.mapSize = "";
		return f;
	}

	private BookMeta.MBookSimpleInfo book(String name, long bid) {
		BookMeta.MBookSimpleInfo b = new BookMeta.MBookSimpleInfo();
		b.name = name;
		b.bookId = bid;
		b.chapterCount = 10;
		b.smallCover = "http://cover/" + bid + ".jpg";
		return b;
	}

	private List<Map> shelf(int id) {
		List<Map> books = new ArrayList<Map>();
		LocalStore.loadBookshelf(books, id);
		return books;
	}

	@Test
	public void bookIsSavedListedFoundUpdatedAndDeletedWithItsFiles() throws Exception {
		File dir = new File(app.getFilesDir(), "books/b77");
		dir.mkdirs();
		File chapter = new File(dir, "1.ibe");
		chapter.createNewFile();
		LocalStore.saveTxtChapters("b77", new ArrayList(), 1, 77L, -1, 3);
		long[] r = LocalStore.saveBookRecord(0, file(chapter.getPath(), 5, 12.5), book("Book", 77));
		// A new record (id 0) that is not finished goes on the main shelf, so slot 1 stays -1.
		assertEquals(Integer.MAX_VALUE, r[0]);
		assertEquals(-1, r[1]);

		// as BookStoreWeb.getShelfBooks reads the shelf
		List<Map> books = shelf(Integer.MAX_VALUE);
		assertEquals(1, books.size());
		Map b = books.get(0);
		// bookid comes back as a String, while the count and type fields keep their numeric
		// values.
		assertEquals("77", b.get("bookid"));
		assertEquals(3, b.get("onlinetype"));
		assertEquals(5, b.get("file_type_raw"));
		assertEquals(10, b.get("charptercount"));
		assertEquals(12.5, (Double) b.get("read_percentage_raw"), 0);
		// read_percentage is the raw value formatted with two decimals, so 12.5 becomes 12.50%.
		assertEquals("12.50%", b.get("read_percentage"));
		assertEquals("http://cover/77.jpg", b.get("cover_path"));
		assertEquals("Book", b.get("file_name"));
		assertEquals(chapter.getPath(), b.get("file_fullname"));
		// Existence is keyed on both bid and online type: bid 77 exists with type 3 but not with
		// type 1.
		assertTrue(LocalStore.existsBook(77, 3));
		assertFalse(LocalStore.existsBook(77, 1));
		assertEquals(r[2], LocalStore.getBookInfoByBid(77, 3).get("uniqueid"));
		assertNull(LocalStore.getBookInfoByBid(78, 3));

		// Setting the chapter count to 12 (it was 10) also sets havenew and changes file_type_raw
		// from 5 to 4.
		LocalStore.updateBookChapterCount(77, 3, 12, 1);
		Map m = LocalStore.getBookInfo(r[2]);
		assertEquals(12, m.get("charptercount"));
		assertEquals(4, m.get("file_type_raw"));
		assertEquals(true, m.get("havenew"));
		LocalStore.markBooksNotNew(77, 3);
		assertEquals(false, LocalStore.getBookInfo(r[2]).get("havenew"));

		// With the last argument true, the delete also removes the chapter folder and the b77
		// _open json file. After it the main shelf is empty and loadBookshelf returns false.
		assertTrue(LocalStore.deleteBook(77, 3, chapter.getPath(), true));
		assertFalse(LocalStore.existsBook(77, 3));
		assertNull(LocalStore.getBookInfo(r[2]));
		assertFalse(dir.exists());
		assertFalse(app.getFileStreamPath("b77_ibe_c1o2n3tent_open.json").exists());
		assertFalse(LocalStore.loadBookshelf(new ArrayList(), Integer.MAX_VALUE));
	}

	@Test
	public void finishedBooksMoveToTheHistoryShelfWhileAutoremoveIsOn() {
		// a new record read to the end goes there at once
		long[] done = LocalStore.saveBookRecord(0, finished(file("/sd/a/done.txt", 2, 100)), book("Done", 1));
		// A record that is finished at 100 percent goes straight to history, even though it is new
		// (id 0).
		assertEquals(Integer.MIN_VALUE, done[1]);
		// a known record (by id) goes there when it is finished
		long[] r = LocalStore.saveBookRecord(0, file("/sd/a/novel.txt", 2, 50), book("Novel", 2));
		// Passing r[2] updates that record, and with finished set at 99.9999 percent it moves to
		// history under the same id.
		long[] again = LocalStore.saveBookRecord(r[2], finished(file("/sd/a/novel.txt", 2, 99.9999)), book("Novel", 2));
		assertEquals(Integer.MIN_VALUE, again[1]);
		assertEquals(r[2], again[2]);
		List<Map> history = shelf(Integer.MIN_VALUE);
		assertEquals(2, history.size());
		// The first history entry reads back 0.0 rather than the percentage it was saved with.
		assertEquals(0.0, (Double) history.get(0).get("read_percentage_raw"), 0);
		assertTrue(shelf(Integer.MAX_VALUE).isEmpty());

		// autoremove is true when absent. With it off, a finished book stays on the main shelf and
		// keeps its 100 percent.
		LocalStore.putBooleanPref("autoremove", false);
		long[] kept = LocalStore.saveBookRecord(0, finished(file("/sd/a/kept.txt", 2, 100)), book("Kept", 3));
		assertEquals(-1, kept[1]);
		assertEquals(100.0, (Double) shelf(Integer.MAX_VALUE).get(0).get("read_percentage_raw"), 0);
	}

	private BookFileInfo finished(BookFileInfo f) {
		f.finished = true;
		return f;
	}

	@Test
	public void theSameFileElsewhereIsTheSameBookAndGetsItsNameFromTheFile() {
		// book(null, ...) gives no name, so the shelf entry takes the file's base name, story.
		long[] r = LocalStore.saveBookRecord(0, file("/sd/a/story.txt", 2, 5), book(null, 4));
		// The same base name in another folder returns the same record id, and the 9 percent of
		// this second save is not written.
		long[] same = LocalStore.saveBookRecord(0, file("/sd/b/story.txt", 2, 9), book(null, 4));
		assertEquals(r[2], same[2]);
		List<Map> books = shelf(Integer.MAX_VALUE);
		assertEquals(1, books.size());
		assertEquals("story", books.get(0).get("file_name"));
		// without updateExisting the stored record stays as it was
		assertEquals(5.0, (Double) books.get(0).get("read_percentage_raw"), 0);
		// a name that only ends the stored one is another book
		assertNotEquals(r[2], LocalStore.saveBookRecord(0, file("/sd/a/tory.txt", 2, 1), book(null, 5))[2]);
	}

	@Test
	public void chapterListCacheGivesTheSameChaptersIdAndCountBack() throws Exception {
		List<ChapterInfo> list = new ArrayList<ChapterInfo>();
		for (int i = 0; i < 2; i++) {
			ChapterInfo c = new ChapterInfo();
			c.index = i;
			c.chapterId = 100 + i;
			c.name = "ch" + i;
			c.parentName = "vol";
			c.url = "http://c/" + i;
			list.add(c);
		}
		LocalStore.saveTxtChapters("own", list, 2, 77L, -1, 3);
		Object[] out = new Object[3];
		// out receives the third, fourth and fifth arguments that saveTxtChapters was given, in
		// order: 2, 77L and -1.
		List<ChapterInfo> back = LocalStore.loadTxtChapters("own", 3, out);
		assertEquals(2, back.size());
		assertEquals("ch1", back.get(1).name);
		assertEquals(1, back.get(1).index);
		assertEquals(101, back.get(1).chapterId);
		assertEquals("vol", back.get(1).parentName);
		assertEquals("http://c/1", back.get(1).url);
		assertEquals(2, out[0]);
		assertEquals(77L, out[1]);
		assertEquals(-1, out[2]);

		// the operator store's lists (provider 1) keep Integer ids, and a list without chapter
		// numbers gets its positions, written back once
		LocalStore.writeFileAtomic(app, "cm_ibe_c1o2n3tent.json",
				"{\"contents\":[{\"name\":\"a\",\"charpterid\":7},{\"name\":\"b\"}],\"bookid\":5,\"count\":2,\"type\":1}");
		// Here out[1] holds the Integer 5, not a Long like the 77L above. Entry b has no
		// charpterid, so its chapterId reads -1.
		back = LocalStore.loadTxtChapters("cm", 1, out);
		assertEquals(1, back.get(1).index);
		assertEquals(-1, back.get(1).chapterId);
		assertEquals(5, out[1]);
		assertEquals(1, out[2]);
		assertTrue(LocalStore.readFile(app, "cm_ibe_c1o2n3tent.json").contains("\"charpternum\":1"));
		// No cached file exists for the key none, so the load returns null.
		assertNull(LocalStore.loadTxtChapters("none", 1, out));
	}
}
