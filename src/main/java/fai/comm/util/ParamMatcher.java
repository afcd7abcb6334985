/*
 * Filters Param records against an ordered list of conditions, and also writes the same conditions
 * as a parameterized SQL WHERE fragment, a binary FaiBuffer group, base64 text or a JSON list.
 * Each Cond is either a key/op/value test (with a mask for the bitwise ops) or a nested
 * ParamMatcher, and each is tagged and or or. match folds the results strictly left to right, so
 * a, and b, or c means (a and b) or c. getSql emits one ? per bound value, and setStmt, called on
 * the same unchanged matcher, binds values in that exact order from a caller-chosen index.
 * toBuffer and decodeParamMatcher mirror each other field by field. Every decoder rebuilds
 * conditions through the and/or builders, which log and drop invalid ones.
 */
package fai.comm.util;

import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * 该类用于bean列表的条件匹配。【注意】浮点数会存在精度问题，注意比较方式，尽量避免使用等号
 * <p>
 * 【使用说明】操作符“=”，“<>”，"<",">","<=",“>=”，“like”都适用字符串和数字，操作符“=”比较字符串时会忽略字符串尾部（Str.trimTail）； 操作符“=”，“<>”，适用于“Null”比较；<br>
 * 操作符'&'，“&<>”用于mask标志，这2种操作数需要提供mask字段。<br>
 * 操作符“w”空格分割单词匹配；<br>
 * 操作符“in”数组或列表匹配; 操作符“not in” 数组或列表取反匹配;<br>
 * 操作符“  like  ”数组或列表匹配;<br>
 * 操作符“like_head”，“not_like_head”字符串头匹配;<br>
 * 操作符“like_tail”，“not_like_tail”字符串尾匹配;<br>
 * @remark 支持多条件条件树<br>
 *         【注意】不支持Dao path的匹配。只支持单个key/value的key/op/value匹配<br>
 */
public class ParamMatcher implements Cloneable {
	/**
	 * 等于 号
	 */
	public static final String EQ = "=";
	/**
	 * 不等于 号
	 */
	public static final String NE = "<>";
	/**
	 * 小于 号
	 */
	public static final String LT = "<";
	/**
	 * 小于等于 号
	 */
	public static final String LE = "<=";
	/**
	 * 大于 号
	 */
	public static final String GT = ">";
	/**
	 * 大于等于 号
	 */
	public static final String GE = ">=";
	/**
	 * 字符串包含（忽略大小写）
	 * <p>
	 * 【注意】数字的字符串化不能配大小写
	 */
	public static final String LK = "like";

	/**
	 * 字符串不包含（忽略大小写）
	 * <p>
	 * 【注意】数字的字符串化不能配大小写
	 */
	public static final String NOT_LK = "not like";
	/**
	 * 字符串头部包含（忽略大小写）
	 * <p>
	 * 【注意】数字的字符串化不能配大小写
	 */
	public static final String LK_HEAD = "like_head";
	/**
	 * 字符串头部不包含（忽略大小写）
	 * <p>
	 * 【注意】数字的字符串化不能配大小写
	 */
	public static final String NOT_LK_HEAD = "not_like_head";
	/**
	 * 字符串尾部包含（忽略大小写）
	 * <p>
	 * 【注意】数字的字符串化不能配大小写
	 */
	public static final String LK_TAIL = "like_tail";
	/**
	 * 字符串尾部不包含（忽略大小写）
	 * <p>
	 * 【注意】数字的字符串化不能配大小写
	 */
	public static final String NOT_LK_TAIL = "not_like_tail";
	/**
	 * like_json_arr
	 */
	public static final String LK_JSON_ARR = "  like  ";
	/**
	 * 单词
	 * <p>
	 * 【注意】数字的字符串化不能配大小写
	 */
	public static final String WD = "w";
	/**
	 * 与运算 ，必须有有mask，mask的类型需为Integer或Long
	 */
	public static final String LAND = "&";
	/**
	 * 与运算取反 ，必须有有mask，mask的类型需为Integer或Long
	 */
	public static final String LAND_NE = "&<>";
	/**
	 * 在列表 ,只能配，数组和列表
	 */
	public static final String IN = "in";
	/**
	 * 不在列表, 只能配，数组和列表,
	 */
	public static final String NOT_IN = "not in";
	/**
	 * 等于 号
	 */
	public static final String KEY_EQ = "k=";
	/**
	 * 不等于 号
	 */
	public static final String KEY_NE = "k<>";
	/**
	 * 小于等于 号
	 */
	public static final String KEY_LE = "k<=";
	/**
	 * 大于等于 号
	 */
	public static final String KEY_GE = "k>=";
	/**
	 * 小于 号
	 */
	public static final String KEY_LT = "k<";
	/**
	 * 大于 号
	 */
	public static final String KEY_GT = "k>";

	/**
	 * 条件
	 * 
	 */
	public static class Cond {
		// 是和条件的匹配
		public boolean and;
		// 匹配的键字段
		public String key;
		// 操作符
		public String op;
		// mask,当”&“或是”&<>“时候有用
		public Object mask;
		// 匹配的值
		public Object value;
		// 缓存的值
		private HashSet<Object> hashValue;
		// 子条件
		public ParamMatcher matcher;

		/**
		 * One condition entry: either a key/op/value test or a nested matcher, plus the and flag
		 * that links it to the result of the entries before it. hashValue caches the in/not in
		 * list as a set across calls. This constructor leaves every field at its default (and
		 * false, all references null), so op or matcher must be set before the entry is matched,
		 * compared or encoded.
		 */
		public Cond() {
		}

		/**
		 * 条件配置
		 *
		 * @param _and
		 * @param _key
		 * @param _op
		 * @param _value
		 */
		public Cond(boolean _and, String _key, String _op, Object _value) {
			// mask stays null in this form, and match reads mask as a Long for & and &<>, so
			// bitwise conditions need the mask constructor below.
			and = _and;
			key = _key;
			op = _op;
			value = _value;
			matcher = null;
		}

		/**
		 * 位操作条件配置
		 *
		 * @param _and
		 * @param _key
		 * @param _op
		 * @param _mask
		 * @param _value
		 */
		public Cond(boolean _and, String _key, String _op, Object _mask, Object _value) {
			// mask and value should be Integer or Long. match widens an Integer to Long and casts
			// anything else straight to Long.
			and = _and;
			key = _key;
			op = _op;
			mask = _mask;
			value = _value;
			matcher = null;
		}

		/**
		 * 子条件
		 * 
		 * @param _and
		 * @param _matcher
		 */
		public Cond(boolean _and, ParamMatcher _matcher) {
			// key, op and value are cleared so that a non-null matcher alone marks the entry as
			// nested. Methods that compare key see null and skip such entries.
			and = _and;
			key = null;
			op = null;
			value = null;
			matcher = _matcher;
		}

