/*
 * Writes monitoring, front-end and event-tracking reports as single lines appended to log files
 * split by type, report name and hour. The reporters build a line that is either a space-separated
 * record or the JSON of a Param keyed by the ReportDef constants. They hand it to writeLog
 * together with the Calendar they read, and writeLog derives the file path and passes the line to
 * the shared SingleLog. Exceptions are caught and logged inside the reporters rather than thrown
 * to the caller. The static block creates one directory per Type value and builds the SingleLog
 * once at class load.
 */
package fai.comm.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Fdp日志输出辅助类
 *
 */
public class Fdp 
{
	// SDK版本号
	public static final double SDK_VERSION = 1.1;
	// SDK平台标识
	public static final String SDK_PLATFORM = "backend";
	
	/*
	 * 汇报类型分类
	 */
	public static final class Type {
		/**
		 * Each Type value is also a subdirectory name under logRoot, created at class load through
		 * getTypes().
		 */
		public static final String JS = "js";
		public static final String MONITOR = "monitor";
		// 事件跟踪类型
		public static final String EVENT = "event";
		
		/**
		 * Returns a new list on each call; a Type constant added without being listed here gets no
		 * directory from the static block.
		 */
		public static FaiList<String> getTypes() {
			FaiList<String> typeList = new FaiList<String>();
			typeList.add(JS);
			typeList.add(MONITOR);
			typeList.add(EVENT);
			
			return typeList;
		}
	}
	
	/*
	 * 汇报名称
	 */
	public static final class ReportName {
		// js
		public static final String JS_PV = "pv";
		/**
		 * These names form the log file name prefix inside the Type directory, e.g. Type.JS with
		 * JS_PERFORMANCE goes to js/performance_<yyyyMMddHH>.log under logRoot.
		 */
		public static final String JS_PERFORMANCE = "performance";
		public static final String JS_EXCEPTION = "exception";
		public static final String JS_CLICK = "click";
		public static final String JS_EVENT = "event";
		public static final String JS_BSS_MONITOR_DATA_REPORT = "bss_monitor_data_report";
		// monitor
		public static final String MONITOR_BSS = "bss"; // 业务系统监控
		public static final String MONITOR_SERVICE_EXP = "service_exception"; // 服务异常日志
		public static final String MONITOR_FAIURLCONN_CALL = "faiurlconn_call"; // FAIURLCONN接口调用日志
		public static final String MONITOR_JVM = "jvm"; // jvm日志
		/**
		 * MONITOR_CACHE and MONITOR_DB serve only as prefixes; cacheMonitor and dbMonitor append
		 * "_" and a caller-given type to them.
		 */
		public static final String MONITOR_CACHE = "cache"; // cache日志
		public static final String MONITOR_DB = "db"; // db日志
		public static final String MONITOR_BSS_REPORT_DETAIL = "bss_report_detail"; // bss模块细化日志
		public static final String MONITOR_BSS_MODULE = "bss_module"; // 业务系统模块监控
		// event
		public static final String EVENT_TRACK_FRONTEND = "frontend_event_track";
		public static final String EVENT_TRACK_BACKEND = "backend_event_track";
		public static final String EVENT_TRACK_ILLEGAL = "illegal_event_track";

	}
	
	/*
	 * 业务系统监控日志无复杂字段汇报处理
	 */
	public static void bssMonitor(int monitorId) {
		bssMonitor(monitorId, 1);
	}
	
	public static void bssMonitor(int monitorId, int cnt) {
		try {
			// The same Calendar supplies both the timestamp in the line and the hour in the file
			// name, so a record lands in the file of the hour it is stamped with.
			Calendar now = Calendar.getInstance();
			
			// Plain text, not JSON: epoch seconds, monitor id and count separated by spaces, e.g.
			// id 12 with cnt 3 gives "<seconds> 12 3".
			StringBuilder buf = new StringBuilder();
			buf.append(now.getTimeInMillis() / 1000);
			buf.append(" ");
			buf.append(monitorId);
			buf.append(" ");
			buf.append(cnt);
			buf.append("\n");
			
			writeLog(now, Type.MONITOR, ReportName.MONITOR_BSS, buf.toString());
		} catch (Exception e) {
			Log.logErr(e, "Fdp bssMonitor log err");
		}
	}
	
