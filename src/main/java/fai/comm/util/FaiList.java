/*
 * An ArrayList whose overridden mutators can be frozen, that writes and reads itself as a group in
 * a FaiBuffer, prints itself as JSON and parses JSON arrays into typed lists. setReadOnly sets a
 * flag that each overridden mutator checks first, and it can carry the flag down into nested
 * FaiList and Param elements. toBuffer writes a GROUP_BEG header, each non-null element through
 * Var.toBuffer and then GROUP_END. fromBuffer reads that header and hands the rest to decodeList,
 * which reads until GROUP_END. The JSON parser scans the brackets and commas itself, delegating
 * each element to Var.parseJsValue and then convert.
 */
package fai.comm.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;

public class FaiList<E> extends ArrayList<E>
{
	private static final long serialVersionUID = 1L;
	/**
	 * When true, add, addAll, set, both remove forms, clear and sort throw AssertionError; clone
	 * does not copy it.
	 */
	private boolean m_readOnly = false;
	
	public FaiList()
	{
		super();
	}
	
	public FaiList(Collection<? extends E> c)
	{
		super(c);
	}
	
	/**
	 * Deep copy: each element goes through Var.clone into a new list, which starts writable
	 * whatever this list's flag is.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public FaiList<E> clone()
	{
		FaiList<E> list = new FaiList<E>();
		for (int i = 0; i < size(); i++)
		{
			list.add((E) Var.clone(get(i)));
		}
		return list;
	}
	
	//---------------------- readOnly -------------------
	
	public void setReadOnly(boolean readOnly, Set<Object> visited)
	{
		m_readOnly = readOnly;
		// With visited null only this list's flag changes; with a set, nested FaiList and Param
		// elements get the same flag, and the set stops a structure that contains itself from
		// recursing forever.
		if (visited != null)
		{
			// Already seen means its children were or are being handled, so they are not walked
			// again.
			if (visited.contains(this))
				return;
			visited.add(this);
			
			for (int i = 0; i < size(); i++)
			{
				Object v = get(i);
				if (v instanceof FaiList<?>)
					((FaiList<?>) v).setReadOnly(readOnly, visited);
				else if (v instanceof Param)
					((Param) v).setReadOnly(readOnly, visited);
			}
		}
	}
	
	/**
	 * AssertionError is an Error, so a caller's catch (Exception) does not swallow a write to a
	 * frozen list.
	 */
	private void checkReadOnly()
	{
		if (m_readOnly)
			throw new AssertionError();
	}
	
	@Override
	public boolean add(E e)
	{
		checkReadOnly();
		return super.add(e);
	}
	
	@Override
	public boolean addAll(Collection<? extends E> c)
	{
		checkReadOnly();
		return super.addAll(c);
	}
	
	@Override
	public E set(int index, E element)
	{
		checkReadOnly();
		return super.set(index, element);
	}
	
	@Override
	public E remove(int index)
	{
		checkReadOnly();
		return super.remove(index);
	}
	
	@Override
	public boolean remove(Object o)
	{
		checkReadOnly();
		return super.remove(o);
	}
	
	@Override
	public void clear()
	{
		checkReadOnly();
		super.clear();
	}
	
	@Override
	public void sort(Comparator<? super E> c)
	{
		checkReadOnly();
		super.sort(c);
	}
	
	//---------------------- Buffer -------------------
	
	public int toBuffer(FaiBuffer buf, int key, ParamDef paramDef)
	{
		// Returns 0 on success, -2 for a null buf, or the first nonzero code from encodeDef or
		// Var.toBuffer.
		int rt = -1;
		if (buf == null)
		{
			rt = -2;
			Log.logErr(rt, "buf=null");
			return rt;
		}
		
		// The group header carries the caller's key; elements are written with key 0 and GROUP_END
		// repeats the key.
		rt = buf.encodeDef(key, FaiBuffer.Type.GROUP_BEG);
		if (rt != 0)
			return rt;
		
		for (int i = 0; i < size(); i++)
		{
			Object obj = get(i);
			// Null elements are skipped, so [a, null, b] decodes back as [a, b] and later indices
			// shift.
			if (obj == null)
				continue;
			rt = Var.toBuffer(buf, 0, obj, paramDef);
			if (rt != 0)
			{
				Log.logErr(rt, "toBuffer err;index=%d;value=%s", i, obj);
				return rt;
			}
		}
		return buf.encodeDef(key, FaiBuffer.Type.GROUP_END);
	}
	
