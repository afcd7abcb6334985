/*
 * Round-trips every value type through FaiBuffer, each written under its own numeric key and read
 * back in the same order, on heap and direct buffers that start at 8 bytes and have to grow. The
 * getters report the key they read through a Ref and return 0 on success, or -1 when the next
 * value is of another type or its declared length runs past the data. Fixed hex strings pin the
 * exact encoding, and the last test also covers Pair's buffer and JSON forms, Ref's escaping, Rect
 * equality and ByteBufferOutputStream growth.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import org.junit.Test;

public class FaiBufferTest
{
	/**
	 * Writes keys 1 to 10, one per type; getAll relies on this order because reads take values in
	 * sequence.
	 */
	private static void putAll(FaiBuffer buf, Calendar cal)
	{
		assertEquals(0, buf.putInt(1, -7));
		assertEquals(0, buf.putLong(2, 5000000000L));
		assertEquals(0, buf.putString(3, "中文s"));
		assertEquals(0, buf.putCalendar(4, cal));
		assertEquals(0, buf.putBoolean(5, true));
		assertEquals(0, buf.putDouble(6, -1.25));
		assertEquals(0, buf.putFloat(7, 0.5f));
		assertEquals(0, buf.putByte(8, (byte) -2));
		assertEquals(0, buf.putShort(9, (short) 300));
		assertEquals(0, buf.putBuffer(10, ByteBuffer.wrap(new byte[] {9, 8})));
	}

	private static void getAll(FaiBuffer buf, Calendar cal)
	{
		// One key Ref is reused; each getter overwrites it with the key it just read, and only the
		// first and last keys are checked.
		Ref<Integer> key = new Ref<Integer>();
		Ref<Integer> i = new Ref<Integer>();
		assertEquals(0, buf.getInt(key, i));
		assertEquals(1, (int) key.value);
		assertEquals(-7, (int) i.value);
		Ref<Long> l = new Ref<Long>();
		assertEquals(0, buf.getLong(key, l));
		assertEquals(5000000000L, (long) l.value);
		Ref<String> s = new Ref<String>();
		assertEquals(0, buf.getString(key, s));
		assertEquals("中文s", s.value);
		Calendar c = Calendar.getInstance();
		assertEquals(0, buf.getCalendar(key, c));
		assertEquals(cal.getTimeInMillis(), c.getTimeInMillis());
		Ref<Boolean> b = new Ref<Boolean>();
		assertEquals(0, buf.getBoolean(key, b));
		assertTrue(b.value);
		Ref<Double> d = new Ref<Double>();
		assertEquals(0, buf.getDouble(key, d));
		assertEquals(-1.25, d.value, 0);
		Ref<Float> f = new Ref<Float>();
		assertEquals(0, buf.getFloat(key, f));
		assertEquals(0.5f, f.value, 0);
		Ref<Byte> by = new Ref<Byte>();
		assertEquals(0, buf.getByte(key, by));
		assertEquals(-2, (byte) by.value);
		Ref<Short> sh = new Ref<Short>();
		assertEquals(0, buf.getShort(key, sh));
		assertEquals(300, (short) sh.value);
		Ref<ByteBuffer> bb = new Ref<ByteBuffer>();
		assertEquals(0, buf.getBuffer(key, bb));
		assertEquals(10, (int) key.value);
		assertEquals(ByteBuffer.wrap(new byte[] {9, 8}), bb.value);
		assertEquals(-5, buf.getInt(key, i));	// 读完了
	}

	@Test
	public void wireFormat()
	{
		Calendar cal = Calendar.getInstance();
		FaiBuffer buf = new FaiBuffer(8);	// 写的过程中扩容
		putAll(buf, cal);
		getAll(new FaiBuffer(buf.buffer()), cal);

		FaiBuffer small = new FaiBuffer();
		small.putInt(1, 300);
		small.putString(2, "a");
		// The expected hex fixes the bytes of an int under key 1 and a one-character string under
		// key 2, so any change to the encoding shows here.
		assertEquals("08ac02120161", small.toHexString());
	}

	@Test
	public void directBufferGrowsAndReadsBack()
	{
		Calendar cal = Calendar.getInstance();
		FaiBuffer buf = new FaiBuffer(true, 8);
		putAll(buf, cal);
		getAll(new FaiBuffer(buf.buffer()), cal);
		// The first bytes must be the int -7 under key 1.
		assertTrue(new FaiBuffer(buf.buffer()).toHexString().startsWith("08f9ffffff0f"));
	}

	@Test
	public void getterOfOtherTypeFails()
	{
		FaiBuffer buf = new FaiBuffer();
		buf.putString(1, "x");
		buf.putInt(2, 1);
		// flip makes the written bytes readable, since the reads go through this same FaiBuffer.
		buf.buffer().flip();
		Ref<Integer> key = new Ref<Integer>();
		// Key 1 holds a string, so getInt gives -1, and the getString that follows is expected to
		// give -1 as well.
		assertEquals(-1, buf.getInt(key, new Ref<Integer>()));
		assertEquals(-1, buf.getString(key, new Ref<String>()));
		// 声明的长度超出数据
		assertEquals(-1, new FaiBuffer(new byte[] {0x12, 5, 'a'}).getString(key, new Ref<String>()));
	}

	@Test
	public void pairRefRectAndOutputStream() throws IOException
	{
		Pair<String, Integer> pair = new Pair<String, Integer>("k", 5);
		FaiBuffer buf = new FaiBuffer();
		assertEquals(0, pair.toBuffer(buf, 3));
		Ref<Integer> keyRef = new Ref<Integer>();
		// parsePair gives back a Pair equal to the one written and reports key 3 through keyRef.
		assertEquals(pair, Pair.parsePair(buf.buffer(), keyRef));
		assertFalse(pair.equals("k"));
		assertEquals(Integer.valueOf(3), keyRef.value);
		assertEquals("{\"first\":\"k\",\"second\":5}", pair.toJson());
		// toHtmlJson escapes < as an HTML entity inside the JSON string.
		assertEquals("{\"first\":\"&lt;\",\"second\":5}", new Pair<String, Integer>("<", 5).toHtmlJson());
		Param p = new Param().setObject("pp", pair);
		// A Pair stored in a Param turns into a JSON object with first and second, so parsing
		// gives a nested Param rather than a Pair.
		assertEquals(new Param().setParam("pp", new Param().setString("first", "k").setInt("second", 5)),
			Param.parseParam(p.toJson()));
		assertNotNull(Param.parseParam(p.toHtmlJson()));

		Ref<String> ref = new Ref<String>("a<b\"c d");
		// The same text gets HTML entities for < and the quote, a backslash before the quote in
		// JSON, and percent codes, including one for the space, in a URL.
		assertEquals("a&lt;b&quot;c d", ref.toHtmlString());
		assertEquals("a<b\\\"c d", ref.toJsonString());
		assertEquals("a%3Cb%22c%20d", ref.toUrlString());

		assertEquals(new Rect(3, 4), new Rect(3, 4));
		assertNotEquals(new Rect(3, 4), new Rect(4, 3));
		// Equal Rects also hash alike, so the set keeps one.
		assertEquals(1, new HashSet<Rect>(Arrays.asList(new Rect(3, 4), new Rect(3, 4))).size());

		// The stream starts with room for 2 bytes and must grow to take 5; the buffer it gives is
		// still in write mode, so it is flipped before the comparison.
		ByteBufferOutputStream out = new ByteBufferOutputStream(2);
		out.write(new byte[] {1, 2, 3, 4, 5});
		ByteBuffer written = out.getBuffer();
		written.flip();
		assertEquals(ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5}), written);
	}
}
