/*
 * Classifies any value into a one-byte type code with parseType, and every other method dispatches
 * on that code. The methods compare numbers and calendars, clone values, write JSON in three
 * styles, parse a JS-like value from text, and write and read values through FaiBuffer. toBuffer
 * writes the type code as a byte and then the value under the same key. decodeObject reads that
 * code back as a varint, then reads the value's field header and checks that its wire type is the
 * one the code expects. Because the codes are stored in encoded data, changing a constant's value
 * makes earlier encoded data decode as a different type.
 */
package fai.comm.util;

import java.nio.ByteBuffer;
import java.util.Calendar;

public class Var
{
	/**
	 * Type codes shared by parseType, the JSON writers, toBuffer and decodeObject; parseType never
	 * returns UNKNOW.
	 */
	public static final class Type
	{
		public static final byte UNKNOW		= -1;
		public static final byte OBJECT		= 0;
		public static final byte INT		= 1;
		public static final byte LONG		= 2;
		public static final byte FLOAT		= 3;
		public static final byte DOUBLE		= 4;
		public static final byte BOOLEAN	= 5;
		public static final byte STRING		= 6;
		public static final byte CALENDAR	= 7;
		public static final byte BYTE_BUFFER= 8;
		public static final byte PARAM		= 9;
		public static final byte FAI_LIST	= 10;
		public static final byte BYTE			= 11;
		public static final byte SHORT			= 12;
		public static final byte PAIR		= 13;
		public static final byte NULL		= 14;
		public static final byte PARAM_MATCHER = 15;
		public static final byte PARAM_UPDATER = 16;
		public static final byte PARAM_COMPARATOR = 17;
		
		/**
		 * Any code without a case, including UNKNOW and out-of-range bytes, yields "Unknow".
		 */
		public static String getTypeString(byte type)
		{
			switch (type) 
			{
			case Type.BOOLEAN: return "Boolean";
			case Type.BYTE_BUFFER: return "ByteBuffer";
			case Type.CALENDAR: return "Calendar";
			case Type.DOUBLE: return "Double";
			case Type.FLOAT: return "Float";
			case Type.INT: return "Integer";
			case Type.LONG: return "Long";
			case Type.OBJECT: return "Object";
			case Type.STRING: return "String";
			case Type.PARAM: return "Param";
			case Type.FAI_LIST: return "FaiList";
			case Type.BYTE:return "Byte";
			case Type.SHORT:return "Short";
			case Type.PAIR:return "Pair";
			case Type.NULL:return "Null";
			case Type.PARAM_MATCHER:return "ParamMatcher";
			case Type.PARAM_UPDATER:return "ParamUpdater";
			case Type.PARAM_COMPARATOR:return "ParamComparator";
			}
			
			return "Unknow";
		}
	}

	/**
	 * True only for Byte, Short, Integer, Float, Long and Double; other Number subclasses such as
	 * BigDecimal classify as OBJECT and give false, as does null.
	 */
	public static boolean isNum(Object object)
	{
		byte type = parseType(object);
		if(type == Type.BYTE 
			|| type == Type.SHORT
			|| type == Type.INT
			|| type == Type.FLOAT
			|| type == Type.LONG
			|| type == Type.DOUBLE
			){
			return true;
		}else {
			return false;
		}
	}
	
	
	/**
	 * Comparable here means one of the six numeric box types or a Calendar; compare rejects
	 * everything else.
	 */
	public static boolean isCompareType(Object object)
	{
		byte type = parseType(object);
		
		boolean tmp = isNum(object);
		if(!tmp){
			if(type == Type.CALENDAR){
				return true;
			}else {
				return false;
			}
		}else {
			return true;
		}
		
	}
	
	/**
	 * Results of compare; ARGS_ERR is negative so it can never be confused with an ordering
	 * result.
	 */
	public static final class CompareResult
	{
		public static final int ARGS_ERR = -2;
		public static final int EQ = 0;
		public static final int GT = 1;
		public static final int LT = 2;
	}

	/**
	 * Null-safe equality: two nulls are equal, and a null first argument defers to
	 * obj2.equals(null). Integer 1 and Long 1 are not equal here because boxed equals checks the
	 * class.
	 */
	public static boolean equals(Object obj1,Object obj2)
	{
		if(obj1 == null){
			if(obj2 == null){
				return true;
			}else {
				return obj2.equals(obj1);
			}
		}else {
			return obj1.equals(obj2);
		}
	}
	