		/**
		 * This overloads Object.equals rather than overriding it, so collections that call
		 * equals(Object), such as HashSet, still compare Cond instances by identity; remove(Cond)
		 * calls this overload directly. Nested entries compare the and flag and their sub-matchers
		 * in order. Plain entries compare and, key, op, mask (nulls allowed) and value, and ignore
		 * the cached hashValue set.
		 */
		public boolean equals(Cond cond) {
			if (cond.matcher != null || matcher != null) {
				if (cond.matcher == null || matcher == null) {
					return false;
				}
				return cond.and == and && cond.matcher.equals(matcher);
			} else {
				if (cond.and == and && cond.key.equals(key) && cond.op.equals(op) && Objects.equals(cond.mask, mask)
						&& cond.value.equals(value)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Tests one parameter value (value1) against this condition's value (value2) through a
		 * chain of op comparisons. Most ops treat null and Null alike: both missing counts as a
		 * match, and only one missing counts as a miss. Only <> and &<> flip that rule. Any op
		 * outside the chain logs and yields false, as does in/not in when the condition value is
		 * not a FaiList.
		 */
		public boolean match(Object value1) {
			// value1 是参数表的值，value2是条件的值
			Object value2 = value;
			// = is stricter than an ordering compare: values of different classes never match, and
			// only a pair of Strings is compared after Str.trimTail on both. For example, Integer
			// 1 against Long 1 fails, because Integer.equals rejects any Long.
			if (op.equals(EQ)) {
				// compare == 和 “="有区别
				// 1. “=”类型必须完全相等
				// 2. “=”字符串尾部被忽略
				if (value1 == null || (value1 instanceof Null)) {
					if (value2 == null || (value2 instanceof Null)) {
						return true;
					}
					return false;
				}
				if (value2 == null || (value2 instanceof Null)) {
					return false;
				}
				if (value1 instanceof String && value2 instanceof String) {
					return Str.trimTail((String) value1).equals(Str.trimTail((String) value2));
				} else {
					return value1.equals(value2);
				}
			} else if (op.equals(NE)) {
				// <> uses plain equals with no trimming, so two Strings that = would accept after
				// trimTail can still count as different here.
				if (value1 == null || (value1 instanceof Null)) {
					if (value2 == null || (value2 instanceof Null)) {
						return false;
					}
					return true;
				}
				if (value2 == null || (value2 instanceof Null)) {
					return true;
				}
				return !value1.equals(value2);
			} else if (op.equals(LT)) {
				// The four ordering ops leave all null and type handling to ObjComparator, and a
				// new comparator is created on each call.
				ObjComparator cmpor = new ObjComparator();
				return cmpor.compare(value1, value2) < 0;
			} else if (op.equals(LE)) {
				ObjComparator cmpor = new ObjComparator();
				return cmpor.compare(value1, value2) <= 0;
			} else if (op.equals(GT)) {
				ObjComparator cmpor = new ObjComparator();
				return cmpor.compare(value1, value2) > 0;
			} else if (op.equals(GE)) {
				ObjComparator cmpor = new ObjComparator();
				return cmpor.compare(value1, value2) >= 0;
			} else if (op.equals(LAND)) {
				// For &, both sides missing counts as a match and one side missing counts as a
				// miss, before any bit arithmetic is done.
				if (value1 == null || (value1 instanceof Null)) {
					if (value2 == null || (value2 instanceof Null)) {
						return true;
					}
					return false;
				}
				if (value2 == null || (value2 instanceof Null)) {
					return false;
				}
				Long value1tmp = null;
				Long value2tmp = null;
				Long maskTmp = null;
				// Each operand is widened to Long when it is an Integer and is otherwise cast to
				// Long, so a Short, String or Double here throws ClassCastException.
				if (value1 instanceof Integer) {
					value1tmp = Long.valueOf((Integer) value1);
				} else {
					value1tmp = (Long) value1;
				}
				if (value2 instanceof Integer) {
					value2tmp = Long.valueOf((Integer) value2);
				} else {
					value2tmp = (Long) value2;
				}
				// The final test is (param & mask) == value on unboxed longs. For example, param
				// 11 (1011), mask 3 (0011) and value 3 give 11 & 3 = 3, which is a match, while
				// value 1 would miss.
				if (mask instanceof Integer) {
					maskTmp = Long.valueOf((Integer) mask);
				} else {
					maskTmp = (Long) mask;
				}
				// value2应是maskTmp的子集
				return (value1tmp & maskTmp) == value2tmp;
			} else if (op.equals(LAND_NE)) {
				// &<> inverts every outcome of &, including the null cases: both missing is a miss
				// and one missing is a match. Param 11 with mask 3 and value 1 gives 3 != 1, which
				// is a match.
				if (value1 == null || (value1 instanceof Null)) {
					if (value2 == null || (value2 instanceof Null)) {
						return false;
					}
					return true;
				}
				if (value2 == null || (value2 instanceof Null)) {
					return true;
				}
				Long value1tmp = null;
				Long value2tmp = null;
				Long maskTmp = null;
				if (value1 instanceof Integer) {
					value1tmp = Long.valueOf((Integer) value1);
				} else {
					value1tmp = (Long) value1;
				}
				if (value2 instanceof Integer) {
					value2tmp = Long.valueOf((Integer) value2);
				} else {
					value2tmp = (Long) value2;
				}
				if (mask instanceof Integer) {
					maskTmp = Long.valueOf((Integer) mask);
				} else {
					maskTmp = (Long) mask;
				}
				// value2应不是maskTmp的子集
				return (value1tmp & maskTmp) != value2tmp;

			} else if (op.equals(LK)) {
				// table包含匹配
				if (value1 == null || (value1 instanceof Null)) {
					if (value2 == null || (value2 instanceof Null)) {
						return true;
					}
					return false;
				}
				if (value2 == null || (value2 instanceof Null)) {
					return false;
				}
				// Both sides are turned into strings and lowercased, so numbers are matched on
				// their decimal text. An empty condition value is found in every string, because
				// indexOf("") is 0.
				String value1Str = value1.toString().toLowerCase();
				String value2Str = value2.toString().toLowerCase();
				if (value1Str.indexOf(value2Str) >= 0) {
					return true;
				} else {
					return false;
				}
			} else if (op.equals(NOT_LK)) {
				// table不包含匹配
				if (value1 == null || (value1 instanceof Null)) {
					// Unlike <>, the negated like forms keep the positive null rules, so both
					// sides missing still counts as a match.
					if (value2 == null || (value2 instanceof Null)) {
						return true;
					}
					return false;
				}
				if (value2 == null || (value2 instanceof Null)) {
					return false;
				}
				String value1Str = value1.toString().toLowerCase();
				String value2Str = value2.toString().toLowerCase();
				if (value1Str.indexOf(value2Str) >= 0) {
					return false;
				} else {
					return true;
				}
			} else if (op.equals(LK_HEAD)) {
				// like_head包含匹配
				if (value1 == null || (value1 instanceof Null)) {
					if (value2 == null || (value2 instanceof Null)) {
						return true;
					}
					return false;
				}
				if (value2 == null || (value2 instanceof Null)) {
					return false;
				}
				String v1 = value1.toString().toLowerCase();
				String v2 = value2.toString().toLowerCase();
				// Pattern.quote makes any regex characters in the condition value literal, and
				// Pattern.matches must consume the whole string. Because . does not match line
				// terminators by default, a parameter with a line break after the prefix does not
				// match.
				String pattern = "^(" + Pattern.quote(v2) + ").*";
				boolean isMatch = Pattern.matches(pattern, v1);
				if (isMatch) {
					return true;
				} else {
					return false;
				}
			} else if (op.equals(NOT_LK_HEAD)) {
				// not_like_head不包含匹配
				if (value1 == null || (value1 instanceof Null)) {
					if (value2 == null || (value2 instanceof Null)) {
						return true;
					}
					return false;
				}
				if (value2 == null || (value2 instanceof Null)) {
					return false;
				}
				String v1 = value1.toString().toLowerCase();
				String v2 = value2.toString().toLowerCase();
				String pattern = "^(" + Pattern.quote(v2) + ").*";
				boolean isMatch = Pattern.matches(pattern, v1);
				if (isMatch) {
					return false;
				} else {
					return true;
				}
			} else if (op.equals(LK_TAIL)) {
				// like_tail包含匹配
				if (value1 == null || (value1 instanceof Null)) {
					if (value2 == null || (value2 instanceof Null)) {
						return true;
					}
					return false;
				}
				if (value2 == null || (value2 instanceof Null)) {
					return false;
				}
				String v1 = value1.toString().toLowerCase();
				String v2 = value2.toString().toLowerCase();
				// The pattern is anchored at the end, and the .* in front must cover everything
				// before the suffix, so the same line-break rule as like_head applies.
				String pattern = ".*(" + Pattern.quote(v2) + ")$";
				boolean isMatch = Pattern.matches(pattern, v1);
				if (isMatch) {
					return true;
				} else {
					return false;
				}
			} else if (op.equals(NOT_LK_TAIL)) {
				// not_like_tail不包含匹配
				if (value1 == null || (value1 instanceof Null)) {
					if (value2 == null || (value2 instanceof Null)) {
						return true;
					}
					return false;
				}
				if (value2 == null || (value2 instanceof Null)) {
					return false;
				}
				String v1 = value1.toString().toLowerCase();
				String v2 = value2.toString().toLowerCase();
				String pattern = ".*(" + Pattern.quote(v2) + ")$";
				boolean isMatch = Pattern.matches(pattern, v1);
				if (isMatch) {
					return false;
				} else {
					return true;
				}
			} else if (op.equals(LK_JSON_ARR)) {
				// like json_arr包含匹配
				if (value1 == null || (value1 instanceof Null)) {
					if (value2 == null || (value2 instanceof Null)) {
						return true;
					}
					return false;
				}
				if (value2 == null || (value2 instanceof Null)) {
					return false;
				}
				// value1 is read as the text of a list and parsed by the element type that value2
				// has. String elements are compared with value2 lowercased, and numbers are
				// compared by their boxed type. A value2 of any other type, such as Boolean, never
				// matches, and a null list from the parser is a miss.
				String value1Str = value1.toString().toLowerCase();
				String value2Str = value2.toString().toLowerCase();

				if (value2 instanceof String) {
					FaiList<String> list = FaiList.parseStringList(value1Str);
					if (list != null && list.contains(value2Str)) {
						return true;
					}
				} else if (value2 instanceof Integer) {
					FaiList<Integer> list = FaiList.parseIntList(value1Str);
					if (list != null && list.contains((Integer) value2)) {
						return true;
					}
				} else if (value2 instanceof Long) {
					FaiList<Long> list = FaiList.parseLongList(value1Str);
					if (list != null && list.contains((Long) value2)) {
						return true;
					}
				} else if (value2 instanceof Double) {
					FaiList<Double> list = FaiList.parseList(value1Str, Var.Type.DOUBLE);
					if (list != null && list.contains((Double) value2)) {
						return true;
					}
				} else if (value2 instanceof Float) {
					FaiList<Float> list = FaiList.parseList(value1Str, Var.Type.FLOAT);
					if (list != null && list.contains((Float) value2)) {
						return true;
					}
				} else if (value2 instanceof Short) {
					FaiList<Short> list = FaiList.parseList(value1Str, Var.Type.SHORT);
					if (list != null && list.contains((Short) value2)) {
						return true;
					}
				}
				return false;
			} else if (op.equals(WD)) {
				// 字符串按单词分割匹配
				if (value1 == null || (value1 instanceof Null)) {
					if (value2 == null || (value2 instanceof Null)) {
						return true;
					}
					return false;
				}
				if (value2 == null || (value2 instanceof Null)) {
					return false;
				}
				// Word match is case sensitive and uses the raw toString forms. It first checks
				// whether the whole parameter text equals the value, and otherwise requires one
				// word from Str.splitWord to equal it.
				String value1Str = value1.toString();
				String value2Str = value2.toString();

				if (value1Str.equals(value2Str)) {
					return true;
				}
				String value1WordList[] = Str.splitWord(value1Str);
				for (String value1Word : value1WordList) {
					if (value1Word.equals(value2Str)) {
						return true;
					}
				}
				return false;
			} else if (op.equals(IN)) {
				// in needs a FaiList as the condition value. Membership uses the elements' equals
				// and hashCode, so an Integer 5 parameter does not match a Long 5 element.
				if (value1 == null || (value1 instanceof Null)) {
					if (value2 == null || (value2 instanceof Null)) {
						return true;
					}
					return false;
				}
				if (value2 == null || (value2 instanceof Null)) {
					return false;
				}
				if (value2 instanceof FaiList) {
					@SuppressWarnings("unchecked")
					FaiList<Object> inList = (FaiList<Object>) value2;
					// hashValue is rebuilt only when it is absent or its size differs from the
					// list's size, so changing the list contents while keeping the same size keeps
					// the old set. A list that holds duplicates gives a smaller set, so the sizes
					// never agree and the set is rebuilt on every call.
					if (hashValue == null || inList.size() != hashValue.size()) {
						hashValue = new HashSet<>(inList);
					}
					return hashValue.contains(value1);
				}
			} else if (op.equals(NOT_IN)) {
				if (value1 == null || (value1 instanceof Null)) {
					if (value2 == null || (value2 instanceof Null)) {
						return true;
					}
					return false;
				}
				if (value2 == null || (value2 instanceof Null)) {
					return false;
				}
				if (value2 instanceof FaiList) {
					@SuppressWarnings("unchecked")
					FaiList<Object> inList = (FaiList<Object>) value2;
					// not in shares the same cache and rebuild rule as in, then negates the
					// lookup. A missing parameter with a missing condition value still counts as a
					// match.
					if (hashValue == null || inList.size() != hashValue.size()) {
						hashValue = new HashSet<>(inList);
					}
					return !hashValue.contains(value1);
				}
			} else {
				// An unrecognised op, including the k-ops that only match(Param) handles, is
				// logged here and falls through to false.
				Log.logErr("ParamMatcher not support;op=" + op);
			}
			return false;
		}
	}

	/**
	 * 构造函数
	 */
	public ParamMatcher(String key, String op, int mask, int target) {
		// Starts with one and-linked bitwise condition. An op other than & or &<> is logged and
		// leaves the matcher empty.
		and(key, op, mask, target);
	}

	/**
	 * 构造函数
	 */
	public ParamMatcher(String key, String op, Object value) {
		// Starts with one and-linked condition. If the builder rejects the op, the matcher stays
		// empty and then matches every non-null Param.
		and(key, op, value);
	}

	/**
	 * 构造函数
	 */
	public ParamMatcher(ParamMatcher matcher) {
		// Wraps the given matcher as a single nested and-condition, so this matcher's result
		// equals the inner one's. A null argument gives an empty matcher.
		if (matcher == null) {
			return;
		}
		m_condList.add(new Cond(true, matcher));
	}

	/**
	 * 构造函数
	 */
	public ParamMatcher() {
	}

	/**
	 * 构造函数
	 */
	public ParamMatcher(FaiList<Cond> condList) {
		// Adopts the given list as the live condition list without copying it, so later changes
		// made through either reference affect both.
		m_condList = condList;
	}

	/**
	 * True for a key-to-key op whose value is not a String. The builders use this to refuse such
	 * conditions, because match and getSql treat the value as the name of a second field.
	 */
	private boolean isKeyOp(String op, Object value) {
		return (op.equals(KEY_EQ) || op.equals(KEY_NE) || op.equals(KEY_LT) || op.equals(KEY_LE) || op.equals(KEY_GT)
				|| op.equals(KEY_GE)) && !(value instanceof String);
	}

	/**
	 * 创建条件
	 *
	 * @param key
	 *            匹配key
	 * @param mask
	 *            位操作的值
	 * 
	 * @param value
	 *            match 的value
	 * 
	 * @remark 按与连接
	 */
	public void and(String key, String op, int mask, int value) {
		// mask and value are boxed as Integer here, which the bitwise branches of match and
		// toBuffer both accept.
		if (!op.equals(LAND) && !op.equals(LAND_NE)) {
			Log.logErr("op invalidate:" + op);
			return;
		}
		m_condList.add(new Cond(true, key, op, mask, value));
	}

	/**
	 * 创建条件
	 *
	 * @param key
	 *            匹配key
	 * @param op
	 *            数据库操作运算子
	 * @param value
	 *            比较值
	 * @remark 按与连接
	 */
	public void and(String key, String op, Object value) {
		// Any op other than the two bitwise ones and the invalid k-op case is stored without
		// further checks. An unknown op is therefore kept, and match later logs it and returns
		// false.
		if (op.equals(LAND) || op.equals(LAND_NE)) {
			Log.logErr("op invalidate:" + op);
		} else if (isKeyOp(op, value)) {
			Log.logErr("value invalidate:" + op);
		} else {
			m_condList.add(new Cond(true, key, op, value));
		}
	}

	/**
	 * 创建条件
	 *
	 * @param key
	 *            匹配key
	 * @param op
	 *            数据库操作运算子
	 * @param mask
	 *            mask值
	 * @param value
	 *            比较值
	 * @remark 按与连接
	 */
	public void and(String key, String op, Object mask, Object value) {
		// Both mask and value must be Integer or Long. A rejected call only logs, and since the
		// method returns nothing the caller gets no sign that the condition was dropped.
		if (!op.equals(LAND) && !op.equals(LAND_NE)) {
			Log.logErr("op invalidate:" + op);
		} else if (!(mask instanceof Integer) && !(mask instanceof Long)) {
			Log.logErr("mask invalidate:" + mask);
		} else if (!(value instanceof Integer) && !(value instanceof Long)) {
			Log.logErr("value invalidate:" + value);
		} else {
			m_condList.add(new Cond(true, key, op, mask, value));
		}
	}

	/**
	 * 创建条件
	 *
	 * @param matcher
	 * @remark 按与连接
	 */
	public void and(ParamMatcher matcher) {
		// A null matcher is ignored. An empty one is stored and always matches, while getSql and
		// toString skip it with a log.
		if (matcher == null) {
			return;
		}
		m_condList.add(new Cond(true, matcher));
	}

	/**
	 * 创建条件
	 *
	 * @param key
	 *            匹配key
	 * @param op
	 *            数据库操作运算子
	 * @param value
	 *            比较值
	 * @remark 按或连接
	 */
	public void or(String key, String op, Object value) {
		// Applies the same checks as the and form, but stores the entry with and set to false, so
		// match ors it with the running result.
		if (op.equals(LAND) || op.equals(LAND_NE)) {
			Log.logErr("op invalidate:" + op);
		} else if (isKeyOp(op, value)) {
			Log.logErr("value invalidate:" + op);
		} else {
			m_condList.add(new Cond(false, key, op, value));
		}
	}

	/**
	 * 创建条件
	 *
	 * @param key
	 *            匹配key
	 * @param mask
	 *            位操作的值
	 * 
	 * @param value
	 *            match 的value
	 * 
	 * @remark 按或连接
	 */
	public void or(String key, String op, int mask, int value) {
		// Or-linked bitwise form. Any op other than & and &<> is rejected with a log.
		if (!op.equals(LAND) && !op.equals(LAND_NE)) {
			Log.logErr("op invalidate:" + op);
			return;
		}
		m_condList.add(new Cond(false, key, op, mask, value));
	}

	/**
	 * 创建条件
	 *
	 * @param key
	 *            匹配key
	 * @param op
	 *            数据库操作运算子
	 * @param mask
	 *            mask值
	 * @param value
	 *            比较值
	 * @remark 按或连接
	 */
	public void or(String key, String op, Object mask, Object value) {
		// Or-linked counterpart of the Object mask builder, with the same type checks.
		if (!op.equals(LAND) && !op.equals(LAND_NE)) {
			Log.logErr("op invalidate:" + op);
		} else if (!(mask instanceof Integer) && !(mask instanceof Long)) {
			Log.logErr("mask invalidate:" + mask);
		} else if (!(value instanceof Integer) && !(value instanceof Long)) {
			Log.logErr("value invalidate:" + value);
		} else {
			m_condList.add(new Cond(false, key, op, mask, value));
		}
	}

	/**
	 * 创建条件
	 *
	 * @param matcher
	 * @remark 按或连接
	 */
	public void or(ParamMatcher matcher) {
		// Adds a nested or-condition. The sub-matcher is held by reference, so later changes to it
		// also change this matcher.
		if (matcher == null) {
			return;
		}
		m_condList.add(new Cond(false, matcher));
	}

	/**
	 * 是否为空
	 *
	 * @return boolean
	 */
	public boolean isEmpty() {
		// Looks only at the top-level list, so a matcher that holds just an empty nested matcher
		// is not empty.
		return m_condList.isEmpty();
	}

	/**
	 * 获取指定key和运算子的第一个条件值
	 *
	 * @param key
	 *            匹配key
	 * @param op
	 *            运算子
	 * @return 条件值，未找到返回null
	 */
	public Object getValue(String key, String op) {
		// Returns the value of the first top-level plain condition with this key and op. Nested
		// matchers are not searched. Null is returned both when nothing matches and when the found
		// value is itself null.
		for (int i = 0; i < m_condList.size(); i++) {
			Cond cond = m_condList.get(i);
			if (cond.matcher == null && cond.key.equals(key) && cond.op.equals(op)) {
				return cond.value;
			}
		}
		return null;
	}

	/**
	 * 获取特定运算子的条件列表
	 *
	 * @param op
	 *            运算子
	 * @return List
	 */
	public FaiList<Cond> getCondList(String op) {
		// Builds a new list, but the Cond objects in it are this matcher's own, so editing them
		// edits this matcher. Nested conditions are left out.
		FaiList<Cond> condList = new FaiList<Cond>();

		for (int i = 0; i < m_condList.size(); i++) {
			Cond cond = m_condList.get(i);
			if (cond.matcher == null && cond.op.equals(op)) {
				condList.add(cond);
			}
		}
		return condList;
	}

	/**
	 * <p>
	 * 取得原始列表
	 * </p>
	 * 
	 * @return ParamMatcher 原始列表
	 */
	public FaiList<Cond> getRawCondList() {
		// Returns the live list itself, so adding or removing entries through it bypasses the
		// validation in and/or.
		return m_condList;
	}

	/**
	 * 去除特定条件
	 * 
	 * @param cond
	 */
	public void remove(Cond cond) {
		// Removes at most the first entry that is equal by Cond.equals(Cond), so a duplicated
		// condition needs one call per copy.
		if (cond == null) {
			return;
		}
		for (int i = 0; i < m_condList.size(); i++) {
			if (m_condList.get(i).equals(cond)) {
				m_condList.remove(i);
				break;
			}
		}
		return;
	}

	/**
	 * To remove condition items by a key param
	 *
	 * @param key
	 *            key to compare
	 */
	public void remove(String key) {
		if (key == null) {
			return;
		}

		// Walks backwards so that removing index i does not shift entries that are still to be
		// checked. Only top-level plain entries can match, since nested entries have a null key.
		for (int i = m_condList.size() - 1; i >= 0; i--) {
			Cond cond = m_condList.get(i);
			if (key.equals(cond.key)) {
				m_condList.remove(i);
			}
		}
	}

	/**
	 * To remove condition items by a key param
	 *
	 * @param key
	 *            key to compare
	 * @param op
	 *            operator to compare
	 */
	public void remove(String key, String op) {
		if (key == null || op == null) {
			return;
		}
		// Uses the same backward walk but matches key and op together, so other ops on the same
		// key are kept.
		for (int i = m_condList.size() - 1; i >= 0; i--) {
			if (key.equals(m_condList.get(i).key) && op.equals(m_condList.get(i).op)) {
				m_condList.remove(i);
			}
		}
	}

	/**
	 * 匹配参数表
	 *
	 * @param param
	 *            目标参数表
	 * @return boolean 目标参数表是否符合条件
	 */
	public boolean match(Param param) {
		// A null Param never matches, even when there are no conditions.
		if (param == null) {
			return false;
		}
		if (m_condList.isEmpty()) {
			// 空条件表示任何匹配
			return true;
		}
		// The running result. Its initial true is overwritten by the first entry, because the
		// combining step is skipped when i is 0.
		boolean match = true;

		for (int i = 0; i < m_condList.size(); i++) {
			Cond cond = m_condList.get(i);
			boolean oldMatch = match;

			// A nested matcher is evaluated recursively against the same Param, and its result is
			// then combined like any plain entry.
			if (cond.matcher != null) {
				match = cond.matcher.match(param);
			} else {
				// paramValue 是参数表的值，cond.value是条件的值
				if (cond.op.equals(ParamMatcher.KEY_EQ)) {
					// The k-ops compare two fields of the same Param: the field named by cond.key
					// against the field named by cond.value. For example, k< with key start and
					// value end matches when start < end.
					match = Var.equals(param.getObject(cond.key), param.getObject((String) cond.value));
				} else if (cond.op.equals(ParamMatcher.KEY_NE)) {
					match = !Var.equals(param.getObject(cond.key), param.getObject((String) cond.value));
				} else if (cond.op.equals(ParamMatcher.KEY_LT)) {
					match = new ObjComparator().compare(param.getObject(cond.key), param.getObject((String) cond.value)) < 0;
				} else if (cond.op.equals(ParamMatcher.KEY_LE)) {
					match = new ObjComparator().compare(param.getObject(cond.key), param.getObject((String) cond.value)) <= 0;
				} else if (cond.op.equals(ParamMatcher.KEY_GT)) {
					match = new ObjComparator().compare(param.getObject(cond.key), param.getObject((String) cond.value)) > 0;
				} else if (cond.op.equals(ParamMatcher.KEY_GE)) {
					match = new ObjComparator().compare(param.getObject(cond.key), param.getObject((String) cond.value)) >= 0;
				} else {
					// All other ops pass the field's value, which is null if the field is absent,
					// to Cond.match.
					Object paramValue = param.getObject(cond.key);
					match = cond.match(paramValue);
				}
			}
			// Combination is strictly left to right, with no precedence and no short-circuit. For
			// a, or b, and c with results true, false and false, the running result goes true,
			// then true or false = true, then true and false = false. The first entry's own and
			// flag is never used.
			if (i != 0) {
				if (cond.and) {
					// and
					if (oldMatch && match) {
						match = true;
					} else {
						match = false;
					}
				} else {
					// or
					if (!oldMatch && !match) {
						match = false;
					} else {
						match = true;
					}
				}
			}
		}
		return match;
	}

	/**
	 * 比较两个匹配器的条件是否相同
	 *
	 * @param matcher
	 *            匹配器
	 * @return boolean
	 */
	public boolean equals(ParamMatcher matcher) {
		// Order matters: two matchers with the same conditions in a different order are not equal.
		// Like Cond.equals, this is an overload, so equals(Object) still compares by identity.
		if (matcher == null) {
			return false;
		}
		if (m_condList.size() != matcher.m_condList.size()) {
			return false;
		}
		for (int i = 0; i < m_condList.size(); i++) {
			if (!m_condList.get(i).equals(matcher.m_condList.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取sql指令串
	 *
	 * @return 指令串
	 */
	public String getSql() {
		// 构造sql指令串
		if (m_condList.size() == 0) {
			// An empty matcher yields an empty string, not an always-true condition.
			return "";
		}
		// sqlTmp collects the current run of plain conditions and sqlAll holds the finished text.
		// A nested matcher closes the run by wrapping sqlTmp in parentheses before its connector.
		// For example, a and b, or nested S, and c gives ((a=?) and (b=?)) or (S) and (c=?).
		String sqlAll = "";
		String sqlTmp = "";

		for (int i = 0; i < m_condList.size(); i++) {
			Cond cond = m_condList.get(i);
			// 有子条件递归构造子条件
			if (cond.matcher != null) {
				if (!cond.matcher.isEmpty()) {
					if (i != 0) {
						if (cond.and) {
							// and
							if (sqlTmp.isEmpty()) {
								sqlAll += " and ";
							} else {
								sqlAll += ("(" + sqlTmp + ") and ");
							}
						} else {
							// or
							if (sqlTmp.isEmpty()) {
								sqlAll += " or ";
							} else {
								sqlAll += ("(" + sqlTmp + ") or ");
							}
						}
					}
					sqlTmp = "";
					sqlAll += "(" + cond.matcher.getSql() + ")";
				} else {
					// An empty nested matcher adds no text and no connector, and setStmt binds
					// nothing for it, so the placeholders stay aligned.
					Log.logErr("sub matcher is empty;i=%d;", i);
				}
			} else {
				if (i != 0) {
					if (cond.and) {
						// and
						if (sqlTmp.isEmpty()) {
							sqlAll += " and ";
						} else {
							sqlTmp += " and ";
						}
					} else {
						// or
						if (sqlTmp.isEmpty()) {
							sqlAll += " or ";
						} else {
							sqlTmp += " or ";
						}
					}
				}
				if (cond.op.equals(WD)) {
					// 单词匹配
					Log.logErr("ParamMatcher not support;op=" + cond.op);
					// w has no SQL form. It is logged and written as an equality test, and setStmt
					// binds the value once to fill it.
					sqlTmp += "(" + cond.key + "=" + "?" + ")";
				} else if (cond.op.equals(LAND)) {
					// Bitwise ops take two placeholders, mask first and then value, which is the
					// order in which setStmt binds them.
					sqlTmp += "(" + cond.key + "&" + "?" + "=" + "?" + ")";
				} else if (cond.op.equals(LAND_NE)) {
					sqlTmp += "(" + cond.key + "&" + "?" + "<>" + "?" + ")";
				} else if (cond.op.equals(LK)) {
					// 字符串包含匹配
					sqlTmp += "(" + cond.key + " " + cond.op + " " + "?" + ")";
				} else if (cond.op.equals(NOT_LK)) {
					// 字符串不包含匹配
					sqlTmp += "(" + cond.key + " " + cond.op + " " + "?" + ")";
				} else if (cond.op.equals(LK_HEAD)) {
					// like_head包含匹配
					sqlTmp += "(" + cond.key + " like " + "?" + ")";
				} else if (cond.op.equals(NOT_LK_HEAD)) {
					// not_like_head不包含匹配
					sqlTmp += "(" + cond.key + " not like " + "?" + ")";
				} else if (cond.op.equals(LK_TAIL)) {
					// like_tail包含匹配
					sqlTmp += "(" + cond.key + " like " + "?" + ")";
				} else if (cond.op.equals(NOT_LK_TAIL)) {
					// not_like_tail不包含匹配
					sqlTmp += "(" + cond.key + " not like " + "?" + ")";
				} else if (cond.op.equals(LK_JSON_ARR)) {
					// 使用“like”支持json数组
					sqlTmp += "( (" + cond.key + " " + cond.op + " " + "?" + ")"
							+ " or " + "(" + cond.key + " " + cond.op + " " + "?" + ")"
							+ " or " + "(" + cond.key + " " + cond.op + " " + "?" + ")"
							+ " or " + "(" + cond.key + " " + cond.op + " " + "?" + ")"
							+ ")";
				} else if (cond.op.equals(IN)) {
					// in with a non-empty list writes one ? per element, so three elements give
					// key in (?, ?, ?). The trailing comma and space are cut at the last comma.
					if (cond.value instanceof FaiList) {
						// in操作
						@SuppressWarnings("unchecked")
						FaiList<Object> inList = (FaiList<Object>) cond.value;
						if (inList != null && inList.size() != 0) {
							StringBuilder inStr = new StringBuilder();
							for (int j = 0; j < inList.size(); j++) {
								inStr.append("?" + ", ");
							}
							sqlTmp += "(" + cond.key + " " + cond.op + " ("
									+ inStr.substring(0, inStr.lastIndexOf(",")) + "))";
						} else {
							// An empty list or a non-list value turns in into the literal false
							// and not in into true, and setStmt binds nothing for either.
							sqlTmp += "false";
						}
					} else {
						sqlTmp += "false";
					}
				} else if (cond.op.equals(NOT_IN)) {
					if (cond.value instanceof FaiList) {
						// not_in操作
						@SuppressWarnings("unchecked")
						FaiList<Object> inList = (FaiList<Object>) cond.value;
						if (inList != null && inList.size() != 0) {
							StringBuilder inStr = new StringBuilder();
							for (int j = 0; j < inList.size(); j++) {
								inStr.append("?" + ", ");
							}
							sqlTmp += "(" + cond.key + " " + cond.op + " ("
									+ inStr.substring(0, inStr.lastIndexOf(",")) + "))";
						} else {
							sqlTmp += "true";
						}
					} else {
						sqlTmp += "true";
					}
				} else if (cond.op.equals(EQ) && (cond.value instanceof Null)) {
					// null=
					sqlTmp += "(" + cond.key + " is null)";
				} else if (cond.op.equals(NE) && (cond.value instanceof Null)) {
					// null!=
					sqlTmp += "(" + cond.key + " is not null)";
				} else if (cond.op.equals(ParamMatcher.KEY_EQ)) {
					// k-ops place cond.value into the text as a second column name, so no
					// placeholder is written and setStmt binds nothing.
					sqlTmp += "(" + cond.key + "=" + cond.value + ")";
				} else if (cond.op.equals(ParamMatcher.KEY_NE)) {
					sqlTmp += "(" + cond.key + "<>" + cond.value + ")";
				} else if (cond.op.equals(ParamMatcher.KEY_LT)) {
					sqlTmp += "(" + cond.key + "<" + cond.value + ")";
				} else if (cond.op.equals(ParamMatcher.KEY_LE)) {
					sqlTmp += "(" + cond.key + "<=" + cond.value + ")";
				} else if (cond.op.equals(ParamMatcher.KEY_GT)) {
					sqlTmp += "(" + cond.key + ">" + cond.value + ")";
				} else if (cond.op.equals(ParamMatcher.KEY_GE)) {
					sqlTmp += "(" + cond.key + ">=" + cond.value + ")";
				} else {
					// normal sql
					sqlTmp += "(" + cond.key + cond.op + "?" + ")";
				}
			}
		}
		// The remaining ops, including = and <> with a non-Null value and the plain comparisons,
		// were written as (key op ?) with no spaces, so the stored op goes into the SQL as it is.
		// The last run of plain conditions is appended without extra parentheses.
		return sqlAll + sqlTmp;
	}

	/**
	 * 使用Prepared staement.<br>
	 * 将PreparedStatement相关参数编码。<br>
	 *
	 * @param stmt
	 *            预编译statement<br>
	 * @param start
	 *            对象起始列号<br>
	 * @param refNext
	 *            本次参数编码结束时的下一个列索引值返回引用。<br>
	 * @return 0：成功，非0：错误码。
	 */
	public int setStmt(PreparedStatement stmt, int start, Ref<Integer> refNext) {
		// Returns -110 when stmt is null, and otherwise the first nonzero code from Dao.setStmt.
		// Parameters bound before a failure stay set on the statement.
		int rt = -110;

		if (stmt == null) {
			return rt;
		}
		// index advances once for each ? that getSql wrote, in the same traversal order. refNext
		// receives the first unused index. For example, start 1 with conditions a =, b & and c in
		// with three elements ends at 1 + 1 + 2 + 3 = 7.
		int index = start;

		for (Cond cond : m_condList) {
			// 有子条件递归构造子条件
			if (cond.matcher != null) {
				// A nested matcher binds from the current index and reports where it stopped
				// through refIndex, and the outer loop continues from there.
				Ref<Integer> refIndex = new Ref<>();

				rt = cond.matcher.setStmt(stmt, index, refIndex);
				if (rt != 0) {
					return rt;
				}
				index = refIndex.value;
			} else {
				if (cond.op.equals(ParamMatcher.WD)) {
					// 单词匹配
					Log.logErr("ParamMatcher not support;op=" + cond.op);
					rt = Dao.setStmt(stmt, index, cond.value);
					if (rt != 0) {
						return rt;
					}
					index++;
				} else if (cond.op.equals(ParamMatcher.LAND) || cond.op.equals(ParamMatcher.LAND_NE)) {
					// Binds mask before value, matching key&?=? in getSql.
					rt = Dao.setStmt(stmt, index, cond.mask);
					if (rt != 0) {
						return rt;
					}
					index++;
					rt = Dao.setStmt(stmt, index, cond.value);
					if (rt != 0) {
						return rt;
					}
					index++;
				} else if (cond.op.equals(ParamMatcher.LK)) {
					// 字符串包含匹配
					rt = Dao.setStmt(stmt, index, "%" + cond.value + "%");
					// The pattern puts % on both sides, so value ab binds %ab%. The value is not
					// escaped, so any % or _ inside it also acts as a LIKE wildcard.
					if (rt != 0) {
						return rt;
					}
					index++;
				} else if (cond.op.equals(ParamMatcher.NOT_LK)) {
					// 字符串不包含匹配
					rt = Dao.setStmt(stmt, index, "%" + cond.value + "%");
					if (rt != 0) {
						return rt;
					}
					index++;
				} else if (cond.op.equals(ParamMatcher.LK_HEAD)) {
					// like_head包含匹配
					rt = Dao.setStmt(stmt, index, cond.value + "%");
					if (rt != 0) {
						return rt;
					}
					index++;
				} else if (cond.op.equals(ParamMatcher.NOT_LK_HEAD)) {
					// not like_head包含匹配
					rt = Dao.setStmt(stmt, index, cond.value + "%");
					if (rt != 0) {
						return rt;
					}
					index++;
				} else if (cond.op.equals(ParamMatcher.LK_TAIL)) {
					// like_tail包含匹配
					rt = Dao.setStmt(stmt, index, "%" + cond.value);
					if (rt != 0) {
						return rt;
					}
					index++;
				} else if (cond.op.equals(ParamMatcher.NOT_LK_TAIL)) {
					// not like_tail包含匹配
					rt = Dao.setStmt(stmt, index, "%" + cond.value);
					if (rt != 0) {
						return rt;
					}
					index++;
				} else if (cond.op.equals(ParamMatcher.LK_JSON_ARR)) {
					// 使用“like”支持json数组
					String escape = "";

					// Four patterns fill the four ? that getSql writes for this op. They cover the
					// value as the only, first, last or a middle element of JSON array text
					// written without spaces. Strings are wrapped in double quotes: value a gives
					// ["a"], ["a",%, %,"a"] and %,"a",%, while number 5 gives [5], [5,%, %,5] and
					// %,5,%.
					if (cond.value instanceof String) {
						escape = "\"";
					}
					rt = Dao.setStmt(stmt, index, "[" + escape + cond.value + escape + "]");
					if (rt != 0) {
						return rt;
					}
					index++;
					rt = Dao.setStmt(stmt, index, "[" + escape + cond.value + escape + ",%");
					if (rt != 0) {
						return rt;
					}
					index++;
					rt = Dao.setStmt(stmt, index, "%," + escape + cond.value + escape + "]");
					if (rt != 0) {
						return rt;
					}
					index++;
					rt = Dao.setStmt(stmt, index, "%," + escape + cond.value + escape + ",%");
					if (rt != 0) {
						return rt;
					}
					index++;
				} else if (cond.op.equals(ParamMatcher.IN)) {
					if (cond.value instanceof FaiList) {
						// in
						@SuppressWarnings("unchecked")
						FaiList<Object> inList = (FaiList<Object>) cond.value;
						// Binds one value per element, in list order, matching the placeholder
						// count. An empty or non-list value binds nothing, since its SQL literal
						// needs no parameter.
						for (Object in : inList) {
							rt = Dao.setStmt(stmt, index, in);
							if (rt != 0) {
								return rt;
							}
							index++;
						}
					}
				} else if (cond.op.equals(ParamMatcher.NOT_IN)) {
					if (cond.value instanceof FaiList) {
						// not in
						@SuppressWarnings("unchecked")
						FaiList<Object> inList = (FaiList<Object>) cond.value;
						for (Object in : inList) {
							rt = Dao.setStmt(stmt, index, in);
							if (rt != 0) {
								return rt;
							}
							index++;
						}
					}
				} else if (cond.op.equals(EQ) && (cond.value instanceof Null) || cond.op.equals(NE) && (cond.value instanceof Null)) {
					// is null / is not null 无需绑定参数
				} else if (cond.op.equals(ParamMatcher.KEY_EQ) || cond.op.equals(ParamMatcher.KEY_NE)
						|| cond.op.equals(ParamMatcher.KEY_LT) || cond.op.equals(ParamMatcher.KEY_LE)
						|| cond.op.equals(ParamMatcher.KEY_GT) || cond.op.equals(ParamMatcher.KEY_GE)) {
					// 字段间比较无需绑定参数
				} else {
					// normal sql
					rt = Dao.setStmt(stmt, index, cond.value);
					if (rt != 0) {
						return rt;
					}
					index++;
				}
			}
		}

		// refNext may be null when the caller does not need the next index.
		if (refNext != null) {
			refNext.value = index;
		}
		return 0;
	}

	/**
	 * 参数表编码
	 * <p>
	 * 【注意】：
	 * <p>
	 * 0. buf如果不为空，将会在最后写入。因此须保证buf读写指针在末尾<br>
	 * 1. 本方法可以嵌套调用编码子条件,并通过key索引<br>
	 *
	 * @param buf
	 *            编码缓冲区<br>
	 * @param key
	 *            对象键值<br>
	 * @return 0：成功，-2：buf为空，其他：错误码<br>
	 */
	public int toBuffer(FaiBuffer buf, int key) {
		// Writes one GROUP_BEG/GROUP_END group under the given key. Inside, each condition is an
		// AND flag followed either by a SUB group or by KEY, OP, MASK (bitwise ops only) and
		// VALUE, tagged with the BufferKey numbers that decodeParamMatcher expects in that order.
		// Changing a tag or the order stops data that was already encoded from being read.
		int rt = -1;

		if (buf == null) {
			rt = -2;
			Log.logErr(rt, "buf=null");
			return rt;
		}

		// On any error below, the method returns without writing GROUP_END, which leaves a partial
		// group in buf.
		buf.encodeDef(key, FaiBuffer.Type.GROUP_BEG);
		for (int i = 0; i < m_condList.size(); i++) {
			Cond cond = m_condList.get(i);

			rt = buf.putBoolean(BufferKey.AND, cond.and);
			if (rt != 0) {
				return rt;
			}
			// A nested matcher recurses with key SUB, so it writes its own begin and end markers
			// inside this group.
			if (cond.matcher != null) {
				rt = cond.matcher.toBuffer(buf, BufferKey.SUB);
				if (rt != 0) {
					return rt;
				}
			} else {
				rt = buf.putString(BufferKey.KEY, cond.key);
				if (rt != 0) {
					return rt;
				}
				rt = buf.putString(BufferKey.OP, cond.op);
				if (rt != 0) {
					return rt;
				}
				// The mask is written as an int or a long according to its runtime type, and the
				// decoder accepts it as either VARINT or VARLONG.
				if (cond.op.equals(ParamMatcher.LAND) || cond.op.equals(ParamMatcher.LAND_NE)) {
					if (cond.mask instanceof Integer) {
						rt = buf.putInt(BufferKey.MASK, (Integer) cond.mask);
						if (rt != 0) {
							return rt;
						}
					} else if (cond.mask instanceof Long) {
						rt = buf.putLong(BufferKey.MASK, (Long) cond.mask);
						if (rt != 0) {
							return rt;
						}
					} else {
						// -5 marks a mask that is neither Integer nor Long. The decoder uses the
						// same code for malformed input.
						rt = -5;
						Log.logErr("cond mask type error " + cond.mask);
						return rt;
					}
				}
				rt = Var.toBuffer(buf, BufferKey.VALUE, cond.value);
				if (rt != 0) {
					return rt;
				}
			}
		}
		buf.encodeDef(key, FaiBuffer.Type.GROUP_END);
		return 0;
	}

	/**
	 * 参数表解码
	 * <p>
	 * 【注意】：
	 * <p>
	 * 1. 解码命中不存在的key，直接失败<br>
	 *
	 * @param buf
	 *            编码缓冲区<br>
	 * @param keyRef
	 *            对象键值引用(找到后设置key)，null：使用FaiBuffer的key定义解析<br>
	 * @return 对象实例，null:失败<br>
	 */
	public static ParamMatcher parseParamMatcher(FaiBuffer buf, Ref<Integer> keyRef) {
		int rt = -1;

		if (buf == null) {
			rt = -2;
			Log.logErr(rt, "buf=null");
			return null;
		}
		Ref<Byte> typeRef = new Ref<>();

		// The first definition must open a group. The rest, up to the matching GROUP_END, is read
		// by decodeParamMatcher.
		rt = buf.decodeDef(keyRef, typeRef);
		if (rt != 0 || typeRef.value != FaiBuffer.Type.GROUP_BEG) {
			Log.logErr(rt, "decode def error");
			return null;
		}
		ParamMatcher matcher = new ParamMatcher();

		// A failed inner decode returns null rather than a partly filled matcher.
		rt = decodeParamMatcher(buf, matcher);
		if (rt != 0) {
			return null;
		}
		return matcher;
	}

	/**
	 * <p>
	 * 续上类型与长度定义，解码条件列表直到结束标记
	 * <p>
	 * 【注意】：本方法可以嵌套解码子条件，并通过key索引
	 * 
	 * @param buf
	 *            编码缓冲区<br>
	 * @param matcher
	 *            参数表对象<br>
	 * @return 0：成功，非0：错误码。<br>
	 */
	public static int decodeParamMatcher(FaiBuffer buf, ParamMatcher matcher) {
		int rt = -1;

		if (buf == null) {
			rt = -2;
			Log.logErr(rt, "buf=null");
			return rt;
		}
		// keyRef and typeRef are reused for every definition that is read, so each branch must use
		// them before the next decodeDef overwrites them.
		Ref<Integer> keyRef = new Ref<>();
		Ref<Byte> typeRef = new Ref<>();

		// Reads entries until GROUP_END. Every entry must start with an AND tag, and any other
		// leading key fails with -5.
		while (true) {
			// 依次解码每个key
			rt = buf.decodeDef(keyRef, typeRef);
			if (rt != 0) {
				return rt;
			}
			if (typeRef.value == FaiBuffer.Type.GROUP_END) {
				break;
			}
			switch (keyRef.value) {
			case BufferKey.AND: {
				// The and flag must arrive as a VARINT, and any nonzero number means and.
				if (typeRef.value != FaiBuffer.Type.VARINT) {
					rt = -5;
					Log.logErr(rt, "decode key and error");
					return rt;
				}
				Ref<Integer> condAndRef = new Ref<>();

				rt = buf.decodeVarint(condAndRef);
				if (rt != 0) {
					return rt;
				}
				boolean condAnd = condAndRef.value != 0;

				// The definition after AND decides the kind of entry: KEY begins a plain condition
				// and SUB begins a nested group.
				rt = buf.decodeDef(keyRef, typeRef);
				if (rt != 0) {
					return rt;
				}
				if (keyRef.value == BufferKey.KEY) {
					Ref<String> condKeyRef = new Ref<>();

					// decodeString reads the payload of the KEY definition that was already
					// consumed. getString below reads both the next definition and its string, and
					// that definition must be OP.
					rt = buf.decodeString(condKeyRef);
					if (rt != 0) {
						Log.logErr(rt, "decode cond key error");
						return rt;
					}
					Ref<String> condOpRef = new Ref<>();

					rt = buf.getString(keyRef, condOpRef);
					if (rt != 0 || keyRef.value != BufferKey.OP) {
						Log.logErr(rt, "decode cond op error");
						return rt != 0 ? rt : -5;
					}
					// Only the bitwise ops carry a MASK entry between OP and VALUE, mirroring
					// toBuffer.
					if (condOpRef.value.equals(ParamMatcher.LAND) || condOpRef.value.equals(ParamMatcher.LAND_NE)) {
						Ref<Byte> condMaskTypeRef = new Ref<>();
						rt = buf.decodeDef(keyRef, condMaskTypeRef);
						if (rt != 0 || keyRef.value != BufferKey.MASK) {
							Log.logErr(rt, "decode cond mask type error");
							return rt != 0 ? rt : -5;
						}
						Integer condMask = null;
						Long condMaskL = null;
						// VARINT becomes an Integer mask and VARLONG a Long mask. Any other type
						// fails with -5.
						if (condMaskTypeRef.value == FaiBuffer.Type.VARINT) {
							Ref<Integer> condMaskRef = new Ref<>();
							rt = buf.decodeVarint(condMaskRef);
							if (rt != 0) {
								Log.logErr(rt, "decode cond mask error");
								return rt;
							}
							condMask = condMaskRef.value;
						} else if (condMaskTypeRef.value == FaiBuffer.Type.VARLONG) {
							Ref<Long> condMaskRef = new Ref<>();
							rt = buf.decodeVarlong(condMaskRef);
							if (rt != 0) {
								Log.logErr(rt, "decode cond mask error");
								return rt;
							}
							condMaskL = condMaskRef.value;
						} else {
							rt = -5;
							Log.logErr(rt, "decode cond mask type error");
							return rt;
						}
						// Var.parseObject reads the next definition and its value. A null result
						// or a key other than VALUE fails the decode.
						Object condValue = Var.parseObject(buf, keyRef);
						if (condValue == null || keyRef.value != BufferKey.VALUE) {
							rt = -5;
							Log.logErr(rt, "decode cond value error");
							return rt;
						}
						// The decoded entry is added again through the public builders, so an
						// entry they reject is logged and dropped while decoding still succeeds.
						if (condAnd) {
							if (condMask != null)
								matcher.and(condKeyRef.value, condOpRef.value, condMask, condValue);
							else
								matcher.and(condKeyRef.value, condOpRef.value, condMaskL, condValue);
						} else {
							if (condMask != null)
								matcher.or(condKeyRef.value, condOpRef.value, condMask, condValue);
							else
								matcher.or(condKeyRef.value, condOpRef.value, condMaskL, condValue);
						}
					} else {
						Object condValue = Var.parseObject(buf, keyRef);
						if (condValue == null || keyRef.value != BufferKey.VALUE) {
							rt = -5;
							Log.logErr(rt, "decode cond value error");
							return rt;
						}
						if (condAnd) {
							matcher.and(condKeyRef.value, condOpRef.value, condValue);
						} else {
							matcher.or(condKeyRef.value, condOpRef.value, condValue);
						}
					}
				} else if (keyRef.value == BufferKey.SUB) {
					// The SUB definition must open a group. The recursive call consumes that
					// group's GROUP_END, so this loop resumes at the next AND.
					if (typeRef.value != FaiBuffer.Type.GROUP_BEG) {
						rt = -5;
						Log.logErr(rt, "decode key sub error");
						return rt;
					}
					ParamMatcher sub = new ParamMatcher();

					rt = decodeParamMatcher(buf, sub);
					if (rt != 0) {
						return rt;
					}
					if (condAnd) {
						// and
						matcher.and(sub);
					} else {
						// or
						matcher.or(sub);
					}
				} else {
					Log.logErr("unknown cond key=%d", keyRef.value);
					return -5;
				}
				break;
			}
			default: {
				rt = -5;
				Log.logErr("unknown key=%d", keyRef.value);
				return rt;
			}
			}
		}
		// Reached only after GROUP_END, where rt holds the 0 from the decodeDef call that read it.
		return rt;
	}

	/**
	 * 编码key
	 * 
	 *
	 */
	private static final class BufferKey {
		// 是否为AND条件
		public static final int AND = 0;
		// 条件key字段
		public static final int KEY = 1;
		// 条件op
		public static final int OP = 2;
		// 条件值字段，为一个类定义字段
		public static final int VALUE = 3;
		// 子条件的值，也是parammatcher类型
		public static final int SUB = 4;
		// 条件mask
		public static final int MASK = 5;
	}

	/**
	 * 创建一个副本
	 *
	 * @return 副本
	 */
	@Override
	public ParamMatcher clone() {
		// The copy holds the list returned by FaiList.clone, so whether the Cond entries and
		// nested matchers are shared depends on that method.
		return new ParamMatcher(m_condList.clone());
	}

	/**
	 * 输出类似sql语句的可读字符串，用于调试
	 * 
	 * @return ascii string
	 */
	@Override
	public String toString() {
		// Produces debug text that follows getSql's layout but writes values inline, quotes
		// Strings with double quotes, and wraps the result as a placeholder SELECT statement.
		if (m_condList.size() == 0) {
			return "";
		}
		String sqlAll = "";
		String sqlTmp = "";

		for (int i = 0; i < m_condList.size(); i++) {
			Cond cond = m_condList.get(i);

			// 有子条件递归构造子条件
			if (cond.matcher != null) {
				if (!cond.matcher.isEmpty()) {
					if (i != 0) {
						if (cond.and) {
							// and
							if (sqlTmp.isEmpty()) {
								sqlAll += " and ";
							} else {
								sqlAll += ("(" + sqlTmp + ") and ");
							}
						} else {
							// or
							if (sqlTmp.isEmpty()) {
								sqlAll += " or ";
							} else {
								sqlAll += ("(" + sqlTmp + ") or ");
							}
						}
					}
					sqlTmp = "";
					// Nested matchers are rendered through their own toString, so each inner part
					// carries its own select ... where wrapper.
					sqlAll += "(" + cond.matcher + ")";
				} else {
					Log.logErr("sub matcher is empty;i=%d;", i);
				}
			} else {
				if (i != 0) {
					if (cond.and) {
						// and
						if (sqlTmp.isEmpty()) {
							sqlAll += " and ";
						} else {
							sqlTmp += " and ";
						}
					} else {
						// or
						if (sqlTmp.isEmpty()) {
							sqlAll += " or ";
						} else {
							sqlTmp += " or ";
						}
					}
				}
				if (cond.op.equals(ParamMatcher.WD)) {
					// 单词匹配
					Log.logErr("ParamMatcher not support;op=" + cond.op);
					if (cond.value instanceof String) {
						sqlTmp += "(" + cond.key + "=" + "\"" + cond.value + "\"" + ")";
					} else {
						sqlTmp += "(" + cond.key + "=" + cond.value + ")";
					}
				} else if (cond.op.equals(ParamMatcher.LAND)) {
					sqlTmp += "(" + cond.key + "&" + cond.mask + "=" + cond.value + ")";
				} else if (cond.op.equals(ParamMatcher.LAND_NE)) {
					sqlTmp += "(" + cond.key + "&" + cond.mask + "<>" + cond.value + ")";
				} else if (cond.op.equals(ParamMatcher.LK)) {
					// 字符串包含匹配
					sqlTmp += "(" + cond.key + " " + cond.op + " " + "\"" + "%" + cond.value + "%" + "\"" + ")";
				} else if (cond.op.equals(ParamMatcher.NOT_LK)) {
					// 字符串不包含匹配
					sqlTmp += "(" + cond.key + " " + cond.op + " " + "\"" + "%" + cond.value + "%" + "\"" + ")";
				} else if (cond.op.equals(ParamMatcher.LK_HEAD)) {
					// like_head包含匹配
					sqlTmp += "(" + cond.key + " like " + "\"" + cond.value + "%" + "\"" + ")";
				} else if (cond.op.equals(ParamMatcher.NOT_LK_HEAD)) {
					// not like_head包含匹配
					sqlTmp += "(" + cond.key + " not like " + "\"" + cond.value + "%" + "\"" + ")";
				} else if (cond.op.equals(ParamMatcher.LK_TAIL)) {
					// like_tail包含匹配
					sqlTmp += "(" + cond.key + " like " + "\"" + "%" + cond.value + "\"" + ")";
				} else if (cond.op.equals(ParamMatcher.NOT_LK_TAIL)) {
					// not like_tail包含匹配
					sqlTmp += "(" + cond.key + " not like " + "\"" + "%" + cond.value + "\"" + ")";
				} else if (cond.op.equals(ParamMatcher.LK_JSON_ARR)) {
					// 使用“like”支持json数组
					String escape = "";
					if (cond.value instanceof String) {
						escape = "\"";
					}
					sqlTmp += "( (" + cond.key + " " + cond.op + " " + "\"" + "[" + escape + cond.value + escape + "]"
							+ "\"" + ")" + " or " + "(" + cond.key + " " + cond.op + " " + "\"" + "["
							+ escape + cond.value + escape + ",%\"" + ")" + " or " + "(" + cond.key
							+ " " + cond.op + " " + "\"" + "%," + escape + cond.value + escape + "]\""
							+ ")" + " or " + "(" + cond.key + " " + cond.op + " " + "\"" + "%," + escape
							+ cond.value + escape + ",%\"" + ")" + ")";
				} else if (cond.op.equals(ParamMatcher.IN)) {
					if (cond.value instanceof FaiList) {
						// in操作
						@SuppressWarnings("unchecked")
						FaiList<Object> inList = (FaiList<Object>) cond.value;
						if (inList == null || inList.size() == 0) {
							sqlTmp += "false";
						} else {
							StringBuilder inStr = new StringBuilder();
							for (int j = 0; j < inList.size(); j++) {
								// in lists print each element's toString without quotes, so a list
								// of a and b gives key in (a, b).
								inStr.append("" + inList.get(j) + ", ");
							}
							sqlTmp += "(" + cond.key + " " + cond.op + " ("
									+ inStr.substring(0, inStr.lastIndexOf(",")) + "))";
						}
					} else {
						sqlTmp += "false";
					}
				} else if (cond.op.equals(ParamMatcher.NOT_IN)) {
					if (cond.value instanceof FaiList) {
						// not in操作
						@SuppressWarnings("unchecked")
						FaiList<Object> inList = (FaiList<Object>) cond.value;
						if (inList == null || inList.size() == 0) {
							sqlTmp += "false";
						} else {
							StringBuilder inStr = new StringBuilder();
							for (int j = 0; j < inList.size(); j++) {
								inStr.append("" + inList.get(j) + ", ");
							}
							sqlTmp += "(" + cond.key + " " + cond.op + " ("
									+ inStr.substring(0, inStr.lastIndexOf(",")) + "))";
						}
					} else {
						sqlTmp += "false";
					}
				} else if (cond.op.equals(ParamMatcher.EQ) && (cond.value instanceof Null)) {
					// null=
					sqlTmp += "(" + cond.key + " is null)";
				} else if (cond.op.equals(ParamMatcher.NE) && (cond.value instanceof Null)) {
					// null!=
					sqlTmp += "(" + cond.key + " is not null)";
				} else if (cond.op.equals(ParamMatcher.KEY_EQ)) {
					sqlTmp += "(" + cond.key + "=" + cond.value + ")";
				} else if (cond.op.equals(ParamMatcher.KEY_NE)) {
					sqlTmp += "(" + cond.key + "<>" + cond.value + ")";
				} else if (cond.op.equals(ParamMatcher.KEY_LT)) {
					sqlTmp += "(" + cond.key + "<" + cond.value + ")";
				} else if (cond.op.equals(ParamMatcher.KEY_LE)) {
					sqlTmp += "(" + cond.key + "<=" + cond.value + ")";
				} else if (cond.op.equals(ParamMatcher.KEY_GT)) {
					sqlTmp += "(" + cond.key + ">" + cond.value + ")";
				} else if (cond.op.equals(ParamMatcher.KEY_GE)) {
					sqlTmp += "(" + cond.key + ">=" + cond.value + ")";
				} else {
					// normal sql
					if (cond.value instanceof String) {
						sqlTmp += "(" + cond.key + " " + cond.op + " \"" + cond.value + "\")";
					} else {
						sqlTmp += "(" + cond.key + cond.op + cond.value + ")";
					}
				}
			}
		}
		return "select colum from table where " + (sqlAll + sqlTmp) + " ;";
	}

	/**
	 * to Json Buffer
	 * 
	 * @param buf
	 *            json buf
	 */
	public void toHtmlJson(StringBuilder buf) {
		// Every JSON form is produced from toJsonList, so the field names used there define the
		// format.
		toJsonList().toHtmlJson(buf);
	}

	/**
	 * to Json
	 * <p>
	 * 
	 * @return Json
	 */
	public String toJson() {
		return toJsonList().toJson();
	}

	/**
	 * to Json Line
	 * 
	 * @return json line
	 */
	public String toJsonLine() {
		return toJsonList().toJsonLine();
	}

	/**
	 * to Json
	 * <p>
	 * 
	 * @param buf
	 *			string build buff
	 */
	public void toJson(StringBuilder buf) {
		toJsonList().toJson(buf);
	}

	/**
	 * to Json Line
	 * <p>
	 * 
	 * @param buf
	 *			string build buff
	 */
	public void toJsonLine(StringBuilder buf) {
		toJsonList().toJsonLine(buf);
	}

	/**
	 * to Json
	 * <p>
	 * 
	 * @param buf
	 *			string build buff
	 * @param tabs
	 *            count of tabs to output
	 */
	public void toJsonLine(StringBuilder buf, int tabs) {
		// 按照给定制表符数目输出数组压缩json
		toJsonList().toJsonLine(buf, tabs);
	}

	/**
	 * to Json
	 * <p>
	 * 
	 * @return json list
	 */
	public FaiList<Param> toJsonList() {
		// Each condition becomes one Param holding a (only when false), and then either t with the
		// nested list or k, o, v and, for bitwise ops, m. parseParamMatcher(FaiList) reads these
		// names back.
		FaiList<Param> jsonList = new FaiList<>();

		for (int i = 0; i < m_condList.size(); i++) {
			Cond cond = m_condList.get(i);
			Param json = new Param();

			// and is left out when it is true, because the parser treats a missing flag as true.
			if (!cond.and) {
				json.setBoolean("a", cond.and);
			}
			if (cond.matcher != null) {
				json.setList("t", cond.matcher.toJsonList());
			} else {
				json.setString("k", cond.key);
				json.setString("o", cond.op);
				if (cond.op.equals(ParamMatcher.LAND) || cond.op.equals(ParamMatcher.LAND_NE)) {
					json.setObject("m", cond.mask);
				}
				json.setObject("v", cond.value);
			}
			jsonList.add(json);
		}
		return jsonList;
	}

	/**
	 * from Json
	 * <p>
	 * 每个元素：a --> and(缺省为true)，k --> key，o --> op，v --> value，m --> mask，t --> 子条件列表
	 *
	 * @param json
	 *            仅支持数组形式
	 * @return ParamMatcher 返回解码出的ParamMatcher，null:失败
	 */
	public static ParamMatcher parseParamMatcher(String json) {
		// If parseParamList returns null, the loop below throws inside the try block, so the parse
		// ends with a log and null.
		FaiList<Param> jsonList = FaiList.parseParamList(json);

		return parseParamMatcher(jsonList);
	}

	/**
	 * from Json List
	 * 
	 * @param jsonList
	 *            条件json列表
	 * @return ParamMatcher，null:失败
	 */
	public static ParamMatcher parseParamMatcher(FaiList<Param> jsonList) {
		ParamMatcher matcher = new ParamMatcher();

		try {
			for (Param json : jsonList) {
				// Each field is looked up under its short name first and its long name second:
				// a/and, t/matcher, k/key, o/op, v/value and m/mask.
				Boolean and = json.getBoolean("a");
				if (and == null) {
					and = json.getBoolean("and");
					if (and == null) {
						and = true;
					}
				}
				// A t list makes the entry nested, and a failed nested parse fails the whole
				// parse.
				FaiList<Param> subList = json.getList("t");

				if (subList == null) {
					subList = json.getList("matcher");
				}
				if (subList != null) {
					ParamMatcher sub = parseParamMatcher(subList);
					if (sub == null) {
						return null;
					}
					if (and) {
						// and
						matcher.and(sub);
					} else {
						// or
						matcher.or(sub);
					}
				} else {
					String key = json.getString("k");
					if (key == null) {
						key = json.getString("key");
					}
					String op = json.getString("o");
					if (op == null)
						op = json.getString("op");
					Object value = json.getObject("v");
					if (value == null)
						value = json.getObject("value");

					// A missing key, op or value fails the whole parse. A condition that the
					// builders reject is only logged and skipped.
					if (key == null || op == null || value == null) {
						Log.logErr("key=%s;op=%s;value=%s", key, op, value);
						return null;
					} else if (op.equals(ParamMatcher.LAND) || op.equals(ParamMatcher.LAND_NE)) {
						// A missing mask is passed on as null, which the mask builders reject, so
						// that condition is dropped but parsing continues.
						Object mask = json.getObject("m");
						if (mask == null)
							mask = json.getObject("mask");
						if (and) {
							matcher.and(key, op, mask, value);
						} else {
							matcher.or(key, op, mask, value);
						}
					} else {
						if (and) {
							matcher.and(key, op, value);
						} else {
							matcher.or(key, op, value);
						}
					}
				}
			}
		} catch (Exception exp) {
			// Any exception thrown while reading the list ends the parse with null.
			Log.logErr(exp, "parseParamMatcher error");
			return null;
		}
		return matcher;
	}

	/**
	 * 参数表编码为base64字符串
	 * 
	 * @return base64字符串，null:error
	 */
	public String toBase64() {
		// Encodes the group under key 0. The base64 parsers read the key back without checking it.
		FaiBuffer buf = new FaiBuffer();

		// 0. 对象编码
		toBuffer(buf, 0);
		// Rewinds the underlying buffer so that encoding starts from the first written byte.
		buf.buffer().rewind();
		return Encoder.encodeBase64(buf.buffer());
	}

	/**
	 * 字符串解码为参数表
	 * 
	 * @param base64
	 *            base64字符串
	 * @return 对象实例，null:error
	 */
	public static ParamMatcher parseParamMatcherBase64(String base64) {
		// Malformed base64 returns null before any decoding is done. Otherwise the bytes must hold
		// one complete group as written by toBase64.
		byte[] bytes = Encoder.decodeBase64(base64);

		if (bytes == null) {
			// 编码错误
			return null;
		}
		FaiBuffer buf = new FaiBuffer(bytes);

		return parseParamMatcher(buf, null);
	}

	/**
	 * 参数表编码为base64url字符串
	 * 
	 * @return base64字符串，null:error
	 */
	public String toBase64Url() {
		// Encodes the same bytes as toBase64, but in the URL-safe base64 alphabet.
		FaiBuffer buf = new FaiBuffer();

		// 0. 对象编码
		toBuffer(buf, 0);
		buf.buffer().rewind();
		return Encoder.encodeBase64Url(buf.buffer());
	}

	/**
	 * base64url字符串解码为参数表
	 * 
	 * @param base64
	 *            base64字符串
	 * @return 对象实例，null:error
	 */
	public static ParamMatcher parseParamMatcherBase64Url(String base64) {
		byte[] bytes = Encoder.decodeBase64Url(base64);

		if (bytes == null) {
			// 编码错误
			return null;
		}
		FaiBuffer buf = new FaiBuffer(bytes);

		return parseParamMatcher(buf, null);
	}

	/**
	 * Renames a field in place across the matcher and all its nested matchers. Null or empty
	 * names, or equal old and new names, change nothing. Only cond.key is renamed, so a k-op value
	 * that names the old field keeps the old name.
	 */
	public static void replaceKey(String oldKey, String newKey, ParamMatcher matcher) {
		if (oldKey == null || oldKey.isEmpty() || newKey == null || newKey.isEmpty() || oldKey.equals(newKey))
			return;
		for (Cond c : matcher.getRawCondList()) {
			if (c.key != null && !c.key.isEmpty() && c.key.equals(oldKey))
				c.key = newKey;
			if (c.matcher != null && !c.matcher.isEmpty())
				replaceKey(oldKey, newKey, c.matcher);
		}
	}

	/**
	 * The ordered entries. Their order drives match's left-to-right folding, the text of getSql,
	 * the binding positions in setStmt and the encoded form.
	 */
	private FaiList<Cond> m_condList = new FaiList<Cond>(); // 条件列表
}
