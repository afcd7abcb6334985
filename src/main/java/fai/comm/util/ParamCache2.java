/*
 * Two-level cache of Param records: a concurrent map sends each first-level key to its own
 * ParamCache1, which holds the records under second-level keys or matchers. Puts create that
 * ParamCache1 on demand with the shared callback and read-only flag, then stamp this object's
 * cache and access times in whole seconds. When an expiry is set, reads drop a first-level branch
 * whose own cache time is too old and return null or false instead. Updates and removals only
 * refresh the access time and pass straight through.
 */
package fai.comm.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Param的2级缓存。
 * 
 * 例:
 * 简单应用:
 * {
 *     ParamCache2 cache = new ParamCache2();
 *     单个put:  cache.put(key1, key2, param);
 *     列表put:  cache.put(key1, paramList, key2Field);
 *     get:    cache.get(key1, key2);
 *     get:    cache.get(key1, matcher);
 *     remove: cache.remove(key1, key2);
 * }
 * 
 */
public class ParamCache2
{
    /**
     * Handed to every ParamCache1 this object creates; stays null when a constructor without it is
     * used.
     */
    private ParamCacheCallback m_callback;

    public ParamCache2() {
    }

    public ParamCache2(ParamCacheCallback callback) {
        m_callback = callback;
    }

    public ParamCache2(boolean paramReadOnly) {
        m_paramReadOnly = paramReadOnly;
    }

    public ParamCache2(ParamCacheCallback callback, boolean paramReadOnly) {
        m_callback = callback;
        m_paramReadOnly = paramReadOnly;
    }

    /**
     * cacheExpire is in seconds; only this constructor sets it, so the others leave expiry off at
     * 0.
     */
    public ParamCache2(ParamCacheCallback callback, boolean paramReadOnly, int cacheExpire) {
        m_callback = callback;
        m_paramReadOnly = paramReadOnly;
        m_param1CacheExpire = cacheExpire;
    }

    /**
     * 缓存并加索引字段
     * 
     * @param key1 第一级索引字段的取值
     * @param list 数据列表
     * @param key2Id 第2级索引字段名
     * @return 结果码
     */
    public int put(Object key1, FaiList<Param> list, String key2Id) {
        int rt = -1;
        // A null key1 or list is refused with -2 before any branch is created, so the map is left
        // unchanged.
        if (key1 == null || list == null) {
            rt = -2;
            Log.logErr(rt, "key1=%s;list=%s", key1, list);
            return rt;
        }

        // get then putIfAbsent: if two threads race to create the branch for the same key1, the
        // loser adopts the winner's ParamCache1, so both write into one instance and neither write
        // is lost.
        ParamCache1 cache1 = m_cache1Map.get(key1);
        if (cache1 == null) {
            cache1 = new ParamCache1(m_callback, m_paramReadOnly);
            ParamCache1 old = m_cache1Map.putIfAbsent(key1, cache1);
            if (old != null) {
                cache1 = old;
            }
        }

        // Times are whole seconds since the epoch; they are stamped before the delegate runs, so
        // they change even if ParamCache1.put reports an error.
        int now = (int)(System.currentTimeMillis()/1000);
        m_cacheTime = now;
        m_accessTime = now;
        return cache1.put(list, key2Id);
    }

    /**
     * 缓存并加索引
     * 
     * @param key1 第一级索引字段的取值
     * @param key2 第二级索引字段的取值
     * @param param 数据
     * @return 结果码
     */
    public int put(Object key1, Object key2, Param param) {
        int rt = -1;
        if (key1 == null || key2 == null || param == null) {
            rt = -2;
            Log.logErr(rt, "key1=%s;key2=%s;param=%s", key1, key2, param);
            return rt;
        }

        ParamCache1 cache1 = m_cache1Map.get(key1);
        if (cache1 == null) {
            cache1 = new ParamCache1(m_callback, m_paramReadOnly);
            ParamCache1 old = m_cache1Map.putIfAbsent(key1, cache1);
            if (old != null) {
                cache1 = old;
            }
        }

        // Timestamps are refreshed whether or not the delegate succeeded; a nonzero code from
        // ParamCache1 is passed back unchanged, otherwise 0.
        rt = cache1.put(key2, param);
        int now = (int)(System.currentTimeMillis()/1000);
        m_cacheTime = now;
        m_accessTime = now;
        if (rt != 0) {
            return rt;
        }
       
        return 0;
    }