	/**
	 * @return obj1 > obj2  return CompareResult.GT
	 *       , obj1 < obj2  return CompareResult.LT
	 *       , obj1 == obj2 return CompareResult.EQ
	 *       , obj1 other   return CompareResult.ARGS_ERR
	 * */
	public static int compare(Object obj1, Object obj2) 
	{
		int rt = CompareResult.ARGS_ERR;
		
		// Equality is checked first, so two nulls or two equal Strings give EQ even though neither
		// is a comparable type.
		boolean tmp = equals(obj1, obj2);
		if(tmp){
			return CompareResult.EQ;
		}
		
		
		// A null or non-comparable argument on either side ends here with ARGS_ERR.
		tmp = isCompareType(obj1);
		if(!tmp){
			return rt;
		}
		tmp = isCompareType(obj2);
		if(!tmp){
			return rt;
		}
		
		// obj1, obj2 => Number
		
		if(isNum(obj1) && isNum(obj2)){
			
			// Mixed numeric types compare by their double values: Integer 3 against Long 5 gives
			// 3.0 - 5.0 = -2.0, so LT.
			double res = ((Number)obj1).doubleValue() - ((Number)obj2).doubleValue();
			if(res > 0){
				return CompareResult.GT;
			}else if(res < 0){
				return CompareResult.LT;
			}else {
				return CompareResult.EQ;
			}
			
		}else {
			//obj1 ,obj2 != Number
			
			if(parseType(obj1) == Type.CALENDAR && parseType(obj2) == Type.CALENDAR
					){
				
				// Reached only when both are Calendars; a number paired with a Calendar falls to
				// the final ARGS_ERR.
				Calendar cal1 = (Calendar) obj1;
				Calendar cal2 = (Calendar) obj2;
				// Orders by epoch milliseconds, so time zone and other calendar fields play no
				// part.
				long res = cal1.getTimeInMillis() - cal2.getTimeInMillis();
				if(res > 0){
					return CompareResult.GT;
				}else if(res < 0){
					return CompareResult.LT;
				}else 
				{
					return CompareResult.EQ;
				}
			}else {
				//other
				return rt;
			}
		}
	}
	
	/**
	 * instanceof chain; null fails every test, and any unlisted class also falls through to
	 * OBJECT.
	 */
	public static byte parseType(Object obj)
	{
		if(obj instanceof Integer)
			return Type.INT;
		if(obj instanceof Long)
			return Type.LONG;
		if(obj instanceof Float)
			return Type.FLOAT;
		if(obj instanceof Double)
			return Type.DOUBLE;
		if(obj instanceof Boolean)
			return Type.BOOLEAN;
		if(obj instanceof String)
			return Type.STRING;
		if(obj instanceof Calendar)
			return Type.CALENDAR;
		if(obj instanceof Param)
			return Type.PARAM;
		if(obj instanceof FaiList<?>)
			return Type.FAI_LIST;
		if(obj instanceof Byte)
			return Type.BYTE;
		if(obj instanceof Short)
			return Type.SHORT;
		if(obj instanceof ByteBuffer)
			return Type.BYTE_BUFFER;
		if(obj instanceof Pair<?, ?>)
			return Type.PAIR;
		if(obj instanceof Null)
			return Type.NULL;
		if(obj instanceof ParamMatcher)
			return Type.PARAM_MATCHER;
		if(obj instanceof ParamUpdater)
			return Type.PARAM_UPDATER;
		if(obj instanceof ParamComparator)
			return Type.PARAM_COMPARATOR;
		
		return Type.OBJECT;
	}
	
	/**
	 * Calendar, Param, FaiList, Pair and ParamMatcher are copied through their clone methods, and
	 * a ByteBuffer through a new heap buffer. Every other value, including ParamUpdater and
	 * ParamComparator, is returned as the same reference.
	 */
	public static Object clone(Object obj)
	{
		if(obj == null){
			return null;
		}
		
		byte type = parseType(obj);
		switch (type) 
		{
		case Type.CALENDAR:
			return ((Calendar)obj).clone();
		case Type.PARAM:
			return ((Param)obj).clone();
		case Type.FAI_LIST:
			return ((FaiList<?>)obj).clone();
		case Type.PAIR:
			return ((Pair<?, ?>)obj).clone();
		case Type.PARAM_MATCHER:
			return ((ParamMatcher)obj).clone();
		case Type.BYTE_BUFFER:
			{
				// The copy covers the whole capacity, not just the remaining bytes, so any region
				// of the source can be read from the copy.
				ByteBuffer oldBuf = (ByteBuffer)obj;
				int oldPos = oldBuf.position();
				int oldLimit = oldBuf.limit();
				int len = oldBuf.capacity();
				ByteBuffer newBuf = ByteBuffer.allocate(len);
				// Position 0 and limit len let the put below write from the start across the full
				// capacity.
				newBuf.position(0);
				newBuf.limit(len);
				// Fetches the source's first len bytes through FaiBuffer.getBufferArray rather
				// than reading oldBuf directly.
				byte[] array = FaiBuffer.getBufferArray(oldBuf, len, null);
				newBuf.put(array,0,len);
				// Restoring the source's position and limit gives the copy the same readable
				// window as the original.
				newBuf.position(oldPos);
				newBuf.limit(oldLimit);
				return newBuf;
			}
		default:
			return obj;
		}
	}
	
	public static String toJson(Object value) 
	{
		// A null value leaves the builder empty, so the result is "".
		StringBuilder buf = new StringBuilder(100);
		toJson(value,buf);
		return buf.toString();
	}
	
