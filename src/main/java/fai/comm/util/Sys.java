/*
 * Static helpers for stack-trace text, creating directories and files, the process id, a
 * non-negative random int and POSIX chmod. The getStackTrace overloads that take start and count
 * all end in the StackTraceElement version, which appends frames as tab-indented lines. The
 * one-argument version prints the full trace, including causes. The file helpers report failure as
 * false or as IOException.
 */
package fai.comm.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

//
// 系统相关的辅助方法
//
public class Sys {
	private Sys() {
		throw new AssertionError();
	}

	//! getStackTrace - 栈的文本: 有msg时首行为msg, 然后从stacks[start]起最多count层, 每层一行"\tat ..."
	public static String getStackTrace(StackTraceElement[] stacks, int start, int count, String msg) {
		StringBuilder buf = new StringBuilder(512);
		if (msg != null) {
			buf.append(msg);
		}
		if (stacks == null) {
			return buf.toString();
		}
		// A negative start is clamped to 0, and a start past the end yields no frames.
		if (start < 0) {
			start = 0;
		}
		int end = stacks.length;
		// end becomes the smaller of stacks.length and start+count. The comparison is written as a
		// difference so that a huge count cannot overflow. E.g. length 10, start 2 and count 3
		// give frames 2..4.
		if (count < end - start) {
			end = start + count;
		}
		for (int i = start; i < end; i++) {
			// A newline goes only between lines, so with no msg the text starts directly with the
			// first frame.
			if (buf.length() > 0) {
				buf.append("\n");
			}
			buf.append("\tat ");
			buf.append(stacks[i]);
		}
		return buf.toString();
	}

	// 异常的栈, 首行为name(可为null)
	public static String getStackTrace(Throwable exp, int start, int count, String name) {
		if (exp == null) {
			return getStackTrace((StackTraceElement[]) null, start, count, name);
		}
		return getStackTrace(exp.getStackTrace(), start, count, name);
	}

	public static String getStackTrace(Throwable exp, int start, int count) {
		return getStackTrace(exp, start, count, null);
	}

	// 完整的异常栈, 同printStackTrace(含Caused by)
	public static String getStackTrace(Throwable exp) {
		if (exp == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exp.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	// 创建目录(含父目录), 已存在也返回true
	public static boolean createFaierDir(String path) {
		try {
			if (path == null || path.isEmpty()) {
				return false;
			}
			File dir = new File(path);
			if (dir.isDirectory()) {
				return true;
			}
			// Checking isDirectory after a failed mkdirs covers another process creating the
			// directory in between.
			return dir.mkdirs() || dir.isDirectory();
		} catch (Exception exp) {
			return false;
		}
	}

	// 创建文件(含父目录), 已存在则不动(不截断)
	public static void createFaierFile(String path) throws IOException {
		File file = new File(path);
		if (file.exists()) {
			return;
		}
		File parent = file.getAbsoluteFile().getParentFile();
		// mkdirs can fail because the directory appeared in the meantime, so isDirectory is
		// checked again before throwing.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("create dir err;dir=" + parent);
		}
		file.createNewFile(); // 并发时别人先建了也没关系
		// Checked instead of createNewFile's result, which is false when the file already exists.
		if (!file.isFile()) {
			throw new IOException("create file err;file=" + path);
		}
	}

	public static long getProcessId() {
		return ProcessHandle.current().pid();
	}

	// 非负随机数
	public static int random() {
		// The bound is exclusive, so values run from 0 to Integer.MAX_VALUE - 1.
		return ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE);
	}

	// mode的各位按八进制读, 如777即rwxrwxrwx; 成功返回true
	public static boolean chmod(String path, int mode) {
		try {
			// The decimal digits are read again as octal, so mode 755 becomes 0755 (493). A digit
			// 8 or 9 throws, which returns false.
			int bits = Integer.parseInt(Integer.toString(mode), 8);
			// A negative mode gives negative bits, and a mode such as 1000 gives 01000; both are
			// rejected.
			if (bits < 0 || bits > 0777) {
				return false;
			}
			PosixFilePermission[] perms = {
				PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
				PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
				PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ,
			};
			Set<PosixFilePermission> permSet = new HashSet<PosixFilePermission>();
			for (int i = 0; i < perms.length; i++) {
				// Bit i maps to perms[i], lowest bit first. E.g. 0755 sets owner read, write and
				// execute, plus group and others read and execute.
				if ((bits & (1 << i)) != 0) {
					permSet.add(perms[i]);
				}
			}
			Files.setPosixFilePermissions(Paths.get(path), permSet);
			return true;
		} catch (Exception exp) {
			return false;
		}
	}
}
