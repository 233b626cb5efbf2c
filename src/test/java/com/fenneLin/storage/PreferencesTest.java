/*
 * Tests LocalStore's preferences, where absent keys give the caller's default, and
 * writeFileAtomic, which replaces a file whole and, when a write fails, returns false and keeps
 * the old content.
 */
package com.fenneLin.storage;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;

import com.fenneLin.config.LocalStore;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PreferencesTest extends StorageTestBase {
	@Test
	public void preferencesAreStoredAndAbsentKeysGiveTheDefault() {
		assertFalse(LocalStore.hasPref("n"));
		assertEquals(4, LocalStore.getIntPref("n", 4));
		assertTrue(LocalStore.getBooleanPref("autoremove", true));
		LocalStore.putIntPref("n", 3);
		LocalStore.putStringPref("s", "x");
		LocalStore.putBooleanPref("autoremove", false);
		assertTrue(LocalStore.hasPref("n"));
		assertEquals(3, LocalStore.getIntPref("n", 4));
		assertEquals("x", LocalStore.getStringPref("s", null));
		assertFalse(LocalStore.getBooleanPref("autoremove", true));
	}

	@Test
	public void filesAreReplacedWholeThroughTheBackupAndMissingOnesReadNull() {
		assertNull(LocalStore.readFile(app, "f.json"));
		LocalStore.writeFileAtomic(app, "f.json", "{\"a\":\"long text\"}");
		// Overwriting the longer JSON with shorter multi-byte text must leave no tail of the old
		// content in the file.
		LocalStore.writeFileAtomic(app, "f.json", "中文");
		assertEquals("中文", LocalStore.readFile(app, "f.json"));
		// A successful write leaves no .bak file behind.
		assertFalse(app.getFileStreamPath("f.json.bak").exists());

		// storage running full midway leaves the file as it was and reports the failure
		Context full = new ContextWrapper(app) {
			@Override
			public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
				return new FileOutputStream(getFileStreamPath(name)) {
					@Override
					public void write(byte[] b) throws IOException {
						// This writes one byte and then fails, so any write made straight into
						// f.json would show up as a corrupted file.
						super.write(b, 0, 1);
						throw new IOException("No space left on device");
					}
				};
			}
		};
		assertFalse(LocalStore.writeFileAtomic(full, "f.json", "{\"a\":1}"));
		assertEquals("中文", LocalStore.readFile(app, "f.json"));
	}
}
