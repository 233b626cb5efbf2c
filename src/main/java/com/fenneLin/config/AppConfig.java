/*
 * Holds the app's runtime settings in public static fields that other code reads directly.
 * loadConfig reads each setting from ConfigStore by key; for most keys it keeps the stored text
 * when non-empty and otherwise writes a built-in default, so a later call overwrites earlier
 * values with the current store contents. JSON-valued keys are parsed through JsonObjectWrapper
 * and FieldReader into lists, maps and Token entries. pickChannelId draws a channel id at random
 * from the channelWeights list that loadConfig fills, so it depends on loadConfig having run.
 * loadRegisterParams separately fills the registration URLs and six post keys from one JSON
 * setting.
 */
package com.fenneLin.config;

import android.content.Context;

import com.fenneLin.store.ConfigStore;
import com.fenneLin.json.FieldReader;
import com.fenneLin.json.JsonException;
import com.fenneLin.json.JsonObjectWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppConfig {
	/**
	 * One shared instance, filled by loadConfig only when isUpdate is 0. Fields are set in order,
	 * so if a required key such as "url" is missing, msgType and msg already hold the new values
	 * and the rest keep the NoticeMessage defaults.
	 */
	public static NoticeMessage notice = new NoticeMessage();
	public static String promoMessage;
	public static String pendingMsg = "";
	
	public static String appTag = "ibook";
	public static String unicomSmsNumber;
	public static String cmccSmsNumber;
	public static String cnetSmsNumber;
	public static String superPinCode = "";
	public static String qqNumber;
	public static String onlineQq;
	public static String onlineTel;
	public static int updateCountPerDay = 2;			// 每天主动更新间隔次数
	public static int welfareBooksNumber;
	public static int forceBooksNumber;
	public static int bannerShowIndex;
	/**
	 * Read by loadConfig while building readRecList, so it must be set before that call to take
	 * effect.
	 */
	public static boolean showType3Channels = false;
	public static List channelCodes = new ArrayList();
	static {
		channelCodes.add("91");
	}
	public static int batchDownTipCount = 10;		// 批量下载提示
	public static int batchDownCharpterCount = 2;	// 批量下载充值事件章节数
	public static int batchDownCharpterCountTmp = 20;	// 临时批量下载充值事件章节数
	public static int batchDownDelay;
	public static boolean umengErrReport = false;
	public static int limitFreePageCount = 10000;		// 免费页数上限
	public static String privilegeMsg = "";
	/**
	 * Null when the key is empty or its JSON fails to parse; otherwise holds the "channels"
	 * strings, with unreadable entries stored as empty strings.
	 */
	public static List privilegeChannels;
	public static boolean bgBatchDownPayTip = true;	//批量自动下载给出充值提示
	public static List bookstoreTitles;
	public static List bookVaneTitles;
	/**
	 * Holds Token entries with a channel id and an integer weight; loadConfig never leaves it null
	 * or empty.
	 */
	public static List channelWeights;
	/**
	 * Each entry is a Map with the keys type, name, desc, url and stick; null after a JSON error,
	 * so readers must check for null.
	 */
	public static List readRecList;
	/**
	 * Replaced only when the key is non-empty and parses; otherwise it keeps its previous value,
	 * which starts as null.
	 */
	public static FieldReader recApp;
	public static boolean freeSearchBar;
	public static boolean nocmccSmsRegEnable = false;	// 非移动客户端是否启用短信注册
	public static int checkBookUpdateInterval = 60;	// 书架更新间隔
	public static boolean enableOpenSearch = true;		// 是否启用开放搜索
	public static boolean splitDataLocalUrl;			// 是否开启海辞分段下载
	public static boolean enableShareForGift = true;	// 分享后是否获得分享积分
	
	public static String wxShareMsg;
	public static JsonObjectWrapper cmccExchange;
	
	/**
	 * isUpdate 0 also reloads the notice; any other value leaves the notice untouched. An empty
	 * stored string is treated the same as a missing one throughout.
	 */
	public static void loadConfig(Context context,int isUpdate) {
		String text;
		
		// 系统配置
		text = ConfigStore.getValue("msg");
		if(text!=null&&text.length()>0){
			AppConfig.promoMessage = text;
		}
		else {
			AppConfig.promoMessage = "精品原创频道上线，高品质在线阅读体验";
		}
		
		if(isUpdate==0){
			text = ConfigStore.getValue("json_primemsg");	// 公告信息
			if(text!=null&&text.length()>0){
				try {
					JsonObjectWrapper tmp = new JsonObjectWrapper(text);
					notice.msgType = tmp.getInt("msgtype");
					notice.msg = tmp.getString("msg");
					notice.url = tmp.getString("url");
					notice.title = tmp.optString("title", "公告栏");
					notice.bookstoreFlag = tmp.optInt("bookstore", 1);
					notice.msgType2 = tmp.optInt("msgtype_2", 5);
					notice.title2 = tmp.optString("title_2", "换换皮肤 换种心情");
					notice.url2 = tmp.optString("url_2", "com.fenneLin.activityComm.ExtraReader");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Without the "inner_version" pref the search bar is off whatever is stored. With it, the
		// stored text decides, and any text other than a case-insensitive "true" gives false.
		if (LocalStore.hasPref("inner_version")) {
			text = ConfigStore.getValue("freesearchbar");
			if(text!=null&&text.length()>0){
				freeSearchBar = Boolean.parseBoolean(text);
			}
			else {
				freeSearchBar = true;	// 默认返回true
			}
		}
		else{
			freeSearchBar = false;
		}

		text = ConfigStore.getValue("batchdowncharptercount");
		if (text != null && text.length() > 0) {
			batchDownCharpterCount = Integer.parseInt(text);
		} else {
			batchDownCharpterCount = 2;
		}

		text = ConfigStore.getValue("batchdowncharptercount_tmp");
		if (text != null && text.length() > 0) {
			batchDownCharpterCountTmp = Integer.parseInt(text);
		} else {
			batchDownCharpterCountTmp = 20;
		}

		text = ConfigStore.getValue("batchdowntipcount");
		if (text != null && text.length() > 0) {
			batchDownTipCount = Integer.parseInt(text);
		} else {
			batchDownTipCount = 10;
		}

		text = ConfigStore.getValue("limit_freepage_count");
		if (text != null && text.length() > 0) {
			limitFreePageCount = Integer.parseInt(text);
		} else {
			limitFreePageCount = 10000;
		}

		text = ConfigStore.getValue("umeng_errreport");
		if (text != null && text.length() > 0) {
			umengErrReport = Boolean.parseBoolean(text);
		} else {
			umengErrReport = false;
		}

		// 联系方式(qq群、网站qq、网站电话)
		text = ConfigStore.getValue("qq");
		if(text!=null&&text.length()>0){
			qqNumber = text;
		}
		else {
			qqNumber = "100000000";
		}

		text = ConfigStore.getValue("onlineqq");
		if(text!=null&&text.length()>0){
			onlineQq = text;
		}
		else {
			onlineQq = "100000001";
		}

		text = ConfigStore.getValue("onlinetel");
		if(text!=null&&text.length()>0){
			onlineTel = text;
		}
		else {
			onlineTel = "0000-00000000";
		}

		text = ConfigStore.getValue("superpincode");
		if (text != null && text.length() > 0) {
			superPinCode = text;
		} else {
			superPinCode = "SUPER_PIN_CODE";
		}

		text = ConfigStore.getValue("readrecjsonstr");
		// Built-in list of four type-2 entries, so none of them is removed by the type-3 filter
		// below.
		if (text == null || text.length() <= 0) {
			text = "[{\"type\":2, \"name\":\"每日签到\", \"desc\":\"爱阅读，勤分享，好书免费看\", \"url\":\"com.fenneLin.activityComm.TaskReadWebView\"},"
			+ "{\"type\":2, \"name\":\"为我推荐\", \"desc\":\"下应用，赚积分，看书不求人\", \"url\":\"com.fenneLin.activityComm.RecommendForMe\"},"
			+ "{\"type\":2, \"name\":\"今日限免\", \"desc\":\"下应用，赚积分，看书不求人\", \"url\":\"com.fenneLin.activityComm.Cmcc_BsDiscount\"},"
			+ "{\"type\":2, \"name\":\"包月畅读\", \"stick\":0, \"desc\":\"下应用，赚积分，看书不求人\", \"url\":\"com.fenneLin.activityComm.Activity_MonthPay\"}]";
		}
		try {
			FieldReader tmpReader = new FieldReader(text);
			int listLen = tmpReader.length();
			if (listLen > 0) {
				readRecList = new ArrayList(listLen);
				Map map;
				JsonObjectWrapper tmp;
				for (int m = 0; m < listLen; m++) {
					tmp = tmpReader.getObject(m);
					int type = tmp.getInt("type");
					// Type-3 entries are kept only when showType3Channels is true. Example: stored
					// types [2, 3, 2] with the flag false yield a two-entry list.
					if(type!=3||showType3Channels){
						map = new HashMap();
						map.put("type", type);
						map.put("name", tmp.getString("name"));
						map.put("desc", tmp.optString("desc"));
						map.put("url", tmp.getString("url"));
						map.put("stick", tmp.optInt("stick"));
						readRecList.add(map);
					}
				}
			}
		} catch (JsonException e) {
			// A malformed array or a missing required field ("type", "name" or "url") discards the
			// whole list rather than keeping the entries read so far.
			readRecList = null;
		}

		// 渠道权重信息
		channelWeights = null;
		text = ConfigStore.getValue("channelinfo");
		if (text != null && text.length() > 0) {
			try {
				FieldReader tmpReader = new FieldReader(text);
				int listLen = tmpReader.length();
				for (int m = 0; m < listLen; m++) {
					JsonObjectWrapper tmp = tmpReader.getObject(m);
					Token token = new Token();
					token.channelId = tmp.optString("channelid", "CHANNEL_ID_1");
					token.weight = tmp.optInt("weight", 30);
					if (channelWeights == null) {
						channelWeights = new ArrayList(listLen);
					}
					channelWeights.add(token);
				}
			} catch (Exception e) {
			}
		}
		// The fallback gives all of the weight to the first id, so pickChannelId returns
		// "CHANNEL_ID_1" on every draw.
		if (channelWeights == null || channelWeights.size() <= 0) {
			channelWeights = new ArrayList();
			Token token = new Token();
			token.channelId = "CHANNEL_ID_1";
			token.weight = 100;
			channelWeights.add(token);
			token = new Token();
			token.channelId = "CHANNEL_ID_2";
			token.weight = 0;
			channelWeights.add(token);
			token = new Token();
			token.channelId = "CHANNEL_ID_3";
			token.weight = 0;
			channelWeights.add(token);
		}

		// 标题
		bookstoreTitles = null;
		text = ConfigStore.getValue("bookstoretitle");
		if (text != null && text.length() > 0) {
			try {
				FieldReader tmpReader = new FieldReader(text);
				int listLen = tmpReader.length();
				for (int m = 0; m < listLen; m++) {
					String tmp = tmpReader.getString(m);
					if (bookstoreTitles == null) {
						bookstoreTitles = new ArrayList();
					}
					bookstoreTitles.add(tmp);
				}
			} catch (Exception e) {
			}
		}
		if (bookstoreTitles == null || bookstoreTitles.size() <= 0) {
			bookstoreTitles = new ArrayList();
			bookstoreTitles.add("书友互助　兴趣阅读");
			bookstoreTitles.add("做任务 赚积分 免费看好书");
			bookstoreTitles.add("写书评 勤分享 做阅读达人");
		}

		// Parsed exactly like bookstoreTitles, with its own three defaults.
		bookVaneTitles = null;
		text = ConfigStore.getValue("bookvanetitle");
		if (text != null && text.length() > 0) {
			try {
				FieldReader tmpReader = new FieldReader(text);
				int listLen = tmpReader.length();
				for (int m = 0; m < listLen; m++) {
					String tmp = tmpReader.getString(m);
					if (bookVaneTitles == null) {
						bookVaneTitles = new ArrayList();
					}
					bookVaneTitles.add(tmp);
				}
			} catch (Exception e) {
			}
		}
		if (bookVaneTitles == null || bookVaneTitles.size() <= 0) {
			bookVaneTitles = new ArrayList();
			bookVaneTitles.add("阅读风向　把握流行");
			bookVaneTitles.add("做任务 赚积分 免费看好书");
			bookVaneTitles.add("全网精品 尽在阅读风向标");
		}

		text = ConfigStore.getValue("json_recapp");
		if(text!=null&&text.length()>0){
			try {
				recApp = new FieldReader(text);
			} catch (Exception e) {
			}
		}

		text = ConfigStore.getValue("primemsg_internal");
		if(text!=null&&text.length()>0){
			// noticeInterval is static on NoticeMessage, so this value applies to every notice
			// instance.
			NoticeMessage.noticeInterval = Integer.parseInt(text);
		}
		else {
			NoticeMessage.noticeInterval = 30;
		}

		text = ConfigStore.getValue("wx_share_msg");
		if (text != null && text.length() > 0) {
			wxShareMsg = text;
		} else {
			wxShareMsg = "【听书、学习、看小说，海量精彩内容尽在阅读星！http://www.bookapp.example/weixin/download.html】";
		}

		text = ConfigStore.getValue("batchdowndelay");
		if (text != null && text.length() > 0) {
			batchDownDelay = Integer.parseInt(text);
		} else {
			batchDownDelay = 500;
		}

		// Expects an object with an optional "msg" string and an optional "channels" array of
		// strings.
		text = ConfigStore.getValue("privilegechannels");
		if (text != null && text.length() > 0) {
			try {
				JsonObjectWrapper j = new JsonObjectWrapper(text);
				privilegeMsg = j.optString("msg", "");
				FieldReader m = j.optArray("channels");
				if (m != null && m.length() > 0) {
					privilegeChannels = new ArrayList();
					for (int n = 0; n < m.length(); n++) {
						privilegeChannels.add(m.optString(n, ""));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				privilegeChannels = null;
			}
		} else {
			privilegeChannels = null;
		}

		text = ConfigStore.getValue("unicsmsnumber");
		if(text!=null&&text.length()>0){
			unicomSmsNumber = text;
		}
		else {
			unicomSmsNumber = "106554814018";
		}

		text = ConfigStore.getValue("cmccsmsnumber");
		if(text!=null&&text.length()>0){
			cmccSmsNumber = text;
		}
		else {
			cmccSmsNumber = "106580808";
		}

		text = ConfigStore.getValue("cnetsmsnumber");
		if(text!=null&&text.length()>0){
			cnetSmsNumber = text;
		}
		else {
			cnetSmsNumber = "10690195808";
		}

		text = ConfigStore.getValue("bgbatchdownpaytip");
		if(text!=null&&text.length()>0){
			bgBatchDownPayTip = Boolean.parseBoolean(text);
		}
		else {
			bgBatchDownPayTip = true;
		}
		
		text = ConfigStore.getValue("nocmcc_smsreg_enable");
		if(text!=null&&text.length()>0){
			nocmccSmsRegEnable = Boolean.parseBoolean(text);
		}
		else {
			nocmccSmsRegEnable = false;
		}

		text = ConfigStore.getValue("updatecountpday");
		if (text != null && text.length() > 0) {
			updateCountPerDay = Integer.parseInt(text);
		} else {
			updateCountPerDay = 2;
		}

		text = ConfigStore.getValue("forcebooksnumber");
		if(text!=null&&text.length()>0){
			forceBooksNumber = Integer.parseInt(text);
		}
		else {
			forceBooksNumber = 8;
		}
		
		text = ConfigStore.getValue("welfarebooksnumber");
		if(text!=null&&text.length()>0){
			welfareBooksNumber = Integer.parseInt(text);
		}
		else {
			welfareBooksNumber = 24;
		}
		
		text = ConfigStore.getValue("bannershowindex");
		if(text!=null&&text.length()>0){
			bannerShowIndex = Integer.parseInt(text);
		}
		else {
			bannerShowIndex = 0;
		}
		
		text = ConfigStore.getValue("checkbookupdateinternal");
		if(text!=null&&text.length()>0){
			checkBookUpdateInterval = Integer.parseInt(text);
		}
		else {
			checkBookUpdateInterval = 60;
		}
		
		text = ConfigStore.getValue("enableopensearch");
		if(text!=null&&text.length()>0) {
			enableOpenSearch = Boolean.parseBoolean(text);
		}
		else {
			enableOpenSearch = true;
		}
		
		text = ConfigStore.getValue("haicisplitdatalocalurl");
		if (text != null && text.length() > 0) {
			splitDataLocalUrl = Boolean.parseBoolean(text);
		} else {
			splitDataLocalUrl = false;
		}
		
		text = ConfigStore.getValue("enableshareforgift");
		if (text != null && text.length() > 0) {
			enableShareForGift = Boolean.parseBoolean(text);
		} else {
			enableShareForGift = true;
		}
		
		text = ConfigStore.getValue("cmccexchange");
		// Built-in object keyed by "5", "2" and "1", each with "prestr" and "smsto" fields; a
		// parse failure leaves cmccExchange at its previous value.
		if (text == null || text.length() <= 0) {
			text = "{\"5\": {\"prestr\": \"QDDD\",\"smsto\": \"10658080\"},"
					+ "\"2\": {\"prestr\": \"QDDC\",\"smsto\": \"10658080\"},"
					+ "\"1\": {\"prestr\": \"QDDB\",\"smsto\": \"10658080\"}}";
		}
		try {
			cmccExchange = new JsonObjectWrapper(text);
		} catch (JsonException e) {
			e.printStackTrace();
		}
	}
	
	// 按权重随机选取渠道号
	public static String pickChannelId() {
		// Sums all weights, draws point in [0, count), then walks the running total until point
		// falls below it. Example: weights 30, 50, 20 give count 100; point 45 passes 30, then is
		// below 80, so the second id wins. A total of 0 makes nextInt throw, and a null list
		// throws too; both are caught and yield "CHANNEL_ID_1".
		try {
			int count = 0;
			Iterator itr = AppConfig.channelWeights.iterator();
			while (itr.hasNext()) {
				count += ((Token) itr.next()).weight;
			}
			int point = new Random().nextInt(count);
			int tmppoint = 0;
			itr = AppConfig.channelWeights.iterator();
			while (itr.hasNext()) {
				Token token = (Token) itr.next();
				tmppoint += token.weight;
				// Each token takes as many draws as its weight, so zero-weight tokens are never
				// chosen.
				if (point < tmppoint) {
					return token.channelId;
				}
			}
		} catch (Exception e) {
		}
		return "CHANNEL_ID_1";
	}

	/**
	 * Null until loadRegisterParams runs.
	 */
	public static String[] cmccRegPostKeys = null;
	public static String cmccVcodeUrl = "http://www.cmread.com/www/userspace/users/new_vc.jsp";
	public static String cmccPostUrl = "http://www.cmread.com/regUserRegister";
	/**
	 * Built-in defaults apply when the stored value is empty; the default post keys also apply
	 * when it has no "postkeys" array.
	 */
	public static void loadRegisterParams(Context context, int isUpdate) {
		String text = ConfigStore.getValue("cmcc_register_params");
		if(text!=null&&text.length()>0){
			try {
				JsonObjectWrapper tmp = new JsonObjectWrapper(text);
				cmccPostUrl = tmp.optString("posturl", "http://www.cmread.com/regUserRegister");
				cmccVcodeUrl = tmp.optString("vcodeurl", "http://www.cmread.com/www/userspace/users/new_vc.jsp");
				// Always six slots, filled by index from "postkeys" (the default keys when it is
				// absent); the order must match the default key order below.
				cmccRegPostKeys = new String[6];
				// The default array below holds the same six keys, in the same order, as the else
				// branch.
				FieldReader retkv = tmp.optArray("postkeys");
				if (retkv == null) {
					retkv = new FieldReader("[\"passWordEncode\",\"username\",\"cmrepassWord\",\"cmpicValidate\",\"checkbox\",\"cmPassWordEncode\"]");
				}
				// Slot i takes element i of the array, so a shorter "postkeys" array leaves the
				// later slots to whatever optString returns for a missing index.
				for (int i = 0; i < cmccRegPostKeys.length; i++) {
					cmccRegPostKeys[i] = retkv.optString(i);
				}
				// Returning here skips the defaults; they are written only when the stored value
				// is empty.
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			cmccPostUrl = "http://www.cmread.com/regUserRegister";
			cmccVcodeUrl = "http://www.cmread.com/www/userspace/users/new_vc.jsp";
			cmccRegPostKeys = new String[6];
			cmccRegPostKeys[0] = "passWordEncode";
			cmccRegPostKeys[1] = "username";
			cmccRegPostKeys[2] = "cmrepassWord";
			cmccRegPostKeys[3] = "cmpicValidate";
			cmccRegPostKeys[4] = "checkbox";
			cmccRegPostKeys[5] = "cmPassWordEncode";
		}
	}
}
