/*
 * Orders arbitrary values for sorting. Without an order list, nulls and Null come first, then
 * numbers, Calendars and Booleans are compared by value, and everything else by toString.
 */
package fai.comm.util;

import java.util.Calendar;
import java.util.Comparator;

// 通用比较器: 数值按值比较, 字符串按字典序, Calendar按时间; null 最小
// 指定 order 时按值在 order 中的位置比较, 不在 order 中的排在最后
public class ObjComparator implements Comparator<Object>
{
	public ObjComparator()
	{
	}
	
	public ObjComparator(FaiList<?> order)
	{
		m_order = order;
	}
	
	public void setDesc(boolean desc)
	{
		m_desc = desc;
	}
	
	@Override
	public int compare(Object o1, Object o2)
	{
		// Negating the whole result means descending order puts nulls last.
		return m_desc ? -compareAsc(o1, o2) : compareAsc(o1, o2);
	}
	
	private int compareAsc(Object o1, Object o2)
	{
		if (m_order != null)
		{
			// indexOf uses equals, so Integer 1 does not match Long 1. With order [b, a]: b is 0,
			// a is 1, and c, which is missing, is 2.
			int i1 = m_order.indexOf(o1);
			int i2 = m_order.indexOf(o2);
			return Integer.compare(i1 < 0 ? m_order.size() : i1, i2 < 0 ? m_order.size() : i2);
		}
		if (o1 == null || o1 instanceof Null)
			return (o2 == null || o2 instanceof Null) ? 0 : -1;
		if (o2 == null || o2 instanceof Null)
			return 1;
		if (o1 instanceof Number && o2 instanceof Number)
		{
			// Two Longs are compared exactly, because doubles lose precision above 2^53; mixed
			// number types go through double.
			if (o1 instanceof Long && o2 instanceof Long)
				return Long.compare((Long) o1, (Long) o2);
			return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
		}
		if (o1 instanceof Calendar && o2 instanceof Calendar)
			return Long.compare(((Calendar) o1).getTimeInMillis(), ((Calendar) o2).getTimeInMillis());
		if (o1 instanceof Boolean && o2 instanceof Boolean)
			return Boolean.compare((Boolean) o1, (Boolean) o2);
		// Mixed types compare as text: 9 against "10" compares "9" with "10", so 9 sorts after.
		return o1.toString().compareTo(o2.toString());
	}
	
	private FaiList<?> m_order = null;
	private boolean m_desc = false;
}
