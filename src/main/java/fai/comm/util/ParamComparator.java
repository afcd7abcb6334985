/*
 * Orders Param records by a list of sort keys. Each key sorts ascending or descending, optionally
 * after a bitwise mask, or by an explicit list of values. compare walks the keys in order and
 * returns the first non-zero result, so earlier keys dominate and later ones only break ties. The
 * same key list can be rendered as an SQL ordering fragment, written as JSON, or encoded to and
 * decoded from a FaiBuffer group. The explicit-order comparator is not serialized, so it is
 * rebuilt after parsing.
 */
package fai.comm.util;

import java.util.Collections;
import java.util.Comparator;

public class ParamComparator implements Comparator<Param>
{
	public ParamComparator()
	{
	}
	
	public ParamComparator(String key)
	{
		addKey(key);
	}
	
	public ParamComparator(String key, boolean desc)
	{
		addKey(key, desc);
	}
	
	public ParamComparator(String key, int mask, boolean desc)
	{
		addKey(key, mask, desc);
	}
	
	/**
	 * Null or empty keys are silently ignored. A key may be added more than once, and each copy
	 * takes part in comparison.
	 */
	public void addKey(String key)
	{
		if(key == null || key.isEmpty())
		{
			return;
		}
		
		Param keyInfo = new Param();
		keyInfo.setString(KeyInfo.KEY, key);
		keyInfo.setBoolean(KeyInfo.DESC, false);
		m_keyList.add(keyInfo);
	}
	
	public void addKey(String key, boolean desc)
	{
		if(key == null || key.isEmpty())
		{
			return;
		}
		
		Param keyInfo = new Param();
		keyInfo.setString(KeyInfo.KEY, key);
		keyInfo.setBoolean(KeyInfo.DESC, desc);
		m_keyList.add(keyInfo);
	}
	
	/**
	 * With head true, the other comparator's keys are placed before this one's and take priority.
	 * Otherwise they are appended as tie-breakers. A null or empty pc leaves this comparator
	 * unchanged.
	 */
	public void addParamComparator(ParamComparator pc, boolean head)
	{
		if(pc == null || pc.isEmpty()
				|| pc.m_keyList == null || pc.m_keyList.isEmpty())
		{
			return;
		}
		
		if(m_keyList == null)
		{
			m_keyList = new FaiList<Param>();
		}
		
		if(head)
		{
			FaiList<Param> tmp = new FaiList<Param>();
			tmp.addAll(pc.m_keyList);
			tmp.addAll(m_keyList);
			
			m_keyList = tmp;
		}
		else
		{
			m_keyList.addAll(pc.m_keyList);
		}
	}
	
	public void addKey(String key, int mask, boolean desc)
	{
		if(key == null || key.isEmpty())
		{
			return;
		}
		
		Param keyInfo = new Param();
		keyInfo.setString(KeyInfo.KEY, key);
		keyInfo.setBoolean(KeyInfo.DESC, desc);
		keyInfo.setInt(KeyInfo.MASK, mask);
		
		m_keyList.add(keyInfo);
	}

	/**
	 * Values of this key are compared by an ObjComparator built from order, and no desc flag is
	 * stored for it.
	 */
	public <T> void addKey(String key, FaiList<T> order)
	{
		if(key == null || key.isEmpty() || order == null || order.isEmpty())
		{
			return;
		}
		
		Param keyInfo = new Param();
		keyInfo.setString(KeyInfo.KEY, key);
		keyInfo.setList(KeyInfo.ORDER, order);
		
		ObjComparator orderCmp = new ObjComparator(order);
		keyInfo.setObject(KeyInfo.ORDER_CMP, orderCmp);
		
		m_keyList.add(keyInfo);
	}

	public FaiList<String> getKeyList()
	{
		FaiList<String> keyList = new FaiList<String>();
		for(Param keyInfo : m_keyList)
		{
			keyList.add(keyInfo.getString(KeyInfo.KEY));
		}
		return keyList;
	}
	
	public FaiList<Param> getMKeyList()
	{
		return m_keyList;
	}
	
	public void remove(String key)
	{
		remove(key, false);
	}
	
	/**
	 * With all true, i is stepped back after each removal so the element shifted into slot i is
	 * checked too. For example, keys [a,a,b] after remove(a,true) leave [b].
	 */
	public void remove(String key, boolean all)
	{
		Param keyInfo;
		for(int i=0; i<m_keyList.size(); i++)
		{
			keyInfo = m_keyList.get(i);
			if(keyInfo.getString(KeyInfo.KEY).equals(key))
			{
				m_keyList.remove(i);
				
				if(!all)
				{
					break;
				}
				i--;
			}
		}
	}
	
