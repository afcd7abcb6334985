/*
 * Strips fields from nested Param and FaiList data, and restores them, against a default template,
 * guided by a ParamDef schema. Compression removes leaf fields whose values equal the template's,
 * recurses into sub-schemas and drops top-level keys the schema does not name. Decompression fills
 * the fields the data lacks from the template, creating empty Param or FaiList containers before
 * recursing into them. The Param and FaiList variants call each other for nested records and
 * lists, and each changes its first argument in place and returns nothing.
 */
package fai.comm.util;

import java.util.HashSet;
import java.util.Set;

public class JZDataHandler {
	// 私有构造方法
	private JZDataHandler() {
		// Throwing here keeps the utility from being instantiated, even through reflection.
		throw new AssertionError();
	}

	/**
	 * 数据字段压缩
	 * 
	 * @param originalData 已存在的用户数据
	 * @param defaultData 数据默认值模板
	 * @param paramDef 数据结构描述
	 */
	public static void dataParamCompress(Param originalData, Param defaultData, ParamDef paramDef) {
		// If any input is null or empty, nothing is removed, including keys absent from the
		// schema.
		if (originalData == null || defaultData == null || paramDef == null 
				|| originalData.isEmpty() || defaultData.isEmpty() || paramDef.isEmpty())
			return;

		FaiList<ParamDef.Record> pdList = paramDef.getList();
		// Collects every schema key, even those skipped below, so the final pass keeps them.
		FaiList<String> keyList = new FaiList<String>();
		
		for (int i = 0; i < pdList.size(); i++) {
			ParamDef.Record r = pdList.get(i);  
			String key = r.paramKey;
			keyList.add(key);
			ParamDef def = r.valueDef;
			// 原始数据和默认数据都有的字段才做比较
			if (!originalData.containsKey(key) || !defaultData.containsKey(key))
				continue;
			// 待比较的原始值和默认值
			Object originalVal = originalData.getObject(key);				
			Object defaultVal = defaultData.getObject(key);

			// A null valueDef marks a leaf: the whole value is compared with equals and the field
			// is dropped on a match, whether it is a Param, a FaiList or a scalar. With a
			// sub-schema, matching Param or FaiList values are compressed recursively and stay in
			// place even if they end up empty.
			if (def == null) {
				if (originalVal instanceof Param && defaultVal instanceof Param) {
					Param originalParam = (Param) originalVal;
					Param defaultParam = (Param) defaultVal;
					if (originalParam.equals(defaultParam))
						originalData.remove(key);

				} else if (originalVal instanceof FaiList && defaultVal instanceof FaiList) {
					@SuppressWarnings("unchecked")
					FaiList<Object> orginalList = (FaiList<Object>) originalVal;
					@SuppressWarnings("unchecked")
					FaiList<Object> defaultList = (FaiList<Object>) defaultVal;
					if (orginalList.equals(defaultList))
						originalData.remove(key);

				} else if (originalVal.equals(defaultVal)) {
					originalData.remove(key);
				}
			} else if (originalVal instanceof Param && defaultVal instanceof Param) {
				// 字段为 Param 类型时，递归进行下一层比较
				dataParamCompress((Param) originalVal, (Param) defaultVal, def);

			} else if (originalVal instanceof FaiList && defaultVal instanceof FaiList) {
				// 字段为 FaiList 类型时，递归进行下一层比较
				dataListCompress((FaiList<Object>) originalVal, (FaiList<Object>) defaultVal, def);
			}
		}
		
		// 移除数据结构描述中没有的字段
		Set<String> set = new HashSet<String>(originalData.keySet());
		for(String key : set) {
			if(!keyList.contains(key))
				originalData.remove(key);
		}
	}

	/**
	 * 数据字段压缩
	 * 
	 * @param originalData 已存在的用户数据
	 * @param defaultData 数据默认值模板
	 * @param paramDef 数据结构描述
	 */
	public static void dataListCompress(FaiList<Object> originalData, FaiList<Object> defaultData, ParamDef paramDef) {
		if (originalData == null || defaultData == null || paramDef == null 
				|| originalData.isEmpty() || defaultData.isEmpty() || paramDef.isEmpty())
			return;
		
		// Only indices present in both lists are visited: with sizes 3 and 5 the loop handles 0 to
		// 2 and then breaks.
		int maxSize = originalData.size() > defaultData.size() ? originalData.size() : defaultData.size();
		for(int i = 0; i< maxSize; i++) {
			if(originalData.size() <= i || defaultData.size() <= i)
				break;
			
			// 待比较的原始值和默认值
			Object originalVal = originalData.get(i);				
			Object defaultVal = defaultData.get(i);
			
			// Every schema record is applied to each element pair, so the elements are treated as
			// Params sharing this schema.
			FaiList<ParamDef.Record> pdList = paramDef.getList();
			for (int j = 0; j < pdList.size(); j++) {
				ParamDef.Record r = pdList.get(j);  
				String key = r.paramKey;
				ParamDef def = r.valueDef;
				if (def == null) {
					if(originalVal instanceof Param && defaultVal instanceof Param) {
						Param orginalParam = (Param)originalVal;
						Param defaultParam = (Param)defaultVal;
						// Compares just this key in both elements and removes it from the original
						// element on a match.
						if(orginalParam.equals(defaultParam, key)) {
							orginalParam.remove(key);
						}
					}
				}else if(originalVal instanceof Param && defaultVal instanceof Param) {
					// The recursion passes the list's own paramDef, not the record's valueDef.
					dataParamCompress((Param)originalVal, (Param)defaultVal, paramDef);
				}else if(originalVal instanceof FaiList && defaultVal instanceof FaiList) {
					dataListCompress((FaiList<Object>)originalVal, (FaiList<Object>)defaultVal, def);
				}
			}
		}
	}

