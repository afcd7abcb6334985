/*
 * Keeps Params in a concurrent map from caller-chosen keys to ParamCache0 holders, and each holder
 * has its own put time. When m_param0CacheExpire is positive, reads by key or by matcher drop
 * entries older than that many seconds. They remove an entry only if the map still holds the same
 * holder, so a concurrent put for that key survives. The container also tracks its own last put
 * and access times and an init flag that put sets and clear resets. Removing entries while
 * iterating the key set is allowed because ConcurrentHashMap iterators are weakly consistent.
 */
package fai.comm.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

// 参数管理器
public class ParamCache1 {

	public ParamCache1() {
	}

	public ParamCache1(ParamCacheCallback callback) {
		m_callback = callback;
	}

	// paramReadOnly: get(*)返回Param控制,是否设置只读数据。
	public ParamCache1(boolean paramReadOnly) {
		m_paramReadOnly = paramReadOnly;
	}

	// paramReadOnly: get(*)返回Param控制,是否设置只读数据。
	public ParamCache1(ParamCacheCallback callback, boolean paramReadOnly) {
		m_callback = callback;
		m_paramReadOnly = paramReadOnly;
	}

	// cacheExpire: Param的缓存时长。为0时，将淡化该功能，而不是立刻失效。
	public ParamCache1(ParamCacheCallback callback, boolean paramReadOnly, int cacheExpire) {
		m_callback = callback;
		m_paramReadOnly = paramReadOnly;
		m_param0CacheExpire = cacheExpire;
	}

	// 找不到Param,则什么也不做。
	// 与update(ParamUpdater, ParamMatcher)不同的是，不是无差别更新所有Param.
	// 根据key去更新指定Param.
	public int update(Object key, ParamUpdater updater) {
		// Expiry is not checked here, so an entry past its lifetime can still be updated; the
		// container access time changes only on success.
		int rt = -1;

		ParamCache0 cache0 = m_cache0Map.get(key);
		if (cache0 == null) {
			rt = -3;
			Log.logDbg(rt, "cache0=null");
			return rt;
		}

		rt = cache0.update(updater);
		if (rt != 0) {
			return rt;
		}

		int now = (int) (System.currentTimeMillis() / 1000);
		m_accessTime = now;
		return rt;
	}

	// 更新所有满足ParamMatcher的Param.
	public int update(ParamUpdater updater, ParamMatcher matcher) {
		// Per-entry results are ignored, so this returns 0 even when nothing matched.
		Set<Object> keySet = m_cache0Map.keySet();
		for (Object key : keySet) {
			ParamCache0 cache0 = m_cache0Map.get(key);
			if (cache0 == null) {
				continue;
			}
			cache0.update(updater, matcher);
		}

		int now = (int) (System.currentTimeMillis() / 1000);
		m_accessTime = now;
		return 0;
	}

	public int put(Object key, Param param) {
		// m_init is set before the arguments are checked, so it becomes true after any call.
		m_init = true;
		int rt = -1;

		if (key == null || param == null) {
			rt = -2;
			Log.logErr(rt, "key=%s;param=%s", key, param);
			return rt;
		}

		// A fresh holder replaces any existing one for the key, so the entry's cache time restarts
		// from now.
		ParamCache0 cache0 = new ParamCache0(m_callback, m_paramReadOnly);
		rt = cache0.put(param);
		if (rt != 0) {
			return rt;
		}

		m_cache0Map.put(key, cache0);

		int now = (int) (System.currentTimeMillis() / 1000);
		m_cacheTime = now;
		m_accessTime = now;

		return 0;
	}

