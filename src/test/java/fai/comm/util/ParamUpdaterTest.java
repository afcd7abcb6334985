/*
 * Checks ParamUpdater, which pairs a data Param of new values with per-key operations such as INC,
 * DEC, MUL and bit flags. It applies them to a record and renders them as an SQL SET fragment.
 * sample() and checkUpdated() are shared, so updaters rebuilt from JSON and from a buffer must
 * give exactly the original's result.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ParamUpdaterTest
{
	private static ParamUpdater sample()
	{
		ParamUpdater updater = new ParamUpdater(new Param().setString("name", "new"));
		updater.add("n", ParamUpdater.INC, 5);
		updater.add("d", ParamUpdater.DEC, 0.5);
		updater.add("m", ParamUpdater.MUL, 3);
		// A flag operation takes a bit mask and a boolean: true sets the bits and false clears
		// them. Starting from 0x3, setting 0x4 and clearing 0x1 gives 0x6, as checkUpdated
		// expects.
		updater.add("flag", 0x4, true);
		updater.add("flag", 0x1, false);
		return updater;
	}

	private static Param data()
	{
		return new Param().setString("name", "old").setInt("n", 1).setDouble("d", 2.0).setInt("m", 7)
				.setInt("flag", 0x3).setInt("id", 9);
	}

	private static void checkUpdated(ParamUpdater updater)
	{
		Param data = data();
		// update(data, true) works on a clone and returns it. With false it changes the input
		// itself and returns that same object.
		Param updated = updater.update(data, true);
		assertEquals("old", data.getString("name"));	// clone left the input alone
		// Worked values: n is 1+5=6, d is 2.0-0.5=1.5 and m is 7*3=21. "name" is replaced, and
		// "id", which has no operation, is left as 9.
		assertEquals(new Param().setString("name", "new").setInt("n", 6).setDouble("d", 1.5).setInt("m", 21)
				.setInt("flag", 0x6).setInt("id", 9), updated);
		assertSame(data, updater.update(data, false));
		assertEquals("new", data.getString("name"));
	}

	@Test
	public void updateWithDataOpsAndFlags()
	{
		ParamUpdater updater = sample();
		checkUpdated(updater);
		assertEquals(Boolean.TRUE, updater.isFlagSet("flag", 0x4));
		assertEquals(Boolean.FALSE, updater.isFlagSet("flag", 0x1));
		// isFlagSet returns TRUE or FALSE for a mask that was added, and null for a mask that no
		// flag operation names.
		assertNull(updater.isFlagSet("flag", 0x8));
		assertEquals("name=?,n=n+?,d=d-?,m=m*?,flag=flag|?,flag=flag&?", updater.getSql());
	}

	@Test
	public void nullDataValueAndLongDec()
	{
		Param data = new Param().setString("a", "x").setString("b", "y");
		data.get(1).second = null;	// 值为 null 的项不更新
		ParamUpdater updater = new ParamUpdater(data);
		updater.add("n", ParamUpdater.DEC, 2L);
		assertEquals("a=?,n=n-?", updater.getSql());
		// DEC with a Long operand works on a long field: 5-2 gives 3, still a Long.
		assertEquals(Long.valueOf(3), updater.update(new Param().setLong("n", 5L), false).getLong("n"));
	}

	@Test
	public void toJsonAndBufferAndBack()
	{
		ParamUpdater updater = sample();
		checkUpdated(ParamUpdater.parseParamUpdater(updater.toJson()));

		ParamDef def = new ParamDef();
		def.add("name", 1);
		FaiBuffer buf = new FaiBuffer();
		// Only "name" is in the ParamDef, yet checkUpdated(bin) still expects the n, d, m and flag
		// operations after the round trip.
		assertEquals(0, updater.toBuffer(buf, 6, def));
		buf.buffer().flip();
		Ref<Integer> keyRef = new Ref<Integer>();
		ParamUpdater bin = ParamUpdater.parseParamUpdater(buf, keyRef, def);
		assertEquals(Integer.valueOf(6), keyRef.value);
		checkUpdated(bin);
		assertEquals(updater.getSql(), bin.getSql());
	}
}