	/**
	 * param,list跨行
	 * */
	public static void toJson(Object obj, StringBuilder buf)
	{
		// Null appends nothing at all, not the JSON literal null, so a caller building a container
		// gets an empty token.
		if(obj == null)
		{
			return;
		}
		
		byte type = parseType(obj);
		switch (type) 
		{
		// Numbers and booleans are written unquoted through toString.
		case Type.INT:
			buf.append(obj.toString());
			break;
		case Type.LONG:
			buf.append(obj.toString());
			break;
		case Type.FLOAT:
			buf.append(obj.toString());
			break;
		case Type.BYTE:
		case Type.SHORT:
			buf.append(obj.toString());
			break;
		case Type.DOUBLE:
			buf.append(obj.toString());
			break;
		case Type.BOOLEAN:
			buf.append(obj.toString());
			break;
		case Type.STRING:
			buf.append("\"");
			// Strings are quoted with their contents escaped by Encoder.encodeJson.
			Encoder.encodeJson((String)obj, buf);
			buf.append("\"");
			break;
		case Type.CALENDAR:
			// A Calendar becomes its epoch milliseconds as a bare number, not a date string.
			buf.append(Long.toString(((Calendar)obj).getTimeInMillis()));
			break;
		case Type.PARAM:
			((Param)obj).toJson(buf);
			break;
		case Type.FAI_LIST:
			((FaiList<?>)obj).toJson(buf);
			break;
		case Type.PAIR:
			((Pair<?, ?>)obj).toJson(buf);
			break;
		case Type.PARAM_MATCHER:
			((ParamMatcher)obj).toJson(buf);
			break;
		case Type.PARAM_UPDATER:
			((ParamUpdater)obj).toJson(buf);
			break;
		case Type.PARAM_COMPARATOR:
			((ParamComparator)obj).toJson(buf);
			break;
		// Covers OBJECT and also NULL, which has no case of its own, so a Null marker is written
		// as its quoted toString.
		default:
			buf.append("\"");
			Encoder.encodeJson(obj.toString(), buf);
			buf.append("\"");
			break;
		}
	}
	
	public static void toJsonLine(Object obj, StringBuilder buf)
	{
		// Starts single-line output at zero indentation.
		toJsonLine(obj, buf, 0);
	}

	/**
	 * param,list单行
	 * */
	public static void toJsonLine(Object obj, StringBuilder buf, int tabs)
	{
		// Same as toJson for null: nothing is appended.
		if(obj == null)
		{
			return;
		}
		
		byte type = parseType(obj);
		switch (type) 
		{
		// Scalars, strings and calendars are written exactly as toJson writes them.
		case Type.INT:
			buf.append(obj.toString());
			break;
		case Type.LONG:
		case Type.FLOAT:
		case Type.SHORT:
		case Type.BYTE:
			buf.append(obj.toString());
			break;
		case Type.DOUBLE:
			buf.append(obj.toString());
			break;
		case Type.BOOLEAN:
			buf.append(obj.toString());
			break;
		case Type.STRING:
			buf.append("\"");
			Encoder.encodeJson((String)obj, buf);
			buf.append("\"");
			break;
		case Type.CALENDAR:
			buf.append(Long.toString(((Calendar)obj).getTimeInMillis()));
			break;
		case Type.PARAM:
			((Param)obj).toJsonLine(buf, tabs);
			break;
		case Type.FAI_LIST:
			((FaiList<?>)obj).toJsonLine(buf, tabs);
			break;
		case Type.PAIR:
			((Pair<?, ?>)obj).toJson(buf);
			break;
		case Type.PARAM_MATCHER:
			((ParamMatcher)obj).toJsonLine(buf, tabs);
			break;
		case Type.PARAM_UPDATER:
			((ParamUpdater)obj).toJsonLine(buf, tabs);
			break;
		case Type.PARAM_COMPARATOR:
			((ParamComparator)obj).toJsonLine(buf, tabs);
			break;
		default:
			// Unknown and NULL-typed values are written as quoted toString, as in toJson.
			buf.append("\"");
			Encoder.encodeJson(obj.toString(), buf);
			buf.append("\"");
			break;
		}
	}
	
	public static String toHtmlJson(Object value) 
	{
		// A null value returns "".
		StringBuilder buf = new StringBuilder(100);
		toHtmlJson(value,buf);
		return buf.toString();
	}
	
	/**
	 * param,list跨行
	 * */
	public static void toHtmlJson(Object obj, StringBuilder buf)
	{
		// Same layout as toJson, with HTML encoding added to string output.
		if(obj == null)
		{
			return;
		}
		
		byte type = parseType(obj);
		switch (type) 
		{
		case Type.INT:
		case Type.LONG:
		case Type.FLOAT:
		case Type.SHORT:
		case Type.BYTE:
			buf.append(obj.toString());
			break;
		case Type.DOUBLE:
			buf.append(obj.toString());
			break;
		case Type.BOOLEAN:
			buf.append(obj.toString());
			break;
		case Type.STRING:
			buf.append("\"");
			// The text is HTML-encoded first and then JSON-escaped, so the quoted content is the
			// escaped HTML form.
			Encoder.encodeJson(Encoder.encodeHtml((String) obj), buf);
			buf.append("\"");
			break;
		case Type.CALENDAR:
			buf.append(Long.toString(((Calendar)obj).getTimeInMillis()));
			break;
		case Type.PARAM:
			((Param)obj).toHtmlJson(buf);
			break;
		case Type.FAI_LIST:
			((FaiList<?>)obj).toHtmlJson(buf);
			break;
		case Type.PAIR:
			((Pair<?, ?>)obj).toHtmlJson(buf);
			break;
		case Type.PARAM_MATCHER:
			((ParamMatcher)obj).toHtmlJson(buf);
			break;
		case Type.PARAM_UPDATER:
			((ParamUpdater)obj).toHtmlJson(buf);
			break;
		case Type.PARAM_COMPARATOR:
			((ParamComparator)obj).toHtmlJson(buf);
			break;
		default:
			buf.append("\"");
			// The toString of an unknown or Null value also goes through both encoders.
			Encoder.encodeJson(Encoder.encodeHtml(obj.toString()), buf);
			buf.append("\"");
			break;
		}
	}

