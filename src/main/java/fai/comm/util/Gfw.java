/*
 * Writes three kinds of append-only text logs through SingleLog instances that are created on
 * first use, and holds two lookup helpers. writeGfwLog turns each entry into a JSON line plus a
 * value line. It routes the entry by its int type code to a half-hour file whose name carries that
 * code's prefix. writeFileLog and writeKwCheckLog each write one space-separated line into hourly
 * files. Every writer first calls its open method, which creates the directory and the SingleLog
 * once under double-checked locking; if that fails the field stays null and later writes are
 * dropped without error. TYPE_KIND_MAP groups file prefixes under group keys for getOptionType,
 * and KeyWord builds a per-character nested map from a set of words.
 */
package fai.comm.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * All members are static. The three volatile SingleLog fields are the only state that changes
 * after class initialization, and every caller in the JVM shares them.
 */
public class Gfw {
	/**
	 * Folder id that logGfw uses when an entry has no f value; the five-argument writeGfwLog also
	 * passes it.
	 */
	public static final int DEFAULT_FOLDER_ID = 0;
	
	/**
	 * Param keys of one gfw entry. logGfw copies a, i, f and k into the JSON line and writes v on
	 * a separate line after it.
	 */
	public static final class Info {
		public static final String AID = "a";
		public static final String ID = "i";
		public static final String KEY = "k";
		public static final String FOLDER_ID = "f";
		public static final String VALUE = "v";
	}

	/**
	 * Param keys read by writeFileLog(Param). Their values appear in the output line in this
	 * order: aid, app, folderId, fileId, fileType, fileSize, time. FILE_ID is the only key read as
	 * a string; all others are read as int.
	 */
	public static final class FileLog {
		public static final String AID = "aid";
		public static final String APP = "app";
        public static final String FOLDER_ID = "folderId";
		public static final String FILE_ID = "fileId";
		public static final String FILE_TYPE = "fileType";
		public static final String FILE_SIZE = "fileSize";
		public static final String FILE_PATH = "filepath";
		public static final String LOG_TIME = "time";
	}
	
	/*
	 * 根据type的名字创建不同的文件保存同一类type的数据
	 */
	public class Type {
		/**
		 * Group keys of TYPE_KIND_MAP. SITE_KEY has the same text as SITE_PREFIX, but it is only
		 * used as a map key, never as part of a file name.
		 */
		public static final String SITE_KEY = "site";
		public static final String HD_KEY = "hd";
		public static final String FLYER_KEY = "flyer";
		public static final String WX_APP_KEY = "wxapp";
		public static final String KTU_KEY = "ktu";
		public static final String YK_KEY = "yk";
		public static final String WX_AST_KEY = "wxAst";
		public static final String TS_ARTICLE_KEY = "tsArticle";
		public static final String TS_CARD_KEY = "tsCard";
		public static final String TS_MATERIAL_KEY = "tsMaterial";
		public static final String TS_FORM_KEY = "tsForm";
		
		/**
		 * Codes passed as type to writeGfwLog; writeLog maps each one to a *_PREFIX constant.
		 * Codes 0, 14 and 15 have no case there, and neither does any number outside this list, so
		 * all of them are written under UNKNOW_PREFIX. The codes must stay distinct, since
		 * duplicate case labels do not compile.
		 */
		public static final int UNKNOW = 0;
		public static final int ACCT = 1;
		public static final int NEWS = 2;
		public static final int PRODUCT = 3;
		public static final int SITE_COL = 4;
		public static final int SITE_MOUDLE = 5;
		public static final int SITE_SCHEME = 6;
		public static final int MOBI_COL = 7;
		public static final int MOBI_MODULE = 8;
		public static final int FLYER_CONTENT = 9;
		public static final int FLYER_PRODUCT = 10;
		public static final int FLYER_OTHER = 11;
		public static final int FLYER_BULLET = 12;
		public static final int FLYER_MODULE = 13;
		public static final int PC_MGR = 14;
		public static final int WX_MGR = 15;
		public static final int SITE_DOMAIN = 16;
		public static final int FLYER_MSG_BOARD = 17;
		public static final int FLYER_LAYER = 18;
		//站点表单
		public static final int SITE_FORM = 19;
		//微传单快闪
		public static final int FLYER_QUICK_FLASH = 20;

		public static final int SITE_MSG_BOARD = 21;
		public static final int PRODUCT_COMMENT = 22;
		public static final int NEWS_COMMENT = 23;

		public static final int HD_GAME = 24;
		public static final int HD_AWARD_CODE = 25;
		public static final int HD_PLAYER = 26;
		public static final int HD_STAFF = 27;
		public static final int SITE_FORM_SUBMIT = 28;

		//站点
		public static final int SITE = 29;
		
		//微应用
		public static final int WX_APP = 30;
		public static final int WX_APP_NEWS = 31;
		public static final int WX_APP_MODULE = 32;
		public static final int WX_APP_COL = 33;
		public static final int WX_APP_CARD = 34;
		public static final int WX_APP_BOOK = 35;
		public static final int WX_APP_FORM = 36;
		public static final int WX_APP_NEWS_COMMENT = 37;
		public static final int WX_APP_INFO_SYSTEM = 38;	

		//快图文
		public static final int KTU_OTHER = 39;
		public static final int KTU_MODULE_CONTENT = 40;

		public static final int WX_MALL_APP = 41;	
		public static final int WX_MALL_APP_COL = 42;
		public static final int WX_MALL_APP_MODULE = 43;	