	/*
	 * 业务系统模块日志，格式：
	 * Time 模块监控ID 是否调用异常 处理时间
	 */
	public static void bssModuleMonitor(int monitorId, boolean isError, long processTime) {
		try {
			Calendar now = Calendar.getInstance();
			
			StringBuilder buf = new StringBuilder();
			buf.append(now.getTimeInMillis() / 1000);
			buf.append(" ");
			buf.append(monitorId);
			buf.append(" ");
			// The error flag is written as 1 or 0 so every field in the line stays numeric;
			// processTime is appended as given, with no unit conversion.
			buf.append(isError ? 1 : 0);
			buf.append(" ");
			buf.append(processTime);
			buf.append("\n");
			
			writeLog(now, Type.MONITOR, ReportName.MONITOR_BSS_MODULE, buf.toString());
		} catch (Exception e) {
			Log.logErr(e, "Fdp bssModuleMonitor log err");
		}
	}
	
	/*
	 * pv日志汇报
	 */
	public static void pvMonitor(Param param) {
		try {
			// A null param is dropped without any log entry.
			if (null == param) {
				return;
			}
			
			Calendar now = Calendar.getInstance();
			
			StringBuilder buf = new StringBuilder();
			// The Param's JSON is written unchanged, with no timestamp added here; any time field
			// must come from the caller's Param.
			buf.append(param.toJson());
			buf.append("\n");
			
			writeLog(now, Type.JS, ReportName.JS_PV, buf.toString());
		} catch (Exception e) {
			Log.logErr(e, "Fdp pvMonitor log err");
		}
	}
	
	/*
	 * 性能日志汇报
	 */
	public static void performanceMonitor(Param param) {
		try {
			if (null == param) {
				return;
			}
			
			Calendar now = Calendar.getInstance();
			
			StringBuilder buf = new StringBuilder();
			buf.append(param.toJson());
			buf.append("\n");
			
			writeLog(now, Type.JS, ReportName.JS_PERFORMANCE, buf.toString());
		} catch (Exception e) {
			Log.logErr(e, "Fdp performanceMonitor log err");
		}
	}
	
	/*
	 * js错误日志汇报
	 */
	public static void exceptionMonitor(Param param) {
		try {
			if (null == param) {
				return;
			}
			
			Calendar now = Calendar.getInstance();
			
			StringBuilder buf = new StringBuilder();
			buf.append(param.toJson());
			buf.append("\n");
			
			writeLog(now, Type.JS, ReportName.JS_EXCEPTION, buf.toString());
		} catch (Exception e) {
			Log.logErr(e, "Fdp exceptionMonitor log err");
		}
	}
	
	/*
	 * 点击事件参数记录
	 */
	public static void clickMonitor(Param param) {
		try {
			if (null == param) {
				return;
			}
			
			Calendar now = Calendar.getInstance();
			
			StringBuilder buf = new StringBuilder();
			buf.append(param.toJson());
			buf.append("\n");
			
			writeLog(now, Type.JS, ReportName.JS_CLICK, buf.toString());
		} catch (Exception e) {
			Log.logErr(e, "Fdp clickMonitor log err");
		}
	}
	
