/*
 * Tests FaiDbUtil's lookup of database settings in the global faiDb conf, written into a temporary
 * config root that is set as fai.config.root for the whole class. The conf has master and slave
 * sections for instance user and a dev section for instance log. getDbInfo reads the settings of
 * one instance under one type, and getDbInstanceType finds which section holds a host for an
 * instance. setUpClass queries once before the file exists, then writes it and registers the conf
 * again.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fai.comm.config.FaiConfig;

public class FaiDbUtilTest {
	@ClassRule
	public static TemporaryFolder s_tmp = new TemporaryFolder();
	private static String s_oldRoot;
	private static int s_typeWithoutConf;

	@BeforeClass
	public static void setUpClass() throws Exception {
		s_oldRoot = System.setProperty("fai.config.root", s_tmp.getRoot().getPath());
		ConfPool.setFaiConfigGlobalConf("faiDb", 5);
		// Queried before the file is written, to check that no conf gives -1.
		s_typeWithoutConf = FaiDbUtil.getDbInstanceType("user", "db-master"); // no config file yet
		File file = new File(FaiConfig.getGlobalConfigPath(5, "faiDb"));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("{master:{user:{ip:\"db-master\",port:3306,user:\"u\",password:\"p\",database:\"d\"}},"
				+ " slave:{user:{ip:\"db-slave\",port:3306}}, dev:{log:{ip:\"db-dev\",port:3306}}}").getBytes(StandardCharsets.UTF_8));
		ConfPool.setFaiConfigGlobalConf("faiDb", 5); // FaiDbUtil may have been loaded under another root
	}

	@AfterClass
	public static void tearDownClass() {
		if (s_oldRoot == null) {
			System.clearProperty("fai.config.root");
		} else {
			System.setProperty("fai.config.root", s_oldRoot);
		}
	}

	@Test
	public void dbInfoOfATypeAndInstance() {
		Param info = FaiDbUtil.getDbInfo(FaiDbUtil.Type.PRO_MASTER, "user");
		assertEquals("db-master", info.getString(FaiDbUtil.DbInfo.IP));
		assertEquals(3306, (int) info.getInt(FaiDbUtil.DbInfo.PORT));
		assertEquals("u", info.getString(FaiDbUtil.DbInfo.USER));
		assertEquals("p", info.getString(FaiDbUtil.DbInfo.PASSWORD));
		assertEquals("d", info.getString(FaiDbUtil.DbInfo.DATABASE));
		assertEquals("db-slave", FaiDbUtil.getDbInfo(FaiDbUtil.Type.PRO_SLAVE, "user").getString(FaiDbUtil.DbInfo.IP));
		// No dev section holds user, so DEV_MASTER gives null.
		assertNull(FaiDbUtil.getDbInfo(FaiDbUtil.Type.DEV_MASTER, "user"));
	}

	@Test
	public void instanceTypeIsLookedForInEverySection() {
		assertEquals(FaiDbUtil.Type.PRO_MASTER, FaiDbUtil.getDbInstanceType("user", "db-master"));
		assertEquals(FaiDbUtil.Type.PRO_SLAVE, FaiDbUtil.getDbInstanceType("user", "db-slave"));
		assertEquals(FaiDbUtil.Type.DEV_MASTER, FaiDbUtil.getDbInstanceType("log", "db-dev"));
		// db-dev is a host only under log, so looking it up under user finds no type.
		assertEquals(-1, FaiDbUtil.getDbInstanceType("user", "db-dev"));
		assertEquals(-1, s_typeWithoutConf);
	}
}
