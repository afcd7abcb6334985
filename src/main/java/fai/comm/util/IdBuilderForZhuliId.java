/*
 * Hands out increasing integer ids per (aid, zlid) pair. The last issued value is kept as one row
 * in a table named after the prefix, and is also cached in a ConcurrentHashMap. build and update
 * read the cached value or, on a miss, the stored row, then write with insert when no row exists
 * and with update otherwise; restore overwrites the row directly. The cache is refreshed only
 * after a successful write or, in update, when no write is needed. A failed read or write is
 * logged and returns null; clear deletes the row and drops the cache entry.
 */
package fai.comm.util;

import java.util.concurrent.ConcurrentHashMap;

// 按aid和zlid分别生成自增id
public class IdBuilderForZhuliId {
	public IdBuilderForZhuliId(String table, int initId) {
		m_table = table;
		m_initId = initId;
	}

	/**
	 * Returns the next id for the pair. A cached value skips the select and goes to the update
	 * branch, because oldInfo stays null. With initId 1 and no stored row, id starts at 0, becomes
	 * 1 and is inserted.
	 */
	public Integer build(int aid, int zlid, Dao dao) {
		// 查看内存
		Integer id = m_aidId.get(getCaheKey(aid, zlid));

		Param oldInfo = null;
		if (id == null) {
			// 初始化
			Dao.SelectArg sltArg = new Dao.SelectArg();
			sltArg.table = getTableName();
			ParamMatcher matcher = new ParamMatcher(Info.AID, "=", aid);
			matcher.and(Info.ZLID, "=", zlid);
			sltArg.searchArg.matcher = matcher;
			oldInfo = dao.selectFirst(sltArg);
			if (oldInfo == null) {
				Log.logErr("select id error;table=%s;aid=%d;zlid=%s",
						m_table, aid, zlid);
				return null;
			}
			// An empty result means no row yet; starting at m_initId - 1 makes the first issued id
			// equal m_initId after the increment below.
			if (oldInfo.isEmpty()) {
				id = m_initId - 1;
			} else {// 数据库里有
				id = oldInfo.getInt(Info.ID);
			}
		}
		// 更新id
		if (oldInfo != null && oldInfo.isEmpty()) {
			id += 1;
			// 插入数据
			Param data = new Param();
			data.setInt(Info.AID, aid);
			data.setInt(Info.ZLID, zlid);
			data.setInt(Info.ID, id);
			int rt = dao.insert(getTableName(), data);
			if (rt != 0) {
				Log.logErr(rt, "insert id error;table=%s;aid=%d;id=%d",
						m_table, aid, id);
				return null;
			}
		} else {
			id += 1;
			Param data = new Param();
			data.setInt(Info.ID, id);

			ParamMatcher matcher = new ParamMatcher(Info.AID, "=", aid);
			matcher.and(Info.ZLID, "=", zlid);
			int rt = dao.update(getTableName(), new ParamUpdater(data), matcher);
			if (rt != 0) {
				Log.logErr(rt, "update id error;table=%s;aid=%d;id=%d",
						m_table, aid, id);
				return null;
			}
		}

		m_aidId.put(getCaheKey(aid, zlid), id);

		return id;
	}

