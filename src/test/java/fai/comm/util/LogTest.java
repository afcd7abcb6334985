/*
 * Checks Log and SingleLog by reading what they write under a temporary folder. Lines show up in
 * the files some time after the call, so await polls the directory every 20 ms, up to 250 times,
 * until a marker appears; a nanoTime marker keeps one run's lines apart from another's. Log.open
 * changes state shared by every caller of Log, so tests reopen it with their own folder, and the
 * callback test resets the head callback to null when it ends.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// dir下各小时文件的内容, 等到含marker为止(最多5秒)
	static String await(File dir, String marker) throws Exception
	{
		String text = "";
		// Each pass rereads every file in dir from scratch, so text is always the full current
		// content; the first pass does not sleep.
		for (int i = 0; i < 250 && !text.contains(marker); i++) {
			if (i > 0) {
				Thread.sleep(20);
			}
			text = "";
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					text += new String(Files.readAllBytes(file.toPath()), "UTF-8");
				}
			}
		}
		assertTrue(marker + " not in " + text, text.contains(marker));
		return text;
	}

	@Test
	public void logLinesLandInHourFileUnderDir() throws Exception
	{
		File dir = tmp.newFolder("log");
		String m = "test" + System.nanoTime();
		// At level STD, the logDbg line is below the threshold and is never written.
		Log.open("logtest", dir.getPath(), Log.Level.STD);
		Log.logStd("std %s", m);
		Log.logErr(-7, new IllegalStateException("boom"), "err %s", m);
		Log.logDbg("dbg over level " + m);
		Log.logStdStack("stack " + m);
		Log.reportErr(3, -9, "report %s", m);
		Log.logStd("end " + m);

		String text = await(dir, "end " + m);
		// All lines of the run fall in one file named by ten digits and .log.
		assertEquals(1, dir.list().length);
		assertTrue(dir.list()[0].matches("\\d{10}\\.log"));
		String pid = "<logtest:" + Sys.getProcessId() + ":";
		// Each line reads <name:pid:n>[hh:mm:ss], a level tag such as l2, the caller as
		// Class::method:line, and the message in braces.
		assertTrue(text.matches("(?s).*" + pid + "\\d+>\\[\\d\\d:\\d\\d:\\d\\d\\] l2 LogTest::logLinesLandInHourFileUnderDir:\\d+ \\{std " + m + "\\}\n.*"));
		assertTrue(text.contains(" l1 LogTest::logLinesLandInHourFileUnderDir:"));
		// Logging an exception adds expm, expc and exps fields; exps holds the service name and
		// then the stack frames.
		assertTrue(text.contains(" r-7 {err " + m + ";expm=boom;expc=java.lang.IllegalStateException: boom;exps=\nlogtest\n\tat fai.comm.util.LogTest."));
		assertFalse(text.contains("dbg over level"));
		assertTrue(text.contains("stack " + m + "\n\tat fai.comm.util.LogTest.logLinesLandInHourFileUnderDir("));
		assertTrue(text.contains(" r-9 {report " + m + "}"));

		// reportErr也写Fdp的服务异常记录
		Param svc = FdpTest.awaitRecord("monitor", "service_exception", "report " + m);
		assertEquals("logtest", svc.getString("fl_service_name"));
		assertEquals(LogTest.class.getName(), svc.getString("fl_class_name"));
		assertEquals("logLinesLandInHourFileUnderDir", svc.getString("fl_method_name"));
		assertEquals(-9, svc.getInt("fl_errno").intValue());
		assertEquals(3, svc.getInt("fl_flow").intValue());

		// 级别放到DBG后logDbg写入
		File dbgDir = tmp.newFolder("dbg");
		Log.open("logtest", dbgDir.getPath(), Log.Level.DBG);
		Log.logDbg("dbg under level " + m);
		await(dbgDir, "dbg under level " + m);
	}

	@Test
	public void otherThreadLogsWhileHeadCallbackRuns() throws Exception
	{
		File dir = tmp.newFolder("head");
		String m = "test" + System.nanoTime();
		CountDownLatch inCallback = new CountDownLatch(1);
		CountDownLatch otherDone = new CountDownLatch(1);
		// Kept so the callback can tell the main thread from the other one.
		Thread main = Thread.currentThread();
		// 主线程的头信息回调等着另一线程写完一行
		Log.open("logtest", dir.getPath(), Log.Level.STD, () -> {
			// Only main's first call blocks; once otherDone reaches zero the callback returns at
			// once, and the 5-second limit keeps a lost signal from hanging the test.
			if (Thread.currentThread() == main && otherDone.getCount() > 0) {
				inCallback.countDown();
				try {
					otherDone.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			return "head";
		});
		try {
			Thread other = new Thread(() -> {
				try {
					inCallback.await();
				} catch (InterruptedException e) {
				}
				Log.logStd("other " + m);
				otherDone.countDown();
			});
			other.start();
			// This call enters the head callback and waits there while the other thread logs; the
			// check below shows that the other line was still written with its own head.
			Log.logStd("main " + m);
			other.join();
			await(dir, "main " + m);
			assertTrue(await(dir, "other " + m).contains(" {head} {other " + m + "}"));
		} finally {
			// Clears the callback so later logging in this JVM does not run it.
			Log.open("logtest", dir.getPath(), Log.Level.STD, null);
		}
	}

	@Test
	public void singleLogAppendsAlsoPastItsSynchronousWrites() throws Exception
	{
		File a = new File(tmp.getRoot(), "sub/a.log");
		File b = new File(tmp.getRoot(), "b.log");
		Files.write(b.toPath(), "old\n".getBytes("UTF-8"));
		SingleLog slog = new SingleLog();
		StringBuilder wantA = new StringBuilder();
		StringBuilder wantB = new StringBuilder("old\n");
		// The sub directory does not exist yet, so these writes also show SingleLog creating it.
		for (int i = 0; i < 21; i++) {
			slog.log(a.getPath(), "a" + i + "\n");
			wantA.append("a" + i + "\n");
		}
		// 前21次同步写
		assertEquals(wantA.toString(), new String(Files.readAllBytes(a.toPath()), "UTF-8"));
		// 之后交给后台线程, 两个文件交替
		for (int i = 0; i < 20; i++) {
			slog.log(b.getPath(), "b" + i + "\n");
			wantB.append("b" + i + "\n");
			slog.log(a.getPath(), "x" + i + "\n");
			wantA.append("x" + i + "\n");
		}
		String gotA = "";
		String gotB = "";
		// Polls up to 250 × 20 ms for both files; b must keep its old first line, which shows that
		// SingleLog appends rather than overwrites.
		for (int i = 0; i < 250 && !(gotA.equals(wantA.toString()) && gotB.equals(wantB.toString())); i++) {
			Thread.sleep(20);
			gotA = new String(Files.readAllBytes(a.toPath()), "UTF-8");
			gotB = new String(Files.readAllBytes(b.toPath()), "UTF-8");
		}
		assertEquals(wantA.toString(), gotA);
		assertEquals(wantB.toString(), gotB);
	}
}
