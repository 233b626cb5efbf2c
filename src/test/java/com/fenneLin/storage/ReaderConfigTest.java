/*
 * Tests how LocalStore loads and saves reader settings that live in static fields of Prefs,
 * Defaults and MiscSettings, along with the theme lists. loadReaderConfig fills those fields from
 * the config file, or from defaults when there is none. saveConfig writes the fields, and
 * resetDefaults changes them in memory only. loadThemes and loadReadThemeList read JSON files and
 * fall back to built-in lists.
 */
package com.fenneLin.storage;

import static org.junit.Assert.*;

import com.fenneLin.config.Defaults;
import com.fenneLin.config.FileSession;
import com.fenneLin.config.LocalStore;
import com.fenneLin.config.MiscSettings;
import com.fenneLin.config.Prefs;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ReaderConfigTest extends StorageTestBase {
	private FileSession theme(int i) {
		// Prefs.themeList is untyped, so each entry is cast to FileSession.
		return (FileSession) Prefs.themeList.get(i);
	}

	@Test
	public void noConfigFileGivesTheDefaultsAndSavedSettingsComeBack() {
		// With no config file the defaults load, and themestyle.json gets written.
		LocalStore.loadReaderConfig();
		assertEquals(2, Prefs.configVersion);
		assertEquals(4, Prefs.themeList.size());
		assertEquals(0, Prefs.currentTheme.type);
		assertEquals(20, Prefs.fontHeight);
		assertEquals("read_bg1", Prefs.readBgImage);
		assertEquals("[0,1,2,3,4]", Prefs.readInfoConfig.format());
		assertTrue(app.getFileStreamPath("themestyle.json").exists());

		Prefs.nightMode = true;
		Prefs.fontItalic = true;
		Prefs.readMode = 1;
		Prefs.themeStyleType = 2;
		Prefs.autoReadDelays[0] = 45;
		Prefs.readInfoConfig.parse("[1,0,5,5,2]");
		Defaults.sortType = 3;
		MiscSettings.bookSortType = 2;
		theme(2).textsize = 30;
		theme(2).nightfontshadowcolor = 0xff102030;
		LocalStore.saveConfig();
		// resetDefaults(15) changes the values in memory, so the reload below proves they came
		// back from the saved file.
		LocalStore.resetDefaults(15);
		assertEquals(0, Prefs.readMode);
		assertEquals(0, MiscSettings.bookSortType);

		LocalStore.loadReaderConfig();
		assertTrue(Prefs.nightMode);
		assertTrue(Prefs.fontItalic);
		assertEquals(1, Prefs.readMode);
		assertEquals(2, Prefs.currentTheme.type);
		// fontHeight follows the text size of the chosen theme 2, which was set to 30.
		assertEquals(30, Prefs.fontHeight);
		// night mode takes the theme's night shadow, and its night title colour
		assertEquals(0xff102030, Prefs.fontShadowColor);
		assertEquals(theme(2).nighttitletextcolor, Prefs.nightTitleTextColor);
		assertEquals(45, Prefs.autoReadDelays[0]);
		assertEquals("[1,0,5,5,2]", Prefs.readInfoConfig.format());
		assertEquals(3, Defaults.sortType);
		assertEquals(2, MiscSettings.bookSortType);

		// another config version resets the reader but keeps the system settings
		LocalStore.writeFileAtomic(app, LocalStore.configFileName, "{\"readerSec\":{\"rd_version\":1}}");
		LocalStore.loadReaderConfig();
		assertEquals(0, Prefs.readMode);
		assertEquals(0, Defaults.sortType);
		assertEquals(2, MiscSettings.bookSortType);
	}

	@Test
	public void themesComeFromTheDensityAssetAreSavedAndFallBackToTheBuiltInOnes() {
		List themes = LocalStore.loadThemes();
		assertEquals(4, themes.size());
		assertTrue(LocalStore.readFile(app, "themestyle.json").contains("紧凑"));
		((FileSession) themes.get(1)).name = "mine";
		LocalStore.saveThemes(themes);
		assertEquals("mine", ((FileSession) LocalStore.loadThemes().get(1)).name);

		// A file holding no themes falls back to the built-in list, whose second entry has text
		// size 18 and line spacing 6.
		LocalStore.writeFileAtomic(app, "themestyle.json", "{}");
		FileSession compact = (FileSession) LocalStore.loadThemes().get(1);
		assertEquals("紧凑", compact.name);
		assertEquals(18, compact.textsize);
		assertEquals(6, compact.linespace);
	}

	private String names(List themes) {
		StringBuilder sb = new StringBuilder();
		for (Object t : themes)
			sb.append(((Map) t).get("name")).append(',');
		return sb.toString();
	}

	@Test
	public void readThemeListKeepsUserThemesAcrossTheMigrationAndRemovesByIndex() {
		String defaults = "羊皮纸,星空蓝,自定义1,自定义2,自定义3,默认,自定义1,自定义2,";
		assertEquals(defaults, names(LocalStore.loadReadThemeList()));
		assertEquals("read_bg1", ((Map) LocalStore.loadReadThemeList().get(0)).get("bgimage"));

		LocalStore.writeFileAtomic(app, "readtheme.json", "[{\"sys\":false,\"name\":\"u\",\"textcolor\":1,\"usebgcolor\":true,\"bgcolor\":2},"
				+ "{\"sys\":false,\"name\":\"gone\",\"textcolor\":1,\"usebgcolor\":false,\"bgimage\":\"/no/such.png\"},"
				+ "{\"sys\":true,\"name\":\"old\",\"textcolor\":1,\"usebgcolor\":true,\"bgcolor\":3}]");
		List themes = LocalStore.loadReadThemeList();
		// Only the user theme u is kept, placed ahead of the defaults. Neither gone, whose
		// background image does not exist, nor the sys entry old appears.
		assertEquals("u," + defaults, names(themes));
		assertEquals(false, ((Map) themes.get(0)).get("sys"));
		assertEquals(2, ((Map) themes.get(0)).get("bgcolor"));

		// Both removals at index 0 return true, and afterwards the list reads as the defaults
		// again.
		assertTrue(LocalStore.removeReadTheme(0));
		assertTrue(LocalStore.removeReadTheme(0));
		assertEquals(defaults, names(LocalStore.loadReadThemeList()));
	}
}