	public boolean isEmpty()
	{
		return m_keyList.isEmpty();
	}
	
	@Override
	public int compare(Param param1, Param param2)
	{
		int result = 0;
		Param keyInfo;
		String key;
		Object value1;
		Object value2;		
		boolean desc;
		
		for(int i=0; i<m_keyList.size(); i++)
		{
			keyInfo = m_keyList.get(i);
			
			key = keyInfo.getString(KeyInfo.KEY);
			value1 = param1.getObject(key);
			value2 = param2.getObject(key);
			
			ObjComparator orderCmp = (ObjComparator)keyInfo.getObject(KeyInfo.ORDER_CMP);
			if(orderCmp != null)
			{
				result = orderCmp.compare(value1, value2);
				if(result != 0)
				{
					break;
				}
			}
			else
			{
				// m_cmp is shared by all keys, so its desc flag is set again for every key before
				// use.
				desc = keyInfo.getBoolean(KeyInfo.DESC);
				m_cmp.setDesc(desc);
				
				Integer mask = keyInfo.getInt(KeyInfo.MASK);
				if(mask == null)
				{
					result = m_cmp.compare(value1, value2);
				}
				else
				{
					// Masked keys assume Integer values, and a missing value counts as 0. With
					// mask=12, values 5 and 9 compare as 4 and 8.
					Integer value1tmp = (Integer)value1;
					Integer value2tmp = (Integer)value2;
					if(value1tmp == null)
					{
						value1tmp = 0;
					}
					if(value2tmp == null)
					{
						value2tmp = 0;
					}
					result = m_cmp.compare(value1tmp&mask, value2tmp&mask);
				}
				
				if(result != 0)
				{
					break;
				}
			}
		}
		
		return result;
	}
	
	public void sort(FaiList<Param> list)
	{
		Collections.sort(list, this);
	}
	
	// keys with a custom order are left out of the sql
	public String getSql()
	{
		boolean comma = false;
		String sql = "";
		Param keyInfo;
		String key;
		boolean desc;
		Integer mask;
		for(int i=0; i<m_keyList.size(); i++)
		{
			if(comma)
			{
				sql += ",";
			}
			
			keyInfo = m_keyList.get(i);
			key = keyInfo.getString(KeyInfo.KEY);
			
			ObjComparator orderCmp = (ObjComparator)keyInfo.getObject(KeyInfo.ORDER_CMP);
			// A comma was appended before this key was found to be skipped, so it is cut off
			// again. Keys a, b (with an order list) and c yield "a,c".
			if(orderCmp != null)
			{
				if(comma)
				{
					sql = sql.substring(0, sql.length() - 1);
				}
			}
			else
			{
				desc = keyInfo.getBoolean(KeyInfo.DESC);
				mask = keyInfo.getInt(KeyInfo.MASK);

				if(mask != null)
				{
					// A masked key renders as, for example, "flag&12", so the SQL orders by the
					// same masked value that compare uses.
					sql += key+"&"+mask;
				}
				else
				{
					sql += key;
				}
				
				if(desc)
				{
					sql += " desc";
				}
				
				comma = true;
			}
		}
		
		return sql;
	}
	
	public String toJson()
	{
		return m_keyList.toJson();
	}

	public String toJsonLine()
	{
		return m_keyList.toJsonLine();
	}
	
	public void toJson(StringBuilder buf)
	{
		m_keyList.toJson(buf);
	}
	
	public void toJsonLine(StringBuilder buf)
	{
		m_keyList.toJsonLine(buf);
	}
	
	public void toJsonLine(StringBuilder buf, int tabs)
	{
		m_keyList.toJsonLine(buf, tabs);
	}
	
	public void toHtmlJson(StringBuilder buf)
	{
		m_keyList.toHtmlJson(buf);
	}
	
	/**
	 * Returns null when the JSON does not parse as a list. Only key, desc, mask and order are kept
	 * from each entry, and the order comparator is rebuilt from order.
	 */
	public static ParamComparator parseParamComparator(String json)
	{
		FaiList<Param> keyList = FaiList.parseParamList(json);
		if(keyList == null)
		{
			return null;
		}
		
		ParamComparator cmpor = new ParamComparator();
		cmpor.m_keyList = new FaiList<Param>();
		Param keyTmp;
		for(Param key : keyList)
		{
			keyTmp = new Param();
			keyTmp.assign(key, KeyInfo.KEY);
			keyTmp.assign(key, KeyInfo.DESC);
			keyTmp.assign(key, KeyInfo.MASK);
			keyTmp.assign(key, KeyInfo.ORDER);
			FaiList<Object> order = key.getList(KeyInfo.ORDER);
			if(order != null)
			{
				keyTmp.setObject(KeyInfo.ORDER_CMP, new ObjComparator(order));
			}
			
			cmpor.m_keyList.add(keyTmp);
		}
		
		return cmpor;
	}
	
