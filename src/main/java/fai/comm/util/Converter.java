package fai.comm.util;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

public class Converter
{
	// 私有化, 禁止实例创建
	private Converter() {
		throw new AssertionError();
	}

	/**
	 * 将ByteBuffer数据(从position到limit)转化成16进制形式字符串
	 * @param buf
	 * @return
	 */
	public static String buffer2hex(ByteBuffer buf) {
		int pos = buf.position();
		int len = buf.limit();
		byte[] array = FaiBuffer.getBufferArray(buf);
		return bytes2hex(array, pos, len);
	}

	/**
	 * 将ByteBuffer数据(从0到limit)转化成16进制形式字符串
	 * @param buf
	 * @return
	 */
	public static String bytes2hex(ByteBuffer buf) {
		int len = buf.limit();
		byte[] array = FaiBuffer.getBufferArray(buf);
		return bytes2hex(array, 0, len);
	}

	/**
	 * 将byte[]转化成16进制形式字符串
	 * @param bytes
	 * @return
	 */
	public static String bytes2hex(byte[] bytes) {
		return bytes2hex(bytes, 0, bytes.length);
	}

	/**
	 * 将byte[]转化成16进制形式字符串
	 * @param bytes
	 * @param start 包含
	 * @param end 不包含
	 * @return
	 */
	public static String bytes2hex(byte[] bytes, int start, int end) {
		StringBuilder sb = new StringBuilder(end * 2);

		for (int i = start; i < end; i++)
			byte2hex(bytes[i], sb);

		return sb.toString();
	}

	/**
	 * 将byte数据转化成16进制形式字符串
	 * @param b
	 * @return 
	 */
	public static String byte2hex(byte b) {
		StringBuilder sb = new StringBuilder(8);
		byte2hex(b, sb);
		return sb.toString();
	}

	/**
	 * 将byte数据转化成16进制形式字符串
	 * @param b
	 * @param sb
	 */
	public static void byte2hex(byte b, StringBuilder sb) {
		String tmp = Integer.toHexString(b & 0XFF);

		if (tmp.length() < 2)
			tmp = "0" + tmp;
		else
			// 只保留最后两位
			tmp = tmp.substring(tmp.length() - 2);
		sb.append(tmp);
	}
	
	public static byte[] hex2bytes(String hex) {
		int len = hex.length();
		
		if (len <= 0 || len % 2 != 0) 
			return null;
		
		byte[] bytes = new byte[len / 2];
		
		String tmp = null;
		
		for (int i = 0; i < len; i+= 2) {
			tmp = hex.substring(i, i + 2);
			bytes[i / 2] = (byte)Integer.parseInt(tmp, 16);
		}
		
		return bytes;
	}
	
	/**
	 * 将ByteBuffer数据转化成2进制形式字符串(以空格分隔)
	 * @param buf
	 * @return 
	 */
	public static String buffer2bin(ByteBuffer buf) {
		int pos = buf.position();
		int len = buf.limit();
		byte[] array = FaiBuffer.getBufferArray(buf);
		return bytes2bin(array, pos, len);
	}

	/**
	 * 将byte[]转化成2进制形式字符串(以空格分隔)
	 * @param bytes 
	 * @return 
	 */
	public static String bytes2bin(byte[] bytes) {
		return bytes2bin(bytes, 0, bytes.length);
	}

	/**
	 * 将byte[]转化成2进制形式字符串(以空格分隔)
	 * @param bytes 
	 * @param start 包含
	 * @param end 不包含
	 * @return 
	 */
	public static String bytes2bin(byte[] bytes, int start, int end) {
		StringBuilder sb = new StringBuilder(end * 10);

		for (int i = start; i < end; i++) {
			byte2bin(bytes[i], sb);

			if (i != end - 1) {
				sb.append(' ');
			}
		}

		return sb.toString();
	}

	/**
	 * 将byte数据转化成2进制形式字符串
	 * @param b
	 * @return 
	 */
	public static String byte2bin(byte b) {
		StringBuilder sb = new StringBuilder(8);
		byte2bin(b, sb);
		return sb.toString();
	}

	/**
	 * 将byte数据转化成2进制形式字符串
	 * @param b
	 * @param sb
	 */
	public static void byte2bin(byte b, StringBuilder sb) {
		byte tmp = b;

		for (int k = 0; k < 8; k++) {
			if (tmp >>> 7 == 0) // 无符号右移, 前填为0
			{
				sb.append("0");
			} else {
				sb.append("1");
			}

			tmp <<= 1;
		}
	}

	/**
	 * Returns 处理Double剩下的小数点
	 * @param d
	 * @return 
	 */
	public static String double2string(Double d) {
		if (d == null) {
			return "";
		}

		BigDecimal bg = new BigDecimal(Double.toString(d));

		// Plain表示这个字符串不标准化, 直接显示最真实的数据出来, 不存在科学计算方式
		// 比如98375600如果用toString() 则出来的结果是9.83756E7
		String s = bg.toPlainString();

		int pos = s.indexOf(".");

		if (pos > 0) {
			if (Parser.parseDouble(s.substring(pos + 1), 0) > 0) {
				return s;
			}

			return s.substring(0, pos);
		}

		return s;
	}
	
    //移除4字节的UTF-8字符
	public static final String utf8mbString(String sourceText){
		return sourceText.replaceAll("[^\\u0000-\\uFFFF]", "");

	}

}
