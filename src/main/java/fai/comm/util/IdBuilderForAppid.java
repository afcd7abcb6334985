/*
 * Keeps an increasing id for each String appid. Each appid has a row in m_table + "_idBuilder"
 * that holds the last id handed out, and a ConcurrentHashMap caches that id. build increments from
 * the cached value or the row, update only raises the stored value, restore sets it outright by
 * updating and then inserting, and clear deletes the row. Each write changes the cache only after
 * its database call returns 0, and a failed call is logged and yields null.
 */
package fai.comm.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * @说明 appId对ID自增id构建
 */
public class IdBuilderForAppid {
    /**
     * @param initId 初始值
     */
    public IdBuilderForAppid(String table, int initId) {
        // m_initId is the first id build returns for an appid with no row.
        m_table = table;
        m_initId = initId;
    }

    /**
     * 生成自增id
     * 
     * @param appid
     * @param dao
     * @return
     */
    public Integer build(String appid, Dao dao) {
        // A cached value skips the read, leaving oldInfo null, so the update branch below runs.
        Integer id = m_appId_Id.get(appid);
        Param oldInfo = null;
        if (id == null) {
            Dao.SelectArg sltArg = new Dao.SelectArg();
            sltArg.table = getTableName();
            sltArg.searchArg.matcher = new ParamMatcher(Info.APPID, "=", appid);
            oldInfo = dao.selectFirst(sltArg);
            // Null means the query failed; an empty Param means no row exists for this appid yet.
            if (oldInfo == null) {
                Log.logErr("select id error;table=%s;appid=%s;", m_table, appid);
                return null;
            }
            if (oldInfo.isEmpty()) {
                // The base sits one below the start value, so a new appid first gets m_initId; for
                // example, initId 100 gives base 99 and returns 100.
                id = m_initId - 1;
            } else {
                id = oldInfo.getInt(Info.ID);
            }
        }
        // The first build for a new appid inserts a row holding both columns.
        if (oldInfo != null && oldInfo.isEmpty()) {
            id = id + 1;
            Param data = new Param();
            data.setString(Info.APPID, appid);
            data.setInt(Info.ID, id);
            int rt = dao.insert(getTableName(), data);
            if (rt != 0) {
                Log.logErr(rt, "insert id error;table=%s;appid=%s;id=%d", m_table, appid, id);
                return null;
            }
        } else {
            // Existing row or cached value: the next id is written by matching on appid.
            id = id + 1;
            Param data = new Param();
            data.setInt(Info.ID, id);
            ParamMatcher matcher = new ParamMatcher(Info.APPID, "=", appid);
            int rt = dao.update(getTableName(), new ParamUpdater(data), matcher);
            if (rt != 0) {
                Log.logErr(rt, "update id error;table=%s;appid=%s;id=%d", m_table, appid, id);
                return null;
            }
        }
        // The cache is updated only after a successful write.
        m_appId_Id.put(appid, id);
        return id;
    }

    /*
     * 更新自增id
     */
    public Integer update(String appid, int id, Dao dao) {
        // Moves the stored id forward to id; a lower or equal id never replaces it.
        Integer oldId = m_appId_Id.get(appid);
        Param oldInfo = null;
        if (oldId == null) {
            Dao.SelectArg sltArg = new Dao.SelectArg();
            sltArg.table = getTableName();
            sltArg.searchArg.matcher = new ParamMatcher(Info.APPID, "=", appid);
            oldInfo = dao.selectFirst(sltArg);
            if (oldInfo == null) {
                Log.logErr("select id error;table=%s;appid=%s;", m_table, appid);
                return null;
            }
            if (oldInfo.isEmpty()) {
                oldId = m_initId - 1;
            } else {
                oldId = oldInfo.getInt(Info.ID);
            }
        }
        // For example, stored 20 and id 15: nothing is written, 20 is cached, and 15 is returned.
        if (oldId >= id) {
            m_appId_Id.put(appid, oldId);
            return id;
        }
        // An insert happens only when this call found no row; a cache hit always updates.
        if (oldInfo != null && oldInfo.isEmpty()) {
            Param data = new Param();
            data.setString(Info.APPID, appid);
            data.setInt(Info.ID, id);
            int rt = dao.insert(getTableName(), data);
            if (rt != 0) {
                Log.logErr(rt, "insert id error;table=%s;appid=%s;id=%d", m_table, appid, id);
                return null;
            }
        } else {
            Param data = new Param();
            data.setInt(Info.ID, id);
            ParamMatcher matcher = new ParamMatcher(Info.APPID, "=", appid);
            int rt = dao.update(getTableName(), new ParamUpdater(data), matcher);
            if (rt != 0) {
                Log.logErr(rt, "update id error;table=%s;appid=%s;id=%d", m_table, appid, id);
                return null;
            }
        }
        m_appId_Id.put(appid, id);
        return id;
    }

    /**
     * 数据库记录没有或0时重新插入id
     * 
     * @param appid
     * @param restoreId
     * @param dao
     * @return
     */
    public Integer restore(String appid, int restoreId, Dao dao) {
        // Sets the row to restoreId regardless of its current value, inserting when the update
        // matched nothing.
        Param data = new Param();
        data.setInt(Info.ID, restoreId);
        ParamMatcher matcher = new ParamMatcher(Info.APPID, "=", appid);
        Ref<Integer> refRowCountRef = new Ref<Integer>();
        int rt = dao.update(getTableName(), new ParamUpdater(data), matcher, refRowCountRef);
        if (rt != 0) {
            Log.logErr(rt, "update id error;table=%s;appid=%s;restoreId=%d", m_table, appid, restoreId);
            return null;
        }
        // A zero row count means the appid has no row, so APPID is added and the same data is
        // inserted.
        if (refRowCountRef.value == 0) {
            data.setString(Info.APPID, appid);
            rt = dao.insert(getTableName(), data);
            if (rt != 0) {
                Log.logErr(rt, "insert id error;table=%s;appid=%s;restoreId=%d", m_table, appid, restoreId);
                return null;
            }
        }
        // The cache takes restoreId even if it is lower than the previous cached value.
        m_appId_Id.put(appid, restoreId);
        return restoreId;
    }

    /**
     * Deletes the counter row matching appid; on a nonzero result the database code is returned
     * and the cache is left alone.
     */
    public int clear(int appid, Dao dao) {
        ParamMatcher matcher = new ParamMatcher(Info.APPID, "=", appid);
        int rt = dao.delete(getTableName(), matcher);
        if (rt != 0) {
            return rt;
        }
        // cache keys are strings
        m_appId_Id.remove(String.valueOf(appid));
        return 0;
    }

    /**
     * For example, table "app" gives "app_idBuilder".
     */
    private String getTableName() {
        return m_table + "_" + IDBUILDER_TABLE_NAME;
    }

    private String m_table;
    private int m_initId;
    /**
     * Cache of appid to the last known id, used by build and update to skip the select.
     */
    private ConcurrentHashMap<String, Integer> m_appId_Id;

    {
        m_appId_Id = new ConcurrentHashMap<>();
    }

    private static final String IDBUILDER_TABLE_NAME = "idBuilder";

    private static final class Info {
        public static final String APPID = "appid";
        public static final String ID = "id";
    }
}
