/*
 * Holds an ordered list of records, each mapping a Param key name to a numeric buffer key. A
 * record also carries a value type, -1 when not given, and an optional nested definition for
 * structured values.
 */
package fai.comm.util;

import java.io.Serializable;

public final class ParamDef implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final class Record implements Serializable
	{
		private static final long serialVersionUID = 111L;
		public String paramKey;
		public int bufKey;
		public byte valueType;
		public ParamDef valueDef;
	}
	
	public boolean isEmpty()
	{
		return m_list.isEmpty();
	}
	
	public void add(String paramKey, int bufKey)
	{
		add(paramKey, bufKey, null, (byte) -1);
	}
	
	public void add(String paramKey, int bufKey, ParamDef valueDef)
	{
		add(paramKey, bufKey, valueDef, (byte) -1);
	}
	
	public void add(String paramKey, int bufKey, byte valueType)
	{
		add(paramKey, bufKey, null, valueType);
	}
	
	public void add(String paramKey, int bufKey, ParamDef valueDef, byte valueType)
	{
		Record rec = new Record();
		rec.paramKey = paramKey;
		rec.bufKey = bufKey;
		rec.valueType = valueType;
		rec.valueDef = valueDef;
		m_list.add(rec);
	}
	
	/**
	 * Both lookups scan the list and return the first matching record, or null if none matches.
	 * With duplicate keys, the record added earliest wins.
	 */
	public Record get(int bufKey)
	{
		for(Record rec : m_list)
		{
			if(rec.bufKey == bufKey)
			{
				return rec;
			}
		}
		return null;
	}
	
	public Record get(String paramKey)
	{
		for(Record rec : m_list)
		{
			if(rec.paramKey.equals(paramKey))
			{
				return rec;
			}
		}
		return null;
	}
	
	public FaiList<Record> getList()
	{
		return m_list;
	}
	
	private FaiList<Record> m_list = new FaiList<Record>();
}
