/*
 * Periodically drains the counters, lists and maps filled by a DaoStatSourcer and reports them as
 * Param records through Fdp.dbMonitor. The constructor builds two groups of statisticsers and
 * starts a three-thread scheduled pool. One thread blocks on the sourcer's delay queue to flag SQL
 * still running past the slow threshold, while two fixed-rate tasks run the middle-frequency group
 * (slow records, finished-id cleanup) and the low-frequency group (pool stats, execution errors,
 * leaked connections). Each statisticser's produce builds records and the shared consume sends
 * them, after setCommData stamps the pool's identity fields on each record.
 */
package fai.comm.util;

import fai.comm.util.DaoStatSourcer.ExpStatInfo;
import fai.comm.util.DaoStatSourcer.ExpStatInfo.ExecuteSlowInfo;
import fai.comm.util.DaoStatSourcer.ExpStatInfo.LeakConnectInfo;
import fai.comm.util.DaoStatSourcer.Info;
import fai.comm.util.DaoStatSourcer.Info.MonitorType;
import fai.comm.util.DaoStatSourcer.ServStatInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DaoStatObserver {
    /**
     * Read once from the sourcer; supplies the identity fields, the thresholds and the task
     * periods.
     */
    private DaoPool.DaoConfig daoConfig;
    /**
     * Static, so every constructor call assigns its own new pool to this one shared field.
     */
    private static ScheduledExecutorService scheduledExecutorService;

    /**
     * Run in insertion order on each middle-frequency tick: slow records are sent first, then the
     * finished-id map is cleaned.
     */
    private List<Statisticser> middleFrequencyList = new ArrayList<>();
    /**
     * Run in insertion order on each low-frequency tick: pool stats, then execution errors, then
     * the leak check.
     */
    private List<Statisticser> lowFrequencyList = new ArrayList<>();

    /**
     * The observer is not kept by this method; its work continues in the pool threads.
     */
    public static void start(DaoStatSourcer daoStatSourcer){
        new DaoStatObserver(daoStatSourcer);
    }

    /**
     * The sourcer must already hold its config and connection list, because the config is read
     * here and each statisticser captures the list when it is built.
     */
    public DaoStatObserver(DaoStatSourcer daoStatSourcer){
        this.daoConfig = daoStatSourcer.getDaoConfig();
        middleFrequencyList.add(new ExecuteSlowStatisticser(daoStatSourcer));
        middleFrequencyList.add(new FinStatisticser(daoStatSourcer));

        lowFrequencyList.add(new ServStatStatisticser(daoStatSourcer));
        lowFrequencyList.add(new ExecuteExpStatisticser(daoStatSourcer));
        lowFrequencyList.add(new LeakConnectStatisticser(daoStatSourcer));

        scheduledExecutorService = new ScheduledThreadPoolExecutor(3);

        // Config values are seconds, converted to milliseconds; e.g. 10 becomes 10000 ms, and both
        // periodic tasks share this delay.
        Long initDelay = daoConfig.getStatisticserInitialDelay() * 1000L;
        // Submitted once rather than scheduled, because the consumer loops forever and keeps one
        // of the three pool threads to itself.
        scheduledExecutorService.execute(new RunningSlowExecuteConsumer(daoStatSourcer));
        // Period in seconds from config; e.g. 60 runs the middle group every 60000 ms.
        scheduledExecutorService.scheduleAtFixedRate(new MiddleFrequencyTask(), initDelay, daoConfig.getMiddleFrequency() * 1000L, TimeUnit.MILLISECONDS);
        scheduledExecutorService.scheduleAtFixedRate(new LowFrequencyTask(), initDelay, daoConfig.getLowFrequency() * 1000L, TimeUnit.MILLISECONDS);
    }

    /**
     * 消费慢执行延迟队列
     */
    class RunningSlowExecuteConsumer implements Runnable {
        private DaoStatSourcer daoStatSourcer;

        public RunningSlowExecuteConsumer(DaoStatSourcer daoStatSourcer){
            this.daoStatSourcer = daoStatSourcer;
        }

        @Override
        public void run() {
            // The loop ends only on interruption; any other error is printed and the next message
            // is taken.
            while (true) {
                try {
                    // take blocks until the head message is due, which is slowTime ms after
                    // statRunningQueue queued it.
                    DaoStatSourcer.Message message = daoStatSourcer.getDelayQueue().take();
                    Map<String, Long> finMap = daoStatSourcer.getFinMap();
                    String statusId = message.getStatusId();
                    // remove both checks for and consumes the finish mark. With slowTime 1000, a
                    // statement that finished at 800 ms has its id here, so it is dropped
                    // silently; one still running at 1000 ms has no mark and is reported with
                    // status RUNNING.
                    if (finMap.remove(statusId) == null){
                        // 表没被执行完 可以认为是慢执行
                        Param data = message.getData();
                        // The common fields are written into the message's own Param before it is
                        // sent.
                        setCommData(data);
                        data.setString(ExecuteSlowInfo.STATUS_ID, statusId);
                        data.setInt(ExpStatInfo.EXP_TYPE, ExpStatInfo.ExpType.EXECUTE_SLOW);
                        data.setInt(ExecuteSlowInfo.STATUS, ExecuteSlowInfo.Status.RUNNING);
                        Fdp.dbMonitor(MonitorType.EXP, data);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Returning ends this thread, for example when the pool is shut down with
                    // interruption.
                    return;
                } catch (Exception e) {
                    // 单条消息出错不影响后续消息的消费
                    e.printStackTrace();
                }
            }
        }

    }

    class MiddleFrequencyTask implements Runnable{
        @Override
        public void run() {
            // The try surrounds the whole loop, so one failure skips the remaining statisticsers
            // for this tick. Catching it also matters because scheduleAtFixedRate stops all later
            // runs of a task that throws.
            try {
                for (Statisticser statisticser : middleFrequencyList) {
                    statisticser.consume();
                }
            } catch (Exception e) {
                Log.logErr(e, "MiddleFrequencyTask consume err");
            }
        }

    }

    class LowFrequencyTask implements Runnable{
        @Override
        public void run() {
            // Same handling as the middle-frequency task: an error skips the rest of this tick but
            // keeps the schedule alive.
            try {
                for (Statisticser statisticser : lowFrequencyList) {
                    statisticser.consume();
                }
            } catch (Exception e) {
                Log.logErr(e, "LowFrequencyTask consume err");
            }
        }
    }

    /**
     * Holds the sourcer and the pool's live connection list; subclasses supply produce and share
     * this consume.
     */
    abstract class AbstractStatisticser implements Statisticser{
        protected DaoStatSourcer daoStatSourcer;
        protected FaiList<DaoPool.Info> daoList;

        public AbstractStatisticser(DaoStatSourcer daoStatSourcer){
            this.daoStatSourcer = daoStatSourcer;
            this.daoList = daoStatSourcer.getDaoList();
        }

        @Override
        public void consume() {
            String monitorType = null;
            // The concrete class picks the channel: only pool statistics go out as STATS, and
            // every other record goes out as EXP.
            if (this instanceof ServStatStatisticser) {
                monitorType = MonitorType.STATS;
            } else {
                monitorType = MonitorType.EXP;
            }

            FaiList<Param> list = produce();
            // A null result is allowed and sends nothing; FinStatisticser relies on this.
            if (list != null) {
                for (Param data : list) {
                    Fdp.dbMonitor(monitorType, data);
                }
            }
        }
    }

    class ServStatStatisticser extends AbstractStatisticser{
        public ServStatStatisticser(DaoStatSourcer daoStatSourcer){
            super(daoStatSourcer);
        }

        @Override
        public FaiList<Param> produce() {
            int totalSizeNow = 0;
            int useSizeNow = 0;

            // Counting under the list's monitor keeps the size and the used count consistent with
            // any other code that locks the same list.
            synchronized (daoList) {
                totalSizeNow = daoList.size();
                for (DaoPool.Info info: daoList){
                    if (info.used)
                        useSizeNow++;
                }
            }
            AtomicInteger callCnt = daoStatSourcer.getCallCnt();
            // getAndSet(0) reads and resets in one atomic step, so each value covers one
            // low-frequency period; e.g. 120 calls since the last tick are reported as 120, and
            // the counter restarts at 0.
            int cnt = callCnt.getAndSet(0);
            AtomicInteger writeCallCnt = daoStatSourcer.getWriteCallCnt();
            int writeCnt = writeCallCnt.getAndSet(0);
            AtomicInteger readCallCnt = daoStatSourcer.getReadCallCnt();
            int readCnt = readCallCnt.getAndSet(0);
            AtomicInteger commit = daoStatSourcer.getCommitCnt();
            int commitCnt = commit.getAndSet(0);
            AtomicInteger rollBack = daoStatSourcer.getRollBackCnt();
            int rollBackCnt = rollBack.getAndSet(0);

            Param data = new Param();
            setCommData(data);
            // The maximum comes from config; the two sizes are the live counts taken above.
            data.setInt(ServStatInfo.ConnectCntInfo.MAX_SIZE, daoConfig.getMaxSize());
            data.setInt(ServStatInfo.ConnectCntInfo.TOTAL_SIZE_NOW, totalSizeNow);
            data.setInt(ServStatInfo.ConnectCntInfo.USE_SIZE_NOW, useSizeNow);
            data.setInt(ServStatInfo.CallCntInfo.CALL_CNT, cnt);
            data.setInt(ServStatInfo.CallCntInfo.WRITE_CALL_CNT, writeCnt);
            data.setInt(ServStatInfo.CallCntInfo.READ_CALL_CNT, readCnt);
            data.setInt(ServStatInfo.CallCntInfo.COMMIT_CNT, commitCnt);
            data.setInt(ServStatInfo.CallCntInfo.ROLL_BACK_CNT, rollBackCnt);
            // Always exactly one record per tick.
            FaiList<Param> servStatList = new FaiList<>();
            servStatList.add(data);
            return servStatList;
        }
    }

    class LeakConnectStatisticser extends AbstractStatisticser{

        public LeakConnectStatisticser(DaoStatSourcer daoStatSourcer){
            super(daoStatSourcer);
        }

        @Override
        public FaiList<Param> produce() {
            FaiList<Param> leakConnectList = new FaiList<>();
            int useTime; // 当前时间减去获取连接时间大于超时配置, 即可视为连接泄露
            synchronized (daoList) {
                for (DaoPool.Info info : daoList) {
                    if (info.used) {
                        // Both values are in seconds; e.g. now = getTime + 100 gives useTime 100,
                        // which is reported when the timeout is 60.
                        useTime = (int) (System.currentTimeMillis() / 1000L) - info.getTime;
                        // Strictly greater, so a connection held exactly the timeout is not
                        // counted.
                        if (useTime > daoConfig.getDaoTimeOut()) {
                            Param data = new Param();
                            data.setString(ExpStatInfo.INVOKER, info.invoker);
                            data.setString(ExpStatInfo.STACKS, info.stacks);
                            data.setInt(LeakConnectInfo.LEAK_USE_TIME, useTime);
                            data.setInt(LeakConnectInfo.GET_TIME, info.getTime);
                            leakConnectList.add(data);
                        }
                    }
                }
            }
            if (!leakConnectList.isEmpty()) {
                int cnt = leakConnectList.size();
                // A single leak gives an alarm with its invoker and duration; several give one
                // alarm with only the count, so each tick raises at most one alarm.
                if (cnt == 1) {
                    Param data = leakConnectList.get(0);
                    String msg = String.format("daopool may be connected to the leak;name=%s;invoker=%s;useTime=%ds;leakTime=%ds;", daoConfig.getServerName(), data.getString(ExpStatInfo.INVOKER), data.getInt(LeakConnectInfo.LEAK_USE_TIME), daoConfig.getDaoTimeOut());
                    Oss.logAlarm(msg);
                } else {
                    String msg = String.format("daopool may be connected to the leak;name=%s;cnt=%d;", daoConfig.getServerName(), cnt);
                    Oss.logAlarm(msg);
                }
                for (Param data: leakConnectList){
                    setCommData(data);
                    data.setInt(ExpStatInfo.EXP_TYPE, ExpStatInfo.ExpType.LEAK_CONNECT);
                    // The invoker is taken out of the record, so it appears in the log and the
                    // single-leak alarm but is not sent to the monitor; the stacks stay.
                    String invoker = (String)data.remove(ExpStatInfo.INVOKER);
                    Log.logErr("daopool may be connected to the leak;name=%s;invoker=%s;useTime=%ds;leakTime=%ds;stacks=%s",
                            daoConfig.getServerName(), invoker, data.getInt(LeakConnectInfo.LEAK_USE_TIME), daoConfig.getDaoTimeOut(), data.getString(ExpStatInfo.STACKS));
                }
            }
            return leakConnectList;
        }

    }

    class ExecuteSlowStatisticser extends AbstractStatisticser{

        public ExecuteSlowStatisticser(DaoStatSourcer daoStatSourcer){
            super(daoStatSourcer);
        }

        @Override
        public FaiList<Param> produce() {
            FaiList<Param> executeSlowList = new FaiList<>();
            // The live synchronized list that statExecuteSlow appends to.
            List<Param> list = daoStatSourcer.getExecuteSlowList();
            // Copy and clear happen under the list's own lock, so a record added concurrently is
            // either copied now or kept for the next tick, never dropped in between.
            synchronized (list) {
                executeSlowList.addAll(list);
                list.clear();
            }
            // Tagging is done on the copy, outside the lock, so writers are not held up.
            for (Param data: executeSlowList){
                setCommData(data);
                data.setInt(ExpStatInfo.EXP_TYPE, ExpStatInfo.ExpType.EXECUTE_SLOW);
            }
            return executeSlowList;
        }

    }

    class ExecuteExpStatisticser extends AbstractStatisticser{

        public ExecuteExpStatisticser(DaoStatSourcer daoStatSourcer){
            super(daoStatSourcer);
        }

        @Override
        public FaiList<Param> produce() {
            FaiList<Param> executeExpList = new FaiList<>();
            List<Param> list = daoStatSourcer.getExecuteExpList();
            // Same copy-then-clear under the list lock as the slow records, so no concurrent
            // record is lost.
            synchronized (list) {
                executeExpList.addAll(list);
                list.clear();
            }
            for (Param data: executeExpList){
                setCommData(data);
                data.setInt(ExpStatInfo.EXP_TYPE, ExpStatInfo.ExpType.EXECUTE_EXP);
            }
            return executeExpList;
        }

    }

    class FinStatisticser extends AbstractStatisticser{

        public FinStatisticser(DaoStatSourcer daoStatSourcer){
            super(daoStatSourcer);
        }

        @Override
        public FaiList<Param> produce() {
            // Entries map a status id to its finish time in milliseconds; the queue consumer
            // removes the ids it matches, and this pass expires the rest.
            Map<String, Long> finMap = daoStatSourcer.getFinMap();
            Iterator<Map.Entry<String, Long>> entries = finMap.entrySet().iterator();
            Map.Entry<String, Long> entry;
            String statusId;
            Long time, surviveTime;
            // 清理存在超过5s的执行完毕记录
            while (entries.hasNext()){
                entry = entries.next();
                statusId = entry.getKey();
                time = entry.getValue();
                // E.g. finished at t and checked at t + 6000 gives 6000, which is at least 5000,
                // so the entry is removed.
                surviveTime = System.currentTimeMillis() - time;
                if (surviveTime >= 5 * 1000L){
                    // Removing while iterating a ConcurrentHashMap does not throw
                    // ConcurrentModificationException.
                    finMap.remove(statusId);
                }
            }
            // Returns null so consume sends nothing; this statisticser only does cleanup.
            return null;
        }

    }

    /**
     * Null input is ignored. LOG_TIME is when the record is stamped here, not when the event
     * happened.
     */
    private void setCommData(Param data){
        if (data == null)
            return;
        data.setString(Info.DB_NAME, daoConfig.getDbName());
        data.setString(Info.DB_INSTANCE_NAME, daoConfig.getDbInstanceName());
        data.setString(Info.IP, daoConfig.getIp());
        data.setString(Info.SERVER_NAME, daoConfig.getServerName());
        data.setString(Info.HOST_NAME, daoConfig.getHostName());
        data.setInt(Info.SERVER_TYPE, daoConfig.getServerType());
        data.setInt(Info.PORT, daoConfig.getPort());
        data.setInt(Info.DB_TYPE, daoConfig.getDbType());
        data.setLong(Info.LOG_TIME, System.currentTimeMillis());
    }

    /**
     * produce builds the records for one tick; consume sends them.
     */
    interface Statisticser {
        public FaiList<Param> produce();
        public void consume();
    }
}
