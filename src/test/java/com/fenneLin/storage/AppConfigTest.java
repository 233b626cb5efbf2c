/*
 * Tests AppConfig's loading of settings: built-in defaults when nothing is stored, values stored
 * under configstore overriding them, and the register parameters, including post keys missing from
 * stored params. The static lists are nulled before each test, because a first load creates them
 * and they would otherwise stay from earlier tests.
 */
package com.fenneLin.storage;

import static org.junit.Assert.*;

import android.content.Context;

import com.fenneLin.config.AppConfig;
import com.fenneLin.config.LocalStore;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class AppConfigTest extends StorageTestBase {
	@Before
	public void freshLists() {
		// the lists are process state that a first load creates
		AppConfig.channelWeights = null;
		AppConfig.bookstoreTitles = null;
	}

	@Test
	public void withoutStoredSettingsTheBuiltInDefaultsApply() {
		AppConfig.loadConfig(app, 0);
		AppConfig.loadRegisterParams(app, 0);
		// Nothing is stored, so every value comes from the built-in defaults.
		assertEquals("精品原创频道上线，高品质在线阅读体验", AppConfig.promoMessage);
		assertEquals(2, AppConfig.batchDownCharpterCount);
		assertEquals("100000000", AppConfig.qqNumber);
		assertFalse(AppConfig.freeSearchBar);
		assertEquals(4, AppConfig.readRecList.size());
		assertEquals(3, AppConfig.bookstoreTitles.size());
		assertNull(AppConfig.privilegeChannels);
		assertEquals("10658080", AppConfig.cmccExchange.optObject("5").optString("smsto"));
		// The default channel list makes CHANNEL_ID_1 the one picked.
		assertEquals("CHANNEL_ID_1", AppConfig.pickChannelId());
		assertEquals("passWordEncode", AppConfig.cmccRegPostKeys[0]);
		assertEquals("http://www.cmread.com/regUserRegister", AppConfig.cmccPostUrl);
	}

	@Test
	public void storedSettingsOverrideTheDefaults() {
		// a load before the settings arrive installs the default lists, which the next load replaces
		AppConfig.loadConfig(app, 0);
		app.getSharedPreferences("configstore", Context.MODE_PRIVATE).edit()
				.putString("msg", "hello")
				.putString("batchdowncharptercount", "7")
				.putString("freesearchbar", "false")
				.putString("json_primemsg", "{\"msgtype\":2,\"msg\":\"m\",\"url\":\"u\"}")
				.putString("readrecjsonstr", "[{\"type\":3,\"name\":\"a\",\"url\":\"x\"},{\"type\":1,\"name\":\"b\",\"url\":\"y\",\"stick\":1}]")
				.putString("channelinfo", "[{\"channelid\":\"B\",\"weight\":5},{\"channelid\":\"A\",\"weight\":0}]")
				.putString("bookstoretitle", "[\"t\"]")
				.putString("privilegechannels", "{\"msg\":\"p\",\"channels\":[\"x\",\"y\"]}")
				.putString("cmcc_register_params", "{\"posturl\":\"http://p\",\"postkeys\":[\"a\",\"b\"]}")
				.commit();
		LocalStore.putStringPref("inner_version", "1");
		// The second load runs with the settings and inner_version stored; the first ran with
		// neither.
		AppConfig.loadConfig(app, 0);
		AppConfig.loadRegisterParams(app, 0);
		assertEquals("hello", AppConfig.promoMessage);
		assertEquals(7, AppConfig.batchDownCharpterCount);
		assertEquals(2, AppConfig.notice.msgType);
		// The stored notice has no title, so the default title is filled in.
		assertEquals("公告栏", AppConfig.notice.title);
		// Two entries are stored but only one is kept: the type 3 entry is dropped and the type 1
		// entry stays, together with its stick value.
		assertEquals(1, AppConfig.readRecList.size());
		assertEquals(1, ((Map) AppConfig.readRecList.get(0)).get("stick"));
		assertEquals(Arrays.asList("t"), AppConfig.bookstoreTitles);
		assertEquals(Arrays.asList("x", "y"), AppConfig.privilegeChannels);
		assertEquals("p", AppConfig.privilegeMsg);
		assertFalse(AppConfig.freeSearchBar);
		// With weights 5 and 0, twenty draws all return B, so a weight of 0 is never picked.
		for (int i = 0; i < 20; i++)
			assertEquals("B", AppConfig.pickChannelId());
		assertEquals("http://p", AppConfig.cmccPostUrl);
		assertEquals("b", AppConfig.cmccRegPostKeys[1]);
		// Only two keys are stored, yet index 5 exists and holds "", so the key array keeps its
		// length with the extra slots blank.
		assertEquals("", AppConfig.cmccRegPostKeys[5]);
		// params without post keys keep the default keys
		app.getSharedPreferences("configstore", Context.MODE_PRIVATE).edit()
				.putString("cmcc_register_params", "{\"posturl\":\"http://q\"}").commit();
		AppConfig.loadRegisterParams(app, 0);
		assertEquals("http://q", AppConfig.cmccPostUrl);
		assertEquals("passWordEncode", AppConfig.cmccRegPostKeys[0]);
	}
}
