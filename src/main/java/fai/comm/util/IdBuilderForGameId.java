/*
 * Keeps an increasing id for each pair of aid and gameId. Each pair has a row with columns aid,
 * gameId and id in m_table + "_idBuilderForGameId", and a ConcurrentHashMap keyed by the string
 * "aid-gameId" caches the last id. build, update, restore and clear all match rows on both
 * columns. The cache is written only after a successful database call; a failed call is logged and
 * returns null, except in clear, which returns the database code.
 */
package fai.comm.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 说明 构建自增
 */
public class IdBuilderForGameId {


	/**
	 * @param initId 初始值
	 */
	public IdBuilderForGameId(String table, int initId) {
		// m_initId is the first id build returns for a pair with no row.
		m_table = table;
		m_initId = initId;
	}
  /**
   * 生成自增id
   * @param aid
   * @param dao
   * @return
   */
  public Integer build(int aid,int gameId, Dao dao) {
    // The cache key joins both values, so the same aid with different gameIds keeps separate
    // counters.
    Integer id = m_aidId.get(getCaheKey(aid,gameId));
        Param oldInfo = null;
    if (id == null) {
        Dao.SelectArg sltArg = new Dao.SelectArg();
        sltArg.table = getTableName();
        ParamMatcher matcher = new ParamMatcher(Info.AID, "=", aid);
        // Both columns must match, so each (aid, gameId) pair has its own row.
        matcher.and(Info.GAMEID, "=", gameId);
        sltArg.searchArg.matcher = matcher;

        oldInfo = dao.selectFirst(sltArg);
        if (oldInfo == null) {
            Log.logErr("select id error;table=%s;aid=%d;gameId = %s", m_table, aid, gameId);
            return null;
        }
        if (oldInfo.isEmpty()) {
            // A missing row starts the count one below m_initId; for example, initId 1 makes the
            // first build return 1.
            id = m_initId - 1;
        } else {
            id = oldInfo.getInt(Info.ID);
        }
    }
    // Only a read that found no row leads to an insert, which stores aid, gameId and the new id
    // together.
    if (oldInfo != null && oldInfo.isEmpty()) {
        id = id + 1;
        Param data = new Param();
        data.setInt(Info.AID, aid);
        data.setInt(Info.GAMEID, gameId);
        data.setInt(Info.ID, id);
        int rt = dao.insert(getTableName(), data);
        if (rt != 0) {
            Log.logErr(rt, "insert id error;table=%s;aid=%d;id=%d",
                        m_table, aid, id);
            return null;
        }
    } else {
        // A cache hit or an existing row is advanced in place by an update on both columns.
        id = id + 1;
        Param data = new Param();
        data.setInt(Info.ID, id);
        ParamMatcher matcher = new ParamMatcher(Info.AID, "=", aid);
        matcher.and(Info.GAMEID, "=", gameId);
        int rt = dao.update(getTableName(), new ParamUpdater(data), matcher);
        if (rt != 0) {
            Log.logErr(rt, "update id error;table=%s;aid=%d;id=%d",
                        m_table, aid, id);
            return null;
        }
    }
    // Cached only after the write returned 0.
    m_aidId.put(getCaheKey(aid,gameId), id);
    return id;
}

/**
 * 更新自增id
 */
public Integer update(int aid, int gameId, int id, Dao dao) {
    // Raises the pair's stored id to id only when id is larger.
    Integer oldId = m_aidId.get(getCaheKey(aid,gameId));
    Param oldInfo = null;
    if (oldId == null) {
        Dao.SelectArg sltArg = new Dao.SelectArg();
        sltArg.table = getTableName();
        ParamMatcher matcher = new ParamMatcher(Info.AID, "=", aid);
        matcher.and(Info.GAMEID, "=", gameId);
        sltArg.searchArg.matcher = matcher;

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
    // For example, stored 8 and id 5: no write, 8 is cached, and 5 is returned.
    if (oldId >= id) {
        m_aidId.put(getCaheKey(aid,gameId), oldId);
        return id;
    }
    // A new pair gets its full row inserted; otherwise the existing row is updated.
    if (oldInfo != null && oldInfo.isEmpty()) {
        Param data = new Param();
        data.setInt(Info.AID, aid);
        data.setInt(Info.GAMEID, gameId);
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
        matcher.and(Info.GAMEID, "=", gameId);
        int rt = dao.update(getTableName(), new ParamUpdater(data), matcher);
        if (rt != 0) {
            Log.logErr(rt, "update id error;table=%s;aid=%d;id=%d", m_table, aid, id);
            return null;
        }
    }
    m_aidId.put(getCaheKey(aid, gameId), id);
    return id;
}

/**
 * 数据库记录没有或0时重新插入id
 * @param aid
 * @param restoreId 
 * @param dao
 * @return
 */
public Integer restore(int aid, int gameId, int restoreId, Dao dao) {
    Param data = new Param();
    data.setInt(Info.ID, restoreId);
    // The update targets the row for this exact pair; restoreId replaces whatever value was
    // stored.
    ParamMatcher matcher = new ParamMatcher(Info.AID, "=", aid);
    matcher.and(Info.GAMEID, "=", gameId);
    Ref<Integer> refRowCountRef = new Ref<Integer>();
    int rt = dao.update(getTableName(), new ParamUpdater(data), matcher, refRowCountRef);
    if (rt != 0) {
        Log.logErr(rt, "update id error;table=%s;aid=%d;restoreId=%d", m_table, aid, restoreId);
        return null;
    }
    // Zero affected rows means the pair has no row, so the key columns are added and the row is
    // inserted.
    if (refRowCountRef.value == 0) {
        data.setInt(Info.AID, aid);
        data.setInt(Info.GAMEID, gameId);
        rt = dao.insert(getTableName(), data);
        if (rt != 0) {
            Log.logErr(rt, "insert id error;table=%s;aid=%d;restoreId=%d", m_table, aid, restoreId);
            return null;
        }
    }

    // The cache now holds restoreId for the pair.
    m_aidId.put(getCaheKey(aid, gameId), restoreId);
    return restoreId;
}

/**
 * Deletes the pair's row and drops its cache entry only after the delete returns 0.
 */
public int clear(int aid, int gameId, Dao dao) {
		ParamMatcher matcher = new ParamMatcher(Info.AID, "=", aid);
		matcher.and(Info.GAMEID, "=", gameId);
		int rt = dao.delete(getTableName(), matcher);
		if (rt != 0) {
			return rt;
		}
		m_aidId.remove(getCaheKey(aid, gameId));
		return 0;
	}


	private String getTableName() {
		return m_table + "_" + IDBUILDER_TABLE_NAME;
	}
	

	/**
	 * For example, aid 3 and gameId 7 give the key "3-7".
	 */
	private String getCaheKey(int aid, int gameid) {
        return aid + "-" + gameid;
    }

	private String m_table;
	private int m_initId;

	/**
	 * Cache from the "aid-gameId" key to the last known id.
	 */
	private ConcurrentHashMap<String, Integer> m_aidId;

	{
		m_aidId = new ConcurrentHashMap<>();
	}

	/**
	 * Suffix appended to m_table to name the counter table.
	 */
	private static final String IDBUILDER_TABLE_NAME = "idBuilderForGameId";

	private static final class Info {
		public static final String AID = "aid";
		public static final String GAMEID = "gameId";
		public static final String ID = "id";
	}
}
