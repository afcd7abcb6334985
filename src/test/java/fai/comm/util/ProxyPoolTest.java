/*
 * Points the config root at a temp folder, writes a proxy config with three groups, and reloads it
 * into ProxyPool. The tests check that getVps returns only an entry whose port accepts
 * connections. They also check that addIpDisable and removeIpDisable take IPs out of the choice
 * and put them back. One ServerSocket stays open for the whole class; a second is opened and
 * closed only to get a port nothing listens on.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fai.comm.config.FaiConfig;

// proxies: a listening port on 127.0.0.1 (also named as "localhost") and a closed one
public class ProxyPoolTest {
	@ClassRule
	public static TemporaryFolder s_tmp = new TemporaryFolder();
	private static String s_oldRoot;
	private static ServerSocket s_server;

	@BeforeClass
	public static void setUpClass() throws Exception {
		// setProperty returns the previous value, which tearDownClass puts back, or clears the
		// property when there was none.
		s_oldRoot = System.setProperty("fai.config.root", s_tmp.getRoot().getPath());
		s_server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		int open = s_server.getLocalPort();
		int closed;
		// The socket closes when the try block ends, so connections to that port are refused.
		try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			closed = s.getLocalPort();
		}
		// "dead" has a closed entry and an open one, "both" has two open entries under different
		// host names, and "none" has only the closed port.
		String conf = String.format("{dead:[{ip:\"127.0.0.1\",port:%d},{ip:\"localhost\",port:%d}],"
				+ " both:[{ip:\"127.0.0.1\",port:%d},{ip:\"localhost\",port:%d}], none:[{ip:\"127.0.0.1\",port:%d}]}",
				closed, open, open, open, closed);
		File file = new File(FaiConfig.getGlobalConfigPath(4, "proxy"));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), conf.getBytes(StandardCharsets.UTF_8));
		ConfPool.setFaiConfigGlobalConf("proxy", 4); // ProxyPool may have been loaded under another root
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		s_server.close();
		if (s_oldRoot == null) {
			System.clearProperty("fai.config.root");
		} else {
			System.setProperty("fai.config.root", s_oldRoot);
		}
	}

	private static String ipOf(String type) {
		Param vps = ProxyPool.getVps(type);
		return vps == null ? null : vps.getString(ProxyPool.Info.IP);
	}

	@Test
	public void getVpsPicksAReachableProxy() {
		for (int i = 0; i < 5; i++) {
			// Repeating the call checks that the closed entry is not returned on any of five
			// tries.
			assertEquals("localhost", ipOf("dead"));
		}
		assertNull(ipOf("none"));
		assertNull(ipOf("unknown"));
	}

	@Test
	public void disabledIpIsLeftOutUntilRemoved() {
		assertEquals(0, ProxyPool.addIpDisable("both", null, "127.0.0.1", 60));
		for (int i = 0; i < 10; i++) {
			assertEquals("localhost", ipOf("both"));
		}
		assertEquals(0, ProxyPool.addIpDisable("both", null, "localhost", 60));
		assertNotNull(ipOf("both")); // all disabled: all are used again
		assertEquals(0, ProxyPool.removeIpDisable("both", null, "localhost"));
		assertEquals("localhost", ipOf("both"));
		assertEquals(0, ProxyPool.removeIpDisable("both", null, "127.0.0.1"));
		boolean back = false;
		for (int i = 0; i < 60 && !back; i++) {
			back = "127.0.0.1".equals(ipOf("both"));
		}
		assertTrue(back);
	}
}