	/**
	 * Raises the stored id to the given id and never lowers it. With a stored 7, a call with 5
	 * writes nothing and returns 5 while the cache keeps 7; a call with 9 stores and returns 9.
	 */
	public Integer update(int aid, int zlid, int id, Dao dao) {
		// 查看内存
		Integer oldId = m_aidId.get(getCaheKey(aid, zlid));
		// 更新id
		Param oldInfo = null;
		if (oldId == null) {
			// 初始化
			Dao.SelectArg sltArg = new Dao.SelectArg();
			sltArg.table = getTableName();
			ParamMatcher matcher = new ParamMatcher(Info.AID, "=", aid);
			matcher.and(Info.ZLID, "=", zlid);
			sltArg.searchArg.matcher = matcher;
			oldInfo = dao.selectFirst(sltArg);
			if (oldInfo == null) {
				Log.logErr("select id error;table=%s;aid=%d;", m_table, aid);
				return null;
			}
			if (oldInfo.isEmpty()) {
				oldId = m_initId - 1;
			} else {// 数据库里有
				oldId = oldInfo.getInt(Info.ID);
			}
		}

		// 已有id不小于传入id时不更新
		if (oldId >= id) {
			m_aidId.put(getCaheKey(aid, zlid), oldId);
			return id;
		}

		if (oldInfo != null && oldInfo.isEmpty()) {
			// 插入数据
			Param data = new Param();
			data.setInt(Info.AID, aid);
			data.setInt(Info.ZLID, zlid);
			data.setInt(Info.ID, id);
			int rt = dao.insert(getTableName(), data);
			if (rt != 0) {
				Log.logErr(rt, "insert id error;table=%s;aid=%d;id=%d",
						m_table, aid, id);
				return null;
			}
		} else {
			Param data = new Param();
			data.setInt(Info.ID, id);

			ParamMatcher matcher = new ParamMatcher(Info.AID, "=", aid);
			matcher.and(Info.ZLID, "=", zlid);
			int rt = dao.update(getTableName(), new ParamUpdater(data), matcher);
			if (rt != 0) {
				Log.logErr(rt, "update id error;table=%s;aid=%d;id=%d",
						m_table, aid, id);
				return null;
			}
		}
		m_aidId.put(getCaheKey(aid, zlid), id);
		return id;
	}

	/**
	 * Sets the stored id to restoreId even when it is lower, updating first and inserting only
	 * when the update matched zero rows.
	 */
	public Integer restore(int aid, int zlid, int restoreId, Dao dao) {
		// 更新id
		Param data = new Param();
		data.setInt(Info.ID, restoreId);

		ParamMatcher matcher = new ParamMatcher(Info.AID, "=", aid);
		matcher.and(Info.ZLID, "=", zlid);
		Ref<Integer> refRowCountRef = new Ref<>();
		int rt = dao.update(getTableName(), new ParamUpdater(data), matcher,
				refRowCountRef);
		if (rt != 0) {
			Log.logErr(rt, "update id error;table=%s;aid=%d;restoreId=%d",
					m_table, aid, restoreId);
			return null;
		}

		if (refRowCountRef.value == 0) {
			data.setInt(Info.AID, aid);
			data.setInt(Info.ZLID, zlid);
			rt = dao.insert(getTableName(), data);
			if (rt != 0) {
				Log.logErr(rt, "insert id error;table=%s;aid=%d;restoreId=%d",
						m_table, aid, restoreId);
				return null;
			}
		}
		m_aidId.put(getCaheKey(aid, zlid), restoreId);

		return restoreId;
	}

	// 清除功能
	public int clear(int aid, int zlid, Dao dao) {
		// Returns the Dao error code unchanged; the cache entry is removed only after a successful
		// delete, so a failed delete leaves both intact.
		ParamMatcher matcher = new ParamMatcher(Info.AID, "=", aid);
		matcher.and(Info.ZLID, "=", zlid);
		int rt = dao.delete(getTableName(), matcher);
		if (rt != 0) {
			return rt;
		}
		m_aidId.remove(getCaheKey(aid, zlid));
		return 0;
	}

	private String getTableName() {
		// For a prefix of "shop" this yields "shop_idBuilderForZhuliId".
		return m_table + "_" + IDBUILDER_TABLE_NAME;
	}

	private String getCaheKey(int aid, int zlid) {
		// Pair aid 5, zlid 12 maps to key "5-12".
		return aid + "-" + zlid;
	}

	private String m_table;
	private int m_initId;

	/**
	 * Last id issued or stored for each cache key, shared by every call on this instance.
	 */
	private ConcurrentHashMap<String, Integer> m_aidId = new ConcurrentHashMap<String, Integer>();

	private static final String IDBUILDER_TABLE_NAME = "idBuilderForZhuliId";

	private static final class Info {
		public static final String AID = "aid";
		public static final String ZLID = "zlid";
		public static final String ID = "id";
	}

}
