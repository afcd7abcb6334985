/*
 * Converts strings to numbers with a fallback default, Date to Calendar, Calendar to Timestamp,
 * and Calendar to yyyy-MM-dd HH:mm:ss text. Null input gives the default, null or "" instead of an
 * exception.
 */
package fai.comm.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// 字符串、时间的类型转换
public class Parser
{
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	//防止外部类实例化
	private Parser()
	{
		throw new AssertionError();
	}

	/**解析整数，前后空白忽略，解析失败返回 def*/
	public static int parseInt(String str, int def)
	{
		if (str == null) {
			return def;
		}
		try {
			// Only NumberFormatException is caught. trim removes surrounding spaces, so " 42 "
			// gives 42 and "4.2" gives def.
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException exp) {
			return def;
		}
	}

	/**解析浮点数，前后空白忽略，解析失败返回 def*/
	public static double parseDouble(String str, double def)
	{
		if (str == null) {
			return def;
		}
		try {
			return Double.parseDouble(str.trim());
		} catch (NumberFormatException exp) {
			return def;
		}
	}

	/**解析浮点数，前后空白忽略，解析失败返回 def*/
	public static float parseFloat(String str, float def)
	{
		if (str == null) {
			return def;
		}
		try {
			return Float.parseFloat(str.trim());
		} catch (NumberFormatException exp) {
			return def;
		}
	}

	/**Date（含 java.sql.Date、Timestamp）转 Calendar，null 返回 null*/
	public static Calendar parseCalendar(Date date)
	{
		if (date == null) {
			return null;
		}
		// The calendar starts with the default time zone and locale; only the instant comes from
		// date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**Calendar 转 Timestamp，null 返回 null*/
	public static Timestamp parseTimestamp(Calendar calendar)
	{
		if (calendar == null) {
			return null;
		}
		return new Timestamp(calendar.getTimeInMillis());
	}

	/**Calendar 转 "yyyy-MM-dd HH:mm:ss"，null 返回 ""*/
	public static String parseString(Calendar calendar)
	{
		if (calendar == null) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT);
		// Uses the calendar's own time zone, so the text shows its local fields rather than those
		// of the JVM's default zone.
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}
}
