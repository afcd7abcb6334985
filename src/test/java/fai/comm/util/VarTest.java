/*
 * Round-trips mixed values (scalars, Calendar, Param, FaiList, Pair, ByteBuffer, typed Null)
 * through Var's binary buffer encoding and its JSON text form. It also checks that Var.clone gives
 * equal but independent copies. The definition from def() is given both when writing and when
 * reading.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

public class VarTest
{
	/**
	 * Maps the Param keys id and name to 1 and 2.
	 */
	private static ParamDef def()
	{
		ParamDef def = new ParamDef();
		def.add("id", 1);
		def.add("name", 2);
		return def;
	}

	private static Object[] values()
	{
		FaiList<Param> list = new FaiList<Param>();
		list.add(new Param().setInt("id", 2).setString("name", "b"));
		return new Object[] {
			-3, 5000000000L, 1.5, 2.5f, true, "s\"", Calendar.getInstance(),
			new Param().setInt("id", 1).setString("name", "a"), list, new Pair<String, Integer>("k", 5),
			(short) 300, (byte) -1, ByteBuffer.wrap(new byte[] {1, 2, 3}), new Null(Var.Type.INT)
		};
	}

	@Test
	public void anyValueToBufferAndBack()
	{
		Object[] values = values();
		// With only 16 bytes to start, the checks for a 0 return also cover writes that go past
		// the initial capacity.
		FaiBuffer buf = new FaiBuffer(16);
		for (int i = 0; i < values.length; i++)
			assertEquals(0, Var.toBuffer(buf, i + 1, values[i], def()));

		FaiBuffer in = new FaiBuffer(buf.buffer());
		Ref<Integer> keyRef = new Ref<Integer>();
		for (int i = 0; i < values.length; i++)
		{
			// Values come back in write order, each with its key i + 1 set in keyRef.
			assertEquals(values[i], Var.parseObject(in, keyRef, def()));
			assertEquals(Integer.valueOf(i + 1), keyRef.value);
		}
		// Once every value is consumed, a further read returns null.
		assertNull(Var.parseObject(in, keyRef));
		// A value of no supported type is refused with -5.
		assertEquals(-5, Var.toBuffer(new FaiBuffer(), 1, new Object()));
	}

	@Test
	public void anyValueToJsonAndBackAndClone()
	{
		Object[] values = values();
		StringBuilder json = new StringBuilder("[");
		for (Object value : values)
			json.append(Var.toJson(value)).append(',');
		json.setCharAt(json.length() - 1, ']');
		Calendar cal = (Calendar) values[6];
		// Only the prefix up to 300 is compared, leaving the last three values unchecked; the
		// Calendar appears as epoch milliseconds and the Pair as an object with first and second.
		assertTrue(json.toString(), json.toString().startsWith("[-3,5000000000,1.5,2.5,true,\"s\\\"\"," + cal.getTimeInMillis() + ","
			+ "{\"id\":1,\"name\":\"a\"},[{\"id\":2,\"name\":\"b\"}],{\"first\":\"k\",\"second\":5},300,"));

		Ref<Integer> endRef = new Ref<Integer>();
		assertEquals(5000000000L, Var.parseJsValue("5000000000,", 0, endRef));
		// In "5000000000," endRef is 9, the final 0, not 10, the comma.
		assertEquals(Integer.valueOf(9), endRef.value);	// 值的最后一个字符
		assertEquals(-1.5, Var.parseJsValue(" -1.5]", 0, endRef));
		assertEquals(Boolean.TRUE, Var.parseJsValue("true}", 0, endRef));
		assertEquals("a'b", Var.parseJsValue("\"a'b\"", 0, endRef));
		assertEquals(values[7], Var.parseJsValue(Var.toJson(values[7]), 0, endRef));
		assertEquals(values[8], Var.parseJsValue(Var.toJson(values[8]), 0, endRef));
		// A Pair is read back as a Param, not as a Pair.
		assertEquals(new Param().setString("first", "k").setInt("second", 5), Var.parseJsValue(Var.toJson(values[9]), 0, endRef));
		// A number with no following , ] or } yields null.
		assertNull(Var.parseJsValue("12", 0, endRef));	// 缺少结束符
		// 单行输出的数字与 toJson 一样不带引号
		StringBuilder line = new StringBuilder();
		for (Object value : new Object[] {2.5f, (short) 300, (byte) -1})
			Var.toJsonLine(value, line.append(','));
		assertEquals(",2.5,300,-1", line.toString());
		assertEquals("-1", Var.toJson((byte) -1));

		for (Object value : values)
			assertTrue(Var.equals(value, Var.clone(value)));
		assertTrue(Var.equals(null, null));
		assertFalse(Var.equals(null, 1));
		Param p = (Param) values[7];
		// Changing the copy leaves the original id at 1.
		Param copy = (Param) Var.clone(p);
		copy.setInt("id", 9);
		assertEquals(Integer.valueOf(1), p.getInt("id"));
		@SuppressWarnings("unchecked")
		FaiList<Param> listCopy = (FaiList<Param>) Var.clone(values[8]);
		listCopy.get(0).setInt("id", 9);
		assertEquals(Arrays.asList(2), Arrays.asList(((FaiList<Param>) values[8]).get(0).getInt("id")));
	}
}
