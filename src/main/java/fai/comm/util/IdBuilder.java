/*
 * Hands out increasing integer ids for each aid. Each aid has one row in the table named m_table
 * plus "_idBuilder", and a ConcurrentHashMap caches the last id known for each aid. build, get and
 * update share one pattern: they take the cached value, or read the row when nothing is cached or
 * useCache is false, and they treat a missing row as m_initId - 1. A write inserts when that read
 * found no row and updates otherwise, and the cache changes only after the database call returns
 * 0. restore and restoreMaxId overwrite or rebuild the stored value; clear deletes the row, and
 * clearCache drops only the cached entry.
 */
package fai.comm.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 	支持更新idGen表中的id, 带缓存
 * <p>使用说明: 注意, 自己保证此类缓存数据的一致性. 不要设置 {@code useCache==ture} 的方法.
 * 例如
 * <ul><li>有两台机器A, B使用这个类,
 * 且A机获取了数据后, 被网络阻塞一段时间, 然后再update. 此时B机已经a操作完毕.
 * A机可能会update数据库, 但是没有update缓存. 其后, A机获取数据使用缓存. 但是数据这时不准
 * </ul>
 * </p>
 */
public class IdBuilder {

	/**
	 * @param initId 初始值
	 */
	public IdBuilder(String table, int initId) {
		// m_table is the prefix of the counter table name; m_initId is the first id build returns
		// for an aid that has no row.
		m_table = table;
		m_initId = initId;
	}
	/**
	 * 	生成自增id
	 * @param aid
	 * @param dao
	 * @return
	 */
	public Integer build(int aid, Dao dao) {
		// On a cache hit the read is skipped and oldInfo stays null, so the update branch below
		// runs and the cached value is taken to match the stored row.
		Integer id = m_aidId.get(aid);
		Param oldInfo = null;
		if (id == null) {
			Dao.SelectArg sltArg = new Dao.SelectArg();
			sltArg.table = getTableName();
			sltArg.searchArg.matcher = new ParamMatcher(Info.AID, "=", aid);
			// A null result counts as a failed query; an empty Param means the table has no row
			// for this aid.
			oldInfo = dao.selectFirst(sltArg);
			if (oldInfo == null) {
				Log.logErr("select id error;table=%s;aid=%d;", m_table, aid);
				return null;
			}
			if (oldInfo.isEmpty()) {
				// With no row, the base is one below the start value, so the first id returned
				// equals m_initId; for example, initId 1 gives base 0, and the call returns 1.
				id = m_initId - 1;
			} else {
				id = oldInfo.getInt(Info.ID);
			}
		}
		// Insert only when this call read the table and found no row; a cache hit or an existing
		// row leads to the update path.
		if (oldInfo != null && oldInfo.isEmpty()) {
			id = id + 1;
			Param data = new Param();
			data.setInt(Info.AID, aid);
			data.setInt(Info.ID, id);
			int rt = dao.insert(getTableName(), data);
			if (rt != 0) {
				Log.logErr(rt, "insert id error;table=%s;aid=%d;id=%d",
							m_table, aid, id);
				return null;
			}
		} else {
			id = id + 1;
			Param data = new Param();
			data.setInt(Info.ID, id);
			ParamMatcher matcher = new ParamMatcher(Info.AID, "=", aid);
			int rt = dao.update(getTableName(), new ParamUpdater(data), matcher);
			if (rt != 0) {
				Log.logErr(rt, "update id error;table=%s;aid=%d;id=%d", 
							m_table, aid, id);
				return null;
			}
		}
		// The cache is written only after the insert or update returned 0, so a failed write
		// leaves the earlier cached value in place.
		m_aidId.put(aid, id);
		return id;
	}
	/**
	 * 	生成自增id
	 * @param aid
	 * @param dao
	 * @param useCache 是否让方法使用缓存
	 * @return
	 */
	public Integer build(int aid, Dao dao, boolean useCache) {
		Integer id = m_aidId.get(aid);
		Param oldInfo = null;
		// With useCache false the row is always re-read, so the increment starts from the stored
		// id and not from this instance's cached one.
		if (id == null || !useCache) {
			Dao.SelectArg sltArg = new Dao.SelectArg();
			sltArg.table = getTableName();
			sltArg.searchArg.matcher = new ParamMatcher(Info.AID, "=", aid);
			oldInfo = dao.selectFirst(sltArg);
			if (oldInfo == null) {
				Log.logErr("select id error;table=%s;aid=%d;", m_table, aid);
				return null;
			}
			if (oldInfo.isEmpty()) {
				id = m_initId - 1;
			} else {
				id = oldInfo.getInt(Info.ID);
			}
		}
		if (oldInfo != null && oldInfo.isEmpty()) {
			id = id + 1;
			Param data = new Param();
			data.setInt(Info.AID, aid);
			data.setInt(Info.ID, id);
			int rt = dao.insert(getTableName(), data);
			if (rt != 0) {
				Log.logErr(rt, "insert id error;table=%s;aid=%d;id=%d",
							m_table, aid, id);
				return null;
			}
		} else {
			id = id + 1;
			Param data = new Param();
			data.setInt(Info.ID, id);
			ParamMatcher matcher = new ParamMatcher(Info.AID, "=", aid);
			int rt = dao.update(getTableName(), new ParamUpdater(data), matcher);
			if (rt != 0) {
				Log.logErr(rt, "update id error;table=%s;aid=%d;id=%d", 
							m_table, aid, id);
				return null;
			}
		}
		m_aidId.put(aid, id);
		return id;
	}
	/**
	 * 	获取最后一次生成的id
	 * @param aid
	 * @param dao
	 * @return
	 */
	public Integer get(int aid, Dao dao) {
		// Reads without writing: a cache miss reads the row but does not fill the cache, and an
		// aid with no row reports m_initId - 1, the value before the first build.
		Integer id = m_aidId.get(aid);
		if (id == null) {
			Dao.SelectArg sltArg = new Dao.SelectArg();
			sltArg.table = getTableName();
			sltArg.searchArg.matcher = new ParamMatcher(Info.AID, "=", aid);
			Param oldInfo = dao.selectFirst(sltArg);
			if (oldInfo == null) {
				Log.logErr("select id error;table=%s;aid=%d;", m_table, aid);
				return null;
			}
			if (oldInfo.isEmpty()) {
				id = m_initId - 1;
			} else {
				id = oldInfo.getInt(Info.ID);
			}
		}
		return id;
	}
	/**
	 * 	获取最后一次生成的id
	 * @param aid
	 * @param dao
	 * @param useCache 是否让方法使用缓存
	 * @return
	 */
	public Integer get(int aid, Dao dao, boolean useCache) {
		Integer id = m_aidId.get(aid);
		// With useCache false the stored value is returned even when a cached one exists; the
		// result is not cached here either.
		if (id == null || !useCache) {
			Dao.SelectArg sltArg = new Dao.SelectArg();
			sltArg.table = getTableName();
			sltArg.searchArg.matcher = new ParamMatcher(Info.AID, "=", aid);
			Param oldInfo = dao.selectFirst(sltArg);
			if (oldInfo == null) {
				Log.logErr("select id error;table=%s;aid=%d;", m_table, aid);
				return null;
			}
			if (oldInfo.isEmpty()) {
				id = m_initId - 1;
			} else {
				id = oldInfo.getInt(Info.ID);
			}
		}
		return id;
	}
	/**
	 * 	当参数id大于数据库中的id, 更新此id到数据库. 否则不更新数据库
	 * @param aid
	 * @param id
	 * @param dao
	 * @return
	 */
	public Integer update(int aid, int id, Dao dao) {
		Integer oldId = m_aidId.get(aid);
		Param oldInfo = null;
		if (oldId == null) {
			Dao.SelectArg sltArg = new Dao.SelectArg();
			sltArg.table = getTableName();
			sltArg.searchArg.matcher = new ParamMatcher(Info.AID, "=", aid);
			oldInfo = dao.selectFirst(sltArg);
			if (oldInfo == null) {
				Log.logErr("select id error;table=%s;aid=%d;", m_table, aid);
				return null;
			}
			if (oldInfo.isEmpty()) {
				oldId = m_initId - 1;
			} else {
				oldId = oldInfo.getInt(Info.ID);
			}
		}
		// When the known value is already at or above id, nothing is written. The known value is
		// cached and the argument is returned; for example, stored 10 and id 7 returns 7 with 10
		// cached.
		if (oldId >= id) {
			m_aidId.put(aid, oldId);
			return id;
		}
		if (oldInfo != null && oldInfo.isEmpty()) {
			Param data = new Param();
			data.setInt(Info.AID, aid);
			data.setInt(Info.ID, id);
			int rt = dao.insert(getTableName(), data);
			if (rt != 0) {
				Log.logErr(rt, "insert id error;table=%s;aid=%d;id=%d", m_table, aid, id);
				return null;
			}
		} else {
			Param data = new Param();
			data.setInt(Info.ID, id);
			ParamMatcher matcher = new ParamMatcher(Info.AID, "=", aid);
			// countRef receives the number of affected rows. Zero means no row matched aid, so the
			// row is inserted instead.
			Ref<Integer> countRef = new Ref<>(0);
			int rt = dao.update(getTableName(), new ParamUpdater(data), matcher, countRef);
			if (rt != 0) {
				Log.logErr(rt, "update id error;table=%s;aid=%d;id=%d", m_table, aid, id);
				return null;
			}
			if (countRef.value == 0) {
				// data already holds ID; adding AID makes it a full row for the insert.
				data.setInt(Info.AID, aid);
				data.setInt(Info.ID, id);	
				rt = dao.insert(getTableName(), data);
				if (rt != 0) {
					Log.logErr(rt, "insert id error;table=%s;aid=%d;id=%d", m_table, aid, id);
					return null;
				}
				Log.logStd("update 0 and insert id ok;table=%s;aid=%d;id=%d", m_table, aid, id);
			}
		}
		m_aidId.put(aid, id);
		return id;
	}
	/**
	 * 	当参数id大于数据库中的id, 更新此id到数据库. 否则不更新数据库
	 * @param aid
	 * @param dao
	 * @param useCache 是否让方法使用缓存
	 * @return
	 */
	public Integer update(int aid, int id, Dao dao, boolean useCache) {
		Integer oldId = m_aidId.get(aid);
		Param oldInfo = null;
		// This form does not read the affected-row count after its update, unlike the
		// three-argument form.
		if (oldId == null || !useCache) {
			Dao.SelectArg sltArg = new Dao.SelectArg();
			sltArg.table = getTableName();
			sltArg.searchArg.matcher = new ParamMatcher(Info.AID, "=", aid);
			oldInfo = dao.selectFirst(sltArg);
			if (oldInfo == null) {
				Log.logErr("select id error;table=%s;aid=%d;", m_table, aid);
				return null;
			}
			if (oldInfo.isEmpty()) {
				oldId = m_initId - 1;
			} else {
				oldId = oldInfo.getInt(Info.ID);
			}
		}
		if (oldId >= id) {
			m_aidId.put(aid, oldId);
			return id;
		}
		if (oldInfo != null && oldInfo.isEmpty()) {
			Param data = new Param();
			data.setInt(Info.AID, aid);
			data.setInt(Info.ID, id);
			int rt = dao.insert(getTableName(), data);
			if (rt != 0) {
				Log.logErr(rt, "insert id error;table=%s;aid=%d;id=%d", m_table, aid, id);
				return null;
			}
		} else {
			Param data = new Param();
			data.setInt(Info.ID, id);
			ParamMatcher matcher = new ParamMatcher(Info.AID, "=", aid);
			int rt = dao.update(getTableName(), new ParamUpdater(data), matcher);
			if (rt != 0) {
				Log.logErr(rt, "update id error;table=%s;aid=%d;id=%d", m_table, aid, id);
				return null;
			}
		}
		m_aidId.put(aid, id);
		return id;
	}