	/** 解析Js值,值类型自动识别.
	 * 1.'和'之间的值将解析成String.
	 * 2.无'号包围的值，会进行进一步的转化，其中true和false,将转换成boolean.
	 * 3.含有.字符的值,将转换成double.
	 * <br><b>Example:</b>
	 * <pre>
	 * val can be one of these following:
	 * 		'abc'
	 * 		"abc"
	 * 		abc
	 * 		value,
	 * 		value}
	 * 		value ]
	 * 		value	{
	 * 		 \n]
	 * notice: "-1.5" and "-2" will be parsed to Double and Integer respectively.
	 * </pre>
	 * @param json	json源字符串
	 * @param fromIndex		解析json的起始位置
	 * @param endRef   [out]		传出json解析后的end位置
	 * @return		返回val的值类型的实际值.
	 * */
	public static Object parseJsValue(String json, int fromIndex, 
			Ref<Integer> endRef)
	{
    	// Records which quote opened the segment, because only that same character may close it.
    	boolean dubleQuote = true;
    	
    	// Declared outside the try so the finally block can report the stop position through
    	// endRef on every exit, including exceptions.
    	int i = fromIndex;
		try 
		{
			int len = json.length();
			
	    	// quoteBeg is the opening quote's index and wordBeg is the start of the current
	    	// token's content; each is -1 until set.
	    	int quoteBeg = -1;
    		int wordBeg = -1;
			
			for ( ; ; i++) 
			{
				// Hitting the end without a terminator gives null: "42" returns null with end 2,
				// while "42," returns Integer 42.
				if(i >= len) {
					break;//out check
				}
				
	    		char c = json.charAt(i);
				if(c == '\'' || c == '"')
				{
					{//逻辑去掉端点双引号,直接取端点内容,不成对也不处理,后续单词以端点结束
						
						// No quoted segment is open yet, so this quote either opens one or is an
						// error.
						if(quoteBeg == -1) //没有引号段,
						{	
							//先检查之前有无单词
							if(wordBeg != -1)
							{//解析后一个单词时,进入阿拉双引号
								// A quote after an unquoted word has begun, as in ab'c, is
								// rejected with null.
								Log.logErr("hit first ''' err;wordBeg=%d;i=%d;json=%s", wordBeg, i, json);
								return null;
							}
							else {//第一个引号
								
								//等待下一个单词起始
								
								if(c == '"') {
									dubleQuote = true;
								}else {
									dubleQuote = false;
								}
					    		quoteBeg = i;
					    		// Content starts just past the quote; continue skips the word and
					    		// delimiter logic.
					    		wordBeg = i + 1;
					    		continue;
							}
						}
						else {//前面已有引号段
							
							//根据单词起始标记查找下一个端点
							if(dubleQuote) {
								// The other quote character inside a segment is plain content, so
								// "it's" keeps its apostrophe.
								if(c != '\"') {
									continue;
								}
							}else {
								if(c != '\'') {
									continue;
								}
							}
							
							//找到单词,用引号端点去解析,不用其他端点,因为引号端点是开放的
							String value = json.substring(wordBeg, i);
							// Quoted content is returned through Encoder.decodeJson without the
							// number and boolean conversion, so '12' stays text. endRef reports
							// the closing quote's index.
							return Encoder.decodeJson(value);
						}
					}
				}

				
				//进入引号,认为跳段
				if(quoteBeg != -1)
				{
					// A backslash makes the loop skip the next character, so an escaped quote does
					// not close the segment.
					if( c== '\\') {
						++i;
					}
					continue;
				}
				
				//not in quote 
				{
					//第一处理参数匹配
					if(c == '{') {
						
						// An object may only start before any word; in ab{ the brace is an error.
						if(wordBeg != -1) {
							Log.logErr("hit '{';wordBeg=%d;i=%d;json=%s", wordBeg, i, json);
							return null;
						}
						
						Ref<Integer> valueEndRef = new Ref<>();
						Param param = Param.parseParam(json, i, valueEndRef);
						// Taking the nested parser's end index makes the finally block pass it on
						// to this caller.
						i =valueEndRef.value;
						
						return param;
						
					}
					if(c == '[') {
						
						if(wordBeg != -1) {
							Log.logErr("hit '[';wordBeg=%d;i=%d;json=%s", wordBeg, i, json);
							return null;
						}
						
						Ref<Integer> valueEndRef = new Ref<>();
						// List elements are parsed untyped, as OBJECT.
						FaiList<Object> list = FaiList.parseList(json, i, valueEndRef, Var.Type.OBJECT);
						i =valueEndRef.value;
						return list;
					}
					
					
					//词
					
		    		if( c== ' '
		    				|| c == '\n'
		    				|| c == '\r'
		    				|| c == '\t'
		    				|| c == ','
		    				|| c == '}'
		    				|| c == ']')
		    		{
		    			// Whitespace, comma, '}' and ']' all end a word that has begun.
		    			if(wordBeg != -1)
		    			{
							String value = json.substring(wordBeg, i);
			    			//和js相同处理,value段,遇到end标记,结束
			    			if(c == ',' || c == '}' || c == ']') {
			    				// Separators and closing brackets are stepped back over so the
			    				// enclosing parser sees them. For "42," endRef is 1, the last
			    				// digit, while a trailing space is consumed.
			    				--i;
								}
			    			
			    			//number/boolean
			    			return parseJsValue_Number(value);
		    			}
		    			else {//空词
			    			//和js相同处理,value段,遇到end标记,结束
			    			if(c == ',' || c == '}') {
			    				// A comma or '}' before any value is an error; whitespace before a
			    				// value is skipped.
			    				Log.logErr("hit sep not started;wordBeg=%d;i=%d;json=%s", wordBeg, i, json);
			    				return null;
								}
						}
		    		}
		    		else 
		    		{//词
		    			// The word begins at its first non-delimiter character and grows until a
		    			// delimiter or quote.
		    			if(wordBeg == -1) { wordBeg = i; }
		    			continue;
					}
				}
			}
			
			// Also reached when a quoted segment is never closed.
			Log.logErr("ending no value;quoteBeg=%d;wordBeg=%d;json=%s", quoteBeg, wordBeg, json);
			
			return null;
		}catch (Exception exp) {
			// Any exception, such as a null json failing at length(), is logged and gives null;
			// endRef still receives the last index reached.
			Log.logErr(exp, "json:" + json);
			return null;
		}
		finally {
			if(endRef != null){
				endRef.value = i;
			}
		}
	}
	