	// 输入要解析的 Buffer
	public int fromBuffer(ByteBuffer buf, Ref<Integer> keyRef, ParamDef paramDef)
	{
		// The key read from the group header is stored into keyRef.
		return fromBuffer(new FaiBuffer(buf), keyRef, paramDef);
	}
	
	/**
	 * Requires the next header to be GROUP_BEG (else -5); decodeList then reads the elements
	 * through the matching GROUP_END.
	 */
	private int fromBuffer(FaiBuffer buf, Ref<Integer> keyRef, ParamDef paramDef)
	{
		int rt = -1;
		if (buf == null)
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
			Log.logErr(rt, "getList no match;type=%d", typeRef.value);
			return rt;
		}
		
		return decodeList(buf, this, paramDef);
	}
	
	/**
	 * Any decode error gives null rather than the error code.
	 */
	public static <T> FaiList<T> parseList(FaiBuffer buf, Ref<Integer> keyRef, ParamDef paramDef)
	{
		FaiList<T> list = new FaiList<T>();
		int rt = list.fromBuffer(buf, keyRef, paramDef);
		if (rt != 0)
			return null;
		return list;
	}
	
	/**
	 * Expects the GROUP_BEG header to be consumed already and reads element headers until
	 * GROUP_END.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static int decodeList(FaiBuffer buf, FaiList list, ParamDef paramDef)
	{
		int rt = -1;
		if (buf == null || list == null)
		{
			rt = -2;
			Log.logErr(rt, "arg err");
			return rt;
		}
		// Earlier content is dropped; on a failure the list keeps the elements decoded so far.
		// clear and add both check the flag, so a frozen list throws here.
		list.clear();
		
		Ref<Byte> typeRef = new Ref<Byte>();
		Ref<Integer> keyRef = new Ref<Integer>();
		while (true)
		{
			rt = buf.decodeDef(keyRef, typeRef);
			if (rt != 0)
				return rt;
			if (typeRef.value == FaiBuffer.Type.GROUP_END)
				return 0; // 正常退出
			
			// Besides GROUP_END, only VARINT element headers are accepted; anything else ends
			// decoding with -5.
			if (typeRef.value != FaiBuffer.Type.VARINT)
			{
				rt = -5;
				Log.logErr(rt, "codec obj-type type err;type=%d", typeRef.value);
				return rt;
			}
			
			Ref<Object> valueRef = new Ref<Object>();
			rt = Var.decodeObject(buf, valueRef, paramDef);
			if (rt != 0)
				return rt;
			list.add(valueRef.value);
		}
	}
	
	//---------------------- Json -------------------
	
	@Override
	public String toString()
	{
		return toJson();
	}
	
	public String toJson()
	{
		StringBuilder buf = new StringBuilder(512);
		toJson(buf);
		return buf.toString();
	}
	
	/**
	 * Commas go only between elements, so an empty list prints as [].
	 */
	public void toJson(StringBuilder buf)
	{
		buf.append("[");
		for (int i = 0; i < size(); i++)
		{
			Var.toJson(get(i), buf);
			if (i < size() - 1)
				buf.append(",");
		}
		buf.append("]");
	}
	
	public void toHtmlJson(StringBuilder buf)
	{
		buf.append("[");
		for (int i = 0; i < size(); i++)
		{
			Var.toHtmlJson(get(i), buf);
			if (i < size() - 1)
				buf.append(",");
		}
		buf.append("]");
	}
	
	/**
	 * json格式化输出, 按层级分行, 每层缩进两个空格
	 */
	public String toJsonLine()
	{
		StringBuilder buf = new StringBuilder(512);
		toJsonLine(buf);
		return buf.toString();
	}
	
	public void toJsonLine(StringBuilder buf)
	{
		toJsonLine(buf, 0);
	}
	
	/**
	 * tabs is the nesting depth at two spaces per level. At tabs 0 with elements a and b the
	 * output is "[\n  a,\n  b\n]"; an empty list gives "[\n\n]".
	 */
	public void toJsonLine(StringBuilder buf, int tabs)
	{
		String tabs1 = "";
		for (int t = 0; t < tabs; t++)
			tabs1 = tabs1 + "  ";
		String tabs2 = tabs1 + "  ";
		buf.append(tabs1 + "[\n");
		for (int i = 0; i < size(); i++)
		{
			buf.append(tabs2);
			Var.toJsonLine(get(i), buf, tabs + 1);
			if (i < size() - 1)
				buf.append(",\n");
		}
		buf.append("\n" + tabs1 + "]");
	}
	
	//--------------------  FaiList 的 json 解析 --------------------
	
	public static FaiList<Integer> parseIntList(String json)
	{
		return parseList(json, Var.Type.INT);
	}
	
	public static FaiList<Long> parseLongList(String json)
	{
		return parseList(json, Var.Type.LONG);
	}
	
	public static FaiList<String> parseStringList(String json)
	{
		return parseList(json, Var.Type.STRING);
	}
	
	public static FaiList<Param> parseParamList(String json)
	{
		return parseList(json, Var.Type.PARAM);
	}
	
	/**
	 * defaultValue is returned for null, empty or unparsable input.
	 */
	public static FaiList<Param> parseParamList(String json, FaiList<Param> defaultValue)
	{
		FaiList<Param> list = parseParamList(json);
		return list == null ? defaultValue : list;
	}
	
	// 输入格式: [value1,value2], 元素转换为 type 指定的类型
	public static <T> FaiList<T> parseList(String json, byte type)
	{
		if (json == null || json.isEmpty())
			return null;
		
		int i = 0;
		while (i < json.length() && Character.isWhitespace(json.charAt(i)))
			i++;
		if (i >= json.length() || json.charAt(i) != '[')
		{
			Log.logErr("not begin with '[';json=%s;", Str.cut(json, 1000));
			return null;
		}
		return parseList(json, i, null, type);
	}
	
	// 从 start 处的 [ 开始解析, endRef 传出 ] 的位置
	@SuppressWarnings("unchecked")
	public static <T> FaiList<T> parseList(String json, int start, Ref<Integer> endRef, byte type)
	{
		int i = start;
		try
		{
			final int len = json.length();
			if (json.charAt(i) != '[')
			{
				Log.logErr("not start with '[';i=%d;json=%s;", i, Str.cut(json, 1000));
				return null;
			}
			FaiList<T> list = new FaiList<T>();
			// If the text ends right after '[', as in "[  ", charAt(len) throws and the catch
			// returns null.
			for (i = i + 1; i < len && Character.isWhitespace(json.charAt(i)); i++)
				;
			if (json.charAt(i) == ']')
				return list;
			
			while (true)
			{
				Ref<Integer> valueEndRef = new Ref<Integer>();
				// valueEndRef receives the index of the value's last char, which is why the scan
				// resumes at valueEndRef.value + 1.
				Object value = Var.parseJsValue(json, i, valueEndRef);
				if (value == null)
				{
					Log.logErr("value=null, err;i=%d;json=%s;", i, Str.cut(json, 1000));
					return null;
				}
				// JSON null elements are dropped: "[1,null,2]" parses as [1,2].
				if (!(value instanceof Null))
				{
					value = convert(value, type);
					if (value == null)
					{
						Log.logErr("value type err;type=%d;i=%d;json=%s;", type, i, Str.cut(json, 1000));
						return null;
					}
					list.add((T) value);
				}
				for (i = valueEndRef.value + 1; i < len && Character.isWhitespace(json.charAt(i)); i++)
					;
				char c = json.charAt(i);
				if (c == ']')
					return list;
				if (c != ',')
				{
					Log.logErr("hit '%c' err;i=%d;json=%s;", c, i, Str.cut(json, 1000));
					return null;
				}
				i++;
			}
		}
		catch (Exception exp)
		{
			Log.logErr(exp, "json=%s;", Str.cut(json, 1000));
			return null;
		}
		finally
		{
			if (endRef != null)
				endRef.value = i;
		}
	}
	
	/**
	 * Numbers are narrowed with Number methods, so 2.7 becomes 2 for INT. Other values go through
	 * toString().trim() and valueOf, so " 12" becomes 12 while "ab" throws. STRING does not trim,
	 * PARAM turns a non-Param into null, and an unknown type returns the value unchanged.
	 */
	private static Object convert(Object value, byte type)
	{
		switch (type)
		{
		case Var.Type.INT:
			return value instanceof Number ? (Object) ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
		case Var.Type.LONG:
			return value instanceof Number ? (Object) ((Number) value).longValue() : Long.valueOf(value.toString().trim());
		case Var.Type.FLOAT:
			return value instanceof Number ? (Object) ((Number) value).floatValue() : Float.valueOf(value.toString().trim());
		case Var.Type.DOUBLE:
			return value instanceof Number ? (Object) ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
		case Var.Type.SHORT:
			return value instanceof Number ? (Object) ((Number) value).shortValue() : Short.valueOf(value.toString().trim());
		case Var.Type.STRING:
			return value.toString();
		case Var.Type.PARAM:
			return value instanceof Param ? value : null;
		default:
			return value;
		}
	}
}
