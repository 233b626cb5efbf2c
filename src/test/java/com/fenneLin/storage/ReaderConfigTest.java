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
		return (FileSession) Prefs.itemList.get(i);
	}

	@Test
	public void noConfigFileGivesTheDefaultsAndSavedSettingsComeBack() {
		LocalStore.loadReaderConfig();
		assertEquals(2, Prefs.modeA);
		assertEquals(4, Prefs.itemList.size());
		assertEquals(0, Prefs.currentFolder.type);
		assertEquals(20, Prefs.valueM);
		assertEquals("read_bg1", Prefs.labelAA);
		assertEquals("[0,1,2,3,4]", Prefs.defaultIndex.format());
		assertTrue(app.getFileStreamPath("themestyle.json").exists());

		Prefs.enabledC2 = true;
		Prefs.enabledE2 = true;
		Prefs.sizeY = 1;
		Prefs.indexAE = 2;
		Prefs.columnWidths[0] = 45;
		Prefs.defaultIndex.parse("[1,0,5,5,2]");
		Defaults.defaultZero = 3;
		MiscSettings.countA = 2;
		theme(2).textsize = 30;
		theme(2).nightfontshadowcolor = 0xff102030;
		LocalStore.saveConfig();
		LocalStore.resetDefaults(15);
		assertEquals(0, Prefs.sizeY);
		assertEquals(0, MiscSettings.countA);

		LocalStore.loadReaderConfig();
		assertTrue(Prefs.enabledC2);
		assertTrue(Prefs.enabledE2);
		assertEquals(1, Prefs.sizeY);
		assertEquals(2, Prefs.currentFolder.type);
		assertEquals(30, Prefs.valueM);
		// night mode takes the theme's night shadow, and its night title colour
		assertEquals(0xff102030, Prefs.valueI);
		assertEquals(theme(2).nighttitletextcolor, Prefs.fontSizeA);
		assertEquals(45, Prefs.columnWidths[0]);
		assertEquals("[1,0,5,5,2]", Prefs.defaultIndex.format());
		assertEquals(3, Defaults.defaultZero);
		assertEquals(2, MiscSettings.countA);

		// another config version resets the reader but keeps the system settings
		LocalStore.writeFileAtomic(app, LocalStore.configFileName, "{\"readerSec\":{\"rd_version\":1}}");
		LocalStore.loadReaderConfig();
		assertEquals(0, Prefs.sizeY);
		assertEquals(0, Defaults.defaultZero);
		assertEquals(2, MiscSettings.countA);
	}

	@Test
	public void themesComeFromTheDensityAssetAreSavedAndFallBackToTheBuiltInOnes() {
		List themes = LocalStore.loadThemes();
		assertEquals(4, themes.size());
		assertTrue(LocalStore.readFile(app, "themestyle.json").contains("紧凑"));
		((FileSession) themes.get(1)).name = "mine";
		LocalStore.saveThemes(themes);
		assertEquals("mine", ((FileSession) LocalStore.loadThemes().get(1)).name);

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
		assertEquals("u," + defaults, names(themes));
		assertEquals(false, ((Map) themes.get(0)).get("sys"));
		assertEquals(2, ((Map) themes.get(0)).get("bgcolor"));

		assertTrue(LocalStore.removeReadTheme(0));
		assertTrue(LocalStore.removeReadTheme(0));
		assertEquals(defaults, names(LocalStore.loadReadThemeList()));
	}
}
