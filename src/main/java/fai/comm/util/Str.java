/*
 * Static string helpers for truncating, formatting, trimming, case and word splitting, literal
 * replacing, cleaning file names, detecting GBK bytes and validating several formats. The format
 * checks use precompiled regex patterns with whole-string matches(). isGBK first checks GBK byte
 * pairs and then rejects input that also decodes as strict UTF-8.
 */
package fai.comm.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

// 字符串工具
public class Str
{
	private static final String CUT_TAIL = "...";
	private static final char FILE_CHAR_REPLACEMENT = '_';

	// 字段名：字母、数字、下划线
	private static final Pattern s_wordPattern = Pattern.compile("[A-Za-z0-9_]+");
	// 账号：字母、数字、下划线、中划线，字母或数字开头
	private static final Pattern s_acctPattern = Pattern.compile("[A-Za-z0-9][-A-Za-z0-9_]*");
	// 邮箱，规则同 Misc.getHideStr
	private static final Pattern s_emailPattern = Pattern.compile("\\w[-\\w.+]*@([A-Za-z0-9][-A-Za-z0-9]+\\.)+[A-Za-z]{2,14}");
	/**
	 * Each label needs at least two chars, so "ab.com" matches but "a.com" does not; the email
	 * pattern has the same rule.
	 */
	private static final Pattern s_emailDomainPattern = Pattern.compile("([A-Za-z0-9][-A-Za-z0-9]+\\.)+[A-Za-z]{2,14}");
	// 手机号：旧号段 13x、14x、15x、17x、18x
	private static final Pattern s_mobilePattern = Pattern.compile("1[34578][0-9]{9}");
	// 手机号：新号段 13x ~ 19x
	private static final Pattern s_mobileNewPattern = Pattern.compile("1[3-9][0-9]{9}");

	//防止外部类实例化
	private Str()
	{
		throw new AssertionError();
	}

	public static boolean isEmpty(String str)
	{
		return str == null || str.isEmpty();
	}

	/**截断字符串（一般用于日志），超过 len 时保留前 len 个字符并加上 "..."*/
	public static String cut(String str, int len)
	{
		return cut(str, len, CUT_TAIL);
	}

	/**截断字符串，超过 len 时保留前 len 个字符并加上 tail*/
	public static String cut(String str, int len, String tail)
	{
		if (str == null) {
			return null;
		}
		// A negative len acts as 0, so any non-empty str is reduced to just tail.
		if (len < 0) {
			len = 0;
		}
		if (str.length() <= len) {
			return str;
		}
		// 不拆开代理对
		if (len > 0 && Character.isHighSurrogate(str.charAt(len - 1))) {
			--len;
		}
		if (tail == null) {
			tail = "";
		}
		return str.substring(0, len) + tail;
	}

	/**同 String.format；没有参数时原样返回 fmt（fmt 中可能带有 %）*/
	public static String format(String fmt, Object... args)
	{
		// With no args, a message such as "100%" is returned as is instead of being passed to
		// String.format.
		if (fmt == null || args == null || args.length == 0) {
			return fmt;
		}
		return String.format(fmt, args);
	}

