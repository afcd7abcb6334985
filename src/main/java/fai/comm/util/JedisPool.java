/*
 * Keeps a bounded pool of Jedis connections as Info records in one list, with checkout, return and
 * the monitor's scan synchronized on that list. init opens a third of maxSize connections and
 * starts a Monitor thread. getResource reuses an idle connected entry, drops entries found
 * disconnected, or opens a new one below the limit, and records the caller and time of each
 * checkout. returnResource marks an entry idle again, returnBrokenResource disconnects and removes
 * it, and destory closes everything and stops the monitor, which wakes every ten minutes and
 * alarms on entries held longer than JEDIS_TIMEOUT seconds.
 */
package fai.comm.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import redis.clients.jedis.Jedis;

public class JedisPool {
	public static final class Cfg {
		public static final String MAX_SIZE = "maxSize";// 连接池最大连接数

		public static final String IP = "ip";// redis 服务器的ip
		public static final String PORT = "port";// redis的端口
		public static final String TIMEOUT = "timeout";// redis连接超时时间
	}

	public JedisPool(String name, int maxSize, String ip, int port) {
		// Defaults the connect timeout to 3000, the same value used when a Param config omits
		// timeout.
		this(name, maxSize, ip, port, 3000);
	}

	public JedisPool(String name, int maxSize, String ip, int port, int timeout) {
		init(name, maxSize, ip, port, timeout);
	}

	public JedisPool(String name, Param cfg) {
		init(name, cfg.getInt(Cfg.MAX_SIZE), cfg.getString(Cfg.IP),
				cfg.getInt(Cfg.PORT), cfg.getInt(Cfg.TIMEOUT, 3000));
	}

	/**
	 * Disconnects every pooled connection, including checked-out ones, then empties the list.
	 * Interrupting the monitor wakes it from its sleep, so its loop ends without waiting up to ten
	 * minutes.
	 */
	public void destory() {
		synchronized (m_jedisList) {
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
			String begTimeStr = timeFormat.format(new Date().getTime());
			Log.logStd("start close JedisPool;time=%s", begTimeStr);

			for (Info info : m_jedisList) {
				info.jedis.disconnect();
			}
			String endTimeStr = timeFormat.format(new Date().getTime());
			Log.logStd("JedisPool is closed;time=%s", endTimeStr);
			m_jedisList.clear();
		}
		if (m_monitor != null) {
			m_monitor.setStop(true);
			m_monitorThread.interrupt();
		}
	}

	public int getUsedSize() {
		int size = 0;
		synchronized (m_jedisList) {
			for (Info info : m_jedisList) {
				if (info.used)
					++size;
			}
		}
		return size;
	}

	// 有空闲连接时取出并返回true；没有空闲连接时新建一个放入infoRef并返回false
	private boolean getJedisInfo(Ref<Info> infoRef) {
		// A non-null infoRef on entry is the entry the caller found disconnected, so it is removed
		// before searching again.
		synchronized (m_jedisList) {
			if (infoRef.value != null) {
				m_jedisList.remove(infoRef.value);
			}
			// Scans from the end, so the most recently added idle entry is reused first.
			for (int i = m_jedisList.size() - 1; i >= 0; i--) {
				Info info = m_jedisList.get(i);
				if (info.used) {
					continue;
				} else {
					Log.log(Log.Level.DTL, "get jedis suc;index=%d", i);
					info.used = true;
					info.getTime = (int) (System.currentTimeMillis() / 1000);
					infoRef.value = info;
					return true;
				}
			}

			// With maxSize 20, a pool of 20 entries fails with infoRef cleared, while 15 to 19
			// entries only raise a warning before a new connection is added.
			if (m_jedisList.size() >= m_maxSize) {
				Log.logErr("jedis-pool-all-used;name=%s;size=%d;max=%d", m_name,
						m_jedisList.size(), m_maxSize);
				Oss.logAlarm("jedis-pool-all-used");
				infoRef.value = null;
				return false;
			} else if (m_jedisList.size() >= m_maxSize * 3 / 4) {
				Log.logErr("jedis-pool-too-more-used;name=%s;size=%d;max=%d",
						m_name, m_jedisList.size(), m_maxSize);
				Oss.logAlarm("warning-jedis-pool-too-more-used");
			}

			// create new jedis
			infoRef.value = addInfo();
			if (infoRef.value != null) {
				infoRef.value.used = true;
			}
			return false;
		}
	}

	public Jedis getResource() {
		Ref<Info> infoRef = new Ref<JedisPool.Info>();
		infoRef.value = null;

		long beg = System.currentTimeMillis();
		int getTimes = 0;
		try {
			// The loop repeats only while an idle entry is reused; a disconnected one stays in
			// infoRef, so the next getJedisInfo call removes it from the pool.
			while (getJedisInfo(infoRef)) {
				++getTimes;
				if (!infoRef.value.jedis.isConnected()) {// 断掉了
					Log.logErr("jedis conn is no connected");
					infoRef.value.jedis = null;
					continue;
				} else { // 如果获得的redis连接，是连通的，则立即跳出while循环。
					break;
				}
			}
		} finally {
			long end = System.currentTimeMillis();
			if (end - beg > GET_JEDIS_TIME) {
				Log.logStd(
						" get jedis conn time more than %d; time = %d; times = %d;",
						GET_JEDIS_TIME, (end - beg), getTimes);
			}
		}

		if (infoRef.value == null)
			return null;

		// set info
		Throwable thb = new Throwable();
		StackTraceElement[] stacks = thb.getStackTrace();
		StackTraceElement elem = stacks[1];
		String className = elem.getClassName();
		String methodName = elem.getMethodName();
		infoRef.value.used = true;
		infoRef.value.invoker = className + "." + methodName;
		infoRef.value.stacks = Sys.getStackTrace(stacks, 0, 3, null);
		infoRef.value.getTime = (int) (System.currentTimeMillis() / 1000);
		return infoRef.value.jedis;
	}

