/*
 * Applies a SearchArg to an in-memory list of Param. getParamList filters with the matcher, sorts
 * with the comparator and cuts out one page. getValueList, getObjectValueList and getWordList
 * collect the distinct values, or words, of one key, sort them and page them the same way. These
 * four methods reset the caller's totalSize Ref and later store the count taken before paging.
 * getKeywordList gathers matching values for a word across key lists grouped by lid, and stops
 * once it has found enough.
 */
package fai.comm.util;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * 查询类, 封装查查询参数结构, 对从存储获取到List进行过滤, 排序, 分页等操作
 */
public class Searcher {
	/**
	 * May be null when built with Searcher(null). The list methods check for this and then apply
	 * no paging.
	 */
	private SearchArg m_searchArg;

	public Searcher() {
		m_searchArg = new SearchArg();
	}

	/**
	 * The SearchArg is shared rather than copied, so the setters below change the caller's object.
	 */
	public Searcher(SearchArg searchArg) {
		m_searchArg = searchArg;
	}

	/**
	 * 设置分页大小(默认值为-1, 表示取所有结果)
	 */
	public void setLimit(int limit) {
		m_searchArg.limit = limit;
	}

	/**
	 * 设置偏移量(默认值为0)
	 */
	public void setStart(int start) {
		if (start < 0) {
			start = 0;
		}
		m_searchArg.start = start;
	}
	
	/**
	 * 设置查询总条数, 输出计算后的总条数
	 */
	public void setTotalSize( Ref<Integer> totalSize ) {
		m_searchArg.totalSize = totalSize;
	}
	
	public FaiList<String> getValueList( FaiList<Param> list, String key ) {
		if( null == list ) {
			return null;
		}
		
		// Reset before the key check, so an empty key still reports a total of 0.
		if( null != m_searchArg && null != m_searchArg.totalSize ) {
			m_searchArg.totalSize.value = 0;
		}
		
		FaiList<String> resultList = new FaiList<String>();
		if( null == key || key.isEmpty() ) {
			return resultList;
		}
		
		// Values are deduplicated by their string form, so 1 and "1" under the same key become a
		// single entry.
		Set<String> valueSet = new TreeSet<String>();
		for( Param param : list ) {
			Object o_value = param.getObject(key);
			if( null == o_value ) {
				continue;
			}
			String value = o_value.toString();
			valueSet.add(value);
		}
		FaiList<String> valueList = new FaiList<String>();
		valueList.addAll(valueSet);
		
		int totalSize = valueList.size();
		
		int start = 0;
		int limit = Integer.MAX_VALUE;
		if( null != m_searchArg && m_searchArg.start >= 0 ) {
			start = m_searchArg.start;
		}
		if( null != m_searchArg && m_searchArg.limit >= 0 ) {
			limit = m_searchArg.limit;
		}
		
		// Re-sorted with ObjComparator, whose order may differ from the TreeSet's natural order.
		Collections.sort(valueList, new ObjComparator());
		
		// Guards against int overflow. For example, start 3 with limit Integer.MAX_VALUE wraps to
		// a negative sum, which is then treated as no upper bound.
		int slimit = start + limit;
		if( slimit < 0 ) {
			slimit = Integer.MAX_VALUE;
		}
		
		// Worked example: values b, a, b, c with start 1 and limit 1 sort to a, b, c, return [b]
		// and report a total of 3. A start past the end returns an empty list.
		for( int i=start; i<slimit && i<totalSize; i++ ) {
			resultList.add( valueList.get(i) );
		}
		
		if( null != m_searchArg && null != m_searchArg.totalSize ) {
			m_searchArg.totalSize.value = totalSize;
		}
		
		return resultList;
	}
	