	/*
	 * 事件跟踪
	 */
	public static void eventMonitor(Param param) {
		try {
			if (null == param) {
				return;
			}
			
			Calendar now = Calendar.getInstance();
			
			StringBuilder buf = new StringBuilder();
			buf.append(param.toJson());
			buf.append("\n");
			
			// Filed under Type.JS with the name "event", not under Type.EVENT, which only the
			// track and illegalTrack methods use.
			writeLog(now, Type.JS, ReportName.JS_EVENT, buf.toString());
		} catch (Exception e) {
			Log.logErr(e, "Fdp eventMonitor log err");
		}
	}
	
	
	/**
	 * bss分析数据汇报（暂不处理）
	 * @param analysisReportId  汇报id
	 * @param analysisReportContent 汇报内容
	 */
	public static void bssAnalysisDataReport(int analysisReportId, Param analysisReportContent) {

	}
	
	
	/**
	 * bss数据汇报
	 * @param bssReportId 汇报id
	 * @param bssReportValue 汇报值
	 */
	public static void bssMonitorDataReport(int bssReportId, int bssReportValue,
			String bssReportKey0, String bssReportKey1, String bssReportKey2, 
			String bssReportKey3, String bssReportKey4) {

		try {
			Param data = new Param();
			// Fixed-shape record: id, value and five keys fl_report_key_0 to fl_report_key_4. No
			// time field is put into this record.
			data.setInt(ReportDef.BssMonitorDataReportDef.REPORT_ID, bssReportId);
			data.setInt(ReportDef.BssMonitorDataReportDef.REPORT_VALUE, bssReportValue);
			data.setString(ReportDef.BssMonitorDataReportDef.REPORT_KEY_PREFIX+"0", bssReportKey0);
			data.setString(ReportDef.BssMonitorDataReportDef.REPORT_KEY_PREFIX+"1", bssReportKey1);
			data.setString(ReportDef.BssMonitorDataReportDef.REPORT_KEY_PREFIX+"2", bssReportKey2);
			data.setString(ReportDef.BssMonitorDataReportDef.REPORT_KEY_PREFIX+"3", bssReportKey3);
			data.setString(ReportDef.BssMonitorDataReportDef.REPORT_KEY_PREFIX+"4", bssReportKey4);
			
			Calendar now = Calendar.getInstance();
			
			StringBuilder buf = new StringBuilder();
			buf.append(data.toJson());
			buf.append("\n");
			
			// Filed under Type.JS rather than Type.MONITOR, in bss_monitor_data_report files.
			writeLog(now, Type.JS, ReportName.JS_BSS_MONITOR_DATA_REPORT, buf.toString());
		} catch (Exception e) {
			Log.logErr(e, "Fdp bssEventMonitor log err");
		}
	}
	
