/*
 * Stores string-keyed values either as an insertion-ordered list of pairs or as a HashMap, chosen
 * once at construction, and converts them to and from text and binary form. Every typed setter
 * funnels into setObject, which enforces the read-only flag and drops null keys and values. Typed
 * getters cast the result of getObject, turn a stored Null instance into null, and widen or narrow
 * a few numeric types. clone, assign and append copy values through Var.clone. parseParam reads
 * brace-delimited key:value text and hands each value to Var.parseJsValue; toBuffer and
 * decodeParam move fields through a FaiBuffer group under a ParamDef; toJson and its variants
 * render text.
 */
package fai.comm.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Param implements Cloneable
{
	/**
	 * When true, assign, append, setObject and remove throw AssertionError. Reads are unaffected,
	 * and clear does not consult it.
	 */
	private boolean m_readOnly = false;
	/**
	 * Decides which of m_list and m_map exists. The other one stays null for the object's whole
	 * life, so every method branches on this flag first.
	 */
	private boolean m_mapMode;	// true 时用 HashMap 存储, 否则用有序 list 存储
	/**
	 * List-mode storage. Keys stay unique because setObject replaces a matching pair in place.
	 * Lookups scan linearly, and order is first-insertion order.
	 */
	private List<Pair<String, Object>> m_list;
	/**
	 * Map-mode storage. Iteration follows HashMap order, so JSON and join output in this mode is
	 * not in insertion order.
	 */
	private HashMap<String, Object> m_map;
	
	public Param()
	{
		this(false);
	}
	
	/**
	 * Allocates only the store the mode needs; the mode cannot change later.
	 */
	public Param(boolean mapMode)
	{
		m_mapMode = mapMode;
		if (m_mapMode)
			m_map = new HashMap<String, Object>();
		else
			m_list = new ArrayList<Pair<String, Object>>();
	}
	
	/**
	 * Empties the active store and keeps the mode.
	 */
	public void clear()
	{
		if (m_mapMode)
			m_map.clear();
		else
			m_list.clear();
	}
	
	@Override
	public Param clone()
	{
		// The copy keeps the mode but not the read-only flag, so a clone of a read-only Param is
		// writable.
		Param param = new Param(m_mapMode);
		if (m_mapMode)
		{
			for (Map.Entry<String, Object> entry : m_map.entrySet())
			{
				param.m_map.put(entry.getKey(), Var.clone(entry.getValue()));
			}
		}
		else
		{
			for (int i = 0; i < m_list.size(); i++)
			{
				Pair<String, Object> pair = m_list.get(i);
				// setObject never stores null, but get(index) hands out the live Pair, whose
				// second field can be set to null; such pairs are dropped from the copy.
				if (pair.second == null)
					continue;
				Pair<String, Object> pair2 = new Pair<String, Object>();
				pair2.first = pair.first;
				pair2.second = Var.clone(pair.second);
				param.m_list.add(pair2);
			}
		}
		return param;
	}
	
	/**
	 * Overwrites rather than merges: each non-null source value is cloned and written through
	 * setObject. An existing key is replaced (in list mode at its old position), a new key is
	 * added at the end, and keys missing from the source are left alone. Source and target may use
	 * different modes.
	 */
	public void assign(Param param)
	{
		if (m_readOnly)
			throw new AssertionError();

		if (param.m_mapMode)
		{
			for (Map.Entry<String, Object> entry : param.m_map.entrySet())
			{
				String key = entry.getKey();
				Object value = entry.getValue();
				if (value == null)
					continue;
				setObject(key, Var.clone(value));
			}
		}
		else
		{
			for (int i = 0; i < param.m_list.size(); i++)
			{
				Pair<String, Object> pair = param.m_list.get(i);
				String key = pair.first;
				Object value = pair.second;
				if (value == null)
					continue;
				setObject(key, Var.clone(value));
			}
		}
	}
	/**
	 * Copies one key if the source holds a non-null value for it. A null source returns quietly,
	 * but only after the read-only check.
	 */
	public void assign(Param param, String key)
	{
		if (m_readOnly)
			throw new AssertionError();
		
		if (param == null)
			return;
		Object value  = param.getObject(key);
		if (value == null)
			return;
		setObject(key, Var.clone(value));
	}
	/**
	 * Same as the two-argument form, but stores under desKey: assign(src, "id", "srcId") puts a
	 * clone of src's "id" value into this Param's "srcId".
	 */
	public void assign(Param param, String key, String desKey)
	{
		if (m_readOnly)
			throw new AssertionError();
		
		if (param == null)
			return;
		Object value  = param.getObject(key);
		if (value == null)
			return;
		setObject(desKey, Var.clone(value));
	}
	/**
	 * Fills gaps only, never overwriting: with this = {a:1} and param = {a:2, b:3}, the result is
	 * {a:1, b:3}. The store is written directly rather than through setObject, because containsKey
	 * has already ruled out a duplicate.
	 */
	public void append(Param param)
	{
		if (m_readOnly)
			throw new AssertionError();
		
		if (param == null)
			return;
		
		if (param.m_mapMode)
		{
			for (Map.Entry<String, Object> entry : param.m_map.entrySet())
			{
				String key = entry.getKey();
				Object value = entry.getValue();
				if (value == null)
					continue;
				if (containsKey(key))	// 已存在
					continue;
				if (m_mapMode)
				{
					m_map.put(key, Var.clone(value));
				}
				else
				{
					Pair<String, Object> pair2 = new Pair<String, Object>(key, Var.clone(value));
					m_list.add(pair2);
				}
			}
		}
		else
		{
			for (int i = 0; i < param.m_list.size(); i++)
			{
				Pair<String, Object> pair = param.m_list.get(i);
				String key = pair.first;
				Object value = pair.second;
				if (value == null)
					continue;
				if (containsKey(key))	// 已存在
					continue;
				if (m_mapMode)
				{
					m_map.put(key, Var.clone(value));
				}
				else
				{
					Pair<String, Object> pair2 = new Pair<String, Object>(key, Var.clone(value));
					m_list.add(pair2);
				}
			}
		}
	}
	/**
	 * Single-key form of append: copies key only if this Param lacks it. param is dereferenced
	 * without a null check, unlike assign(Param, String).
	 */
	public void append(Param param, String key)
	{
		if (m_readOnly)
			throw new AssertionError();
		
		Object value  = param.getObject(key);
		if (value == null)
			return;
		if (containsKey(key))	// 已存在
			return;
		if (m_mapMode)
		{
			m_map.put(key, Var.clone(value));
		}
		else
		{
			Pair<String, Object> pair2 = new Pair<String, Object>(key, Var.clone(value));
			m_list.add(pair2);
		}
	}
	
	/**
	 * A null key is never present. List mode compares each stored key with equals, so the cost
	 * grows with size.
	 */
	public boolean containsKey(String key)
	{
		if (key == null)
			return false;
		if (m_mapMode)
			return m_map.containsKey(key);

		for (int i = 0; i < m_list.size(); i++)
		{
			Pair<String, Object> pair = m_list.get(i);
			if (pair.first.equals(key))
				return true;
		}
		return false;
	}
	
	/**
	 * The write path used by every typed setter. It returns this for chaining, but returns null
	 * and stores nothing when key or value is null, so a setter chain must not receive a null. Use
	 * setNull to record an explicit empty value.
	 */
	public Param setObject(String key, Object value)
	{
		if (m_readOnly)
			throw new AssertionError();
		
		if (key == null)
			return null;
		
		if (value == null)
			return null;
		if (m_mapMode)
		{
			m_map.put(key, value);
		}
		else
		{
			// Replacing in place keeps the key at the position of its first insertion, which the
			// JSON output and get(index) both depend on.
			for (int i = 0; i < m_list.size(); i++)
			{
				Pair<String, Object> pair = m_list.get(i);
				if (pair.first.equals(key))
				{
					pair.second = value;
					return this;
				}
			}
			Pair<String, Object> pair = new Pair<String, Object>(key, value);
			m_list.add(pair);
		}
		return this;
	}
	
	/**
	 * Returns the raw stored object with no conversion. Returns null for a null or absent key, and
	 * returns a Null instance as is.
	 */
	@SuppressWarnings ("unchecked")
	public Object getObject(String key)
	{
		if (key == null)
			return null;
		
		if (m_mapMode)
		{
			return m_map.get(key);
		}
		else
		{
			for (int i = 0; i < m_list.size(); i++)
			{
				Pair<String, Object> pair = m_list.get(i);
				if (pair.first.equals(key))
				{
					return pair.second;
				}
			}
			return null;
		}
	}
	
	/**
	 * The default applies only when the key is absent. A stored Null instance is non-null, so it
	 * is returned instead of the default.
	 */
	public Object getObject(String key, Object defaultValue)
	{
		Object value = getObject(key);
		if (value == null)
			return defaultValue;
		return value;
	}
	
	public Param setInt(String key, Integer value)
	{
		return setObject(key, value);
	}
	
	/**
	 * Null instances give null, and an absent key gives null through the cast. A Double is
	 * truncated toward zero (3.9 gives 3, -3.9 gives -3), and a Long keeps its low 32 bits
	 * (4294967297L gives 1). Any other non-Integer type throws ClassCastException.
	 */
	public Integer getInt(String key)
	{
		Object value = getObject(key);
		if (value instanceof Null)
			return null;
		if (value instanceof Double)
		{
			return ((Double) value).intValue();
		}
		else if (value instanceof Long)
		{
			return ((Long) value).intValue();
		}
		return (Integer) value;
	}
	
	/**
	 * The default covers both an absent key and a stored Null instance, since getInt maps both to
	 * null.
	 */
	public Integer getInt(String key, Integer defaultValue)
	{
		Integer value = getInt(key);
		if (value == null)
			return defaultValue;
		return value;
	}
	
	public Param setLong(String key, Long value)
	{
		return setObject(key, value);
	}
	
	/**
	 * A Double is truncated toward zero and an Integer widened exactly. A Short, Byte or other
	 * type fails the final cast with ClassCastException.
	 */
	public Long getLong(String key)
	{
		Object value = getObject(key);
		if (value instanceof Null)
			return null;
		if (value instanceof Double)
		{
			return ((Double) value).longValue();
		}
		else if (value instanceof Integer)
		{
			return ((Integer) value).longValue();
		}
		return (Long) value;
	}
	
	public Long getLong(String key, Long defaultValue)
	{
		Long value = getLong(key);
		if (value == null)
			return defaultValue;
		return value;
	}

	public Param setFloat(String key, Float value)
	{
		return setObject(key, value);
	}
	
	/**
	 * No numeric conversion is done: a stored Double or Integer fails the cast.
	 */
	public Float getFloat(String key)
	{
		Object value = getObject(key);
		if (value instanceof Null)
			return null;
		return (Float) value;
	}
	
	public Float getFloat(String key, Float defaultValue)
	{
		Float value = getFloat(key);
		if (value == null)
			return defaultValue;
		return value;
	}
	
	// type 为 Var.Type.xxx;
	public Param setNull(String key, int type)
	{
		// Stores a Null instance rather than null, because setObject drops null values. The key
		// then counts for containsKey and size, while typed getters return null.
		return setObject(key, new Null(type));
	}
	
	public Param setBoolean(String key, Boolean value)
	{
		return setObject(key, value);
	}
	
	/**
	 * Plain cast; a non-Boolean value throws ClassCastException.
	 */
	public Boolean getBoolean(String key)
	{
		Object value = getObject(key);
		if (value instanceof Null)
			return null;
		return (Boolean) value;
	}
	
	public Boolean getBoolean(String key, Boolean defaultValue)
	{
		Boolean value = getBoolean(key);
		if (value == null)
			return defaultValue;
		return value;
	}
	
	public Param setString(String key, String value)
	{
		return setObject(key, value);
	}
	
	/**
	 * Unlike getString, this never throws on type: any value is rendered through its toString, and
	 * a missing key gives "". A Null instance is not filtered here and prints through its own
	 * toString.
	 */
	public String toString(String key)
	{
		if (key == null)
			return "";
		Object value = getObject(key);
		if (value == null)
			return "";
		return value.toString();
	}
	
	@Override
	public String toString()
	{
		// Printing a Param or concatenating it yields its JSON form.
		return toJson();
	}
	
	/**
	 * The escaping getters below share one pattern: a null key, a missing key or a Null instance
	 * gives "". Otherwise the value's toString is passed to one Encoder routine, here encodeHtml.
	 */
	public String getHtmlString(String key)
	{
		if (key == null)
			return "";
		Object value = getObject(key);
		if (value == null)
			return "";
		if (value instanceof Null)
			return "";
		return Encoder.encodeHtml(value.toString());
	}
	
	/**
	 * Same pattern, passed through Encoder.encodeLine.
	 */
	public String getOneLineString(String key)
	{
		if (key == null)
			return "";
		Object value = getObject(key);
		if (value == null)
			return "";
		if (value instanceof Null)
			return "";
		return Encoder.encodeLine(value.toString());
	}
	
	/**
	 * Same pattern, passed through Encoder.encodeHtmlJs.
	 */
	public String getHtmlJsString(String key)
	{
		if (key == null)
			return "";
		Object value = getObject(key);
		if (value == null)
			return "";
		if (value instanceof Null)
			return "";
		return Encoder.encodeHtmlJs(value.toString());
	}
	
	/**
	 * Same pattern, passed through Encoder.encodeHtmlAttr.
	 */
	public String getHtmlAttrString(String key)
	{
		if (key == null)
			return "";
		Object value = getObject(key);
		if (value == null)
			return "";
		if (value instanceof Null)
			return "";
		return Encoder.encodeHtmlAttr(value.toString());
	}
	
	/**
	 * Same pattern, passed through Encoder.encodeJson; the result carries no surrounding quotes
	 * added here.
	 */
	public String getJsonString(String key)
	{
		if (key == null)
			return "";
		Object value = getObject(key);
		if (value == null)
			return "";
		if (value instanceof Null)
			return "";
		return Encoder.encodeJson(value.toString());
	}
	
	/**
	 * Same pattern, passed through Encoder.encodeUrl.
	 */
	public String getUrlString(String key)
	{
		if (key == null)
			return "";
		Object value = getObject(key);
		if (value == null)
			return "";
		if (value instanceof Null)
			return "";
		return Encoder.encodeUrl(value.toString());
	}
	
	// 转换为标签化字符串;原始字符串中可能带有超链标签(A); 
	// option : 转换选项;比如:是否保留原超链;
	public String getRichString(String key, RichEncoder.Option option) throws Exception
	{
		// Any exception from RichEncoder.decodeRich propagates to the caller. Missing and Null
		// values give "" before it is reached.
		if (key == null)
			return "";
		Object value = getObject(key);
		if (value == null)
			return "";
		if (value instanceof Null)
			return "";
		// A String goes in directly; any other value goes through toString first.
		if (value instanceof String)
			return RichEncoder.decodeRich((String) value, option);
		return RichEncoder.decodeRich(value.toString(), option);
	}
	
	/**
	 * No conversion is done: a stored Integer under this key throws ClassCastException. Use
	 * toString(key) when the type may vary.
	 */
	public String getString(String key)
	{
		Object value = getObject(key);
		if (value instanceof Null)
			return null;
		return (String) value;
	}
	
	/**
	 * Unlike the other default getters, an empty string also counts as absent: a stored "" returns
	 * defaultValue.
	 */
	public String getString(String key, String defaultValue)
	{
		String value = getString(key);
		if (value == null || value.equals(""))
			return defaultValue;
		return value;
	}
	
	
	public Param setCalendar(String key, Calendar value)
	{
		return setObject(key, value);
	}
	
	/**
	 * A Long is read as epoch milliseconds, and each call builds a new Calendar in the default
	 * time zone. A stored Calendar is returned as the same instance, so changing it changes this
	 * Param's value.
	 */
	public Calendar getCalendar(String key)
	{
		Object value = getObject(key);
		if (value instanceof Null)
			return null;
		if (value instanceof Long)
		{
			Calendar newValue = Calendar.getInstance();
			// Looks the key up a second time through getLong; the value is known to be a Long
			// here.
			newValue.setTimeInMillis(getLong(key));
			return newValue;
		}
		return (Calendar) value;
	}
	
	public Calendar getCalendar(String key, Calendar defaultValue)
	{
		Calendar value = getCalendar(key);
		if (value == null)
			return defaultValue;
		return value;
	}
	
	
	public Param setDouble(String key, Double value)
	{
		return setObject(key, value);
	}
	
	/**
	 * Only Integer is widened. A stored Long or Float fails the cast.
	 */
	public Double getDouble(String key)
	{
		Object value = getObject(key);
		if (value instanceof Null)
			return null;
		if (value instanceof Integer)
			return ((Integer) value).doubleValue();
		return (Double) value;
	}
	
	public Double getDouble(String key, Double deafultValue)
	{
		Double value = getDouble(key);
		if (value == null)
			return deafultValue;
		return value;
	}
	
	public Param setByte(String key, Byte value)
	{
		return setObject(key, value);
	}
	
	/**
	 * Plain cast, with no widening from other integer types.
	 */
	public Byte getByte(String key)
	{
		Object value = getObject(key);
		if (value instanceof Null)
			return null;
		return (Byte) value;
	}
	
	public Byte getByte(String key, Byte defaultValue)
	{
		Byte value = getByte(key);
		if (value == null)
			return defaultValue;
		return value;
	}
	
	public Param setShort(String key, Short value)
	{
		return setObject(key, value);
	}
	
	/**
	 * Plain cast, with no widening from other integer types.
	 */
	public Short getShort(String key)
	{
		Object value = getObject(key);
		if (value instanceof Null)
			return null;
		return (Short) value;
	}
	
	public Short getShort(String key, Short defaultValue)
	{
		Short value = getShort(key);
		if (value == null)
			return defaultValue;
		return value;
	}
	
	
	/**
	 * Rewinds by default, so the buffer is stored with position 0.
	 */
	public Param setBuffer(String key, ByteBuffer value)
	{
		return setBuffer(key, value, true);
	}
	
	/**
	 * Checks key and value here so that a null buffer is never rewound. With rewind false, the
	 * buffer keeps its current position. The buffer itself is stored, not a copy.
	 */
	public Param setBuffer(String key, ByteBuffer value, boolean rewind)
	{
		if (key == null)
			return null;

		if (value == null)
			return null;
		if(rewind)
			value.rewind();
		return setObject(key, value);
	}
	
	/**
	 * Returns the stored buffer itself, so reading from it moves the position every later reader
	 * sees.
	 */
	public ByteBuffer getBuffer(String key)
	{
		Object value = getObject(key);
		if (value instanceof Null)
			return null;
		return (ByteBuffer) value;
	}
	
	public ByteBuffer getBuffer(String key, ByteBuffer defaultValue)
	{
		ByteBuffer value = getBuffer(key);
		if (value == null)
			return defaultValue;
		return value;
	}
	
	/**
	 * Stores the reference, so later changes to value show up inside this Param.
	 */
	public Param setParam(String key, Param value)
	{
		return setObject(key, value);
	}
	
	@SuppressWarnings ("unchecked")
	public Param getParam(String key)
	{
		Object value = getObject(key);
		if (value instanceof Null)
			return null;
		return (Param) value;
	}
	
	// 参数为空则返回一个空param
	public Param getParamNullIsEmpty(String key)
	{
		// The empty Param is new, in list mode and not stored back, so writes to it are not kept
		// in this Param.
		Param value = getParam(key);
		return value == null ? new Param() : value;
	}
	
	public Param getParam(String key, Param defaultValue)
	{
		// Unlike getList with a default, an empty nested Param is returned as is, not replaced by
		// the default.
		Param value = getParam(key);
		if (value == null)
			return defaultValue;
		return value;
	}
	
	public <T> Param setList(String key, FaiList<T> value)
	{
		return setObject(key, value);
	}
	
	/**
	 * The cast cannot check the element type T. A mismatch shows up only when elements are read.
	 */
	@SuppressWarnings ("unchecked")
	public <T> FaiList<T> getList(String key)
	{
		Object value = getObject(key);
		if (value instanceof Null)
			return null;
		return (FaiList<T>) value;
	}
	
	// 参数为空则返回一个空List
	public <T> FaiList<T> getListNullIsEmpty(String key)
	{
		// The new empty list is not stored under key.
		FaiList<T> value = getList(key);
		return value == null ? new FaiList<T>() : value;
	}
	
	/**
	 * An empty stored list also falls back to defaultValue, as does a missing key.
	 */
	public <T> FaiList<T> getList(String key, FaiList<T> defaultValue)
	{
		FaiList<T> value = getList(key);
		if (value == null || value.size() <= 0)
			return defaultValue;
		return value;
	}
	
	/**
	 * Counts every entry, including keys holding a Null instance.
	 */
	public int size()
	{
		if (m_mapMode)
			return m_map.size();
		else
			return m_list.size();
	}
	
	/**
	 * Only list mode supports positional access; map mode always gives null. The returned Pair is
	 * the stored one, so assigning its fields changes this Param directly.
	 */
	public Pair<String, Object> get(int index)
	{
		if (m_mapMode)
			return null;
		if (index < 0 || index >= m_list.size())
			return null;
		return m_list.get(index);
	}
	
	/**
	 * In map mode this returns null, not defaultValue.
	 */
	public Pair<String, Object> get(int index, Pair<String, Object> defaultValue)
	{
		if (m_mapMode)
			return null;
		Pair<String, Object> value = get(index);
		if (value == null)
			return defaultValue;
		return value;
	}
	
	public boolean isEmpty()
	{
		if (m_mapMode)
			return m_map.isEmpty();
		else
			return (m_list.size() == 0);
	}
	
	/**
	 * Returns the removed value, or null if absent. In list mode the later pairs shift down one
	 * index.
	 */
	public Object remove(String key)
	{
		if (m_readOnly)
			throw new AssertionError();
		
		if (m_mapMode)
			return m_map.remove(key);
		
		for (int i = 0; i < m_list.size(); i++)
		{
			Pair<String, Object> pair = m_list.get(i);
			if (pair.first.equals(key))
			{
				m_list.remove(i);
				return pair.second;
			}
		}
		return null;
	}
	
	/**
	 * Compares one key with the stored value's equals, and two absent values count as equal. For
	 * example, {a:1} and {b:1} are equal on "c" but not on "a". param must be non-null.
	 */
	public boolean equals(Param param, String key)
	{
		Object value1 = getObject(key);
		Object value2 = param.getObject(key);
		if (value1 != null && value2 != null)
			return value1.equals(value2);
		if (value1 == null && value2 == null)
			return true;
		return false;
	}
	
	/**
	 * 与另一Param对象的内容相等，相关方法list\map要实现equals
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Content equality that ignores order: list mode looks each key up in the other Param, so
		// [a:1,b:2] equals [b:2,a:1]. The size check comes first; with unique keys, finding every
		// key of this Param in the other then means both hold the same key set.
		if (!(obj instanceof Param))
			return false;
		Param param = (Param)obj;
		if (param.size() != size())
			return false;
		
		// If this Param is in map mode and the other in list mode, the call is swapped so the
		// list-mode loop below does the comparison.
		if (m_mapMode)
			return param.m_mapMode ? m_map.equals(param.m_map) : param.equals(this);

		for (int i = 0; i < m_list.size(); i++)
		{
			Pair<String, Object> pair = m_list.get(i);
			String key = pair.first;
			Object value1 = pair.second;
			Object value2 = param.getObject(key);
			if (value1 != null && value2 != null)
			{
				if (!value1.equals(value2))
						return false;
			}
			else if (value1 != null || value2 != null)
				return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		// Summing the pair hashes makes the list-mode hash independent of order, consistent with
		// the order-insensitive equals.
		int h = 0;
		if (m_mapMode)
			h = m_map.hashCode();
		else
		{
			for (int i = 0; i < m_list.size(); i++)
			{
				Pair<String, Object> pair = m_list.get(i);
				h += pair.hashCode();
			}
		}
		return h;
	}
	
	/**
	 * readonly在提交修改数据时，进行避免误操作检查，不影响读取数据
	 * @param readOnly
	 */
	public void setReadOnly(boolean readOnly)
	{
		// Changes only this object's flag; nested Params and FaiLists stay writable.
		setReadOnly(readOnly,(Set<Object>)null);
	}
	
	
	/**
	 * traversal 为 true 时递归设置子Param、FaiList的只读状态
	 * @param readOnly
	 * @param traversal
	 */
	public void setReadOnly(boolean readOnly,boolean traversal)
	{
		if(traversal) {
			// Identity-based, so the visited set tells objects apart by reference and never calls
			// Param.equals or hashCode, which would walk the nested content. It also stops a Param
			// reachable from itself from recursing forever.
			setReadOnly(readOnly,Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
		}else {
			setReadOnly(readOnly,(Set<Object>)null);
		}
	}
	
	
	public void setReadOnly(boolean readOnly, Set<Object> visited)
	{
		// The flag is set before the visited check, so a node reached twice simply gets the same
		// value again. With visited null, recursion is skipped.
		m_readOnly = readOnly;
		if (visited != null)
		{
			// Stops at an object already handled, so shared or cyclic nesting is visited once.
			if (visited.contains(this))
				return;
			visited.add(this);
			
			if (m_mapMode)
			{
				for (Object v : m_map.values())
				{
					// Only FaiList and Param values carry a read-only state; other values are
					// skipped.
					if (v instanceof FaiList<?>)
					{
						((FaiList) v).setReadOnly(readOnly,visited);
						continue;
					}
					else if (v instanceof Param)
					{
						((Param) v).setReadOnly(readOnly,visited);
					}
				}
			}
			else
			{
				for (int i = 0; i < m_list.size(); i++)
				{ 	
					Pair<String, Object> pair = m_list.get(i);
					if (pair.second instanceof FaiList<?>)
						((FaiList) pair.second).setReadOnly(readOnly,visited);
					else if (pair.second instanceof Param)
						((Param)pair.second).setReadOnly(readOnly,visited);
				}
			}
			
		}
		
	}
	
	
	public boolean getReadOnly()
	{
		return m_readOnly;
	}
	
	//--------------------  Param 的 json 解析; 支持嵌套 map list --------------------
	
	// key 可用双引号、单引号包围或不加引号
	// 缺少}  为 error
	
	@SuppressWarnings ("unchecked")
	public static Param parseParam(String json)
	{
		// Parses into list mode, so keys keep their text order. Returns null on any error, which
		// is logged.
		return parseParam(json, false);
	}
	
	public static Param parseParamNullIsEmpty(String json)
	{
		// Null input, empty input and malformed text all become a new empty list-mode Param.
		Param p = parseParam(json);
		return p==null ? new Param():p; 
	}
	
	public static Param parseParam(String json, Param defaultValue)
	{
		// defaultValue is returned in the same cases where parseParamNullIsEmpty would create an
		// empty Param.
		Param p = parseParam(json);
		return p==null ? defaultValue:p; 
	}
	
	// 输入格式: {key1:value1,key2:value2}
	public static Param parseParam(String json, boolean mapMode)
	{
		// Returns null without logging for null or empty input.
		if (json == null || json.isEmpty())
			return null;
		
		// 跳过前导空白字符;首个非空白字符不是 { 则返回null
		final int len = json.length();
		int i = 0;
		// Line numbers are used only in error logs. A "\r\n" pair counts once: the '\n' right
		// after '\r' adds nothing. For example, "\r\n{" gives lineNum 2 at the brace.
		int lineNum = 1;
		
		for (; i < len; i++)
		{
			char c = json.charAt(i);
			if (c == ' ' || c == '\t')
				continue;
			if (c == '\n' || c == '\r')
			{
				if (c == '\n' && i > 0 && json.charAt(i - 1) == '\r')
					;
				else
					lineNum++;
				continue;
			}
			// Whitespace-only input leaves i equal to len. The inner parser's charAt then throws,
			// and its catch block logs the error and returns null.
			if (c != '{')
			{
				Log.logErr("not begin with '{';lineNum=%d;json=%s;", lineNum, Str.cut(json, 1000));
				return null;
			}
			break;
		}
		
		// i points at the opening brace here.
		return parseParam(json, i , null, mapMode, lineNum);
		
	}
	
	public static Param parseParam(String json, int start, Ref<Integer> endRef)
	{
		// For parsing an object embedded in longer text: start must index its '{'. endRef receives
		// the index where parsing stopped, which is the closing '}' on success. Line counting
		// restarts at 1.
		return parseParam(json, start, endRef, false, 1);	
	}
	
	public static Param parseParam(String json, int start, Ref<Integer> endRef, boolean mapMode, int lineNum)
	{
		// Parses in one pass. key holds a parsed key waiting for ':', and wordBeg marks the start
		// of the current key text. quoteBeg is the opening quote's index while inside a quoted
		// key, otherwise -1. pairStarted is true after '{' or ',' while no value has yet been
		// read, and a quote or ':' is rejected when it is false. Values are not scanned here;
		// Var.parseJsValue consumes each one.
		int i = start;
		try
		{
			final int len = json.length();
			Param param = new Param(mapMode);
			String key = null;
			int quoteBeg = -1;	// 字符串开始
			int wordBeg = -1;
			boolean pairStarted = true;	//key, vale对有效
			boolean doubleQuote = true;
			char c = json.charAt(i);
			if (c != '{')
			{
				Log.logErr("not start with '{';i=%d;lineNum=%d;json=%s;", i , lineNum, Str.cut(json, 1000));
				return null;
			}
			for (i =i + 1; i < len; i++)
			{
				c = json.charAt(i);
				
				// Only keys reach this branch, since values are consumed whole by
				// Var.parseJsValue.
				if (c == '\'' || c == '"')
				{
					if (!pairStarted)
					{
						Log.logErr("hit first ''' pair not started;wordBeg=%d;i=%d;lineNum=%d;json=%s;", wordBeg, i, lineNum, Str.cut(json, 1000));
						return null;
					}
					
					// 寻找字符串结束
					if (quoteBeg == -1)
					{
						if (wordBeg != -1)
						{
							Log.logErr("hit first ''' err;wordBeg=%d;i=%d;lineNum=%d;json=%s;", wordBeg, i, lineNum, Str.cut(json, 1000));
							return null;
						}
						if (c == '"')
							doubleQuote = true;
						else
							doubleQuote = false;
						quoteBeg = i;
						wordBeg = i + 1;
					}
					else
					{
						// Closes only on the same kind of quote that opened the key. The other
						// kind stays literal, so "it's" is a valid double-quoted key.
						if( (doubleQuote && c != '\'') || (!doubleQuote && c != '"'))
						{
							// A second quoted word before ':' is rejected, as in {"a" "b":1}.
							if (key != null)
							{
								Log.logErr("hit first ''' err;wordBeg=%d;i=%d;lineNum=%d;json=%s;", wordBeg, i, lineNum, Str.cut(json, 1000));
								return null;
							}
							// Escapes inside the quotes are resolved by Encoder.decodeJson. Unlike
							// an unquoted key, an empty quoted key is not rejected here.
							key = Encoder.decodeJson(json.substring(wordBeg, i));
							wordBeg = -1;
							quoteBeg = -1;
						}
					}
				}
				else if (quoteBeg != -1)
				{
					// 跳过字符串转义
					if (c == '\\')		// 忽略转义
						i += 1;
				}
				else if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '}')
				{
					// Same CRLF rule as the leading scan: '\n' after '\r' undoes the extra count.
					if (c == '\n' || c == '\r')
					{
						lineNum++;
						if (c == '\n' && i > 0 && json.charAt(i - 1) == '\r')
							lineNum--;
					}
					// 词结束
					if (wordBeg != -1)
					{
						if (!pairStarted)
						{
							Log.logErr("pair not started;wordBeg=%d;i=%d;lineNum=%d;json=%s;", wordBeg, i,lineNum, Str.cut(json, 1000));
							return null;
						}
						
						// A bare key followed by whitespace waits for ':'. A second bare word, as
						// in {a b:1}, hits the error below.
						if (key == null)
						{
							key = Encoder.decodeJson(json.substring(wordBeg, i));
							if (key.isEmpty())
							{
								Log.logErr("hit sep parse key err;wordBeg=%d;i=%d;lineNum=%d;json=%s;", wordBeg, i, lineNum, Str.cut(json, 1000));
								return null;
							}
						}
						else
						{
							Log.logErr("hit sep err;key=%s;wordBeg=%d;i=%d;lineNum=%d;json=%s;", key, wordBeg, i, lineNum, Str.cut(json, 1000));
							return null;
						}
						wordBeg = -1;
					}
					// For {} the flag is cleared so the final check accepts it. After a value the
					// flag is already false. After a trailing comma, as in {a:1,}, it is still
					// true and the final check rejects the text.
					if (c == '}')
					{
						if (param.isEmpty()) {
							// 空对象 {} 视为合法
							pairStarted = false;
						}
						break;
					}
				}
				else if (c == ':')
				{
					if (!pairStarted)
					{
						Log.logErr("hit first ':' pair not started;wordBeg=%d;i=%d;lineNum=%d;json=%s;", wordBeg, i ,lineNum, Str.cut(json, 1000));
						return null;
					}
					
					// Handles a bare key ended directly by ':', as in {a:1}, where no whitespace
					// set the key earlier.
					if (key == null)
					{
						if (wordBeg == -1)
						{
							Log.logErr("hit ':';key=null;wordBeg=%d;i=%d;lineNum=%d;json=%s;", wordBeg, i, lineNum, Str.cut(json, 1000));
							return null;
						}
						key = Encoder.decodeJson(json.substring(wordBeg, i));
						if (key.isEmpty())
						{
							Log.logErr("hit ':' parse key err;wordBeg=%d;i=%d;lineNum=%d;json=%s;", wordBeg, i, lineNum, Str.cut(json, 1000));
							return null;
						}
						wordBeg = -1;
					}
					
					Ref<Integer> valueEndRef = new Ref<>();
					Object value = Var.parseJsValue(json, i + 1, valueEndRef);
					// A null result means the value text could not be parsed, so the whole parse
					// fails.
					if (value == null)
					{
						Log.logErr("value=null, err;wordBeg=%d;i=%d;lineNum=%d;json=%s;", wordBeg, i, lineNum, Str.cut(json, 1000));
						return null;
					}
					// A value parsed as a Null instance is accepted but not stored, so that key is
					// absent from the result.
					if (!(value instanceof Null))
					{
						param.setObject(key, value);
					}
					key = null;
					// Jumps to the position parseJsValue reported; the loop's i++ then continues
					// from there.
					i = valueEndRef.value;
					// A further key now needs a ',' first: in {a:1 b:2} the ':' after b is
					// rejected.
					pairStarted = false;
				}
				else if (c == ',')
				{
					// A comma with a pending key or word is rejected, as in {a,b:1}.
					if (key != null || wordBeg != -1)
					{
						Log.logErr("hit ',';key=%s;wordBeg=%d;i=%d;lineNum=%d;json=%s;", key, wordBeg, i, lineNum, Str.cut(json, 1000));
						return null;
					}
					pairStarted = true;
				}
				else
				{
					// 词开始
					if (wordBeg == -1)
					{
						// Any other character starts a bare key, which runs until whitespace, '}'
						// or ':'.
						wordBeg = i;
					}
				}
			}
			
			// 语法检查
			if (quoteBeg != -1 || key != null || wordBeg != -1)
			{
				Log.logErr("ending err;quoteBeg=%d;wordBeg=%d;key=%s;lineNum=%d;json=%s;", quoteBeg, wordBeg, key, lineNum, Str.cut(json, 1000));
				return null;
			}
			
			// i reaching len means the text ended without a closing '}'. pairStarted still set
			// means a trailing comma.
			if (pairStarted || i >= len)
			{
				Log.logErr("ending err;lineNum=%d;json=%s;", lineNum, Str.cut(json, 1000));
				return null;
			}
			
			return param;
		}
		catch (Exception exp)
		{
			// Any runtime exception, such as an index past the end, is logged and turned into a
			// null result.
			Log.logErr(exp, "lineNum=%d;json=%s;", lineNum, Str.cut(json, 1000));
			return null;
		}
		finally
		{
			// Runs on both success and failure, so endRef always receives where scanning stopped.
			if (endRef != null)
				endRef.value = i;
		}
	}
	
	//---------------------- Buffer -------------------
	// Object类型 转换为   Buffer
	public int toBuffer(FaiBuffer buf, int key, ParamDef paramDef)
	{
		// Writes a GROUP_BEG header under key, then each ParamDef record in definition order, then
		// GROUP_END. Keys absent from this Param are skipped, and keys not in the definition are
		// never written. Returns 0 on success, -2 for a null definition, -5 for a type mismatch,
		// or the failing buffer or Var code. Nothing already written is undone on failure.
		int rt = -1;
		if (paramDef == null)
		{
			rt = -2;
			Log.logErr(rt, "paramDef=null");
			return rt;
		}
		
		rt = buf.encodeDef(key, FaiBuffer.Type.GROUP_BEG);
		if (rt != 0)
			return rt;
		
		FaiList<ParamDef.Record> recList = paramDef.getList();
		for (int i = 0; i < recList.size(); i++)
		{
			ParamDef.Record rec = recList.get(i);
			Object obj = getObject(rec.paramKey);
			if (obj == null)
				continue;
			
			// A record valueType of -1 turns the type check off. Otherwise the type Var.parseType
			// reports must match exactly.
			if (rec.valueType != -1)
			{
				// 检查类型是否正确
				byte valueType = Var.parseType(obj);
				if (rec.valueType != valueType)
				{
					rt = -5;
					String typeStr = Var.Type.getTypeString(Var.parseType(obj));
					String requireTypeStr = Var.Type.getTypeString(rec.valueType);
					Log.logErr(
							rt,
					"toBuffer err;key=%s;value=%s;type=%s;requireType=%s;",
					rec.paramKey,
					obj,
					typeStr,
					requireTypeStr
					);
					return rt;
				}
			}
			
			// Written under the record's numeric bufKey, not the string key.
			rt = Var.toBuffer(buf, rec.bufKey, obj, rec.valueDef);
			if (rt != 0)
			{
				Log.logErr(rt, "toBuffer err;key=%s", rec.paramKey);
				return rt;
			}
		}
		return buf.encodeDef(key, FaiBuffer.Type.GROUP_END);
	}
	
	// 输入要解析的 Buffer
	public int fromBuffer(ByteBuffer buf, Ref<Integer> keyRef, ParamDef paramDef)
	{
		// Wraps the ByteBuffer in a FaiBuffer and decodes from its current state.
		return fromBuffer(new FaiBuffer(buf), keyRef, paramDef);
	}
	
	// 输入要解析的 Buffer
	public int fromBuffer(FaiBuffer buf, Ref<Integer> keyRef, ParamDef paramDef)
	{
		// Reads one header; keyRef receives the group's key, and its type must be GROUP_BEG.
		// decodeParam then clears this Param and fills it, so earlier contents are lost even if
		// decoding fails later.
		int rt = -1;
		if (buf == null || paramDef == null)
		{
			rt = -2;
			Log.logErr(rt, "arg err");
			return rt;
		}
		
		Ref<Byte> typeRef = new Ref<Byte>();
		rt = buf.decodeDef(keyRef, typeRef);
		if (rt != 0)
		{
			Log.logErr(rt, "decode type error");
			return rt;
		}
		
		if (typeRef.value != FaiBuffer.Type.GROUP_BEG)
		{
			rt = -5;
			Log.logErr(rt, "getParam no match;type=%d", typeRef.value);
			return rt;
		}
		
		return decodeParam(buf, this, paramDef);
	}

	public static Param parseParam(FaiBuffer buf, Ref<Integer> keyRef, ParamDef paramDef)
	{
		// New list-mode Param; any nonzero code becomes null and the code itself is dropped.
		Param param = new Param();
		int rt = param.fromBuffer(buf, keyRef, paramDef);
		if (rt != 0)
			return null;
		return param;
	}
	
	public static Param parseParam(ByteBuffer buf, Ref<Integer> keyRef, ParamDef paramDef)
	{
		// Same as the FaiBuffer form after wrapping the ByteBuffer.
		Param param = new Param();
		int rt = param.fromBuffer(buf, keyRef, paramDef);
		if (rt != 0)
			return null;
		return param;
	}
	
	public static int decodeParam(FaiBuffer buf, Param param, ParamDef paramDef)
	{
		int rt = -1;
		if (buf == null || param == null || paramDef == null)
		{
			rt = -2;
			Log.logErr(rt, "arg err");
			return rt;
		}
		// Cleared first, so on error the Param holds only the fields decoded before the failure.
		param.clear();
		
		Ref<Byte> typeRef = new Ref<Byte>();
		Ref<Integer> paramKeyRef = new Ref<Integer>();
		
		while (true)
		{
			// Reads headers until GROUP_END, which is the only successful exit; a decode error
			// ends the loop with its code.
			rt = buf.decodeDef(paramKeyRef, typeRef);
			if (rt != 0)
				return rt;
			if (typeRef.value == FaiBuffer.Type.GROUP_END)
				return 0; // 正常退出
			
			ParamDef.Record rec = paramDef.get(paramKeyRef.value);
			// A key missing from paramDef has its value skipped by type, so data carrying extra
			// fields still decodes.
			if (rec == null)
			{
				Log.logDbg("key not found def;key=%d", paramKeyRef.value);
				rt = buf.decodeIgnoreValue(typeRef.value);
				if (rt != 0)
					return rt;
				continue;
			}
			
			// Known fields must arrive with header type VARINT, or decoding stops with -5.
			if (typeRef.value != FaiBuffer.Type.VARINT)
			{
				rt = -5;
				Log.logErr(rt, "codec obj-type type err;type=%d", typeRef.value);
				return rt;
			}
			
			Ref<Object> valueRef = new Ref<Object>();
			rt = Var.decodeObject(buf, valueRef, rec.valueDef);
			if (rt != 0)
				return rt;
			
			// 检查类型是否正确
			if (rec.valueType != -1)
			{
				byte valueType = Var.parseType(valueRef.value);
				if (rec.valueType != valueType)
				{
					rt = -5;
					String typeStr = Var.Type.getTypeString(Var.parseType(valueRef.value));
					String requireTypeStr = Var.Type.getTypeString(rec.valueType);
					Log.logErr(
						rt,
						"fromBuffer err;key=%s;value=%s;type=%s;requireType=%s;",
						rec.paramKey,
						valueRef.value,
						typeStr,
						requireTypeStr
					);
					return rt;
				}
			}
			// A null decoded value is silently not stored, because setObject drops nulls.
			param.setObject(rec.paramKey, valueRef.value);
		}
	}

	//---------------------- Json -------------------
	
	public String toJson()
	{
		StringBuilder buf = new StringBuilder(512);
		toJson(buf);
		return buf.toString();
	}
	
	/**
	 * Keys are appended as is between double quotes, and values are rendered by Var.toJson. For
	 * {a:1} in list mode the output is {"a":1}, provided Var.toJson writes 1 for an Integer.
	 */
	public void toJson(StringBuilder buf)
	{
		buf.append("{");
		if (m_mapMode)
		{
			// key  使用双引号"包围
			int count = 0;
			for (Map.Entry<String, Object> entry: m_map.entrySet())
			{
				count++;
				String key = entry.getKey();
				Object obj = entry.getValue();
				// A null value resets the whole builder to length 0, including text the caller
				// appended earlier, and leaves only {}.
				if (obj == null)
				{
					buf.setLength(0);
					buf.append("{}");
					return;
				}
				buf.append("\"");
				buf.append(key);
				buf.append("\":");
				Var.toJson(obj, buf);
				
				// Comparing the running count with the size puts commas between entries only,
				// never after the last.
				if (count < m_map.size())
					buf.append(",");
			}
		}
		else
		{
			for (int i = 0; i < m_list.size(); i++)
			{
				Pair<String, Object> pair = m_list.get(i);
				String key = pair.first;
				Object obj = pair.second;
				if (obj == null)
				{
					buf.setLength(0);
					buf.append("{}");
					return;
				}

				buf.append("\"");
				buf.append(key);
				buf.append("\":");
				Var.toJson(obj, buf);

				if (i < m_list.size() - 1)
					buf.append(",");
			}
		}
		buf.append("}");
	}
	
	/**
	 *  输出Html格式的 json
	 */
	public String toHtmlJson()
	{
		StringBuilder buf = new StringBuilder(512);
		toHtmlJson(buf);
		return buf.toString();
	}
	

	/**
	 * Same layout as toJson, but each key is HTML-encoded and then JSON-escaped, and values go
	 * through Var.toHtmlJson.
	 */
	public void toHtmlJson(StringBuilder buf)
	{
		buf.append("{");
		if (m_mapMode)
		{
			// key  使用双引号"包围
			int count = 0;
			for (Map.Entry<String, Object> entry: m_map.entrySet())
			{
				count++;
				String key = entry.getKey();
				Object obj = entry.getValue();
				if (obj == null)
				{
					buf.setLength(0);
					buf.append("{}");
					return;
				}
				buf.append("\"");
				Encoder.encodeJson(Encoder.encodeHtml(key), buf);
				buf.append("\":");
				Var.toHtmlJson(obj, buf);
				
				if (count < m_map.size())
					buf.append(",");
			}
		}
		else
		{
			for (int i = 0; i < m_list.size(); i++)
			{
				Pair<String, Object> pair = m_list.get(i);
				String key = pair.first;
				Object obj = pair.second;
				if (obj == null)
				{
					buf.setLength(0);
					buf.append("{}");
					return;
				}

				buf.append("\"");
				Encoder.encodeJson(Encoder.encodeHtml(key), buf);
				buf.append("\":");
				Var.toHtmlJson(obj, buf);

				if (i < m_list.size() - 1)
					buf.append(",");
			}
		}
		buf.append("}");
	}

	/**
	 * 按key:value的格式,以分隔符separator连接成一个字符串
	 * @param separator 分隔符
	 * @return 连接字符串
	 */
	public String join(String separator) {
		// Renders each value with its toString and no escaping, joined by separator: list-mode
		// {a:1,b:2} with "," gives "a:1,b:2". A null value makes the whole result "".
		StringBuilder buf = new StringBuilder(512);
		if (m_mapMode)
		{
			int count = 0;
			for (Map.Entry<String, Object> entry: m_map.entrySet())
			{
				count++;
				String key = entry.getKey();
				Object obj = entry.getValue();
				if (obj == null)
				{
					buf.setLength(0);
					buf.append("");
					return buf.toString();
				}
				buf.append(key);
				buf.append(":");
				buf.append(obj);
				
				if (count < m_map.size())
					buf.append(separator);
			}
		}
		else
		{
			for (int i = 0; i < m_list.size(); i++)
			{
				Pair<String, Object> pair = m_list.get(i);
				String key = pair.first;
				Object obj = pair.second;
				if (obj == null)
				{
					buf.setLength(0);
					buf.append("");
					return buf.toString();
				}

				buf.append(key);
				buf.append(":");
				buf.append(obj);

				if (i < m_list.size() - 1)
					buf.append(separator);
			}
		}
		return buf.toString();
	}
	
	/**
	 * 获取参数的所有key
	 * @return
	 */
	public Set<String> keySet() {
		// List mode returns a new unordered HashSet. Map mode returns the HashMap's live key view,
		// so removing from it removes the entry, and that path bypasses the read-only check.
		Set<String> set = new HashSet<String>();
		if (m_mapMode)
		{
			set = m_map.keySet();
		}
		else
		{
			for (int i = 0; i < m_list.size(); i++)
			{
				Pair<String, Object> pair = m_list.get(i);
				set.add(pair.first);
			}
		}
		return set;
	}
	
	/**
	 * 获取参数的所有key, list模式下按key排序
	 * @return
	 */
	public Set<String> entrySet() {
		// Returns keys, not entries. List mode sorts them in natural String order through the
		// TreeSet; map mode returns the unsorted live key view.
		Set<String> set = new TreeSet<String>();
		if (m_mapMode)
		{
			set = m_map.keySet();
		}
		else
		{
			for (int i = 0; i < m_list.size(); i++)
			{
				Pair<String, Object> pair = m_list.get(i);
				set.add(pair.first);
			}
		}
		return set;
	}
	
	/**
	 * 获取参数的所有key
	 * @return
	 */
	public Set<String> linkedHashSet() {
		// List mode keeps insertion order; map mode returns the live HashMap key view.
		Set<String> set = new LinkedHashSet<String>();
		if (m_mapMode)
		{
			set = m_map.keySet();
		}
		else
		{
			for (int i = 0; i < m_list.size(); i++)
			{
				Pair<String, Object> pair = m_list.get(i);
				set.add(pair.first);
			}
		}
		return set;
	}
	
	/**
	 * 返回Map数据
	 * @return
	 */
	public Map<String, Object> toMap(){
		// Shallow copy into a new HashMap: values are shared, and Null instances appear as
		// objects.
		Set<String>  keys = this.keySet();
		Map<String, Object> map = new HashMap<String, Object>();
		for(String key : keys)
		{
			map.put(key, this.getObject(key));
		}
		return map;
	}
	
	
	/**
	 * json格式化输出, 按层级分行, 每层缩进两个空格
	 */
	
	public String  toJsonLine() {
		StringBuilder buf = new StringBuilder(512);
		toJsonLine(buf);
		return buf.toString();
	}
	public void  toJsonLine(StringBuilder buf) {
		toJsonLine(buf, 0);
	}
	
	/**
	 * tabs is the nesting depth, at two spaces per level. At tabs 1 the opening brace is indented
	 * two spaces and the keys four. Nested values are rendered by Var.toJsonLine at tabs+1. An
	 * empty Param renders as "{", a blank line and "}".
	 */
	public void  toJsonLine(StringBuilder buf, int tabs) {
		
		String tabs1 = "";
		for(int  t=0; t<tabs; t++)
			tabs1= tabs1+"  ";
		String tabs2 = tabs1+"  ";
		buf.append(tabs1+"{\n");
		
		if (m_mapMode)
		{
			// key  使用双引号"包围
			int count = 0;
			for (Map.Entry<String, Object> entry: m_map.entrySet())
			{
				count++;
				String key = entry.getKey();
				Object obj = entry.getValue();
				if (obj == null)
				{
					// As in toJson, a null value discards the whole builder and leaves {}.
					buf.setLength(0);
					buf.append("{}");
					return;
				}
				buf.append(tabs2+"\"");
				buf.append(key);
				buf.append("\":");
				Var.toJsonLine(obj, buf, tabs+1);
				
				if (count < m_map.size())
					buf.append(",\n");
			}
		}
		else
		{
			for (int i = 0; i < m_list.size(); i++)
			{
				Pair<String, Object> pair = m_list.get(i);
				String key = pair.first;
				Object obj = pair.second;
				if (obj == null)
				{
					buf.setLength(0);
					buf.append("{}");
					return;
				}

				buf.append(tabs2+"\"");
				buf.append(key);
				buf.append("\":");
				Var.toJsonLine(obj, buf, tabs+1);

				if (i < m_list.size() - 1)
					buf.append(",\n");
			}
		}
		buf.append("\n"+tabs1+"}");
	}
	
	
}
