/*
 * Maps a character to its pinyin readings, taken from a config whose keys are hexadecimal
 * character codes and whose values are lists of readings. The first lookup loads that config into
 * a static map; getStriped then formats the readings by case mode and optional tone suffix. The
 * char and String wrappers fall back to the character itself when it has no entry, and toPinyin
 * joins the result for every character of a string.
 */
package fai.comm.util;

import java.util.HashMap;

public class PinyinUtil {
	/**  数据库配置 */
	private static final String DB_CONF_KEY = "pinyinDb";
	private static final String DB_CONF_FILE = "/home/appsvc/etc/env/web/pinyin.conf";
	
	/**
	 * Case modes for getStriped; any other value matches no case, so nothing is appended and the
	 * result is an empty string.
	 */
	public static final class Mode {
		public static final int LOWERCASE = 1;  // 小写 de
		public static final int FIRSTCAPITALIZE = 2; // 首字母大写 De
		public static final int UPPERCASE = 3; // 全部大写 DE
	}
	
	/**
	 * 获取数据库	
	 * @return 拼音配置，加载失败时为null
	 */
	public static final Param getPinyinDb() {
		Param initInfo = ConfPool.getConf(DB_CONF_KEY, DB_CONF_FILE);
		if(initInfo == null) {
			Log.logErr("init res conf error!");
            return null;
        }
		return initInfo;
	}
	
	/** 存放数据库map */
	private static final HashMap<Integer, FaiList<String>> m_dbmap = new HashMap<>();
	/** m_dbmap填好之后才置true, 之后只读 */
	private static volatile boolean s_dbmapReady = false;
	/**
	 * Returns without setting s_dbmapReady when the config can't be loaded, so the next lookup
	 * tries again; the flag is rechecked under the lock so only one thread fills the map.
	 */
	private static final void setDbMap() {
		Param info = getPinyinDb();
		if (info == null) {
			return;
		}
		synchronized (m_dbmap) {
			if (s_dbmapReady) {
				return;
			}
			for(String key : info.keySet()) { 
				FaiList<String> tmpValList = info.getList(key);
				// Keys are parsed as base 16 so they match the char code used in getStriped, e.g.
				// key "4e00" is stored as 19968.
				m_dbmap.put(Integer.valueOf(key, 16), tmpValList);
			}
			// Set only after every put, so a thread that reads true through the volatile flag also
			// sees the filled map.
			s_dbmapReady = true;
		}
	}
	
	/**
	 * 根据汉字拼音生成带数字的字符串
	 * @param c 
	 * @param mode 模式
	 * @param withNumber 带音调
	 * @param isGetFirstPinyin 是否仅需要第一个拼音(如微,返回wei,weng等)
	 * @return
	 */
	public static final String getStriped(char c, int mode, boolean withNumber, boolean isGetFirstPinyin) {
		if (!s_dbmapReady) {
			setDbMap();
		}
		
		// Null both when the config never loaded and when the char has no entry; the wrappers turn
		// that into the char itself.
		FaiList<String> stripedList = m_dbmap.get((int)c);
		if (stripedList == null) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		
		String s;
		for(int i = 0; i < stripedList.size(); ++i) {
			s = stripedList.get(i);
			if(!withNumber) {
				// Drops the last character of each reading when withNumber is false, e.g. a
				// 4-character reading becomes its first 3.
				s = s.substring(0, s.length() - 1);
			}
			
			switch(mode) {
				case Mode.LOWERCASE:
					// With isGetFirstPinyin only the first reading in the list is returned;
					// otherwise all readings are concatenated with no separator.
					if(isGetFirstPinyin)
						return s;
					sb.append(s);
					break;
				case Mode.FIRSTCAPITALIZE:
					if(isGetFirstPinyin)
						return Str.toUpperCaseFirstOne(s);
					sb.append(Str.toUpperCaseFirstOne(s));
					break;
				case Mode.UPPERCASE:
					if(isGetFirstPinyin)
						return s.toUpperCase();
					sb.append(s.toUpperCase());
					break;
			}
		}
		return sb.toString();
	}
	
	/**
	 * 获取某字的第一个拼音
	 * @param c
	 * @param withNumber
	 * @return
	 */
	public static final String getFirstPinyin(char c, int mode, boolean withNumber) {
		String firstPinyin = getStriped(c, mode, withNumber, true);
		if(firstPinyin == null)
			return String.valueOf(c);
		return firstPinyin;
	}
	
	/**
	 * 获取某一字拼音
	 * @param c
	 * @param withNumber
	 * @return
	 */
	public static final String getStringStriped(char c, int mode, boolean withNumber) {
		String striped = getStriped(c, mode, withNumber, false);
		if(striped == null)
			return String.valueOf(c);
		return striped;
	}
	
	/**
	 * 获取某一字拼音
	 * @param s
	 * @param withNumber
	 * @return
	 */
	public static final String getStringStriped(String s, int mode, boolean withNumber) {
		if (s == null || s.isEmpty()) {
			return null;
		}
		// Only the first character of s is converted; null or empty s gives null rather than a
		// fallback.
		char c = s.charAt(0);
		return getStringStriped(c, mode, withNumber);
	}
	
	/**
	 * 获取某个地区或词语的第一个位置拼音
	 * @param s
	 * @param mode
	 * @param withNumber
	 * @return
	 */
	public static final String getfirstPinyin(String s, int mode, boolean withNumber) {
		if (s == null || s.isEmpty()) {
			return null;
		}
		
		char c = s.charAt(0);
		return getFirstPinyin(c, mode, withNumber);
	}
	
	/**
	 * 获取某地区或词语的拼音
	 * @param s
	 * @param mode
	 * @param withNumber
	 * @return
	 */
	public static final String toPinyin(String s, int mode, boolean withNumber) {
		// Expects a non-null s; each char is converted on its own, and chars without an entry are
		// copied unchanged.
		char[] ch = s.toCharArray();
		StringBuilder sb = new StringBuilder();
		
		for(char c : ch) {
			sb.append(getStringStriped(c, mode, withNumber));
		}
		return sb.toString();
	}
}