    /**
     * 更新缓存数据
     * 
     * @param key1
     * @param key2
     * @param updater
     * @return
     */
    public int update(Object key1, Object key2, ParamUpdater updater) {
        // -3 means no branch for key1; unlike the getters, no expiry check is made here, so an
        // update reaches a branch however old its cache time.
        ParamCache1 cache1 = m_cache1Map.get(key1);
        if (cache1 == null) {
            return -3;
        }

        int now = (int)(System.currentTimeMillis()/1000);
        // Only the access time moves; the cache time stays as the last put left it.
        m_accessTime = now;

        return cache1.update(key2, updater);
    }

    public int update(Object key1, ParamUpdater updater, ParamMatcher matcher) {
        ParamCache1 cache1 = m_cache1Map.get(key1);
        if (cache1 == null) {
            return -3;
        }

        int now = (int)(System.currentTimeMillis()/1000);
        m_accessTime = now;

        return cache1.update(updater, matcher);
    }

    /**
     * 获取指定特征的数据缓存
     * 
     * @param key1
     * @param matcher
     * @return
     */
    public Param get(Object key1, ParamMatcher matcher) {
        ParamCache1 cache1 = m_cache1Map.get(key1);
        if (cache1 == null) {
            return null;
        }

        int now = (int)(System.currentTimeMillis()/1000);
        m_accessTime = now;
        // Expiry applies only when m_param1CacheExpire is positive, and it compares against the
        // branch's own cache time, not this object's. With expire 60 and cache time 1000, a read
        // at 1060 still serves data, while one at 1061 sees 61 > 60, drops the whole key1 branch
        // and returns null.
        if (m_param1CacheExpire > 0 && now - cache1.getCacheTime() > m_param1CacheExpire) {
            m_cache1Map.remove(key1);
            return null;
        }

        return cache1.get(matcher);
    }

    /**
     * 获取指定特征的数据缓存
     * 
     * @param key1
     * @param key2
     * @return
     */
    public Param get(Object key1, Object key2) {
        ParamCache1 cache1 = m_cache1Map.get(key1);
        if (cache1 == null) {
            return null;
        }

        int now = (int)(System.currentTimeMillis()/1000);
        m_accessTime = now;
        // Same expiry rule as get(key1, matcher); a stale branch is removed before any key2 lookup
        // happens.
        if (m_param1CacheExpire > 0 && now - cache1.getCacheTime() > m_param1CacheExpire) {
            m_cache1Map.remove(key1);
            return null;
        }

        return cache1.get(key2);
    }

    /**
     * 获取指定索引字段的缓存数据
     * 
     * @param key1
     * @return
     */
    public ParamCache1 get(Object key1) {
        // Returns the ParamCache1 itself, so callers can read or change the branch directly
        // without touching this object's timestamps.
        ParamCache1 cache1 = m_cache1Map.get(key1);
        if (cache1 == null) {
            return null;
        }

        int now = (int)(System.currentTimeMillis()/1000);
        m_accessTime = now;
        if (m_param1CacheExpire > 0 && now - cache1.getCacheTime() > m_param1CacheExpire) {
            m_cache1Map.remove(key1);
            return null;
        }

        return cache1;
    }

    public FaiList<Param> getList(Object key1) {
        ParamCache1 cache1 = m_cache1Map.get(key1);
        if (cache1 == null) {
            return null;
        }

        int now = (int)(System.currentTimeMillis()/1000);
        m_accessTime = now;
        if (m_param1CacheExpire > 0 && now - cache1.getCacheTime() > m_param1CacheExpire) {
            m_cache1Map.remove(key1);
            return null;
        }

        return cache1.getList();
    }

    /**
     * 获取匹配的数据列表
     * 
     * @param key1
     * @param matcher
     * @return
     */
    public FaiList<Param> getList(Object key1, ParamMatcher matcher) {
        ParamCache1 cache1 = m_cache1Map.get(key1);
        if (cache1 == null) {
            return null;
        }

        int now = (int)(System.currentTimeMillis()/1000);
        m_accessTime = now;
        if (m_param1CacheExpire > 0 && now - cache1.getCacheTime() > m_param1CacheExpire) {
            m_cache1Map.remove(key1);
            return null;
        }

        return cache1.getList(matcher);
    }