		//自定义搜索
		public static final int SITE_CUSTOM_SEARCH_DATA = 44;

		public static final int YK_SERVICE = 45;
		public static final int YK_STORE = 46;
		public static final int YK_TAG = 47;
		public static final int YK_BESPEAK = 48;
		public static final int YK_ASSETS = 49;

		public static final int WX_AST_ZFB_ACT = 50;

		//微信模板消息
		public static final int WX_AST_TEMP_MSG = 51;

		//微信授权
		public static final int WX_AST_AUTH = 52;

		//微信消息
		public static final int WX_AST_MSG = 53;

		//微信菜单
		public static final int WX_AST_MENU = 54;
		public static final int YK_GROUP = 55;

		//名片宝文章
		public static final int TS_ARTICLE = 56;

		//名片宝名片
		public static final int TS_CARD = 57;

		// Card 产品
		public static final int TS_CARD_PRODUCT = 58;

		// Card 标签
		public static final int TS_CARD_LABEL = 59;

		// Card 引销tip
		public static final int TS_CARD_YX_TIP = 60;

		// Card 图片资源
		public static final int TS_CARD_IMG_RES = 61;

		// 相册
		public static final int YK_ALBUM = 62;

		// 会员积分 
		public static final int YK_MEMBER_INTEGRAL = 63;

		// 会员等级
		public static final int YK_MEMBER_LEVEL = 64;

		// 积分商店
		public static final int YK_INTEGRAL_SHOP = 65;

		// 名片宝素材
		public static final int TS_MATERIAL = 66;

		// 名片宝表单
		public static final int TS_FORM = 67;

		// 名片宝表单项
		public static final int TS_FORM_ITEM = 68;

		// CARD产品
		public static final int YK_CARD_PRODUCT = 69;

		// 产品
		public static final int YK_PRODUCT = 70;

		/**
		 * Each prefix becomes part of a gfw file name of the form <time>_<prefix>.gfw, and the
		 * prefixes are the elements of the TYPE_KIND_MAP lists. Renaming one changes which file
		 * new entries land in and what getOptionType returns.
		 */
		public static final String UNKNOW_PREFIX = "unknow";
		public static final String ACCT_PREFIX = "acct";
		public static final String NEWS_PREFIX = "news";
		public static final String PRODUCT_PREFIX = "product";
		public static final String SITE_COL_PREFIX = "siteCol";
		public static final String SITE_MOUDLE_PREFIX = "siteModule";
		public static final String SITE_SCHEME_PREFIX = "siteScheme";
		public static final String MOBI_COL_PREFIX = "mobiCol";
		public static final String MOBI_MODULE_PREFIX = "mobiModule";
		public static final String FLYER_CONTENT_PREFIX = "flyerContent";
		public static final String FLYER_OTHER_PREFIX = "flyerOther";
		public static final String FLYER_PRODUCT_PREFIX = "flyerProduct";
		public static final String FLYER_BULLET_PREFIX = "flyerBullet";
		public static final String FLYER_MODULE_PREFIX = "flyerModule";
		public static final String FLYER_MSG_BOARD_PREFIX = "flyerMsgBoard";
		public static final String FLYER_LAYER_PREFIX = "flyerLayer";
		public static final String FLYER_QUICK_FLASH_PREFIX = "flyerQuickFlash";
		public static final String PC_MGR_PREFIX = "pcMgr";
		public static final String WX_MGR_PREFIX = "wxMgr";
		public static final String SITE_DOMAIN_PREFIX = "siteDomain";
		public static final String SITE_FORM_PREFIX = "siteForm";
		public static final String SITE_MSG_BOARD_PREFIX = "msgBoard";
		public static final String PRODUCT_COMMENT_PREFIX = "productComment";
		public static final String NEWS_COMMENT_PREFIX = "newsComment";
		
		public static final String HD_GAME_PREFIX = "hdGame";
		public static final String HD_AWARD_CODE_PREFIX = "hdAwardCode";
		public static final String HD_PLAYER_PREFIX = "hdPlayer";
		public static final String HD_STAFF_PREFIX = "hdStaff";

		public static final String SITE_FORM_SUBMIT_PREFIX = "siteFormSubmit";

		public static final String SITE_PREFIX = "site";
		public static final String SITE_CUSTOM_SEARCH_DATA_PREFIX = "siteCustomSearchData";
		
		public static final String WX_APP_PREFIX = "wxApp";
		public static final String WX_APP_NEWS_PREFIX = "wxappNews";
		public static final String WX_APP_MODULE_PREFIX = "wxappModule";
		public static final String WX_APP_COL_PREFIX = "wxappCol";
		public static final String WX_APP_CARD_PREFIX = "wxappCard";
		public static final String WX_APP_BOOK_PREFIX = "wxappBook";
		public static final String WX_APP_FORM_PREFIX = "wxappForm";
		public static final String WX_APP_NEWS_COMMENT_PREFIX = "wxappNewsComment";
		public static final String WX_APP_INFO_SYSTEM_PREFIX = "wxappInfoSystem";
		public static final String WX_MALL_APP_PREFIX = "wxMallApp";
		public static final String WX_MALL_APP_MODULE_PREFIX = "wxMallAppModule";
		public static final String WX_MALL_APP_COL_PREFIX = "wxMallAppCol";
			