	public void returnResource(Jedis jedis) {
		if (jedis == null)
			return;
		synchronized (m_jedisList) {
			for (int i = 0; i < m_jedisList.size(); i++) {
				Info info = m_jedisList.get(i);
				// Matching is by reference, so a connection not in the pool, such as one already
				// removed, is ignored.
				if (info.jedis == jedis) {
					info.used = false;
					info.getTime = 0;
					return;
				}
			}
		}

	}

	public void returnBrokenResource(Jedis jedis) {
		// delete it;
		if (jedis == null)
			return;
		synchronized (m_jedisList) {
			for (int i = 0; i < m_jedisList.size(); i++) {
				Info info = m_jedisList.get(i);
				if (info.jedis == jedis) {
					// Disconnect errors are only logged, so the entry is still removed.
					try {
						info.jedis.disconnect();
					} catch (Exception e) {
						Log.logErr(e, "disconnect err;");
					}
					m_jedisList.remove(info);
					return;
				}
			}
		}
	}

	private void init(String name, int maxSize, String ip, int port, int timeout) {
		m_name = name;
		m_ip = ip;
		m_port = port;
		m_maxSize = maxSize;
		m_timeout = timeout;

		// For maxSize 10 this opens 3 connections; if any fails, init returns before the monitor
		// thread is created.
		for (int i = 0; i < m_maxSize / 3; i++) {
			Info info = addInfo();
			if (info == null)
				return;
		}

		m_monitor = new Monitor(JEDIS_TIMEOUT);
		m_monitorThread = new Thread(m_monitor);
		m_monitorThread.start();
	}

	private Info addInfo() {

		long beg = System.currentTimeMillis();
		try {
			Info info = new Info();
			info.used = false;
			// An entry joins the list only after its connection has opened; the timing in finally
			// logs creations slower than GET_JEDIS_TIME.
			Jedis jedis = createConn();
			if (jedis == null)
				return null;
			info.jedis = jedis;
			m_jedisList.add(info);
			return info;
		} finally {
			long end = System.currentTimeMillis();
			if (end - beg > GET_JEDIS_TIME) {
				Log.logStd(" add jedis info time more than %d; time = %d;",
						GET_JEDIS_TIME, (end - beg));
			}
		}

	}

	private Jedis createConn() {
		try {
			Jedis jedis = new Jedis(m_ip, m_port, m_timeout);
			jedis.connect();
			return jedis;
		} catch (Exception exp) {
			Log.logErr(exp, "get jedis conn err;name=%s;ip=%s;port=%s", m_name,
					m_ip, m_port);
			return null;
		}
	}

	private static final class Info {
		public boolean used = false;
		public Jedis jedis;
		public String invoker;
		public String stacks;
		/**
		 * Checkout time in epoch seconds, reset to 0 when returned.
		 */
		public int getTime;
	}

	class Monitor implements Runnable {
		public Monitor(int usedTimeout) {
			m_jedisUseTimeOut = usedTimeout;
		}

		@Override
		public void run() {
			Log.logStd("name=%s;JedisPool monitor thread start...", m_name);
			while (!m_stop) {
				Log.logStd("name=%s;JedisPool monitor  total size=%d;used size=%d",
						m_name, m_jedisList.size(), getUsedSize());
				try {
					Thread.sleep(DELAY_TIME);
				} catch (InterruptedException e) {
					Log.logErr(e, "sleep err");
					break;
				}
				StringBuilder sb = new StringBuilder();
				boolean isLeak = false;
				int cnt = 0;
				synchronized (m_jedisList) {
					for (Info info : m_jedisList) {
						if (info.used) {
							// getTime is in epoch seconds, so useTime is the number of seconds
							// held, compared with the limit given to the constructor.
							int useTime = (int) (System.currentTimeMillis() / 1000)
									- info.getTime;
							if (useTime > m_jedisUseTimeOut) {
								Log.logStd(
										"JedisPool  may be connected to the leak stacks=%s",
										info.stacks);
								String msg = String
										.format("JedisPool  may be connected to the leak;name=%s;invoker=%s;useTime=%d;",
												m_name, info.invoker, useTime);
								sb.append(msg);
								isLeak = true;
								++cnt;
							}
						}
					}
				}
				if (isLeak) {
					Log.logErr(sb.toString());
					// A single leak is alarmed with its full message; several are summarized by
					// name and count.
					if (cnt == 1) {
						Oss.logAlarm(sb.toString());
					} else {
						String msg = String
								.format("jedisPool  may be connected to the leak;name=%s;cnt=%d;",
										m_name, cnt);
						Oss.logAlarm(msg);
					}
				}
			}
		}

		public void setStop(boolean stop) {
			m_stop = stop;
		}

		public int m_jedisUseTimeOut = JEDIS_TIMEOUT;
		public static final int DELAY_TIME = 600000;// 10分钟执行一次检查
		/**
		 * Volatile so that a stop set by destory on another thread is seen by the loop.
		 */
		private volatile boolean m_stop = false;
	}

	private String m_name;
	private int m_maxSize;

	private String m_ip;
	private int m_port;
	private int m_timeout;

	private FaiList<Info> m_jedisList = new FaiList<Info>();

	private Monitor m_monitor;
	private Thread m_monitorThread;
	private static final long GET_JEDIS_TIME = 300;// 取jedis时的告警时间， 单位毫秒
	private static final int JEDIS_TIMEOUT = 3600;// 连接占用超过此秒数视为可能泄漏
}