	/*
	 * （后台）服务异常日志
	 * @param service 服务名称
	 * @param url 服务链接或相关名称
	 * @param className 异常抛出的类名
	 * @param methodName 异常抛出的函数
	 * @param errno 错误码
	 * @param exp 异常对象（为空时，则不汇报异常栈）
	 * @param flow 异常的业务线
	 * @param fmt 异常描述格式串
	 * @param args 异常描述动态参数
	 */
	public static void serviceExpMonitor(String service, String url, String className,
			String methodName, int errno, Throwable exp, int flow, String fmt, Object... args) {
		try {
			StringBuilder traceStack = new StringBuilder(1024);
			
			// Fields for which Str.isEmpty holds become "-" so each JSON field carries a visible
			// placeholder.
			if (Str.isEmpty(service)) {
				service = "-";
			}
			if (Str.isEmpty(url)) {
				url = "-";
			}
			if (Str.isEmpty(className)) {
				className = "-";
			}
			if (Str.isEmpty(methodName)) {
				methodName = "-";
			}
			// Renders the exception like a printed stack trace: its toString, one tab-indented
			// "at" line per frame, then a "Cause by:" block for each cause down the chain. Without
			// an exception the field is "-", the same format getExpTraceStack produces.
			if (exp != null) {
				traceStack.append(exp.toString());
				traceStack.append("\n");
				for(StackTraceElement ste : exp.getStackTrace()){
					traceStack.append("\tat ");
					traceStack.append(ste.toString()).append("\n");
				}
				Throwable cause = exp.getCause();
				while(cause != null){
					traceStack.append("Cause by:").append(cause.toString()).append("\n");
					for(StackTraceElement ste : cause.getStackTrace()){
						traceStack.append("\tat ");
						traceStack.append(ste.toString()).append("\n");
					}
					cause = cause.getCause();
				}
			} else {
				traceStack.append("-");
			}
			
			String msg = "-";
			// A null fmt or a formatting exception leaves msg as "-". The exception is swallowed
			// so that a bad format string does not lose the whole report.
			if (fmt != null) {
				try {
					msg = Str.format(fmt, args);
				} catch (Exception e) {}
			}
			
			Calendar now = Calendar.getInstance();
			
			Param data = new Param();
			// Epoch seconds cast to int, as for the other fl_time fields.
			data.setInt(ReportDef.ServiceExpReportDef.TIME, (int) (now.getTimeInMillis() / 1000L));
			data.setString(ReportDef.ServiceExpReportDef.SERVICE, service);
			data.setString(ReportDef.ServiceExpReportDef.URL, url);
			data.setString(ReportDef.ServiceExpReportDef.CLASS_NAME, className);
			data.setString(ReportDef.ServiceExpReportDef.METHOD_NAME, methodName);
			data.setInt(ReportDef.ServiceExpReportDef.ERRNO, errno);
			data.setString(ReportDef.ServiceExpReportDef.EXP, traceStack.toString());
			data.setInt(ReportDef.ServiceExpReportDef.FLOW, flow);
			data.setString(ReportDef.ServiceExpReportDef.MSG, msg);
			
			writeLog(now, Type.MONITOR, ReportName.MONITOR_SERVICE_EXP, data.toJson() + "\n");
		} catch (Exception e) {
			Log.logErr(e, "Fdp serviceExpMonitor log err");
		}
	}
	
	
	/**
	 * FaiUrlConnection接口调用日志
	 * @param url 请求url
	 * @param requestMethod 请求类型
	 * @param responseCode 返回参数
	 * @param callback 回调信息
	 * @param invoker 调用器信息
	 */
	public static void faiUrlConnCallMonitor(String url, String requestMethod, int responseCode
			, FaiUrlConnection.SocketCallback callback, final FaiUrlConnection.Invoker invoker) {
		try {
			// The record needs values from url, callback and invoker, so it is skipped when any of
			// them is missing.
			if (Str.isEmpty(url) || null == callback || null == invoker) {
				return;
			}
			
			if (Str.isEmpty(requestMethod)) {
				requestMethod = "-";
			}
			
			Exception exp = callback.getException();
			boolean expCaught = false;
			String expMsg = "";
			String expStack = "";
			
			// Without an exception, expCaught stays false and the message and stack stay empty
			// strings, so these fields are written in every record.
			if (exp != null) {
				expCaught = true;
				expMsg = exp.toString();
				expStack = getExpTraceStack(exp);
			}
			
			String urlDomain = url;
			String[] urlParts = url.split("/");
			if (urlParts.length >= 3) {
				urlDomain = urlParts[2];
			}
			
			String proxy = invoker.getProxy();
			
			if (Str.isEmpty(proxy)) {
				proxy = "-";
			}
			
			Calendar now = Calendar.getInstance();
			
			Param data = new Param();
			data.setInt(ReportDef.FaiUrlConnCallReportDef.TIME, (int) (now.getTimeInMillis() / 1000L));
			data.setString(ReportDef.FaiUrlConnCallReportDef.BUSINESS, callback.getBusinessName());
			data.setString(ReportDef.FaiUrlConnCallReportDef.CLASS_NAME, invoker.getClassName());
			data.setString(ReportDef.FaiUrlConnCallReportDef.METHOD_NAME, invoker.getMethodName());
			data.setString(ReportDef.FaiUrlConnCallReportDef.PROXY, proxy);
			data.setString(ReportDef.FaiUrlConnCallReportDef.URL, url);
			data.setString(ReportDef.FaiUrlConnCallReportDef.URL_DOMAIN, urlDomain);
			data.setString(ReportDef.FaiUrlConnCallReportDef.REQUEST_METHOD, requestMethod);
			data.setInt(ReportDef.FaiUrlConnCallReportDef.RESPONSE_CODE, responseCode);
			// The invoker's time is narrowed to int by the cast; its unit is whatever
			// getInvokeTime reports.
			data.setInt(ReportDef.FaiUrlConnCallReportDef.TIME_CONSUMING, (int)invoker.getInvokeTime());
			data.setBoolean(ReportDef.FaiUrlConnCallReportDef.EXP_CAUGHT, expCaught);
			data.setString(ReportDef.FaiUrlConnCallReportDef.EXPM, expMsg);
			data.setString(ReportDef.FaiUrlConnCallReportDef.EXPS, expStack);
			
			writeLog(now, Type.MONITOR, ReportName.MONITOR_FAIURLCONN_CALL, data.toJson() + "\n");
           
		} catch (Exception e) {
			Log.logErr(e, "Fdp faiUrlConnCallMonitor log err");
		}
	}
	
	
	/*
	 * jvm日志汇报
	 */
	public static void jvmMonitor(Param param) {
		try {
			if (null == param) {
				return;
			}
			
			Calendar now = Calendar.getInstance();
			
			StringBuilder buf = new StringBuilder();
			buf.append(param.toJson());
			buf.append("\n");
			
			writeLog(now, Type.MONITOR, ReportName.MONITOR_JVM, buf.toString());
		} catch (Exception e) {
			Log.logErr(e, "Fdp jvmMonitor log err");
		}
	}
	
