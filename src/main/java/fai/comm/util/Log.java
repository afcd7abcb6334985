/*
 * Process-wide static logger. open sets the output directory, log name, level and the SingleLog
 * writer. Every logX, logStd, logDbg and logErr overload checks the level and then funnels into
 * the core log method, which formats the message, finds the caller's stack frame, and optionally
 * adds a stack trace and exception details. doLog then assembles one line and writes it to an
 * hourly file under the root. Until open has created the writer, s_slog is null and every call
 * returns without output. reportErr also sends the error to Fdp.serviceExpMonitor before logging
 * it.
 */
package fai.comm.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

//
// 日志程序
//
public class Log {
	/**
	 * The returned text is written in braces after the return code on every line. It is fetched on
	 * the logging thread, and a log call made from inside getHeadMsg is dropped.
	 */
	public static interface Callback {
		String getHeadMsg();
	}

	/**
	 * Lower numbers are more severe. A message is written only when its level is at most
	 * s_logLevel, so setting DTL (4) writes all four levels and ERR (1) writes errors only.
	 */
	public static final class Level {
		public final static int ERR = 1;
		public final static int STD = 2;
		public final static int DBG = 3;
		public final static int DTL = 4;
	}

	private Log() {
		// Throws even when the constructor is reached through reflection, so no instance can
		// exist.
		throw new AssertionError();
	}

	public static void open(String name, String path, int level, Callback callback) {
		open(name, path, level);
		// The callback is installed after open returns, so the "open log" line written inside open
		// does not carry this callback's head message.
		s_callback = callback;
	}

	public static void open(String name, String path, int level) {
		// Adding the slash keeps files inside the directory. A root of "logs/app" becomes
		// "logs/app/", and doLog then appends the hour stamp and ".log".
		if (!path.endsWith("/")) {
			path += "/";
		}
		s_logRoot = path;
		Sys.createFaierDir(s_logRoot);
		s_logName = name;

		s_logLevel = level;
		s_processId = Sys.getProcessId();
		try {
			// If construction throws, s_slog stays null. Every later call then returns early and
			// writes nothing, with the failure reported only on stdout.
			s_slog = new SingleLog();
		} catch (Exception exp) {
			System.out.println("create single log error");
			exp.printStackTrace();
			s_slog = null;
		}

		// This line appears only if the new level is STD or finer.
		logStd("open log;level=%d;name=%s", level, name);
	}

	/**
	 * Any level other than ERR, STD or DBG, including invalid values, sets the DTL count. All
	 * counts start at 0, which means no caller stack is appended.
	 */
	public static void setStackCount(int level, int count) {
		if (level == Level.ERR) {
			s_maxErrStackCount = count;
		} else if (level == Level.STD) {
			s_maxStdStackCount = count;
		} else if (level == Level.DBG) {
			s_maxDbgStackCount = count;
		} else {
			s_maxDtlStackCount = count;
		}
	}

	public static void logStdStack(String msg) {
		// Five frames by default.
		logStack(Level.STD, msg, 5);
	}

	public static void logStdStack(String msg, int count) {
		logStack(Level.STD, msg, count);
	}

	public static void logDbgStack(String msg) {
		logStack(Level.DBG, msg, 5);
	}

	public static void logDbgStack(String msg, int count) {
		logStack(Level.DBG, msg, count);
	}

	//! logStack - 把指定的栈随msg一起打印
	public static void logStack(int level, String msg, int count) {
		if (level > s_logLevel) {
			return;
		}

		// A fresh Throwable captures the current call stack. stacks[0] is logStack and stacks[1]
		// is its caller, so start index 2 skips both. Through logStdStack or logDbgStack, that
		// makes the trace begin at the code that called the wrapper.
		Throwable thb = new Throwable();
		StackTraceElement[] stacks = thb.getStackTrace();
		String stack = Sys.getStackTrace(stacks, 2, count, msg);

		// Integer.MAX_VALUE as rt means "no return code", and doLog then omits the " r" segment.
		log(true, level, 1, Integer.MAX_VALUE, null, stack);
	}