	/**
	 * 	数据库记录没有或0时重新插入id
	 * @param aid
	 * @param restoreId 
	 * @param dao
	 * @return
	 */
	public Integer restore(int aid, int restoreId, Dao dao) {
		// Sets the stored id to restoreId with no comparison, so it can move the value down. It
		// tries an update first and inserts when no row matched, then caches restoreId.
		Param data = new Param();
		data.setInt(Info.ID, restoreId);
		ParamMatcher matcher = new ParamMatcher(Info.AID, "=", aid);
		Ref<Integer> refRowCountRef = new Ref<Integer>();
		int rt = dao.update(getTableName(), new ParamUpdater(data), matcher, refRowCountRef);
		if (rt != 0) {
			Log.logErr(rt, "update id error;table=%s;aid=%d;restoreId=%d", m_table, aid, restoreId);
			return null;
		}
		
		// Zero affected rows means aid had no row; AID is added to data so the same Param serves
		// as the inserted row.
		if (refRowCountRef.value == 0) {
			data.setInt(Info.AID, aid);
			rt = dao.insert(getTableName(), data);
			if (rt != 0) {
				Log.logErr(rt, "insert id error;table=%s;aid=%d;restoreId=%d", m_table, aid, restoreId);
				return null;
			}
		}
		m_aidId.put(aid, restoreId);
		return restoreId;
	}
	/*
	 * 	恢复自增id到表中的最大id值, 最大id小于初始值时清除记录
	 */
	public int restoreMaxId(int aid, int flow, String table, Dao dao) {
		// -1 is what the method returns when the maximum lookup fails.
		int rt = -1;
		// The largest id for aid in the given data table; a negative result is treated as an
		// error.
		int maxId = dao.getMaxTableIdByAid(aid, flow, table);
		if (maxId<0) {
			Log.logErr(rt, "idbuilder get maxId err;flow=%d;aid=%d;maxId=%d;table=%s;", flow, aid,maxId,table);
			return rt;
		}
		// If no id in the data table reaches m_initId, the counter row is deleted so the next
		// build starts at m_initId again. Otherwise the counter is set to maxId; for example,
		// maxId 42 makes the next build return 43.
		if (maxId<m_initId) {
			rt = clear(aid,dao);
			if (rt!=0) {
				Log.logErr(rt, "db idbuilder clear err;flow=%d;aid=%d;table=%s;",flow, aid, table);
				return rt;
			}
		}else {
			Integer newId = restore(aid, maxId, dao);
			if (newId==null) {
				// -110 is the code returned when restore fails.
				rt=-110;
				Log.logErr(rt, "db idbuilder restore err;flow=%d;aid=%d;table=%s;",flow, aid, table);
				return rt;
			}
		}
		rt=0;
		return rt;
	}