	/**
	 * 数据字段解压
	 * 
	 * @param originalData 已存在的用户数据
	 * @param defaultData 数据默认值模板
	 * @param paramDef 数据结构描述
	 */
	public static void dataParamDecompress(Param originalData, Param defaultData, ParamDef paramDef) {
		// Unlike compression, an empty originalData is processed, so an empty record can be filled
		// entirely from the template.
		if (originalData == null || defaultData == null || paramDef == null || defaultData.isEmpty() || paramDef.isEmpty())
			return;

		FaiList<ParamDef.Record> pdList = paramDef.getList();
		for (int i = 0; i < pdList.size(); i++) {
			ParamDef.Record r = pdList.get(i);  
			String key = r.paramKey;
			ParamDef def = r.valueDef;
			// 原始数据缺少的字段，通过默认数据模板补全
			if (defaultData.containsKey(key)) {
				// 待比较的原始值和默认值
				Object originalVal = originalData.getObject(key);				
				Object defaultVal = defaultData.getObject(key);
				if (def == null) {
					// Only an absent or null value is filled; a value that differs from the
					// default is left alone.
					if(originalVal == null) {
						originalData.assign(defaultData, key);
					}
				} else if (defaultVal instanceof Param) {
					// A missing nested record is created and attached first, so the recursive call
					// fills it in place inside originalData.
					if(originalVal == null) {
						originalVal = new Param();
						originalData.setParam(key, (Param)originalVal);
					}
					dataParamDecompress((Param)originalVal, (Param)defaultVal, def);
				} else if (defaultVal instanceof FaiList) {
					if(originalVal == null) {
						originalVal = new FaiList<Param>();
						originalData.setList(key, (FaiList<?>)originalVal);
					}
					dataListDecompress((FaiList<Object>)originalVal, (FaiList<Object>)defaultVal, def);
				}
			}
		}
	}

	/**
	 * 数据字段解压
	 * 
	 * @param originalData 已存在的用户数据
	 * @param defaultData 数据默认值模板
	 * @param paramDef 数据结构描述
	 */
	public static void dataListDecompress(FaiList<Object> originalData, FaiList<Object> defaultData, ParamDef paramDef) {
		if (originalData == null || defaultData == null || paramDef == null 
				|| defaultData.isEmpty() || paramDef.isEmpty())
			return;
		
		// As in compression, only indices both lists have are visited, so template elements beyond
		// the original's length are not appended.
		int maxSize = originalData.size() > defaultData.size() ? originalData.size() : defaultData.size();
		for(int i = 0; i< maxSize; i++) {
			if(originalData.size() <= i || defaultData.size() <= i)
				break;
			
			// 待比较的原始值和默认值
			Object originalVal = originalData.get(i);				
			Object defaultVal = defaultData.get(i);
			
			FaiList<ParamDef.Record> pdList = paramDef.getList();
			for (int j = 0; j < pdList.size(); j++) {
				ParamDef.Record r = pdList.get(j);
				String key = r.paramKey;
				ParamDef def = r.valueDef;
				if (def == null) {
					if(originalVal instanceof Param && defaultVal instanceof Param) {
						Param orginalParam = (Param)originalVal;
						Param defaultParam = (Param)defaultVal;
						if(!orginalParam.containsKey(key))
							orginalParam.assign(defaultParam, key);
					}
				}else if(defaultVal instanceof Param) {
					// A null element gets a new Param appended to the end of the list rather than
					// stored at index i, and that new object is the one filled.
					if(originalVal == null) {
						originalVal = new Param();
						originalData.add(originalVal);
					}
					dataParamDecompress((Param)originalVal, (Param)defaultVal, paramDef);
				}else if(defaultVal instanceof FaiList) {
					if(originalVal == null) {
						originalVal = new FaiList<Param>();
						originalData.add(originalVal);
					}
					dataListDecompress((FaiList<Object>)originalVal, (FaiList<Object>)defaultVal, def);
				}
			}
		}
	}
}
