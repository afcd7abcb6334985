/*
 * Checks that JZDataHandler removes every value that equals its default from a Param or a list,
 * guided by a ParamDef, and that decompressing restores them. Nested Params and lists of Params
 * are compared element by element with the default at the same place, so lists keep their
 * positions through the round trip.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class JZDataHandlerTest
{
	private static FaiList<Object> items(Param... items)
	{
		FaiList<Object> list = new FaiList<Object>();
		for (Param item : items)
			list.add(item);
		return list;
	}

	@Test
	public void compressDropsDefaultsAndDecompressPutsThemBack()
	{
		ParamDef styleDef = new ParamDef();
		styleDef.add("color", 1);
		styleDef.add("size", 2);
		ParamDef itemDef = new ParamDef();
		itemDef.add("id", 1);
		itemDef.add("name", 2);
		ParamDef def = new ParamDef();
		def.add("title", 1);
		def.add("count", 2);
		def.add("style", 3, styleDef);
		def.add("items", 4, itemDef);
		Param dft = new Param().setString("title", "t").setInt("count", 0)
			.setParam("style", new Param().setString("color", "red").setInt("size", 12))
			.setObject("items", items(new Param().setInt("id", 0).setString("name", "a"), new Param().setInt("id", 0).setString("name", "b")));
		Param data = new Param().setString("title", "t").setInt("count", 5)
			.setParam("style", new Param().setString("color", "red").setInt("size", 14))
			.setObject("items", items(new Param().setInt("id", 0).setString("name", "a"), new Param().setInt("id", 1).setString("name", "b")))
			.setString("extra", "x");
		// The expected result is cloned before compression and drops extra, because compression
		// removes keys missing from the ParamDef and decompression cannot bring them back.
		Param orig = data.clone();
		orig.remove("extra");

		JZDataHandler.dataParamCompress(data, dft, def);
		// Fields equal to their defaults vanish (title, color, each item's equal fields); an item
		// equal to its default becomes an empty Param instead of being removed, which keeps its
		// index for decompression.
		assertEquals(new Param().setInt("count", 5).setParam("style", new Param().setInt("size", 14))
			.setObject("items", items(new Param(), new Param().setInt("id", 1))), data);

		JZDataHandler.dataParamDecompress(data, dft, def);
		assertEquals(orig, data);
	}

	@Test
	public void listElementWithNestedParam()
	{
		ParamDef subDef = new ParamDef();
		subDef.add("x", 1);
		ParamDef itemDef = new ParamDef();
		itemDef.add("id", 1);
		itemDef.add("sub", 2, subDef);
		FaiList<Object> dft = items(new Param().setInt("id", 0).setParam("sub", new Param().setInt("x", 0)));
		FaiList<Object> data = items(new Param().setInt("id", 3).setParam("sub", new Param().setInt("x", 0)));
		FaiList<Object> orig = data.clone();

		JZDataHandler.dataListCompress(data, dft, itemDef);
		// A nested Param that equals its default is emptied but kept in place.
		assertEquals(items(new Param().setInt("id", 3).setParam("sub", new Param())), data);
		JZDataHandler.dataListDecompress(data, dft, itemDef);
		assertEquals(orig, data);
	}

	@Test
	public void compressMapModeParam()
	{
		ParamDef def = new ParamDef();
		def.add("a", 1);
		def.add("b", 2);
		// For a Param parsed with the true flag, a (equal to its default) and the undefined x and
		// y are removed, leaving only b:3.
		Param data = Param.parseParam("{a:1,b:3,x:1,y:2}", true);
		JZDataHandler.dataParamCompress(data, new Param().setInt("a", 1).setInt("b", 2), def);
		assertEquals(Param.parseParam("{b:3}", true), data);
	}
}