	/**
	 * Deletes the row for aid and drops its cache entry only on success; a failed delete returns
	 * the database code and leaves the cache as it was.
	 */
	public int clear(int aid, Dao dao) {
		ParamMatcher matcher = new ParamMatcher(Info.AID, "=", aid);
		int rt = dao.delete(getTableName(), matcher);
		if (rt != 0) {
			return rt;
		}
		m_aidId.remove(aid);
		return 0;
	}
	/**
	 * 	清除缓存
	 * @param aid
	 * @return
	 */
	public int clearCache(int aid) {
		// Removes only the cached value, so the next call re-reads the table; the row is
		// untouched, and 0 is always returned.
		m_aidId.remove(aid);
		return 0;
	}

	/**
	 * For example, table "order" gives "order_idBuilder".
	 */
	private String getTableName() {
		return m_table + "_" + IDBUILDER_TABLE_NAME;
	}

	private String m_table;
	private int m_initId;

	/**
	 * Cache of aid to the last known id, filled by build, update and restore and emptied by clear
	 * and clearCache.
	 */
	private ConcurrentHashMap<Integer, Integer> m_aidId;

	{
		m_aidId = new ConcurrentHashMap<>();
	}

	private static final String IDBUILDER_TABLE_NAME = "idBuilder";

	/**
	 * Column names of the counter table.
	 */
	private static final class Info {
		public static final String AID = "aid";
		public static final String ID = "id";
	}
}
