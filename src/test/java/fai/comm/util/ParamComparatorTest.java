/*
 * Checks that ParamComparator orders Param lists by several keys and survives serialization. A key
 * can be plain ascending, descending, masked with a bit mask, or ranked by an explicit value
 * order. The same four-row list is sorted each time, and the resulting id order is compared as
 * JSON. getSql is checked to leave out order-list keys, and the JSON and FaiBuffer forms must
 * parse back to comparators that sort and print SQL the same way.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ParamComparatorTest
{
	private static FaiList<Param> list()
	{
		FaiList<Param> list = new FaiList<Param>();
		list.add(new Param().setInt("id", 1).setString("type", "b").setInt("flag", 0x1).setInt("n", 10));
		list.add(new Param().setInt("id", 2).setString("type", "a").setInt("flag", 0x3).setInt("n", 10));
		list.add(new Param().setInt("id", 3).setString("type", "c").setInt("flag", 0x2).setInt("n", 30));
		list.add(new Param().setInt("id", 4).setString("type", "a").setInt("flag", 0x0).setInt("n", 20));
		return list;
	}

	private static FaiList<Integer> ids(FaiList<Param> list)
	{
		FaiList<Integer> ids = new FaiList<Integer>();
		for (Param p : list) {
			ids.add(p.getInt("id"));
		}
		return ids;
	}

	private static FaiList<Integer> sorted(ParamComparator cmp)
	{
		FaiList<Param> list = list();
		cmp.sort(list);
		return ids(list);
	}

	private static ParamComparator sample()
	{
		FaiList<String> order = new FaiList<String>();
		order.add("c");
		order.add("a");
		ParamComparator cmp = new ParamComparator();
		// "c" ranks before "a", and any other type comes after both.
		cmp.addKey("type", order);
		// flag is compared after masking with 0x2, in descending order.
		cmp.addKey("flag", 0x2, true);
		cmp.addKey("n", true);
		cmp.addKey("id");
		return cmp;
	}

	@Test
	public void sortByKeys()
	{
		assertEquals("[4,1,3,2]", sorted(new ParamComparator("flag")).toJson());
		// n descending puts 30 (id 3) and 20 (id 4) first. The tie at 10 keeps ids 1 and 2 in
		// input order here.
		assertEquals("[3,4,1,2]", sorted(new ParamComparator("n", true)).toJson());
		// type by the order c, a, then the rest; flag&2 descending; n descending; id
		assertEquals("[3,2,4,1]", sorted(sample()).toJson());
		assertEquals("flag&2 desc,n desc,id", sample().getSql());
		// a key with an order list is left out of the sql, also when it comes last
		ParamComparator last = new ParamComparator("id", true);
		last.addKey("type", new FaiList<String>(java.util.Arrays.asList("c")));
		assertEquals("id desc", last.getSql());
	}

	@Test
	public void toJsonAndBufferAndBack()
	{
		ParamComparator cmp = sample();
		ParamComparator json = ParamComparator.parseParamComparator(cmp.toJson());
		assertEquals("[3,2,4,1]", sorted(json).toJson());
		assertEquals(cmp.getSql(), json.getSql());

		FaiBuffer buf = new FaiBuffer();
		// toBuffer writes under key 5 and returns 0 here; the buffer is flipped so that parsing
		// reads from the start.
		assertEquals(0, cmp.toBuffer(buf, 5));
		buf.buffer().flip();
		Ref<Integer> keyRef = new Ref<Integer>();
		// keyRef receives the key the comparator was written under.
		ParamComparator bin = ParamComparator.parseParamComparator(buf, keyRef);
		assertEquals(Integer.valueOf(5), keyRef.value);
		assertEquals("[3,2,4,1]", sorted(bin).toJson());
		assertEquals(cmp.getSql(), bin.getSql());
	}
}
