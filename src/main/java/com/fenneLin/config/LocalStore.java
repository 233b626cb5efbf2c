/*
 * Persists the reader app's local state in four places: book, bookmark and remark rows through
 * BooksDatabase; reader, file-manager and system settings as one JSON config file; chapter lists
 * and theme lists as JSON files in the app's private files directory; and single values in the
 * default SharedPreferences. Settings live in static fields of Prefs, Defaults and MiscSettings.
 * loadReaderConfig fills them from the config file or through resetDefaults, and saveConfig writes
 * them back together with Prefs.themeList. JSON files are mostly written through writeFileAtomic
 * and read back through readFile, so both sides use the platform default charset. saveBookRecord
 * and resolveBookRecord may move a finished book to the shelf with id Integer.MIN_VALUE that
 * createBookShelf creates. Most methods catch exceptions, print them, and return null, false or -1
 * instead of throwing.
 */
package com.fenneLin.config;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;

import com.fenneLin.book.BookFileInfo;
import com.fenneLin.bookstore.BookMeta;
import com.fenneLin.bookstore.ChapterInfo;
import com.fenneLin.chapter.BookRemark;
import com.fenneLin.chapter.BookmarkInfo;
import com.fenneLin.config.BooksDatabase;
import com.fenneLin.config.CursorWrapper;
import com.fenneLin.file.BookFileHelper;
import com.fenneLin.json.FieldReader;
import com.fenneLin.json.JsonException;
import com.fenneLin.json.JsonObjectWrapper;
import com.fenneLin.sdk.NetSdkManager;
import com.fenneLin.utils.DeviceInfo;
import com.fenneLin.utils.DeviceUtil;
import com.fenneLin.utils.FileNameParser;
import com.fenneLin.utils.GeneralUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class LocalStore {
	/**
	 * Bound once, when the class is first loaded, so NetSdkManager must already hold the
	 * application context before any member of LocalStore is touched; all the get and put pref
	 * helpers below share this one instance.
	 */
	public static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NetSdkManager.getAppContext().getApplicationContext());
	/**
	 * Name of the private file that loadReaderConfig reads and saveConfig writes; openFileInput
	 * and openFileOutput resolve it inside the app's files directory, not on external storage.
	 */
	public static String configFileName = "ibookconfig.json";
	/**
	 * Seeded from the clock at class load; randomCoverStyle draws from it both for the
	 * colorful_cover column on insert and for the colorfulcover fallback in buildBookMap.
	 */
	private static Random random = new Random(System.currentTimeMillis());

	/**
	 * Reads from the shared default preferences; defValue comes back when the key is absent.
	 */
	public static int getIntPref(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	/**
	 * Returns the row id that BooksDatabase.insert reports, or -1 when building or inserting
	 * throws. Only the position, text and layout columns are set here; id, create_time and
	 * update_time are not supplied, and updateRemarkComment is the method that later stamps
	 * update_time.
	 */
	public static long insertRemark(BookRemark remark) {
		try
		{
			ContentValues values = new ContentValues();
			values.put("book_id", remark.bookId);
			values.put("percent", remark.percent);
			values.put("begin_pos", remark.beginPos);
			values.put("begin_offset", remark.beginOffset);
			values.put("end_pos", remark.endPos);
			values.put("end_offset", remark.endOffset);
			values.put("content", remark.content);
			values.put("comment", remark.comment);
			values.put("chapter", remark.chapter);
			values.put("color", remark.color);
			values.put("layout_param", remark.layoutParam);
			values.put("page_begin_pos", remark.pageBeginPos);
			values.put("page_begin_offset", remark.pageBeginOffset);
			return BooksDatabase.getInstance(NetSdkManager.getAppContext()).insert("BookRemarks", values);
		}
		catch(Exception e)
		{	
			e.printStackTrace();
		}
		
		return -1;
	}

	/**
	 * Reads a whole file from the app's private files directory as text in the platform default
	 * charset, the same charset writeFileAtomic encodes with. The buffer is sized from
	 * available(), so a zero-length file, a missing file and any read error all come back as null
	 * rather than an empty string; callers test for null to choose their defaults.
	 */
	public static String readFile(Context context, String fileName) {
		FileInputStream fin = null;
		String ret = null;
		try {
			// A missing file throws here and lands in the empty catch, leaving ret null; a name
			// containing a path separator also makes openFileInput throw, so fileName must be a
			// bare name.
			fin = context.openFileInput(fileName);
			int length = fin.available();
			if (length > 0)
			{
				byte[] buffer = new byte[length];
				while (fin.read(buffer) != -1);
				ret = new String(buffer);
			}
		}
		catch(Exception e)
		{			
		}
		finally
		{
			// Closing is done in finally so the stream is released on both the success and the
			// failure path; a close failure is only printed and does not change ret.
			try {
				if (fin != null)
				{
					fin.close();
					fin = null;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public static String getStringPref(String key, String defValue)
	{
		return prefs.getString(key, defValue);
	}
	
	/**
	 * Returns the remarks of one book whose [begin_pos, end_pos] span touches [startPos, endPos],
	 * bounds included. The SQL keeps a row unless it starts after endPos or ends before startPos:
	 * with startPos 100 and endPos 200, remarks spanning 150 to 250 or 200 to 210 are returned,
	 * one spanning 201 to 300 is not. The result is null, not an empty list, for a bookId of zero
	 * or below, for no matching rows, and on any exception.
	 */
	@SuppressWarnings("unchecked")
	public static List queryRemarks(long bookId, int startPos, int endPos)
	{
		List ret = null;
		if (bookId > 0)
		{
			CursorWrapper cursor = null;
			try
			{
				cursor = BooksDatabase.getInstance(NetSdkManager.getAppContext()).query("SELECT * FROM BookRemarks WHERE book_id = ?" +
						" AND NOT (begin_pos > ? OR end_pos < ?)", new String[]{String.valueOf(bookId),
							String.valueOf(endPos), String.valueOf(startPos)});
				if (cursor != null)
				{					
					while (cursor.moveToNext())
					{
						BookRemark remark = new BookRemark();
						remark.id = cursor.getLong(cursor.getColumnIndex("id"));
						remark.bookId = cursor.getLong(cursor.getColumnIndex("book_id"));
						remark.beginPos = cursor.getInt(cursor.getColumnIndex("begin_pos"));
						remark.beginOffset = cursor.getInt(cursor.getColumnIndex("begin_offset"));
						remark.endPos = cursor.getInt(cursor.getColumnIndex("end_pos"));
						remark.endOffset = cursor.getInt(cursor.getColumnIndex("end_offset"));
						remark.createTime = cursor.optString(cursor.getColumnIndex("create_time"), "");
						remark.updateTime = cursor.optString(cursor.getColumnIndex("update_time"), "");
						remark.percent = cursor.optDouble(cursor.getColumnIndex("percent"), 0);
						remark.content = cursor.optString(cursor.getColumnIndex("content"), "");
						remark.comment = cursor.optString(cursor.getColumnIndex("comment"), "");
						remark.chapter = cursor.optString(cursor.getColumnIndex("chapter"), "");
						remark.color = cursor.getInt(cursor.getColumnIndex("color"));
						remark.layoutParam = cursor.optLong(cursor.getColumnIndex("layout_param"), 0);
						// When optInt yields its fallback, the page start equals the remark's own
						// begin position and offset, so layout code can use pageBeginPos without a
						// separate check.
						remark.pageBeginPos = cursor.optInt(cursor.getColumnIndex("page_begin_pos"), remark.beginPos);
						remark.pageBeginOffset = cursor.optInt(cursor.getColumnIndex("page_begin_offset"), remark.beginOffset);
						// The list is created lazily on the first row, which is why a query with
						// no rows gives null instead of an empty list.
						if (ret == null)
						{
							ret = new ArrayList();
						}
						ret.add(remark);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// A failure part-way through discards the rows already read, so the caller never
				// gets a partial list.
				ret = null;
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
					cursor = null;
				}
			}
		}
		return ret;
	}

	/**
	 * Loads a book's chapter list from the JSON file saveTxtChapters writes. The name is path plus
	 * the fixed suffix plus an ending chosen by provider: _cnet.json for 2, _open.json for 3, and
	 * .json for anything else. Returns null when the file is missing or empty, has no contents
	 * entries, or fails to parse. path is used as a bare file name in the private directory, as
	 * deleteBookFiles passes it.
	 */
	@SuppressWarnings("rawtypes")
	public static List loadTxtChapters(String path, int provider, Object[] params_out) {
		List ret = null;
		boolean modified = false;
		String suffix = "_ibe_c1o2n3tent";
		String fileName = path + suffix;
		if (provider == 2)
		{
			fileName += "_cnet.json";
		}
		else if (provider == 3)
		{
			fileName += "_open.json";
		}
		else
		{
			fileName += ".json";
		}
		String content = readFile(NetSdkManager.getAppContext(), fileName);
		if (content == null)
			return null;

		try
		{
			JsonObjectWrapper root = new JsonObjectWrapper(content);
			FieldReader contents = root.getArray("contents");
			if (contents == null || contents.size() <= 0)
				return null;
			
			ret = new ArrayList(contents.size());
			for (int i = 0;i < contents.size();i++)
			{
				JsonObjectWrapper obj = contents.getObject(i);
				ChapterInfo info = new ChapterInfo();
				info.name = obj.getStringOrEmpty("name");
				info.parentName = obj.getStringOrNull("parentname");
				info.url = obj.getStringOrNull("url");
				info.price = obj.getStringOrNull("price");
				// Only provider 1 tolerates entries without charpternum: the entry's list position
				// is used and written back into the JSON. A fourth entry lacking the field gets
				// index 3 now and keeps it on every later load. Other providers read the field
				// with the one-argument getInt, which has no fallback.
				if (provider == 1)
				{
					int chapterNum = obj.getInt("charpternum", -1);
					if (chapterNum == -1)
					{
						modified = true;
						chapterNum = i;
						obj.put("charpternum", i);
					}
					info.index = chapterNum;
				}
				else
				{
					info.index = obj.getInt("charpternum");
				}
				// A missing charpterid becomes -1 for every provider.
				info.chapterId = obj.getInt("charpterid", -1);
				ret.add(info);
			}
			// params_out must have at least three slots: [0] "count", [1] "bookid", [2] "type",
			// with -1 when "type" is absent. The operator store (provider 1) keeps Integer book
			// ids, the own book API Long ones.
			params_out[0] = root.getInteger("count");
			params_out[1] = provider == 1 ? (Object) root.getInteger("bookid") : (Object) root.getLong("bookid");
			params_out[2] = root.getInt("type", -1);
			// The file is rewritten only when a chapter number was filled in, so loading an
			// unchanged list causes no write.
			if (modified)
			{
				writeFileAtomic(NetSdkManager.getAppContext(), fileName, root.toString());
			}
		}
		catch(JsonException e)
		{
			ret = null;
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Looks up a book by its Books row id and returns the map buildBookMap builds from the first
	 * row, or null when no row matches or the query throws.
	 */
	public static Map getBookInfo(long bookId) {
		CursorWrapper cursor = null;
		Map ret = null;
		try
		{
			cursor = BooksDatabase.getInstance(NetSdkManager.getAppContext()).query("SELECT * FROM Books WHERE id = " +
					bookId, null);
			if (cursor != null)
			{					
				while (cursor.moveToNext())
				{
					ret = buildBookMap(cursor, null);
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
		return ret;
	}
	
	/**
	 * Turns the current Books row into the string-keyed map callers receive. Raw values go under
	 * *_raw keys next to display forms: for example read_percentage_raw 37.5 sits beside
	 * read_percentage "37.50%", rounded half up to two places. When bookshelf_id_out is given, its
	 * slot 0 receives the row's shelf id, or Integer.MAX_VALUE when optInt falls back.
	 */
	private static Map buildBookMap(CursorWrapper cursor, int[] bookshelf_id_out)
	{
		Map ret = new HashMap();
		long id = cursor.optLong(cursor.getColumnIndex("id"), -1);
		ret.put("uniqueid", id);
		boolean hasSyn = cursor.optInt(cursor.getColumnIndex("hasSyn"), 0) != 0;
		ret.put("hasSyn", hasSyn);
		// A fallback file type of 100 matches none of the types this class tests (1 to 5), so such
		// rows are named after the file rather than its folder.
		int fileType = cursor.optInt(cursor.getColumnIndex("file_type"), 100);
		ret.put("file_type_raw", fileType);
		long recordId = cursor.optLong(cursor.getColumnIndex("record_id"), 0);
		int updateVer = cursor.optInt(cursor.getColumnIndex("update_version"), 0);
		ret.put("record_id", recordId);
		ret.put("update_version", updateVer);
		String filePath = cursor.optString(cursor.getColumnIndex("file_path"), "");
		FileNameParser nameParser = new FileNameParser(filePath);
		// A non-empty book_name wins. Otherwise, types 4 and 5 are named after the folder that
		// holds the file, and every other type after the file name as FileNameParser.Name gives
		// it.
		String customName = cursor.optString(cursor.getColumnIndex("book_name"), "");
		if (customName.length() > 0)
		{
			ret.put("file_name", customName);
		}
		else
		{
			if (fileType == 4 || fileType == 5)
			{
				ret.put("file_name", FileNameParser.GetParentPathSimpleName(filePath));
			}
			else
			{
				ret.put("file_name", nameParser.Name());
			}
		}
		ret.put("file_fullname", filePath);
		String firstReadDate = cursor.optString(cursor.getColumnIndex("first_read"), "");
		String lastReadDate  = cursor.optString(cursor.getColumnIndex("last_read"), "");
		// read_days is derived from the first and last read timestamps by
		// GeneralUtil.FormatDateTime; only last_read is also kept as the raw string.
		String readDays = GeneralUtil.FormatDateTime(firstReadDate, lastReadDate);
		ret.put("last_read", lastReadDate);
		ret.put("read_days", readDays);
		// check_type is not a column; every map starts with it at 0.
		ret.put("check_type", 0);
		ret.put("charptercount", cursor.optInt(cursor.getColumnIndex("chapter_count"), 0));
		ret.put("current_chapter", cursor.optInt(cursor.getColumnIndex("current_chapter"), 0));
		ret.put("mapsize", cursor.optString(cursor.getColumnIndex("mapsize"), ""));
		double percentage = cursor.optDouble(cursor.getColumnIndex("read_percentage"), 0.0);
		ret.put("read_percentage_raw", percentage);
		// BigDecimal takes the double's binary value and then rounds it to two decimals half up,
		// so 37.5 becomes 37.50 before the percent sign is added.
		BigDecimal decimal = new BigDecimal(percentage);
		decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
		ret.put("read_percentage", decimal.toString() + "%");
		ret.put("cover_path", cursor.optString(cursor.getColumnIndex("cover_path"), ""));
		ret.put("cover_type", cursor.optInt(cursor.getColumnIndex("cover_type"), 1));
		// bid is returned as text with "-1" as fallback, while uniform_id stays a long with -1 as
		// fallback.
		ret.put("bookid", cursor.optString(cursor.getColumnIndex("bid"), "-1"));
		ret.put("uniform_id", cursor.optLong(cursor.getColumnIndex("uniform_id"), -1));
		ret.put("onlinetype", cursor.optInt(cursor.getColumnIndex("onlinetype"), 1));
		ret.put("havenew", cursor.optInt(cursor.getColumnIndex("havenew"), 0) == 0 ? false : true);
		// When optInt falls back, a new random style from 0 to 4 is drawn on each call, so the
		// value is only stable once the column holds one.
		ret.put("colorfulcover", cursor.optInt(cursor.getColumnIndex("colorful_cover"), randomCoverStyle()));
		// The top flag is honoured only for books whose shelf id is Integer.MAX_VALUE, the value
		// resolveBookRecord stores when no shelf with id 0 exists; books on any other shelf report
		// top 0.
		int shelfId = cursor.optInt(cursor.getColumnIndex("bookshelf_id"), Integer.MAX_VALUE);
		if (shelfId == Integer.MAX_VALUE)
		{
			ret.put("top", cursor.optInt(cursor.getColumnIndex("top"), 0));
		}
		else
		{
			ret.put("top", 0);
		}
		if (bookshelf_id_out != null)
		{
			bookshelf_id_out[0] = shelfId;
		}
		ret.put("author", cursor.optString(cursor.getColumnIndex("author"), ""));
		ret.put("category", cursor.optString(cursor.getColumnIndex("category"), ""));
		ret.put("status", cursor.optString(cursor.getColumnIndex("status"), ""));
		ret.put("wordcount", cursor.optString(cursor.getColumnIndex("wordcount"), ""));
		
		// intro is put only when optString returns non-null, so callers must treat a missing key
		// as no intro; the other text fields come back as empty strings instead.
		String intro = cursor.optString(cursor.getColumnIndex("intro"), null);
		if (intro != null)
		{
			ret.put("intro", intro);
		}
		ret.put("encrypt_key", cursor.optString(cursor.getColumnIndex("encrypt_key"), ""));
		
		return ret;
		
	}
	
	/**
	 * Fills the static settings in Prefs, Defaults and MiscSettings from the JSON config file.
	 * Only config version 2 is read key by key, each key with its own literal fallback. The
	 * reader, file-manager and system sections are read in that order, and the method returns once
	 * all three are done.
	 */
	@SuppressWarnings("unchecked")
	public static void loadReaderConfig() {
		String content = readFile(NetSdkManager.getAppContext(), configFileName);
		// The file is only parsed if its text contains the rd_version key name. A missing, empty
		// or unparsable file resets all four groups with mask 15.
		if (content != null && content.length() > 0 && content.contains(ReaderKey.rd_version.name()))
		{
			try {
				JsonObjectWrapper root = new JsonObjectWrapper(content);
				
				JsonObjectWrapper reader = root.getObject(ReaderKey.readerSec.name());
				// Only version 2 is understood. Any other number falls through to the reset below,
				// which sets configVersion back to 2 so the next saveConfig writes a parsable
				// file.
				Prefs.configVersion = reader.getInt(ReaderKey.rd_version.name());
				if (Prefs.configVersion == 2)
				{
					Prefs.nightMode = reader.getBoolean(ReaderKey.rd_nightmode.name(), false);
					Prefs.fontUnderline = reader.getInt(ReaderKey.rd_fontunderline.name(), 0);
					Prefs.fontItalic = reader.getBoolean(ReaderKey.rd_fontitalic.name(), false);
					Prefs.fontAntiAlias = reader.getBoolean(ReaderKey.rd_fontantialias.name(), true);
					Prefs.fontShadow = reader.getBoolean(ReaderKey.rd_fontshadow.name(), false);
					Prefs.fontShadowXOffset = reader.getInt(ReaderKey.rd_fontshadowxoffset.name(), 3);
					Prefs.fontShadowYOffset = reader.getInt(ReaderKey.rd_fontshadowyoffset.name(), 1);
					Prefs.fontShadowRadius = reader.getInt(ReaderKey.rd_fontshadowradius.name(), 1);
					Prefs.fontBold = reader.getBoolean(ReaderKey.rd_fontbold.name(), false);
					Prefs.fontHeight = reader.getInt(ReaderKey.rd_fontheight.name(), -1);
					Prefs.readInfoFontHeight = reader.getInt(ReaderKey.rd_readinfofontheight.name(), -1);
					Prefs.paraSpaceRate = reader.getInt(ReaderKey.rd_paraspacerate.name(), 18);
					Prefs.charDistance = reader.getInt(ReaderKey.rd_chardistance.name(), 0);
					Prefs.pageTopMargin = reader.getInt(ReaderKey.rd_pagetopmargin.name(), 6);
					Prefs.pageBottomMargin = reader.getInt(ReaderKey.rd_pagebottommargin.name(), 10);
					// Page animation and gesture type fall back to 0 when
					// DeviceUtil.IsMeizuDevice() reports true and to 1 otherwise, the same split
					// resetDefaults uses.
					Prefs.pageAnim = reader.getInt(ReaderKey.rd_pageanim.name(), DeviceUtil.IsMeizuDevice() ? 0 : 1);
					// Colours are packed ARGB ints with full alpha, stored in the file as plain
					// integers.
					Prefs.fontShadowColor = reader.getInt(ReaderKey.rd_fontshadowcolor.name(), 0xffe6e6e6);
					Prefs.textColor = reader.getInt(ReaderKey.rd_textcolor.name(), 0xff424142);
					Prefs.bgColor = reader.getInt(ReaderKey.rd_bgcolor.name(), 0xfffffbe7);
					Prefs.nightTextColor = reader.getInt(ReaderKey.rd_nighttextcolor.name(), 0xff3e403f);
					Prefs.nightBgColor = reader.getInt(ReaderKey.rd_nightbgcolor.name(), 0xff0b0c10);
		
					Prefs.brightness = reader.getInt(ReaderKey.rd_brightness2.name(), 70);
					Prefs.autoBrightness = reader.getBoolean(ReaderKey.rd_autobrightness.name(), true);
					Prefs.ttsIdleQuit = reader.getBoolean(ReaderKey.rd_ttsidlequit.name(), false);
					Prefs.ttsIdleQuitAlways = reader.getBoolean(ReaderKey.rd_ttsidlequitalways.name(), true);
					Prefs.ttsIdleExitMode = reader.getInt(ReaderKey.rd_ttsidleexitmode.name(), 0);
					Prefs.ttsIdleExitType = reader.getInt(ReaderKey.rd_ttsidleexittype.name(), 0);
					Prefs.ttsIdleExitTime = reader.getString(ReaderKey.rd_ttsidleexittime.name(), "");
					Prefs.ttsAutoStop = reader.getBoolean(ReaderKey.rd_ttsautostop.name(), true);
					Prefs.ttsAutoResume = reader.getBoolean(ReaderKey.rd_ttsautoresume.name(), true);
					Prefs.ttsFloatButtonHide = reader.getBoolean(ReaderKey.rd_ttsfloatbtnhide.name(), false);
					Prefs.defaultRemarkColor = reader.getInt(ReaderKey.rd_defaultremarkcolor.name(), 0);
					Prefs.ttsFilterEnabled = reader.getBoolean(ReaderKey.rd_ttsfilterenable.name(), false);
					Prefs.ttsFilterChars = reader.getString(ReaderKey.rd_ttsfilterchars.name(), "");
					// The speech rate is stored as a JSON number and narrowed to float on load;
					// saveConfig writes the float back under the same key.
					Prefs.ttsSpeakRate = (float)reader.getDouble(ReaderKey.rd_ttsspeakrate.name(), 1.0);
					Prefs.xunfeiTtsSpeakRate = reader.getInt(ReaderKey.rd_xunfeittsspeakrate.name(), 50);
					// The floating button position is kept as one comma-separated string; the
					// fallback holds two -1.0f values.
					Prefs.ttsFloatButtonPos = reader.getString(ReaderKey.rd_ttsfloatbtnpos.name(), "-1.0f,-1.0f");
					
					Prefs.nightBrightness = reader.getInt(ReaderKey.rd_nightbrightness2.name(), 30);
					Prefs.fontScaleX = reader.getInt(ReaderKey.rd_fontscalex.name(), 100);
					Prefs.horizontalMargin = reader.getInt(ReaderKey.rd_horizontalmargin.name(), 12);
					Prefs.useImgBg = reader.getBoolean(ReaderKey.rd_useimgbg.name(), true);
					Prefs.fullScreen = reader.getBoolean(ReaderKey.rd_fullscreen.name(), true);
					// saveConfig writes rd_readbgimg only while useImgBg is true, so after saving
					// with the image background off the key is absent and this falls back to
					// read_bg1.
					Prefs.readBgImage = reader.getString(ReaderKey.rd_readbgimg.name(), "read_bg1");
					Prefs.nightUseImgBg = reader.getBoolean(ReaderKey.rd_nightuseimgbg.name(), false);
					// nightReadBgImage may become null here, because saveConfig writes the key
					// only while nightUseImgBg is true.
					Prefs.nightReadBgImage = reader.getString(ReaderKey.rd_nightreadbgimg.name(), null);
					Prefs.fontName = reader.getString(ReaderKey.rd_fontname.name(), "");
					// A stored theme style of 3 is read back as 0, so the type-3 theme is never
					// selected on this path.
					Prefs.themeStyleType = reader.getInt(ReaderKey.rd_themestyletype.name(), 0);
					if (Prefs.themeStyleType == 3)
					{
						Prefs.themeStyleType = 0;
					}
					
					Prefs.filterSpLine = reader.getBoolean(ReaderPref.srdpref_filterspline.name(), true);
					Prefs.topReadInfo = reader.getBoolean(ReaderPref.srdpref_topreadinfo.name(), true);
					Prefs.bottomReadInfo = reader.getBoolean(ReaderPref.srdpref_bottomreadinfo.name(), true);
					Prefs.reserveLine = reader.getBoolean(ReaderPref.srdpref_reserveline.name(), false);
					Prefs.chapterNewBegin = reader.getBoolean(ReaderPref.srdpref_charpternewbegin.name(), true);
					Prefs.paragraphIndent = reader.getBoolean(ReaderPref.srdpref_prginded.name(), true);
					Prefs.infoBarClickable = reader.getBoolean(ReaderPref.srdpref_infobarclickable.name(), false);
					Prefs.keepScreenOn = reader.getBoolean(ReaderPref.srdpref_keepscreenon.name(), true);
					Prefs.directToRead = reader.getBoolean(ReaderPref.srdpref_directtoread.name(), false);
					Prefs.keyboardLightOn = reader.getBoolean(ReaderPref.srdpref_keyboardlighton.name(), true);
					Prefs.gravityOn = reader.getBoolean(ReaderPref.srdpref_gravity.name(), false);
					Prefs.layoutOrientation = reader.getInt(ReaderPref.srdpref_layoutorientation.name(), 0);
					Prefs.layoutRotation = reader.getInt(ReaderPref.srdpref_layoutrotation.name(), 0);
					Prefs.rotationOrientation = reader.getInt(ReaderPref.srdpref_rotationorientation.name(), 0);
					Prefs.readMode = reader.getInt(ReaderPref.srdpref_readmode2.name(), 0);
					Prefs.gestureType = reader.getInt(ReaderPref.srdpref_gesturetype.name(), DeviceUtil.IsMeizuDevice() ? 0 : 1);
					// A stored gesture type of 3 is read back as 1.
					if (Prefs.gestureType == 3)
					{
						Prefs.gestureType = 1;
					}
					Prefs.pageEdgeOn = reader.getBoolean(ReaderPref.srdpref_pageedgeon.name(), true);
					Prefs.movePageAction = reader.getInt(ReaderPref.srdpref_movepageaction.name(), 1);
					Prefs.volumePageAction = reader.getInt(ReaderPref.srdpref_volumepageaction.name(), 2);
					Prefs.defaultTts = reader.getInt(ReaderPref.srdpref_deftts.name(), 1);
					Prefs.xunfeiTtsVoiceName = reader.getString(ReaderPref.srdpref_xunfeittsvoicename.name(), null);
					// bookNameStyle is not taken from the file; it is set to 1 on every load even
					// though saveConfig writes the key.
					Prefs.bookNameStyle = 1;
					Prefs.bookNameScope = reader.getBoolean(ReaderPref.srdpref_booknamescope.name(), false);
					Prefs.bookPercentStyle = reader.getInt(ReaderPref.srdpref_bookpercentstyle.name(), 0);
					Prefs.bookDefaultCoverStyle = reader.getInt(ReaderPref.srdpref_bookdefaultcoverstyle.name(), 1);
					Prefs.pageAnimTime = reader.getInt(ReaderPref.srdpref_pageanimtime.name(), 800);
					Prefs.autoReadType = reader.getInt(ReaderPref.srdpref_autoreadtype.name(), 0);
					Prefs.lastBookshelfIndex = reader.getInt(ReaderPref.srdpref_lastbookshelfindex.name(), 0);
					Prefs.restTime = reader.getInt(ReaderPref.srdpref_resttime.name(), 60);
					Prefs.layoutPanelLastIndex = reader.getInt(ReaderPref.srdpref_layoutpanelastindex.name(), 0);
					Prefs.idleExitMode = reader.getInt(ReaderPref.srdpref_idleexitmode2.name(), 0);
					
					// The three delays are stored under the key name with 0, 1 and 2 appended,
					// matching saveConfig; their fallbacks are 30, 10 and 10.
					Prefs.autoReadDelays[0] = reader.getInt(ReaderPref.srdpref_autoreaddelay.name() + 0, 30);
					Prefs.autoReadDelays[1] = reader.getInt(ReaderPref.srdpref_autoreaddelay.name() + 1, 10);
					Prefs.autoReadDelays[2] = reader.getInt(ReaderPref.srdpref_autoreaddelay.name() + 2, 10);
					
					Prefs.readInfoConfig.parse(reader.getString(ReaderPref.srdpref_readinfoconfig.name(), ""));
					// Prefs.themeList is replaced on every config load, from themestyle.json or
					// its asset copy, and the loop below needs it in place before it runs.
					Prefs.themeList = loadThemes();
					// The theme whose type equals themeStyleType overrides the colours, background, font
					// and layout values read above, so theme values win over the flat config keys.
					// lineSpace and titleTextColor are set only here.
					for (FileSession theme : (List<FileSession>) Prefs.themeList)
					{
						if (theme.type == Prefs.themeStyleType)
						{
							Prefs.currentTheme = theme;
							Prefs.textColor = theme.textcolor;
							Prefs.titleTextColor = theme.titleTextcolor;
							Prefs.useImgBg = theme.useImgBg;
							Prefs.readBgImage = theme.imgBgPath;
							Prefs.bgColor = theme.bgcolor;
							Prefs.nightTextColor = theme.nighttextcolor;
							Prefs.nightTitleTextColor = theme.nighttitletextcolor;
							Prefs.nightUseImgBg = theme.nightuseimgbg;
							Prefs.nightReadBgImage = theme.nightimgbgpath;
							Prefs.nightBgColor = theme.nightbgcolor;
							Prefs.fontName = theme.fontpath;
							Prefs.fontHeight = theme.textsize;
							Prefs.readInfoFontHeight = theme.readinfotextsize;
							Prefs.charDistance = theme.wordspace;
							Prefs.lineSpace = theme.linespace;
							Prefs.paraSpaceRate = theme.paraspacerate;
							Prefs.horizontalMargin = theme.leftpadding;
							Prefs.pageTopMargin = theme.toppadding;
							Prefs.pageBottomMargin = theme.bottompadding;
							Prefs.fontUnderline = theme.underline;
							Prefs.fontScaleX = theme.fontscalex;
							if (Prefs.nightMode)
							{
								Prefs.fontShadow = theme.nightfontshadow;
								Prefs.fontShadowColor = theme.nightfontshadowcolor;
								Prefs.fontShadowXOffset = theme.nightfontshadowx;
								Prefs.fontShadowYOffset = theme.nightfontshadowy;
								Prefs.fontShadowRadius = theme.nightfontshadowr;
							}
							else
							{
								Prefs.fontShadow = theme.fontshadow;
								Prefs.fontShadowColor = theme.fontshadowcolor;
								Prefs.fontShadowXOffset = theme.fontshadowx;
								Prefs.fontShadowYOffset = theme.fontshadowy;
								Prefs.fontShadowRadius = theme.fontshadowr;
							}
							Prefs.fontBold = theme.fontbold;
							Prefs.fontAntiAlias = theme.fontsmooth;
							break;
						}
					}
					
					JsonObjectWrapper fileMan = root.getObject(FileManagerKey.filemanSec.name());
					// Directory fallbacks are the storage root from DeviceInfo.iSdcardPath with a
					// trailing slash, the same values resetDefaults uses.
					Defaults.lastDir = fileMan.getString(FileManagerKey.fm_lastdir.name(), DeviceInfo.iSdcardPath + "/");
					Defaults.userInitDir = fileMan.getString(FileManagerKey.fm_userinitdir.name(), DeviceInfo.iSdcardPath + "/");
					Defaults.sortType = fileMan.getInt(FileManagerKey.fm_sorttype.name(), 0);
					Defaults.sortAscend = fileMan.getBoolean(FileManagerKey.fm_sortascend.name(), true);
					Defaults.toolbarVisible = fileMan.getBoolean(FileManagerKey.fm_toolbarvisible.name(), true);
					Defaults.hideFilesVisible = fileMan.getBoolean(FileManagerKey.fm_hidefilesvisible.name(), false);
					Defaults.lockStart = fileMan.getBoolean(FileManagerKey.fm_lockstart.name(), false);
					Defaults.backAction = fileMan.getInt(FileManagerKey.fm_backaction3.name(), 2);
					Defaults.sysBackupType = fileMan.getInt(FileManagerKey.fm_sysbackuptype.name(), 2);
					Defaults.shakeFuncType = fileMan.getInt(FileManagerKey.fm_shakefunctype.name(), 2);
					Defaults.shakeFuncSens = fileMan.getInt(FileManagerKey.fm_shakefuncsens.name(), 12);
					
					JsonObjectWrapper misc = root.getObject(SystemKey.systemSec.name());
					MiscSettings.bookSortType = misc.getInt(SystemKey.syspref_booksorttype.name(), 0);
					MiscSettings.bookshelfViewType = misc.getInt(SystemKey.syspref_bookshelfviewtype.name(), 1);
					MiscSettings.beginSearchPath = misc.getString(SystemKey.syspref_beginsearchpath.name(), DeviceInfo.iSdcardPath + "/");
					// Full-screen app mode falls back to on only below API level 19 (KITKAT).
					MiscSettings.appFullScreen = misc.getBoolean(SystemKey.syspref_appfullscreen2.name(), Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT);
					MiscSettings.toolbarVisible = misc.getBoolean(SystemKey.syspref_toolbarvisible.name(), true);
					MiscSettings.bookAscend = misc.getBoolean(SystemKey.syspref_bookascend.name(), false);
					MiscSettings.wifiSyncPath = misc.getString(SystemKey.syspref_wifisyncpath.name(), DeviceInfo.iSdcardPath + "/");
					MiscSettings.activityAnimStyle = misc.getInt(SystemKey.syspref_activityanimstyle.name(), 1);
					MiscSettings.cloudSortType = misc.getInt(SystemKey.syspref_yunsorttype.name(), 0);
					MiscSettings.cloudSortAscend = misc.getBoolean(SystemKey.syspref_yunsortascend.name(), true);
					
					
					// Returning here skips the reset below; reaching the next line means the file
					// parsed but held a version other than 2.
					return;
				}
				// other config version: reset reader layout, theme and file manager settings
				resetDefaults(7);
			}
			catch(JsonException e)
			{
				e.printStackTrace();
				resetDefaults(15);
			}
		}
		else
		{
			resetDefaults(15);
		}
	}

	// whichType bits: 1 reader layout, 2 reader theme, 4 file manager, 8 system
	@SuppressWarnings("unchecked")
	public static void resetDefaults(int whichType) {
		// Each bit is tested on its own, so masks combine. loadReaderConfig passes 15 for
		// everything and 7 for everything but the system group; a call with 2 alone rebuilds only
		// colours, behaviour flags and the current theme.
		if ((whichType & 1) > 0)
		{
			// Resetting the layout also marks the settings as config version 2, the only version
			// loadReaderConfig parses.
			Prefs.configVersion = 2;
			Prefs.fontUnderline = 0;
			Prefs.fontItalic = false;
			Prefs.fontAntiAlias = true;
			Prefs.fontBold = false;
			if (DeviceUtil.IsMeizuDevice())
			{
				Prefs.pageAnim = 0;
			}
			else
			{
				Prefs.pageAnim = 1;
			}
			Prefs.charDistance = 0;
			Prefs.pageTopMargin = 6;
			Prefs.pageBottomMargin = 10;
			// Any density other than low, medium and high uses the last row. These numbers must match
			// getDefaultLayoutSize.
			switch(DeviceInfo.DefaultDisplayMetrics().densityDpi)
			{
			// On a high-density screen this gives fontHeight 33 and lineSpace 12; an extra-high
			// screen falls to the last row, with 46 and 15.
			case DisplayMetrics.DENSITY_LOW:
				Prefs.fontHeight = 17;
				Prefs.lineSpace = 8;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				Prefs.fontHeight = 20;
				Prefs.lineSpace = 10;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				Prefs.fontHeight = 33;
				Prefs.lineSpace = 12;
				break;
			default:
				Prefs.fontHeight = 46;
				Prefs.lineSpace = 15;
				break;
			}
			Prefs.paraSpaceRate = 18;
		}
		
		if ((whichType & 2) > 0)
		{
			// Night mode is turned off before the theme loop, so the loop below copies the day
			// shadow settings.
			Prefs.nightMode = false;
			
			// These colours are provisional. The loop below overwrites text, background, night
			// colours, font and margins from the theme whose type is 0, when the list has one.
			Prefs.textColor = 0xff424142;
			Prefs.bgColor = 0xffdee3f7;
			Prefs.nightTextColor = 0xff3e403f;
			Prefs.nightBgColor = 0xff0b0c10;
			
			Prefs.brightness = 70;
			Prefs.autoBrightness = true;
			Prefs.ttsIdleQuit = false;
			Prefs.ttsIdleQuitAlways = true;
			Prefs.ttsIdleExitMode = 0;
			Prefs.ttsIdleExitType = 0;
			Prefs.ttsIdleExitTime = "";
			Prefs.ttsAutoStop = true;
			Prefs.ttsAutoResume = true;
			Prefs.ttsFloatButtonHide = false;
			Prefs.defaultRemarkColor = 0;
			Prefs.ttsFilterEnabled = false;
			Prefs.ttsFilterChars = "";
			Prefs.ttsSpeakRate = 1f;
			Prefs.xunfeiTtsSpeakRate = 50;
			Prefs.ttsFloatButtonPos = "-1.0f,-1.0f";
			Prefs.nightBrightness = 30;
			Prefs.fontScaleX = 100;
			Prefs.horizontalMargin = 12;
			
			Prefs.reserveLine = false;
			Prefs.chapterNewBegin = true;
			Prefs.paragraphIndent = true;
			Prefs.infoBarClickable = true;
			Prefs.filterSpLine = true;
			Prefs.topReadInfo = true;
			Prefs.bottomReadInfo = true;
			Prefs.readMode = 0;
			if (DeviceUtil.IsMeizuDevice())
			{
				Prefs.gestureType = 0;
			}
			else
			{
				Prefs.gestureType = 1;
			}
			Prefs.pageEdgeOn = true;
			Prefs.movePageAction = 1;
			Prefs.volumePageAction = 2;
			Prefs.defaultTts = 1;
			Prefs.xunfeiTtsVoiceName = null;
			Prefs.bookNameStyle = 1;
			Prefs.bookNameScope = false;
			Prefs.bookPercentStyle = 0;
			Prefs.bookDefaultCoverStyle = 1;
			Prefs.pageAnimTime = 800;
			Prefs.lastBookshelfIndex = 0;
			Prefs.restTime = 60;
			// sizeV and sizeAC are reset only here; loadReaderConfig and saveConfig do not touch
			// them.
			Prefs.sizeV = 0;
			Prefs.layoutPanelLastIndex = 0;
			Prefs.autoReadDelays[0] = 30;
			Prefs.autoReadDelays[1] = 10;
			Prefs.autoReadDelays[2] = 10;
			Prefs.autoReadType = 0;
			Prefs.idleExitMode = 0;
			Prefs.sizeAC = 0;
			Prefs.keepScreenOn = true;
			Prefs.directToRead = false;
			Prefs.keyboardLightOn = true;
			Prefs.gravityOn = false;
			Prefs.layoutOrientation = 0;
			Prefs.layoutRotation = 0;
			Prefs.rotationOrientation = 0;
			
			Prefs.useImgBg = true;
			Prefs.fullScreen = true;
			Prefs.readBgImage = "read_bg1";
			Prefs.nightUseImgBg = false;
			Prefs.nightReadBgImage = null;
			Prefs.fontName = "";
			// readInfoConfig is replaced by a fresh ColumnIndex.defaults() object instead of being
			// re-parsed from a string.
			Prefs.readInfoConfig = ColumnIndex.defaults();
			Prefs.themeStyleType = 0;
			// currentTheme is cleared first, so it stays null when no theme of type 0 is in the
			// list.
			Prefs.currentTheme = null;
			// loadThemes falls back to defaultThemes, so the list iterated here is never null.
			Prefs.themeList = loadThemes();
			for (FileSession theme : (List<FileSession>) Prefs.themeList)
			{
				if (theme.type == Prefs.themeStyleType)
				{
					Prefs.currentTheme = theme;
					Prefs.textColor = theme.textcolor;
					Prefs.titleTextColor = theme.titleTextcolor;
					Prefs.useImgBg = theme.useImgBg;
					Prefs.readBgImage = theme.imgBgPath;
					Prefs.bgColor = theme.bgcolor;
					Prefs.nightTextColor = theme.nighttextcolor;
					Prefs.nightTitleTextColor = theme.nighttitletextcolor;
					Prefs.nightUseImgBg = theme.nightuseimgbg;
					Prefs.nightReadBgImage = theme.nightimgbgpath;
					Prefs.nightBgColor = theme.nightbgcolor;
					Prefs.fontName = theme.fontpath;
					Prefs.fontHeight = theme.textsize;
					Prefs.readInfoFontHeight = theme.readinfotextsize;
					Prefs.charDistance = theme.wordspace;
					Prefs.lineSpace = theme.linespace;
					Prefs.paraSpaceRate = theme.paraspacerate;
					Prefs.horizontalMargin = theme.leftpadding;
					Prefs.pageTopMargin = theme.toppadding;
					Prefs.pageBottomMargin = theme.bottompadding;
					Prefs.fontUnderline = theme.underline;
					Prefs.fontScaleX = theme.fontscalex;
					if (Prefs.nightMode)
					{
						Prefs.fontShadow = theme.nightfontshadow;
						Prefs.fontShadowColor = theme.nightfontshadowcolor;
						Prefs.fontShadowXOffset = theme.nightfontshadowx;
						Prefs.fontShadowYOffset = theme.nightfontshadowy;
						Prefs.fontShadowRadius = theme.nightfontshadowr;
					}
					else
					{
						Prefs.fontShadow = theme.fontshadow;
						Prefs.fontShadowColor = theme.fontshadowcolor;
						Prefs.fontShadowXOffset = theme.fontshadowx;
						Prefs.fontShadowYOffset = theme.fontshadowy;
						Prefs.fontShadowRadius = theme.fontshadowr;
					}
					Prefs.fontBold = theme.fontbold;
					Prefs.fontAntiAlias = theme.fontsmooth;
					break;
				}
			}
		}
		
		// File-manager reset. defaultCounter is cleared here, although loadReaderConfig and
		// saveConfig do not store it.
		if ((whichType & 4) > 0)
		{
			Defaults.lastDir = DeviceInfo.iSdcardPath + "/";
			Defaults.userInitDir = DeviceInfo.iSdcardPath + "/";
			Defaults.sortType = 0;
			Defaults.sortAscend = true;
			Defaults.toolbarVisible = true;
			Defaults.hideFilesVisible = false;
			Defaults.lockStart = false;
			Defaults.defaultCounter = 0;
			Defaults.backAction = 2;
			Defaults.sysBackupType = 2;
			Defaults.shakeFuncType = 2;
			Defaults.shakeFuncSens = 86;
		}
		
		// System group. Only a mask with bit 8 set, such as the 15 used when the config is missing
		// or unreadable, reaches it.
		if ((whichType & 8) > 0)
		{
			MiscSettings.bookSortType = 0;
			MiscSettings.bookAscend = false;
			MiscSettings.bookshelfViewType = 1;
			MiscSettings.beginSearchPath = DeviceInfo.iSdcardPath + "/";
			MiscSettings.appFullScreen = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
			MiscSettings.toolbarVisible = true;
			MiscSettings.wifiSyncPath = DeviceInfo.iSdcardPath + "/";
			MiscSettings.cloudSortType = 0;
			MiscSettings.cloudSortAscend = true;
			MiscSettings.activityAnimStyle = 1;
		}
	}

	/**
	 * Changes only the colour of one remark; update_time is left as it is, unlike
	 * updateRemarkComment.
	 */
	public static void updateRemarkColor(long remarkId, int color) {
		try
		{
			ContentValues values = new ContentValues();
			values.put("color", color);
			BooksDatabase.getInstance(NetSdkManager.getAppContext()).update("BookRemarks", values, "id=?", new String[]{String.valueOf(remarkId)});
		}
		catch(Exception e)
		{	
			e.printStackTrace();
		}
	}

	/**
	 * Records a new chapter count for every Books row with this bid and onlineType and sets
	 * havenew, which buildBookMap exposes and markBooksNotNew clears. fileType 1 is stored as file
	 * type 4 and any other value as 5, the two types buildBookMap names after their folder.
	 * Failures are only printed.
	 */
	public static void updateBookChapterCount(long bookId, int onlineType,
			int chapterCount, int fileType) {
		try
		{
			ContentValues values = new ContentValues();
			values.put("chapter_count", chapterCount);
			values.put("havenew", true);
			if (fileType == 1)
			{
				values.put("file_type", 4);
			}
			else
			{
				values.put("file_type", 5);
			}
			BooksDatabase.getInstance(NetSdkManager.getAppContext()).update("Books", values, "bid = ? AND onlinetype = ?",
					new String[]{String.valueOf(bookId), String.valueOf(onlineType)});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Keeps one reading-position row per book. The first row with last_read = 1 for bookId is
	 * updated in place; otherwise a new row is inserted with last_read 1. Only the update stamps
	 * time, as local year-month-day hours:minutes:seconds. loadBookmark reads this row back.
	 */
	public static void saveBookmark(long bookId, BookmarkInfo info) {
		long retId = -1;
		try
		{
			// retId stays -1 when no row matches, which selects the insert branch below; only a
			// row id above 0 counts as found.
			CursorWrapper cursor = BooksDatabase.getInstance(NetSdkManager.getAppContext()).query("SELECT id FROM BookMarks WHERE last_read = 1 AND book_id = " + bookId, null);
			while (cursor.moveToNext())
			{
				retId = cursor.getLong(0);
				break;
			}
			cursor.close();
			
			ContentValues values = new ContentValues();
			values.put("book_id", bookId);
			values.put("pos", info.pos);
			values.put("offset", info.offset);
			values.put("percent", info.percent);
			values.put("target_encode", info.targetEncode);
			values.put("content_pattern", info.contentPattern);
			values.put("remove_err_break", info.removeErrBreak ? 1 : 0);
			values.put("content", info.content);
			values.put("chapter_name", info.chapterName);
			values.put("last_read", 1);
			values.put("filesize", info.fileSize);
			values.put("forceencode", info.forceEncode);
			if (retId > 0)
			{
				Time now = new Time();
				now.setToNow();
				values.put("time", now.format("%Y-%m-%d %H:%M:%S"));
				BooksDatabase.getInstance(NetSdkManager.getAppContext()).update("BookMarks", values, "id = ?",
						new String[]{retId + ""});
			}
			else
			{
				BooksDatabase.getInstance(NetSdkManager.getAppContext()).insert("BookMarks", values);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets the comment text and stamps update_time with the current local time, in the same
	 * year-month-day hours:minutes:seconds form used for bookmarks and books.
	 */
	public static void updateRemarkComment(long remarkId, String comment) {
		try
		{
			ContentValues values = new ContentValues();
			values.put("comment", comment);
			Time now = new Time();
			now.setToNow();
			values.put("update_time", now.format("%Y-%m-%d %H:%M:%S"));
			BooksDatabase.getInstance(NetSdkManager.getAppContext()).update("BookRemarks", values, "id=?", new String[]{String.valueOf(remarkId)});
		}
		catch(Exception e)
		{	
			e.printStackTrace();
		}
	}

	/**
	 * Content is first written to fileName + ".bak" in the app's private files directory, then
	 * renamed over the target, so the target is replaced in a single rename rather than rewritten
	 * in place. The target is created first if it does not exist. A failed write leaves the target
	 * as it was and returns false.
	 */
	public static boolean writeFileAtomic(Context context, String fileName, String content) {
		boolean ret = false;
		FileOutputStream fout = null;
		// The temporary name sits beside the target in the same private directory, so the rename
		// below stays within one directory.
		String tmpName = fileName + ".bak";
		try {
			// MODE_PRIVATE truncates any .bak left over from an earlier failed write before the
			// new bytes go in.
			fout = context.openFileOutput(tmpName, Context.MODE_PRIVATE);
			// getBytes uses the platform default charset, the same one readFile decodes with.
			fout.write(content.getBytes());
			fout.flush();
			ret = true;
		}
		catch(Exception e)
		{	
			e.printStackTrace();
		}
		finally
		{
			try {
				// The rename is attempted only when the stream was opened. If openFileOutput
				// itself failed, nothing on disk changes and ret stays false.
				if (fout != null)
				{
					fout.close();
					fout = null;
					File tmpFile = context.getFileStreamPath(tmpName);
					File targetFile = context.getFileStreamPath(fileName);
					if (ret && !targetFile.exists())
					{
						targetFile.createNewFile();
					}
					// When the write failed or renameTo returns false, ret becomes false and the
					// target keeps its old content; the .bak file remains in that case.
					if (ret && tmpFile.renameTo(targetFile))
					{
						tmpFile.delete();
					}
					else
					{
						ret = false;
					}
				}
			} catch (IOException e) {
				ret = false;
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Adds a bookmark row with position, percent and excerpt. last_read is not set here, whereas
	 * saveBookmark sets it to 1 on the row it keeps for the reading position. Errors are only
	 * printed.
	 */
	public static void insertBookmark(BookmarkInfo bookmark) {
		try
		{
			ContentValues values = new ContentValues();
			values.put("book_id", bookmark.bookId);
			values.put("percent", bookmark.percent);
			values.put("pos", bookmark.pos);
			values.put("offset", bookmark.offset);
			values.put("content", bookmark.content);
			values.put("chapter_name", bookmark.chapterName);
			BooksDatabase.getInstance(NetSdkManager.getAppContext()).insert("BookMarks", values);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Removes a book's file and the side files the app keeps for it. deleteLocal governs only the
	 * book itself; the chapter, block, content and cache files are removed whatever its value. An
	 * empty or null path does nothing.
	 */
	public static void deleteBookFiles(String bookPath, int onlineType, boolean deleteLocal) {
		if (TextUtils.isEmpty(bookPath))
		{
			return;
		}
		if (deleteLocal)
		{
			// A path ending in ibe removes the whole folder FileNameParser.GetPath gives for it;
			// any other path removes just that file, and a failed delete is ignored.
			if (bookPath.endsWith("ibe"))
			{
				String folder = FileNameParser.GetPath(bookPath);
				BookFileHelper.deleteDirectory(folder);
			}
			else
			{
				new File(bookPath).delete();
			}
		}
		int ibookFileType = BookFileHelper.getFileType(bookPath);
		// The side files depend on BookFileHelper.getFileType. Type 2 has block and content files
		// keyed by the bare file name. Type 3 has a cache file, plus its folder and chapter list
		// for onlineType 3. Type 4 has a chapter list keyed by the parent folder's simple name.
		if (ibookFileType == 2)
		{
			String pureFname = new FileNameParser(bookPath).Name();
			deleteBlocksFile(pureFname);
			deleteContentFiles(pureFname);
		}
		else if (ibookFileType == 3)
		{
			deleteCacheFile(bookPath);
			if (onlineType == 3)
			{
				String folder = FileNameParser.GetPath(bookPath);
				BookFileHelper.deleteDirectory(folder);
				deleteTxtChapterFiles(FileNameParser.GetParentPathSimpleName(bookPath), onlineType);
			}
		}
		else if (ibookFileType == 4)
		{
			deleteTxtChapterFiles(FileNameParser.GetParentPathSimpleName(bookPath), onlineType);
		}
	}

	/**
	 * Writes a chapter list to the file loadTxtChapters reads, with the same naming rule per
	 * provider. Providers 1 and 3 store parentname, provider 2 omits it, and any other provider
	 * writes an empty contents array. bookid is stored only when non-null, count only when above
	 * 0, and type only when 0 or more, so loadTxtChapters sees -1 for a missing type.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void saveTxtChapters(String bookPath, List chapters, int totalChapters, Object bookId, int chapterCount, int provider) {
		String suffix = "_ibe_c1o2n3tent";
		String fileName = bookPath + suffix;
		if (provider == 2)
		{
			fileName += "_cnet.json";
		}
		else if (provider == 3)
		{
			fileName += "_open.json";
		}
		else
		{
			fileName += ".json";
		}
		
		try {
			JsonObjectWrapper root = new JsonObjectWrapper();
			// root is new and empty, so contents starts empty; the null check creates the array
			// when getArray finds nothing.
			FieldReader contents = root.getArray("contents");
			if (contents == null)
			{
				contents = new FieldReader();
			}
			if (provider == 1 || provider == 3)
			{
				for (int i = 0, size = chapters.size();i < size;i++)
				{
					ChapterInfo info = (ChapterInfo) chapters.get(i);
					JsonObjectWrapper jObj = new JsonObjectWrapper();
					jObj.put("name", info.name);
					jObj.put("parentname", info.parentName);
					jObj.put("url", info.url);
					jObj.put("price", info.price);
					jObj.put("charpternum", info.index);
					jObj.put("charpterid", info.chapterId);
					contents.insert(jObj);
				}
			}
			else if (provider == 2)
			{
				for (int i = 0, size = chapters.size();i < size;i++)
				{
					ChapterInfo info = (ChapterInfo) chapters.get(i);
					JsonObjectWrapper jObj = new JsonObjectWrapper();
					jObj.put("name", info.name);
					jObj.put("url", info.url);
					jObj.put("price", info.price);
					jObj.put("charpternum", info.index);
					jObj.put("charpterid", info.chapterId);
					contents.insert(jObj);
				}
			}
			if (bookId != null)
			{
				root.put("bookid", bookId);
			}
			if (totalChapters > 0)
			{
				root.put("count", totalChapters);
			}
			if (chapterCount >= 0)
			{
				root.put("type", chapterCount);
			}
			root.put("contents", contents);
			LocalStore.writeFileAtomic(NetSdkManager.getAppContext(), fileName, root.toString());
		} catch (JsonException e) {
			e.printStackTrace();
			Log.d("<iBook_debug>", "SaveTxtContents exception:" + e.getMessage());
		}
	}

	/**
	 * Serialises every theme in the list, with version 1, to themestyle.json, the file loadThemes
	 * reads first. A null or empty list writes nothing, so the file keeps its last contents. The
	 * keys match those loadThemes parses, including rightpadding, which no code in this class
	 * copies into Prefs.
	 */
	public static void saveThemes(List themeList)
	{
		if (themeList != null && themeList.size() > 0)
		{
			try
			{
				JsonObjectWrapper root = new JsonObjectWrapper();
				// loadThemes does not check this version number; it reads only the themes array.
				root.put("version", 1);
				FieldReader themes = new FieldReader();
				FileSession theme;
				for (Object item : themeList)
				{
					theme = (FileSession)item;
					JsonObjectWrapper themeObj = new JsonObjectWrapper();
					themeObj.put("name", theme.name);
					themeObj.put("type", theme.type);
					themeObj.put("readbg", theme.readbg);
					themeObj.put("textcolor", theme.textcolor);
					themeObj.put("titletextcolor", theme.titleTextcolor);
					themeObj.put("useimgbg", theme.useImgBg);
					themeObj.put("imgbgpath", theme.imgBgPath);
					themeObj.put("bgcolor", theme.bgcolor);
					
					themeObj.put("nightreadbg", theme.nightreadbg);
					themeObj.put("nighttextcolor", theme.nighttextcolor);
					themeObj.put("nighttitletextcolor", theme.nighttitletextcolor);
					themeObj.put("nightuseimgbg", theme.nightuseimgbg);
					themeObj.put("nightimgbgpath", theme.nightimgbgpath);
					themeObj.put("nightbgcolor", theme.nightbgcolor);
					
					themeObj.put("readfont", theme.readfont);
					themeObj.put("fontpath", theme.fontpath);
					themeObj.put("textsize", theme.textsize);
					themeObj.put("readinfotextsize", theme.readinfotextsize);
					themeObj.put("wordspace", theme.wordspace);
					themeObj.put("linespace", theme.linespace);
					
					themeObj.put("paraspacerate", theme.paraspacerate);
					themeObj.put("toppadding", theme.toppadding);
					themeObj.put("bottompadding", theme.bottompadding);
					themeObj.put("leftpadding", theme.leftpadding);
					themeObj.put("rightpadding", theme.rightpadding);
					themeObj.put("underline", theme.underline);
					themeObj.put("fontscalex", theme.fontscalex);
					
					themeObj.put("fontshadow", theme.fontshadow);
					themeObj.put("fontshadowcolor", theme.fontshadowcolor);
					themeObj.put("fontshadowx", theme.fontshadowx);
					themeObj.put("fontshadowy", theme.fontshadowy);
					themeObj.put("fontshadowr", theme.fontshadowr);
					themeObj.put("nightfontshadow", theme.nightfontshadow);
					themeObj.put("nightfontshadowcolor", theme.nightfontshadowcolor);
					themeObj.put("nightfontshadowx", theme.nightfontshadowx);
					themeObj.put("nightfontshadowy", theme.nightfontshadowy);
					themeObj.put("nightfontshadowr", theme.nightfontshadowr);
					themeObj.put("fontbold", theme.fontbold);
					themeObj.put("fontsmooth", theme.fontsmooth);
					themes.insert(themeObj);
				}
				root.put("themes", themes);
				LocalStore.writeFileAtomic(NetSdkManager.getAppContext(), "themestyle.json", root.toString());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores a colour or image theme in readtheme.json, starting from defaultReadThemeJson when
	 * the file is absent. Three fixed names address system slots counted from the end of the
	 * array; any other name adds a theme with sys false at index 0. nightTheme is optional and
	 * only its first value is read. Returns the write result, or false on a JSON error.
	 */
	public static boolean saveCustomTheme(int textColor, int titleTextColor, boolean useBgColor, int bgColor,
			String bgImage, String themeName, boolean... nightTheme)
	{
		boolean ret = false;
		String content = readFile(NetSdkManager.getAppContext(), "readtheme.json");
		try
		{
			if (content == null)
			{
				content = defaultReadThemeJson();
			}
			// themes is the whole readtheme.json array; the slot indexes below need at least six
			// entries, as in the eight-entry layout defaultReadThemeJson creates.
			FieldReader themes = new FieldReader(content);
			// With the eight default entries, the first fixed name edits index 2 by day (size
			// minus 6) and index 6 by night (size minus 2).
			if (themeName.equalsIgnoreCase("自定义1"))
			{
				JsonObjectWrapper theme = null;
				if (nightTheme.length > 0 && nightTheme[0])
				{
					theme = themes.getObject(themes.size() - 2);
				}
				else
				{
					theme = themes.getObject(themes.size() - 6);
				}
				// Overwriting a slot marks it sys true, so the migration in loadReadThemeList
				// counts it among the system entries it replaces.
				theme.put("sys", true);
				theme.put("textcolor", textColor);
				theme.put("titletextcolor", titleTextColor);
				theme.put("usebgcolor", useBgColor);
				theme.put("bgcolor", bgColor);
				theme.put("bgimage", bgImage);
			}
			else if (themeName.equalsIgnoreCase("自定义2"))
			{
				JsonObjectWrapper theme = null;
				if (nightTheme.length > 0 && nightTheme[0])
				{
					theme = themes.getObject(themes.size() - 1);
				}
				else
				{
					theme = themes.getObject(themes.size() - 5);
				}
				theme.put("sys", true);
				theme.put("textcolor", textColor);
				theme.put("titletextcolor", titleTextColor);
				theme.put("usebgcolor", useBgColor);
				theme.put("bgcolor", bgColor);
				theme.put("bgimage", bgImage);
			}
			else if (themeName.equalsIgnoreCase("自定义3"))
			{
				JsonObjectWrapper theme = themes.getObject(themes.size() - 4);
				theme.put("sys", true);
				theme.put("textcolor", textColor);
				theme.put("titletextcolor", titleTextColor);
				theme.put("usebgcolor", useBgColor);
				theme.put("bgcolor", bgColor);
				theme.put("bgimage", bgImage);
			}
			else
			{
				JsonObjectWrapper theme = new JsonObjectWrapper();
				theme.put("sys", false);
				theme.put("textcolor", textColor);
				theme.put("titletextcolor", titleTextColor);
				theme.put("usebgcolor", useBgColor);
				if (themeName != null)
				{
					theme.put("name", themeName);
				}
				// A non-system theme holds either bgcolor or bgimage, chosen by useBgColor;
				// loadReadThemeList reads the key that matches usebgcolor.
				if (useBgColor)
				{
					theme.put("bgcolor", bgColor);
				}
				else
				{
					theme.put("bgimage", bgImage);
				}
				// Inserting at index 0 shifts every existing entry by one, which is why the system
				// slots above are counted from the end.
				themes.insertAt(0, theme);
			}
			ret = writeFileAtomic(NetSdkManager.getAppContext(), "readtheme.json", themes.toString());
		}
		catch (JsonException e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Removes a book by bid and onlineType. Bookmarks of the first matching row, then all matching
	 * Books rows, are deleted in one transaction, so both deletes take effect or neither does.
	 * BookRemarks rows are not removed here; deleteRemarksByBook does that by row id. Returns
	 * false only when the transaction fails.
	 */
	public static boolean deleteBook(long bookId, int onlineType, String filePath, boolean deleteLocalFile) {
		boolean ret = true;
		// The transaction is opened on the SQLiteDatabase that BooksDatabase exposes, so both
		// execSQL calls run inside it.
		SQLiteDatabase database = BooksDatabase.getInstance(NetSdkManager.getAppContext()).getDatabase();
		database.beginTransaction();
		try
		{
			database.execSQL("DELETE FROM BookMarks WHERE book_id = " +
					"(SELECT id FROM Books WHERE bid = '" + bookId + "' AND onlinetype = " + onlineType + ")");
			database.execSQL("DELETE FROM Books WHERE bid = '" + bookId + "' AND onlinetype = " + onlineType);
			database.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ret = false;
		}
		finally
		{
			// endTransaction commits only if setTransactionSuccessful ran; after an exception it
			// rolls both deletes back.
			database.endTransaction();
		}
		
		// Files are removed only after the rows are gone, and a file error does not change the
		// returned value.
		if (ret)
		{
			try
			{
				deleteBookFiles(filePath, onlineType, deleteLocalFile);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static boolean hasPref(String key) {
		return prefs.contains(key);
	}

	public static boolean getBooleanPref(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	/**
	 * Deletes the remarks whose ids are in the set with one statement. Elements must be Long; for
	 * three ids the clause is id IN(?,?,?) with one argument each. Any failure, including a wrong
	 * element type, is printed and returns false.
	 */
	public static boolean deleteRemarks(HashSet remarkIds) {
		boolean ret = false;
		try
		{
			// An empty set produces id IN() with no arguments.
			StringBuilder whereClause = new StringBuilder("id IN(");
			String[] whereArgs = new String[remarkIds.size()];
			int i = 0;
			for (Object remarkId : remarkIds)
			{
				if (i != 0)
				{
					whereClause.append(',');
				}
				whereClause.append('?');
				whereArgs[i++] = String.valueOf((Long)remarkId);
			}
			whereClause.append(")");
			BooksDatabase.getInstance(NetSdkManager.getAppContext()).delete("BookRemarks", whereClause.toString(), whereArgs);
			ret = true;
		}
		catch(Exception e)
		{	
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Fills books with one map per Books row on the given shelf, ordered by top first and then by
	 * the most recent last_read. With no shelf argument the id -1 is used. The list is cleared
	 * first, so it is empty afterwards when nothing matches, and the return value tells whether
	 * any book was added. Unlike most methods here, query errors are not caught.
	 */
	@SuppressWarnings("unchecked")
	public static boolean loadBookshelf(List books, int... params) {
		books.clear();
		int[] shelf_id = new int[1];
		shelf_id[0] = -1;
		int bookshelfId = -1;
		if (params.length > 0)
		{
			bookshelfId = params[0]; 
		}
		CursorWrapper cursor = null;
		// Only shelf membership filters here; books moved to the history shelf appear only when
		// Integer.MIN_VALUE is passed.
		cursor = BooksDatabase.getInstance(NetSdkManager.getAppContext()).query("SELECT * FROM Books WHERE bookshelf_id = " + bookshelfId +
				" ORDER BY top DESC, last_read DESC", null);
		while (cursor.moveToNext())
		{
			Map info = buildBookMap(cursor, shelf_id);
			books.add(info);
		}
		cursor.close();
		return books.size() > 0;
	}

	/**
	 * Creates or updates the Books row for the book being read and returns a three-slot array.
	 * Slot 0 is the row's shelf id (initially -10, and -1 after an exception); slot 1 is
	 * Integer.MIN_VALUE when the book was just moved to the history shelf, otherwise -1; slot 2 is
	 * the row id. A bookId of zero or below, or one with no row, goes to resolveBookRecord.
	 * bookFileInfo.fileType and readPercentage may be rewritten.
	 */
	public static long[] saveBookRecord(long bookId, BookFileInfo bookFileInfo, BookMeta.MBookSimpleInfo bookInfo) {
		long[] longOut;
		if (bookId <= 0)
		{
			longOut = resolveBookRecord(bookFileInfo, bookInfo);
		}
		else
		{
			longOut = new long[3];
			longOut[0] = -10;
			longOut[1] = -1;
			longOut[2] = -1;
			try
			{
				// Slot 2 is set to bookId before the lookup, so it holds bookId even if the update
				// below throws.
				longOut[2] = bookId;
				boolean found = false;
				int oldFileType = 0;
				String cover = null;
				CursorWrapper cursor = BooksDatabase.getInstance(NetSdkManager.getAppContext()).query("SELECT id, bookshelf_id, file_type, cover_path FROM Books WHERE id = " +
						bookId, null);
				if (cursor.moveToNext())
				{
					found = true;
					// Slot 0 takes the stored shelf id; the history test below compares it with
					// Integer.MIN_VALUE so a book already there is not moved again.
					longOut[0] = cursor.getInt(1);
					oldFileType = cursor.getInt(2);
					cover = cursor.optString(3, "");
				}
				cursor.close();
		            
				if (!found)
				{
					longOut = resolveBookRecord(bookFileInfo, bookInfo);
				}
				else
				{
					ContentValues values = new ContentValues();
					// Auto-remove is on unless the autoremove preference is false. A type-4 file
					// takes the stored file type first, so the type-5 test below sees the real
					// type.
					if (getBooleanPref("autoremove", true))
					{
						if (bookFileInfo.fileType == 4)
						{
							bookFileInfo.fileType = oldFileType;
						}
						int shelfId = (int)longOut[0];
						// A finished book read past 99.999 percent, not yet on the history shelf
						// and not type 5, has its progress reset to 0 and moves to shelf
						// Integer.MIN_VALUE once createBookShelf reports 0; 99.9995 qualifies,
						// 99.99 does not.
						if (bookFileInfo.finished && bookFileInfo.readPercentage > 99.999 && shelfId != Integer.MIN_VALUE && bookFileInfo.fileType != 5)
						{
							bookFileInfo.readPercentage = 0.0;
							// The shelf name passed is a fixed literal; createBookShelf uses it
							// only when it creates the shelf.
							int result = createBookShelf("历史阅读");
							if (result == 0)
							{
								values.put("bookshelf_id", Integer.MIN_VALUE);
								longOut[1] = Integer.MIN_VALUE;
							}
						}
					}
		            
					values.put("file_path", bookFileInfo.path);
					values.put("book_name", bookInfo.name);
					// A file type still 4 at this point is not written, so the stored type is
					// kept.
					if (bookFileInfo.fileType != 4)
					{
						values.put("file_type", bookFileInfo.fileType);
					}
					Time now = new Time();
					now.setToNow();
					values.put("last_read", now.format("%Y-%m-%d %H:%M:%S"));
					values.put("read_percentage", bookFileInfo.readPercentage);
					values.put("chapter_count", bookInfo.chapterCount);
					values.put("current_chapter", bookFileInfo.currentChapter);
					values.put("mapsize", bookFileInfo.mapSize);
					if (bookFileInfo.updateInfo)
					{
						values.put("author", bookInfo.author);
						values.put("category", bookInfo.category);
						values.put("status", bookInfo.status);
						values.put("wordcount", bookInfo.wordCount);
						// intro is stored as an empty string rather than null on this path.
						values.put("intro", bookInfo.intro != null ? bookInfo.intro : "");
						values.put("cover_path", bookInfo.smallCover);
						values.put("cover_type", 1);
						cover = bookInfo.smallCover;
					}
		            
					// cover is the stored cover_path, or the new smallCover when updateInfo is
					// set. Only when that is empty is a cover chosen, preferring smallCover and
					// otherwise the path GeneralUtil.getCoverPath derives from the file path.
					if (cover == null || cover.length() <= 0)
					{
						if (bookInfo.smallCover!=null && bookInfo.smallCover.length() > 0)
						{
							values.put("cover_path", bookInfo.smallCover);
						}
						else
						{
							values.put("cover_path", GeneralUtil.getCoverPath(bookFileInfo.path));
						}
					}
					BooksDatabase.getInstance(NetSdkManager.getAppContext()).update("Books", values, "id = ?",
							new String[]{String.valueOf(bookId)});
				}
			}
			catch (Exception e)
			{
				longOut[0] = -1;
				e.printStackTrace();
			}
		}
		return longOut;
	}
	
	/**
	 * Finds or creates the Books row for a file. Returns the same three-slot array as
	 * saveBookRecord. When bookInfo.name is empty it is filled in from the file name, which
	 * changes the caller's object.
	 */
	private static long[] resolveBookRecord(BookFileInfo bookFileInfo, BookMeta.MBookSimpleInfo bookInfo)
	{
		long[] longOut = new long[3];
		longOut[0] = -10;
		longOut[1] = -1;
		longOut[2] = -1;
		int bookshelf_id = bookFileInfo.shelfId;
		int totalChapters = bookInfo.chapterCount;
		int onlineType =  bookFileInfo.onlineType;
		try
		{
			String fileName = "";
			// Types 4 and 5 are matched by folder and need no file name. For other types fileName
			// keeps the extension for the match below, so a.txt is used for a book at
			// /sdcard/books/a.txt.
			if (bookFileInfo.fileType != 4 && bookFileInfo.fileType != 5)
			{
				if (bookInfo.name != null && bookInfo.name.length() > 0)
				{
					FileNameParser nameParser = new FileNameParser(bookFileInfo.path);
					fileName = nameParser.NameAndExt();
				}
				else
				{
					FileNameParser nameParser = new FileNameParser(bookFileInfo.path);
					bookInfo.name = nameParser.Name();
					fileName =  nameParser.NameAndExt();
				}
			}
			boolean found = false;
			long id = -1;
			int oldFileType = 0;
			String cover = null;
			CursorWrapper cursor = null;
			// Types 4 and 5 match any row whose file_path starts with the book's directory. Other
			// types match any row whose file_path is the file's name and extension or ends with '/'
			// and them, so the same file in another folder is treated as the same book.
			if (bookFileInfo.fileType == 4 || bookFileInfo.fileType == 5)
			{
				cursor = BooksDatabase.getInstance(NetSdkManager.getAppContext()).query("SELECT id, bookshelf_id, file_type, cover_path FROM Books WHERE file_path LIKE ?",
		                    new String[]{FileNameParser.GetPath(bookFileInfo.path) + "%"});
			}
			else
			{
				cursor = BooksDatabase.getInstance(NetSdkManager.getAppContext()).query("SELECT id, bookshelf_id, file_type, cover_path FROM Books WHERE substr('/' || file_path, -length(?)) = ?",
		                    new String[]{"/" + fileName, "/" + fileName});
			}
			// Only the first matching row is used when several share the name or folder.
			if (cursor.moveToNext())
			{
				found = true;
				id = cursor.getLong(0);
				longOut[2] = id;
				longOut[0] = cursor.getInt(1);
				oldFileType = cursor.getInt(2);
				cover = cursor.optString(3, "");
				// Without updateExisting, a found book is returned untouched, with its shelf id in
				// slot 0 and its row id in slot 2.
				if (!bookFileInfo.updateExisting)
				{
					cursor.close();
					return longOut;
				}
			}
			cursor.close();
			
			//not found, insert book record
			if (!found)
			{
				int bookshelfId = bookshelf_id;
				// A caller shelf of -1 or Integer.MIN_VALUE is replaced by shelf 0 when that shelf
				// exists, and by Integer.MAX_VALUE otherwise, the value for which buildBookMap
				// honours the top flag.
				if (bookshelfId == -1 || bookshelfId == Integer.MIN_VALUE)
				{
					boolean defaultShelfExist = false;
					// Shelf 0 is checked directly in BookShelves; after this step the id -1 never
					// reaches the insert.
					CursorWrapper tmpCursor = BooksDatabase.getInstance(NetSdkManager.getAppContext()).query("SELECT id FROM BookShelves WHERE id = " + 0, null);
					if (tmpCursor.moveToNext())
					{
						defaultShelfExist = true;
					}
					tmpCursor.close();
					if (defaultShelfExist)
					{
						bookshelfId = 0;
					}
					else
					{
						bookshelfId = Integer.MAX_VALUE;
					}
				}
				ContentValues values = new ContentValues();
				// A new book that is finished and read past 99.999 percent goes straight to the
				// history shelf with its progress reset, unless the autoremove preference is
				// false.
				if (bookFileInfo.readPercentage > 99.999 && getBooleanPref("autoremove", true))
				{
					if (bookFileInfo.finished)
					{
						bookFileInfo.readPercentage = 0.0;
						int result = createBookShelf("历史阅读");
						if (result == 0)
						{
							values.put("bookshelf_id", Integer.MIN_VALUE);
							longOut[1] = Integer.MIN_VALUE;
						}
					}
				}
				// Slot 1 still at -1 means no history move. A real caller shelf is stored as
				// given, and slot 0 keeps -10; otherwise the default chosen above is both stored
				// and reported in slot 0.
				if (longOut[1] == -1)
				{
					if (bookshelf_id != Integer.MIN_VALUE && bookshelf_id != -1)
					{
						bookshelfId = bookshelf_id;
					}
					else
					{
						longOut[0] = bookshelfId;
					}
					values.put("bookshelf_id", bookshelfId);
				}
				values.put("file_type", bookFileInfo.fileType);
				values.put("file_path", bookFileInfo.path);
				values.put("book_name", bookInfo.name);
				values.put("mapsize", bookFileInfo.mapSize);
				Time now = new Time();
				now.setToNow();
				// first_read is stamped only on insert; this insert does not set last_read, which
				// the update paths write.
				values.put("first_read", now.format("%Y-%m-%d %H:%M:%S"));
				values.put("read_percentage", bookFileInfo.readPercentage);
				values.put("chapter_count", totalChapters);
				values.put("current_chapter", bookFileInfo.currentChapter);
				values.put("onlinetype", onlineType);
				// The cover colour style is chosen once here and stored, so later maps of this row
				// show the same style.
				values.put("colorful_cover", randomCoverStyle());
				// bid is stored as text, which is why deleteBook, existsBook and getBookInfoByBid
				// compare it with a quoted value.
				values.put("bid", String.valueOf(bookInfo.bookId));
				values.put("uniform_id", bookInfo.id);
				values.put("author", bookInfo.author);
				values.put("category", bookInfo.category);
				values.put("status", bookInfo.status);
				values.put("wordcount", bookInfo.wordCount);
				values.put("intro", bookInfo.intro);
				if (bookInfo.smallCover != null && bookInfo.smallCover.length() > 0)
				{
					values.put("cover_path", bookInfo.smallCover);
				}
				else
				{
					values.put("cover_path", GeneralUtil.getCoverPath(bookFileInfo.path));
				}
				// encrypt_key is filled only for the MYdxBookDetailInfo subtype and is null for
				// any other.
				values.put("encrypt_key", bookInfo instanceof BookMeta.MYdxBookDetailInfo ? ((BookMeta.MYdxBookDetailInfo) bookInfo).encryptKey : null);
				
				// id becomes the row id returned by insert and is copied to slot 2 after this
				// branch.
				id = BooksDatabase.getInstance(NetSdkManager.getAppContext()).insert("Books", values);
			}
			//found and update existing
			else
			{
				// The update branch applies the same auto-remove, file-type and cover rules as the
				// update in saveBookRecord, keyed by the row id found above.
				ContentValues values = new ContentValues();
				boolean autoRemove = LocalStore.getBooleanPref("autoremove", true);
				boolean bookFinished = bookFileInfo.finished;
				boolean bookRead100p = bookFileInfo.readPercentage > 99.999;
				if (autoRemove)
				{
					if (bookFileInfo.fileType == 4)
					{
		                bookFileInfo.fileType = oldFileType;
		            }
		            int shelfId = (int)longOut[0];
		            if (bookFinished && bookRead100p && shelfId != Integer.MIN_VALUE && bookFileInfo.fileType != 5)
		            {
		                //finish book auto remove to historyread shelf
		                bookFileInfo.readPercentage = 0.0;
		                int result = createBookShelf("历史阅读");
		                if (result == 0)
		                {
		                    values.put("bookshelf_id", Integer.MIN_VALUE);
		                    longOut[1] = Integer.MIN_VALUE;
		                }
		            }
		        }
		        values.put("file_path", bookFileInfo.path);
		        values.put("book_name", bookInfo.name);
		        if (bookFileInfo.fileType != 4)
		        {
		            values.put("file_type", bookFileInfo.fileType);
		        }
		        Time now = new Time();
		        now.setToNow();
		        values.put("last_read", now.format("%Y-%m-%d %H:%M:%S"));
		        values.put("read_percentage", bookFileInfo.readPercentage);
		        values.put("chapter_count", totalChapters);
		        values.put("current_chapter", bookFileInfo.currentChapter);
		        if (bookFileInfo.updateInfo)
		        {
		            values.put("author", bookInfo.author);
		            values.put("category", bookInfo.category);
		            values.put("status", bookInfo.status);
		            values.put("wordcount", bookInfo.wordCount);
		            values.put("intro", bookInfo.intro);
		            values.put("cover_path", bookInfo.smallCover);
		            values.put("cover_type", 1);
		            cover = bookInfo.smallCover;
		        }
		        if (cover == null || cover.length() <= 0)
		        {
		            if (bookInfo.smallCover!=null && bookInfo.smallCover.length() > 0)
		            {
		                values.put("cover_path", bookInfo.smallCover);
		            }
		            else
		            {
		                values.put("cover_path", GeneralUtil.getCoverPath(bookFileInfo.path));
		            }
		        }
		        BooksDatabase.getInstance(NetSdkManager.getAppContext()).update("Books", values, "id = ?",
		                new String[]{String.valueOf(id)});
			}
			longOut[2] = id;
		}
		catch (Exception e)
		{
			// An exception reports -1 in slot 0, while slots 1 and 2 keep what was set before the
			// failure.
			longOut[0] = -1;
			e.printStackTrace();
		}
		return longOut;
	}

	/**
	 * Makes sure the history shelf with id Integer.MIN_VALUE (-2147483648) exists, naming it str
	 * when it is created and placing it after the highest idx. Returns 0 when the shelf already
	 * exists or was created, and -1 when either statement throws; callers move a book there only
	 * on 0. With an empty BookShelves table, MAX(idx)+1 is NULL, so idx is stored as NULL.
	 */
	public static int createBookShelf(String str) {
		int ret = 0;
		try
		{
			CursorWrapper cursor = BooksDatabase.getInstance(NetSdkManager.getAppContext()).query("SELECT id FROM BookShelves WHERE id = -2147483648", null);
			if (cursor.moveToNext())
			{
				cursor.close();
			}
			else
			{
				cursor.close();
				BooksDatabase.getInstance(NetSdkManager.getAppContext()).execSQL("INSERT INTO BookShelves(id, name, visible, idx) VALUES(-2147483648, '"
						+ str + "', 1, (SELECT MAX(idx)+1 FROM BookShelves))");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}

	/**
	 * Returns the density-dependent default size for rd_fontheight, rd_lineheight or
	 * rd_readinfofontheight, keyed by enum ordinal, as a boxed Integer; any other key gives null.
	 * Callers cast and unbox the result, so they pass only these three keys. On a medium-density
	 * screen the three sizes are 20, 10 and 15.
	 */
	public static Object getDefaultLayoutSize(int key) {
		Object ret = null;
		switch (DeviceInfo.DefaultDisplayMetrics().densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			if (key == ReaderKey.rd_fontheight.ordinal()) {
				ret = 17;
			} else if (key == ReaderKey.rd_lineheight.ordinal()) {
				ret = 8;
			} else if (key == ReaderKey.rd_readinfofontheight.ordinal()) {
				ret = 13;
			}
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			if (key == ReaderKey.rd_fontheight.ordinal()) {
				ret = 20;
			} else if (key == ReaderKey.rd_lineheight.ordinal()) {
				ret = 10;
			} else if (key == ReaderKey.rd_readinfofontheight.ordinal()) {
				ret = 15;
			}
			break;
		case DisplayMetrics.DENSITY_HIGH:
			if (key == ReaderKey.rd_fontheight.ordinal()) {
				ret = 33;
			} else if (key == ReaderKey.rd_lineheight.ordinal()) {
				ret = 12;
			} else if (key == ReaderKey.rd_readinfofontheight.ordinal()) {
				ret = 23;
			}
			break;
		// Every density not matched above, including the extra-high ones, uses these largest
		// values.
		default:
			if (key == ReaderKey.rd_fontheight.ordinal()) {
				ret = 46;
			} else if (key == ReaderKey.rd_lineheight.ordinal()) {
				ret = 15;
			} else if (key == ReaderKey.rd_readinfofontheight.ordinal()) {
				ret = 33;
			}
			break;
		}
		return ret;
	}
	
	/**
	 * Writes all settings groups to the config file in the layout loadReaderConfig expects, then
	 * saves Prefs.themeList to themestyle.json. Keys are enum names, so renaming an enum constant
	 * changes the file format. rd_lineheight is written here, but loadReaderConfig takes lineSpace
	 * from the theme instead.
	 */
	@SuppressWarnings("rawtypes")
	public static void saveConfig()
	{
		try {
			JsonObjectWrapper root = new JsonObjectWrapper();
			// Each group goes into its own JSON object under its section enum name;
			// loadReaderConfig looks the sections up by the same names.
			JsonObjectWrapper fileman = new JsonObjectWrapper();
			fileman.put(FileManagerKey.fm_lastdir.name(), Defaults.lastDir);
			fileman.put(FileManagerKey.fm_userinitdir.name(), Defaults.userInitDir);
			fileman.put(FileManagerKey.fm_sorttype.name(), Defaults.sortType);
			fileman.put(FileManagerKey.fm_sortascend.name(), Defaults.sortAscend);
			fileman.put(FileManagerKey.fm_toolbarvisible.name(), Defaults.toolbarVisible);
			fileman.put(FileManagerKey.fm_hidefilesvisible.name(), Defaults.hideFilesVisible);
			fileman.put(FileManagerKey.fm_lockstart.name(), Defaults.lockStart);
			fileman.put(FileManagerKey.fm_backaction3.name(), Defaults.backAction);
			fileman.put(FileManagerKey.fm_sysbackuptype.name(), Defaults.sysBackupType);
			fileman.put(FileManagerKey.fm_shakefunctype.name(), Defaults.shakeFuncType);
			fileman.put(FileManagerKey.fm_shakefuncsens.name(), Defaults.shakeFuncSens);
			root.put(FileManagerKey.filemanSec.name(), fileman);
			
			JsonObjectWrapper misc = new JsonObjectWrapper();
			misc.put(SystemKey.syspref_booksorttype.name(), MiscSettings.bookSortType);
			misc.put(SystemKey.syspref_bookshelfviewtype.name(), MiscSettings.bookshelfViewType);
			misc.put(SystemKey.syspref_beginsearchpath.name(), MiscSettings.beginSearchPath);
			misc.put(SystemKey.syspref_appfullscreen2.name(), MiscSettings.appFullScreen);
			misc.put(SystemKey.syspref_toolbarvisible.name(), MiscSettings.toolbarVisible);
			misc.put(SystemKey.syspref_bookascend.name(), MiscSettings.bookAscend);
			misc.put(SystemKey.syspref_wifisyncpath.name(), MiscSettings.wifiSyncPath);
			misc.put(SystemKey.syspref_activityanimstyle.name(), MiscSettings.activityAnimStyle);
			misc.put(SystemKey.syspref_yunsorttype.name(), MiscSettings.cloudSortType);
			misc.put(SystemKey.syspref_yunsortascend.name(), MiscSettings.cloudSortAscend);
			root.put(SystemKey.systemSec.name(), misc);
			
			JsonObjectWrapper reader = new JsonObjectWrapper();
			// rd_version carries Prefs.configVersion; a value other than 2 makes the next load
			// reset instead of parse.
			reader.put(ReaderKey.rd_version.name(), Prefs.configVersion);
			reader.put(ReaderKey.rd_nightmode.name(), Prefs.nightMode);
			reader.put(ReaderKey.rd_fontunderline.name(), Prefs.fontUnderline);
			reader.put(ReaderKey.rd_fontitalic.name(), Prefs.fontItalic);
			reader.put(ReaderKey.rd_fontantialias.name(), Prefs.fontAntiAlias);
			reader.put(ReaderKey.rd_fontshadow.name(), Prefs.fontShadow);
			reader.put(ReaderKey.rd_fontshadowxoffset.name(), Prefs.fontShadowXOffset);
			reader.put(ReaderKey.rd_fontshadowyoffset.name(), Prefs.fontShadowYOffset);
			reader.put(ReaderKey.rd_fontshadowradius.name(), Prefs.fontShadowRadius);
			reader.put(ReaderKey.rd_fontbold.name(), Prefs.fontBold);
			reader.put(ReaderKey.rd_fontheight.name(), Prefs.fontHeight);
			reader.put(ReaderKey.rd_readinfofontheight.name(), Prefs.readInfoFontHeight);
			reader.put(ReaderKey.rd_lineheight.name(), Prefs.lineSpace);
			reader.put(ReaderKey.rd_paraspacerate.name(), Prefs.paraSpaceRate);
			reader.put(ReaderKey.rd_chardistance.name(), Prefs.charDistance);
			reader.put(ReaderKey.rd_pagetopmargin.name(), Prefs.pageTopMargin);
			reader.put(ReaderKey.rd_pagebottommargin.name(), Prefs.pageBottomMargin);
                       
			reader.put(ReaderKey.rd_pageanim.name(), Prefs.pageAnim);
			reader.put(ReaderKey.rd_fontshadowcolor.name(), Prefs.fontShadowColor);
			reader.put(ReaderKey.rd_textcolor.name(), Prefs.textColor);
			reader.put(ReaderKey.rd_bgcolor.name(), Prefs.bgColor);
			reader.put(ReaderKey.rd_nighttextcolor.name(), Prefs.nightTextColor);
			reader.put(ReaderKey.rd_nightbgcolor.name(), Prefs.nightBgColor);
                       
			reader.put(ReaderKey.rd_brightness2.name(), Prefs.brightness);
			reader.put(ReaderKey.rd_autobrightness.name(), Prefs.autoBrightness);
			reader.put(ReaderKey.rd_ttsidlequit.name(), Prefs.ttsIdleQuit);
			reader.put(ReaderKey.rd_ttsidlequitalways.name(), Prefs.ttsIdleQuitAlways);
			reader.put(ReaderKey.rd_ttsidleexitmode.name(), Prefs.ttsIdleExitMode);
			reader.put(ReaderKey.rd_ttsidleexittype.name(), Prefs.ttsIdleExitType);
			reader.put(ReaderKey.rd_ttsidleexittime.name(), Prefs.ttsIdleExitTime);
			reader.put(ReaderKey.rd_ttsautostop.name(), Prefs.ttsAutoStop);
			reader.put(ReaderKey.rd_ttsautoresume.name(), Prefs.ttsAutoResume);
			reader.put(ReaderKey.rd_ttsfloatbtnhide.name(), Prefs.ttsFloatButtonHide);
			reader.put(ReaderKey.rd_defaultremarkcolor.name(), Prefs.defaultRemarkColor);
			reader.put(ReaderKey.rd_ttsfilterenable.name(), Prefs.ttsFilterEnabled);
			reader.put(ReaderKey.rd_ttsfilterchars.name(), Prefs.ttsFilterChars);
			reader.put(ReaderKey.rd_ttsspeakrate.name(), Prefs.ttsSpeakRate);
			reader.put(ReaderKey.rd_xunfeittsspeakrate.name(), Prefs.xunfeiTtsSpeakRate);
			reader.put(ReaderKey.rd_ttsfloatbtnpos.name(), Prefs.ttsFloatButtonPos);
			
			reader.put(ReaderKey.rd_nightbrightness2.name(), Prefs.nightBrightness);
			reader.put(ReaderKey.rd_fontscalex.name(), Prefs.fontScaleX);
			reader.put(ReaderKey.rd_horizontalmargin.name(), Prefs.horizontalMargin);
			reader.put(ReaderKey.rd_fullscreen.name(), Prefs.fullScreen);
			reader.put(ReaderKey.rd_useimgbg.name(), Prefs.useImgBg);
			if (Prefs.useImgBg)
			{
				reader.put(ReaderKey.rd_readbgimg.name(), Prefs.readBgImage);
			}
			reader.put(ReaderKey.rd_nightuseimgbg.name(), Prefs.nightUseImgBg);
			if (Prefs.nightUseImgBg)
			{
				reader.put(ReaderKey.rd_nightreadbgimg.name(), Prefs.nightReadBgImage);
			}
			reader.put(ReaderKey.rd_fontname.name(), Prefs.fontName);
			reader.put(ReaderKey.rd_themestyletype.name(), Prefs.themeStyleType);
			
			reader.put(ReaderPref.srdpref_filterspline.name(), Prefs.filterSpLine);
			reader.put(ReaderPref.srdpref_topreadinfo.name(), Prefs.topReadInfo);
			reader.put(ReaderPref.srdpref_bottomreadinfo.name(), Prefs.bottomReadInfo);
			reader.put(ReaderPref.srdpref_gravity.name(), Prefs.gravityOn);
			reader.put(ReaderPref.srdpref_layoutorientation.name(), Prefs.layoutOrientation);
			reader.put(ReaderPref.srdpref_layoutrotation.name(), Prefs.layoutRotation);
			reader.put(ReaderPref.srdpref_rotationorientation.name(), Prefs.rotationOrientation);
			reader.put(ReaderPref.srdpref_keepscreenon.name(), Prefs.keepScreenOn);
			reader.put(ReaderPref.srdpref_directtoread.name(), Prefs.directToRead);
			reader.put(ReaderPref.srdpref_keyboardlighton.name(), Prefs.keyboardLightOn);
			
			reader.put(ReaderPref.srdpref_readmode2.name(), Prefs.readMode);
			reader.put(ReaderPref.srdpref_gesturetype.name(), Prefs.gestureType);
			reader.put(ReaderPref.srdpref_pageedgeon.name(), Prefs.pageEdgeOn);
			reader.put(ReaderPref.srdpref_movepageaction.name(), Prefs.movePageAction);
			reader.put(ReaderPref.srdpref_volumepageaction.name(), Prefs.volumePageAction);
			reader.put(ReaderPref.srdpref_deftts.name(), Prefs.defaultTts);
			reader.put(ReaderPref.srdpref_xunfeittsvoicename.name(), Prefs.xunfeiTtsVoiceName);
			reader.put(ReaderPref.srdpref_booknamestyle.name(), Prefs.bookNameStyle);
			reader.put(ReaderPref.srdpref_booknamescope.name(), Prefs.bookNameScope);
			reader.put(ReaderPref.srdpref_bookpercentstyle.name(), Prefs.bookPercentStyle);
			reader.put(ReaderPref.srdpref_bookdefaultcoverstyle.name(), Prefs.bookDefaultCoverStyle);
			reader.put(ReaderPref.srdpref_pageanimtime.name(), Prefs.pageAnimTime);
			
			reader.put(ReaderPref.srdpref_reserveline.name(), Prefs.reserveLine);
			reader.put(ReaderPref.srdpref_charpternewbegin.name(), Prefs.chapterNewBegin);
			reader.put(ReaderPref.srdpref_prginded.name(), Prefs.paragraphIndent);
			reader.put(ReaderPref.srdpref_infobarclickable.name(), Prefs.infoBarClickable);
			
			reader.put(ReaderPref.srdpref_lastbookshelfindex.name(), Prefs.lastBookshelfIndex);
			reader.put(ReaderPref.srdpref_resttime.name(), Prefs.restTime);
			reader.put(ReaderPref.srdpref_layoutpanelastindex.name(), Prefs.layoutPanelLastIndex);
			reader.put(ReaderPref.srdpref_autoreaddelay.name() + 0, Prefs.autoReadDelays[0]);
			reader.put(ReaderPref.srdpref_autoreaddelay.name() + 1, Prefs.autoReadDelays[1]);
			reader.put(ReaderPref.srdpref_autoreaddelay.name() + 2, Prefs.autoReadDelays[2]);
			reader.put(ReaderPref.srdpref_autoreadtype.name(), Prefs.autoReadType);
			reader.put(ReaderPref.srdpref_idleexitmode2.name(), Prefs.idleExitMode);
			// readInfoConfig is saved as the string its format() returns and is restored through
			// parse() on load.
			reader.put(ReaderPref.srdpref_readinfoconfig.name(), Prefs.readInfoConfig.format());
			root.put(ReaderKey.readerSec.name(), reader);
			
			// The config and theme writes are independent: a failure of the first does not stop
			// the second, and neither result is returned.
			writeFileAtomic(NetSdkManager.getAppContext(), configFileName, root.toString());
			saveThemes(Prefs.themeList);
		} catch (JsonException e) {
			e.printStackTrace();
		}
	}

	/**
	 * commit writes synchronously and its boolean result is discarded; putStringPref and
	 * putBooleanPref do the same.
	 */
	public static void putIntPref(String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void putStringPref(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void putBooleanPref(String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Deletes one remark by row id. Returns true once the statement ran without an exception,
	 * whether or not a row existed.
	 */
	public static boolean deleteRemark(long remarkId) {
		boolean ret = false;
		try
		{	
			BooksDatabase.getInstance(NetSdkManager.getAppContext()).execSQL("DELETE FROM BookRemarks WHERE id = " + remarkId);
			ret = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * True when at least one Books row has this bid and onlineType; a query error or a null cursor
	 * gives false.
	 */
	public static boolean existsBook(long bid, int onlineType) {
		try {
			CursorWrapper cursor = BooksDatabase.getInstance(NetSdkManager.getAppContext()).query("SELECT * FROM Books WHERE bid = '" + bid + "' AND onlinetype = " + onlineType, null);
			if (cursor != null)
			{
				if(cursor.getCount()>0)
				{
					cursor.close();
					return true;
				}				
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Copies the book's last-read bookmark, the row saveBookmark maintains, into outInfo. The
	 * result is false only for a bookId of zero or below. When no row matches or the query throws,
	 * outInfo keeps its previous values and true is still returned. content and chapterName are
	 * not selected and stay as they were.
	 */
	public static boolean loadBookmark(long bookId, BookmarkInfo outInfo) {
		boolean ret = false;
		if (bookId <= 0)
		{
			return ret;
		}
		try
		{
			CursorWrapper cursor = BooksDatabase.getInstance(NetSdkManager.getAppContext()).query("SELECT id, pos, offset, percent, target_encode, content_pattern, remove_err_break, " +
				"filesize, forceencode FROM BookMarks WHERE last_read = 1 AND book_id = " + bookId, null);
			while(cursor.moveToNext())
			{
				outInfo.id = cursor.getLong(0);
				outInfo.bookId = bookId;
				outInfo.pos = cursor.getInt(1);
				outInfo.offset = cursor.getInt(2);
				outInfo.percent = cursor.getDouble(3);
				outInfo.targetEncode = cursor.getInt(4);
				outInfo.contentPattern = cursor.getInt(5);
				outInfo.removeErrBreak = cursor.getInt(6) == 0 ? false : true;
				outInfo.fileSize = cursor.getLong(7);
				outInfo.forceEncode = cursor.getInt(8);
				break;
			}
			cursor.close();
			cursor = null;
		}
		catch(Exception e)
		{	
			e.printStackTrace();
		}
		ret = true;
		return ret;
	}

	/**
	 * Builds the four built-in themes, types 0 to 3, used when themestyle.json and its asset copy
	 * yield none. They share colours and backgrounds and differ in sizes and spacing relative to
	 * getDefaultLayoutSize. At medium density, type 0 has text 20 and line space 10, type 1 has 18
	 * and 6, type 2 has 20 and 16, and type 3 has 25 and 14.
	 */
	public static List defaultThemes() {
		List themes = new ArrayList();
		FileSession theme = new FileSession();
		theme.name = "默认";
		theme.type = 0;
		theme.readbg = "羊皮纸";
		theme.textcolor = 0xff1a1a1a;
		theme.titleTextcolor = 0xffae613f;
		theme.useImgBg = true;
		theme.imgBgPath = "read_bg1";
		theme.bgcolor = 0xffdee3f7;
		theme.nightreadbg = "默认";
		theme.nighttextcolor = 0xff3e403f;
		theme.nighttitletextcolor = 0xff4d311f;
		theme.nightuseimgbg = false;
		theme.nightimgbgpath = "";
		theme.nightbgcolor = 0xff0b0c10;
		
		theme.readfont = "默认字体";
		theme.fontpath = "";
		// The Integer casts rely on getDefaultLayoutSize returning a value for these three keys,
		// which it does at every density.
		theme.textsize = (Integer)getDefaultLayoutSize(ReaderKey.rd_fontheight.ordinal());
		theme.readinfotextsize = (Integer)getDefaultLayoutSize(ReaderKey.rd_readinfofontheight.ordinal());
		theme.wordspace = 0;
		theme.linespace = (Integer)getDefaultLayoutSize(ReaderKey.rd_lineheight.ordinal());
		theme.paraspacerate = 18;
		theme.toppadding = 26;
		theme.bottompadding = 30;
		theme.leftpadding = 24;
		theme.rightpadding = 24;
		theme.underline = 0;
		theme.fontscalex = 100;
		theme.fontshadow = false;
		theme.fontshadowcolor = 0xffe6e6e6;
		theme.fontshadowx = 3;
		theme.fontshadowy = 1;
		theme.fontshadowr = 1;
		theme.nightfontshadow = false;
		theme.nightfontshadowcolor = 0xff000000;
		theme.nightfontshadowx = 3;
		theme.nightfontshadowy = 1;
		theme.nightfontshadowr = 1;
		theme.fontbold = false;
		theme.fontsmooth = true;
		themes.add(theme);
		
		theme = new FileSession();
		theme.name = "紧凑";
		theme.type = 1;
		theme.readbg = "羊皮纸";
		theme.textcolor = 0xff1a1a1a;
		theme.titleTextcolor = 0xffae613f;
		theme.useImgBg = true;
		theme.imgBgPath = "read_bg1";
		theme.bgcolor = 0xffdee3f7;
		theme.nightreadbg = "默认";
		theme.nighttextcolor = 0xff3e403f;
		theme.nighttitletextcolor = 0xff4d311f;
		theme.nightuseimgbg = false;
		theme.nightimgbgpath = "";
		theme.nightbgcolor = 0xff0b0c10;
		
		theme.readfont = "默认字体";
		theme.fontpath = "";
		theme.textsize = (Integer)getDefaultLayoutSize(ReaderKey.rd_fontheight.ordinal()) - 2;
		theme.readinfotextsize = (Integer)getDefaultLayoutSize(ReaderKey.rd_readinfofontheight.ordinal()) - 2;
		theme.wordspace = -2;
		theme.linespace = (Integer)getDefaultLayoutSize(ReaderKey.rd_lineheight.ordinal()) - 4;
		theme.paraspacerate = 18;
		theme.toppadding = 16;
		theme.bottompadding = 20;
		theme.leftpadding = 12;
		theme.rightpadding = 12;
		theme.underline = 0;
		theme.fontscalex = 100;
		theme.fontshadow = false;
		theme.fontshadowcolor = 0xffe6e6e6;
		theme.fontshadowx = 3;
		theme.fontshadowy = 1;
		theme.fontshadowr = 1;
		theme.nightfontshadow = false;
		theme.nightfontshadowcolor = 0xff000000;
		theme.nightfontshadowx = 3;
		theme.nightfontshadowy = 1;
		theme.nightfontshadowr = 1;
		theme.fontbold = false;
		theme.fontsmooth = true;
		themes.add(theme);
		
		theme = new FileSession();
		theme.name = "简约";
		theme.type = 2;
		theme.readbg = "羊皮纸";
		theme.textcolor = 0xff1a1a1a;
		theme.titleTextcolor = 0xffae613f;
		theme.useImgBg = true;
		theme.imgBgPath = "read_bg1";
		theme.bgcolor = 0xffdee3f7;
		theme.nightreadbg = "默认";
		theme.nighttextcolor = 0xff3e403f;
		theme.nighttitletextcolor = 0xff4d311f;
		theme.nightuseimgbg = false;
		theme.nightimgbgpath = "";
		theme.nightbgcolor = 0xff0b0c10;
		
		theme.readfont = "默认字体";
		theme.fontpath = "";
		theme.textsize = (Integer)getDefaultLayoutSize(ReaderKey.rd_fontheight.ordinal());
		theme.readinfotextsize = (Integer)getDefaultLayoutSize(ReaderKey.rd_readinfofontheight.ordinal());
		theme.wordspace = 5;
		theme.linespace = (Integer)getDefaultLayoutSize(ReaderKey.rd_lineheight.ordinal()) + 6;
		theme.paraspacerate = 18;
		theme.toppadding = 26;
		theme.bottompadding = 30;
		theme.leftpadding = 30;
		theme.rightpadding = 30;
		theme.underline = 0;
		theme.fontscalex = 100;
		theme.fontshadow = false;
		theme.fontshadowcolor = 0xffe6e6e6;
		theme.fontshadowx = 3;
		theme.fontshadowy = 1;
		theme.fontshadowr = 1;
		theme.nightfontshadow = false;
		theme.nightfontshadowcolor = 0xff000000;
		theme.nightfontshadowx = 3;
		theme.nightfontshadowy = 1;
		theme.nightfontshadowr = 1;
		theme.fontbold = false;
		theme.fontsmooth = true;
		themes.add(theme);
		
		theme = new FileSession();
		theme.name = "清爽";
		theme.type = 3;
		theme.readbg = "羊皮纸";
		theme.textcolor = 0xff1a1a1a;
		theme.titleTextcolor = 0xffae613f;
		theme.useImgBg = true;
		theme.imgBgPath = "read_bg1";
		theme.bgcolor = 0xffdee3f7;
		theme.nightreadbg = "默认";
		theme.nighttextcolor = 0xff3e403f;
		theme.nighttitletextcolor = 0xff4d311f;
		theme.nightuseimgbg = false;
		theme.nightimgbgpath = "";
		theme.nightbgcolor = 0xff0b0c10;
		
		theme.readfont = "默认字体";
		theme.fontpath = "";
		theme.textsize = (Integer)getDefaultLayoutSize(ReaderKey.rd_fontheight.ordinal()) + 5;
		theme.readinfotextsize = (Integer)getDefaultLayoutSize(ReaderKey.rd_readinfofontheight.ordinal()) + 5;
		theme.wordspace = 5;
		theme.linespace = (Integer)getDefaultLayoutSize(ReaderKey.rd_lineheight.ordinal()) + 4;
		theme.paraspacerate = 18;
		theme.toppadding = 24;
		theme.bottompadding = 26;
		theme.leftpadding = 26;
		theme.rightpadding = 26;
		theme.underline = 0;
		theme.fontscalex = 100;
		theme.fontshadow = false;
		theme.fontshadowcolor = 0xffe6e6e6;
		theme.fontshadowx = 3;
		theme.fontshadowy = 1;
		theme.fontshadowr = 1;
		theme.nightfontshadow = false;
		theme.nightfontshadowcolor = 0xff000000;
		theme.nightfontshadowx = 3;
		theme.nightfontshadowy = 1;
		theme.nightfontshadowr = 1;
		theme.fontbold = false;
		theme.fontsmooth = true;
		themes.add(theme);
		return themes;
	}

	/**
	 * Same as getBookInfo, but matched by the quoted bid and onlineType; only the first matching
	 * row is mapped, and null comes back when none matches or the query throws.
	 */
	public static Map getBookInfoByBid(long bookId, int onlineType) {
		CursorWrapper cursor = null;
		Map ret = null;
		try
		{
			cursor = BooksDatabase.getInstance(NetSdkManager.getAppContext()).query("SELECT * FROM Books WHERE bid = '" +
					bookId + "' AND onlinetype = " + onlineType, null);
			if (cursor != null)
			{					
				while (cursor.moveToNext())
				{
					ret = buildBookMap(cursor, null);
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
		return ret;
	}

	/**
	 * Removes the cache file named from the book's name and extension, with _cache_ between them
	 * and .json after; deleteFile returns false for a missing file, so absence is not an error.
	 */
	public static void deleteCacheFile(String bookPath) {
		FileNameParser nameParser = new FileNameParser(bookPath);
		String fileName = nameParser.Name() + "_cache_" + nameParser.Ext() + ".json";
		try
		{
			NetSdkManager.getAppContext().deleteFile(fileName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the same file name as loadTxtChapters and saveTxtChapters and deletes it; the callers
	 * in deleteBookFiles pass the parent folder's simple name as bookPath.
	 */
	private static void deleteTxtChapterFiles(String bookPath, int provider) {
		String suffix = "_ibe_c1o2n3tent";
		String fileName = bookPath + suffix;
		if (provider == 2)
		{
			fileName += "_cnet.json";
		}
		else if (provider == 3)
		{
			fileName += "_open.json";
		}
		else
		{
			fileName += ".json";
		}
		NetSdkManager.getAppContext().deleteFile(fileName);
	}

	/**
	 * Removes the entry at index which from readtheme.json and rewrites the file; returns the
	 * write result, or false on a JSON error. which is a position in the file's array, and
	 * loadReadThemeList may skip entries, so positions in its list can differ.
	 */
	public static boolean removeReadTheme(int which) {
		String content = readFile(NetSdkManager.getAppContext(), "readtheme.json");
		boolean ret = false;
		try {
			FieldReader themes = new FieldReader(content);
			themes.remove(which);
			ret = writeFileAtomic(NetSdkManager.getAppContext(), "readtheme.json", themes.toString());
		}
		catch (JsonException e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Deletes every remark of a book by the book's row id; true means the statement ran, not that
	 * rows existed.
	 */
	public static boolean deleteRemarksByBook(long bookId) {
		boolean ret = false;
		try
		{	
			BooksDatabase.getInstance(NetSdkManager.getAppContext()).execSQL("DELETE FROM BookRemarks WHERE book_id = " + bookId);
			ret = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns the layout themes from themestyle.json. On first use, when the file is missing or
	 * blank, the density-specific asset is copied into it so later loads read the copy. A file
	 * that fails to parse, or has no themes array or an empty one, yields defaultThemes(), so the
	 * result is never null.
	 */
	@SuppressWarnings("rawtypes")
	public static List loadThemes() {
		List ret = null;
		JsonObjectWrapper json = null;
		String content = readFile(NetSdkManager.getAppContext(), "themestyle.json");
		FileOutputStream fout = null;
		if (content == null || content.trim().length() <= 0)
		{
			InputStream finTheme = null;
			try
			{
				String assetName;
				// The TV density shares the hdpi asset with the high density. Densities above xhdpi, or
				// any unlisted value, get xxhdpi.
				switch (DeviceInfo.DefaultDisplayMetrics().densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
				case DisplayMetrics.DENSITY_MEDIUM:
					assetName = "themestyle_mdpi.json";
					break;
				case DisplayMetrics.DENSITY_TV:
					assetName = "themestyle_hdpi.json";
					break;
				case DisplayMetrics.DENSITY_HIGH:
					assetName = "themestyle_hdpi.json";
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					assetName = "themestyle_xhdpi.json";
					break;
				default:
					assetName = "themestyle_xxhdpi.json";
					break;
				}
				// The chosen asset is copied into the private themestyle.json before parsing, so
				// the copy is written even if parsing later fails.
				finTheme = NetSdkManager.getAppContext().getAssets().open(assetName);
				fout = NetSdkManager.getAppContext().openFileOutput("themestyle.json", Context.MODE_PRIVATE);
				// The asset is read into one buffer of available() bytes, and the do-while keeps
				// reading until read returns 0 or -1. With 1000 bytes, a first read of 600 sets
				// readed to 600 on the next pass, which asks for the remaining 400, and the pass
				// after that asks for 0.
				int length = finTheme.available();
				if (length > 0)
				{
					byte[] buffer = new byte[length];
					int readed = 0;
					int count = 0;
					do
					{
						readed += count;
						count = finTheme.read(buffer, readed, length - readed);
					} while(count > 0);
					fout.write(buffer);
					fout.flush();
					content = new String(buffer);
				}
			}
			catch(Exception e)
			{
			}
			finally
			{
				try {
					if (finTheme != null)
					{
						finTheme.close();
						finTheme = null;
					}
					if (fout != null)
					{
						fout.close();
						fout = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// A missing or unreadable asset leaves content null after the empty catch above, which
		// leads to defaultThemes below.
		try
		{
			if (content != null && content.trim().length() > 0)
			{
				json = new JsonObjectWrapper(content);
				FieldReader themes = json.getArray("themes");
				if (themes != null && themes.size() > 0)
				{
					ret = new ArrayList();
					JsonObjectWrapper theme;
					FileSession themeStyle;
					for (int i = 0;i < themes.size();i++)
					{
						themeStyle = new FileSession();
						theme = themes.getObjectAt(i);
						// Each missing key falls back separately, so a partly filled entry still
						// yields a complete theme.
						themeStyle.name = theme.getString("name", "默认");
						themeStyle.type = theme.getInt("type", 0);
						themeStyle.readbg = theme.getString("readbg", "羊皮纸");
						themeStyle.textcolor = theme.getInt("textcolor", 0xff424142);
						// Title colours fall back to the text colours read just before them, so
						// the text colour must be read first.
						themeStyle.titleTextcolor = theme.getInt("titletextcolor", themeStyle.textcolor);
						themeStyle.useImgBg = theme.getBoolean("useimgbg", false);
						themeStyle.imgBgPath = theme.getString("imgbgpath", "read_bg1");
						themeStyle.bgcolor = theme.getInt("bgcolor", 0xffdee3f7);
						themeStyle.nightreadbg = theme.getString("nightreadbg", "默认");
						themeStyle.nighttextcolor = theme.getInt("nighttextcolor", 0xff3e403f);
						themeStyle.nighttitletextcolor = theme.getInt("nighttitletextcolor", themeStyle.nighttextcolor);
						themeStyle.nightuseimgbg = theme.getBoolean("nightuseimgbg", false);
						themeStyle.nightimgbgpath = theme.getString("nightimgbgpath", "");
						themeStyle.nightbgcolor = theme.getInt("nightbgcolor", 0xff0b0c10);
						
						themeStyle.readfont = theme.getString("readfont", "默认字体");
						themeStyle.fontpath = theme.getString("fontpath", "");
						themeStyle.textsize = theme.getInt("textsize", (Integer)getDefaultLayoutSize(ReaderKey.rd_fontheight.ordinal()));
						themeStyle.readinfotextsize = theme.getInt("readinfotextsize", (Integer)getDefaultLayoutSize(ReaderKey.rd_readinfofontheight.ordinal()));
						themeStyle.wordspace = theme.getInt("wordspace", 5);
						themeStyle.linespace = theme.getInt("linespace", (Integer)getDefaultLayoutSize(ReaderKey.rd_lineheight.ordinal()));
						themeStyle.paraspacerate = theme.getInt("paraspacerate", 18);
						themeStyle.toppadding = theme.getInt("toppadding", 26);
						themeStyle.bottompadding = theme.getInt("bottompadding", 30);
						themeStyle.leftpadding = theme.getInt("leftpadding", 24);
						themeStyle.rightpadding = theme.getInt("rightpadding", 24);
						themeStyle.underline = theme.getInt("underline", 0);
						themeStyle.fontscalex = theme.getInt("fontscalex", 100);
						themeStyle.fontshadow = theme.getBoolean("fontshadow", false);
						themeStyle.fontshadowcolor = theme.getInt("fontshadowcolor", 0xffe6e6e6);
						themeStyle.fontshadowx = theme.getInt("fontshadowx", 3);
						themeStyle.fontshadowy = theme.getInt("fontshadowy", 1);
						themeStyle.fontshadowr = theme.getInt("fontshadowr", 1);
						themeStyle.nightfontshadow = theme.getBoolean("nightfontshadow", false);
						themeStyle.nightfontshadowcolor = theme.getInt("nightfontshadowcolor", 0xff000000);
						themeStyle.nightfontshadowx = theme.getInt("nightfontshadowx", 3);
						themeStyle.nightfontshadowy = theme.getInt("nightfontshadowy", 1);
						themeStyle.nightfontshadowr = theme.getInt("nightfontshadowr", 1);
						themeStyle.fontbold = theme.getBoolean("fontbold", false);
						themeStyle.fontsmooth = theme.getBoolean("fontsmooth", true);
						ret.add(themeStyle);
					}
				}
			}
			if (ret == null)
			{
				ret = defaultThemes();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			ret = defaultThemes();
		}
		return ret;
	}

	/**
	 * Clears the havenew flag that updateBookChapterCount sets, for every row with this bid and
	 * onlineType.
	 */
	public static void markBooksNotNew(long bookId, int onlineType) {
		try
		{
			ContentValues values = new ContentValues();
			values.put("havenew", false);
			BooksDatabase.getInstance(NetSdkManager.getAppContext()).update("Books", values, "bid = ? AND onlinetype = ?",
					new String[]{String.valueOf(bookId), String.valueOf(onlineType)});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The blocks file name is the bare book name plus _blocks.json, in the private files
	 * directory.
	 */
	private static void deleteBlocksFile(String bookPath) {
		String fileName = bookPath + "_blocks.json";
		NetSdkManager.getAppContext().deleteFile(fileName);
	}

	/**
	 * Returns a style from 0 to 4 inclusive.
	 */
	public static int randomCoverStyle() {
		return random.nextInt(5);
	}

	/**
	 * Both content file variants are removed, the plain one and the _v2 one; deleteFile ignores a
	 * missing file.
	 */
	private static void deleteContentFiles(String bookPath) {
		String fileName = bookPath + "_c1o2n3tent.json";
		NetSdkManager.getAppContext().deleteFile(fileName);
		fileName = bookPath + "_c1o2n3tent_v2.json";
		NetSdkManager.getAppContext().deleteFile(fileName);
	}

	/**
	 * Returns the read themes as maps, built from readtheme.json. A file without the version_14
	 * marker, which only the first default entry carries, is migrated first: every entry whose sys
	 * flag is true or missing is dropped, the current defaults are added after the remaining
	 * entries, and the result is written out. Entries whose background image cannot be found are
	 * left out. Returns null on a JSON error.
	 */
	@SuppressWarnings("rawtypes")
	public static List loadReadThemeList() {
		try {
			String content = readFile(NetSdkManager.getAppContext(), "readtheme.json");
			if (content != null && !content.contains("\"version_14\""))
			{
				FieldReader themes = new FieldReader(content);
				if (themes != null && themes.size() > 0)
				{
					JsonObjectWrapper theme = null;
					// Walking backwards keeps the remaining indexes valid while entries are
					// removed.
					for (int i = themes.size() - 1;i >= 0;i--)
					{
						theme = themes.getObjectAt(i);
						if (theme.getBoolean("sys", true))
						{
							themes.remove(i);
						}
					}
					String defaultThemes = defaultReadThemeJson();
					FieldReader sysThemes = new FieldReader(defaultThemes);
					int insertPos = themes.size();
					// Every default entry is put at the same index, the end of the remaining
					// entries, taking the defaults from last to first.
					for (int i = sysThemes.size() - 1;i >= 0;i--)
					{
						themes.putAt(insertPos, sysThemes.getObjectAt(i));
					}
					content = themes.toString();
					writeFileAtomic(NetSdkManager.getAppContext(), "readtheme.json", content);
				}
				else
				{
					// A file with no entries counts as empty, so the default list is used below.
					content = null;
				}
			}
			// defaultReadThemeJson also rewrites readtheme.json, so the next call finds the marker
			// and skips the migration.
			if (lib.common.text.util.StringUtils.isEmpty(content))
			{
				content = defaultReadThemeJson();
			}
			FieldReader themes = new FieldReader(content);
			List themeList = new ArrayList();
			JsonObjectWrapper theme;
			Map themeDetail;
			String bgImage;
			for (int i = 0;i < themes.size();i++)
			{
				theme = themes.getObjectAt(i);
				if (theme != null)
				{
					themeDetail = new HashMap();
					// textcolor and usebgcolor are read without fallbacks, while titletextcolor
					// falls back to the text colour and sys to true.
					int textColor = theme.getInt("textcolor");
					themeDetail.put("textcolor", textColor);
					themeDetail.put("titletextcolor", theme.getInt("titletextcolor", textColor));
					themeDetail.put("sys", theme.getBoolean("sys", true));
					boolean useBgColor = theme.getBoolean("usebgcolor");
					themeDetail.put("usebgcolor", useBgColor);
					if (useBgColor)
					{
						themeDetail.put("bgcolor", theme.getInt("bgcolor"));
					}
					else
					{
						bgImage = theme.getStringOrEmpty("bgimage");
						// An image value containing a slash is a file path: a missing file drops
						// the entry unless its name starts with the prefix shared by the three
						// fixed names saveCustomTheme checks. Without a slash, the value must name
						// a drawable resource of this package, or the entry is dropped.
						if (bgImage.indexOf('/') != -1)
						{
							if (!new File(bgImage).exists())
							{
								if (!theme.getString("name", "").startsWith("自定义"))
								{
									continue;
								}
							}
						}
						else if (NetSdkManager.getResources().getIdentifier(bgImage, "drawable", NetSdkManager.getAppContext().getPackageName()) == 0)
						{
							continue;
						}
						themeDetail.put("bgimage", bgImage);
					}
					themeDetail.put("name", theme.getString("name", ""));
					themeList.add(themeDetail);
				}
			}
			return themeList;
		} catch (JsonException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the eight default read themes as a JSON array and writes them to readtheme.json,
	 * replacing its contents. Order matters: saveCustomTheme addresses its slots by distance from
	 * the end, so indexes 2 to 4 are day slots and 6 and 7 are night slots. Only the first entry
	 * carries the version_14 key that loadReadThemeList looks for. Colours come from Color.argb as
	 * signed ints.
	 */
	private static String defaultReadThemeJson() {
		StringBuilder sb = new StringBuilder();
		sb.append("[{\"version_14\":1,\"textcolor\":" + Color.argb(0xff, 0x1a, 0x1a, 0x1a) +
			",\"titletextcolor\":" + Color.argb(0xff, 0xdc, 0x83, 0x3a) + ",\"usebgcolor\":false,\"bgimage\":\"read_bg1\",\"sys\":true,\"name\":\"羊皮纸\"},");
		sb.append("{\"textcolor\":" + Color.argb(0xff, 0xdc, 0xe6, 0xee) + ",\"titletextcolor\":" + Color.argb(0xff, 0x70, 0xd4, 0xe3) +
			",\"usebgcolor\":true,\"bgcolor\":" + Color.argb(0xff, 0x39, 0x65, 0x8c) + ",\"sys\":true,\"name\":\"星空蓝\"},");
		sb.append("{\"textcolor\":" + Color.argb(0xff, 0x99, 0xcc, 0xcc) + ",\"usebgcolor\":true,\"bgcolor\":" + Color.argb(0xff, 0x1b, 0x43, 0x3c) +
			",\"sys\":true,\"name\":\"自定义1\"},");
		sb.append("{\"textcolor\":" + Color.argb(0xff, 0xe2, 0xff, 0xff) + ",\"usebgcolor\":true,\"bgcolor\":" + Color.argb(0xff, 0x25, 0x2b, 0x30) +
				",\"sys\":true,\"name\":\"自定义2\"},");
		sb.append("{\"textcolor\":" + Color.argb(0xff, 0xf7, 0xf7, 0xf7) + ",\"usebgcolor\":true,\"bgcolor\":" + Color.argb(0xff, 0x5c, 0x5c, 0x5c) +
				",\"sys\":true,\"name\":\"自定义3\"},");
		sb.append("{\"textcolor\":" + Color.argb(0xff, 0x3e, 0x40, 0x3f) + ",\"titletextcolor\":" + Color.argb(0xff, 0x4d, 0x31, 0x1f) +
			",\"usebgcolor\":true,\"bgcolor\":" + Color.argb(0xff, 0x0b, 0x0c, 0x10) + ",\"sys\":true,\"name\":\"默认\"},");
		sb.append("{\"textcolor\":" + Color.argb(0xff, 0x20, 0x35, 0x40) + ",\"usebgcolor\":true,\"bgcolor\":" + Color.argb(0xff, 0x08, 0x0b, 0x0e) +
				",\"sys\":true,\"name\":\"自定义1\"},");
		sb.append("{\"textcolor\":" + Color.argb(0xff, 0x3d, 0x38, 0x30) + ",\"usebgcolor\":true,\"bgcolor\":" + Color.argb(0xff, 0x0c, 0x0a, 0x0a) +
				",\"sys\":true,\"name\":\"自定义2\"}]");
		String ret = sb.toString();
		writeFileAtomic(NetSdkManager.getAppContext(), "readtheme.json", ret);
		return ret;
	}
}
