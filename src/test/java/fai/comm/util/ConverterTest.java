/*
 * Checks Converter's hex and binary text of bytes, its plain decimal text of doubles, and its
 * removal of characters outside the basic plane.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConverterTest
{
	@Test
	public void hexBinDoubleAndUtf8mb()
	{
		byte[] bytes = {0x0f, (byte) 0xab, 0};
		assertEquals("0fab00", Converter.bytes2hex(bytes));
		assertArrayEquals(bytes, Converter.hex2bytes("0fAB00"));
		// An odd count of hex digits cannot make whole bytes, so null is expected.
		assertNull(Converter.hex2bytes("abc"));
		assertEquals("00000101 10000000", Converter.bytes2bin(new byte[] {5, (byte) 0x80}));

		assertEquals("98375600", Converter.double2string(98375600.0));
		assertEquals("1.05", Converter.double2string(1.05));
		assertEquals("", Converter.double2string(null));
		assertEquals("0.3333333333333333", Converter.double2string(1.0 / 3));

		// The surrogate pair of the four-byte UTF-8 character is dropped while 中 stays.
		assertEquals("a中b", Converter.utf8mbString("a\uD83D\uDE00中b"));
	}
}
