package fai.comm.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

// 字符串编码：json、html、url、base64
// 输入为 null 时 encodeXxx 返回 ""（StringBuilder 版本不追加）
public class Encoder
{
	/**
	 * Uppercase hex digits indexed by a nibble value 0-15, shared by encodeUrl and appendUnicode.
	 */
	private static final char[] s_hex = "0123456789ABCDEF".toCharArray();

	//防止外部类实例化
	private Encoder()
	{
		throw new AssertionError();
	}

	/**编码为 json 字符串的内容（不含两边的引号）*/
	public static String encodeJson(String str)
	{
		if (str == null) {
			return "";
		}
		// The 16 extra chars are only a capacity hint; longer escaped output just grows the
		// builder.
		StringBuilder buf = new StringBuilder(str.length() + 16);
		encodeJson(str, buf);
		return buf.toString();
	}

	public static void encodeJson(String str, StringBuilder buf)
	{
		if (str == null) {
			return;
		}
		int len = str.length();
		for (int i = 0; i < len; ++i) {
			char c = str.charAt(i);
			switch (c) {
			case '\\':
				buf.append("\\\\");
				break;
			case '"':
				buf.append("\\\"");
				break;
			case '\n':
				buf.append("\\n");
				break;
			case '\r':
				buf.append("\\r");
				break;
			case '\t':
				buf.append("\\t");
				break;
			case '\b':
				buf.append("\\b");
				break;
			case '\f':
				buf.append("\\f");
				break;
			default:
				if (c < 0x20) {
					appendUnicode(c, buf);
				} else {
					buf.append(c);
				}
				break;
			}
		}
	}

	/**解码 json 字符串的内容（不含两边的引号），支持 \\uXXXX；转义错误时返回 null*/
	public static String decodeJson(String str)
	{
		if (str == null) {
			return null;
		}
		// With no backslash there is nothing to unescape, so the same string object is returned.
		if (str.indexOf('\\') < 0) {
			return str;
		}
		int len = str.length();
		StringBuilder buf = new StringBuilder(len);
		for (int i = 0; i < len; ++i) {
			char c = str.charAt(i);
			if (c != '\\') {
				buf.append(c);
				continue;
			}
			// i now points at the escape letter. A trailing lone backslash has no letter after it
			// and fails.
			if (++i >= len) {
				return null;	// 末尾单独的 '\'
			}
			c = str.charAt(i);
			switch (c) {
			case 'n':
				buf.append('\n');
				break;
			case 'r':
				buf.append('\r');
				break;
			case 't':
				buf.append('\t');
				break;
			case 'b':
				buf.append('\b');
				break;
			case 'f':
				buf.append('\f');
				break;
			case 'u':
				if (i + 4 >= len) {
					return null;
				}
				int code = 0;
				for (int j = 1; j <= 4; ++j) {
					int digit = Character.digit(str.charAt(i + j), 16);
					if (digit < 0) {
						return null;
					}
					// Each hex digit shifts in four bits, so 0, 0, e, 9 gives 0x00E9.
					code = (code << 4) | digit;
				}
				buf.append((char) code);
				// Skips the four digits; the loop's ++i then moves past the last one.
				i += 4;
				break;
			default:
				// \" \\ \/ \' 及其它：取字符本身
				buf.append(c);
				break;
			}
		}
		return buf.toString();
	}

	/**html 文本编码：& < > " '*/
	public static String encodeHtml(String str)
	{
		if (str == null) {
			return "";
		}
		StringBuilder buf = new StringBuilder(str.length() + 16);
		encodeHtml(str, buf);
		return buf.toString();
	}

	public static void encodeHtml(String str, StringBuilder buf)
	{
		if (str == null) {
			return;
		}
		int len = str.length();
		for (int i = 0; i < len; ++i) {
			appendHtml(str.charAt(i), buf);
		}
	}

	// html 文本编码一个字符：& < > " '
	private static void appendHtml(char c, StringBuilder buf)
	{
		switch (c) {
		case '&':
			buf.append("&amp;");
			break;
		case '<':
			buf.append("&lt;");
			break;
		case '>':
			buf.append("&gt;");
			break;
		case '"':
			buf.append("&quot;");
			break;
		case '\'':
			buf.append("&#39;");
			break;
		default:
			buf.append(c);
			break;
		}
	}

