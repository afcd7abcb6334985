// Stand-in for the company's ops alarm/statistics service (Oss), which can't be had here:
// alarms and figures only go to Log. 运维告警/统计服务的替身, 只写日志.
package fai.comm.util;

public class Oss {
	private Oss() {
		throw new AssertionError();
	}

	// 告警, 记为错误日志(stackLayer=1: 日志里记的是调用方的类和方法)
	public static void logAlarm(String msg) {
		try {
			Log.log(true, Log.Level.ERR, 1, Integer.MAX_VALUE, null, "oss alarm;msg=%s", msg);
		} catch (Exception exp) {
			// 告警不能影响调用方
		}
	}

	// 统计上报, 记为普通日志
	public static void logOss2(int id, String name, int v1, int v2, int v3, int v4) {
		try {
			Log.log(true, Log.Level.STD, 1, Integer.MAX_VALUE, null, "oss2;id=%d;name=%s;v1=%d;v2=%d;v3=%d;v4=%d;", id, name, v1, v2, v3, v4);
		} catch (Exception exp) {
			// 统计不能影响调用方
		}
	}
}