	//获取List<Param>中某参数的obj值的去重排序list
	public FaiList<Object> getObjectValueList( FaiList<Param> list, String key ) {
		if( null == list ) {
			return null;
		}
		
		if( null != m_searchArg && null != m_searchArg.totalSize ) {
			m_searchArg.totalSize.value = 0;
		}
		
		FaiList<Object> resultList = new FaiList<Object>();
		if( null == key || key.isEmpty() ) {
			return resultList;
		}
		
		// Uses natural ordering, so all values under the key must be mutually comparable. An
		// Integer and a String mixed under one key make the TreeSet throw ClassCastException.
		Set<Object> valueSet = new TreeSet<Object>();
		for( Param param : list ) {
			Object o_value = param.getObject(key);
			if( null == o_value ) {
				continue;
			}

			valueSet.add(o_value);
		}
		
		FaiList<Object> valueList = new FaiList<Object>();
		valueList.addAll(valueSet);
		
		int totalSize = valueList.size();
		
		int start = 0;
		int limit = Integer.MAX_VALUE;
		if( null != m_searchArg && m_searchArg.start >= 0 ) {
			start = m_searchArg.start;
		}
		if( null != m_searchArg && m_searchArg.limit >= 0 ) {
			limit = m_searchArg.limit;
		}
		
		Collections.sort(valueList, new ObjComparator());
		
		int slimit = start + limit;
		if( slimit < 0 ) {
			slimit = Integer.MAX_VALUE;
		}
		
		for( int i=start; i<slimit && i<totalSize; i++ ) {
			resultList.add( valueList.get(i) );
		}
		
		if( null != m_searchArg && null != m_searchArg.totalSize ) {
			m_searchArg.totalSize.value = totalSize;
		}
		
		return resultList;
	}

	// 获取某一个特定key的所有值中的词提取，返回一个排序后的词列表
	public FaiList<String> getWordList(FaiList<Param> list, String key) {
		if (null == list) {
			return null;
		}

		if (null != m_searchArg && null != m_searchArg.totalSize) {
			m_searchArg.totalSize.value = 0;
		}

		FaiList<String> resultList = new FaiList<String>();
		if (null == key || key.isEmpty()) {
			return resultList;
		}

		Set<String> wordSet = new TreeSet<String>();
		for (Param param : list) {
			Object o_value = param.getObject(key);
			if (null == o_value) {
				continue;
			}

			String value = o_value.toString();

			// Empty pieces from the split are dropped. A word that appears in several params is
			// kept once.
			String[] wordListTmp = Str.splitWord(value);
			for (String word : wordListTmp) {
				if (!word.isEmpty()) {
					wordSet.add(word);
				}
			}
		}

		FaiList<String> wordList = new FaiList<String>();
		wordList.addAll(wordSet);

		int totalSize = wordList.size();

		int start = 0;
		int limit = Integer.MAX_VALUE;
		if (null != m_searchArg && m_searchArg.start >= 0) {
			start = m_searchArg.start;
		}
		if (null != m_searchArg && m_searchArg.limit >= 0) {
			limit = m_searchArg.limit;
		}

		// Natural String order, the same order the TreeSet already produced.
		Collections.sort(wordList);

		int slimit = start + limit;
		if (slimit < 0) {
			slimit = Integer.MAX_VALUE;
		}

		for (int i = start; i < slimit && i < totalSize; i++) {
			resultList.add(wordList.get(i));
		}

		if (null != m_searchArg && null != m_searchArg.totalSize) {
			m_searchArg.totalSize.value = totalSize;
		}

		return resultList;

	}

