package fai.comm.util;

import java.util.Iterator;
import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * Runs forever: each cycle removes every key whose time recorded in the STATUS_KEY hash is older
 * than m_interval, then sleeps m_cycle.
 */
public class CacheCleaner implements Runnable {
    
    public CacheCleaner(CacheManager manager) {
        m_manager = manager;
    }
    public CacheCleaner(CacheManager manager,int cycle) {
        m_manager = manager;
        m_cycle = cycle;
    }
    
    @Override
    public void run() {
        Jedis jedis = null;
        while (true) {
            try {
                long s = System.currentTimeMillis();
                Log.logStd("cache cleaner start...");
                jedis = m_manager.getJedis();
                if (jedis == null) {
                    Log.logErr("cache cleaner no jedis available");
                    Oss.logAlarm("cache cleaner no jedis available");
                    // 下个周期再试
                    Thread.sleep(m_cycle);
                    // continue skips the sleep at the end of the loop, so this path sleeps on its
                    // own first.
                    continue;
                }
                Map<String,String> map = jedis.hgetAll(CacheManager.STATUS_KEY);
                int cnt = 0;
                int handleCnt = 0;
                if(map != null) {
                    Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
                    while(iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        String key = entry.getKey();
                        String val = entry.getValue();
                        long now = System.currentTimeMillis();
                        // The value is read as a millisecond timestamp; a non-numeric value
                        // throws, and the rest of this pass is skipped until the next cycle.
                        Long recordTime = Long.valueOf(val);
                        if(now-recordTime > m_interval) {
                            jedis.del(key);
                            // The key and its hash field are removed together, so no status entry
                            // outlives its key.
                            jedis.hdel(CacheManager.STATUS_KEY,key);
                            handleCnt++;
                        }
                        cnt++;
                    }
                }
                long e = System.currentTimeMillis();
                Log.logStd("cache cleaner end;total=%d;handleCnt=%d;cost time=%d",cnt,handleCnt,e-s);
            } catch (Exception e) {
                Log.logErr("Cache cleaner err");
            } finally {
                // Also runs on the continue path, so release can receive null.
                m_manager.release(jedis);
            }
            // The sleep sits outside the try, so a failed pass still waits a full cycle before the
            // next one.
            try {
                Thread.sleep(m_cycle);
            } catch (Exception e) {
                Log.logErr("cache cleaner sleep failed...");
            }
        }
    }
    
    private CacheManager    m_manager;
    // 默认一分钟
    private int m_cycle = 60*1000;
    // 一秒
    private int m_interval = 1000;
}