	public Param get(Object key) {
		ParamCache0 cache0 = m_cache0Map.get(key);
		if (cache0 == null) {
			return null;
		}

		// Example with an expiry of 60: put at 1000 and read at 1061 gives 61 > 60, so the entry
		// is removed and null is returned; a read at 1060 still returns it. A zero or negative
		// expiry skips the check.
		int now = (int) (System.currentTimeMillis() / 1000);
		m_accessTime = now;

		// 因为支持了Param的独立缓存时长,所以这里需要校验一下独立缓存时长
		if (m_param0CacheExpire > 0 && now - cache0.getCacheTime() > m_param0CacheExpire) {
			m_cache0Map.remove(key, cache0);
			return null;
		}

		return cache0.get(true);
	}

	public Param get(ParamMatcher matcher) {
		return get(matcher, true);
	}

	public Param get(ParamMatcher matcher, boolean updateAccessTime) {
		int now = (int) (System.currentTimeMillis() / 1000);
		m_accessTime = now;

		Set<Object> keySet = m_cache0Map.keySet();
		for (Object key : keySet) {
			ParamCache0 cache0 = m_cache0Map.get(key);
			if (cache0 == null) {
				continue;
			}
			// The holder's access time is refreshed before the expiry check below, and only
			// matching entries are tested, so expired entries that don't match stay in the map.
			// The first match in map iteration order wins, and that order is not defined.
			Param param = cache0.get(updateAccessTime);
			if (param == null) {
				continue;
			}
			if (!matcher.match(param)) {
				continue;
			}

			// 因为支持了Param的独立缓存时长,所以这里需要校验一下独立缓存时长
			if (m_param0CacheExpire > 0 && now - cache0.getCacheTime() > m_param0CacheExpire) {
				m_cache0Map.remove(key, cache0);
				continue;
			}

			return param;
		}

		return null;
	}

	public int put(FaiList<Param> list, String keyId) {
		m_init = true;
		int rt = 0;
		// Stops at the first Param lacking keyId and returns -2; earlier entries stay inserted and
		// the container times are not updated. An empty list still sets both times and returns 0.
		for (Param param : list) {
			Object key = param.getObject(keyId);
			if (key == null) {
				rt = -2;
				Log.logErr(rt, "param not contains key;id=%s;", keyId);
				return rt;
			}

			ParamCache0 cache0 = new ParamCache0(m_callback, m_paramReadOnly);
			rt = cache0.put(param);
			if (rt != 0) {
				return rt;
			}

			m_cache0Map.put(key, cache0);
		}

		int now = (int) (System.currentTimeMillis() / 1000);
		m_cacheTime = now;
		m_accessTime = now;

		return rt;
	}

	public FaiList<Param> getList() {
		return getList(true);
	}

	public FaiList<Param> getList(boolean updateAccessTime) {
		FaiList<Param> list = new FaiList<>();

		Set<Object> keySet = m_cache0Map.keySet();
		int now = (int) (System.currentTimeMillis() / 1000);
		for (Object key : keySet) {
			ParamCache0 cache0 = m_cache0Map.get(key);
			if (cache0 == null) {
				continue;
			}

			Param param = cache0.get(updateAccessTime);
			if (param == null) {
				continue;
			}
			// 因为支持了Param的独立缓存时长,所以这里需要校验一下独立缓存时长
			if (m_param0CacheExpire > 0 && now - cache0.getCacheTime() > m_param0CacheExpire) {
				m_cache0Map.remove(key, cache0);
				continue;
			}
			list.add(param);
		}

		m_accessTime = now;
		return list;
	}

	public FaiList<Param> getList(ParamMatcher matcher) {
		return getList(matcher, true);
	}