	/*
	 * cache日志汇报
	 */
	public static void cacheMonitor(String monitorType, Param param) {
		try {
			if (null == param) {
				return;
			}
			
			Calendar now = Calendar.getInstance();
			
			StringBuilder buf = new StringBuilder();
			buf.append(param.toJson());
			buf.append("\n");
			
			// The file name becomes "cache_" plus monitorType, e.g. "get" gives cache_get. A null
			// monitorType yields "cache_null" through string concatenation.
			String reportName = ReportName.MONITOR_CACHE + "_" + monitorType;
			
			writeLog(now, Type.MONITOR, reportName, buf.toString());
		} catch (Exception e) {
			Log.logErr(e, "Fdp cacheMonitor log err");
		}
	}
	
	/*
	 * db日志汇报
	 */
	public static void dbMonitor(String monitorType, Param param) {
		try {
			if (null == param) {
				return;
			}
			
			Calendar now = Calendar.getInstance();
			
			StringBuilder buf = new StringBuilder();
			buf.append(param.toJson());
			buf.append("\n");
			
			// Same naming rule as cacheMonitor, with the "db_" prefix.
			String reportName = ReportName.MONITOR_DB + "_" + monitorType;
			
			writeLog(now, Type.MONITOR, reportName, buf.toString());
		} catch (Exception e) {
			Log.logErr(e, "Fdp dbMonitor log err");
		}
	}
	
	/**
	 * bss模块细化日志汇报的appid定义
	 */
	public static final class BssReportDetailAppIdDef {
		/**
		 * Known appid values for bssReportDetailMonitor; the method itself accepts any int.
		 */
		public static final int DB_BYTES = 1; //sql执行流量记录
		public static final int FILE_BYTES = 2; //上传文件流量记录
	}
	
	/**
	 * bss模块细化日志汇报
	 * @param appid	  分类，根据不同类型做相关记录
	 * @param content 汇报内容，由各个业务自己定义
	 */
	public static void bssReportDetailMonitor(int appid, Param content) {
		try {
			if (null == content) {
				return ;
			}
			
			Calendar now = Calendar.getInstance();
			
			Param report = new Param();
			report.setInt(ReportDef.BssReportDetailReportDef.APPID, appid);
			// The caller's content Param is nested whole under fl_content, next to the appid and a
			// seconds timestamp.
			report.setParam(ReportDef.BssReportDetailReportDef.CONTENT, content);
			report.setInt(ReportDef.BssReportDetailReportDef.TIME, (int) (now.getTimeInMillis() / 1000L));
			
			String log = report.toJson() + "\n";
			writeLog(now, Type.MONITOR, ReportName.MONITOR_BSS_REPORT_DETAIL, log);
		} catch (Exception e) {
			Log.logErr(e, "Fdp bssReportDetail log err");
		}
	}
	
	
	/**
	 * 后台事件跟踪
	 * @param event 事件名称
	 * @param properties 事件参数
	 * @param ip 客户端ip
	 * @param loginAid 当前登录aid
	 * @param loginSid 当前登录sid
	 * @param cliId 客户端id
	 */
	public static void track(String event, Param properties, String ip, 
			int loginAid, int loginSid, String cliId) {
		try {
			if (null == event || null == properties) {
				return;
			}
			
			// Writes the client and SDK fields into the caller's own properties Param, so the
			// caller sees these $-prefixed keys after the call returns.
			properties.setString("$ip", ip);
			properties.setInt("$login_aid", loginAid);
			properties.setInt("$login_sid", loginSid);
			properties.setString("$cliid", cliId);
			properties.setDouble("$sdk_version", SDK_VERSION);
			properties.setString("$sdk_platform", SDK_PLATFORM);
			
			Calendar now = Calendar.getInstance();
			
			Param report = new Param();
			report.setInt(ReportDef.EventTrackReportDef.TIME, (int) (now.getTimeInMillis() / 1000L));
			report.setString(ReportDef.EventTrackReportDef.EVENT, event);
			report.setParam(ReportDef.EventTrackReportDef.PROPERTIES, properties);
			
			String log = report.toJson() + "\n";
			// Backend events go to backend_event_track files. The two-argument overload writes
			// frontend_event_track without adding the client or SDK fields.
			writeLog(now, Type.EVENT, ReportName.EVENT_TRACK_BACKEND, log);
		} catch (Exception e) {
			Log.logErr(e, "fdp backend event track log err");
		}
	}
	