    /**
     * 查询索引
     * 
     * @param key1
     * @return
     */
    public boolean containsKey(Object key1) {
        // True only for a branch that exists and has not expired; an expired one is removed as a
        // side effect.
        ParamCache1 cache1 = m_cache1Map.get(key1);
        if (cache1 == null) {
            return false;
        }

        int now = (int)(System.currentTimeMillis()/1000);
        m_accessTime = now;
        if (m_param1CacheExpire > 0 && now - cache1.getCacheTime() > m_param1CacheExpire) {
            m_cache1Map.remove(key1);
            return false;
        }

        return true;
    }

    /**
     * 去除索引
     * 
     * @param key1
     * @param key2
     * @return
     */
    public int remove(Object key1, Object key2) {
        // Returns -3 when key1 has no branch, otherwise ParamCache1's code; this method never
        // removes the branch itself.
        ParamCache1 cache1 = m_cache1Map.get(key1);
        if (cache1 == null) {
            return -3;
        }

        int now = (int)(System.currentTimeMillis()/1000);
        m_accessTime = now;

        return cache1.remove(key2);
    }

    /**
     * 去除索引
     * 
     * @param key1
     * @param matcher
     * @return
     */
    public int remove(Object key1, ParamMatcher matcher) {
        ParamCache1 cache1 = m_cache1Map.get(key1);
        if (cache1 == null) {
            return -3;
        }

        int now = (int)(System.currentTimeMillis()/1000);
        m_accessTime = now;

        return cache1.remove(matcher);
    }

    /**
     * 获取指定第一级索引下所有的key
     * 
     * @return
     */
    public Set<Object> keySet(Object key1) {
        // Unlike the other readers, this one applies expiry but leaves the access time untouched.
        ParamCache1 cache1 = m_cache1Map.get(key1);
        if (cache1 == null) {
            return null;
        }

        int now = (int)(System.currentTimeMillis()/1000);
        if (m_param1CacheExpire > 0 && now - cache1.getCacheTime() > m_param1CacheExpire) {
            m_cache1Map.remove(key1);
            return null;
        }

        return cache1.keySet();
    }

    /**
     * 返回所有第一级索引
     * 
     * @return
     */
    public Set<Object> keySet() {
        // ConcurrentHashMap.keySet returns a view backed by the map, so later puts, clears and
        // expiry removals show through it.
        return m_cache1Map.keySet();
    }

    /**
     * 返回第一级索引的个数
     * 
     * @return
     */
    public int size() {
        // Counts branches, including expired ones that no read has removed yet.
        return m_cache1Map.size();
    }

    /**
     * 清空所有缓存
     */
    public void clear() {
        // Drops every branch without touching either timestamp.
        m_cache1Map.clear();
    }

    /**
     * 清除指定第一级索引下的缓存
     * 
     * @param key1
     */
    public void clear(Object key1) {
        // Drops the branch whatever its state; the access time is refreshed, the cache time is
        // not.
        m_cache1Map.remove(key1);
        int now = (int)(System.currentTimeMillis()/1000);
        m_accessTime = now;
    }

    public int getCacheTime() {
        return m_cacheTime;
    }

    public int getAccessTime() {
        return m_accessTime;
    }

    /**
     * 0 when no branch exists; otherwise the branch's own cache time, which is what the expiry
     * checks compare against.
     */
    public int getCacheTime(Object key) {
        ParamCache1 cache1 = m_cache1Map.get(key);
        if (cache1 == null) {
            return 0;
        }

        return cache1.getCacheTime();
    }

    public int getAccessTime(Object key) {
        ParamCache1 cache1 = m_cache1Map.get(key);
        if (cache1 == null) {
            return 0;
        }

        return cache1.getAccessTime();
    }

    /**
     * Only the two put methods set it, in seconds.
     */
    private int m_cacheTime = 0; // 放置缓存的时间
    /**
     * keySet, size, clear() and the time getters leave it as is.
     */
    private int m_accessTime = 0; // 最近访问缓存的时间
    /**
     * Passed into each new ParamCache1.
     */
    private boolean m_paramReadOnly = false;
    /**
     * Branch lifetime in seconds; 0 or less turns expiry off.
     */
    private int m_param1CacheExpire = 0;
    /**
     * Concurrent map, so branch creation via putIfAbsent and expiry removals can run from several
     * threads.
     */
    private ConcurrentMap<Object, ParamCache1> m_cache1Map = new ConcurrentHashMap<Object, ParamCache1>();
}
