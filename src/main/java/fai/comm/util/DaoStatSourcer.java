/*
 * Collects DAO statistics from the code that runs SQL and holds them until DaoStatObserver drains
 * them. Each stat method does nothing unless the config's statisticser switch is on; only the
 * slow-SQL log line in statExecuteSlow is written regardless. Because every method reads the
 * config, setDaoConfig must be called before any of them. Running SQL is tracked with a delay
 * queue paired with a finished-id map: statRunningQueue queues a message that becomes due after
 * slowTime ms, statFinMap marks the id done, and the observer reports any due message whose id was
 * not marked.
 */
package fai.comm.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DaoStatSourcer{
	
	private DaoPool.DaoConfig daoConfig;

	/**
	 * The pool's connection list, set through setDaoList; the observer reads it under its monitor.
	 */
	private FaiList<DaoPool.Info> daoList;

	// dao总访问次数
	private final AtomicInteger callCnt = new AtomicInteger(0);
	// dao写访问次数
	private final AtomicInteger writeCallCnt = new AtomicInteger(0);
	// dao读访问次数
	private final AtomicInteger readCallCnt = new AtomicInteger(0);
	// commit次数
	private final AtomicInteger commitCnt = new AtomicInteger(0);
	// rollback次数
	private final AtomicInteger rollBackCnt = new AtomicInteger(0);
	// sql执行异常记录
	private final List<Param> executeExpList = Collections.synchronizedList(new ArrayList<>());
	// sql慢执行记录
	private final List<Param> executeSlowList = Collections.synchronizedList(new ArrayList<>());
	// 延迟队列 用于监控慢执行
	private final DelayQueue<Message> delayQueue = new DelayQueue<>();
	
	private final Map<String, Param> runningMap = new ConcurrentHashMap<>();

	/**
	 * Status id to finish time in milliseconds, written by statFinMap.
	 */
	private final Map<String, Long> finMap = new ConcurrentHashMap<>();

	/**
	 * Delay-queue element carrying the SQL record for one status id until its slow threshold
	 * passes.
	 */
	class Message implements Delayed{

		private String statusId;

		private Param data;

		public String getStatusId() {
			return statusId;
		}

		public Param getData() {
			return data;
		}

		public long getExecuteTime() {
			return executeTime;
		}

		private long executeTime;

		public Message(String statusId, Param data, long delayTime){
			this.statusId = statusId;
			this.data = data;
			// Absolute due time in milliseconds; e.g. a delay of 1000 queued at T is due at T +
			// 1000.
			this.executeTime = delayTime + System.currentTimeMillis();
		}

		@Override
		public int compareTo(Delayed delayed) {
			Message msg = (Message)delayed;
			if (this.executeTime <= msg.executeTime)
				return -1;
			else
				return 1;
		}

		@Override
		public long getDelay(TimeUnit unit) {
			// Positive until the due time and zero or negative afterwards, which is when take
			// releases the message.
			return unit.convert(executeTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		}
		
	}
	
	/**
	 * Returns the first 16 hex characters of a random UUID with its dashes removed, or null when
	 * statistics are off.
	 */
	public String getStatusId(){
		String statusId = null;
		if (daoConfig.isOpenStatisticser())
			statusId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		return statusId;
	}

	public void statFinMap(String statusId){
		if (daoConfig.isOpenStatisticser()){
			// The first finish time is kept, so a repeated call for the same id does not move it.
			if (!finMap.containsKey(statusId))
				finMap.put(statusId, System.currentTimeMillis());
		}
	}

	public void statRunningQueue(String statusId, String sql){
		Param data;
		if (daoConfig.isOpenStatisticser()){
			data = new Param();
			data.setString(ExpStatInfo.ExecuteSlowInfo.SQL, sql);
			// Captures the caller's stack now, trimmed by the configured index and limit, because
			// by the time the message is due the caller may have moved on.
			data.setString(ExpStatInfo.STACKS,  Sys.getStackTrace(new Throwable(), daoConfig.getExecuteStackIndex(), daoConfig.getExecuteStackLimit()));
			// Due slowTime ms from now; if statFinMap has not marked the id by then, it is
			// reported as running.
			Message message = new Message(statusId, data, daoConfig.getSlowTime());
			delayQueue.offer(message);
		}
	}

	public void statExecuteSlow(long useTime, String sql, String statusId){
		/**
		 * 统计执行时间较长sql
		 */
		Param data;
		// The threshold is inclusive; e.g. with slowTime 500, a 500 ms run is logged and, when
		// statistics are on, recorded.
		if (useTime >= daoConfig.getSlowTime()) {
			Log.logStd("Dao execute %s ms;sql=%s;", useTime, sql);
			if (daoConfig.isOpenStatisticser()){
				data = new Param();
				data.setString(ExpStatInfo.ExecuteSlowInfo.SQL, sql);
				data.setLong(ExpStatInfo.ExecuteSlowInfo.EXE_USE_TIME, useTime);
				// FIN, together with the status id, lets these records be told apart from the
				// RUNNING reports made for the same id by the queue consumer.
				data.setInt(ExpStatInfo.ExecuteSlowInfo.STATUS, ExpStatInfo.ExecuteSlowInfo.Status.FIN);
				data.setString(ExpStatInfo.ExecuteSlowInfo.STATUS_ID, statusId);
				data.setString(ExpStatInfo.STACKS,  Sys.getStackTrace(new Throwable(), daoConfig.getExecuteStackIndex(), daoConfig.getExecuteStackLimit()));
				executeSlowList.add(data);
			}
		}
	}
	
	public void statExecuteExp(Exception e, String sql){
		/**
		 * 记录执行出错sql
		 */
		int errCode = -110;
		if (daoConfig.isOpenStatisticser()){
			if (e instanceof SQLException){
				SQLException sqlException = (SQLException)e;
				errCode = sqlException.getErrorCode();
			}
			Param data = new Param();
			data.setInt(ExpStatInfo.ExecuteExpInfo.ERR_CODE, errCode);
			data.setString(ExpStatInfo.ExecuteExpInfo.ERR_MSG, e.getMessage());
			data.setString(ExpStatInfo.ExecuteExpInfo.SQL, sql);
			// Uses the exception's own stack with the exception stack index, unlike the slow
			// paths, which build a fresh Throwable.
			data.setString(ExpStatInfo.STACKS, Sys.getStackTrace(e, daoConfig.getExpStackIndex(), daoConfig.getExecuteStackLimit()));
			executeExpList.add(data);
		}
	}
	
	/**
	 * Counters only advance while statistics are on; the observer resets each one to zero every
	 * low-frequency tick.
	 */
	public void statCallCnt(){
		if (daoConfig.isOpenStatisticser())
			callCnt.incrementAndGet();
	}
	
	public void statWriteCallCnt(){
		if (daoConfig.isOpenStatisticser())
			writeCallCnt.incrementAndGet();
	}
	
	public void statReadCallCnt(){
		if (daoConfig.isOpenStatisticser())
			readCallCnt.incrementAndGet();
	}
	
	public void statCommitCnt(){
		if (daoConfig.isOpenStatisticser())
			commitCnt.incrementAndGet();
	}
	
	public void statRollBackCnt(){
		if (daoConfig.isOpenStatisticser())
			rollBackCnt.incrementAndGet();
	}
	
	public DaoPool.DaoConfig getDaoConfig() {
		return daoConfig;
	}

	public void setDaoConfig(DaoPool.DaoConfig daoConfig) {
		this.daoConfig = daoConfig;
	}

	public FaiList<DaoPool.Info> getDaoList() {
		return daoList;
	}

	public void setDaoList(FaiList<DaoPool.Info> daoList) {
		this.daoList = daoList;
	}

	/**
	 * Getters return the live objects themselves, because the observer resets and clears them in
	 * place.
	 */
	public AtomicInteger getCallCnt() {
		return callCnt;
	}


	public List<Param> getExecuteSlowList() {
		return executeSlowList;
	}

	public AtomicInteger getWriteCallCnt() {
		return writeCallCnt;
	}

	public AtomicInteger getReadCallCnt() {
		return readCallCnt;
	}

	public AtomicInteger getCommitCnt() {
		return commitCnt;
	}

	public AtomicInteger getRollBackCnt() {
		return rollBackCnt;
	}

	public List<Param> getExecuteExpList() {
		return executeExpList;
	}

	public Map<String, Param> getRunningMap() {
		return runningMap;
	}

	public Map<String, Long> getFinMap() {
		return finMap;
	}

	public DelayQueue<Message> getDelayQueue() {
		return delayQueue;
	}

	/**
	 * Param keys for the identity fields that setCommData writes into every reported record.
	 */
	public static class Info{
		public static final String DB_NAME = "dbName";

		public static final String DB_TYPE = "dbType";

		public static final String DB_INSTANCE_NAME = "dbInstanceName";

		public static final String IP = "ip";

		public static final String PORT = "port";

		public static final String SERVER_TYPE = "serverType";

		public static final String SERVER_NAME = "serverName";

		public static final String HOST_NAME = "hostName";

		public static final String LOG_TIME = "logTime";
		
		// 服务类型
		public static class ServerType {
			public static final int SVR = 1;
			public static final int WEB = 2;
		}

		/**
		 * Channel passed to Fdp.dbMonitor: STATS for pool statistics, EXP for abnormal events.
		 */
		public static class MonitorType{
			public static final String STATS = "stats";
			public static final String EXP = "exp";
		}
	}

	/**
	 *	连接池统计信息
	 */
	public static class ServStatInfo{
		public static class CallCntInfo{
			public static final String CALL_CNT = "callCnt";
			public static final String WRITE_CALL_CNT = "writeCallCnt";
			public static final String READ_CALL_CNT = "readCallCnt";
			public static final String COMMIT_CNT = "commitCnt";
			public static final String ROLL_BACK_CNT = "rollBackCnt";
		}

		public static class ConnectCntInfo{
			public static final String MAX_SIZE = "maxSize";
			public static final String TOTAL_SIZE_NOW = "totalSizeNow";
			public static final String USE_SIZE_NOW = "useSizeNow";
		}
	}

	/**
	 *	连接池异常信息
	 */
	public static class ExpStatInfo{

		public static final String STACKS = "stacks";

		public static final String INVOKER = "invoker";

		public static final String EXP_TYPE = "expType";

		/**
		 * Values stored under EXP_TYPE to say which kind of abnormal event a record describes.
		 */
		public static class ExpType{
			// 连接泄露
			public static final int LEAK_CONNECT = 1;
			// 执行缓慢
			public static final int EXECUTE_SLOW = 2;
			// 执行异常
			public static final int EXECUTE_EXP = 3;
		}

		public static class LeakConnectInfo{
			public static final String GET_TIME = "getTime";

			public static final String LEAK_USE_TIME = "leakUseTime";
		}

		public static class ExecuteSlowInfo{
			
			public static final String SQL = "sql";

			public static final String EXE_USE_TIME = "exeUseTime";

			public static final String STATUS = "status";

			public static final String STATUS_ID = "statusId";

			/**
			 * Values stored under STATUS: FIN for a completed slow run, RUNNING for one still in
			 * progress when its delay expired.
			 */
			public static class Status{
				// 执行完毕
				public static final int FIN = 1;
				// 还在运行
				public static final int RUNNING = 2;
			}
		}

		public static class ExecuteExpInfo{
			
			public static final String SQL = "sql";

			public static final String ERR_MSG = "errMsg";

			public static final String ERR_CODE = "errCode";
		}
		
	}
}
