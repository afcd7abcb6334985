/*
 * Runs an external command and returns its standard output, with every line ending in "\n", or
 * null for empty input or an IOException. Both overloads discard standard error on a daemon thread
 * started by drain while the caller reads standard output to its end.
 */
package fai.comm.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;

public class CmdUtil {
	public static String RunCmd(String cmd) {
		if (cmd == null || cmd.isEmpty()) {
			return null;
		}

		try {
			// Runtime.exec splits the single string on whitespace without shell quoting, so
			// arguments that contain spaces need the array overload.
			Process ps = Runtime.getRuntime().exec(cmd);
			drain(ps.getErrorStream());
			InputStreamReader isReader = new InputStreamReader(
					ps.getInputStream());
			BufferedReader bfReader = new BufferedReader(isReader);
			StringBuffer sb = new StringBuffer();
			String line;
			// Returns once standard output closes, without waiting for the exit status; a command
			// with no output yields an empty string.
			while ((line = bfReader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			bfReader.close();
			isReader.close();
			return sb.toString();
		} catch (IOException e) {
			Log.logErr("CmdUtil task err:%s;cmd=%s", e.getMessage(), cmd);
			return null;
		}
	}
	
	public static String RunCmd(String[] cmdArr) {
		if (cmdArr == null || cmdArr.length == 0) {
			return null;
		}

		try {
			Process ps = Runtime.getRuntime().exec(cmdArr);
			drain(ps.getErrorStream());
			InputStreamReader isReader = new InputStreamReader(
					ps.getInputStream());
			BufferedReader bfReader = new BufferedReader(isReader);
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = bfReader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			bfReader.close();
			isReader.close();
			return sb.toString();
		} catch (IOException e) {
			Log.logErr("CmdUtil task err:%s;cmd=%s", e.getMessage(), Arrays.toString(cmdArr));
			return null;
		}
	}

	// 另起线程读掉错误输出, 免得子进程写满管道后卡住
	private static void drain(final InputStream err) {
		Thread thread = new Thread(() -> {
			try {
				err.transferTo(OutputStream.nullOutputStream());
				err.close();
			} catch (IOException e) {
			}
		});
		// As a daemon, a stuck reader cannot keep the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
	}
}
