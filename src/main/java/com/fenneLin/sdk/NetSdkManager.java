/*
 * Lazily created process-wide singleton that holds the host Context with its Resources and
 * AssetManager, and drives SDK startup and teardown through static calls. init only stores the
 * context; setup runs initResources, which calls init first, then derives the channel tag, data
 * path, device id and plugin version, loads configuration and uploads earlier logs. That startup
 * runs once until destroy clears the flag, then saves config, releases stores, cancels downloads
 * and shuts HTTP down on a DestroyThread. Before init or setup the getters see a null context.
 */
package com.fenneLin.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.fenneLin.bookstore.BookstoreConfig;
import com.fenneLin.config.BooksDatabase;
import com.fenneLin.download.DownloadManager;
import com.fenneLin.config.AppConfig;
import com.fenneLin.config.LocalStore;
import com.fenneLin.json.JsonException;
import com.fenneLin.json.JsonObjectWrapper;
import com.fenneLin.stats.LogCache;
import com.fenneLin.stats.StatsUploader;
import com.fenneLin.store.CacheStore;
import com.fenneLin.store.ConfigStore;
import com.fenneLin.utils.CommonResource;
import com.fenneLin.utils.DeviceInfo;
import com.fenneLin.utils.DeviceUtil;
import com.fenneLin.utils.GeneralUtil;
import com.fenneLin.utils.PluginUtil;
import com.fenneLin.utils.Tracer;

public class NetSdkManager {
	private Context context = null;
	/**
	 * Guards initResources so its work runs once; destroy clears it so a later setup runs startup
	 * again.
	 */
	private boolean initialized = false;
	private static NetSdkManager instance = null;
	public int pluginVersion;
	public static int sdkFlags = 3;
	public static String activityPackage = "com.fenneLin.activity.sdk.net";
	public static String dataPath;
	public static String imei;
	public static int versionCode = 67;
	private AssetManager assets;
	private Resources resources;

	public static Context getAppContext() {
		ensureInstance();
		return instance.context;
	}

	public static Context getContext() {
		ensureInstance();
		return instance.context;
	}

	public static Context getApplicationContext() {
		ensureInstance();
		// Throws NullPointerException if neither init nor setup has stored a context yet.
		return instance.context.getApplicationContext();
	}

	public static Resources getResources() {
		ensureInstance();
		return instance.resources;
	}

	/**
	 * Full startup entry point; calls after the first do nothing until destroy resets the flag.
	 */
	public static void setup(Context context) {
		ensureInstance();
		instance.initResources(context);
	}

	/**
	 * Only records the context, its resources and assets; no configuration is loaded here.
	 */
	public static void init(Context context) {
		ensureInstance();
		instance.storeContext(context);
	}

	private void storeContext(Context context) {
		this.context = context;
		this.resources = context.getResources();
		this.assets = context.getAssets();
	}

	private void initResources(Context context) {
		if (!initialized) {
			Tracer.Log(">>>>>>>>>>>>initResources context = "
					+ context.getClass().getName());
			// Stored first, so the static getters already return this context while the remaining
			// startup steps run.
			init(context);
			// Default tag that stays in place when the package lookups below throw.
			AppConfig.appTag = "ibook_net_sdk_undefined";
			int vercode = 0;
			// Both lookups share one try: if the version lookup succeeds but the meta-data read
			// throws, vercode keeps the real value while appTag stays the default and pendingMsg
			// is left unset.
			try {
				vercode = context.getPackageManager().getPackageInfo(
						context.getPackageName(),
						PackageManager.GET_CONFIGURATIONS).versionCode;
				// The channel comes from the host app's manifest meta-data
				AppConfig.appTag = "ibook_net_"
						+ context.getPackageManager()
								.getApplicationInfo(context.getPackageName(),
										PackageManager.GET_META_DATA).metaData
								.get("IBOOSTAR_CHANNEL");
				AppConfig.pendingMsg = AppConfig.appTag + "_entry";
			} catch (Exception e) {
				Log.d("MyApplication", String.valueOf(e.getMessage()));
			}

			activityPackage = "com.fenneLin.activity.sdk.net";
			// For example, a package named a.b gives the path /.a.b/ibookread.
			dataPath = "/." + context.getPackageName() + "/ibookread";
			DeviceInfo.InitDeviceInfo();
			imei = DeviceUtil.GetImei();
			pluginVersion = PluginUtil.getPluginVersionCode(context);
			// Fall back to the host app's version code when no plugin version is known
			if (pluginVersion < 0) {
				pluginVersion = vercode;
			}
			Log.d("MyApplication", "channel = " + AppConfig.appTag
					+ " plugin vercode = " + pluginVersion);
			AppConfig.loadConfig(context.getApplicationContext(), 0);
			AppConfig.loadRegisterParams(context.getApplicationContext(), 0);
			// The operator store's settings (one-tap SMS login numbers, content and code) come as
			// the JSON setting "primarystore"; without it the store has none.
			try {
				String store = ConfigStore.getValue("primarystore");
				// A missing setting becomes an empty JSON object, so primaryStore is never null
				// after this step.
				BookstoreConfig.primaryStore = new JsonObjectWrapper(store != null ? store : "{}");
			} catch (JsonException e) {
				// Unparseable JSON also yields an empty object instead of leaving the field null.
				BookstoreConfig.primaryStore = new JsonObjectWrapper();
			}
			LocalStore.loadReaderConfig();
			CommonResource.InitResources();
			// What earlier sessions logged (destroy starts a new session) is uploaded now.
			StatsUploader.getInstance().uploadBatchReadLog();
			StatsUploader.getInstance().uploadVerifyCodes();
			StatsUploader.getInstance().uploadPageViews();
			// Set last, so if any step above throws, the next setup call reruns the whole
			// sequence.
			initialized = true;
		}
	}

	public static void destroy() {
		// Same class lock as ensureInstance, so teardown cannot interleave with instance creation.
		synchronized (NetSdkManager.class) {
			// Does nothing if no static call has created the instance yet.
			if (instance != null) {
				Tracer.Log(">>>>>>>>>>>>>>>>MyApplication Destroy--1");
				// The instance and its stored context are kept; only the flag is cleared.
				instance.initialized = false;
				LogCache.sessionId = GeneralUtil.GeneratePageSessionId();
				LocalStore.saveConfig();
				CacheStore.release();
				ConfigStore.release();
				DeviceInfo.Instance().stopWatchingExternalStorage();
				DownloadManager.cancelAll();
				// HTTP shutdown runs on its own thread, so destroy returns without waiting and the
				// database teardown below may run alongside it.
				new DestroyThread().start();
				BooksDatabase.Destroy();
				Tracer.Log(">>>>>>>>>>>>>>>>MyApplication Destroy--2");
				// Tracer goes last, after the final trace message it records.
				Tracer.Destroy();
			}

		}
	}

	/**
	 * The unlocked check skips locking once the instance exists; the locked check keeps two racing
	 * threads from each creating one.
	 */
	private static void ensureInstance() {
		if (instance == null)
			synchronized (NetSdkManager.class) {
				if (instance == null)
					instance = new NetSdkManager();
			}
	}
}