	/**
	 * Tries the forms in order: boolean, then decimal, then null or nan, then int, then long. A
	 * failure returns null. For example "TRUE" becomes true, "-1.5" a Double, "3000000000"
	 * overflows int and becomes a Long, and ".5" gives null because the dot must come after the
	 * first character.
	 */
	private static Object parseJsValue_Number(String value)
	{
		try 
		{
			Object obj = null;
			int valueEqual = 0;
			
			// Each assignment stores 1 for true or 2 for false, so the comparison below yields the
			// boolean.
			if(
					(valueEqual=value.equalsIgnoreCase("true") ?1 : 0 )
					== 1 ||
					(valueEqual=value.equalsIgnoreCase("false") ? 2 :0)
				== 2 )
			{
				obj = valueEqual == 1;
				return obj;
			}
			else 
			{
				// Any dot past index 0 selects Double, so exponent forms without a dot go down the
				// integer path.
				if(value.indexOf(".")>0)
				{
					obj = Double.parseDouble(value);
					return obj;
				}
				else 
				{
					if(value.equalsIgnoreCase("null") 
							|| value.equalsIgnoreCase("nan")
							)
					{
						// "null" and "nan" become a Null marker typed INT instead of a number.
						Null nul = new Null(Var.Type.INT);
						Log.logErr("touch invalid number;%s",value);
						return nul;
					}
					else 
					{
						try {
							// Overflow or bad syntax makes parseInt throw, which falls back to
							// parseLong.
							obj = Integer.parseInt(value);
							return obj;
						}
						catch (Exception exp)
						{
							try {
								obj = Long.parseLong(value);
								return obj;
							}
							catch (Exception exp2) {
								Log.logErr(exp2, "parse int/long error;value=%s;", value);
								return null;
							}
						}
					}
				}
			}
		}catch (Exception exp) {
			Log.logErr(exp, "parse vaule number err;value=%s", value);
			return null;
		}
	}
	
	/**
	 * @return 0 success
	 * */
	public static int toBuffer(FaiBuffer buf, int key, Object obj)
	{
		// Passes no ParamDef, so nested Param, list, pair and updater values encode without a
		// definition.
		return toBuffer(buf, key, obj, null);
	}
	
