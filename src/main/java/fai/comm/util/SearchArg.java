/*
 * Holds paging, filter, sort and total-count options for a list query, and serialises them to and
 * from a FaiBuffer group. toBuffer writes a begin marker under the caller's key, then one tagged
 * entry per non-default option, then an end marker. parseSearchArg reads the begin marker and
 * hands the rest to decodeSearchArg, which reads tagged entries until the end marker. Options left
 * out of the buffer keep their field defaults on the decoding side.
 */
package fai.comm.util;

public class SearchArg {
	/**
	 * Tags written before each value inside the group. toBuffer and decodeSearchArg must agree on
	 * them, and the decoder skips any tag it does not know.
	 */
	private final static class BufferKey {
		public final static int START = 0;
		public final static int LIMIT = 1;
		public final static int MATCHER = 2;
		public final static int CMPOR = 3;
		public final static int CALC_TOTAL = 4;
	}
	
	/**
	 * 分页列表实始位置, 默认为0. 负数当0处理
	 */
	public int					start			= 0;
	/**
	 * 分页大小, 默认为-1, 报所有符合查询条件对象. 不能为0
	 */
	public int					limit			= -1;	// 默认为-1，表示取对象上的所有数据
	/**
	 * 查询匹配器, null表示无需匹配器
	 */
	public ParamMatcher				matcher			= null;
	/**
	 * 查询排序比较器, null表示无需排序
	 */
	public ParamComparator			cmpor			= null;
	/**
	 * 计算查询结果对象总数. null表示不需要计算对象总数
	 */
	public Ref<Integer>			totalSize		= null;					// 这个对象总条数，用于分页
	
	/**
	 * True only when every option is at its default. A matcher or comparator that is present but
	 * empty still counts as empty; Searcher.getParamList uses this to return its input unchanged.
	 */
	public boolean isEmpty() {
		if( 0 == start &&
			-1 == limit &&
			(null == matcher || matcher.isEmpty()) &&
			(null == cmpor || cmpor.isEmpty()) &&
			null == totalSize
		) {
			return true;
		}
		return false;
	}
	
	// buffer: 以def(3)开始, def_end(4)结束, 中间按BufferKey写入
	//     start, limit 仅在大于0时写入; matcher, cmpor 非null时写入; totalSize 非null时写入true
	public int toBuffer(final FaiBuffer buf, int key) {
		int rt=-1;
		
		if(null == buf) {
			rt=-2;
			Log.logErr(rt, "buf=null");
			return rt;
		}
		
		rt = buf.encodeDef(key, FaiBuffer.Type.GROUP_BEG);
		if(start > 0) {
			buf.putInt(BufferKey.START, this.start);
		}
		// A limit of 0 or below is not written, so the decoding side keeps the default -1, meaning
		// all results.
		if(limit > 0) {
			buf.putInt(BufferKey.LIMIT, this.limit);
		}
		if(matcher != null) {
			matcher.toBuffer(buf, BufferKey.MATCHER);
		}
		if(cmpor != null) {
			cmpor.toBuffer(buf, BufferKey.CMPOR);
		}
		if(totalSize != null) {
			// Only the request flag travels, never a count. The decoder turns a nonzero value into
			// a fresh Ref and leaves totalSize null on 0.
			buf.putBoolean(BufferKey.CALC_TOTAL, true);
		}
		
		return buf.encodeDef(key, FaiBuffer.Type.GROUP_END);
	}
	
	/**
	 * keyRef receives the group's key. Returns null on a null buffer, on a first def that is not
	 * GROUP_BEG, or on any field error from decodeSearchArg.
	 */
	static public SearchArg parseSearchArg(FaiBuffer buf, Ref<Integer> keyRef) {
		int rt=-1;
		
		if(null == buf) {
			rt=-2;
			Log.logErr(rt, "buf=null");
			return null;
		}
		
		Ref<Byte> typeRef = new Ref<Byte>();
		rt = buf.decodeDef(keyRef, typeRef);
		if(0!=rt || typeRef.value != FaiBuffer.Type.GROUP_BEG) {
			Log.logErr(rt, "decode def error");
			return null;
		}
		SearchArg searchArg = new SearchArg();
		rt = decodeSearchArg(buf, searchArg);
		if(0!=rt) {
			return null;
		}
		return searchArg;
	}
	
