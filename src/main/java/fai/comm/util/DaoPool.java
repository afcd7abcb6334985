/*
 * Keeps a list of Dao objects, each holding one MySQL JDBC connection; it hands out free ones and
 * takes them back by setting and clearing a flag. Every constructor goes through init. init reads
 * the settings into a DaoConfig, opens a third of the maximum up front, then starts either the
 * statistics observer or a daemon Monitor thread that reports connections held too long. getDao
 * keeps asking getDaoInfo for a free entry, drops entries whose connection is closed or invalid,
 * grows the list up to maxSize and records who took the connection; closeDao clears the flag
 * again. Pool methods lock the shared list while scanning or changing it.
 */
package fai.comm.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DaoPool {

	
	/**
	 * Threshold in milliseconds; getDao and addInfo log a line when they take longer than this.
	 */
	private static final long GET_DAO_TIME = 300;
	/**
	 * Fallbacks DaoConfig uses when the matching Cfg key is absent; DEFAULT_DAO_TIME_OUT is the
	 * number of seconds a connection may stay taken before Monitor reports it.
	 */
	public static final int DEFAULT_LOW_FREQUENCY = 60;
	public static final int DEFAULT_MIDDLE_FREQUENCY = 5;
	public static final int DEFAULT_HIGH_FREQUENCY = 1;
	public static final int DEFAULT_STATISTICSER_INITIAL_DELAY_SECOND = 0;
	public static final int DEFAULT_SLOW_TIME = 1000;
	public static final int DEFAULT_DAO_TIME_OUT = 3600;
	
	/**
	 * Stack settings kept in DaoConfig; this class only stores them and exposes getters.
	 */
	public static final int DEFAULT_EXECUTE_STACK_INDEX = 1;
	public static final int DEFAULT_EXP_STACK_INDEX = 17;
	public static final int DEFAULT_EXECUTE_STACK_LIMIT = 6;


	/**
	 * dao池信息
	 */
	public static final class Info {
		/**
		 * Set inside getDaoInfo under the list lock and cleared by closeDao; the scan never hands
		 * out an entry whose flag is true.
		 */
		public boolean used = false; // dao是否被占用
		public Dao dao; //dao
		public String invoker; // dao使用者标记
		public String stacks; // 栈信息
		/**
		 * Whole seconds since the epoch when the entry was taken, or 0 after closeDao; Monitor
		 * subtracts it from the current second to get the holding time.
		 */
		public int getTime; // 获取时间 s
	}

	/**
	 * dao池配置
	 */
	public static final class Cfg {
		/**
		 * Keys read from the Param given to the constructors; IP, PORT, DB, USER and PWD build the
		 * JDBC login, the rest fill the optional DaoConfig settings.
		 */
		public static final String MAX_SIZE = "maxSize";
		public static final String IP = "ip";
		public static final String PORT = "port";
		public static final String DB = "db";
		public static final String USER = "user";
		public static final String PWD = "pwd";
		public static final String DAO_TIMEOUT = "daoTimeOut";
		
		public static final String DB_INSTANCE_NAME = "dbInstanceName";
		public static final String SERVER_NAME = "serverName";
		public static final String SERVER_TYPE = "serverType";
		public static final String DB_TYPE = "dbType";
		public static final String HOST_NAME = "hostName";
		
		public static final String OPEN_STATISTICSER = "openStatisticser";
		public static final String LOW_FREQUENCY = "lowFrequency";
		public static final String MIDDLE_FREQUENCY = "middleFrequency";
		public static final String HIGH_FREQUENCY = "highFrequency";
		public static final String STATISTICSER_INITIAL_DELAY = "statisticserInitialDelay";
		public static final String SLOW_TIME = "slowTime";
		public static final String EXECUTE_STACK_INDEX = "executeStackIndex";
		public static final String EXP_STACK_INDEX = "expStackIndex";
		public static final String EXECUTE_STACK_LIMIT = "executeStackLimit";
		
	}

	/*
	 * 定期检查占用超时的dao, 发出可能泄漏的告警
	 */
	class Monitor implements Runnable {
		/**
		 * The timeout is in seconds and is compared with the whole seconds elapsed since
		 * Info.getTime.
		 */
		public Monitor(int daoTimeOut) {
			m_daoUseTimeOut = daoTimeOut;
		}
		@Override
		public void run() {
			Log.logStd("name=%s;DaoPool monitor thread start...", daoConfig.getServerName());
			while(!m_stop) {
				try {
					// Sleeps first, so the first scan comes ten minutes after start; an
					// interruption is only logged and the scan still runs.
					Thread.sleep(DELAY_TIME);
				}
				catch (InterruptedException e) {
					Log.logErr(e, "sleep err");
				}
				
				StringBuilder sb = new StringBuilder();
				boolean isLeak = false;
				int cnt = 0;
				// The lock is held only while messages are collected; logging and alarms run after
				// release, so getDao and closeDao wait only for the scan itself.
				synchronized(m_daoList) {
					for (Info info : m_daoList) {
						if (info.used) {
							// Example: taken at second 1000 and scanned at second 4700 gives
							// useTime 3700, which exceeds the default 3600 and is reported.
							int useTime = (int)(System.currentTimeMillis() / 1000) - info.getTime;
							if (useTime > m_daoUseTimeOut) {
								Log.logStd("daopool  may be connected to the leak stacks=%s", info.stacks);
								String msg = String.format("daopool  may be connected to the leak;name=%s;invoker=%s;useTime=%d;", daoConfig.getServerName(), info.invoker, useTime);
								sb.append(msg);
								isLeak = true;
								++cnt;
							}
						}
					}
				}

				if (isLeak) {
					Log.logErr(sb.toString());
					// With one leak the detailed message becomes the alarm; with several the alarm
					// carries only the count, while the full text still goes to the error log.
					if (cnt == 1) {
						Oss.logAlarm(sb.toString());
					} else {
						String msg = String.format("daopool  may be connected to the leak;name=%s;cnt=%d;",
								daoConfig.getServerName(), cnt);
						Oss.logAlarm(msg);
					}
				}
			}
		}
		
		/**
		 * Called from destory; m_stop is volatile so the Monitor thread sees the change, and the
		 * loop ends when it next tests the condition, after the current sleep and one more scan.
		 */
		public void setStop(boolean stop) {
			m_stop = stop; 
		}
		
		public int m_daoUseTimeOut = DEFAULT_DAO_TIME_OUT;
		/**
		 * Milliseconds between scans.
		 */
		public static final int DELAY_TIME = 600000; // 10分钟  
		private volatile boolean m_stop = false;
	}

	/**
	 * 数据库连接池构造
	 * @param serverName 服务名
	 * @param maxSize 最大连接数
	 * @param ip 
	 * @param port 
	 * @param db 数据库名
	 * @param user 用户名
	 * @param pwd 密码
	 */
	public DaoPool(String serverName, int maxSize, String ip, int port, String db, String user, String pwd) {
		// Uses DEFAULT_DAO_TIME_OUT seconds as the leak-report threshold.
		this(serverName, maxSize, DEFAULT_DAO_TIME_OUT, ip, port, db, user, pwd);
	}

	/**
	 * 数据库连接池构造
	 * @param serverName 服务名
	 * @param maxSize 最大连接数
	 * @param daoTimeOut
	 * @param ip
	 * @param port 
	 * @param db 数据库名
	 * @param user 用户名
	 * @param pwd 密码
	 */
	public DaoPool(String serverName, int maxSize, int daoTimeOut, String ip, int port, String db, String user, String pwd) {
		// 连接数池初始化
		Param cfg = new Param();
		// Packs the arguments into a Param under the Cfg keys so that all constructors share init;
		// the serverName argument is applied there only when the Param has no SERVER_NAME.
		cfg.setInt(Cfg.MAX_SIZE, maxSize);
		cfg.setInt(Cfg.DAO_TIMEOUT, daoTimeOut);
		cfg.setString(Cfg.IP, ip);
		cfg.setInt(Cfg.PORT, port);
		cfg.setString(Cfg.DB, db);
		cfg.setString(Cfg.USER, user);
		cfg.setString(Cfg.PWD, pwd);

		init(serverName, cfg);
	}

	/**
	 * 配置化构造连接池
	 * @param cfg 连接池需要的配置, 如 cfg.put(Cfg.USER, "root")
	 */
	public DaoPool(String  serverName,Param cfg) {
		init(serverName, cfg);
	}


	/**
	 * 初始化函数
	 * @param serverName
	 * @param cfg
	 */
	private void init(String serverName, Param cfg) {
		try {
			// If the driver class is missing, init returns before daoConfig is set, leaving the
			// pool with no config and no connections.
			Class.forName("com.mysql.jdbc.Driver"); 
		} catch (ClassNotFoundException e) {
			Log.logErr("com.mysql.jdbc.Driver not found");
			return;
		}

		daoConfig = new DaoConfig(cfg);
		// A SERVER_NAME in the Param wins over the constructor argument.
		if (Str.isEmpty(daoConfig.getServerName())) {
			daoConfig.setServerName(serverName);
		}
		
		daoStatSourcer = new DaoStatSourcer();
		
		daoStatSourcer.setDaoConfig(daoConfig);
		
		daoStatSourcer.setDaoList(m_daoList);

		// connectTimeout is in milliseconds and maxReconnects caps the driver's own reconnect
		// attempts; host, port and database come straight from the Param.
		m_connString = String.format("jdbc:mysql://%s:%d/%s?" + 
				"zeroDateTimeBehavior=convertToNull&rewriteBatchedStatements=true&connectTimeout=3000&" +
				"autoReconnect=true&failOverReadOnly=false&" +
				"maxReconnects=5",
				cfg.getString(Cfg.IP),
				cfg.getInt(Cfg.PORT),
				cfg.getString(Cfg.DB));

		// Warm-up opens maxSize / 3 connections with integer division, e.g. maxSize 10 opens 3 and
		// maxSize 2 opens none; the first failed connection returns from init, so neither the
		// observer nor the Monitor is started.
		for (int i = 0; i < daoConfig.getMaxSize() / 3; i++) {
			Info info = addInfo();

			if (info == null)
				return;
		}
		
		// Only one of the two watchers runs: with statistics on, no Monitor exists and destory has
		// nothing to stop; any exception while resolving the db type or host name or starting the
		// observer is logged and the observer stays off.
		if (daoConfig.isOpenStatisticser()) {
			try {
				daoConfig.setDbType(FaiDbUtil.getDbInstanceType(daoConfig.getDbInstanceName(), daoConfig.getIp()));
				daoConfig.setHostName(getLocalHostName());
				DaoStatObserver.start(daoStatSourcer);
				Log.logStd("DaoStatObserver start OK;");
			} catch (Exception e) {
				Log.logErr(e, "DaoStatObserver start err;");
			}
		} else {
			m_monitor = new Monitor(daoConfig.getDaoTimeOut());
			Thread thread = new Thread(m_monitor);
			// A daemon thread does not by itself keep the JVM running.
			thread.setDaemon(true);

			thread.start();
		}
	}

	/**
	 * Closes every connection and empties the list, but leaves the Monitor running and does not
	 * clear each Dao's pool reference, unlike destory.
	 */
	public void clear() {
		synchronized (m_daoList) {
			for (Info info : m_daoList) {
				info.dao.close();
			}
			m_daoList.clear(); 
		}
	}
	
	/**
	 * 连接池销毁函数
	 */ 
	public void destory() {
		// Each Dao's pool reference is cleared before it is closed; the lock is held throughout,
		// so getDao and closeDao block until the list is empty.
		synchronized (m_daoList) {

			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
			String begTimeStr = timeFormat.format(new Date().getTime());

			Log.logStd("start close DaoPool;time=%s", begTimeStr);

			for (Info info : m_daoList) {
				info.dao.setPool(null);
				info.dao.close();
			}

			String endTimeStr = timeFormat.format(new Date().getTime());

			Log.logStd("DaoPool is closed;time=%s", endTimeStr);

			if (m_monitor != null) {
				m_monitor.setStop(true);
			}

			m_daoList.clear();
		}
	}

	/**
	 * Counts flagged entries under the lock, so the count reflects a single moment of the list.
	 */
	public int getUsedSize() {
		int size = 0;

		synchronized (m_daoList) {
			for (Info info : m_daoList) {
				if (info.used)
					++size;
			}
		}

		return size;
	}

	/**
	 * 查找可用dao
	 * @param infoRef 数据库连接
	 * @return true表示找到空闲dao, false表示没有空闲dao(此时infoRef可能为新建的dao或null)
	 */
	private boolean getDaoInfo(Ref<Info> infoRef) {
		// getDao calls this in a loop; infoRef carries the entry rejected in the previous round,
		// and that entry is removed here before the next search.
		synchronized (m_daoList) {
			
			// 释放无效dao引用
			if (infoRef.value != null) {
				m_daoList.remove(infoRef.value);
			}

			// Scans from the end, so the most recently added entries are tried first.
			for (int i = m_daoList.size() - 1; i >=0; i--) {

				Info info = m_daoList.get(i);

				if (info.used) {
					continue;
				}
				
				Log.log(Log.Level.DTL, "get dao suc;index=%d", i);

				info.used = true;
				info.getTime = (int)(System.currentTimeMillis() / 1000);
				infoRef.value = info;

				return true;
			}

			// 获取不到, 则首先判断pool的容量是否达到了最大值
			if (m_daoList.size() >= daoConfig.getMaxSize()) {
				Log.logErr("dao-pool-all-used;name=%s;size=%d;max=%d", daoConfig.getServerName(), m_daoList.size(), daoConfig.getMaxSize());
				Oss.logAlarm("dao-pool-all-used");
				infoRef.value = null;
				return false;
			}

			// 当pool的容量已经达到了max的3/4时, 发出告警
			if (m_daoList.size() >= daoConfig.getMaxSize() * 3 / 4) {
				Log.logErr("dao-pool-too-more-used;name=%s;size=%d;max=%d", daoConfig.getServerName(), m_daoList.size(), daoConfig.getMaxSize());
				Oss.logAlarm("warning-dao-pool-too-more-used");
			}

			//DAO不够用的话就重新连接
			infoRef.value = addInfo();

			// The new entry is marked used at once so no other thread takes it; a failed
			// connection leaves infoRef null. Returning false ends getDao's loop, so this fresh
			// connection is not passed through isValid.
			if (infoRef.value != null)
				infoRef.value.used = true;

			return false;
		}
	}

	/**
	 * 获取可用数据库连接
	 */
	public Dao getDao() {
		Ref<Info> infoRef = new Ref<>();
		infoRef.value = null;
		long beg = System.currentTimeMillis();
		int getTimes = 0;
		try {
			// The loop continues only while a free existing entry turns out closed or invalid; its
			// connection and pool are detached and the next getDaoInfo call removes it from the
			// list.
			while (getDaoInfo(infoRef)) {
				getTimes++;
				if (!infoRef.value.dao.isClosed() && infoRef.value.dao.isValid()) {
					break;
				}
				// 连接错误
				infoRef.value.dao.setConn(null);
				infoRef.value.dao.setPool(null);
			}
		} finally {
			// Runs even if a check throws, logging elapsed time and the number of rounds when
			// slow.
			long end = System.currentTimeMillis();
			if (end - beg > GET_DAO_TIME) {
				Log.logStd(" get dao time more than %d; time = %d; times = %d;", GET_DAO_TIME, end - beg, getTimes);
			}
		}

		// 池已满或新建连接失败
		if (infoRef.value == null) {
			return null;
		}

		// stacks[0] is getDao itself, so stacks[1] is its direct caller, stored as Class.method in
		// invoker.
		Throwable thb = new Throwable();  
		StackTraceElement[] stacks = thb.getStackTrace();
		
		StackTraceElement elem = stacks[1];
		String className = elem.getClassName();
		String methodName = elem.getMethodName();

		// used is already true from getDaoInfo; getTime is refreshed so the holding time starts
		// when the caller receives the dao, and the formatted stacks feed Monitor's leak log.
		infoRef.value.used = true;
		infoRef.value.invoker = className + "." + methodName;
		infoRef.value.stacks = Sys.getStackTrace(stacks, 0, 3, null);
		infoRef.value.getTime = (int)(System.currentTimeMillis() / 1000);
		

		return infoRef.value.dao;
	}

	/**
	 * 关闭数据库连接(实际上只是打一个空闲标签, 放入连接池复用, 没有关闭连接)
	 * @param dao 需关闭的数据库连接
	 */
	public void closeDao(Dao dao) {
		// Matches by reference; a dao not in the list, such as one removed after failing
		// validation, is ignored. The connection stays open for reuse.
		synchronized (m_daoList) {
			for (int i = 0; i < m_daoList.size(); i++) {
				Info info = m_daoList.get(i);
				if (info.dao == dao) {
					info.used = false;
					info.getTime = 0;
					return;
				}
			}
		}
	}

	/**
	 * Creates a Dao, connects it and appends it only if the connection succeeds, so a failure
	 * returns null and leaves the list unchanged. The entry is appended unused; callers set the
	 * flag themselves.
	 */
	private Info addInfo() {
		long beg = System.currentTimeMillis();

		try {
			Info info = new Info();
			info.used = false;

			info.dao = new Dao();

			Connection conn = createConn();
			if (conn == null) {
				return null;
			}

			info.dao.setConn(conn);
			info.dao.setPool(this);
			info.dao.setDaoStatSourcer(daoStatSourcer);

			m_daoList.add(info);

			return info;
		} finally {
			long end = System.currentTimeMillis();
			if (end - beg > GET_DAO_TIME) {
				Log.logStd(" add dao info time more than %d; time = %d;", GET_DAO_TIME, end - beg);
			}
		}
	}

	/**
	 * Any exception is logged with the server name, URL and user and turned into a null result.
	 */
	private Connection createConn() {
		try {
			return DriverManager.getConnection(m_connString, daoConfig.getUser(), daoConfig.getPwd());
		} catch (Exception exp) {
			Log.logErr(exp, "get connection err;name=%s;conn=%s;user=%s;", 
					daoConfig.getServerName(), m_connString, daoConfig.getUser());
			return null;
		}
	}

	/**数据库配置信息
	 * 
	 */
	public static final class DaoConfig {
		private String dbName;
		private String user;
		private String ip;
		private int port;
		private String pwd;
		private int maxSize;
		private String dbInstanceName;
		private String serverName;
		private Integer serverType;
		private Integer dbType;
		private String hostName;
		private boolean openStatisticser = false;
		private int lowFrequency = DEFAULT_LOW_FREQUENCY;
		private int middleFrequency = DEFAULT_MIDDLE_FREQUENCY;
		private int highFrequency = DEFAULT_HIGH_FREQUENCY;
		private int statisticserInitialDelay = DEFAULT_STATISTICSER_INITIAL_DELAY_SECOND;
		private int slowTime = DEFAULT_SLOW_TIME;
		private int daoTimeOut = DEFAULT_DAO_TIME_OUT;
		private int executeStackIndex = DEFAULT_EXECUTE_STACK_INDEX;
		private int expStackIndex = DEFAULT_EXP_STACK_INDEX;
		private int executeStackLimit = DEFAULT_EXECUTE_STACK_LIMIT;

		/**
		 * Keys read with a second argument fall back to the DEFAULT_* constants, the others have
		 * no fallback; dbType and hostName are not read here, and init fills them when statistics
		 * are on.
		 */
		public DaoConfig(Param cfg) {
			dbName = cfg.getString(Cfg.DB);
			ip = cfg.getString(Cfg.IP);
			port = cfg.getInt(Cfg.PORT);
			user = cfg.getString(Cfg.USER);
			pwd = cfg.getString(Cfg.PWD);
			maxSize = cfg.getInt(Cfg.MAX_SIZE);
			dbInstanceName = cfg.getString(Cfg.DB_INSTANCE_NAME);
			serverName = cfg.getString(Cfg.SERVER_NAME);
			serverType = cfg.getInt(Cfg.SERVER_TYPE);
			openStatisticser = cfg.getBoolean(Cfg.OPEN_STATISTICSER, false);
			lowFrequency = cfg.getInt(Cfg.LOW_FREQUENCY, DEFAULT_LOW_FREQUENCY);
			middleFrequency = cfg.getInt(Cfg.MIDDLE_FREQUENCY, DEFAULT_MIDDLE_FREQUENCY);
			highFrequency = cfg.getInt(Cfg.HIGH_FREQUENCY, DEFAULT_HIGH_FREQUENCY);
			statisticserInitialDelay = cfg.getInt(Cfg.STATISTICSER_INITIAL_DELAY, DEFAULT_STATISTICSER_INITIAL_DELAY_SECOND);
			slowTime = cfg.getInt(Cfg.SLOW_TIME, DEFAULT_SLOW_TIME);
			daoTimeOut = cfg.getInt(Cfg.DAO_TIMEOUT, DEFAULT_DAO_TIME_OUT);
			executeStackIndex = cfg.getInt(Cfg.EXECUTE_STACK_INDEX, DEFAULT_EXECUTE_STACK_INDEX);
			expStackIndex = cfg.getInt(Cfg.EXP_STACK_INDEX, DEFAULT_EXP_STACK_INDEX);
			executeStackLimit = cfg.getInt(Cfg.EXECUTE_STACK_LIMIT, DEFAULT_EXECUTE_STACK_LIMIT);
		}

		public String getDbName() {
			return dbName;
		}

		public void setDbName(String dbName) {
			this.dbName = dbName;
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public String getPwd() {
			return pwd;
		}

		public void setPwd(String pwd) {
			this.pwd = pwd;
		}

		public int getMaxSize() {
			return maxSize;
		}

		public void setMaxSize(int maxSize) {
			this.maxSize = maxSize;
		}


		public String getServerName() {
			return serverName;
		}

		public void setServerName(String serverName) {
			this.serverName = serverName;
		}

		public Integer getServerType() {
			return serverType;
		}

		public void setServerType(Integer serverType) {
			this.serverType = serverType;
		}

		public String getHostName() {
			return hostName;
		}

		public void setHostName(String hostName) {
			this.hostName = hostName;
		}

		public boolean isOpenStatisticser() {
			return openStatisticser;
		}

		public void setOpenStatisticser(boolean openStatisticser) {
			this.openStatisticser = openStatisticser;
		}

		public int getLowFrequency() {
			return lowFrequency;
		}

		public void setLowFrequency(int lowFrequency) {
			this.lowFrequency = lowFrequency;
		}

		public int getMiddleFrequency() {
			return middleFrequency;
		}

		public void setMiddleFrequency(int middleFrequency) {
			this.middleFrequency = middleFrequency;
		}

		public int getHighFrequency() {
			return highFrequency;
		}

		public void setHighFrequency(int highFrequency) {
			this.highFrequency = highFrequency;
		}

		public int getStatisticserInitialDelay() {
			return statisticserInitialDelay;
		}

		public void setStatisticserInitialDelay(int statisticserInitialDelay) {
			this.statisticserInitialDelay = statisticserInitialDelay;
		}

		public int getSlowTime() {
			return slowTime;
		}

		public void setSlowTime(int slowTime) {
			this.slowTime = slowTime;
		}

		public int getDaoTimeOut() {
			return daoTimeOut;
		}

		public void setDaoTimeOut(int daoTimeOut) {
			this.daoTimeOut = daoTimeOut;
		}

		public int getExecuteStackIndex() {
			return executeStackIndex;
		}

		public void setExecuteStackIndex(int executeStackIndex) {
			this.executeStackIndex = executeStackIndex;
		}

		public int getExecuteStackLimit() {
			return executeStackLimit;
		}

		public void setExecuteStackLimit(int executeStackLimit) {
			this.executeStackLimit = executeStackLimit;
		}

		public String getDbInstanceName() {
			return dbInstanceName;
		}

		public void setDbInstanceName(String dbInstanceName) {
			this.dbInstanceName = dbInstanceName;
		}

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public Integer getDbType() {
			return dbType;
		}

		public void setDbType(Integer dbType) {
			this.dbType = dbType;
		}

		public int getExpStackIndex() {
			return expStackIndex;
		}

		public void setExpStackIndex(int expStackIndex) {
			this.expStackIndex = expStackIndex;
		}

	}
	
	/**
	 * Runs the hostname command and reads the first line of its output; if that is empty it falls
	 * back to InetAddress, and throws UnsupportedOperationException when both give nothing. Called
	 * from init only when statistics are enabled.
	 */
	private String getLocalHostName() throws IOException, UnsupportedOperationException
	{
		String localHostName = null;
		 
		Process process = Runtime.getRuntime().exec("hostname");
		InputStreamReader ir = new InputStreamReader(process.getInputStream());
		BufferedReader input = new BufferedReader(ir);
		localHostName = input.readLine();
		input.close();
		ir.close();  
		if (Str.isEmpty(localHostName)) {
			Log.logStd("cmd get hostname null, will InetAddress.getLocalHost().getHostName()"
							+ ", but maybe slow 5 second");
			localHostName = InetAddress.getLocalHost().getHostName();
		}
		
		if (Str.isEmpty(localHostName)) {
			throw new UnsupportedOperationException("getLocalHostName exception");
		}
		
		return localHostName;
	}

	public DaoStatSourcer getDaoStatSourcer() {
		return daoStatSourcer;
	}

	public void setDaoStatSourcer(DaoStatSourcer daoStatSourcer) {
		this.daoStatSourcer = daoStatSourcer;
	}

	public DaoConfig getDaoConfig() {
		return daoConfig;
	}

	public void setDaoConfig(DaoConfig daoConfig) {
		this.daoConfig = daoConfig;
	}

	/**
	 * Shared by every pool method and the Monitor; entries are added by addInfo and removed by
	 * getDaoInfo, clear and destory.
	 */
	private FaiList<Info> m_daoList = new FaiList<Info>();
	/**
	 * Built once in init and reused by each createConn call.
	 */
	private String m_connString;
	/**
	 * Stays null when statistics are on or init returned early.
	 */
	private Monitor m_monitor;
	private DaoStatSourcer daoStatSourcer;
	private DaoConfig daoConfig;
}
