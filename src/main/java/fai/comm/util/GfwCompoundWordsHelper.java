/*
 * Finds which compound words, each a string of parts joined by ";", are fully present in a list of
 * tokens. The constructor indexes every part to the compound words that contain it.
 * getCompoundWordSet feeds each token to those words, and each word consumes its parts strictly in
 * order. It then collects the words whose every part was consumed and calls reset, so the next
 * lookup starts again with every part pending. The lookup methods are synchronized because this
 * matching state is shared by all callers.
 */
package fai.comm.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * <pre>
 * Description: 组合词匹配，组合词内各部分以 ";" 分隔
 * </pre>
 *
 */
public class GfwCompoundWordsHelper {
	private Set<String> m_wordSet;
	/**
	 * Maps each part to every compound word containing it; a part shared by several words lists
	 * all of them.
	 */
	private Map<String, Set<CompoundWord>> m_map;
	private Map<String, CompoundWord> m_compoundWordMap;
	
	public GfwCompoundWordsHelper(Set<String> wordSet) {
		m_wordSet = wordSet;
		m_compoundWordMap = new HashMap<String, GfwCompoundWordsHelper.CompoundWord>();
		m_map = new HashMap<String, Set<CompoundWord>>();
		
		this.reset();
	}
	
	/**
	 * The first call with a non-empty word set builds both maps; later calls keep them and only
	 * refill each word's pending parts, so words added to the set afterwards are never indexed.
	 */
	synchronized public void reset() {
		if (m_wordSet == null || m_wordSet.isEmpty()) { return; }
		
		if(m_compoundWordMap.isEmpty()) {
			for (String word : m_wordSet) {
				String[] tmpArr = word.split(";");
				
				CompoundWord compoundWord = null;
				if(m_compoundWordMap.containsKey(word)) {
					compoundWord = m_compoundWordMap.get(word);
				} else {
					compoundWord = new CompoundWord(word);
					m_compoundWordMap.put(word, compoundWord);
				}
				
				for (String str : tmpArr) {
					Set<CompoundWord> set = null;
					if(!m_map.containsKey(str)) {
						set = new HashSet<GfwCompoundWordsHelper.CompoundWord>();
					} else {
						set = m_map.get(str);
					}
					set.add(compoundWord);
					
					m_map.put(str, set);
				}
			}
		} else {
			Iterator<Entry<String, CompoundWord>> it = m_compoundWordMap.entrySet().iterator();
			while(it.hasNext()) {
				it.next().getValue().reset();
			}
		}
	}
	
	synchronized public Set<String> getCompoundWordSet(FaiList<String> findList) {
		Set<String> resultSet = new HashSet<String>();
		
		if(findList == null || findList.isEmpty()) { 
			Log.logErr("arg empty");
			return resultSet;
		}
		
		Set<CompoundWord> tmpSet = new HashSet<CompoundWord>();
		Iterator<String> itt = findList.iterator();
		while(itt.hasNext()) {
			String tmp = itt.next();
			
			Set<CompoundWord> set = m_map.get(tmp);
			if(set == null) { continue; }
			
			for (CompoundWord compoundWord : set) {
				// A word advances only when this token is its next pending part, so for "a;b" the
				// tokens [b, a] consume just "a" and the word is not reported.
				compoundWord.checkAndCount(tmp);
			}
			
			tmpSet.addAll(set);
		}
		
		for (CompoundWord compoundWord : tmpSet) {
			String word = compoundWord.getWord();
			if(!Str.isEmpty(word)) {
				resultSet.add(word);
			}
		}
		
		// Refills every word's pending parts so partial matches from this call do not carry over
		// into the next one.
		this.reset();
		
		return resultSet;
	}
	
	public Map<String, Integer> getCompoundWordMap(FaiList<String> findList) {
		Set<String> resultSet = this.getCompoundWordSet(findList);
		HashMap<String, Integer> wordMap = new HashMap<String, Integer>();
		
		for (String str : resultSet) {
			wordMap.put(str, 1);
		}
		
		return wordMap;
	}
	
	/**
	 * <pre>
	 *     Description: 组合词
	 * </pre>
	 *
	 */
	private class CompoundWord {
		private String m_word;
		private int m_matchCount;
		private int m_wordLen;
		private List<String> m_list;
		
		public CompoundWord(String word) {
			m_word = word;
			m_list = new LinkedList<String>();
			
			this.reset();
		}
		
		/**
		 * Compares only against the head of the pending list, which makes the order of the parts
		 * significant.
		 */
		public void checkAndCount(String word) {
			if(m_list.size() > 0 && m_list.get(0).equals(word)) {
				m_list.remove(0);
				
				m_matchCount++;
			}
		}
		
		public String getWord() {
			// True once every part has been consumed; a three-part word needs three in-order hits,
			// and a word with no parts gives 0 == 0.
			if (m_wordLen == m_matchCount) {
				return m_word;
			}
			
			return null;
		}
		
		public void reset() {
			m_matchCount = 0;
			m_wordLen = 0;
			m_list.clear();
			
			if(Str.isEmpty(m_word)) {
				return;
			}
			
			String[] arr = m_word.split(";");
			for (String tmp : arr) {
				m_list.add(tmp);
			}
			
			m_wordLen = m_list.size();
		}
	}
}