	/**html 中 js 字符串的编码（'...' 或 "..." 内，可用于 <script> 和事件属性）*/
	public static String encodeHtmlJs(String str)
	{
		if (str == null) {
			return "";
		}
		int len = str.length();
		StringBuilder buf = new StringBuilder(len + 16);
		for (int i = 0; i < len; ++i) {
			char c = str.charAt(i);
			switch (c) {
			case '\\':
				buf.append("\\\\");
				break;
			case '\'':
				// Quotes, <, > and & are written as \xNN hex escapes, so none of them appears
				// literally in the output.
				buf.append("\\x27");
				break;
			case '"':
				buf.append("\\x22");
				break;
			case '<':
				buf.append("\\x3c");
				break;
			case '>':
				buf.append("\\x3e");
				break;
			case '&':
				buf.append("\\x26");
				break;
			case '\n':
				buf.append("\\n");
				break;
			case '\r':
				buf.append("\\r");
				break;
			case '\t':
				buf.append("\\t");
				break;
			case '\u2028':
			case '\u2029':
				appendUnicode(c, buf);
				break;
			default:
				if (c < 0x20) {
					appendUnicode(c, buf);
				} else {
					buf.append(c);
				}
				break;
			}
		}
		return buf.toString();
	}

	/**html 属性值编码：& < > " ' ` 以及换行、tab*/
	public static String encodeHtmlAttr(String str)
	{
		if (str == null) {
			return "";
		}
		int len = str.length();
		StringBuilder buf = new StringBuilder(len + 16);
		for (int i = 0; i < len; ++i) {
			char c = str.charAt(i);
			switch (c) {
			case '`':
				buf.append("&#96;");
				break;
			case '\n':
				buf.append("&#10;");
				break;
			case '\r':
				buf.append("&#13;");
				break;
			case '\t':
				buf.append("&#9;");
				break;
			default:
				// All other chars, including & < > " and ', go through the same entity mapping as
				// encodeHtml.
				appendHtml(c, buf);
				break;
			}
		}
		return buf.toString();
	}

	/**编码为单行：换行（\r\n、\r、\n）替换为一个空格*/
	public static String encodeLine(String str)
	{
		if (str == null) {
			return "";
		}
		int len = str.length();
		StringBuilder buf = new StringBuilder(len);
		for (int i = 0; i < len; ++i) {
			char c = str.charAt(i);
			if (c == '\r') {
				// A \r\n pair is consumed as one break, so "a\r\nb" gives "a b" with a single
				// space.
				if (i + 1 < len && str.charAt(i + 1) == '\n') {
					++i;
				}
				buf.append(' ');
			} else if (c == '\n') {
				buf.append(' ');
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**url 编码（utf-8），除 A-Z a-z 0-9 - _ . ~ 外都编码为 %XX，空格为 %20*/
	public static String encodeUrl(String str)
	{
		if (str == null) {
			return "";
		}
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		StringBuilder buf = new StringBuilder(bytes.length * 3);
		for (byte b : bytes) {
			// The byte is masked to 0..255 because Java bytes are signed and non-ASCII UTF-8 bytes
			// are negative.
			int c = b & 0xff;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '~') {
				buf.append((char) c);
			} else {
				buf.append('%');
				// The high nibble is written first, then the low one. E.g. a space (0x20) gives
				// %20, and é (C3 A9 in UTF-8) gives %C3%A9.
				buf.append(s_hex[c >> 4]);
				buf.append(s_hex[c & 0xf]);
			}
		}
		return buf.toString();
	}

	/**base64 编码 buf 中 position 到 limit 的数据（不改变 position），null:error*/
	public static String encodeBase64(ByteBuffer buf)
	{
		byte[] bytes = getBytes(buf);
		if (bytes == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**base64url 编码（不带 '=' 补位），null:error*/
	public static String encodeBase64Url(ByteBuffer buf)
	{
		byte[] bytes = getBytes(buf);
		if (bytes == null) {
			return null;
		}
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/**base64 解码，null:error*/
	public static byte[] decodeBase64(String str)
	{
		if (str == null) {
			return null;
		}
		try {
			// The basic decoder rejects characters outside the standard alphabet, including line
			// breaks, by throwing IllegalArgumentException.
			return Base64.getDecoder().decode(str);
		} catch (IllegalArgumentException exp) {
			return null;
		}
	}

	/**base64url 解码（'=' 补位可有可无），null:error*/
	public static byte[] decodeBase64Url(String str)
	{
		if (str == null) {
			return null;
		}
		try {
			return Base64.getUrlDecoder().decode(str);
		} catch (IllegalArgumentException exp) {
			return null;
		}
	}

	private static byte[] getBytes(ByteBuffer buf)
	{
		if (buf == null) {
			return null;
		}
		// The duplicate shares content but has its own position, so the get below does not move
		// the caller's buffer.
		ByteBuffer dup = buf.duplicate();
		byte[] bytes = new byte[dup.remaining()];
		dup.get(bytes);
		return bytes;
	}

	private static void appendUnicode(char c, StringBuilder buf)
	{
		buf.append("\\u");
		buf.append(s_hex[(c >> 12) & 0xf]);
		buf.append(s_hex[(c >> 8) & 0xf]);
		buf.append(s_hex[(c >> 4) & 0xf]);
		buf.append(s_hex[c & 0xf]);
	}
}
