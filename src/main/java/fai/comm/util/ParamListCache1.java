package fai.comm.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 数据缓存
 */
public class ParamListCache1 {
	/**
	 * Maps each key to its own ParamListCache0, all built with this object's callback and
	 * read-only flag. The map is a ConcurrentHashMap, so a null key passed to get, add, remove or
	 * containsKey throws NullPointerException.
	 */
	public ParamListCache1() {
		
	}
	
	public ParamListCache1(ParamCacheCallback callback) {
		m_callback = callback;
	}
	
	public ParamListCache1(boolean paramReadOnly) {
		m_paramReadOnly = paramReadOnly;
	}
	
	public ParamListCache1(ParamCacheCallback callback, boolean paramReadOnly) {
		m_callback = callback;
		m_paramReadOnly = paramReadOnly;
	}
	
	//*********************************************************************** top level
	/**
	 * 向缓存添加查询结果
	 * @param key 结果集上层标识
	 * @param list 结果集
	 * @return =0 添加成功; 非0 参考Errno定义
	 */
	public int put(Object key, FaiList<Param> list) {
	    int rt = -1;
	    if (key == null || list == null) {
	        rt = -2;
	        Log.logErr(rt, "key=%s;list=%s", key, list);
	        return rt;
	    }
	    
		// A fresh cache replaces any existing one for the key, so the earlier cache and access
		// times are reset.
		ParamListCache0 cache0 = new ParamListCache0(m_callback, m_paramReadOnly);
		rt = cache0.put(list);
		if (rt != 0)
			return rt;
		
		m_cache0Map.put(key, cache0);
		return 0;
	}
	
    /**
     * 用更新器更新结果集的所有记录
     * @param key 结果集上层标识
     * @param updater 更新器
     * @return =0 成功; 其他 参考Errno定义 ENOT_FOUND 指定 key 对应的缓存数据不存在 
     */
	public int update(Object key, ParamUpdater updater) {
	    int rt = -1;
        // An unknown key yields -3 and creates no entry.
        ParamListCache0 cache0 = m_cache0Map.get(key);
        if (cache0 == null) {
        	rt = -3;
        	return rt;
        }
        
        return cache0.update(updater);
	}
	
	/**
	 * 合并更新
	 * @param key
	 * @param updater 合并数据
	 * @param matcher 匹配条件
	 * @return =0 全部更新成功; 其他 参考Errno定义; ENOT_FOUND 没有更新的数据项 
	 */
    public int update(Object key, ParamUpdater updater, ParamMatcher matcher) {
        ParamListCache0 cache0 = m_cache0Map.get(key);
        if (cache0 == null) {
            return -3;
        }
        
        return cache0.update(updater, matcher);
    }
	
	/**
	 * 获取缓存的查询结果
	 * @param key 结果集上层标识
	 * @return null 查询结果不在缓存中; 非null 查询结果
	 */
	public FaiList<Param> get(Object key) {
		ParamListCache0 cache0 = m_cache0Map.get(key);
		if (cache0 == null)
			return null;
		
		return cache0.get();
	}
	
	/**
	 * 获取结果集第一条匹配的记录
	 * @param key 结果集上层标识
	 * @return 第一条匹配的记录
	 */
	public Param getFirst(Object key, ParamMatcher matcher) {
		ParamListCache0 cache0 = m_cache0Map.get(key);
		if (cache0 == null)
			return null;
		
		FaiList<Param> list = cache0.get();
		if (list == null)
			return null;
		
		// matcher must not be null here, unlike in getList.
		for (Param param : list) {
			if (!matcher.match(param))
				continue;
			
			return param;
		}
		
		return null;
	}
	
	/**
	 * 获取缓存的查询结果
	 * @param key 结果集上层标识
	 * @param matcher 匹配条件
	 * @return null 查询结果不在缓存中; 非null 查询结果
	 */
	public FaiList<Param> getList(Object key, ParamMatcher matcher) {
		ParamListCache0 cache0 = m_cache0Map.get(key);
		if (cache0 == null)
			return null;
		
		FaiList<Param> list = cache0.get();
		if (list == null)
			return null;
		
		// With a null or empty matcher the cached list itself is returned. Otherwise a new list
		// holds the same Param objects.
		if (matcher == null || matcher.isEmpty())
			return list;
		
		FaiList<Param> matchedList = new FaiList<>();
		for (Param param : list) {
			if (!matcher.match(param))
				continue;
			
			matchedList.add(param);
		}

		return matchedList;
	}
	
	/**
	 * 给结果集添加记录
	 * @param key 结果集上层标识
	 * @param param 待添加的记录
	 * @return =0 OK; 非0 参考Errno定义
	 */
	public int add(Object key, Param param) {
		ParamListCache0 cache0 = m_cache0Map.get(key);
		// Unlike update and remove, add on an unknown key creates an entry. That entry's cache
		// time stays 0.
		if (cache0 == null) {
			cache0 = new ParamListCache0(m_callback, m_paramReadOnly);
			m_cache0Map.put(key, cache0);
		}
		
		return cache0.add(param);
	}
	
	/**
	 * 从缓存结果集里移除记录
	 * @param key 结果集上层标识
	 * @param matcher 记录匹配条件
	 * @return =0 移除成功; 非0 参考Errno定义
	 */
	public int remove(Object key, ParamMatcher matcher) {
		ParamListCache0 cache0 = m_cache0Map.get(key);
		if (cache0 == null)
			return -3;
		
		return cache0.remove(matcher);
	}
	
	/**
	 * 获取所有缓存结果集对应的key
	 * @return
	 */
	public Set<Object> keySet() {
		// This is the map's live key view: later puts and clears show through it, and removing a
		// key from it drops that cache.
		return m_cache0Map.keySet();
	}
	
	/**
	 * 检查KEY是否存在
	 * @param key
	 * @return
	 */
	public boolean containsKey(Object key) {
		return m_cache0Map.containsKey(key);
	}

	/**
	 * 清空结果集缓存
	 */
	public void clear() {
		m_cache0Map.clear();
	}
	
	/**
	 * 清空结果集缓存
	 * @param key 结果集上层标识
	 */
	public void clear(Object key) {
		m_cache0Map.remove(key);
	}
	
	/**
	 * 判断缓存结果集是否为空
	 * @return true 为空; false 非空
	 */
	public boolean isEmpty() {
		return m_cache0Map.isEmpty();
	}
	
	/**
	 * 获取缓存的结果集个数
	 * @return 缓存的结果集个数
	 */
	public int size() {
		return m_cache0Map.size();
	}
	
	/**
	 * 获取缓存时间
	 * @param key 结果集上层标识
	 * @return
	 */
	public int getCacheTime(Object key) {
		ParamListCache0 cache0 = m_cache0Map.get(key);
		// A result of 0 means either no entry or an entry never filled by put.
		if (cache0 == null)
			return 0;
		
		return cache0.getCacheTime();
	}
	
	/**
	 * 获取缓存最后访问时间
	 * @param key 结果集上层标识
	 * @return
	 */
	public int getAccessTime(Object key) {
		ParamListCache0 cache0 = m_cache0Map.get(key);
		if (cache0 == null)
			return 0;
		
		return cache0.getAccessTime();
	}
	
	//*********************************************************************** members
	private boolean m_paramReadOnly = false;
	private ParamCacheCallback m_callback;
	private ConcurrentMap<Object, ParamListCache0> m_cache0Map = new ConcurrentHashMap<>();
} // end of class ParamListCache1
