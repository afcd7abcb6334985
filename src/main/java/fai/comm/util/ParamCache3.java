/*
 * Three-level cache of Param records built by nesting: a concurrent map sends each first-level key
 * to a ParamCache2, which routes the second and third keys down to ParamCache1 instances. Puts
 * create the ParamCache2 on demand and hand it the shared callback and read-only flag but not the
 * expiry, so those inner caches never expire branches themselves. Expiry lives only here: readers
 * compare the ParamCache2's cache time, which its puts stamp, with m_param2CacheExpire and drop
 * the whole first-level entry once it is too old. No timestamps are kept at this level, and
 * updates and removals forward without any expiry check.
 */
package fai.comm.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Param的3级缓存。
 * 
 * 例:
 * 简单应用:
 * {
 *     ParamCache3 cache = new ParamCache3();
 *     单个put:  cache.put(key1, key2, key3, param);
 *     列表put:  cache.put(key1, key2, paramList, key3Field);
 *     get:    cache.get(key1, key2, key3);
 *     get:    cache.get(key1, key2, matcher);
 *     remove: cache.remove(key1, key2, key3);
 * }
 * 
 */
public class ParamCache3
{
    /**
     * Passed through each new ParamCache2 to the ParamCache1 instances it creates.
     */
    private ParamCacheCallback m_callback;

    public ParamCache3() {
    }

    public ParamCache3(ParamCacheCallback callback) {
        m_callback = callback;
    }

    /**
     * param only readable
     */
    public ParamCache3(boolean paramReadOnly) {
        m_paramReadOnly = paramReadOnly;
    }
    public ParamCache3(ParamCacheCallback callback, boolean paramReadOnly) {
        m_callback = callback;
        m_paramReadOnly = paramReadOnly;
    }
    /**
     * Only this constructor enables expiry; cacheExpire is in seconds and applies to whole
     * first-level entries.
     */
    public ParamCache3(ParamCacheCallback callback, boolean paramReadOnly, int cacheExpire) {
        m_callback = callback;
        m_paramReadOnly = paramReadOnly;
        m_param2CacheExpire = cacheExpire;
    }

    /**
     * 缓存并加索引字段
     * 
     * @param key1 第一级索引字段的取值
     * @param key2 第二级索引字段的取值
     * @param list 数据列表
     * @param key3Id 第3级索引字段名
     * @return 结果码
     */
    public int put(Object key1, Object key2, FaiList<Param> list, String key3Id) {
        int rt = -1;
        // A null key1, key2 or list is rejected with -2 before anything is created; key3Id is
        // passed on unchecked.
        if (key1 == null || key2 == null || list == null) {
            rt = -2;
            Log.logErr(rt, "key1=%s;key2=%s;list=%s", key1, key2, list);
            return rt;
        }

        // putIfAbsent keeps one ParamCache2 per key1 when first puts run concurrently; the thread
        // that loses the race writes into the winner's instance.
        ParamCache2 cache2 = m_cache2Map.get(key1);
        if (cache2 == null) {
            // Built with the two-argument constructor, so its own m_param1CacheExpire stays 0 and
            // its expiry checks never fire.
            cache2 = new ParamCache2(m_callback, m_paramReadOnly);
            ParamCache2 old = m_cache2Map.putIfAbsent(key1, cache2);
            if (old != null) {
                cache2 = old;
            }
        }

        // This put refreshes the inner cache time, which restarts the expiry clock for every key2
        // under key1, not just this one.
        return cache2.put(key2, list, key3Id);
    }

    /**
     * 缓存并加索引
     * 
     * @param key1 第一级索引字段的取值
     * @param key2 第二级索引字段的取值
     * @param key3 第三级索引字段的取值
     * @param param 数据
     * @return 结果码
     */
    public int put(Object key1, Object key2, Object key3, Param param) {
        int rt = -1;
        if (key1 == null || key2 == null || key3 == null || param == null) {
            rt = -2;
            Log.logErr(rt, "key1=%s;key2=%s;key3=%s;param=%s", key1, key2, key3, param);
            return rt;
        }

        ParamCache2 cache2 = m_cache2Map.get(key1);
        if (cache2 == null) {
            cache2 = new ParamCache2(m_callback, m_paramReadOnly);
            ParamCache2 old = m_cache2Map.putIfAbsent(key1, cache2);
            if (old != null) {
                cache2 = old;
            }
        }

        // Any nonzero code from the inner put is returned as is, otherwise 0; either way the inner
        // cache time is refreshed.
        rt = cache2.put(key2, key3, param);
        if (rt != 0) {
            return rt;
        }
       
        return 0;
    }

