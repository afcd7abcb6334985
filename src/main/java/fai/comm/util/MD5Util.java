package fai.comm.util;

import java.security.MessageDigest;

// md5 摘要
public class MD5Util
{
	private static final char[] s_hex = "0123456789abcdef".toCharArray();

	//防止外部类实例化
	private MD5Util()
	{
		throw new AssertionError();
	}

	/**
	 * 字符串的 md5（32 位小写十六进制）
	 * @param charset 字符集，null 或 "" 时用默认字符集
	 * @return null:error（如字符集不支持）
	 */
	public static String MD5Encode(String origin, String charset)
	{
		if (origin == null) {
			return null;
		}
		try {
			byte[] bytes;
			if (charset == null || charset.isEmpty()) {
				bytes = origin.getBytes();
			} else {
				bytes = origin.getBytes(charset);
			}
			byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
			StringBuilder buf = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				buf.append(s_hex[(b >> 4) & 0xf]);
				buf.append(s_hex[b & 0xf]);
			}
			return buf.toString();
		} catch (Exception exp) {
			return null;
		}
	}
}