	public FaiList<Param> getList(ParamMatcher matcher, boolean updateAccessTime) {
		FaiList<Param> list = new FaiList<>();

		Set<Object> keySet = m_cache0Map.keySet();
		int now = (int) (System.currentTimeMillis() / 1000);
		for (Object key : keySet) {
			ParamCache0 cache0 = m_cache0Map.get(key);
			if (cache0 == null) {
				continue;
			}

			Param param = cache0.get(updateAccessTime);
			if (param == null) {
				continue;
			}

			// A null matcher accepts every Param, unlike get(ParamMatcher) and
			// remove(ParamMatcher), which call the matcher directly.
			if (matcher != null && !matcher.match(param)) {
				continue;
			}
			// 因为支持了Param的独立缓存时长,所以这里需要校验一下独立缓存时长
			if (m_param0CacheExpire > 0 && now - cache0.getCacheTime() > m_param0CacheExpire) {
				m_cache0Map.remove(key, cache0);
				continue;
			}
			list.add(param);
		}

		m_accessTime = now;
		return list;
	}

	public int remove(Object key) {
		m_cache0Map.remove(key);

		int now = (int) (System.currentTimeMillis() / 1000);
		m_accessTime = now;

		return 0;
	}

	public int remove(ParamMatcher matcher) {
		return remove(matcher, true);
	}

	/**
	 * No expiry check is made, entries are removed by key alone, and the result is 0 in every
	 * case.
	 */
	public int remove(ParamMatcher matcher, boolean updateAccessTime) {
		Set<Object> keySet = m_cache0Map.keySet();
		for (Object key : keySet) {
			ParamCache0 cache0 = m_cache0Map.get(key);
			if (cache0 == null) {
				continue;
			}

			Param param = cache0.get(updateAccessTime);
			if (param == null) {
				continue;
			}

			if (!matcher.match(param)) {
				continue;
			}

			m_cache0Map.remove(key);
		}

		int now = (int) (System.currentTimeMillis() / 1000);
		m_accessTime = now;

		return 0;
	}

	/**
	 * The returned view is live and can include expired entries that no read has purged yet; size
	 * and isEmpty count those too.
	 */
	public Set<Object> keySet() {
		return m_cache0Map.keySet();
	}

	public int size() {
		return m_cache0Map.size();
	}

	public boolean containsKey(Object key) {
		int now = (int) (System.currentTimeMillis() / 1000);
		m_accessTime = now;

		ParamCache0 cache0 = m_cache0Map.get(key);
		if (cache0 == null) {
			return false;
		}

		// 因为支持了Param的独立缓存时长,所以这里需要校验一下独立缓存时长
		if (m_param0CacheExpire > 0 && now - cache0.getCacheTime() > m_param0CacheExpire) {
			m_cache0Map.remove(key, cache0);
			return false;
		}

		return true;
	}

	public void clear() {
		m_init = false;
		m_cache0Map.clear();
		m_accessTime = 0;
		m_cacheTime = 0;
	}

	public boolean isEmpty() {
		int now = (int) (System.currentTimeMillis() / 1000);
		m_accessTime = now;
		return m_cache0Map.isEmpty();
	}

	public boolean isInit() {
		return m_init;
	}

	public int getCacheTime() {
		return m_cacheTime;
	}

	public int getAccessTime() {
		return m_accessTime;
	}

	/**
	 * Returns 0 for an absent key; no expiry check is made.
	 */
	public int getCacheTime(Object key) {
		ParamCache0 cache0 = m_cache0Map.get(key);
		if (cache0 == null) {
			return 0;
		}
		return cache0.getCacheTime();
	}

	public int getAccessTime(Object key) {
		ParamCache0 cache0 = m_cache0Map.get(key);
		if (cache0 == null) {
			return 0;
		}
		return cache0.getAccessTime();
	}

	private boolean m_paramReadOnly = false; // get(*)返回Param控制,是否设置只读数据。
	private boolean m_init = false;
	private int m_cacheTime = 0; // 最后设置值时间
	private int m_accessTime = 0; // 最后访问
	/**
	 * Per-entry lifetime in seconds, compared against each holder's put time.
	 */
	private int m_param0CacheExpire = 0;

	private ParamCacheCallback m_callback;
	private ConcurrentMap<Object, ParamCache0> m_cache0Map = new ConcurrentHashMap<>();
}