    /**
     * 更新
     * 
     * @param key1
     * @param key2
     * @param key3
     * @param updater
     * @return
     */
    public int update(Object key1, Object key2, Object key3, ParamUpdater updater) {
        // -3 when key1 has no entry, and ParamCache2 also returns -3 when key2 is missing; no
        // expiry check is made.
        ParamCache2 cache2 = m_cache2Map.get(key1);
        if (cache2 == null) {
            return -3;
        }

        return cache2.update(key2, key3, updater);
    }

    public int update(Object key1, Object key2, ParamUpdater updater, ParamMatcher matcher) {
        ParamCache2 cache2 = m_cache2Map.get(key1);
        if (cache2 == null) {
            return -3;
        }

        return cache2.update(key2, updater, matcher);
    }

    /**
     * 获取指定特征的数据缓存
     * 
     * @param key1
     * @param key2
     * @param matcher
     * @return
     */
    public Param get(Object key1, Object key2, ParamMatcher matcher) {
        ParamCache2 cache2 = m_cache2Map.get(key1);
        if (cache2 == null) return null;

        int now = (int)(System.currentTimeMillis()/1000);
        // With expiry 300, puts at 1000 and 1200 under different key2 values leave the cache time
        // at 1200. A read at 1500 is still served, but at 1501 the gap of 301 > 300 removes the
        // key1 entry along with both key2 branches.
        if (m_param2CacheExpire > 0 && now - cache2.getCacheTime() > m_param2CacheExpire) {
            m_cache2Map.remove(key1);
            return null;
        }

        return cache2.get(key2, matcher);
    }

    /**
     * 获取指定特征的数据缓存
     * 
     * @param key1
     * @param key2
     * @param key3
     * @return
     */
    public Param get(Object key1, Object key2, Object key3) {
        ParamCache2 cache2 = m_cache2Map.get(key1);
        if (cache2 == null) return null;

        int now = (int)(System.currentTimeMillis()/1000);
        if (m_param2CacheExpire > 0 && now - cache2.getCacheTime() > m_param2CacheExpire) {
            m_cache2Map.remove(key1);
            return null;
        }

        return cache2.get(key2, key3);
    }

    /**
     * 获取指定索引字段的缓存数据
     * 
     * @param key
     * @return
     */
    public ParamCache2 get(Object key) {
        // Hands out the inner ParamCache2 itself, so changes made through it land in this cache
        // directly.
        ParamCache2 cache2 = m_cache2Map.get(key);
        if (cache2 == null) return null;

        int now = (int)(System.currentTimeMillis()/1000);
        if (m_param2CacheExpire > 0 && now - cache2.getCacheTime() > m_param2CacheExpire) {
            m_cache2Map.remove(key);
            return null;
        }

        return cache2;
    }

    public FaiList<Param> getList(Object key1, Object key2) {
        ParamCache2 cache2 = m_cache2Map.get(key1);
        if (cache2 == null) return null;

        int now = (int)(System.currentTimeMillis()/1000);
        if (m_param2CacheExpire > 0 && now - cache2.getCacheTime() > m_param2CacheExpire) {
            m_cache2Map.remove(key1);
            return null;
        }

        return cache2.getList(key2);
    }

    /**
     * 获取匹配的数据列表
     * 
     * @param key1
     * @param key2
     * @param matcher
     * @return
     */
    public FaiList<Param> getList(Object key1, Object key2, ParamMatcher matcher) {
        ParamCache2 cache2 = m_cache2Map.get(key1);
        if (cache2 == null) return null;

        int now = (int)(System.currentTimeMillis()/1000);
        if (m_param2CacheExpire > 0 && now - cache2.getCacheTime() > m_param2CacheExpire) {
            m_cache2Map.remove(key1);
            return null;
        }

        return cache2.getList(key2, matcher);
    }

