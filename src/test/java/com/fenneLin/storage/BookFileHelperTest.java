/*
 * Tests BookFileHelper's static file helpers: formatting sizes, mapping extensions to type codes,
 * reading file lengths, deleting folders with or without the folder itself, and opening a file
 * with the VIEW intent for its MIME type. Files are created under the app's files directory.
 */
package com.fenneLin.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.MimeTypeMap;

import com.fenneLin.file.BookFileHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class BookFileHelperTest extends StorageTestBase {
	@Test
	public void sizesTypesAndLengthsOfBookFiles() throws Exception {
		// Below 1024 the size stays in bytes; 1536 / 1024 gives 1.50KB, and 3 × 1024 × 1024 gives
		// 3.00MB, always with two decimals.
		assertEquals("512B", BookFileHelper.formatSize(512));
		assertEquals("1.50KB", BookFileHelper.formatSize(1536));
		assertEquals("3.00MB", BookFileHelper.formatSize(3 * 1024 * 1024));
		// The extension check ignores case: UMD gives 0, epub 3, ibe 4, and txt or no extension at
		// all give 2.
		assertEquals(0, BookFileHelper.getFileType("a.UMD"));
		assertEquals(3, BookFileHelper.getFileType("b.epub"));
		assertEquals(4, BookFileHelper.getFileType("c/1.ibe"));
		assertEquals(2, BookFileHelper.getFileType("d.txt"));
		assertEquals(2, BookFileHelper.getFileType("noext"));
		File f = new File(app.getFilesDir(), "b.txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[10]);
		out.close();
		assertEquals(10, BookFileHelper.getFileSize(f.getPath()));
		// A directory and a null path both report 0 instead of throwing.
		assertEquals(0, BookFileHelper.getFileSize(app.getFilesDir().getPath()));
		assertEquals(0, BookFileHelper.getFileSize(null));
	}

	@Test
	public void foldersAreDeletedWithTheirContents() throws Exception {
		File dir = new File(app.getFilesDir(), "book/sub");
		dir.mkdirs();
		new File(dir, "1.ibe").createNewFile();
		File top = dir.getParentFile();
		// With delSelf false, files are removed at every level, but the folders stay and the call
		// still returns true.
		assertTrue(BookFileHelper.deleteRecursively(top, false));
		// without delSelf the folders stay, emptied of their files
		assertTrue(dir.exists());
		assertEquals(0, dir.list().length);
		new File(top, "2.ibe").createNewFile();
		assertTrue(BookFileHelper.deleteDirectory(top.getPath()));
		assertFalse(top.exists());
		// Once the folder is gone, deleting it again returns false.
		assertFalse(BookFileHelper.deleteDirectory(top.getPath()));
	}

	@Test
	public void aFileOpensInTheAppForItsType() {
		// Without this mapping Robolectric knows no type for txt; with it, openFile starts
		// ACTION_VIEW with text/plain.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		assertTrue(BookFileHelper.openFile("/sd/x.txt"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("text/plain", started.getType());
		// An extension with no known type makes openFile return false.
		assertFalse(BookFileHelper.openFile("/sd/x.qqq"));
	}
}
