/*
 * Holds one list of Param records in memory, plus two times in whole seconds since the epoch: when
 * the list was last put and when it was last touched. put keeps the caller's list object itself.
 * add, both update methods and remove each build a new list and then swap the reference, so a list
 * handed out earlier by get keeps its old set of entries. Every record that enters through put,
 * add or update first passes through the optional callback. When the read-only flag is set, each
 * such record is then marked read-only.
 */
package fai.comm.util;

/**
 * 数据缓存
 */
public class ParamListCache0 {
	public ParamListCache0() {
	}
	
	public ParamListCache0(ParamCacheCallback callback) {
		m_callback = callback;
	}
	
	public ParamListCache0(boolean readonly) {		
		m_paramReadOnly = readonly;
	}
	
	public ParamListCache0(ParamCacheCallback callback, boolean readonly) {
		m_callback = callback;  
		m_paramReadOnly = readonly;
	}
	
	//*********************************************************************** top level
	/**
	 * 将整个结果集放入缓存
	 * @param list 结果列表数据
	 * @return =0 OK; 非0 Error
	 */
	public int put(FaiList<Param> list) {
		if (list == null) {
			int rt = -2;
			Log.logErr(rt, "list=null");
			return rt;
		}
		
		// Each record is run through the callback and optionally marked read-only before the list
		// is stored. The list is not copied, so these calls change the caller's Param objects.
		for (Param param : list) {
			onParamInit(param);
			
			if (m_paramReadOnly)
				param.setReadOnly(true);
		}
		m_list = list;
		
		// Seconds are truncated to an int, and the same value is used for both times.
		int now = (int) (System.currentTimeMillis()/1000L); 
		m_cacheTime = now;
		m_accessTime = now;
		return 0;
	}
	
	/**
	 * 给结果集添加记录
	 * @param param 待添加的记录
	 * @return =0 OK; 非0 参考Errno定义
	 */
	public int add(Param param) {
		if (param == null) {
			int rt = -2;
			Log.logErr(rt, "param=null");
			return rt;
		}
		
		// The copy leaves any list already returned by get unchanged. Only put sets m_cacheTime,
		// so a cache built only by add keeps a cache time of 0.
		FaiList<Param> list = new FaiList<>();
		
		if (m_list != null) {
			list.addAll(m_list);
		}
		
		onParamInit(param);
		if (m_paramReadOnly)
			param.setReadOnly(true);
		list.add(param);
		m_list = list;
		m_accessTime = (int) (System.currentTimeMillis()/1000L);
		
		return 0;
	}

	/**
	 * 用更新器更新所有记录
	 * @param updater 要合并的新数据
	 * @return =0 成功; 其他 参考Errno定义 
	 */
	public int update(ParamUpdater updater) {
		// Returns -3 when nothing has been put or added, or after clear.
		if (m_list == null)
			return -3;

		FaiList<Param> list =new FaiList<>();
		for (Param param : m_list) {
			// Passing clone=true makes the updater change a copy, so records in the old list keep
			// their old values.
			param = updater.update(param, true);
			onParamInit(param);
			
			if (m_paramReadOnly)
				param.setReadOnly(true);
			
			list.add(param);
		}
		
		m_list = list;
		m_accessTime = (int) (System.currentTimeMillis()/1000L);

		return 0;
	}
	
	/**
	 * 合并更新
	 * @param updater 合并数据
	 * @param matcher 匹配条件
	 * @return =0 全部更新成功; 其他 参考Errno定义; ENOT_FOUND 没有更新的数据项 
	 */
	public int update(ParamUpdater updater, ParamMatcher matcher) {
		if (m_list == null)
			return -3;

		// Records that do not match are carried over as they are. The method returns -3 when no
		// record matched, even though the list was still rebuilt and the access time refreshed.
		boolean updated = false;
		FaiList<Param> list =new FaiList<>();
		for (Param param : m_list) {
			if (matcher.match(param)) {
				updated = true;
				param = updater.update(param, true);
				onParamInit(param);
				
				if (m_paramReadOnly)
					param.setReadOnly(true);
			}
			
			list.add(param);
		}
		
		m_list = list;
		m_accessTime = (int) (System.currentTimeMillis()/1000L);

		return updated ? 0 : -3;
	}

	/**
	 * 从缓存结果集里移除记录
	 * @param matcher 记录匹配条件
	 * @return =0 移除成功; 非0 参考Errno定义
	 */
	public int remove(ParamMatcher matcher) {
		if (m_list == null)
			return -3;

		// For example, removing from [a, b, a] with a matcher for a leaves [b] and returns 0.
		boolean existed = false;
		FaiList<Param> list = new FaiList<>();
		for (Param param : m_list) {
			if (matcher.match(param)) {
				existed = true;
			}
			else {
				list.add(param);
			}
		}
		
		m_list = list;
		m_accessTime = (int) (System.currentTimeMillis()/1000L);
		
		return existed ?  0 : -3;
	}
	
	/**
	 * 清空结果集
	 */
	public void clear() {
		// After clear the cache looks as if put had never been called: get returns null and both
		// times read 0.
		m_list = null;
		m_cacheTime = 0;
		m_accessTime = 0;
	}
	
	//*********************************************************************** sub level
	/**
	 * 获取结果集
	 * @return 结果集
	 */
	public FaiList<Param> get() {
		// Reading refreshes only the access time. The returned list is the stored object itself.
		m_accessTime = (int) (System.currentTimeMillis()/1000L);
		
		return m_list;
	}
	
	/**
	 * 获取缓存时间
	 * @return
	 */
	public int getCacheTime() {
		return m_cacheTime;
	}
	
	/**
	 * 获取缓存最后访问时间
	 * @return
	 */
	public int getAccessTime() {
		return m_accessTime;
	}
	
	/**
	 * Null records and a missing callback are both skipped without error.
	 */
	private void onParamInit(Param param) {
		if (m_callback != null && param != null) {
			m_callback.onParamInit(param);
		}
	}
	
	//*********************************************************************** members
	private boolean m_paramReadOnly = false;
	private FaiList<Param> m_list;
	private ParamCacheCallback m_callback;

	private int m_cacheTime = 0; // 缓存的时间
	private int m_accessTime = 0; // 最新一次访问时间
} // end of class ParamListCache0
