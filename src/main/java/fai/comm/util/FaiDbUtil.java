/*
 * Looks up database connection settings in the "faiDb" configuration held by ConfPool, and maps an
 * instance name plus a server IP back to a Type code. The configuration holds the groups "master",
 * "slave" and "dev", each keyed by instance name. Both lookups re-read it on every call and return
 * null or -1 when nothing matches.
 */
package fai.comm.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取DB配置和类型的工具类
 *
 */
public final class FaiDbUtil
{
	/**
	 * Throwing here blocks instantiation, even through reflection.
	 */
	private FaiDbUtil() {
		throw new AssertionError();
	}
	
	private static final String CONF_KEY = "faiDb";
	
	// 注册配置文件，以便自动更新
	// 由于ConfPool允许热更新，程序中不要保存该工具类读出的配置的引用，以防引用未更新
	static {
		// Runs once at class load, before any getConf call in this class.
		ConfPool.setFaiConfigGlobalConf(CONF_KEY, 5);
	}
	
	/*
	 * 数据库类型定义
	 */
	public static final class Type {
		public static final int PRO_MASTER = 1; // 线上主库
		public static final int PRO_SLAVE = 2; // 线上从库
		public static final int DEV_MASTER = 3;  // 开发库
	}
	
	/**
	 * 数据库配置
	 */
	public static final class DbInfo {
		public static final String IP = "ip";
		public static final String PORT = "port";
		public static final String USER = "user";
		public static final String PASSWORD = "password";
		public static final String DATABASE = "database";
	}
	
	/**
	 * 数据库类型数据库配置
	 * @param type：数据库类型，详情请看{@link FaiDbUtil.Type}
	 * @param mysqlInstance ：mysqlInstance name
	 *  
	 * @return
	 */
	public static final Param getDbInfo(int type, String mysqlInstance) {
		Param dbInfo = null;
		
		// Read on each call rather than kept in a field, so a hot-reloaded configuration is seen
		// at once.
		Param conf = ConfPool.getConf(CONF_KEY);
		
		if (null == conf) {
			Log.logErr("load faiDb.conf err;type=%d;instance=%s;key=%s", type, mysqlInstance, CONF_KEY);
			return dbInfo;
		}
		
		Param dbInfoList = null;
		
		// 获取数据库集合
		if (type == Type.DEV_MASTER) {
			dbInfoList = conf.getParam("dev", null);
		} else if (type == Type.PRO_MASTER) {
			dbInfoList = conf.getParam("master", null);
		} else {
			dbInfoList = conf.getParam("slave", null);
		}
		
		if (null == dbInfoList) {						
			Log.logErr("type not found;type=%d;instance=%s", type, mysqlInstance);
			return dbInfo;
		}
		
		Param instanceInfo = dbInfoList.getParam(mysqlInstance, null);
		
		if (null == instanceInfo) {
			Log.logErr("dbInfo not found;type=%d;instance=%s", type, mysqlInstance);
			return dbInfo;
		}
		
		// A new Param carries just the five DbInfo keys, with PORT read as an int.
		dbInfo = new Param();
		
		dbInfo.setString(DbInfo.IP, instanceInfo.getString(DbInfo.IP));
		dbInfo.setInt(DbInfo.PORT, instanceInfo.getInt(DbInfo.PORT));
		dbInfo.setString(DbInfo.USER, instanceInfo.getString(DbInfo.USER));
		dbInfo.setString(DbInfo.PASSWORD, instanceInfo.getString(DbInfo.PASSWORD));
		dbInfo.setString(DbInfo.DATABASE, instanceInfo.getString(DbInfo.DATABASE));
		
		return dbInfo;
	}
	
	/**
	 * 通过数据库实例名称，ip 判断类型
	 * @param mysqlInstance：实例名称
	 * @param ip：服务器ip
	 * @return
	 * 	类型  1、线上主库
	 * 		2、线上从库
	 * 		3、开发库  
	 */
	public static int getDbInstanceType(String mysqlInstance, String ip) {
		int rt = -1;
		
		if (null == mysqlInstance || ip == null || mysqlInstance.isEmpty() 
				|| ip.isEmpty()) {			
			return rt;
		}
		
		Param conf = ConfPool.getConf(CONF_KEY);
		
		if (null == conf) {
			return rt;
		}
		
		Param dbInfoList = null;
		Param dbInfo = null;
		
		Map<String, Integer> typeMap = new HashMap<String, Integer>();
		typeMap.put("master", Type.PRO_MASTER);
		typeMap.put("slave", Type.PRO_SLAVE);
		typeMap.put("dev", Type.DEV_MASTER);
		
		for (Map.Entry<String, Integer> entry : typeMap.entrySet()) {
			String typeName = entry.getKey();
			Integer typeVal = entry.getValue();
			
			dbInfoList = conf.getParam(typeName, null);
			
			if (null == dbInfoList || dbInfoList.size() < 1) {						
				continue;
			}
			
			dbInfo = dbInfoList.getParam(mysqlInstance, null);
			
			if (null == dbInfo) {
				continue;
			}
			
			if (ip.equals(dbInfo.getString(DbInfo.IP))) {
				return typeVal;
			}
		}
		
		return rt;
	}
	
}