	/**
	 * Writes the type code byte under key, then the value under the same key. A non-zero result
	 * from the first write is returned at once. A null or unsupported value writes nothing and
	 * returns -5.
	 */
	public static int toBuffer(FaiBuffer buf, int key, Object obj, ParamDef paramDef)
	{
		byte type = parseType(obj);
		
		switch (type)
		{
		case Type.INT:
			{
				int rt = buf.putByte(key, type);
				if(rt != 0) 
					return rt;
				return buf.putInt(key, (Integer) obj);
			}
		case Type.LONG:
			{
				int rt = buf.putByte(key, type);
				if(rt != 0) 
					return rt;
				return buf.putLong(key, (Long) obj);
			}
		case Type.FLOAT:
			{
				int rt = buf.putByte(key, type);
				if(rt != 0) 
					return rt;
				return buf.putFloat(key, (Float) obj);
			}
		case Type.DOUBLE:
			{
				int rt = buf.putByte(key, type);
				if(rt != 0) 
					return rt;
				return buf.putDouble(key, (Double) obj);
			}
		case Type.BOOLEAN:
			{
				int rt = buf.putByte(key, type);
				if(rt != 0) 
					return rt;
				return buf.putBoolean(key, (Boolean) obj);
			}
		case Type.STRING:
			{
				int rt = buf.putByte(key, type);
				if(rt != 0) 
					return rt;
				return buf.putString(key, (String) obj);
			}
		case Type.CALENDAR:
			{
				int rt = buf.putByte(key, type);
				if(rt != 0) 
					return rt;
				return buf.putCalendar(key, (Calendar) obj);
			}
		case Type.BYTE_BUFFER:
			{
				int rt = buf.putByte(key, type);
				if(rt != 0) 
					return rt;
				
				return buf.putBuffer(key, (ByteBuffer) obj);
			}
		case Type.PARAM:
			{
				int rt = buf.putByte(key, type);
				if(rt != 0) 
					return rt;
				// Only the container types and ParamUpdater receive paramDef; ParamMatcher and
				// ParamComparator encode without it.
				return ((Param) obj).toBuffer(buf, key, paramDef);
			}
		case Type.FAI_LIST:
			{
				int rt = buf.putByte(key, type);
				if(rt != 0) 
					return rt;
				
				return ((FaiList<?>)obj).toBuffer(buf, key, paramDef);
			}
			
		case Type.PAIR:
			{
				int rt = buf.putByte(key, type);
				if(rt != 0) 
					return rt;
				
				return ((Pair<?,?>)obj).toBuffer(buf, key, paramDef);
			}
		case Type.BYTE:
			{
				int rt = buf.putByte(key, type);
				if(rt != 0) 
					return rt;
				
				return buf.putByte(key, (Byte)obj);
			}
		case Type.SHORT:
			{
				int rt = buf.putByte(key, type);
				if(rt != 0) 
					return rt;
				
				// Short is written with putInt; decodeObject reads it as a varint and narrows it
				// with shortValue.
				return buf.putInt(key, ((Short)obj).shortValue());
			}
		case Type.NULL:
			{
				int rt = buf.putByte(key, type);
				if(rt != 0) 
					return rt;
				
				// Null stores only its own type code, which decodeObject passes back to the Null
				// constructor.
				return buf.putInt(key, ((Null)obj).type);
			}
		case Type.PARAM_MATCHER:
			{
				int rt = buf.putByte(key, type);
				if(rt != 0) 
					return rt;
				
				return ((ParamMatcher)obj).toBuffer(buf, key);
				
			}
		case Type.PARAM_UPDATER:
			{
				int rt = buf.putByte(key, type);
				if(rt != 0) 
					return rt;
				
				return ((ParamUpdater)obj).toBuffer(buf, key, paramDef);
				
			}
		case Type.PARAM_COMPARATOR:
			{
				int rt = buf.putByte(key, type);
				if(rt != 0) 
					return rt;
				
				return ((ParamComparator)obj).toBuffer(buf, key);
				
			}
		default:
			{
				int rt = -5;
				Log.logErr(rt, "not supported;key=%s;type=%d", key, type);
				return rt;
			}
		}
		
	}
	
	/**
	 * @return decoded object, null on error
	 * */
	public static Object parseObject(FaiBuffer buf, Ref<Integer> keyRef)
	{
		// Decodes without a ParamDef, so nested Params and lists get no definition.
		return parseObject(buf, keyRef, null);
	}

	/**
	 * Reads the field header carrying the type code and returns its key through keyRef, then
	 * decodes the value. Any failure returns null.
	 */
	public static Object parseObject(FaiBuffer buf, Ref<Integer> keyRef, ParamDef objDef)
	{
	   	int rt = -1;
	   	
	   	if(buf == null)
	   	{
	   		rt = -2;
		   	Log.logErr(rt,"arg err");
	   		return null;
	   	}
	   	
	   	Ref<Byte> objTypeTypeRef = new Ref<Byte>();
	   	rt = buf.decodeDef(keyRef, objTypeTypeRef);
	   	if(rt != 0)
	   	{
	   		return null;
	   	}
	   	
	   	// The type code field must be a varint; any other wire type means the data was not written
	   	// by toBuffer.
	   	if(objTypeTypeRef.value.byteValue() != FaiBuffer.Type.VARINT)
	   	{
	   		rt = -5;
	   		Log.logErr(rt,"codec obj-type type err;type=%d",objTypeTypeRef.value);
	   		return null;
	   	}
	   	
	   	Ref<Object> objRef = new Ref<Object>();
	   	
	   	// decodeObject continues from the type code value, which comes right after the header just
	   	// consumed.
	   	rt = decodeObject(buf,objRef,objDef);
	   	if(rt != 0)
	   	{
	   		return null;
	   	}
	   	
	   	return objRef.value;
	}
	
