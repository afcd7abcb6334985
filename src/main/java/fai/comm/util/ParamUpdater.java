/*
 * Collects a set of field changes for a Param record and applies or exports them. The changes are
 * plain values, held in one Param, and operations on fields (and, or, add, subtract, multiply),
 * held as a list in insertion order. update applies the plain values first and then each operation
 * in order. getSql writes a SET fragment with ? placeholders, and setStmt binds values to it; both
 * walk non-null plain values first and then the operations, so they must stay in step. toBuffer
 * and decodeParamUpdater use a single FaiBuffer group layout, and toJsonList and
 * parseParamUpdater(String) use a list of Params.
 */
package fai.comm.util;

import java.sql.PreparedStatement;

public class ParamUpdater {
	/**
	 * isSupportedOp accepts only these five operators. getSql and toString place them into the
	 * statement text between field name and value.
	 */
	public static final String LAND = "&";
	public static final String LOR = "|";
	public static final String INC = "+";
	public static final String DEC = "-";
	public static final String MUL = "*";
	
	public ParamUpdater(String key, String op, Object value) {
		add(key, op, value);
	}
	
	/**
	 * This delegates to add(key, int, boolean), so bit is used as a mask, not a position; addBit
	 * is the version that takes a position.
	 */
	public ParamUpdater(String key, int bit, boolean bool) {
		add(key, bit, bool);
	}
	
	public ParamUpdater(String key, long bit, boolean bool) {
		add(key, bit, bool);
	}
	
	/**
	 * If any key in data fails Misc.isWord, set ignores data and the plain-value part stays empty.
	 */
	public ParamUpdater(Param data) {
		set(data);
	}
	
	public ParamUpdater(FaiList<DataOp> opList) {
		add(opList);
	}

	public ParamUpdater() {
		
	}

    /**
     * 标志位操作具体实现
     * @param key 要修改的字段名
     * @param value 要修改的标志位掩码
     * @param bool true 标记对应位; false 清除对应位
     */
    public void add(String key, int value, boolean bool) {
        if (bool) {
            add(key, LOR, Integer.valueOf(value));
        } else {
        	// Clearing works by AND with the inverted mask. For example, value 4 gives ~4, which
        	// zeroes only bit value 4 and keeps every other bit.
        	add(key, LAND, Integer.valueOf(~value));
        }
    }

    /**
     * 标志位操作具体实现
     * @param key 要修改的字段名
     * @param value 要修改的标志位掩码
     * @param bool true 标记对应位; false 清除对应位
     */
    public void add(String key, long value, boolean bool) {
        if (bool) {
            add(key, LOR, Long.valueOf(value));
        } else {
        	add(key, LAND, Long.valueOf(~value));
        }
    }

	/**
	 * 标志位操作具体实现
	 * @param key 要修改的字段名
	 * @param bit 要修改的bit位
	 * @param bool true 标记对应位; false 清除对应位
	 */
	public void addBit(String key, int bit, boolean bool) {
		// Bit positions start at 1: bit 1 gives mask 1 and bit 3 gives mask 4. Java uses only the
		// low five bits of an int shift distance, so bit 0 shifts by 31.
		int value = 1 << (bit - 1);
		if (bool) {
			add(key, LOR, Integer.valueOf(value));
		} else {
			add(key, LAND, Integer.valueOf(~value));
		}
	}
	
	/**
	 * 标志位操作具体实现
	 * @param key 要修改的字段名
	 * @param bit 要修改的bit位
	 * @param bool true 标记对应位; false 清除对应位
	 */
	public void addBitLong(String key, int bit, boolean bool) {
		// Here the shift is on a long, so positions 1 to 64 map to masks 1L up to 1L<<63.
		long value = 1L << (bit - 1);
		if (bool) {
			add(key, LOR, Long.valueOf(value));
		} else {
			add(key, LAND, Long.valueOf(~value));
		}
	}

	/**
	 * 添加key字段的更新操作 op
	 * @param key 要修改的字段名
	 * @param op 更新操作
	 * @param value 参数
	 */
	public void add(String key, String op, Object value) {
		// An invalid key or operator is logged and the operation is dropped. The caller gets no
		// error code.
		if (!Misc.isWord(key)) {
			Log.logErr("key invalidate:" + key);
			return;
		}
		
		if (!isSupportedOp(op)) {
			Log.logErr("op invalidate:" + op);
			return;
		}
		
		// DataOp is an inner class, so each operation is tied to this updater instance.
		m_opList.add(new DataOp(key, op, value));
	}
	
