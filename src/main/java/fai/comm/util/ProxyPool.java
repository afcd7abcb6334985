/*
 * Picks a reachable proxy host from a configured list, skipping hosts that are temporarily
 * disabled under a type-plus-business key. Host lists come from ConfPool under a dev or product
 * config key. The static m_cache maps each getKey value to a per-IP map of ProxyIpStatus.
 * addIpDisable fills it, removeIpDisable clears entries, and getVps prunes expired entries when it
 * reads a key. Only the write side of m_lock is taken, so pruning, adding and removing exclude one
 * another.
 */
package fai.comm.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ProxyPool {

    private static final String ENVIROMENT_KEY_DEV = "proxyDev";
    private static final String ENVIROMENT_KEY_PRODUCT = "proxy";

    private static final boolean DEFAULT_MODE = false;
    private static final int DEFAULT_RETRY_TIMES = 3;

    // <vpsType-bssKey, <ip, status>>
    private static ConcurrentHashMap<String, ConcurrentHashMap<String, ProxyIpStatus>> m_cache =
            new ConcurrentHashMap<>();
    private static ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();

    static {
        ConfPool.setFaiConfigGlobalConf(ENVIROMENT_KEY_DEV, 4);
        ConfPool.setFaiConfigGlobalConf(ENVIROMENT_KEY_PRODUCT, 4);
    }

    /**
     * Field names read from each host Param in the configured list.
     */
    public static final class Info {
        public static final String IP = "ip";
        public static final String PORT = "port";
    }

    // 兼容老模式
    public static Param getVps(String vpsType) {
        // Uses the product config key, no bssKey, and the default of 3 attempts.
        return getVps(vpsType, DEFAULT_MODE);
    }

    /**
     * 通过vpsType 和 bssKey 的二级分类寻找vps信息，双key模式，有利于失效vps的剔除
     *
     * @param vpsType
     * @param bssKey
     * @return
     */
    public static Param getVps(String vpsType, String bssKey) {
        return getVps(vpsType, bssKey, DEFAULT_MODE, DEFAULT_RETRY_TIMES);
    }

    /**
     * 通过vpsType 和 bssKey 的二级分类寻找vps信息，双key模式，有利于失效vps的剔除
     *
     * @param vpsType
     * @param bssKey
     * @param isDev   废弃参数，内部自动选择ENVIROMENT_KEY_PRODUCT
     * @return
     */
    public static Param getVps(String vpsType, String bssKey, boolean isDev) {
        // isDev is ignored here, so the product key is always used.
        return getVps(vpsType, bssKey, DEFAULT_MODE, DEFAULT_RETRY_TIMES);
    }

    /**
     * 兼容老模式
     *
     * @param vpsType
     * @param isDev   是否使用ENVIROMENT_KEY_DEV
     * @return
     */
    public static Param getVps(String vpsType, boolean isDev) {
        return getVps(vpsType, isDev, DEFAULT_RETRY_TIMES);
    }

    /**
     * 兼容老模式
     *
     * @param vpsType
     * @param isDev             是否使用ENVIROMENT_KEY_DEV
     * @param maxRetryTimes 最大重试次数, 默认为3
     * @return
     */
    public static Param getVps(String vpsType, boolean isDev, int maxRetryTimes) {
        // A null bssKey makes getKey produce just "vpsType-", so disables stored without a bssKey
        // apply here.
        return getVps(vpsType, null, isDev, maxRetryTimes);
    }

    /**
     * 通过vpsType 和 bssKey 的二级分类寻找vps信息，双key模式，有利于失效vps的剔除
     *
     * @param vpsType
     * @param bssKey
     * @param isDev             是否使用ENVIROMENT_KEY_DEV
     * @param maxRetryTimes 最大重试次数, 默认为3
     * @return
     */
    public static Param getVps(String vpsType, String bssKey, boolean isDev, int maxRetryTimes) {
        // A zero or negative maxRetryTimes falls back to 3.
        maxRetryTimes = maxRetryTimes <= 0 ? DEFAULT_RETRY_TIMES : maxRetryTimes;
        // tryTimes is shared across all candidates, not reset per host. With a maximum of 3, the
        // first dead host gets three checks (attempts 1, 2 and 3), and every later host gets a
        // single check.
        int tryTimes = 1;

        String proxyKey = isDev ? ENVIROMENT_KEY_DEV : ENVIROMENT_KEY_PRODUCT;

        // The host list is looked up by vpsType inside the config chosen by isDev. A missing or
        // empty list ends the call with null before any probing.
        FaiList<Param> vpsList = ConfPool.getConf(proxyKey).getList(vpsType);
        if (vpsList == null || vpsList.isEmpty()) {
            Log.logErr("no vps for used error;vpsType=%s", vpsType);
            return null;
        }

        // Filtering and shuffling act on this clone, which keeps vpsList available for the
        // fallback below.
        FaiList<Param> vpsListClone = vpsList.clone();

        String key = getKey(vpsType, bssKey);
        // Returns a non-null set of IPs that are still disabled, and prunes expired ones as a side
        // effect.
        Set<String> set = getIpDisableSet(key);
        //clear disable ip
        if (set != null && !set.isEmpty()) {
            Iterator<Param> iterator = vpsListClone.iterator();
            while (iterator.hasNext()) {
                Param info = iterator.next();
                // An entry without an ip reads as "", so it is removed only if "" itself was
                // disabled.
                String ip = info.getString(Info.IP, "");
                if (set.contains(ip)) {
                    iterator.remove();
                }
            }
        }

        // remove all , return all
        if (vpsListClone.isEmpty()) {
            // If every host is disabled, all of them are tried again rather than returning null at
            // once.
            vpsListClone = vpsList.clone();
        }

        //random
        Collections.shuffle(vpsListClone);

        for (int i = 0; i < vpsListClone.size(); i++) {
            Param vpsInfo = vpsListClone.get(i);
            if (vpsInfo.isEmpty())
                continue;

            String ip = vpsInfo.getString(Info.IP);
            int port = vpsInfo.getInt(Info.PORT);

            boolean alive = NetUtil.isVpsAlive(ip, port);
            // try again, 3 times by default
            while (!alive && tryTimes < maxRetryTimes) {
                Log.logErr("vps connect fail error;tryTimes=%d;vpsType=%s", tryTimes++, vpsType);
                alive = NetUtil.isVpsAlive(ip, port);
            }

            // The first host that answers is returned. Hosts after it are never probed.
            if (alive)
                return vpsInfo;
        }

        // Reached when the list is exhausted and no host answered.
        Log.logErr("no vps for used error;vpsType=%s", vpsType);
        return null;
    }

    /**
     * The existence checks run before the lock is taken. Only the pruning loop is locked.
     */
    private static Set<String> getIpDisableSet(String key) {
        Set<String> set = new HashSet<>();
        if (!m_cache.containsKey(key)) {
            return set;
        }
        ConcurrentHashMap<String, ProxyIpStatus> tmpMap = m_cache.get(key);
        if (tmpMap == null || tmpMap.isEmpty()) {
            return set;
        }

        try {
            // The write lock is needed because the loop removes expired entries while collecting
            // live ones.
            m_lock.writeLock().lock();

            // clear disabled ip
            Iterator<Map.Entry<String, ProxyIpStatus>> it = tmpMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ProxyIpStatus> entry = it.next();
                if (entry.getValue().expire()) {
                    it.remove();
                } else {
                    set.add(entry.getKey());
                }
            }
        } finally {
            m_lock.writeLock().unlock();
        }

        return set;
    }

    /**
     * @param vpsType
     * @param bssKey
     * @param ip
     * @param second  disabled second
     * @return
     */
    public static int addIpDisable(String vpsType, String bssKey, String ip, int second) {
        int rt = -1;
        try {
            m_lock.writeLock().lock();

            String key = getKey(vpsType, bssKey);

            ConcurrentHashMap<String, ProxyIpStatus> tmpMap = null;
            if (m_cache.containsKey(key)) {
                tmpMap = m_cache.get(key);
            }
            // A key seen for the first time gets a new map, which is stored by the put after the
            // expiry check.
            if (tmpMap == null) {
                tmpMap = new ConcurrentHashMap<>();
            }
            // 已禁用的ip再次禁用时, 保留较晚的到期时间
            ProxyIpStatus oldStatus = tmpMap.get(ip);
            // Keeps the later expiry. Suppose an entry started at 100 with 60 seconds, so it ends
            // at 160. A call at 130 with 10 seconds would end at 140, so the old entry stays. A
            // call at 130 with 60 seconds would end at 190, so it replaces the old one.
            if (oldStatus == null || oldStatus.startTime + oldStatus.disableSecond < (int) (System.currentTimeMillis() / 1000L) + second) {
                ProxyIpStatus ipStatus = new ProxyIpStatus(second);
                tmpMap.put(ip, ipStatus);
            }
            m_cache.put(key, tmpMap);

            rt = 0;
        } finally {
            m_lock.writeLock().unlock();
        }
        return rt;
    }

    public static int removeIpDisable(String vpsType, String bssKey, String ip) {
        // -3 is returned only when the key's map is null. An unknown key or an IP that is not
        // disabled still counts as success (0).
        int rt = -3;
        try {
            m_lock.writeLock().lock();

            String key = getKey(vpsType, bssKey);

            //找不到对象按清除成功处理
            if (!m_cache.containsKey(key)) {
                rt = 0;
                return rt;
            }

            ConcurrentHashMap<String, ProxyIpStatus> tmpMap = m_cache.get(key);
            if (tmpMap == null) {
                return rt;
            }

            if (tmpMap.containsKey(ip)) {
                tmpMap.remove(ip);
            }
            rt = 0;
        } finally {
            m_lock.writeLock().unlock();
        }
        return rt;
    }

    /**
     * Builds the cache key, for example "web-shop" for vpsType "web" and bssKey "shop", or "web-"
     * when bssKey is null or empty.
     */
    private static String getKey(String vpsType, String bssKey) {
        StringBuilder sb = new StringBuilder(32);
        sb.append(vpsType);
        sb.append("-");
        if (!Str.isEmpty(bssKey)) {
            sb.append(bssKey);
        }
        return sb.toString();
    }

    private static class ProxyIpStatus {
        /**
         * Both times are epoch seconds truncated to int.
         */
        private int startTime;
        private int disableSecond;

        public ProxyIpStatus(int second) {
            this.disableSecond = second;
            this.startTime = (int) (System.currentTimeMillis() / 1000L);
        }

        public boolean expire() {
            boolean flag = false;
            int now = (int) (System.currentTimeMillis() / 1000L);
            // Expires once the elapsed seconds reach disableSecond. A disable of 0 seconds is gone
            // at the next read.
            if (now - this.startTime >= this.disableSecond) {
                flag = true;
            }
            return flag;
        }
    }
}
