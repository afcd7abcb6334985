package fai.comm.util;

import java.security.MessageDigest;

// md5 摘要
public class MD5Util
{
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
			if (Str.isEmpty(charset)) {
				bytes = origin.getBytes();
			} else {
				bytes = origin.getBytes(charset);
			}
			return Converter.bytes2hex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (Exception exp) {
			return null;
		}
	}
}