	/**是否全部为 0-9 的数字（空串不算）*/
	public static boolean isNum(String str)
	{
		if (str == null || str.isEmpty()) {
			return false;
		}
		for (int i = 0; i < str.length(); ++i) {
			char c = str.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/**去掉尾部的空白字符*/
	public static String trimTail(String str)
	{
		if (str == null) {
			return null;
		}
		int end = str.length();
		// Any char up to ' ', control chars included, counts as blank; Unicode spaces above ' ',
		// such as the ideographic space, are kept.
		while (end > 0 && str.charAt(end - 1) <= ' ') {
			--end;
		}
		return str.substring(0, end);
	}

	/**首字母小写*/
	public static String lowerFirst(String str)
	{
		if (str == null || str.isEmpty()) {
			return str;
		}
		char first = str.charAt(0);
		char lower = Character.toLowerCase(first);
		if (first == lower) {
			return str;
		}
		return lower + str.substring(1);
	}

	/**首字母大写*/
	public static String toUpperCaseFirstOne(String str)
	{
		if (str == null || str.isEmpty()) {
			return str;
		}
		char first = str.charAt(0);
		char upper = Character.toUpperCase(first);
		if (first == upper) {
			return str;
		}
		return upper + str.substring(1);
	}

	/**按空白字符分割单词，不含空串，不返回 null*/
	public static String[] splitWord(String str)
	{
		if (str == null) {
			return new String[0];
		}
		List<String> wordList = new ArrayList<String>();
		int len = str.length();
		// wordBeg is -1 between words; runs of whitespace collapse, so "  a  b " gives ["a", "b"].
		int wordBeg = -1;
		for (int i = 0; i < len; ++i) {
			if (Character.isWhitespace(str.charAt(i))) {
				if (wordBeg != -1) {
					wordList.add(str.substring(wordBeg, i));
					wordBeg = -1;
				}
			} else if (wordBeg == -1) {
				wordBeg = i;
			}
		}
		if (wordBeg != -1) {
			wordList.add(str.substring(wordBeg));
		}
		return wordList.toArray(new String[wordList.size()]);
	}

	/**按字面替换全部 from 为 to（非正则）*/
	public static String replace(String str, String from, String to)
	{
		// An empty from returns str unchanged, because String.replace with "" would insert to
		// between every char.
		if (str == null || from == null || from.isEmpty()) {
			return str;
		}
		if (to == null) {
			to = "";
		}
		return str.replace(from, to);
	}

	/**把文件名中的非法字符（见 FileEx.isNameValid）替换为 '_'，null 返回 ""*/
	public static String replaceFileInvalidChar(String fileName)
	{
		if (fileName == null) {
			return "";
		}
		int len = fileName.length();
		StringBuilder buf = new StringBuilder(len);
		boolean allDot = true;
		for (int i = 0; i < len; ++i) {
			char c = fileName.charAt(i);
			if (c == '/' || c == '\\' || c == '?' || c == '|' || c == 0x0 || c == '<' || c == '>'
					|| c == ':' || c == '*' || c == '"') {
				c = FILE_CHAR_REPLACEMENT;
			}
			// allDot is tested after replacement, so "..?" becomes ".._" and is not all dots,
			// while ".." becomes "__".
			if (c != '.') {
				allDot = false;
			}
			buf.append(c);
		}
		// 全是 '.' 的文件名也不合法
		if (len > 0 && allDot) {
			for (int i = 0; i < len; ++i) {
				buf.setCharAt(i, FILE_CHAR_REPLACEMENT);
			}
		}
		return buf.toString();
	}

	/**是否 GBK 编码的文本：纯 ASCII 或合法 UTF-8 都返回 false*/
	public static boolean isGBK(byte[] bytes)
	{
		if (bytes == null || bytes.length == 0) {
			return false;
		}
		boolean hasDoubleByte = false;
		for (int i = 0; i < bytes.length; ++i) {
			int b = bytes[i] & 0xff;
			if (b < 0x80) {
				continue;
			}
			// 首字节 0x81-0xfe，尾字节 0x40-0x7e、0x80-0xfe
			if (b < 0x81 || b > 0xfe || i + 1 >= bytes.length) {
				return false;
			}
			// ++i consumes the trail byte so the loop moves on to the next character.
			int b2 = bytes[++i] & 0xff;
			if (b2 < 0x40 || b2 == 0x7f || b2 > 0xfe) {
				return false;
			}
			hasDoubleByte = true;
		}
		if (!hasDoubleByte) {
			return false;
		}
		// Bytes that fit both encodings count as UTF-8: C3 A9 passes the GBK byte check but
		// decodes as UTF-8 é, so the result is false.
		return !isUtf8(bytes);
	}

	private static boolean isUtf8(byte[] bytes)
	{
		try {
			// REPORT makes malformed input throw instead of being replaced, which makes this a
			// strict validity test.
			StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(bytes));
			return true;
		} catch (CharacterCodingException exp) {
			return false;
		}
	}

	/**是否合法的字段名：字母、数字、下划线*/
	public static boolean isWord(String word)
	{
		// The + in the pattern means an empty string is not a word.
		return word != null && s_wordPattern.matcher(word).matches();
	}

	/**是否合法的账号：字母、数字、下划线、中划线，字母或数字开头*/
	public static boolean isAcct(String acct)
	{
		return acct != null && s_acctPattern.matcher(acct).matches();
	}

	public static boolean isEmail(String email)
	{
		return email != null && s_emailPattern.matcher(email).matches();
	}

	/**是否合法的邮箱域名（@ 之后的部分）*/
	public static boolean isEmailDomain(String emailDomain)
	{
		return emailDomain != null && s_emailDomainPattern.matcher(emailDomain).matches();
	}

	/**是否手机号（旧号段）*/
	public static boolean isMobile(String mobile)
	{
		// Eleven digits starting with 1; a number beginning 16 or 19 fails here but passes
		// isMobileNew.
		return mobile != null && s_mobilePattern.matcher(mobile).matches();
	}

	/**是否手机号（新号段，13x ~ 19x）*/
	public static boolean isMobileNew(String mobile)
	{
		return mobile != null && s_mobileNewPattern.matcher(mobile).matches();
	}
}