	private static boolean isSupportedOp(String op) {
		return LAND.equals(op) || LOR.equals(op) || INC.equals(op) || DEC.equals(op) || MUL.equals(op);
	}
	
	/**
	 * Stops and logs at the first key that fails Misc.isWord.
	 */
	private static boolean hasWordKeys(Param data) {
		for (int i = 0; i < data.size(); ++i) {
			Pair<String, Object> dataPair = data.get(i);
			if (!Misc.isWord(dataPair.first)) {
				Log.logErr("key invalidate:" + dataPair.first);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 添加key字段的更新操作 op
	 * @param op 更新操作
	 */
	public void add(DataOp op) {
		if (op == null) {
		    return;
		}
		
		// Goes through add(key, op, value) again, so key and operator are checked once more.
		add(op.key, op.op, op.value);
	}
		
	/**
	 * 添加key字段的更新操作 op
	 * @param opList 更新操作列表
	 */
	public void add(FaiList<DataOp> opList) {
		if (opList == null) {
		    return;
		}
		
		for (DataOp op : opList) {
			add(op.key, op.op, op.value);
		}
	}
	
	/**
	 * 设置纯数据更新部分
	 * @param data 参数值
	 */
	public void set(Param data) {
		if (data == null) {
			return;
		}
		
		if (!hasWordKeys(data)) {
			return;
		}
		
		// Stores the given Param object itself, so later changes the caller makes to it show in
		// this updater.
		m_data = data;
	}
	
	/**
	 * 判断当前更新器是否为空
	 * @return true:更新器为空; false:更新器非空
	 */
	public boolean isEmpty() {
		// The updater counts as empty only when it has neither plain values nor operations.
		if (!m_data.isEmpty()) {
			return false;
		}
		
		return m_opList.isEmpty();
	}
	
	/**
	 * 获取纯数据更新部分
	 * @return
	 */
	public Param getData() {
		return m_data;
	}
	
	/**
	 * 从更新器里移除key字段的操作
	 * @param key 字段名
	 */
	public void remove(String key) {
		m_data.remove(key);
		// Walks backwards so that removing entry i does not shift entries still to be visited.
		for (int i = m_opList.size() - 1; i >= 0; --i) {
			DataOp op = m_opList.get(i);
			if (op.key == null || !op.key.equals(key)) {
				continue;
			}
			
			m_opList.remove(i);
		}
	}
	
	/**
	 * 获取key字段对应的操作列表
	 * @param key 字段名
	 * @return 指定key字段的更新操作
	 */
	public FaiList<DataOp> getOpList(String key) {
		FaiList<DataOp> opList = new FaiList<>();
		for (DataOp op : m_opList) {
			if (op.key == null || !op.key.equals(key)) {
				continue;
			}
			
			opList.add(op);
		}
		
		return opList;
	}

	/**
	 * 获取更新器内包含的DataOp结构体链表
	 * @return 包含的所有操作列表
	 */
	public FaiList<DataOp> getOpList() {
	    // Returns the live list, so changes made to it change this updater.
	    return m_opList;
	}
	
	/**
	 * 把更新器updater里的内容赋值给自身
	 * @param updater 待赋值的更新器
	 * @param key 按key更新，为null时更新所有
	 */
	public void assign(ParamUpdater updater, String key) {
		Param upData = updater.getData();
		m_data.assign(upData, key);
		// getOpList(key) returns only operations whose key equals key, so with a null key this
		// list is empty.
		m_opList.addAll(updater.getOpList(key));
	}
	
	/**
	 * 查询更新器里是否对标记位进行了操作 不存在此key 返回null
	 * @param key 字段key
	 * @param flag 要判断的标志位值
	 * @return null: 未对该标志位做操作; true:标志位已设置; false:标志位被清除
	 */
	public Boolean isFlagSet(String key, int flag) {
		// The first operation on key whose Integer value touches flag decides the answer; Long
		// values are skipped. For flag 4, LOR with 6 gives 6&4=4, which returns true.
		for (DataOp op : m_opList) {
			if (op.key == null || !op.key.equals(key)) {
				continue;
			}

            if (op.op == null || op.value == null || !(op.value instanceof Integer)) {
                continue;
            }

            if (op.op.equals(LOR)) {
                Integer value = (Integer) op.value;
                if ((value.intValue() & flag) == 0) {
                    continue;
                }

                return true;
            } else if (op.op.equals(LAND)) {
                Integer value = (Integer) op.value;
                // LAND operations store an inverted mask, so inverting again recovers the cleared
                // bits. For example, LAND with ~4 and flag 4 gives 4, which returns false.
                if ((~value & flag) == 0) {
                    continue;
                }

                return false;
            }
		}

		// 未对该标志位做操作
		return null;
	}
	
	/**
	 * 将更新器的内容更新到data上 data为null时不做任何操作
	 * @param data 待更新参数链表
	 * @param clone 需要更新的参数是否需要先复制
	 * @return 更新后的data
	 */
	public Param update(Param data, boolean clone) {
	    if (data == null) {
	        return data;
	    }

	    // With clone false, the caller's Param is changed in place.
	    if (clone) {
			data = data.clone();
	    }

	    // 先set key-value
		if (data != m_data) {
			data.assign(m_data);
		}

		// 再做相关操作
		for (int i = 0; i < m_opList.size(); ++i) {
			DataOp op = m_opList.get(i);
			op.update(data);
		}
		
		return data;
	}

	/**
	 * 生成 update语句后半段
	 * 如： a=a+?，b=b-?
	 * @return sql
	 */
	public String getSql() {
		// For plain value name="x" and an operation count + 1, this produces
		// "name=?,count=count+?". Plain values that are null are left out here and also in
		// setStmt.
		String sql = "";
		for (int i = 0; i < m_data.size(); ++i) {
			Pair<String, Object> dataPair = m_data.get(i);
			String dataKey = dataPair.first;
			Object dataValue = dataPair.second;
			if (dataValue == null) {
				continue;
			}

			if (!sql.isEmpty()) {
				sql += ",";
			}
			sql +=  dataKey + "=?";
		}

		for (DataOp op : m_opList) {
			if (!sql.isEmpty()) {
				sql += ",";
			}

			sql += op.key + "=" + op.key + op.op + "?";
		}

		return sql;
	}
	
	/**
	 * 对整个sql的参数进行赋值
	 * @param stmt sql语句
	 * @param start 起始位置
	 * @param refNext 下一个参数位
	 * @return 0 成功;非0 参考Errno
	 */
	public int setStmt(PreparedStatement stmt, int start, Ref<Integer> refNext) {
		// Returns -110 when stmt is null.
		int rt = -110;
		if (stmt == null) {
			return rt;
		}
		
		// start is the JDBC index of the first placeholder, and the index advances once per bound
		// value. With start 1 and two placeholders, refNext receives 3.
		int index = start;
		for (int i = 0; i < m_data.size(); ++i) {
			Pair<String, Object> dataPair = m_data.get(i);
			Object dataValue = dataPair.second;
			if (dataValue == null) {
				continue;
			}
			
			rt = Dao.setStmt(stmt, index, dataValue);
			if (rt != 0)
				return rt;
			
			++index;
		}
		
		for (DataOp op : m_opList) {
			rt = Dao.setStmt(stmt, index, op.value);
			if (rt != 0)
				return rt;
			
			++index;
		}
		
		if (refNext != null) {
			refNext.value = index;
		}
		
		return 0;
	}

	/**
	 * 序列化更新器
	 * @param buf 存放序列化信息缓冲区
	 * @param key 存放key值
	 * @param dataDef 数据定义
	 * @return = 0 成功; !=0 错误码
	 */
	public int toBuffer(FaiBuffer buf, int key, ParamDef dataDef) {
		int rt = -1;
		if (buf == null) {
			rt = -2;
			Log.logErr(rt, "buf=null");
			return rt;
		}
		
		// Layout is GROUP_BEG under key, then the plain values under the same key, then for each
		// operation the fields KEY, OP and VALUE, then GROUP_END. decodeParamUpdater reads in the
		// same order.
		buf.encodeDef(key, FaiBuffer.Type.GROUP_BEG);
		rt = m_data.toBuffer(buf, key, dataDef);
		if (rt != 0) {
			return rt;
		}

		for (int i = 0; i < m_opList.size(); ++i) {
			DataOp op = m_opList.get(i);
			rt = buf.putString(BufferKey.KEY, op.key);
			if (rt != 0) {
				return rt;
			}
			
			rt = buf.putString(BufferKey.OP, op.op);
			if (rt != 0) {
				return rt;
			}
			
			rt = Var.toBuffer(buf, BufferKey.VALUE, op.value);
			if (rt != 0) {
				return rt;
			}
		}

		buf.encodeDef(key, FaiBuffer.Type.GROUP_END);
		
		return 0;
	}

	/**
	 * 反序列化json字符串
	 * @param json 传入的json字符串
	 * @return info 还原好的更新器
	 */
	public static ParamUpdater parseParamUpdater(String json) {
		// Each list entry with a "data" field goes to set, and every other entry supplies key, op
		// and value to add. An empty parsed list gives null.
		ParamUpdater updater = new ParamUpdater();
		FaiList<Param> jsonList = FaiList.parseParamList(json, new FaiList<Param>());
		if (jsonList.isEmpty()) {
			return null;
		}
		
		for (Param info : jsonList) {
			if (info.containsKey("data")) {
				updater.set(info.getParam("data"));
			}
			else {
				updater.add(info.getString("key"), info.getString("op"), info.getObject("value"));
			}
		}
		
		return updater;
	}

	/**
	 * 反序列化二进制流到更新器
	 * @param buf 需要序列化的二进制数据缓冲区
	 * @param keyRef 需要反序列化的参数标签
	 * @param dataDef 数据定义
	 * @return info 还原好的更新器
	 */
	public static ParamUpdater parseParamUpdater(FaiBuffer buf, Ref<Integer> keyRef, ParamDef dataDef) {
		int rt = -1;
		if (buf == null) {
			rt = -2;
			Log.logErr(rt, "buf=null");
			return null;
		}

		Ref<Byte> typeRef = new Ref<>();
		// The first definition must open a group, and keyRef receives that group's key.
		rt = buf.decodeDef(keyRef, typeRef);
		if (rt != 0 || typeRef.value != FaiBuffer.Type.GROUP_BEG) {
			Log.logErr(rt, "decode def error");
			return null;
		}

		ParamUpdater updater = new ParamUpdater();
		rt = decodeParamUpdater(buf, updater, dataDef);
		if (rt != 0) {
			return null;
		}

		return updater;
	}

	/**
	 * 序列化更新器为json字符串
	 * @return json字符串
	 */
	public String toJson() {
		return toJsonList().toJson();
	}

	/**
	 * 序列化更新器为单行json字符串
	 * @return json字符串
	 */
	public String toJsonLine() {
		return toJsonList().toJsonLine();
	}
	
	/**
	 * 序列化更新器为json字符串
	 * @param buf
	 */
	public void toJson(StringBuilder buf) {
		toJsonList().toJson(buf);
	}

	/**
	 * 序列化更新器为单行json字符串
	 * @param buf
	 */
	public void toJsonLine(StringBuilder buf) {
		toJsonList().toJsonLine(buf);
	}
	
	/**
	 * 序列化更新器为单行json字符串
	 * @param buf
	 */
	public void toJsonLine(StringBuilder buf, int tabs) {
		toJsonList().toJsonLine(buf, tabs);
	} 
	
	public void toHtmlJson(StringBuilder buf) {
		toJsonList().toHtmlJson(buf);
	}

	/**
	 * 序列化更新器到json字符串链表
	 * @return json字符串链表
	 */
	public FaiList<Param> toJsonList() {
		// The first entry always holds the plain values, even when they are empty, followed by one
		// entry per operation. This matches what parseParamUpdater(String) reads.
		FaiList<Param> jsonList = new FaiList<>();
		Param json = new Param();
		json.setParam("data", m_data);
		jsonList.add(json);

		for (int i = 0; i < m_opList.size(); ++i)  {
			DataOp op = m_opList.get(i);
			json = new Param();
			json.setString("key", op.key);
			json.setString("op", op.op);
			json.setObject("value", op.value);
		
			jsonList.add(json);
		}

		return jsonList;
	}

	/**
	 * 反序列化二进制流到更新器
	 * @param buf 需要序列化的二进制数据缓冲区
	 * @param updater 反序列化之后的更新器
	 * @param dataDef 数据定义
	 * @return = 0 成功; !=0 错误码
	 */
	public static int decodeParamUpdater(FaiBuffer buf, ParamUpdater updater, ParamDef dataDef) {
		int rt = -1;
		if (buf == null) {
			rt = -2;
			Log.logErr(rt, "buf=null");
			return rt;
		}
		
		Ref<Integer> keyRef = new Ref<>();
		Param data = new Param();
		// The plain-value Param comes first in the group. Its key is read into keyRef and then
		// reused for the tags that follow.
		rt = data.fromBuffer(buf, keyRef, dataDef);
		if (rt != 0) {
			Log.logErr(rt, "decode info data error");
			return rt;
		}

		updater.set(data);

		Ref<Byte> typeRef = new Ref<>();
		// Reads one (KEY, OP, VALUE) triple per pass until GROUP_END. decodeDef has already
		// consumed the KEY tag, so decodeString reads only the string. When decodeDef fails, the
		// loop ends and its non-zero code is returned; after GROUP_END the result is 0.
		while ((rt = buf.decodeDef(keyRef, typeRef)) == 0) {
			if (typeRef.value == FaiBuffer.Type.GROUP_END) {
				break;
			} else if (keyRef.value != BufferKey.KEY) {
				rt = -5;
				Log.logErr("unknown key=%d", keyRef.value);
				return rt;
			}

			Ref<String> infoKeyRef = new Ref<>();
			rt = buf.decodeString(infoKeyRef);
			if (rt != 0) {
				Log.logErr(rt, "decode info key error");
				return rt;
			}

			Ref<String> infoOpRef = new Ref<>();
			rt = buf.getString(keyRef, infoOpRef);
			if (rt != 0 || keyRef.value != ParamUpdater.BufferKey.OP) {
				Log.logErr(rt, "decode info op error");
				return rt != 0 ? rt : -5;
			}

			Object infoValue = Var.parseObject(buf, keyRef);
			if (infoValue == null || keyRef.value != ParamUpdater.BufferKey.VALUE) {
				rt = -5;
				Log.logErr(rt, "decode info value error");
				return rt;
			}

			// add checks the triple again, and an invalid key or operator is dropped without an
			// error code.
			updater.add(infoKeyRef.value, infoOpRef.value, infoValue);
		}

		return rt;
	}
	
	/**
	 * 批量更新 具体操作
	 */
	public class DataOp {
		/**
		 * 操作字段key
		 */
		public String key;

		/**
		 * 具体操作
		 */
		public String op;

		/**
		 * 操作值
		 */
		public Object value;
		
		/**
		 * 构造函数
		 * @param _key 字段名
		 * @param _op 需要对字段进行的操作
		 * @param _value 操作具体操作值
		 */
		public DataOp(String _key, String _op, Object _value) {
			key = _key;
			op = _op;
			value = _value;
		}

		/**
		 * 将执行结果更新到纯值数据上
		 * @param data 纯值数据
		 */
		public void update(Param data) {
			// 对数据进行操作
			if (op.equals(ParamUpdater.LAND)) {
				// If the field is missing, nothing changes. An Integer field uses the operand as
				// an int, with a Long operand cut by intValue; any other field is treated as Long.
				// For example, 7 with ~4 gives 3.
				Object oldValue = data.getObject(key);
				if (oldValue == null) {
					return;
				}

				if (oldValue instanceof Integer) {
				    Integer realValue = null;
				    if (value instanceof Integer) {
				        realValue = (Integer) value;
				    } else {
				        realValue = ((Long) value).intValue();
				    }
				    
				    data.setInt(key, (Integer) oldValue & realValue);
				} else {
				    Long realValue = null;
				    if (value instanceof Integer) {
				        realValue = ((Integer) value).longValue();
				    } else {
				        realValue = (Long) value;
				    }
				    
				    data.setLong(key, (Long) oldValue & realValue);
				}
			} else if (op.equals(ParamUpdater.LOR)) {
				Object oldValue = data.getObject(key);
				if (oldValue == null) {
					return;
				}

                if (oldValue instanceof Integer) {
                    Integer realValue = null;
                    if (value instanceof Integer) {
                        realValue = (Integer) value;
                    } else {
                        realValue = ((Long) value).intValue();
                    }
                    
                    data.setInt(key, (Integer) oldValue | realValue);
                } else {
                    Long longValue = null;
                    if (value instanceof Integer) {
                        longValue = ((Integer) value).longValue();
                    } else {
                        longValue = (Long) value;
                    }
                    
                    data.setLong(key, (Long) oldValue | longValue);
                }
			} else if (op.equals(ParamUpdater.INC)) {
				Object oldValue = data.getObject(key);
				if (oldValue == null) {
					return;
				}

				// The operand is cast to the boxed type of the stored value, so for INC, DEC and
				// MUL it must be an Integer, Double or Long matching the field.
				if (oldValue instanceof Integer) {
					data.setInt(key, (Integer) oldValue + (Integer) value);
				} else if (oldValue instanceof Double) {
					data.setDouble(key, (Double) oldValue + (Double) value);
				} else if (oldValue instanceof Long) {
					data.setLong(key, (Long) oldValue + (Long) value);
				} else {
					// Fields of other types are left unchanged, and only a log line is written.
					Log.logErr("not supported class op %s", op);
				}
			} else if (op.equals(ParamUpdater.DEC)) {
				Object oldValue = data.getObject(key);
				if (oldValue == null) {
					return;
				}

				if (oldValue instanceof Integer) {
					data.setInt(key, (Integer) oldValue - (Integer) value);
				} else if (oldValue instanceof Double)  {
					data.setDouble(key, (Double) oldValue - (Double) value);
				} else if (oldValue instanceof Long) {
					data.setLong(key, (Long) oldValue - (Long) value);
				} else {
					Log.logErr("not supported class op %s", op);
				}
			} else if (op.equals(ParamUpdater.MUL)) {
				Object oldValue = data.getObject(key);
				if (oldValue == null) {
					return;
				}

				if (oldValue instanceof Integer) {
					data.setInt(key, (Integer) oldValue * (Integer) value);
				} else if (oldValue instanceof Double) {
					data.setDouble(key, (Double) oldValue * (Double) value);
				} else if (oldValue instanceof Long) {
					data.setLong(key, (Long) oldValue * (Long) value);
				} else {
					Log.logErr("not supported class op %s", op);
				}
			} else {
				// Any other operator leaves data unchanged and is logged.
				Log.logErr("not supported op %s", op);
			}
		}
	}

	private static final class BufferKey {
		/**
		 * These are the tags for the three fields of each operation in the buffer form.
		 */
		public static final int KEY = 0;
		public static final int OP = 1;
		public static final int VALUE = 2;
	}
	
	/**
	 * toString 实现
	 * @return
	 */
	@Override
	public String toString() {
		// Uses the same order and skipping rules as getSql but puts the values in directly, with
		// strings in double quotes. For example, this gives update table set
		// name="x",count=count+1.
		String sql = "";
		for (int i = 0; i < m_data.size(); ++i) {
			Pair<String, Object> dataPair = m_data.get(i);
			String dataKey = dataPair.first;
			Object dataValue = dataPair.second;
			if (dataValue == null) {
				continue;
			}

			if (!sql.isEmpty()) {
				sql += ",";
			}

			if (dataValue instanceof String) {
				sql +=  dataKey + "=\"" + dataValue + "\"";
			} else {
				sql += dataKey + "=" + dataValue;
			}
		}

		for (DataOp op : m_opList) {
			if (!sql.isEmpty()) {
				sql += ",";
			}

			if (op.value instanceof String) {
				sql += op.key + "=" + op.key + op.op + "\"" + op.value + "\"";
			} else {
				sql += op.key + "=" + op.key + op.op + op.value;
			}
		}

		sql = "update table set " + sql;

		return sql;
	}

	/**
	 * 数据记录
	 */
	private Param m_data = new Param();

	/**
     * 数据操作
     */
    private FaiList<DataOp> m_opList = new FaiList<>();

} // end of class ParamUpdater
