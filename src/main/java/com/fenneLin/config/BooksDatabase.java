/*
 * Opens one SQLite database file for the whole process and gives the rest of the code thin helpers
 * over it. getInstance creates the helper lazily on the application context, and Destroy closes it
 * so the next getInstance builds a new one. Every helper goes through getWritableDatabase, which
 * opens the file and runs onCreate on first use.
 */
package com.fenneLin.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's SQLite database (bookshelf, bookmarks, remarks and the stats caches), one instance on
 * the application context.
 */
public class BooksDatabase extends SQLiteOpenHelper {
	/**
	 * This is the single shared helper. Both accessors are synchronized on the class, so two
	 * threads never create two helpers.
	 */
	private static BooksDatabase instance;

	private BooksDatabase(Context context) {
		// The file name is fixed and the version is 1, with no cursor factory.
		super(context, "ibooks.db", null, 1);
	}

	public static synchronized BooksDatabase getInstance(Context context) {
		// The application context is kept instead of the caller's, so a passed-in Activity is not
		// held for the process lifetime.
		if (instance == null)
			instance = new BooksDatabase(context.getApplicationContext());
		return instance;
	}

	public static synchronized void Destroy() {
		if (instance != null) {
			// This closes the open database and forgets the instance.
			instance.close();
			instance = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs only when the file is first created, so these statements set the schema of
		// a new database only.
		db.execSQL("CREATE TABLE Books (id INTEGER PRIMARY KEY AUTOINCREMENT, bookshelf_id INTEGER, file_type INTEGER, file_path TEXT,"
				+ " book_name TEXT, mapsize TEXT, first_read TEXT, last_read TEXT, read_percentage REAL, chapter_count INTEGER,"
				+ " current_chapter INTEGER, onlinetype INTEGER, colorful_cover INTEGER, bid TEXT, uniform_id INTEGER, author TEXT,"
				+ " category TEXT, status TEXT, wordcount TEXT, intro TEXT, cover_path TEXT, cover_type INTEGER, encrypt_key TEXT,"
				+ " hasSyn INTEGER, record_id INTEGER, update_version INTEGER, havenew INTEGER, top INTEGER)");
		db.execSQL("CREATE TABLE BookShelves (id INTEGER PRIMARY KEY, name TEXT, visible INTEGER, idx INTEGER)");
		// No shelf rows at first: a book without a chosen shelf then goes to Integer.MAX_VALUE, the
		// shelf the book store lists, and createBookShelf adds the history shelf when needed.
		db.execSQL("CREATE TABLE BookMarks (id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, pos INTEGER, offset INTEGER,"
				+ " percent REAL, target_encode INTEGER, content_pattern INTEGER, remove_err_break INTEGER, content TEXT,"
				+ " chapter_name TEXT, last_read INTEGER, filesize INTEGER, forceencode INTEGER,"
				+ " time TEXT DEFAULT (datetime('now', 'localtime')))");
		// BookRemarks columns match the BookRemark fields. create_time defaults to the local time
		// of the insert, while update_time has no default.
		db.execSQL("CREATE TABLE BookRemarks (id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, percent REAL, begin_pos INTEGER,"
				+ " begin_offset INTEGER, end_pos INTEGER, end_offset INTEGER, content TEXT, comment TEXT, chapter TEXT, color INTEGER,"
				+ " layout_param INTEGER, page_begin_pos INTEGER, page_begin_offset INTEGER,"
				+ " create_time TEXT DEFAULT (datetime('now', 'localtime')), update_time TEXT)");
		db.execSQL("CREATE TABLE ChapterClickCache (id INTEGER PRIMARY KEY AUTOINCREMENT, bid INTEGER, freetype INTEGER, chapterId INTEGER,"
				+ " username TEXT, userphone TEXT)");
		db.execSQL("CREATE TABLE VerifyCodeAndErrorCache (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, result INTEGER,"
				+ " trytimes INTEGER, cmccchannel TEXT, time INTEGER, extra TEXT)");
		db.execSQL("CREATE TABLE PagesClickCache (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER, origin_page_name TEXT,"
				+ " origin_page_id INTEGER, page_name TEXT, page_id INTEGER, in_time INTEGER, out_time INTEGER, content_id INTEGER,"
				+ " linker_id INTEGER, linker_type INTEGER)");
		// UserCreditsCache is created with only its id column.
		db.execSQL("CREATE TABLE UserCreditsCache (id INTEGER PRIMARY KEY AUTOINCREMENT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}

	public CursorWrapper query(String sql, String[] selectionArgs) {
		// rawQuery fills ? placeholders from selectionArgs, which keeps values out of the SQL
		// text.
		return new CursorWrapper(getWritableDatabase().rawQuery(sql, selectionArgs));
	}

	public long insert(String table, ContentValues values) {
		// This returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does.
		return getWritableDatabase().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		// This returns the number of rows changed; a null whereClause updates every row.
		return getWritableDatabase().update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		// This returns the number of rows removed when a whereClause is given.
		return getWritableDatabase().delete(table, whereClause, whereArgs);
	}

	public void execSQL(String sql) {
		// This runs one statement with no result, and SQLiteDatabase.execSQL throws on SQL errors
		// instead of returning a status.
		getWritableDatabase().execSQL(sql);
	}
}
