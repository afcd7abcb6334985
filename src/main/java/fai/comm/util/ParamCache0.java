/*
 * Holds at most one Param together with two timestamps in seconds. put stores a new value and sets
 * both the cache time and the access time, update replaces the value through a ParamUpdater and
 * sets only the access time, and get(true) refreshes the access time. Each new value passes
 * through the optional callback before it is stored. When the holder is built read-only, each
 * stored value is marked read-only.
 */
package fai.comm.util;

// Param单值容器
public class ParamCache0 {
    public ParamCache0() {

    }

    public ParamCache0(ParamCacheCallback callback) {
        m_callback = callback;
    }

    public ParamCache0(boolean readonly) {
        m_paramReadOnly = readonly;
    }

    public ParamCache0(ParamCacheCallback callback, boolean readonly) {
        m_callback = callback;
        m_paramReadOnly = readonly;
    }

    public int put(Param param) {
        if (param == null) {
            int rt = -2;
            Log.logErr(rt, "param=null");
            return rt;
        }

        onParamInit(param);

        m_param = param;
        if (m_paramReadOnly && m_param != null) {
            m_param.setReadOnly(true);
        }

        // Times are Unix seconds cast to int; the cache time set here is what ParamCache1 measures
        // expiry from.
        int now = (int) (System.currentTimeMillis() / 1000);
        m_cacheTime = now;
        m_accessTime = now;

        return 0;
    }

    public int update(ParamUpdater updater) {
        if (m_param == null) {
            return -3;
        }

        // The cache time is not refreshed, so an updated value keeps the age it had from put.
        Param param = updater.update(m_param, true);
        onParamInit(param);
        if (m_paramReadOnly) {
            param.setReadOnly(true);
        }

        m_param = param;
        int now = (int) (System.currentTimeMillis() / 1000);
        m_accessTime = now;

        return 0;
    }

    public int update(ParamUpdater updater, ParamMatcher matcher) {
        if (m_param == null) {
            return -3;
        }

        // -3 is returned both when nothing is cached and when the matcher rejects the value, so
        // callers cannot tell the two apart.
        if (!matcher.match(m_param)) {
            return -3;
        }

        return update(updater);
    }

    public void clear() {
        m_param = null;
        m_cacheTime = 0;
        m_accessTime = 0;
    }

    public Param get() {
        return get(true);
    }

    public Param get(boolean updateAccessTime) {
        if (updateAccessTime) {
            m_accessTime = (int) (System.currentTimeMillis() / 1000);
        }
        return m_param;
    }

    public int getCacheTime() {
        return m_cacheTime;
    }

    public int getAccessTime() {
        return m_accessTime;
    }

    private void onParamInit(Param param) {
        if (m_callback != null && param != null) {
            m_callback.onParamInit(param);
        }
    }

    private boolean m_paramReadOnly = false;
    private Param m_param;
    private ParamCacheCallback m_callback;
    private int m_cacheTime = 0; // 最后设置值时间
    private int m_accessTime = 0; // 最后访问
}
