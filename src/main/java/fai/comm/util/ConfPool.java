/*
 * Keeps a process-wide registry of named configurations, each tied to a path, and serves the
 * parsed Param from memory. An entry loads either from a file on disk or through FaiConfig. The
 * set*Conf methods register keys through create, and getConf dispatches on each entry's mode to
 * getFileConf or getFaiConfigConf. Both loaders return the cached Param without reading within
 * minSyncDeltaTime of the last sync. Otherwise they re-read under the lock on s_confMap and
 * replace the cache only when the source changed and parses. preloadAll runs the same loaders over
 * every registered key.
 */
package fai.comm.util;

import fai.comm.config.FaiConfig;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfPool {
    
	/** 全局文件配置
	 * <全局KEY，配置信息>
	 */
    private static final ConcurrentHashMap<String, ConfInfo> s_confMap = new ConcurrentHashMap<String, ConfInfo>();
    /**
     * Loaders skip reading the source for 30 seconds after each sync.
     */
    private static final long DEFAULT_MIN_SYNC_DELTA_TIME = 30 * 1000L; // default sync delta min time:ms
    
    private static final class ConfInfo {
        public boolean enableFaiConfig;     // 使用FaiConfig标记
        public volatile String md5;         // 配置MD5
        public volatile long timestamp;     // 最近一次加载文件的时间戳
        public String filePath;             // 配置文件路径
        public long minSyncDeltaTime = DEFAULT_MIN_SYNC_DELTA_TIME;
                                            // 同步最小间隔dt，当dt > 加载时间时，才重新从磁盘加载(ms)
        public volatile long lastSyncTime;  // 最近一次同步时间ts，当当前时间与ts之差 > minSyncDeltaTime，
                                            // 才会再重新从磁盘加载文件
        public volatile Param param;        // 配置参数
    }
    
    // 集中预装载所有的配置
    public static final void preloadAll() {
        // The loaders are the throttled ones used by getConf, so keys synced inside their window
        // are not re-read; the map's iterator is weakly consistent, so keys added during the loop
        // may or may not be visited.
        boolean usecache = true;
        Iterator<Map.Entry<String, ConfInfo>> iterator = s_confMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ConfInfo> entry = iterator.next();
            String key = entry.getKey();
            ConfInfo info = entry.getValue();
            if (key != null && info != null) {
                if (info.enableFaiConfig) {
                    getFaiConfigConf(info, key, usecache);
                } else {
                    getFileConf(info, key, usecache);
                }
            }
        }
    }
	
	/**
	 * 注意：最好在启动的时候使用set*Conf接口创建已知的配置KEY
	 */
    public static final Param getConf(String key) {
        return getConf(key, true);
    }
    
    // 获取配置文件的目录
    public static final String getFilePath(String key) {
        ConfInfo info = s_confMap.get(key);
        if (info == null) {
            Log.logErr("get conf info error!key=%s;info=null;", key);
            return null;
        }
        
        return info.filePath;
    }
    
	/**
	 * 注意：最好在启动的时候使用set*Conf接口创建已知的配置KEY
	 */
    public static final Param getConf(String key, boolean usecache) {
        // Unregistered keys are logged and yield null; nothing is created here.
        ConfInfo info = s_confMap.get(key);
        if (info == null) {
            Log.logErr("get conf info error!key=%s;info=null;", key);
            return null;
        }
        // Dispatch follows the mode fixed at registration; usecache matters only on failure paths,
        // where false yields null instead of the cached Param.
        return info.enableFaiConfig ? getFaiConfigConf(info, key, usecache) : getFileConf(info, key, usecache);
    }
    
    public static final Param getConf(String key, String filePath) {
        // Only absent keys are registered, so an existing entry keeps its path; a null or empty
        // filePath registers nothing, and getConf then returns null.
        if(!s_confMap.containsKey(key)) {
            setConf(key, filePath);
        }
        return ConfPool.getConf(key);
    }
    
    public static final void setConf(String key, String filePath) {
        setFileConf(key, filePath);
    }
    
    public static final void setFileConf(String key, String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        create(key, path, false, DEFAULT_MIN_SYNC_DELTA_TIME);
    }

    public static final void setFaiConfigGlobalConf(String key, int etcType) {
        // Every FaiConfig setter resolves a path through FaiConfig and, if it is non-empty,
        // registers the key in FaiConfig mode; an empty path leaves any existing entry as it was.
        String path = FaiConfig.getGlobalConfigPath(etcType, key);
        if (path == null || path.isEmpty()) {
            return;
        }
        create(key, path, true, DEFAULT_MIN_SYNC_DELTA_TIME);
    }

    public static final void setFaiConfigSpecialSingleConf(String key, int etcType, String hostname) {
        String path = FaiConfig.getSpecialSingleConfigPath(etcType, key, hostname);
        if (path == null || path.isEmpty()) {
            return;
        }
        create(key, path, true, DEFAULT_MIN_SYNC_DELTA_TIME);
    }

    public static final void setFaiConfigLocalSingleConf(String key, int etcType) {
        String path = FaiConfig.getLocalSingleConfigPath(etcType, key);
        if (path == null || path.isEmpty()) {
            return;
        }
        create(key, path, true, DEFAULT_MIN_SYNC_DELTA_TIME);
    }

    public static final void setFaiConfigGroupConf(String key, int etcType, int groupId) {
        String path = FaiConfig.getGroupConfigPath(etcType, key, groupId);
        if (path == null || path.isEmpty()) {
            return;
        }
        create(key, path, true, DEFAULT_MIN_SYNC_DELTA_TIME);
    }

    public static final void setFaiConfigDeverConf(String key, int etcType, String dever) {
        String path = FaiConfig.getDeverConfigPath(etcType, key, dever);
        if (path == null || path.isEmpty()) {
            return;
        }
        create(key, path, true, DEFAULT_MIN_SYNC_DELTA_TIME);
    }
    
    private static final void create(String key, String filePath, boolean enableFaiConfig, long minSyncDeltaTime) {
    	// Uses the same lock as the loaders. Re-registering a key replaces its path, mode and
    	// interval but keeps the cached Param, timestamp, MD5 and lastSyncTime, so the old value
    	// is served until the next sync. lastSyncTime = 0 lets the first load pass the throttle.
    	synchronized (s_confMap) {
    		ConfInfo info = s_confMap.get(key);
    		if (info == null) {
				info = new ConfInfo();
			    info.lastSyncTime = 0;
				info.param = null;
				info.md5 = "";
				s_confMap.put(key, info);
    		}
			info.filePath = filePath;
			info.enableFaiConfig = enableFaiConfig;
			info.minSyncDeltaTime = minSyncDeltaTime;
		}
    }
    
    private static final Param getFileConf(ConfInfo info, String key, boolean usecache) {
        
        Log.log(Log.Level.DTL, "invoke getFileConf;key=%s", key);
        // Checked without the lock: a last sync at 100000 ms and a call at 120000 ms give 20000 <
        // 30000, so the cached Param is returned.
        if (System.currentTimeMillis() - info.lastSyncTime < info.minSyncDeltaTime) {
        	return info.param;
        }
        
        Param param = null;
        String filePath = info.filePath;
        long lastTimestamp = info.timestamp;
        File file = new File(filePath);
        if(file.isFile() && file.exists()) {
            long newTimestamp = file.lastModified();
            // An unchanged modification time returns the cache without advancing lastSyncTime, so
            // once the window has passed, every call re-checks the file's time.
            if (newTimestamp == lastTimestamp) {
                return info.param;
            }
            
            // parse the json
            synchronized (s_confMap) {
                // double check
                if (System.currentTimeMillis() - info.lastSyncTime < info.minSyncDeltaTime) {
                    Log.log(Log.Level.DTL, "double check;key=%s", key);
                    return info.param;
                }
                
                // update time
                boolean paramIsNull = (info.param == null);
                if (!paramIsNull) {
                    info.lastSyncTime = System.currentTimeMillis();
                }
                
                // Re-checked under the lock because another thread may have loaded this version
                // while this one waited.
                if (newTimestamp == info.timestamp) {
                    return info.param;
                }
                
                long t1 = System.currentTimeMillis();
                
                String json = FileEx.readTxtFile(filePath, "utf-8", true);
                param = Param.parseParam(json, true);
                if (param == null) {
                    // The broken file's timestamp is recorded, so it is not parsed again until it
                    // changes; meanwhile the timestamp check returns the cached Param, or null if
                    // none was ever loaded.
                    info.timestamp = newTimestamp;
                    Log.logErr("load config parse err;key=%s;file=%s;", key, filePath);
                    Param result = null;
                    if (usecache) {
                        result = info.param;
                    }
                    Oss.logAlarm("load config parse err;key=" + key + ";filePath=" + filePath);
                    return result;
                }
                
                param.setReadOnly(true, true);
                Log.logStd("load config now;key=%s;file=%s;last=%d;now=%d;ms=%s;",
                           key, filePath, lastTimestamp, newTimestamp,
                           System.currentTimeMillis() - t1);
                info.param = param;
                info.timestamp = newTimestamp;
                
                // update time
                if (paramIsNull) {
                    info.lastSyncTime = System.currentTimeMillis();
                }
            }
            
            return param;
        } else {
            // A missing file does not advance lastSyncTime, so each call past the window logs
            // again.
            Log.logErr("conf file not found error! info.filePath = %s;", info.filePath);
            return (usecache ? info.param : null);
        }
    }
    private static final Param getFaiConfigConf(ConfInfo info, String key, boolean usecache) {
        Log.log(Log.Level.DTL, "invoke getFaiConfigConf;key=%s", key);
        if (System.currentTimeMillis() - info.lastSyncTime < info.minSyncDeltaTime) {
            return info.param;
        }
        
        synchronized (s_confMap) {
            // double check
            if (System.currentTimeMillis() - info.lastSyncTime < info.minSyncDeltaTime) {
                Log.log(Log.Level.DTL, "double check;key=%s", key);
                return info.param;
            }
            
            // update time
            boolean paramIsNull = (info.param == null);
            // Same lastSyncTime rule as getFileConf: it advances first when a Param exists, and
            // only after success on the first load.
            if (!paramIsNull) {
                info.lastSyncTime = System.currentTimeMillis();
            }
            
            String content = FaiConfig.getConfigContent(info.filePath);
            if (content == null) {
                Log.logErr("conf file not found error! key=%s;", key);
                Oss.logAlarm("conf file not found error;key=" + key);
                return (usecache ? info.param : null);
            }
            
            // Changes are detected by a digest of the content instead of a file time. The digest
            // is stored before parsing, so content that fails to parse is not parsed again until
            // it changes; until then, calls return the cached Param, or null if none was loaded.
            String md5 = MD5Util.MD5Encode(content, "");
            if (md5 != null && md5.equals(info.md5)) {
                return info.param; // no change
            }
            info.md5 = md5;
            
            // param init
            Param param = Param.parseParam(content, true);
            if (param == null) {
                Log.logErr("load config parse err;key=%s", key);
                Oss.logAlarm("load config parse err;key=" + key);
                return (usecache ? info.param : null);
            }
            
            Log.logStd("config modified;key=%s", key);

            param.setReadOnly(true, true);
            info.param = param;
            if (paramIsNull) {
                info.lastSyncTime = System.currentTimeMillis();
            }
            return param;
        }
	}
}