		public static final String KTU_OTHER_PREFIX = "ktuOther";
		public static final String KTU_MODULE_CONTENT_PREFIX = "ktuModuleContent";

		public static final String YK_SERVICE_PREFIX = "ykService";
		public static final String YK_STORE_PREFIX = "ykStore";
		public static final String YK_TAG_PREFIX = "ykTag";
		public static final String YK_BESPEAK_PREFIX = "ykBespeak";
		public static final String YK_ASSETS_PREFIX = "ykAssets";
		public static final String YK_GROUP_PREFIX = "ykGroup";
		public static final String YK_ALBUM_PREFIX = "ykAlbum";
		public static final String YK_MEMBER_INTEGRAL_PREFIX = "ykMemberIntegral";
		public static final String YK_MEMBER_LEVEL_PREFIX = "ykMemberLevel";
		public static final String YK_INTEGRAL_SHOP_PREFIX = "ykIntegralShop";
		public static final String YK_CARD_PRODUCT_PREFIX = "ykCardProduct";
		public static final String YK_PRODUCT_PREFIX = "ykProduct";

		public static final String WX_AST_ZFB_ACT_PREFIX = "wxAstZfbAct";
		public static final String WX_AST_TEMP_MSG_PREFIX = "wxAstTempMsg";
		public static final String WX_AST_AUTH_PREFIX = "wxAstAuth";
		public static final String WX_AST_MSG_PREFIX = "wxAstMsg";
		public static final String WX_AST_MENU_PREFIX = "wxAstMenu";

		public static final String TS_ARTICLE_PREFIX = "tsArticle";
		public static final String TS_CARD_PREFIX = "tsCard";
		public static final String TS_CARD_PRODUCT_PREFIX = "tsCardProduct";
		public static final String TS_CARD_LABEL_PREFIX = "tsCardLabel";
		public static final String TS_CARD_YX_TIP_PREFIX = "tsCardYxTip";
		public static final String TS_CARD_IMG_RES_PREFIX = "tsCardImgRes";

		public static final String TS_MATERIAL_PREFIX = "tsMaterial";

		public static final String TS_FORM_PREFIX = "tsForm";
		public static final String TS_FORM_ITEM_PREFIX = "tsFormItem";
	}

	/**
	 * Maps each group key to its list of file prefixes. It is filled only in the static block
	 * below and read only by getOptionType. A plain HashMap works here because all writes happen
	 * during class initialization, which the JVM completes before any other thread can use the
	 * class.
	 */
	private static final Map<String, FaiList<String>> TYPE_KIND_MAP = new HashMap<String, FaiList<String>>();