	/**
	 * 前台事件跟踪
	 * @param event 事件名称
	 * @param properties 事件参数
	 */
	public static void track(String event, Param properties) {
		try {
			if (null == event || null == properties) {
				return;
			}
			
			Calendar now = Calendar.getInstance();
			
			Param report = new Param();
			report.setInt(ReportDef.EventTrackReportDef.TIME, (int) (now.getTimeInMillis() / 1000L));
			report.setString(ReportDef.EventTrackReportDef.EVENT, event);
			report.setParam(ReportDef.EventTrackReportDef.PROPERTIES, properties);
			
			String log = report.toJson() + "\n";
			writeLog(now, Type.EVENT, ReportName.EVENT_TRACK_FRONTEND, log);
		} catch (Exception e) {
			Log.logErr(e, "Fdp frontend event track log err");
		}
	}
	
	/**
	 * 非法事件跟踪
	 * @param event 事件名称
	 * @param properties 事件参数
	 * @param illegalDesc 非法描述
	 */
	public static void illegalTrack(String event, Param properties, int illegalDesc) {
		try {
			// Unlike the track overloads, this method does not check event or properties for null
			// before building the record.
			Calendar now = Calendar.getInstance();
			
			Param report = new Param();
			report.setInt(ReportDef.EventTrackReportDef.TIME, (int) (now.getTimeInMillis() / 1000L));
			report.setString(ReportDef.EventTrackReportDef.EVENT, event);
			report.setParam(ReportDef.EventTrackReportDef.PROPERTIES, properties);
			report.setInt(ReportDef.EventTrackReportDef.ILLEGAL_DESC, illegalDesc);
			
			String log = report.toJson() + "\n";
			writeLog(now, Type.EVENT, ReportName.EVENT_TRACK_ILLEGAL, log);
		} catch (Exception e) {
			Log.logErr(e, "Fdp event illegal track log err");
		}
	}
	

	/**
	 * 获取异常堆栈
	 * @param exp 异常对象
	 * @return
	 */
	private static String getExpTraceStack(Throwable exp) {
		// Used by faiUrlConnCallMonitor for the fl_exps field. It returns "-" for a null
		// exception, though that caller only passes a non-null one.
		StringBuilder traceStack = new StringBuilder(1024);
			
		if (exp != null) {
			traceStack.append(exp.toString());
			traceStack.append("\n");
			for (StackTraceElement ste : exp.getStackTrace()) {
				traceStack.append("\tat ");
				traceStack.append(ste.toString()).append("\n");
			}
			Throwable cause = exp.getCause();
			while (cause != null) {
				traceStack.append("Cause by:").append(cause.toString()).append("\n");
				for (StackTraceElement ste : cause.getStackTrace()) {
					traceStack.append("\tat ");
					traceStack.append(ste.toString()).append("\n");
				}
				cause = cause.getCause();
			}
		} else {
			traceStack.append("-");
		}
		
		return traceStack.toString();
	}
	
	/**
	 * 写入日志
	 * @param now 当前日期时间
	 * @param type 汇报类型
	 * @param reportName 汇报名称
	 * @param content 汇报内容
	 */
	private static void writeLog(Calendar now, String type, String reportName, String content) {
		// Skips the write when the time, type, report name or content is missing, so no file is
		// named from an empty part.
		if (null == now || Str.isEmpty(type) 
				|| Str.isEmpty(reportName) || Str.isEmpty(content)) {
			return;
		}
			
		try {
            // The path is logRoot, the type, a separator, the report name, "_", the hour stamp and
            // ".log", e.g. monitor/jvm_<yyyyMMddHH>.log under logRoot, so each report rolls to a
            // new file every hour.
            StringBuilder fileBuf = new StringBuilder();
            fileBuf.append(logRoot);
            fileBuf.append(type);
            fileBuf.append(File.separator);
            fileBuf.append(reportName);
            fileBuf.append("_");
            synchronized (log_df) { // SimpleDateFormat不是线程安全的
                fileBuf.append(log_df.format(now.getTime()));
            }
            fileBuf.append(".log");
            
            String filePath = fileBuf.toString();
            
            // The one shared SingleLog is given the full path on each call and serves every report
            // file. Any exception here is caught below and logged with the report name.
            slog.log(filePath, content);
		}catch(Exception e) {
			Log.logErr(e, "write Fdp log %s err", reportName);
		}
	}
	