	/**
	 * 查询, 排序与分页
	 * <p>
	 * 设置了totalSize时, 填充过滤后的总条数
	 * </p>
	 */
	public FaiList<Param> getParamList(FaiList<Param> list) {
		if (null == list) {
			return null;
		}
		
		// Returns the same list instance, not a copy. An empty SearchArg has a null totalSize, so
		// there is nothing to fill in.
		if( m_searchArg == null || m_searchArg.isEmpty() ) {
			// 定制的searcher为空时, 原数据返回
			return list;
		}

		if (m_searchArg.totalSize != null) {
			m_searchArg.totalSize.value = 0;
		}

		// An empty input is returned as-is, after totalSize has been set to 0.
		if (list.isEmpty()) {
			return list;
		}

		FaiList<Param> retList = new FaiList<Param>();

		FaiList<Param> allList = null;
		if (null == m_searchArg.matcher || m_searchArg.matcher.isEmpty()) {
			// Copied so that the sort below never reorders the caller's list.
			allList = new FaiList<Param>(list);
		} else {
			allList = new FaiList<Param>();
			for (Param param : list) {
				if (!m_searchArg.matcher.match(param)) {
					continue;
				}
				allList.add(param);
			}
		}
		if (null != m_searchArg.cmpor && !m_searchArg.cmpor.isEmpty()) {
			// Collections.sort is stable, so elements that compare equal keep the order in which
			// they passed the matcher.
			Collections.sort(allList, m_searchArg.cmpor);
		}

		// Counts matches before paging. For example, 10 matches with start 8 and limit 5 return
		// items 8 and 9 and report a total of 10.
		int totalSize = allList.size();

		int start = m_searchArg.start;
		if (start < 0) {
			start = 0;
		}

		int limit = Integer.MAX_VALUE;
		if (m_searchArg.limit >= 0) {
			limit = m_searchArg.limit;
		}
		int slimit = start + limit;
		if (slimit < 0) {
			slimit = Integer.MAX_VALUE;
		}

		for (int i = start; i < slimit && i < totalSize; i++) {
			retList.add(allList.get(i));
		}

		if (m_searchArg.totalSize != null) {
			m_searchArg.totalSize.value = totalSize;
		}

		return retList;
	}

	/**
	 * 关键词提取
	 */
	public FaiList<String> getKeywordList(FaiList<Param> list, FaiList<Param> keyListWithLid, String word) {
		// keyListWithLid must be non-null, and each entry needs "lid" and "keyList". Unlike the
		// other methods, this one never touches totalSize.
		if (null == list) {
			return null;
		}
		
		FaiList<String> resultList = new FaiList<String>();
		if (null == word || word.isEmpty()) {
			return resultList;
		}

		
		int start = 0;
		int limit = Integer.MAX_VALUE;
		if (null != m_searchArg && m_searchArg.start >= 0) {
			start = m_searchArg.start;
		}
		if (null != m_searchArg && m_searchArg.limit >= 0) {
			limit = m_searchArg.limit;
		}

		if (limit == 0) { // 获取结果为0个 直接返回
			return resultList;
		}

		int slimit = start + limit;
		if (slimit < 0) {
			slimit = Integer.MAX_VALUE;
		}

		Set<String> valueSet = new TreeSet<String>();
		// Each key in an entry's keyList is tried with a "like" match of word on that key,
		// combined with equality on the entry's lid.
		for (Param tmp : keyListWithLid) {
			int lid = tmp.getInt("lid");
			FaiList<String> tKeyList = tmp.getList("keyList");
			for (String key : tKeyList) {
				ParamMatcher matcher = new ParamMatcher(key, "like", word);
				matcher.and("lid", "=", lid);
				
				for (Param param : list) {
					if (!matcher.match(param)) {
						continue;
					}

					valueSet.add(param.getObject(key).toString());

					// Collection stops once the set holds start+limit distinct values; for
					// example, start 2 and limit 3 stop at 5 values and return sorted indices 2 to
					// 4. This break leaves only the param loop, so the same check repeats below to
					// leave the outer loops.
					if (valueSet.size() >= slimit) { // 提取的关键词达到需要的数目 跳出
						break;
					}
				}
				
				matcher = null;
				
				if (valueSet.size() >= slimit) {
					break;
				}
			}
			if (valueSet.size() >= slimit) {
				break;
			}
		}

		FaiList<String> valueList = new FaiList<String>();
		valueList.addAll(valueSet);
		
		Collections.sort(valueList, new ObjComparator());
		
		int totalSize = valueList.size();
		
		for (int i = start; i < slimit && i < totalSize; i++) {
			resultList.add(valueList.get(i));
		}
		
		return resultList;
	}
}