	static {
		// The site group also holds the WX_MALL_APP prefixes and the custom search prefix, so
		// looking up "site" returns those along with the site and account prefixes.
		FaiList<String> siteList = new FaiList<String>();
		siteList.add(Type.ACCT_PREFIX);
		siteList.add(Type.NEWS_PREFIX);
		siteList.add(Type.PRODUCT_PREFIX);
		siteList.add(Type.SITE_COL_PREFIX);
		siteList.add(Type.SITE_MOUDLE_PREFIX);
		siteList.add(Type.SITE_SCHEME_PREFIX);
		siteList.add(Type.MOBI_COL_PREFIX);
		siteList.add(Type.MOBI_MODULE_PREFIX);
		siteList.add(Type.PRODUCT_COMMENT_PREFIX);
		siteList.add(Type.SITE_MSG_BOARD_PREFIX);
		siteList.add(Type.NEWS_COMMENT_PREFIX);
		siteList.add(Type.SITE_FORM_PREFIX);
		siteList.add(Type.SITE_FORM_SUBMIT_PREFIX);
		siteList.add(Type.SITE_DOMAIN_PREFIX);
		siteList.add(Type.SITE_PREFIX);
		siteList.add(Type.WX_MALL_APP_PREFIX);
		siteList.add(Type.WX_MALL_APP_COL_PREFIX);
		siteList.add(Type.WX_MALL_APP_MODULE_PREFIX);
		siteList.add(Type.SITE_CUSTOM_SEARCH_DATA_PREFIX);
		TYPE_KIND_MAP.put(Type.SITE_KEY, siteList);

		FaiList<String> flyerList = new FaiList<String>();
		flyerList.add(Type.FLYER_CONTENT_PREFIX);
		flyerList.add(Type.FLYER_OTHER_PREFIX);
		flyerList.add(Type.FLYER_PRODUCT_PREFIX);
		flyerList.add(Type.FLYER_BULLET_PREFIX);
		flyerList.add(Type.FLYER_MODULE_PREFIX);
		flyerList.add(Type.FLYER_MSG_BOARD_PREFIX);
		flyerList.add(Type.FLYER_LAYER_PREFIX);
		flyerList.add(Type.FLYER_QUICK_FLASH_PREFIX);
		TYPE_KIND_MAP.put(Type.FLYER_KEY, flyerList);

		FaiList<String> hdList = new FaiList<String>();
		hdList.add(Type.HD_GAME_PREFIX);
		hdList.add(Type.HD_AWARD_CODE_PREFIX);
		hdList.add(Type.HD_STAFF_PREFIX);
		hdList.add(Type.HD_PLAYER_PREFIX);
		TYPE_KIND_MAP.put(Type.HD_KEY, hdList);

		FaiList<String> wxappList = new FaiList<String>();
		wxappList.add(Type.WX_APP_PREFIX);
		wxappList.add(Type.WX_APP_BOOK_PREFIX);
		wxappList.add(Type.WX_APP_CARD_PREFIX);
		wxappList.add(Type.WX_APP_COL_PREFIX);
		wxappList.add(Type.WX_APP_FORM_PREFIX);
		wxappList.add(Type.WX_APP_MODULE_PREFIX);
		wxappList.add(Type.WX_APP_NEWS_PREFIX);
		TYPE_KIND_MAP.put(Type.WX_APP_KEY, wxappList);

		// Groups can be small: "ktu" maps to two prefixes. The ts keys below each get their own
		// group, so "tsCard" returns five prefixes while "tsArticle" and "tsMaterial" return one
		// each.
		FaiList<String> ktuList = new FaiList<String>();
		ktuList.add(Type.KTU_OTHER_PREFIX);
		ktuList.add(Type.KTU_MODULE_CONTENT_PREFIX);
		TYPE_KIND_MAP.put(Type.KTU_KEY, ktuList);

		FaiList<String> ykList = new FaiList<String>();
		ykList.add(Type.YK_SERVICE_PREFIX);
		ykList.add(Type.YK_STORE_PREFIX);
		ykList.add(Type.YK_TAG_PREFIX);
		ykList.add(Type.YK_BESPEAK_PREFIX);
		ykList.add(Type.YK_ASSETS_PREFIX);
		ykList.add(Type.YK_GROUP_PREFIX);
		ykList.add(Type.YK_ALBUM_PREFIX);
		ykList.add(Type.YK_MEMBER_INTEGRAL_PREFIX);
		ykList.add(Type.YK_MEMBER_LEVEL_PREFIX);
		ykList.add(Type.YK_INTEGRAL_SHOP_PREFIX);
		ykList.add(Type.YK_CARD_PRODUCT_PREFIX);
		ykList.add(Type.YK_PRODUCT_PREFIX);
		TYPE_KIND_MAP.put(Type.YK_KEY, ykList);

		FaiList<String> wxAstList = new FaiList<String>();
		wxAstList.add(Type.WX_AST_ZFB_ACT_PREFIX);
		wxAstList.add(Type.WX_AST_TEMP_MSG_PREFIX);
		wxAstList.add(Type.WX_AST_AUTH_PREFIX);
		wxAstList.add(Type.WX_AST_MSG_PREFIX);
		wxAstList.add(Type.WX_AST_MENU_PREFIX);
		TYPE_KIND_MAP.put(Type.WX_AST_KEY, wxAstList);

		FaiList<String> tsArticleList = new FaiList<String>();
		tsArticleList.add(Type.TS_ARTICLE_PREFIX);
		TYPE_KIND_MAP.put(Type.TS_ARTICLE_KEY, tsArticleList);

		FaiList<String> tsCardList = new FaiList<String>();
		tsCardList.add(Type.TS_CARD_PREFIX);
		tsCardList.add(Type.TS_CARD_PRODUCT_PREFIX);
		tsCardList.add(Type.TS_CARD_LABEL_PREFIX);
		tsCardList.add(Type.TS_CARD_YX_TIP_PREFIX);
		tsCardList.add(Type.TS_CARD_IMG_RES_PREFIX);
		TYPE_KIND_MAP.put(Type.TS_CARD_KEY, tsCardList);

		FaiList<String> tsMaterialList = new FaiList<String>();
		tsMaterialList.add(Type.TS_MATERIAL_PREFIX);
		TYPE_KIND_MAP.put(Type.TS_MATERIAL_KEY, tsMaterialList);

		FaiList<String> tsFormList = new FaiList<String>();
		tsFormList.add(Type.TS_FORM_PREFIX);
		tsFormList.add(Type.TS_FORM_ITEM_PREFIX);
		TYPE_KIND_MAP.put(Type.TS_FORM_KEY, tsFormList);
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller that changes it changes what every
	 * later caller sees. Only group keys match: "ktu" gives [ktuOther, ktuModuleContent], while
	 * "news" and null give null.
	 */
	public static FaiList<String> getOptionType(String typeKey) {
		if(TYPE_KIND_MAP.containsKey(typeKey)) {
			return TYPE_KIND_MAP.get(typeKey);
		}
		return null;
	}
	
	/**
	 * Builds a character trie from a set of words out of nested raw HashMaps. Each node maps a
	 * Character to its child node and also holds a String key "isEnd" with value "0" or "1". Code
	 * that reads the result walks it the same way.
	 */
	public static final class KeyWord {
		/**
		 * 将敏感词汇初始化到HashMap中
		 * @param words 敏感词集合
		 */
		@SuppressWarnings("rawtypes")
		public static final Map init(Set<String> words){
			// Builds a new map on every call; nothing is cached between calls.
			return addWordToHashMap(words);
		}

		/**
		 * Example: adding "ab" and "abc" in either order gives root{a:{isEnd:0, b:{isEnd:1,
		 * c:{isEnd:1}}}}. Shared prefixes reuse nodes, and the node for the last character of
		 * every word ends with isEnd "1".
		 */
		private static final Map addWordToHashMap(Set<String> wordSet) {
			// The initial capacity equals the word count. A null set throws NullPointerException
			// here, and a null element throws it at key.length().
			Map wordMap = new HashMap(wordSet.size());
			String key = null;
			Map nowMap = null;
			Map<String, String> newMap = null;
			Iterator<String> iterator = wordSet.iterator();

			while (iterator.hasNext()) {
				key = iterator.next(); // 关键字
				// Each word starts again from the root.
				nowMap = wordMap;
				// An empty word runs no iteration and adds nothing, so the root is never marked as
				// a word end.
				for (int i = 0; i < key.length(); i++) {
					char keyChar = key.charAt(i); // 转换成char型
					// The char is boxed to Character, so the lookup can never match the String key
					// "isEnd" stored in the same map.
					Object tempMap = nowMap.get(keyChar); // 获取

					if (tempMap != null) { // 如果存在该key，直接赋值
						nowMap = (Map) tempMap;
					} else { // 不存在则，构建一个map，同时将isEnd设置为0，因为他不是最后一个
						// A new node starts with isEnd "0" so that a node passed through on the
						// way to a longer word is not reported as a word end.
						newMap = new HashMap<String, String>();
						newMap.put("isEnd", "0"); // 不是最后一个
						nowMap.put(keyChar, newMap);
						nowMap = newMap;
					}
					// Setting isEnd "1" here also overwrites a "0" on a node that already existed.
					// That is how "ab" gets marked when "abc" was added first.
					if (i == key.length() - 1) {
						nowMap.put("isEnd", "1"); // 最后一个
					}
				}
			}
			return wordMap;
		}
	}

	/**
	 * 根据传入操作和数据写入记录
	 * @param type 业务类型
	 * @param dataList 操作的数据数组, key=a, i, f, k, v的对应值
	 * @return
	 */
	public static int writeGfwLog(int type, FaiList<Param> dataList) {
		// Returns -2 for a null or empty list, otherwise 0. A result of 0 does not mean anything
		// was written: entries without v are skipped, and failures to open or write are only
		// logged.
		int rt = -1;

		if (dataList == null || dataList.isEmpty()) {
			rt = -2;
			Log.logDbg("request gfw data error: %s", dataList);
			return rt;
		}

		// Must run before logGfw, because writeLog drops everything while gfwLogs_slog is null.
		open();

		logGfw(type, dataList);
		rt = 0;
		return rt;
	}

	/**
	 * 根据传入操作和数据写入上传文件记录
	 * 记录 aid, app, folderId, fileId, fileType, fileSize, time
	 * @return
	 */
	public static int writeFileLog(Param data) {
		// Returns -2 for null or empty data, otherwise 0, whether or not the line reached the
		// file.
		int rt = -1;

		if (data == null || data.isEmpty()) {
			rt = -2;
			return rt;
		}
		openFileUploadLog();
		int aid = data.getInt(FileLog.AID);
		int app = data.getInt(FileLog.APP);
        int folderId = data.getInt(FileLog.FOLDER_ID);
		String id = data.getString(FileLog.FILE_ID); 
		int fileType = data.getInt(FileLog.FILE_TYPE); 
		int size = data.getInt(FileLog.FILE_SIZE); 
		// The logged time is the caller's value, but the file name below is built from the current
		// clock, so the two can differ.
		int time = data.getInt(FileLog.LOG_TIME);
		// Example: aid 10, app 2, folderId 0, fileId x1, fileType 3, size 512 and time t give the
		// line "10 2 0 x1 3 512 t" followed by a newline.
		StringBuilder buf = new StringBuilder(128);
		buf.append(aid).append(" ");
		buf.append(app).append(" ");
        buf.append(folderId).append(" ");
		buf.append(id).append(" ");
		buf.append(fileType).append(" ");
		buf.append(size).append(" ");
		buf.append(time).append("\n");
		Calendar now = Calendar.getInstance();
		writeFileLog(now, buf.toString());
		rt = 0;
		return rt;
	}
	
	/*
	 * 记录关键词检查日志
	 */
	public static int writeKwCheckLog(int aid, int bssId, int userType) {
		// Does no argument checks and always returns 0. The line ends with epoch milliseconds
		// taken from the same Calendar that chooses the hourly file, so the timestamp and the file
		// name always agree.
		int rt = -1;

		openKwCheckLog();
		StringBuilder buf = new StringBuilder(128);
		Calendar now = Calendar.getInstance();
		buf.append(aid).append(" ");
		buf.append(bssId).append(" ");
		buf.append(userType).append(" ");
		buf.append(now.getTimeInMillis()).append("\n");
		writeKwCheckLog(now, buf.toString());
		rt = 0;
		return rt;
	}

	/**
	 * 根据传入操作和数据写入记录
	 * @param type 业务类型
	 * @param aid 站点id
	 * @param id 根据不同业务传入不同id
	 * @param key 根据场景传根据key
	 * @param value 改动值 
	 * @return
	 */
	public static int writeGfwLog(int type, int aid, int folderId, int id, String key, String value) {
		int rt = -1;
		
		// Wraps the arguments in a one-entry list so the single-value call goes through the same
		// logGfw path. A null value makes logGfw skip the entry, and nothing is written.
		FaiList<Param> gfwDataList = new FaiList<Param>();
		Param gfwData = new Param();
		gfwData.setInt(Info.AID, aid);
		gfwData.setInt(Info.ID, id);
		gfwData.setInt(Info.FOLDER_ID, folderId);
		gfwData.setString(Info.KEY, key);
		gfwData.setString(Info.VALUE, value);
		gfwDataList.add(gfwData);
		
		open();
		
		logGfw(type, gfwDataList);
		rt = 0;
		return rt;
	}
	
	/**
	 * Same as the six-argument form, with folder DEFAULT_FOLDER_ID.
	 */
	public static int writeGfwLog(int type, int aid, int id, String key, String value) {
		return writeGfwLog(type, aid, DEFAULT_FOLDER_ID, id, key, value);
	}

	/**
	 * Directory for the gfw files. Its String value is also the lock object in open().
	 */
	private static String gfwLogs_Dir = "/home/faier/logs/gfw/";	
	/**
	 * Declared volatile so that the unlocked null test in open() sees a fully built SingleLog
	 * created by another thread.
	 */
	private static volatile SingleLog gfwLogs_slog = null;
	
	/**
	 * Creates the directory and the SingleLog on first use. The unlocked check keeps the common
	 * path free of locking. The second check inside the lock stops two threads that both saw null
	 * from each creating an instance. On failure the field stays null, so the next call tries
	 * again.
	 */
	private static void open() {
		if (gfwLogs_slog != null) {
			return;
		}
		
		synchronized (gfwLogs_Dir) {
			if (gfwLogs_slog != null) {
				return;
			}
			
			try {
				FileEx.mkdirs(gfwLogs_Dir);
				gfwLogs_slog = new SingleLog();
			} catch (Exception exp) {
				Log.logDbg("create single log error");
				exp.printStackTrace();
				gfwLogs_slog = null;
			}
		}
	}

	private static String fileUpload_Dir = "/home/faier/logs/fileUpload/";	
	private static volatile SingleLog fileUpload_slog = null;
	
	/**
	 * Same double-checked creation as open(), but for the file upload log, with its own directory
	 * and lock.
	 */
	private static void openFileUploadLog() {
		if (fileUpload_slog != null) {
			return;
		}
		
		synchronized (fileUpload_Dir) {
			if (fileUpload_slog != null) {
				return;
			}
			
			try {
				FileEx.mkdirs(fileUpload_Dir);
				fileUpload_slog = new SingleLog();
			} catch (Exception exp) {
				Log.logDbg("create single log error");
				exp.printStackTrace();
				fileUpload_slog = null;
			}
		}
	}

	/*
	 * 标记统计
	 */
	private static void logGfw(int type, FaiList<Param> dataList) {
		// A single try covers the whole loop. An exception while reading or encoding one entry
		// therefore skips all entries after it. Errors inside writeLog are caught there and do not
		// stop the loop.
		try {
			for (Param tmpData : dataList) {
				String value = tmpData.getString(Info.VALUE);
				if (value == null) {
					continue;
				}

				// Copies only a, i, f and k, so the JSON line never carries v or any other key
				// from the caller's Param. f falls back to DEFAULT_FOLDER_ID when it is missing.
				Param newTmpData = new Param();
				newTmpData.setInt(Info.AID, tmpData.getInt(Info.AID));
				newTmpData.setInt(Info.ID, tmpData.getInt(Info.ID));
				newTmpData.setInt(Info.FOLDER_ID, tmpData.getInt(Info.FOLDER_ID, DEFAULT_FOLDER_ID));
				newTmpData.setString(Info.KEY, tmpData.getString(Info.KEY));
				// The clock is read once per entry, so entries from one call can land in different
				// half-hour files if the call crosses a boundary.
				Calendar now = Calendar.getInstance();
				StringBuilder buf = new StringBuilder(128);
				// Each entry takes two lines: the JSON of the four ids, then "v=" followed by
				// Encoder.encodeJson(value).
				buf.append(newTmpData.toJson()).append("\n");
				buf.append("v=" + Encoder.encodeJson(value)).append("\n");
				writeLog(now, buf.toString(), type);
			}
		} catch (Exception exp) {
			Log.logErr(exp, "gfwStat log Exception err");
		}
	}
	
	/**
	 * Chooses the target file from the type code and the time, then hands content to the shared
	 * SingleLog. Any exception is logged and swallowed, so callers never see a failure.
	 */
	private static void writeLog(Calendar now, String content, int type) {
		// Opening failed earlier; the entry is dropped without an error.
		if (gfwLogs_slog == null) {
			// NOT to crash our program, though illegal gfwLog...
			return;
		}
		try {
			String namePrefix = "";
			// Example: type 2 (NEWS) gives "news", type 62 gives "ykAlbum", and 14 or any unlisted
			// code gives "unknow".
			switch (type) {
				case Type.ACCT:
					namePrefix = Type.ACCT_PREFIX;
					break;
				case Type.NEWS:
					namePrefix = Type.NEWS_PREFIX;
					break;
				case Type.PRODUCT:
					namePrefix = Type.PRODUCT_PREFIX;
					break;
				case Type.SITE_COL:
					namePrefix = Type.SITE_COL_PREFIX;
					break;
				case Type.SITE_MOUDLE:
					namePrefix = Type.SITE_MOUDLE_PREFIX;
					break;
				case Type.MOBI_COL:
					namePrefix = Type.MOBI_COL_PREFIX;
					break;
				case Type.MOBI_MODULE:
					namePrefix = Type.MOBI_MODULE_PREFIX;
					break;
				case Type.FLYER_PRODUCT:
					namePrefix = Type.FLYER_PRODUCT_PREFIX;
					break;
				case Type.FLYER_CONTENT:
					namePrefix = Type.FLYER_CONTENT_PREFIX;
					break;
				case Type.FLYER_BULLET:
					namePrefix = Type.FLYER_BULLET_PREFIX;
					break;
				case Type.FLYER_MODULE:
					namePrefix = Type.FLYER_MODULE_PREFIX;
					break;
				case Type.FLYER_OTHER:
					namePrefix = Type.FLYER_OTHER_PREFIX;
					break;
				case Type.FLYER_MSG_BOARD:
					namePrefix = Type.FLYER_MSG_BOARD_PREFIX;
					break;
				case Type.FLYER_LAYER:
					namePrefix = Type.FLYER_LAYER_PREFIX;
					break;
				case Type.FLYER_QUICK_FLASH:
					namePrefix = Type.FLYER_QUICK_FLASH_PREFIX;
					break;
				case Type.SITE_MSG_BOARD:
					namePrefix = Type.SITE_MSG_BOARD_PREFIX;
					break;
				case Type.PRODUCT_COMMENT:
					namePrefix = Type.PRODUCT_COMMENT_PREFIX;
					break;
				case Type.NEWS_COMMENT:
					namePrefix = Type.NEWS_COMMENT_PREFIX;
					break;
				case Type.HD_GAME:
					namePrefix = Type.HD_GAME_PREFIX;
					break;
				case Type.HD_AWARD_CODE:
					namePrefix = Type.HD_AWARD_CODE_PREFIX;
					break;
				case Type.HD_STAFF:
					namePrefix = Type.HD_STAFF_PREFIX;
					break;
				case Type.HD_PLAYER:
					namePrefix = Type.HD_PLAYER_PREFIX;
					break;
				case Type.SITE_SCHEME:
					namePrefix = Type.SITE_SCHEME_PREFIX;
					break;
				case Type.SITE_FORM:
					namePrefix = Type.SITE_FORM_PREFIX;
					break;
				case Type.SITE_FORM_SUBMIT:
					namePrefix = Type.SITE_FORM_SUBMIT_PREFIX;
					break;
				case Type.SITE_DOMAIN:
					namePrefix = Type.SITE_DOMAIN_PREFIX;
					break;
				case Type.SITE:
					namePrefix = Type.SITE_PREFIX;
					break;
				case Type.WX_APP:
					namePrefix = Type.WX_APP_PREFIX;
					break;
				case Type.WX_APP_NEWS:
					namePrefix = Type.WX_APP_NEWS_PREFIX;
					break;
				case Type.WX_APP_MODULE:
					namePrefix = Type.WX_APP_MODULE_PREFIX;
					break;
				case Type.WX_APP_COL:
					namePrefix = Type.WX_APP_COL_PREFIX;
					break;
				case Type.WX_APP_CARD:
					namePrefix = Type.WX_APP_CARD_PREFIX;
					break;
				case Type.WX_APP_BOOK:
					namePrefix = Type.WX_APP_BOOK_PREFIX;
					break;
				case Type.WX_APP_FORM:
					namePrefix = Type.WX_APP_FORM_PREFIX;
					break;
				case Type.WX_APP_NEWS_COMMENT:
					namePrefix = Type.WX_APP_NEWS_COMMENT_PREFIX;
					break;
				case Type.WX_APP_INFO_SYSTEM:
					namePrefix = Type.WX_APP_INFO_SYSTEM_PREFIX;
					break;
				case Type.KTU_OTHER:
					namePrefix = Type.KTU_OTHER_PREFIX;
					break;
				case Type.KTU_MODULE_CONTENT:
					namePrefix = Type.KTU_MODULE_CONTENT_PREFIX;
					break;
				case Type.WX_MALL_APP:
					namePrefix = Type.WX_MALL_APP_PREFIX;
					break;
				case Type.WX_MALL_APP_COL:
					namePrefix = Type.WX_MALL_APP_COL_PREFIX;
					break;
				case Type.WX_MALL_APP_MODULE:
					namePrefix = Type.WX_MALL_APP_MODULE_PREFIX;
					break;
				case Type.SITE_CUSTOM_SEARCH_DATA:
					namePrefix = Type.SITE_CUSTOM_SEARCH_DATA_PREFIX;
					break;
				case Type.YK_SERVICE:
					namePrefix = Type.YK_SERVICE_PREFIX;
					break;
				case Type.YK_STORE:
					namePrefix = Type.YK_STORE_PREFIX;
					break;
				case Type.YK_TAG:
					namePrefix = Type.YK_TAG_PREFIX;
					break;
				case Type.YK_BESPEAK:
					namePrefix = Type.YK_BESPEAK_PREFIX;
					break;
				case Type.YK_ASSETS:
					namePrefix = Type.YK_ASSETS_PREFIX;
					break;
				case Type.WX_AST_ZFB_ACT:
					namePrefix = Type.WX_AST_ZFB_ACT_PREFIX;
					break;
				case Type.WX_AST_TEMP_MSG:
					namePrefix = Type.WX_AST_TEMP_MSG_PREFIX;
					break;
				case Type.WX_AST_AUTH:
					namePrefix = Type.WX_AST_AUTH_PREFIX;
					break;
				case Type.WX_AST_MSG:
					namePrefix = Type.WX_AST_MSG_PREFIX;
					break;
				case Type.WX_AST_MENU:
					namePrefix = Type.WX_AST_MENU_PREFIX;
					break;
				case Type.YK_GROUP:
					namePrefix = Type.YK_GROUP_PREFIX;
					break;
				case Type.TS_ARTICLE:
					namePrefix = Type.TS_ARTICLE_PREFIX;
					break;
				case Type.TS_CARD:
					namePrefix = Type.TS_CARD_PREFIX;
					break;
				case Type.TS_CARD_PRODUCT:
					namePrefix = Type.TS_CARD_PRODUCT_PREFIX;
					break;
				case Type.TS_CARD_LABEL:
					namePrefix = Type.TS_CARD_LABEL_PREFIX;
					break;
				case Type.TS_CARD_YX_TIP:
					namePrefix = Type.TS_CARD_YX_TIP_PREFIX;
					break;
				case Type.TS_CARD_IMG_RES:
					namePrefix = Type.TS_CARD_IMG_RES_PREFIX;
					break;
				case Type.YK_ALBUM:
					namePrefix = Type.YK_ALBUM_PREFIX;
					break;
				case Type.YK_MEMBER_INTEGRAL:
					namePrefix = Type.YK_MEMBER_INTEGRAL_PREFIX;
					break;
				case Type.YK_MEMBER_LEVEL:
					namePrefix = Type.YK_MEMBER_LEVEL_PREFIX;
					break;
				case Type.YK_INTEGRAL_SHOP:
					namePrefix = Type.YK_INTEGRAL_SHOP_PREFIX;
					break;
				case Type.TS_MATERIAL:
					namePrefix = Type.TS_MATERIAL_PREFIX;
					break;
				case Type.TS_FORM:
					namePrefix = Type.TS_FORM_PREFIX;
					break;
				case Type.TS_FORM_ITEM:
					namePrefix = Type.TS_FORM_ITEM_PREFIX;
					break;
				case Type.YK_CARD_PRODUCT:
					namePrefix = Type.YK_CARD_PRODUCT_PREFIX;
					break;
				case Type.YK_PRODUCT:
					namePrefix = Type.YK_PRODUCT_PREFIX;
					break;
				default:
					namePrefix = Type.UNKNOW_PREFIX;
					break;
			}
			
			// A new formatter is created on each call because SimpleDateFormat keeps mutable state
			// and this method can run on many threads at once.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
			String fileTime = df.format(now.getTime());
			// Characters 10 and 11 are the minutes. Minutes 00 to 29 become 00 and minutes 30 to
			// 59 become 30. A write at 14:47 therefore goes to yyyyMMdd1430_<prefix>.gfw, and one
			// at 14:05 goes to yyyyMMdd1400_<prefix>.gfw, so each file covers half an hour.
			if (Integer.parseInt(fileTime.substring(10, 12)) < 30) {
				fileTime = fileTime.substring(0, 10) + "00";
			} else {
				fileTime = fileTime.substring(0, 10) + "30";
			}
			StringBuilder fileBuf = new StringBuilder(32);
			// For NEWS at 14:47 the path is gfwLogs_Dir + "yyyyMMdd1430" + "_news.gfw".
			fileBuf.append(gfwLogs_Dir).append(fileTime).append("_").append(namePrefix).append(".gfw");
			String file = fileBuf.toString();
			// The target path is passed on every call, so one SingleLog instance serves every type
			// and every time slot.
			gfwLogs_slog.log(file, content);
		} catch (Exception exp) {
			Log.logErr(exp, "write gfw log err");
		}
	}
	
	/**
	 * Hourly files using the pattern yyyyMMddHH: every line written during one hour of the current
	 * clock goes to the same yyyyMMddHH.fileupload file.
	 */
	private static void writeFileLog(Calendar now, String content) {
		if (fileUpload_slog == null) {
			// NOT to crash our program, though illegal log...
			return;
		}
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHH");
			StringBuilder fileBuf = new StringBuilder(32);
			fileBuf.append(fileUpload_Dir).append(df.format(now.getTime())).append(".fileupload");
			String file = fileBuf.toString();
			fileUpload_slog.log(file, content);
		} catch (Exception exp) {
			Log.logErr(exp, "write fileupload log err");
		}
	}