	/**
	 * Declared before the static block that reads it. Static initializers run in text order, so
	 * moving these fields below the block would leave logRoot null there.
	 */
	private static String logRoot = "/home/faier/logs/fdp/";
	private static SingleLog slog;
	/**
	 * The pattern yyyyMMddHH gives hourly file names; SimpleDateFormat uses the default time zone.
	 */
	private static SimpleDateFormat log_df = new SimpleDateFormat("yyyyMMddHH");
	
	static {
		// 目录创建
		for (String type : Type.getTypes()) {
			// One directory per Type value, so reports under js, monitor and event have a place to
			// be written.
			Sys.createFaierDir(logRoot + type + "/");
		}
		
        try {
        	// If construction fails, the error is logged, slog is left null and the class still
        	// loads.
        	slog = new SingleLog();
        } catch (Exception e) {
        	Log.logErr(e, "init Fdp error");
        	
        	slog = null;
        }
	}
	
	
	/**
	 * Key names for the JSON records. The nested classes are private, yet Fdp's methods can reach
	 * them because all of them share one top-level class.
	 */
	public static final class ReportDef {
		private static final class ServiceExpReportDef {
			public static final String TIME = "fl_time"; // 记录时间（int）
			public static final String SERVICE = "fl_service_name"; // 服务名称（string）
			public static final String URL = "fl_url"; // 服务链接或相关名称（string）
			public static final String CLASS_NAME = "fl_class_name"; // 异常抛出的类名（string）
			public static final String METHOD_NAME = "fl_method_name"; // 异常抛出的函数（string）
			public static final String ERRNO = "fl_errno"; // 错误码（int）
			public static final String EXP = "fl_exp"; // 异常栈（无异常对象时为"-"）（string）
			public static final String FLOW = "fl_flow"; // 异常的业务线（int）
			public static final String MSG = "fl_msg"; // 异常描述（string）
		}
		
		private static final class FaiUrlConnCallReportDef {
			public static final String TIME = "fl_time"; // 记录时间（int）
			public static final String BUSINESS = "fl_business"; // 业务名称（string）
			public static final String CLASS_NAME = "fl_class_name"; // 调用方类名（string）
			public static final String METHOD_NAME = "fl_method_name"; // 调用方函数（string）
			public static final String PROXY = "fl_proxy"; // 代理
			public static final String URL = "fl_url"; // 请求url（string）
			public static final String URL_DOMAIN = "fl_url_domain"; // url domain（string）
			public static final String REQUEST_METHOD = "fl_request_method"; // 请求方法类型（string）
			public static final String TIME_CONSUMING = "fl_time_consuming"; // 耗时（int）
			public static final String RESPONSE_CODE = "fl_response_code"; // 返回代码（int）
			public static final String EXP_CAUGHT = "fl_exp_caught"; // 是否捕获异常（bool）
			public static final String EXPM = "fl_expm"; // 异常描述信息（string）
			public static final String EXPS = "fl_exps"; // 异常栈信息（string）
		}
		
		private static final class BssReportDetailReportDef {
			public static final String APPID = "fl_appid"; // 业务id （int）, 用于区分不同业务
			public static final String CONTENT = "fl_content"; // 具体内容（Param对象）
			public static final String TIME = "fl_time"; // 时间戳（int）
		}
		
		private static final class BssMonitorDataReportDef {
			public static final String REPORT_ID = "fl_report_id"; // 上报id（int）
			public static final String REPORT_VALUE = "fl_report_val"; // 上报信息值（int）
			public static final String REPORT_KEY_PREFIX = "fl_report_key_"; // 详细信息
			public static final String TIME = "fl_time"; // 记录时间（int）
		}
		
		private static final class BssAnalysisDataReportDef {
			public static final String ANALYSIS_REPORT_ID = "fl_analysis_report_id"; // 上报id（int）
			public static final String ANALYSIS_REPORT_CONTENT = "fl_analysis_report_content"; // 上报内容（Param对象）
			public static final String TIME = "fl_time"; // 记录时间（int）
		}
		
		/**
		 * Event-tracking keys are plain names without the fl_ prefix used by the other record
		 * types.
		 */
		private static final class EventTrackReportDef {
			public static final String TIME = "time"; // 记录时间（int）
			public static final String EVENT = "event"; // 事件（string）
			public static final String PROPERTIES = "properties"; // 参数（Param对象）
			public static final String ILLEGAL_DESC = "illegal_desc"; // 非法描述（int）
		}
		
	}

}
