package fai.comm.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ParamTest
{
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
		ParamDef itemDef = new ParamDef();
		itemDef.add("id", 1);
		itemDef.add("name", 2);
		itemDef.add("n", 3);
		ParamDef def = new ParamDef();
		def.add("aid", 1);
		def.add("items", 2, itemDef);

		Param p = order();
		FaiBuffer buf = new FaiBuffer();
		assertEquals(0, p.toBuffer(buf, 9, def));
		buf.buffer().flip();
		Ref<Integer> keyRef = new Ref<Integer>();
		Param back = Param.parseParam(buf.buffer(), keyRef, def);
		assertEquals(Integer.valueOf(9), keyRef.value);
		assertEquals(p, back);
	}
}
