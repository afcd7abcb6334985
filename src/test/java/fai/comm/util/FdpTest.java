/*
 * Checks that each Fdp monitor and track call ends up as a line in the log file of its type and
 * name under a fixed folder. Records carry a marker built from nanoTime and the bss calls use a
 * random id, so lines from other runs are not taken for this one's. awaitLine searches both the
 * current and the previous hour's files, since the hour may turn between write and read, and
 * awaitRecord parses the line found as a Param for field checks.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class FdpTest
{
	private static final String ROOT = "/home/faier/logs/fdp/";

	// Fdp的日志文件<ROOT><type>/<name>_yyyyMMddHH.log里含marker的行; 前21次同步写, 之后后台写, 所以轮询(最多5秒)
	static String awaitLine(String type, String name, String marker) throws Exception
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHH");
		// 250 rounds with a 20 ms sleep make the 5 s limit; each round rereads the files whole.
		for (int i = 0; i < 250; i++) {
			long now = System.currentTimeMillis();
			for (long t : new long[] { now - 3600000L, now }) {
				File file = new File(ROOT + type + "/" + name + "_" + df.format(new Date(t)) + ".log");
				if (file.exists()) {
					for (String line : Files.readAllLines(file.toPath())) {
						if (line.contains(marker)) {
							return line;
						}
					}
				}
			}
			Thread.sleep(20);
		}
		fail("no line with " + marker + " in " + ROOT + type + "/" + name + "_*.log");
		return null;
	}

	static Param awaitRecord(String type, String name, String marker) throws Exception
	{
		return Param.parseParam(awaitLine(type, name, marker));
	}

	@Test
	public void monitorAndTrackRecordsAreWrittenAsLines() throws Exception
	{
		String m = "test" + System.nanoTime();
		int id = 100000 + Sys.random() % 900000;
		Param p = new Param().setString("mark", m);

		Fdp.bssMonitor(id, 3);
		// The bss line is a time, the id and the value, separated by spaces; searching for the id
		// with spaces around it keeps it from matching inside the time.
		assertTrue(awaitLine("monitor", "bss", " " + id + " ").matches("\\d+ " + id + " 3"));
		Fdp.bssModuleMonitor(id, true, 15);
		// The true flag is written as 1 before the 15.
		assertTrue(awaitLine("monitor", "bss_module", " " + id + " ").matches("\\d+ " + id + " 1 15"));

		Fdp.pvMonitor(p);
		assertEquals(p, awaitRecord("js", "pv", m));

		Fdp.bssReportDetailMonitor(Fdp.BssReportDetailAppIdDef.FILE_BYTES, p);
		Param detail = awaitRecord("monitor", "bss_report_detail", m);
		// FILE_BYTES is expected to appear as app id 2, with the Param stored whole under
		// fl_content.
		assertEquals(2, detail.getInt("fl_appid").intValue());
		assertEquals(p, detail.getParam("fl_content"));

		Fdp.bssMonitorDataReport(id, 9, m, "k1", "k2", "k3", "k4");
		Param data = awaitRecord("js", "bss_monitor_data_report", m);
		assertEquals(id, data.getInt("fl_report_id").intValue());
		assertEquals(9, data.getInt("fl_report_val").intValue());
		assertEquals("k4", data.getString("fl_report_key_4"));

		Exception exp = new RuntimeException("outer", new IllegalStateException("inner"));
		// The null url is logged as -, the format string takes the marker as its argument, and the
		// cause chain follows "Cause by:" in fl_exp.
		Fdp.serviceExpMonitor("svc", null, "a.B", "run", -5, exp, 3, "msg %s", m);
		Param svc = awaitRecord("monitor", "service_exception", m);
		assertEquals("svc", svc.getString("fl_service_name"));
		assertEquals("-", svc.getString("fl_url"));
		assertEquals("a.B", svc.getString("fl_class_name"));
		assertEquals(-5, svc.getInt("fl_errno").intValue());
		assertEquals(3, svc.getInt("fl_flow").intValue());
		assertEquals("msg " + m, svc.getString("fl_msg"));
		assertTrue(svc.getString("fl_exp").startsWith("java.lang.RuntimeException: outer\n\tat "));
		assertTrue(svc.getString("fl_exp").contains("\nCause by:java.lang.IllegalStateException: inner\n"));

		FaiUrlConnection.Invoker invoker = new FaiUrlConnection.Invoker() {
			public String getProxy() { return ""; }
			public String getClassName() { return "a.C"; }
			public String getMethodName() { return "fetch"; }
			public long getInvokeTime() { return 12; }
		};
		String url = "http://127.0.0.1:8080/a/b?m=" + m;
		// The empty proxy and the missing request method are both logged as -, and the domain is
		// the url's host and port.
		Fdp.faiUrlConnCallMonitor(url, null, 200, new FaiUrlConnection.SocketCallbackFai("biz"), invoker);
		Param call = awaitRecord("monitor", "faiurlconn_call", m);
		assertEquals(url, call.getString("fl_url"));
		assertEquals("127.0.0.1:8080", call.getString("fl_url_domain"));
		assertEquals("-", call.getString("fl_request_method"));
		assertEquals("-", call.getString("fl_proxy"));
		assertEquals("biz", call.getString("fl_business"));
		assertEquals("a.C", call.getString("fl_class_name"));
		assertEquals(200, call.getInt("fl_response_code").intValue());
		assertEquals(12, call.getInt("fl_time_consuming").intValue());
		assertFalse(call.getBoolean("fl_exp_caught"));

		// track puts the ip, login aid and sid, and the backend platform tag under $ names inside
		// properties.
		Fdp.track(m, new Param().setInt("n", 1), "127.0.0.1", 7, 8, "cli");
		Param back = awaitRecord("event", "backend_event_track", m).getParam("properties");
		assertEquals("127.0.0.1", back.getString("$ip"));
		assertEquals(7, back.getInt("$login_aid").intValue());
		assertEquals(8, back.getInt("$login_sid").intValue());
		assertEquals("backend", back.getString("$sdk_platform"));
	}
}
