/*
 * Checks ParamMatcher: each comparison operator against one fixed Param, and/or chains with nested
 * matchers, handling of null and missing keys, and round trips through JSON, FaiBuffer, Base64 and
 * URL-safe Base64. Each matcher's result is checked against a new Param from p(), so no test
 * depends on another. Equality of matchers is checked as structural, including the values, the
 * and/or link of nested matchers, and the numeric types of a mask and its value.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ParamMatcherTest
{
	private static Param p()
	{
		// name carries a trailing blank, flag is 0b110, big needs a long, and tags is a
		// space-separated word list.
		return new Param().setInt("id", 5).setString("name", "Hello World ").setInt("flag", 0x6)
				.setLong("big", 1L << 40).setString("tags", "red green blue");
	}

	private static boolean m(String key, String op, Object value)
	{
		return new ParamMatcher(key, op, value).match(p());
	}

	@Test
	public void matchEachOperator()
	{
		assertTrue(m("id", ParamMatcher.EQ, 5));
		assertTrue(m("name", ParamMatcher.EQ, "Hello World"));	// trailing blanks ignored
		assertFalse(m("id", ParamMatcher.EQ, 5L));				// types must match
		assertTrue(m("id", ParamMatcher.NE, 6));
		assertFalse(m("id", ParamMatcher.NE, 5));
		assertTrue(m("id", ParamMatcher.LT, 6));
		assertFalse(m("id", ParamMatcher.LT, 5));
		assertTrue(m("id", ParamMatcher.GE, 5));
		assertFalse(m("id", ParamMatcher.GE, 6));
		assertTrue(m("name", ParamMatcher.LK, "o wor"));			// case ignored
		assertFalse(m("name", ParamMatcher.LK, "xyz"));
		assertTrue(m("name", ParamMatcher.LK_HEAD, "hel"));
		assertFalse(m("name", ParamMatcher.LK_HEAD, "world"));
		assertFalse(m("name", ParamMatcher.LK_HEAD, ".*"));	// no regex meaning
		FaiList<Integer> in = new FaiList<Integer>();
		in.add(3);
		in.add(5);
		assertTrue(m("id", ParamMatcher.IN, in));
		assertFalse(m("id", ParamMatcher.NOT_IN, in));
		// Without 5 in the list, IN fails and NOT_IN succeeds.
		in.remove(Integer.valueOf(5));
		assertFalse(m("id", ParamMatcher.IN, in));
		assertTrue(m("id", ParamMatcher.NOT_IN, in));
		assertTrue(m("id", ParamMatcher.KEY_LT, "flag"));		// 字段间比较: 5 < 6
		// Field against field: flag 6 >= id 5.
		assertTrue(m("flag", ParamMatcher.KEY_GE, "id"));
		assertFalse(m("id", ParamMatcher.KEY_GT, "flag"));
		assertTrue(m("tags", ParamMatcher.WD, "green"));
		// WD matches whole words only, so "gree" does not match.
		assertFalse(m("tags", ParamMatcher.WD, "gree"));
		// Arguments are (key, op, mask, value): 6 & 0x2 = 0x2 matches. 6 & 0x9 = 0, not 0x1, so it
		// fails.
		assertTrue(new ParamMatcher("flag", ParamMatcher.LAND, 0x2, 0x2).match(p()));
		assertFalse(new ParamMatcher("flag", ParamMatcher.LAND, 0x9, 0x1).match(p()));
		ParamMatcher big = new ParamMatcher();
		// The mask at bit 40 only works as a long comparison.
		big.and("big", ParamMatcher.LAND, 1L << 40, 1L << 40);
		assertTrue(big.match(p()));
	}

	@Test
	public void andOrAndSubMatchers()
	{
		// id=5 and (name like "xyz" or flag&4=4)
		ParamMatcher sub = new ParamMatcher("name", ParamMatcher.LK, "xyz");
		sub.or("flag", ParamMatcher.LAND, 4, 4);
		ParamMatcher matcher = new ParamMatcher("id", ParamMatcher.EQ, 5);
		matcher.and(sub);
		// id is 5 and 6 & 4 = 4, so the nested or is true and so is the whole.
		assertTrue(matcher.match(p()));
		matcher.and("id", ParamMatcher.GE, 6);
		assertFalse(matcher.match(p()));
		// The or'd word condition is true, so the match succeeds again despite id >= 6 failing.
		matcher.or("tags", ParamMatcher.WD, "red");
		assertTrue(matcher.match(p()));
		// A null Param never matches, while a matcher with no conditions matches p.
		assertFalse(matcher.match(null));
		assertTrue(new ParamMatcher().match(p()));
	}

	@Test
	public void nullAndMissingKeys()
	{
		// EQ with a typed Null matches only a missing key; NE with Null matches a present one.
		assertTrue(m("none", ParamMatcher.EQ, new Null(Var.Type.INT)));
		assertFalse(m("id", ParamMatcher.EQ, new Null(Var.Type.INT)));
		assertTrue(m("id", ParamMatcher.NE, new Null(Var.Type.INT)));
		assertFalse(m("none", ParamMatcher.LK, "a"));
		// A missing key fails LK and IN, even with an empty IN list.
		assertFalse(m("none", ParamMatcher.IN, new FaiList<Integer>()));
	}

	private static ParamMatcher sample()
	{
		FaiList<String> in = new FaiList<String>();
		in.add("a");
		in.add("b");
		ParamMatcher sub = new ParamMatcher("name", ParamMatcher.LK, "x");
		sub.or("big", ParamMatcher.LAND_NE, 1L << 40, 1L << 40);
		ParamMatcher matcher = new ParamMatcher("id", ParamMatcher.GE, 5);
		matcher.and("flag", ParamMatcher.LAND, 0x2, 0x2);
		matcher.or("name", ParamMatcher.IN, in);
		matcher.and(sub);
		return matcher;
	}

	@Test
	public void storedAndSent()
	{
		ParamMatcher matcher = sample();
		ParamMatcher json = ParamMatcher.parseParamMatcher(matcher.toJson());
		// The matcher parsed back from JSON equals the original in every condition.
		assertTrue(matcher.equals(json));

		FaiBuffer buf = new FaiBuffer();
		// Written under key 7; the buffer is flipped so that parsing reads from the start.
		assertEquals(0, matcher.toBuffer(buf, 7));
		buf.buffer().flip();
		Ref<Integer> keyRef = new Ref<Integer>();
		ParamMatcher bin = ParamMatcher.parseParamMatcher(buf, keyRef);
		assertEquals(Integer.valueOf(7), keyRef.value);
		assertTrue(matcher.equals(bin));

		assertTrue(matcher.equals(ParamMatcher.parseParamMatcherBase64(matcher.toBase64())));
		String url = matcher.toBase64Url();
		// The URL-safe form uses no '+', '/' or '=' characters.
		assertFalse(url.contains("+") || url.contains("/") || url.contains("="));
		assertTrue(matcher.equals(ParamMatcher.parseParamMatcherBase64Url(url)));
		ParamMatcher other = sample();
		// getRawCondList exposes the conditions themselves, so changing the first value from 5 to
		// 6 breaks equality.
		other.getRawCondList().get(0).value = 6;
		assertFalse(matcher.equals(other));
		// 子条件的and/or不同, 选出的行不同
		ParamMatcher andSub = new ParamMatcher("cat", ParamMatcher.EQ, "fruit");
		andSub.and(new ParamMatcher("id", ParamMatcher.GE, 3));
		ParamMatcher orSub = new ParamMatcher("cat", ParamMatcher.EQ, "fruit");
		orSub.or(new ParamMatcher("id", ParamMatcher.GE, 3));
		assertFalse(andSub.equals(orSub));
		// mask 为 Integer, 值为 Long
		ParamMatcher mixed = new ParamMatcher();
		mixed.and("big", ParamMatcher.LAND, 0x1, 0L);
		// The round trip keeps the Integer mask and the Long value, so the parsed matcher still
		// equals the original.
		assertTrue(mixed.equals(ParamMatcher.parseParamMatcherBase64(mixed.toBase64())));
	}

	@Test
	public void badTextGivesNull()
	{
		// A condition that has only k and o gives null instead of a partial matcher; text that is
		// not Base64 gives null too.
		assertNull(ParamMatcher.parseParamMatcher("[{k:\"id\",o:\"=\"}]"));
		assertNull(ParamMatcher.parseParamMatcherBase64("@@"));
	}
}