    /**
     * 查询索引
     * 
     * @param key1
     * @param key2
     * @return
     */
    public boolean containsKey(Object key1, Object key2) {
        // False for a missing or expired key1; otherwise whatever ParamCache2 reports for key2,
        // and that call also refreshes its access time.
        ParamCache2 cache2 = m_cache2Map.get(key1);
        if (cache2 == null) return false;

        int now = (int)(System.currentTimeMillis()/1000);
        if (m_param2CacheExpire > 0 && now - cache2.getCacheTime() > m_param2CacheExpire) {
            m_cache2Map.remove(key1);
            return false;
        }

        return cache2.containsKey(key2);
    }

    /**
     * 去除索引
     * 
     * @param key1
     * @param key2
     * @param key3
     * @return
     */
    public int remove(Object key1, Object key2, Object key3) {
        // Returns -3 when key1 is absent; entries left empty are not pruned here.
        ParamCache2 cache2 = m_cache2Map.get(key1);
        if (cache2 == null) {
            return -3;
        }

        return cache2.remove(key2, key3);
    }

    /**
     * 去除索引
     * 
     * @param key1
     * @param key2
     * @param matcher
     * @return
     */
    public int remove(Object key1, Object key2, ParamMatcher matcher) {
        ParamCache2 cache2 = m_cache2Map.get(key1);
        if (cache2 == null) {
            return -3;
        }

        return cache2.remove(key2, matcher);
    }

    /**
     * 获取指定第一、二级索引下所有的key
     * 
     * @return
     */
    public Set<Object> keySet(Object key1, Object key2) {
        // The inner cache is built without expiry, so this is the only expiry check on this path.
        ParamCache2 cache2 = m_cache2Map.get(key1);
        if (cache2 == null) {
            return null;
        }

        int now = (int)(System.currentTimeMillis()/1000);
        if (m_param2CacheExpire > 0 && now - cache2.getCacheTime() > m_param2CacheExpire) {
            m_cache2Map.remove(key1);
            return null;
        }

        return cache2.keySet(key2);
    }

    /**
     * 返回所有第一级索引
     * 
     * @return
     */
    public Set<Object> keySet() {
        // Live view of the first-level keys, backed by the concurrent map.
        return m_cache2Map.keySet();
    }

    /**
     * 返回第一级索引的个数
     * 
     * @return
     */
    public int size() {
        return m_cache2Map.size();
    }

    /**
     * 清空所有缓存
     */
    public void clear() {
        m_cache2Map.clear();
    }

    /**
     * 清除指定第一级索引下的缓存
     * 
     * @param key
     */
    public void clear(Object key) {
        // Drops key1 and everything beneath it in one step.
        m_cache2Map.remove(key);
    }

    /**
     * Reports the ParamCache1 time for key2 under key1, not the ParamCache2 time that expiry uses;
     * 0 when key1 is absent.
     */
    public int getCacheTime(Object key1, Object key2) {
        ParamCache2 cache2 = m_cache2Map.get(key1);
        if (cache2 == null) {
            return 0;
        }

        return cache2.getCacheTime(key2);
    }

    /**
     * Access time of the ParamCache2 for key, which its puts and most of its reads, updates and
     * removals refresh; 0 when absent.
     */
    public int getAccessTime(Object key) {
        ParamCache2 cache2 = m_cache2Map.get(key);
        if (cache2 == null) {
            return 0;
        }

        return cache2.getAccessTime();
    }

    private boolean m_paramReadOnly = false;
    /**
     * Seconds allowed since the ParamCache2's last put before its whole entry is dropped on read;
     * 0 or less disables.
     */
    private int m_param2CacheExpire = 0;
    private ConcurrentMap<Object, ParamCache2> m_cache2Map = new ConcurrentHashMap<Object, ParamCache2>();
}
