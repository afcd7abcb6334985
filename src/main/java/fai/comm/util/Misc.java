/*
 * Static helpers shared across the package, in a class that holds no state and cannot be
 * instantiated. They cover lookups and filters over FaiList<Param> records by field value or by
 * ParamMatcher, and bit tests and setters on int, long and ByteBuffer flags. They also cover
 * Calendar arithmetic and whole-unit differences, a stream reader that grows its buffer, and thin
 * wrappers over the Str validators. Last, they mask email addresses and phone numbers for display.
 */
package fai.comm.util;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class Misc 
{
	//防止外部类实例化
	private Misc()
	{
		throw new AssertionError(); //防止通过反射调用该类的构造方法
	}

	public static boolean checkBit(int flag, int bit) {
		// True only when every bit of the mask is set in flag, e.g. flag 6 with bit 4 is true but
		// with bit 5 is false; a zero mask always gives true.
		return (flag & bit) == bit;
	}
	
	public static boolean checkBit(long flag, long bit) {
		return (flag & bit) == bit;
	}
	
	/**检测字符串是否在数组中存在*/
	public static boolean contains(String[] list, String str)
	{
		if (list == null) {
			return false;
		}
		for (String tmp : list) {
			// A null list gives false; each element is compared with str through Var.equals, and
			// the first hit ends the scan.
			if (Var.equals(tmp, str)) {
				return true;
			}
		}
		return false;
	}
	/**判断字段为指定值的记录是否存在
     * <br>Misc.contains(list, "age", 20) 表示判断列表中是否有age==20的记录
     */
    public static boolean contains(FaiList<Param> list, String key, Object value)
    {
    	if (list == null) {
			return false;
		}
        for(Param param : list) {
        	Object valueTmp = param.getObject(key);
        	// A record lacking the key, or holding null under it, never matches, so a null value
        	// always gives false; values compare with equals, so an Integer 20 does not match a
        	// Long 20.
        	if (valueTmp != null && valueTmp.equals(value)) {
        		return true;
        	}
        }
        return false;
    }
    
    /**匹配列表中有无符合条件的数据*/
	public static boolean contains(FaiList<Param> list, ParamMatcher matcher) 
	{
		// Unlike getList, a null matcher here means nothing matches, so the result is false.
		if (list == null || matcher == null) {
			return false;
		}
		for (Param param : list) {
			if (matcher != null && !matcher.match(param)) {
				continue;
			}
			return true;
		}
		return false;
	}
	
	/**获取第一个字段等于指定值的记录
    * <br>Misc.getFirst(list, "age", 20) 表示返回列表中第一个age==20的记录
    */
	public static Param getFirst(FaiList<Param> list, String key, Object value)
	{
		// Returns the record object held by the list, not a copy; the same null-value rule as
		// contains applies.
		if (list == null) {
			return null;
		}
		for(Param param : list) {
			Object valueTmp = param.getObject(key);
			if (valueTmp != null && valueTmp.equals(value)) {
				return param;
			}
		}
		return null;
	}
	
	/**
	 * Never returns null: when there is no match, or the list is null, a fresh empty Param is
	 * returned.
	 */
	public static Param getFirstNullIsEmpty(FaiList<Param> list, String key, Object value)
	{
		Param param = getFirst(list, key, value);
		if (param != null) {
			return param;
		}
		return new Param();
	}
	
	public static Param getFirst(FaiList<Param> list, String key, Object value, Param defaultParam)
	{
		Param param = getFirst(list, key, value);
		if (param != null) {
			return param;
		}
		return defaultParam;
	}
	
	/**
	 * 匹配第一条符合matcher条件的记录
	 */
    public static Param getFirst(FaiList<Param> list, ParamMatcher matcher) 
	{
		if (list == null || matcher == null) {
			return null;
		}
		for (Param param : list) {
			if (matcher != null && !matcher.match(param)) {
				continue;
			}
			// The first record the matcher accepts, in list order; null when none match or when
			// the list or matcher is null.
			return param;
		}
		return null;
	}
    
	/**获取全部字段等于指定值的记录 
     * <br>Misc.getList(list, "age", 20) 表示返回列表中所有age==20的记录
     */
	public static FaiList<Param> getList(FaiList<Param> list, String key, Object value)
	{
		if (list == null) {
			return null;
		}
		// Builds a new list holding the same record objects; a null list gives null rather than an
		// empty list.
		FaiList<Param> newList = new FaiList<Param>();
		for(Param param : list) {
			Object valueTmp = param.getObject(key);
			if (valueTmp != null && valueTmp.equals(value)) {
				newList.add(param);
			}
		}
		return newList;
	}
    
    /**获取各种记录
     * <br>Misc.getList(list, matcher) 表示返回列表中所有符合matcher条件的记录
     */
	public static FaiList<Param> getList(FaiList<Param> list, ParamMatcher matcher)
	{
		if (list == null) {
			return null;
		}
		FaiList<Param> newList = new FaiList<Param>();
		for (Param param : list) {
			// A null matcher filters nothing, so every record is copied.
			if (matcher != null && !matcher.match(param)) {
				continue;
			}
			newList.add(param);
		}
		return newList;
	}	
    
	/**对records中的某字段求和*/
	public static double sum(FaiList<Param> list, String key)
	{
		double sum = 0D;
		// Only Integer, Long, Double and Float values are folded into the running total, each
		// through Num.calculate with the arguments 1 and 2; other types and missing keys are
		// skipped, and list must not be null.
		for (Param info : list) {
			Object val = info.getObject(key);
			if (val instanceof Integer) {
				sum = Num.calculate(sum, (Integer)val, 1, 2);
			} else if (val instanceof Long) {
				sum = Num.calculate(sum, (Long)val, 1, 2);
			} else if (val instanceof Double) {
				sum = Num.calculate(sum, (Double)val, 1, 2);
			} else if (val instanceof Float) {
				sum = Num.calculate(sum, (Float)val, 1, 2);
			}
		}
		return sum;
	}
	/**设置buffer 中指定位的值*/
	public static boolean setBufBit(ByteBuffer buf, int bit, boolean value)
	{
		// Bits are numbered from the least significant bit of byte 0, so bit 10 is bit 2 of byte
		// 1. Absolute get and put leave the buffer position unchanged; a negative bit, or a byte
		// index at or past limit, returns false and changes nothing.
		int i = bit / 8;
		if (bit >= 0 && i < buf.limit()) {
			int bi = bit%8;
			byte b = buf.get(i);
			if (value) {
				b |= (1 << bi);
			} else {
				b &= (~(1 << bi));
			}
			buf.put(i, b);
			return true;
		}
		return false;
	}
	

	/**
	 * These validators only forward to Str, so their rules live there.
	 */
	public static boolean isWord(String word) {
		return Str.isWord(word);
	}
	
	public static boolean isAcct(String word) {
        return Str.isAcct(word);
    }
	
	public static boolean isEmail(String email)	{
		return Str.isEmail(email);
	}
	
	public static boolean isEmailDomain(String emailDomain) {
        return Str.isEmailDomain(emailDomain);
    }
	
	public static boolean isMobile(String mobile)
	{
		return Str.isMobile(mobile);
	}
	
	public static boolean isMobileNew(String mobile)
	{
		return Str.isMobileNew(mobile);
	}
    
    /**比较两个字节数组是否相等*/
    public static boolean compareBytes(byte[] bytes1, int pos1, byte[] bytes2, int pos2, int len)
    {
    	// Null arrays and negative positions or length give false.
    	if (bytes1 == null || pos1 < 0
    			|| bytes2 == null || pos2 < 0
    			|| len < 0) {
    		return false;
    	}
    	// Both ranges must fit inside their arrays: for an array of length 10, pos 8 with len 3
    	// fails because 10 < 11; len 0 with valid arguments returns true.
    	if ((bytes1.length < pos1+len)
    			|| (bytes2.length < pos2 + len)) {
    		return false;
    	}
    	
        for (int i = 0; i < len; ++i) {
            if (bytes1[pos1+i] != bytes2[pos2+i]) {
                return false;
            }
        }
        return true;
    }
    
    public static String getClassName(String cls)
    {
    	if (cls == null) {
    		return null;
    	}
    	// Keeps the text after the last dot, e.g. "a.b.Cls" gives "Cls"; a name with no dot, or
    	// whose only dot is at index 0, comes back unchanged.
    	int pos = cls.lastIndexOf('.');
    	if (pos > 0) {
    		cls = cls.substring(pos+1);
    	}
    	return cls;
    }
    
    /**计算相差多少个月，c1-c2*/
    public static int diffMonth(Calendar c1, Calendar c2) {
        // Counts calendar months as year*12+month, then moves a copy of c2 into c1's year and
        // month and compares instants, so any leftover part of a month counts as a whole month.
        int months1 = c1.get(Calendar.YEAR) * 12 + c1.get(Calendar.MONTH);
        int months2 = c2.get(Calendar.YEAR) * 12 + c2.get(Calendar.MONTH);
        int diff = months1 - months2;
        
        //如果日大于目标月，则多算一个月
        Calendar c2Tmp = (Calendar)c2.clone();
        c2Tmp.set(Calendar.YEAR, c1.get(Calendar.YEAR));
        c2Tmp.set(Calendar.MONTH, c1.get(Calendar.MONTH));
        // Example at the same time of day: c1 = 15 Mar and c2 = 10 Jan gives 2, then c1 is after
        // 10 Mar, so the result is 3; c1 = 5 Mar stays 2; c1 = 10 Jan and c2 = 15 Mar gives -2,
        // then 15 Jan is after c1, so the result is -3.
        if (diff >= 0 && c1.getTimeInMillis() > c2Tmp.getTimeInMillis()) {
        	++diff;
        }
        if (diff <= 0 && c2Tmp.getTimeInMillis() > c1.getTimeInMillis()) {
        	--diff;
        }
        return diff;
    }
    
    /**增加月数*/
    public static Calendar addMonth(Calendar c, int months) {
    	// Works on a new Calendar in the default time zone and locale, set to c's instant, so c is
    	// not changed; addMinute, addHour, addDay and addYear follow the same pattern.
    	Calendar result = Calendar.getInstance();
    	result.setTimeInMillis(c.getTimeInMillis());
    	result.add(Calendar.MONTH, months);
    	// Keeps the day inside the target month, e.g. 31 Jan plus one month ends on the last day
    	// of February.
    	int max = result.getActualMaximum(Calendar.DATE);
    	if (result.get(Calendar.DATE) > max) {
    		result.set(Calendar.DATE, max);
    	}
    	return result;
    }
    
    /**增加分钟*/
    public static Calendar addMinute(Calendar c, int minutes) {
    	Calendar result = Calendar.getInstance();
    	result.setTimeInMillis(c.getTimeInMillis());
    	result.add(Calendar.MINUTE, minutes);
    	return result;
    }
    
    /**增加小时*/
    public static Calendar addHour(Calendar c, int hours) {
    	Calendar result = Calendar.getInstance();
    	result.setTimeInMillis(c.getTimeInMillis());
    	result.add(Calendar.HOUR_OF_DAY, hours);
    	return result;
    }
    
    /**增加天数*/
    public static Calendar addDay(Calendar c, int days) {
    	Calendar result = Calendar.getInstance();
    	result.setTimeInMillis(c.getTimeInMillis());
    	result.add(Calendar.DATE, days);
    	return result;
    }
    
    /**增加年*/
    public static Calendar addYear(Calendar c, int years) {
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(c.getTimeInMillis());
        result.add(Calendar.YEAR, years);
        return result;
    }
    
    /**计算相差多少天，c1-c2*/
    public static int diffDay(Calendar c1, Calendar c2) {
	    // These differences use whole seconds cast to int and integer division, which truncates
	    // toward zero: 47 hours gives 1 day, and -47 hours gives -1.
	    int sec1 = (int) (c1.getTimeInMillis() / 1000);
	    int sec2 = (int) (c2.getTimeInMillis() / 1000);
	    return (sec1 - sec2) / 3600 / 24;
    }
    
    /**计算相差多少小时，c1-c2*/
    public static int diffHour(Calendar c1, Calendar c2) {
	    int sec1 = (int) (c1.getTimeInMillis() / 1000);
	    int sec2 = (int) (c2.getTimeInMillis() / 1000);
	    return (sec1 - sec2) / 3600;
    }
    
    /**计算相差多少分钟，c1-c2*/
    public static int diffMinute(Calendar c1, Calendar c2) {
	    int sec1 = (int) (c1.getTimeInMillis() / 1000);
	    int sec2 = (int) (c2.getTimeInMillis() / 1000);
	    return (sec1 - sec2) / 60;
    }
    
    /**设置时间为**点**分**秒*/
	public static Calendar getDateAt(Calendar calendar, int hour, int minute, int second)
	{
		// Changes and returns the calendar passed in rather than a copy; milliseconds are cleared,
		// so results compare on whole seconds.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
	
	/**设置时间为**年**月**日**点**分**秒*/
	public static Calendar getDateAt(Calendar calendar, int year, int month, int day, int hour, int minute, int second)
	{
		calendar.set(Calendar.YEAR, year);
		// month is Calendar's zero-based value, so 0 is January.
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
    
    /**
     * 一直读到流结束
     */
    public static ByteBuffer readAll(InputStream in, int allocLen)
    {
    	// allocLen is both the first capacity and the growth step; each time the array fills, a
    	// new one allocLen bytes larger is allocated and the old bytes are copied over.
    	int bufLen = allocLen;
    	ByteBuffer content = ByteBuffer.allocate(bufLen);
    	byte[] data = content.array();
    	int offset = 0;
        for (;;) {
        	try {
        		int read = in.read(data, offset, bufLen - offset);
	            if (read == -1) {
	            	break;
	            }
	            offset += read;
	            // The buffer grows as soon as it is exactly full, so the next read always has
	            // room.
	            if (offset >= bufLen) {
	            	int oldBufLen = bufLen;
	            	byte[] oldBuf = content.array();
	            	bufLen += allocLen;
	            	content = ByteBuffer.allocate(bufLen);
	            	data = content.array();
	            	for (int i = 0; i < oldBufLen; ++i) {
	            		data[i] = oldBuf[i];
	            	}
	            }
        	} catch (Exception exp) {
        		// Any read failure is logged and yields null instead of partial data.
        		Log.logErr(exp, "read stream error");
        		return null;
        	}
        }
        // Position stays at 0 and limit marks the bytes read, so the result is ready to read,
        // though capacity may be larger.
        content.limit(offset);
        return content;
    }
    /**获取key的某一个数据*/
    public static final Boolean flagGet(int key, int flag)
    {
    	// Positions outside 0..31 read as false rather than letting the shift wrap.
    	if (flag < 0 || flag >= 32)
    	{
    		return false;
    	}
    	int checkFlag = (1 << flag);
    	return (key & checkFlag) == checkFlag;
    }
    
    /**
     * checkFlag is a mask, not a position, so several bits can be set or cleared at once.
     */
    public static final Integer setFlag(int key, int checkFlag, boolean value){
    	if (value) {
			key |= checkFlag;
		} else {
			key &= ~checkFlag;
		}
    	return key;
    }
    
    public static final Integer setFlag(int key, Param param) {
    	for (int i = 0; i < 32; ++i) {
    		int checkFlag = (1 << i);
    		// Param keys here are mask values as text ("1", "2", "4", ...), unlike flagSet(int,
    		// Param), which uses bit positions ("0", "1", "2", ...); a key with no Boolean leaves
    		// its bit as it is.
    		Boolean setFlag = param.getBoolean(String.valueOf(checkFlag));
    		if (setFlag != null) {
    			key = setFlag(key, checkFlag, setFlag);
    		}
    	}
    	return key;
    }
    
    /**设定key的某一位*/
    public static final Integer flagSet(int key, int flag, boolean value)
    {
    	// Positions outside 0..31 leave key unchanged.
    	if (flag >= 0 && flag < 32) {
        	int checkFlag = (1 << flag);
        	if (value) {
    			key |= checkFlag;
    		} else {
    			key &= ~checkFlag;
    		}
        }
    	return key;
    }
    
    public static final Integer flagSet(int key, Param param){
    	for(int i=0; i<32; i++){
    		Boolean setFlag = param.getBoolean(Integer.toString(i));
    		int checkFlag = (1 << i);
    		if(setFlag != null){
    			if(setFlag){
    				key |= checkFlag;
    			}else{
    				key &= ~checkFlag;
    			}
    		}
    	}
    	return key;
    }
    /**获取key的某一个数据*/
    public static final Boolean flagGet(long key, int flag)
    {
    	// Same rule as the int form but over 64 bits; the 1L shift keeps positions 32..63 from
    	// wrapping.
    	if (flag < 0 || flag >= 64) {
    		return false;
    	}
    	long checkFlag = (1L << flag);
    	return (key & checkFlag) == checkFlag;
    }
    
    /**设定key的某一位*/
    public static final Long flagSet(long key, int flag, boolean value)
    {
    	if (flag >= 0 && flag < 64) {
        	long checkFlag = (1L << flag);
        	if (value) {
    			key |= checkFlag;
    		} else {
    			key &= ~checkFlag;
    		}
        }
    	return key;
    }
    
    public static final Long flagSet(long key, Param param){
    	for(int i=0; i<64; i++){
    		Boolean setFlag = param.getBoolean(Integer.toString(i));
    		long checkFlag = (1L << i);
    		if(setFlag != null){
    			if(setFlag){
    				key |= checkFlag;
    			}else{
    				key &= ~checkFlag;
    			}
    		}
    	}
    	return key;
    }
    
    public static final int getNum(FaiList<Param> list, String key) {
    	if(list == null){
    		list =new FaiList<>();
    	}
    	// Counts the distinct values of key across the records, with missing and null values
    	// counted together as one value; a null list gives 0.
    	Set<Object> set = new HashSet<Object>();
    	for (Param p : list) {
    		Object val = p.getObject(key);
    		set.add(val);
		}
    	return set.size();
    }
    
    public static final String getHideStr(String str) {
    	if (Pattern.matches("\\w[-\\w.+]*@([A-Za-z0-9][-A-Za-z0-9]+\\.)+[A-Za-z]{2,14}", str)) {
			int strLen = str.replaceAll("@.+", "").length();
			if (strLen >= 3) {
				return str.replaceAll("[-\\w.+]{3}@", "***@");
			} else if (strLen < 3){
				return str.replaceAll("[-\\w.+]{1}@", "*@");
			}
		} else if (Pattern.matches("\\d{2,4}-\\d{7}", str)){ //电话号码 010-1234568
			// "010-1234567" gives "010-***4567".
			return str.replaceAll("-\\d{3}", "-***");
		} else if (str.length() == 7) { // 电话号码 1234567
			// "1234567" gives "123**67".
			return str.substring(0, 3) + "**" + str.substring(5, str.length());
		} else if (str.length() >= 7 && str.length() <= 12) { // 电话号码 12345678901
			// Reached for lengths 8 to 12, since 7 is handled above; "13812345678" gives
			// "138****5678", so positions 3 to 6 are hidden.
			return str.substring(0, 3) + "****" + str.substring(7, str.length());
		} else if(str.length() > 12) {
			// Longer text hides the four characters around the middle: for length 16, characters 6
			// to 9 become ****.
			return str.substring(0, str.length()/2 - 2) + "****" + str.substring(str.length()/2 + 2, str.length());
		}
    	
    	// Text shorter than seven characters that is neither an email nor a dashed phone number
    	// comes back unchanged.
    	return str;
    }
}