	public static void log(int level, String msg) {
		// The early level check skips formatting work for filtered messages; the core log method
		// repeats it for callers that enter it directly.
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, Integer.MAX_VALUE, null, msg);
	}

	public static void log(int level, String fmt, Object... args) {
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, Integer.MAX_VALUE, null, fmt, args);
	}

	public static void log(int level, int rt, String msg) {
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, rt, null, msg);
	}

	public static void log(int level, int rt, String fmt, Object... args) {
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, rt, null, fmt, args);
	}

	public static void log(int level, int rt, Exception exp, String msg) {
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, rt, exp, msg);
	}

	public static void log(int level, int rt, Exception exp, String fmt, Object... args) {
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, rt, exp, fmt, args);
	}

	public static void log(int level, Exception exp, String fmt, Object... args) {
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, Integer.MAX_VALUE, exp, fmt, args);
	}

	public static void log(int level, Exception exp) {
		if (level > s_logLevel) {
			return;
		}
		// With a null fmt the message starts empty, and the core method appends only the exception
		// text, class and stack.
		log(true, level, 1, Integer.MAX_VALUE, exp, null);
	}

	public static void logErr(String fmt, Object... args) {
		int level = Level.ERR;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, Integer.MAX_VALUE, null, fmt, args);
	}

	public static void logErr(int rt, String fmt, Object... args) {
		int level = Level.ERR;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, rt, null, fmt, args);
	}

	public static void logErr(int rt, Exception exp, String fmt, Object... args) {
		int level = Level.ERR;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, rt, exp, fmt, args);
	}

	public static void logErr(int rt, Exception exp) {
		int level = Level.ERR;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, rt, exp, null);
	}

	public static void logErr(int rt, Exception exp, String msg) {
		int level = Level.ERR;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, rt, exp, msg);
	}

	public static void logErr(Exception exp) {
		int level = Level.ERR;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, Integer.MAX_VALUE, exp, null);
	}

	public static void logErr(Exception exp, String msg) {
		int level = Level.ERR;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, Integer.MAX_VALUE, exp, msg);
	}

	public static void logErr(Exception exp, String fmt, Object... args) {
		int level = Level.ERR;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, Integer.MAX_VALUE, exp, fmt, args);
	}

	public static void logStd(boolean logCls, String fmt, Object... args) {
		int level = Level.STD;
		if (level > s_logLevel) {
			return;
		}
		log(logCls, level, 1, Integer.MAX_VALUE, null, fmt, args);
	}

	public static void logStd(String fmt, Object... args) {
		int level = Level.STD;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, Integer.MAX_VALUE, null, fmt, args);
	}

	public static void logStd(String msg) {
		int level = Level.STD;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, Integer.MAX_VALUE, null, msg);
	}

	public static void logStd(int rt, String msg) {
		int level = Level.STD;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, rt, null, msg);
	}

	public static void logStd(int rt, String fmt, Object... args) {
		int level = Level.STD;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, rt, null, fmt, args);
	}

	public static void logStd(int rt, Exception exp, String msg) {
		int level = Level.STD;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, rt, exp, msg);
	}

	public static void logStd(Exception exp) {
		int level = Level.STD;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, Integer.MAX_VALUE, exp, null);
	}

	public static void logStd(Exception exp, String msg) {
		int level = Level.STD;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, Integer.MAX_VALUE, exp, msg);
	}

	public static void logDbg(String msg) {
		int level = Level.DBG;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, Integer.MAX_VALUE, null, msg);
	}

	public static void logDbg(String fmt, Object... args) {
		int level = Level.DBG;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, Integer.MAX_VALUE, null, fmt, args);
	}

	public static void logDbg(int rt, String msg) {
		int level = Level.DBG;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, rt, null, msg);
	}

	public static void logDbg(int rt, String fmt, Object... args) {
		int level = Level.DBG;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, rt, null, fmt, args);
	}

	public static void logDbg(int rt, Exception exp, String msg) {
		int level = Level.DBG;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, rt, exp, msg);
	}

	public static void logDbg(Exception exp) {
		int level = Level.DBG;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, Integer.MAX_VALUE, exp, null);
	}

	public static void logDbg(Exception exp, String msg) {
		int level = Level.DBG;
		if (level > s_logLevel) {
			return;
		}
		log(true, level, 1, Integer.MAX_VALUE, exp, msg);
	}

	// 自定义长度，避免日志被截取
	public static void logDbgCusLen(int len, String msg) {
		int level = Level.DBG;
		if (level > s_logLevel) {
			return;
		}
		log(len, true, level, 1, Integer.MAX_VALUE, null, msg);
	}

	// 自定义长度，避免日志被截取
	public static void logStdCusLen(int len, String msg) {
		int level = Level.STD;
		if (level > s_logLevel) {
			return;
		}
		log(len, true, level, 1, Integer.MAX_VALUE, null, msg);
	}

	public static void reportErr(int flow, int rt, String msg) {
		// stackLayer 1 makes the reported frame the code that called this overload.
		reportErr(1, flow, rt, null, msg);
	}

	public static void reportErr(int flow, int rt, String fmt, Object... args) {
		reportErr(1, flow, rt, null, fmt, args);
	}

	public static void reportErr(int flow, Exception exp) {
		// Without an explicit code, -1 is reported as rt.
		reportErr(1, flow, -1, exp, null);
	}

	public static void reportErr(int flow, int rt, Exception exp) {
		reportErr(1, flow, rt, exp, null);
	}

	public static void reportErr(int flow, int rt, Exception exp, String msg) {
		reportErr(1, flow, rt, exp, msg);
	}

	public static void reportErr(int flow, int rt, Exception exp, String fmt, Object... args) {
		reportErr(1, flow, rt, exp, fmt, args);
	}

	/**
	 * reportErr does no level check, so the monitor report is sent even when ERR logging is
	 * filtered out. stacks[0] is this method, so index stackLayer + 1 selects the frame stackLayer
	 * levels above it. If the stack is shorter than that, the call neither reports nor logs.
	 */
	public static void reportErr(int stackLayer, int flow, int rt, Exception exp, String fmt, Object... args) {
		Throwable thb = new Throwable();
		StackTraceElement[] stacks = thb.getStackTrace();
		if (stackLayer + 1 < stacks.length) {
			StackTraceElement elem = stacks[stackLayer + 1];
			// The log name, a fixed "-", and the caller's class and method go to the monitor
			// together with rt, the exception, flow and the unformatted fmt and args.
			Fdp.serviceExpMonitor(s_logName, "-", elem.getClassName(), elem.getMethodName(), rt, exp, flow, fmt, args);
			// 打印到日志中 
			log(true, Log.Level.ERR, stackLayer + 1, rt, exp, fmt, args);
		}
	}

	public static void log(boolean logCls, int level, int stackLayer, int rt, Throwable exp, String fmt, Object... args) {
		// The +1 accounts for this method's own frame; msgLen 0 selects the default length cap.
		log(0, logCls, level, stackLayer + 1, rt, exp, fmt, args);
	}

	public static void log(int msgLen, boolean logCls, int level, int stackLayer, 
						   int rt, Throwable exp, String fmt, Object... args) {
		if (level > s_logLevel) {
			return;
		}
		if (s_slog == null) {
			return;
		}

		// 格式化消息
		String msg = null;
		if (fmt != null) {
			try {
				// A bad format string does not throw; the raw fmt is kept behind a fixed prefix so
				// the call site still leaves a trace.
				msg = Str.format(fmt, args);
			} catch (Exception exp2) {
				msg = "log format err;fmt=" + fmt;
			}
		}

		Throwable thb = new Throwable();
		StackTraceElement[] stacks = thb.getStackTrace();
		// There is no bounds check, so the index depends on the exact call chain. For log(level,
		// msg), stacks[0] is this method, [1] the seven-argument log, [2] log(level, msg) and [3]
		// the user's code; stackLayer arrives as 2, so index 3 is used.
		StackTraceElement elem = stacks[stackLayer + 1];

		// 生成栈
		int stackCount = 0;
		// Any level value outside ERR, STD and DBG uses the DTL count.
		if (level == Level.ERR) {
			stackCount = s_maxErrStackCount;
		} else if (level == Level.STD) {
			stackCount = s_maxStdStackCount;
		} else if (level == Level.DBG) {
			stackCount = s_maxDbgStackCount;
		} else {
			stackCount = s_maxDtlStackCount;
		}

		String stack = null;
		if (stackCount > 0) {
			// The caller stack starts at the same frame as the class and method written in the
			// line header.
			stack = Sys.getStackTrace(stacks, stackLayer + 1, stackCount, null);
		}

		// 添加异常
		if (exp != null) {
			// An exception with no message still produces a non-null msg, so doLog prints the
			// exception block.
			if (msg == null) {
				msg = "";
			}

			if (exp.getMessage() != null) {
				msg += ";expm=" + exp.getMessage();
			}

			msg += ";expc=" + exp;
			// stack至少输出3层，防止空指针等异常
			msg += ";exps=\n" + Sys.getStackTrace(exp, 0, (stackCount > 3 ? stackCount : 3), s_logName) +"\n";
		}

		// With logCls false, the line carries no class, method or line number.
		if (logCls) {
			doLog(msgLen, level, elem.getClassName(), elem.getMethodName(), elem.getLineNumber(), rt, msg, stack);
		} else {
			doLog(msgLen, level, null, null, 0, rt, msg, stack);
		}
	}

	// 日志格式：<name:pi:ti>[HH:mm:ss] l1 cls::method:line r-1 {headMsg} {msg}
	private static void doLog(int msgLen, int level, String cls, String method, int line, int errno, String msg, String stack) {
		if (s_slog == null) {
			return;
		}

		try {
			// The flag is true only while this thread is inside getHeadMsg. Returning here drops
			// the nested line instead of recursing through the callback again.
			if (s_calling.get()) {
				return;
			}

			// 生成文件名
			Calendar date = Calendar.getInstance();
			// New formatters are built per call, so no SimpleDateFormat, which is not thread-safe,
			// is shared between threads. Both strings come from one Calendar instant, so the file
			// hour and the line's timestamp always agree.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHH");
			String YMDH = df.format(date.getTime());
			SimpleDateFormat df2 = new SimpleDateFormat("HH:mm:ss");
			String HMS = df2.format(date.getTime());

			// 生成内容
			StringBuilder buf = new StringBuilder(1024);
			buf.append("<");
			buf.append(s_logName);
			buf.append(":");
			buf.append(s_processId);
			buf.append(":");
			buf.append(Thread.currentThread().getId());
			buf.append(">[");
			buf.append(HMS);
			buf.append("] l");
			buf.append(level);

			if (cls != null) {
				buf.append(" ");
				buf.append(Misc.getClassName(cls));
				buf.append("::");
				buf.append(method);

				buf.append(":");
				buf.append(line);
			}

			// Integer.MAX_VALUE is the "no return code" sentinel, so any other value, including -1
			// and 0, is printed after " r".
			if (errno != Integer.MAX_VALUE) {
				buf.append(" r");
				buf.append(errno);
			}

			if (s_callback != null) {
				s_calling.set(true); // 防止递归
				String headMsg = s_callback.getHeadMsg();
				s_calling.set(false);
				if (headMsg != null && !headMsg.isEmpty()) {
					buf.append(" {");
					buf.append(headMsg);
					buf.append("}");
				}
			}

			if (msg != null && !msg.isEmpty()) {
				// 限定最大长度
				msgLen = (msgLen <= 0) ? 2000 : msgLen;
				
				buf.append(" {");
				// Str.cut bounds the message to msgLen characters: by default a 3000-character
				// message keeps 2000.
				buf.append(Str.cut(msg, msgLen));
				buf.append("}");
			}

			if (stack != null && !stack.isEmpty()) {
				buf.append("\n");
				buf.append(stack);
			}

			buf.append("\n");

			String content = buf.toString();

			// 生成文件
			String file = s_logRoot + YMDH + ".log";
			// One file per hour: a new yyyyMMddHH stamp starts a new file name on the hour.
			s_slog.log(file, content);
		} catch (Exception exp) {
			System.out.print("exp" + exp.getMessage());
			exp.printStackTrace();
		}
	}

	// private member
	//
	private static int s_logLevel = Level.ERR;
	private static Callback s_callback = null;
	private static ThreadLocal<Boolean> s_calling = ThreadLocal.withInitial(() -> false); // 每个线程各自防递归
	private static String s_logRoot = "";
	private static String s_logName = "";
	private static long s_processId = 0L;
	/**
	 * Null until open succeeds; both log and doLog return early while it is null.
	 */
	private static SingleLog s_slog = null;

	/**
	 * Number of caller stack frames appended per level; 0 means none. setStackCount changes them.
	 */
	private static int s_maxStdStackCount = 0;
	private static int s_maxErrStackCount = 0;
	private static int s_maxDbgStackCount = 0;
	private static int s_maxDtlStackCount = 0;
}