	/**
	 * Expects the buffer to sit just past the group's begin marker, and searchArg to be non-null.
	 * Returns 0 at GROUP_END, -2 for a null buffer, -5 for a tag with the wrong type, and
	 * otherwise the buffer's own error code. Fields that are absent keep whatever searchArg
	 * already held.
	 */
	static public int decodeSearchArg(FaiBuffer buf, SearchArg searchArg) {
		int rt=-1;
		
		if(null == buf) {
			rt=-2;
			Log.logErr(rt, "buf=null");
			return rt;
		}
		
		Ref<Integer> keyRef = new Ref<Integer>();
		Ref<Byte> typeRef = new Ref<Byte>();
		while(true) {
			rt = buf.decodeDef(keyRef, typeRef);
			if(rt != 0) {
				return rt;
			}

			// def_end
			if(typeRef.value == FaiBuffer.Type.GROUP_END) {
				return 0;
			}
			
			// If a tag repeats, the later value overwrites the earlier one.
			switch(keyRef.value) {
			case BufferKey.START:
				if(typeRef.value != FaiBuffer.Type.VARINT) {
					rt = -5;
					Log.logErr(rt, "decode start error");
					return rt;
				}
				Ref<Integer> startRef = new Ref<Integer>();
				rt = buf.decodeVarint(startRef);
				if(rt != 0) {
					return rt;
				}
				searchArg.start = startRef.value;
				break;
			case BufferKey.LIMIT:
				if(typeRef.value != FaiBuffer.Type.VARINT) {
					rt=-5;
					Log.logErr(rt, "decode limit error");
					return rt;
				}
				Ref<Integer> limitRef = new Ref<Integer>();
				rt = buf.decodeVarint(limitRef);
				if(rt != 0) {
					return rt;
				}
				searchArg.limit = limitRef.value;
				break;
			case BufferKey.MATCHER:
				if(typeRef.value != FaiBuffer.Type.GROUP_BEG) {
					rt=-5;
					Log.logErr(rt, "decode matcher error");
					return rt;
				}
				searchArg.matcher = new ParamMatcher();
				rt = ParamMatcher.decodeParamMatcher(buf, searchArg.matcher);
				if(rt != 0) {
					return rt;
				}
				break;
			case BufferKey.CMPOR:
				if(typeRef.value != FaiBuffer.Type.GROUP_BEG) {
					rt=-5;
					Log.logErr(rt, "decode cmpor error");
					return rt;
				}
				searchArg.cmpor = new ParamComparator();
				rt = ParamComparator.decodeParamComparator(buf, searchArg.cmpor);
				if(rt != 0) {
					return rt;
				}
				break;
			case BufferKey.CALC_TOTAL:
				if(typeRef.value != FaiBuffer.Type.VARINT) {
					rt=-5;
					Log.logErr(rt, "decode limit error");
					return rt;
				}
				Ref<Integer> calcTotalRef = new Ref<Integer>();
				rt = buf.decodeVarint(calcTotalRef);
				if(rt != 0) {
					return rt;
				}
				// For example, a decoded 1 gives a new Ref with no value set yet, which asks the
				// searcher to fill in the count; 0 gives null.
				searchArg.totalSize = calcTotalRef.value == 0 ? null : new Ref<Integer>();
				break;
			default:
				// Unknown tags are consumed according to their wire type, so extra fields do not
				// break decoding.
				rt = buf.decodeIgnoreValue(typeRef.value);
				if(rt != 0) {
					return rt;
				}
				break;
			}
		}
	}
}
