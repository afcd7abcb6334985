/*
 * Checks helpers in Misc: lookups over Param lists, bit flags in ints, longs and byte buffers,
 * calendar arithmetic, and masking of e-mail addresses and phone numbers. Each test builds its own
 * data, so the tests share no state.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Calendar;

import org.junit.Test;

public class MiscTest
{
	@Test
	public void lookupsInParamLists()
	{
		// The prices mix Double, Integer, Long and Float values, so sum must handle each numeric
		// type.
		Object[] prices = {0.1, 0.2, 1, 2L, 0.5f};
		FaiList<Param> list = new FaiList<Param>();
		for (int i = 0; i < prices.length; i++)
			list.add(new Param().setInt("id", i + 1).setString("type", i % 2 == 0 ? "a" : "b").setObject("price", prices[i]));
		// The first match is returned as the same object: the first type "b" is at index 1.
		assertSame(list.get(1), Misc.getFirst(list, "type", "b"));
		assertNull(Misc.getFirst(list, "id", 9));
		assertEquals(3, Misc.getList(list, "type", "a").size());
		assertTrue(Misc.contains(list, "id", 3));
		assertFalse(Misc.contains(list, "id", 9));
		// Here the count is 2, which equals the number of distinct type values, a and b.
		assertEquals(2, Misc.getNum(list, "type"));
		assertEquals(3.8, Misc.sum(list, "price"), 0);
	}

	@Test
	public void bitFlags()
	{
		// Every mask bit must be set: 0b1010 & 0b0110 is 0b0010, which is not the whole mask, so
		// the second check is false.
		assertTrue(Misc.checkBit(0b1010, 0b1000));
		assertFalse(Misc.checkBit(0b1010, 0b0110));
		assertTrue(Misc.checkBit(1L << 40 | 1, 1L << 40));
		// flagGet takes a bit index, not a mask: bit 1 of 0b1010 is set and bit 2 is not.
		assertTrue(Misc.flagGet(0b1010, 1));
		assertFalse(Misc.flagGet(0b1010, 2));
		// Index 32 is outside an int's bits and reads as false even for -1.
		assertFalse(Misc.flagGet(-1, 32));
		assertEquals(Integer.valueOf(8), Misc.flagSet(0, 3, true));
		// Clearing bit 3 of 10 (0b1010) leaves 2; the long overload reaches bit 40.
		assertEquals(Integer.valueOf(2), Misc.flagSet(10, 3, false));
		assertEquals(Long.valueOf(1L << 40), Misc.flagSet(0L, 40, true));
		assertTrue(Misc.flagGet(1L << 40, 40));
		assertEquals(Integer.valueOf(4), Misc.setFlag(6, 2, false));
		// setFlag 的 key 是掩码, flagSet 的 key 是位序号
		assertEquals(Integer.valueOf(0b1001), Misc.setFlag(0b11, new Param().setBoolean("8", true).setBoolean("2", false)));
		assertEquals(Integer.valueOf(0b1001), Misc.flagSet(0b11, new Param().setBoolean("3", true).setBoolean("1", false)));

		ByteBuffer buf = ByteBuffer.allocate(2);
		// Bits count from the low bit of byte 0. Bits 0 and 3 make byte 0 equal 9; bit 11 is bit 3
		// of byte 1, which makes 8. Bit 13 is set and then cleared.
		assertTrue(Misc.setBufBit(buf, 3, true));
		assertTrue(Misc.setBufBit(buf, 0, true));
		assertTrue(Misc.setBufBit(buf, 11, true));
		assertTrue(Misc.setBufBit(buf, 13, true));
		assertTrue(Misc.setBufBit(buf, 13, false));
		assertEquals(9, buf.get(0));
		assertEquals(8, buf.get(1));
		// Bit 16 lies past the 2-byte buffer, so the call returns false.
		assertFalse(Misc.setBufBit(buf, 16, true));
	}

	@Test
	public void calendarArithmetic()
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.JANUARY, 31, 10, 0, 0);
		// Jan 31 plus one month is clamped to Feb 29, since 2024 is a leap year.
		Calendar feb = Misc.addMonth(c, 1);
		assertEquals(Calendar.FEBRUARY, feb.get(Calendar.MONTH));
		assertEquals(29, feb.get(Calendar.DATE));
		assertEquals(2025, Misc.addYear(c, 1).get(Calendar.YEAR));

		c.set(2024, Calendar.JUNE, 1, 10, 0, 0);
		// June 1 10:00 plus 3 days, 5 hours and 30 minutes is June 4 15:30. That gives 3 days,
		// 3*24+5 = 77 hours and 77*60+30 = 4650 minutes. The sign follows argument order: first
		// minus second.
		Calendar later = Misc.addMinute(Misc.addHour(Misc.addDay(c, 3), 5), 30);
		assertEquals(3, Misc.diffDay(later, c));
		assertEquals(77, Misc.diffHour(later, c));
		assertEquals(77 * 60 + 30, Misc.diffMinute(later, c));
		assertEquals(-3, Misc.diffDay(c, later));

		Calendar c2 = (Calendar) c.clone();
		// c2 keeps the 10:00 time of the clone; only the date moves to March 1, three months
		// before c.
		c2.set(2024, Calendar.MARCH, 1);
		assertEquals(3, Misc.diffMonth(c, c2));
		c2.set(2024, Calendar.MARCH, 5);
		// June 1 minus March 5 is 2 months and 27 days, which rounds up to 3.
		assertEquals(3, Misc.diffMonth(c, c2));	// 不足一个月的部分按一个月算
		assertEquals(-3, Misc.diffMonth(c2, c));
	}

	@Test
	public void hideStr()
	{
		// In the local part, 6 characters keep 3, 2 keep 1 and 3 are all masked; "wang.li" keeps
		// "wang". Phone numbers keep a prefix and suffix, and 2-character input is left as is.
		assertEquals("abc***@qq.com", Misc.getHideStr("abcdef@qq.com"));
		assertEquals("a*@qq.com", Misc.getHideStr("ab@qq.com"));
		assertEquals("***@qq.com", Misc.getHideStr("abc@qq.com"));
		assertEquals("wang***@qq.com", Misc.getHideStr("wang.li@qq.com"));
		assertEquals("010-***4567", Misc.getHideStr("010-1234567"));
		assertEquals("123**67", Misc.getHideStr("1234567"));
		assertEquals("138****5678", Misc.getHideStr("13812345678"));
		assertEquals("123456****123456", Misc.getHideStr("1234567890123456"));
		assertEquals("ab", Misc.getHideStr("ab"));
	}
}