	/**
	 * @param objDef 当序列化数据中有Param或者List时,此处提供支持解码的ParamDef def
	 * @return 0 success
	 */
	public static int decodeObject(FaiBuffer buf,Ref<Object> objRef, ParamDef objDef)
	{
	   	int rt = -1;
	   	
	   	// Returns -2 on a null buffer or null output holder.
	   	if(buf == null || objRef == null){
	   		rt = -2;
		   	Log.logErr(rt,"arg err");
			return rt;
		}
	   	
	   	// The caller must already have consumed the type code's field header, as parseObject does.
	   	Ref<Integer> objTypeRef = new Ref<>();
	   	rt = buf.decodeVarint(objTypeRef);
	   	if(rt != 0) {
			return rt;
		}
	   	
	   	Ref<Byte> bufTypeRef = new Ref<Byte>();
	   	// The value's header is read without its key, since both fields share one.
	   	rt = buf.decodeDef(null, bufTypeRef);
	   	if(rt != 0)
	   	{
	   		return rt;
	   	}
	   	
	   	byte objType = objTypeRef.value.byteValue();
	   	byte bufType = bufTypeRef.value.byteValue();
	   	// Each case checks the value's wire type and returns -5 on a mismatch before reading any
	   	// value bytes.
	   	switch (objType)
		{
		case Var.Type.INT:
			{
				if(bufType != FaiBuffer.Type.VARINT)
				{
					rt = -5;
					Log.logErr(rt,"key type not match");
					return rt;
				}
				
			   	Ref<Integer> valueRef = new Ref<>();
			   	rt = buf.decodeVarint(valueRef);
			   	if(rt != 0) {
					return rt;
				}
			   	objRef.value = valueRef.value;
			   	return rt;
			}
		case Var.Type.FLOAT:
			{
				if(bufType != FaiBuffer.Type.VARINT)
				{
					rt = -5;
					Log.logErr(rt,"key type not match");
					return rt;
				}
				
			   	Ref<Integer> valueRef = new Ref<>();
			   	rt = buf.decodeVarint(valueRef);
			   	if(rt != 0) {
					return rt;
				}
			   	// Float is carried as its IEEE bit pattern: 1065353216 decodes to 1.0f.
			   	objRef.value = Float.intBitsToFloat(valueRef.value);
			   	return rt;
			}
		case Var.Type.LONG:
			{
				if(bufType != FaiBuffer.Type.VARLONG)
				{
					rt = -5;
					Log.logErr(rt,"key type not match");
					return rt;
				}
				
			   	Ref<Long> valueRef = new Ref<>();
			   	rt = buf.decodeVarlong(valueRef);
			   	if(rt != 0) {
					return rt;
				}
			   	objRef.value = valueRef.value;
			   	return rt;
			}
		case Var.Type.DOUBLE:
			{
				if(bufType != FaiBuffer.Type.VARLONG)
				{
					rt = -5;
					Log.logErr(rt,"key type not match");
					return rt;
				}
				
			   	Ref<Long> valueRef = new Ref<>();
			   	rt = buf.decodeVarlong(valueRef);
			   	if(rt != 0) {
					return rt;
				}
			   	// Double is carried the same way as the bits of a long.
			   	objRef.value = Double.longBitsToDouble(valueRef.value);
			   	return rt;
			}
		case Var.Type.STRING:
			{
				if(bufType != FaiBuffer.Type.LEN_BYTES){
					rt = -5;
					Log.logErr(rt,"key type not match");
					return rt;
				}
				
			   	Ref<String> valueRef = new Ref<>();
			   	rt = buf.decodeString(valueRef);
			   	if(rt != 0){
					return rt;
				}
			   	objRef.value = valueRef.value;
			   	return rt;
			}
		case Var.Type.BYTE_BUFFER:
			{
				if(bufType != FaiBuffer.Type.LEN_BYTES)
				{
					rt = -5;
					Log.logErr(rt,"key type not match");
					return rt;
				}
				
			   	Ref<ByteBuffer> valueRef = new Ref<>();
			   	rt = buf.decodeLenBytes(valueRef);
			   	if(rt != 0) {
					return rt;
				}
			   	objRef.value = valueRef.value;
			   	return rt;
			}
		case Var.Type.BOOLEAN:
			{
				
				if(bufType != FaiBuffer.Type.VARINT)
				{
					rt = -5;
					Log.logErr(rt,"key type not match");
					return rt;
				}
				
			   	Ref<Integer> valueRef = new Ref<>();
			   	rt = buf.decodeVarint(valueRef);
			   	if(rt != 0) {
					return rt;
				}
			   	
			   	// Only exactly 1 becomes true; any other decoded integer is false.
			   	objRef.value = valueRef.value==1;
			   	return rt;
			}
		case Var.Type.CALENDAR:
			{
				if(bufType != FaiBuffer.Type.VARLONG)
				{
					rt = -5;
					Log.logErr(rt,"decodeParamRecord err key type not match");
					return rt;
				}
				
			   	Ref<Long> valueRef = new Ref<>();
			   	rt = buf.decodeVarlong(valueRef);
			   	if(rt != 0) {
					return rt;
				}
			   	// Calendar.getInstance uses the default time zone and locale; only the instant
			   	// comes from the data.
			   	Calendar cal = Calendar.getInstance();
			   	cal.setTimeInMillis(valueRef.value);
			   	objRef.value = cal;
			   	return rt;
			}
		case Var.Type.PARAM:
			{
				if(bufType != FaiBuffer.Type.GROUP_BEG)
				{
					rt = -5;
					Log.logErr(rt,"key type not match");
					return rt;
				}
				
			   	Param value = new Param();
			   	// objDef is passed down so the nested Param can be decoded against its definition.
			   	rt = Param.decodeParam(buf, value, objDef);
			   	if(rt != 0) {
					return rt;
				}
			   	objRef.value = value;
			   	return rt;
			}
		case Var.Type.FAI_LIST:
			{
				if(bufType != FaiBuffer.Type.GROUP_BEG)
				{
					rt = -5;
					Log.logErr(rt,"key type not match");
					return rt;
				}
				
			   	// Decoded lists always hold Object elements, whatever their element type was when
			   	// encoded.
			   	FaiList<Object> value = new FaiList<>();
			   	rt = FaiList.decodeList(buf, value, objDef);
			   	if(rt != 0){
					return rt;
				}
			   	objRef.value = value;
			   	return rt;
			}
		case Var.Type.PAIR:
			{
				if(bufType != FaiBuffer.Type.GROUP_BEG)
				{
					rt = -5;
					Log.logErr(rt,"key type not match");
					return rt;
				}
				
			   	Pair<Object, Object> value = new Pair<>();
			   	rt = Pair.decodePair(buf, value, objDef);
			   	if(rt != 0){
					return rt;
				}
			   	objRef.value = value;
			   	return rt;
			}
		case Var.Type.BYTE:
			{
				if(bufType != FaiBuffer.Type.VARINT)
				{
					rt = -5;
					Log.logErr(rt,"key type not match");
					return rt;
				}
				
			   	Ref<Integer> valueRef = new Ref<>();
			   	rt = buf.decodeVarint(valueRef);
			   	if(rt != 0) {
					return rt;
				}
			   	// byteValue keeps only the low 8 bits of the decoded int.
			   	objRef.value = valueRef.value.byteValue();
			   	return rt;
			}
		case Var.Type.SHORT:
			{
				if(bufType != FaiBuffer.Type.VARINT)
				{
					rt = -5;
					Log.logErr(rt,"key type not match");
					return rt;
				}
				
			   	Ref<Integer> valueRef = new Ref<>();
			   	rt = buf.decodeVarint(valueRef);
			   	if(rt != 0) {
					return rt;
				}
			   	objRef.value = valueRef.value.shortValue();
			   	return rt;
			}
		case Var.Type.NULL:
			{
				if(bufType != FaiBuffer.Type.VARINT)
				{
					rt = -5;
					Log.logErr(rt,"key type not match");
					return rt;
				}
				
			   	Ref<Integer> valueRef = new Ref<>();
			   	rt = buf.decodeVarint(valueRef);
			   	if(rt != 0) {
					return rt;
				}
			   	// Rebuilds the Null marker from the type code that toBuffer stored.
			   	objRef.value = new Null(valueRef.value.intValue());
			   	return rt;
			}
		case Var.Type.PARAM_MATCHER:
			{
				if(bufType != FaiBuffer.Type.GROUP_BEG)
				{
					rt = -5;
					Log.logErr(rt,"key type not match");
					return rt;
				}
				
			   	ParamMatcher value = new ParamMatcher();
			   	// Matchers and comparators decode without objDef; the updater below receives it.
			   	rt = ParamMatcher.decodeParamMatcher(buf, value);
			   	if(rt != 0) {
					return rt;
				}
			   	objRef.value = value;
			   	return rt;
			}
		case Var.Type.PARAM_UPDATER:
			{
				if(bufType != FaiBuffer.Type.GROUP_BEG)
				{
					rt = -5;
					Log.logErr(rt,"key type not match");
					return rt;
				}
				
			   	ParamUpdater value = new ParamUpdater();
			   	rt = ParamUpdater.decodeParamUpdater(buf, value, objDef);
			   	if(rt != 0) {
					return rt;
				}
			   	objRef.value = value;
			   	return rt;
			}
		case Var.Type.PARAM_COMPARATOR:
			{
				if(bufType != FaiBuffer.Type.GROUP_BEG)
				{
					rt = -5;
					Log.logErr(rt,"key type not match");
					return rt;
				}
				
			   	ParamComparator value = new ParamComparator();
			   	rt = ParamComparator.decodeParamComparator(buf, value);
			   	if(rt != 0) {
					return rt;
				}
			   	objRef.value = value;
			   	return rt;
			}
		default:
			{
				// OBJECT, UNKNOW and any unlisted code end here with -5.
				rt = -5;
				Log.logErr(rt,"unsupported;type=%d",objType);
				return rt;
			}
		}
	}
	
}
