package com.fenneLin.storage;

import static org.junit.Assert.*;

import com.fenneLin.config.LocalStore;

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
		LocalStore.writeFileAtomic(app, "f.json", "中文");
		assertEquals("中文", LocalStore.readFile(app, "f.json"));
		assertFalse(app.getFileStreamPath("f.json.bak").exists());
	}
}
