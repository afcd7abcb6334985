/*
 * Exercises Param, a keyed value record, through JSON and FaiBuffer round trips, typed getters and
 * setters, clone/assign/append, read-only locking and the escaped string getters. The binary form
 * uses a ParamDef that maps keys to numbers. order() nests a FaiList of Params, so both round
 * trips also cover nested records. Each round trip is proved by assertEquals between the original
 * Param and the parsed one.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

public class ParamTest
{
	/**
	 * Builds a record with a list of two item Params. The quote inside one name tests string
	 * escaping, and 5000000000 is too large for an int, so the encoders must carry a 64-bit value.
	 */
	private static Param order()
	{
		FaiList<Param> items = new FaiList<Param>();
		items.add(new Param().setInt("id", 1).setString("name", "a\"b"));
		items.add(new Param().setInt("id", 2).setLong("n", 5000000000L));
		return new Param().setInt("aid", 7).setList("items", items);
	}

	@Test
	public void paramWithListOfParamsToJsonAndBack()
	{
		Param p = order();
		Param back = Param.parseParam(p.toJson());
		assertEquals(p, back);
		assertEquals("a\"b", back.<Param>getList("items").get(0).getString("name"));
	}

	@Test
	public void paramWithListOfParamsToBufferAndBack()
	{
		// The buffer form is keyed by numbers, so the top level and the item records each need a
		// ParamDef. Giving "items" itemDef as its child definition lets each list element be
		// encoded with the item ids.
		ParamDef itemDef = new ParamDef();
		itemDef.add("id", 1);
		itemDef.add("name", 2);
		itemDef.add("n", 3);
		ParamDef def = new ParamDef();
		def.add("aid", 1);
		def.add("items", 2, itemDef);

		Param p = order();
		FaiBuffer buf = new FaiBuffer();
		// toBuffer returns 0 on success and writes the caller's key, 9, ahead of the record. flip
		// switches the ByteBuffer from writing to reading before it is parsed.
		assertEquals(0, p.toBuffer(buf, 9, def));
		buf.buffer().flip();
		Ref<Integer> keyRef = new Ref<Integer>();
		Param back = Param.parseParam(buf.buffer(), keyRef, def);
		// parseParam returns the leading key through keyRef, so the 9 written comes back as 9.
		assertEquals(Integer.valueOf(9), keyRef.value);
		assertEquals(p, back);
	}

	@Test
	public void typedRecord()
	{
		Calendar cal = Calendar.getInstance();
		ByteBuffer bytes = ByteBuffer.wrap(new byte[] {1, 2, 3});
		Param p = new Param().setInt("i", 1).setLong("l", 2L).setString("s", "x").setCalendar("c", cal)
			.setDouble("d", 1.5).setBoolean("b", true).setBuffer("buf", bytes)
			.setList("list", new FaiList<Integer>(Arrays.asList(1, 2))).setParam("p", new Param().setInt("a", 1));
		assertEquals(Integer.valueOf(1), p.getInt("i"));
		// getLong on a value stored with setInt still returns it, widened to Long.
		assertEquals(Long.valueOf(1), p.getLong("i"));
		assertEquals(Integer.valueOf(9), p.getInt("none", 9));
		assertEquals("dft", p.getString("none", "dft"));
		// assertSame shows that the Calendar and the ByteBuffer are held by reference.
		assertSame(cal, p.getCalendar("c"));
		assertEquals(Double.valueOf(1.5), p.getDouble("d"));
		assertTrue(p.getBoolean("b"));
		assertSame(bytes, p.getBuffer("buf"));
		assertEquals(Arrays.asList(1, 2), p.getList("list"));
		assertEquals(Integer.valueOf(1), p.getParam("p").getInt("a"));

		// clone also copies nested Params. Setting "a" to 2 in the copy's child leaves the
		// original at 1, and after that the two records are no longer equal.
		Param copy = p.clone();
		assertEquals(p, copy);
		copy.getParam("p").setInt("a", 2);
		assertEquals(Integer.valueOf(1), p.getParam("p").getInt("a"));
		assertNotEquals(p, copy);

		Param other = new Param().setInt("i", 5).setString("t", "y");
		Param assigned = p.clone();
		// assign overwrites existing keys, so i becomes 5, and adds new ones. append only adds
		// keys that are missing, so i stays 1 while t is still added.
		assigned.assign(other);
		assertEquals(Integer.valueOf(5), assigned.getInt("i"));
		assertEquals("y", assigned.getString("t"));
		Param appended = p.clone();
		appended.append(other);
		assertEquals(Integer.valueOf(1), appended.getInt("i"));
		assertEquals("y", appended.getString("t"));

		// remove returns 1 when the key was present. After that the getter gives null and
		// containsKey gives false.
		assertEquals(1, p.remove("i"));
		assertNull(p.getInt("i"));
		assertFalse(p.containsKey("i"));

		// Once read-only, writes and removes throw AssertionError. With one argument only the top
		// level is locked; the two-argument form with true also locks the nested Param and the
		// list.
		p.setReadOnly(true);
		assertThrows(AssertionError.class, () -> p.setInt("i", 1));
		assertThrows(AssertionError.class, () -> p.remove("s"));
		p.getParam("p").setInt("a", 3);	// 不递归时子 Param 仍可写
		p.setReadOnly(true, true);
		assertThrows(AssertionError.class, () -> p.getParam("p").setInt("a", 4));
		assertThrows(AssertionError.class, () -> p.<Integer>getList("list").add(3));
	}

	@Test
	public void jsonFormsAndEscapedGetters()
	{
		FaiList<Param> rows = new FaiList<Param>();
		rows.add(new Param().setInt("id", 1));
		Param p = new Param().setString("s", "a<\"'&\nb").setDouble("d", 1.5).setBoolean("b", false)
			.setParam("sub", new Param().setList("ids", new FaiList<Integer>(Arrays.asList(1, 2)))).setList("rows", rows);
		assertEquals(p, Param.parseParam(p.toJsonLine()));
		// toHtmlJson HTML-encodes string values: < " ' & become entities, while the newline stays
		// as the JSON escape \n. Numbers, booleans, nested Params and lists come out as plain
		// JSON.
		assertEquals("{\"s\":\"a&lt;&quot;&#39;&amp;\\nb\",\"d\":1.5,\"b\":false,\"sub\":{\"ids\":[1,2]},\"rows\":[{\"id\":1}]}",
			p.toHtmlJson());
		// 换行和反斜杠也读得回来: 读回的是html编码后的值
		Param lines = new Param().setString("s", "line1\nline2 \\ <end>");
		assertEquals("line1\nline2 \\ &lt;end&gt;", Param.parseParam(lines.toHtmlJson()).getString("s"));
		assertEquals("{\"&lt;b&gt;\":1}", Param.parseParam("{\"<b>\":1}").toHtmlJson());	// key 也做html编码
		// The parser accepts leading spaces, unquoted keys, single-quoted strings, spaces around
		// the colon and an empty nested object.
		assertEquals(new Param().setInt("a", 1).setString("b", "x").setParam("c", new Param()),
			Param.parseParam(" {a:1, 'b':'x', \"c\" : {}}"));

		// Each getter encodes the same string for one context. HTML text uses entities, JSON
		// escapes the quote and the newline, the URL form is percent-encoded, and JS-in-HTML uses
		// \x hex escapes. The attribute form also turns the newline into &#10;, and the one-line
		// form turns it into a space. A missing key gives an empty string.
		assertEquals("a&lt;&quot;&#39;&amp;\nb", p.getHtmlString("s"));
		assertEquals("a<\\\"'&\\nb", p.getJsonString("s"));
		assertEquals("a%3C%22%27%26%0Ab", p.getUrlString("s"));
		assertEquals("a\\x3c\\x22\\x27\\x26\\nb", p.getHtmlJsString("s"));
		assertEquals("a&lt;&quot;&#39;&amp;&#10;b", p.getHtmlAttrString("s"));
		assertEquals("a<\"'& b", p.getOneLineString("s"));
		assertEquals("", p.getHtmlString("none"));

		// A trailing comma, an unclosed brace, a key with no value and a top-level array each make
		// parseParam return null.
		assertNull(Param.parseParam("{a:1,}"));
		assertNull(Param.parseParam("{a:1"));
		assertNull(Param.parseParam("{a:}"));
		assertNull(Param.parseParam("[1]"));
	}

	@Test
	public void bufferWithParamDefLeavesOutUnknownKeys()
	{
		ParamDef subDef = new ParamDef();
		subDef.add("x", 1);
		ParamDef def = new ParamDef();
		def.add("id", 1, Var.Type.INT);
		def.add("name", 2);
		def.add("cal", 3);
		def.add("sub", 4, subDef);
		Param p = new Param().setInt("id", 7).setString("name", "n").setCalendar("cal", Calendar.getInstance())
			.setString("extra", "e").setParam("sub", new Param().setInt("x", 1).setInt("y", 2));
		FaiBuffer buf = new FaiBuffer();
		assertEquals(0, p.toBuffer(buf, 5, def));

		// Keys the ParamDef does not name, "extra" and the "y" inside sub, are left out of the
		// buffer. The expected record is therefore the input with those keys removed.
		Param expected = p.clone();
		expected.remove("extra");
		expected.getParam("sub").remove("y");
		Ref<Integer> keyRef = new Ref<Integer>();
		assertEquals(expected, Param.parseParam(new FaiBuffer(buf.buffer()), keyRef, def));
		assertEquals(Integer.valueOf(5), keyRef.value);

		// 读方的 ParamDef 缺少的 key 也跳过, 包括嵌套的 Param
		ParamDef readDef = new ParamDef();
		readDef.add("name", 2);
		assertEquals(new Param().setString("name", "n"), Param.parseParam(new FaiBuffer(buf.buffer()), keyRef, readDef));

		// 类型与 ParamDef 不符; 数据不是 Param
		assertEquals(-5, new Param().setLong("id", 7L).toBuffer(new FaiBuffer(), 5, def));
		assertNull(Param.parseParam(new FaiBuffer(new byte[] {1, 2}), keyRef, def));
	}

	@Test
	public void assignAndAppendBetweenMapAndListModes()
	{
		// Passing true to parseParam, like new Param(true), makes a Param that the test name calls
		// map mode. assign then overwrites a and adds b, while append keeps a as 9 and only adds
		// b.
		Param map = Param.parseParam("{a:1,b:'x'}", true);
		Param list = new Param().setInt("a", 9);
		list.assign(map);
		assertEquals(new Param().setInt("a", 1).setString("b", "x"), list);
		Param map2 = new Param(true);
		map2.assign(new Param().setInt("z", 1));
		assertEquals(Integer.valueOf(1), map2.getInt("z"));
		Param list2 = new Param().setInt("a", 9);
		list2.append(map);
		assertEquals(new Param().setInt("a", 9).setString("b", "x"), list2);
	}
}