	/**
	 * Directory for the keyword check logs; its String value is also the lock object in
	 * openKwCheckLog().
	 */
	private static String kwCheck_Dir = "/home/faier/logs/kwCheck/";	
	private static volatile SingleLog kwCheck_slog = null;
		
	/**
	 * Same double-checked creation as open(), for the keyword check log.
	 */
	private static void openKwCheckLog() {
		if (kwCheck_slog != null) {
			return;
		}
		
		synchronized (kwCheck_Dir) {
			if (kwCheck_slog != null) {
				return;
			}
			
			try {
				FileEx.mkdirs(kwCheck_Dir);
				kwCheck_slog = new SingleLog();
			} catch (Exception exp) {
				Log.logDbg("create single log error");
				exp.printStackTrace();
				kwCheck_slog = null;
			}
		}
	}

	/**
	 * Hourly files named yyyyMMddHH.log in kwCheck_Dir, chosen from the Calendar the caller
	 * passes. As with the other writers, a null instance drops the line and any exception is only
	 * logged.
	 */
	private static void writeKwCheckLog(Calendar now, String content) {
		if (kwCheck_slog == null) {
			// NOT to crash our program, though illegal log...
			return;
		}
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHH");
			StringBuilder fileBuf = new StringBuilder(32);
			fileBuf.append(kwCheck_Dir).append(df.format(now.getTime())).append(".log");
			String file = fileBuf.toString();
			kwCheck_slog.log(file, content);
		} catch (Exception exp) {
			Log.logErr(exp, "write fileupload log err");
		}
	}
}