	/**
	 * Writes the key list between a GROUP_BEG and GROUP_END pair under key. ORDER_CMP has no
	 * buffer key in getKeyInfoDef, so only its source list is written. Returns 0 on success, -2
	 * for a null buffer, or the first failing encode result.
	 */
	public int toBuffer(FaiBuffer buf, int key)
	{
		int rt = -1;
		if(buf == null)
		{
			rt = -2;
			Log.logErr(rt, "buf=null");
			return rt;
		}
		
		rt = buf.encodeDef(key, FaiBuffer.Type.GROUP_BEG);
		if(rt != 0)
		{
			return rt;
		}
		
		rt = m_keyList.toBuffer(buf, BufferKey.KEY_INFO_LIST, getKeyInfoDef());
		if(rt != 0)
		{
			return rt;
		}
		
		return buf.encodeDef(key, FaiBuffer.Type.GROUP_END);
	}
	
	/**
	 * keyRef receives the group key read from the buffer. Any failure, including a first field
	 * that is not a group start, yields null.
	 */
	public static ParamComparator parseParamComparator(FaiBuffer buf, Ref<Integer> keyRef)
	{
		int rt = -1;
		if(buf == null)
		{
			rt = -2;
			Log.logErr(rt, "buf=null");
			return null;
		}
		
		Ref<Byte> typeRef = new Ref<Byte>();
		rt = buf.decodeDef(keyRef, typeRef);
		if(rt != 0 || typeRef.value != FaiBuffer.Type.GROUP_BEG)
		{
			Log.logErr(rt, "decode def error");
			return null;
		}
		
		ParamComparator comparator = new ParamComparator();
		rt = ParamComparator.decodeParamComparator(buf, comparator);
		if(rt != 0)
		{
			return null;
		}
		
		return comparator;
	}
	
	/**
	 * Returns 0 once the key list and the closing GROUP_END are read. Returns -5 when the list is
	 * missing or stored under another key, otherwise the decode error. Fields after the list are
	 * skipped, and the comparator's key list is replaced only when the end marker is reached.
	 */
	public static int decodeParamComparator(FaiBuffer buf, ParamComparator comparator)
	{
		int rt = -1;
		if(buf == null)
		{
			rt = -2;
			Log.logErr(rt, "buf=null");
			return rt;
		}

		Ref<Integer> keyRef = new Ref<Integer>();
		FaiList<Param> keyList = FaiList.parseList(buf, keyRef, getKeyInfoDef());
		if(keyList == null || keyRef.value != BufferKey.KEY_INFO_LIST)
		{
			rt = -5;
			Log.logErr(rt, "decode key list error");
			return rt;
		}
		
		for(Param keyInfo : keyList)
		{
			FaiList<Object> order = keyInfo.getList(KeyInfo.ORDER);
			if(order != null)
			{
				ObjComparator orderCmp = new ObjComparator(order);
				keyInfo.setObject(KeyInfo.ORDER_CMP, orderCmp);
			}
		}
		
		// skip any further fields until the end marker
		Ref<Byte> typeRef = new Ref<Byte>();
		do
		{
			rt = buf.decodeDef(keyRef, typeRef);
			if(rt != 0)
			{
				break;
			}
			
			if(typeRef.value == FaiBuffer.Type.GROUP_END)
			{
				comparator.m_keyList = keyList;
				rt = 0;
				break;
			}
			
			rt = buf.decodeIgnoreValue(typeRef.value);
		}while(rt == 0);
		
		return rt;
	}
	
	private static final class KeyInfo
	{
		public static final String KEY = "key";
		public static final String DESC = "desc";
		public static final String MASK = "mask";
		public static final String ORDER = "order";
		public static final String ORDER_CMP = "orderCmp";
	}
	/**
	 * These field numbers must stay fixed, or buffers written with them cannot be read back.
	 */
	private static ParamDef getKeyInfoDef()
	{
		ParamDef def = new ParamDef();
		def.add(KeyInfo.KEY, 0);
		def.add(KeyInfo.DESC, 1);
		def.add(KeyInfo.MASK, 2);
		def.add(KeyInfo.ORDER, 3);
		return def;
	}
	
	private static final class BufferKey
	{
		public static final int KEY_INFO_LIST = 0;
	}
	
	private FaiList<Param> m_keyList = new FaiList<Param>();
	private ObjComparator m_cmp = new ObjComparator();
}
