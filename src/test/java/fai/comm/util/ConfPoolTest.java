/*
 * Tests ConfPool against conf files under a temporary config root: a plain file, a FaiConfig
 * global file and a file that is later broken. The root is set through the fai.config.root system
 * property before each test and restored after it, and keys are made unique with nanoTime. The
 * first test expects loaded confs to refuse changes and to be reloaded after their files change,
 * so it has to wait out the pool's check interval.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fai.comm.config.FaiConfig;

public class ConfPoolTest {
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();
	private String m_oldRoot;
	private String m_key; // ConfPool is static: each test has keys of its own

	@Before
	public void setUp() {
		// setProperty returns the previous value, which tearDown puts back, or clears the property
		// when there was none.
		m_oldRoot = System.setProperty("fai.config.root", m_tmp.getRoot().getPath());
		m_key = "testconf" + System.nanoTime();
	}

	@After
	public void tearDown() {
		if (m_oldRoot == null) {
			System.clearProperty("fai.config.root");
		} else {
			System.setProperty("fai.config.root", m_oldRoot);
		}
	}

	private static void write(String path, String text) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void confIsReadOnlyAndReadAgainAfterTheFileChanges() throws Exception {
		String file = new File(m_tmp.getRoot(), "app.conf").getPath();
		write(file, "{name:\"one\", sub:{n:1}}");
		ConfPool.setFileConf(m_key, file);
		// The file is written where FaiConfig places this global conf, so setFaiConfigGlobalConf
		// finds it.
		String global = FaiConfig.getGlobalConfigPath(4, m_key + "g");
		write(global, "{n:1}");
		ConfPool.setFaiConfigGlobalConf(m_key + "g", 4);
		String broken = new File(m_tmp.getRoot(), "broken.conf").getPath();
		write(broken, "{n:1}");
		// This conf starts out valid, so the later bad write can be checked against the last good
		// content.
		ConfPool.setConf(m_key + "b", broken);

		Param conf = ConfPool.getConf(m_key);
		assertEquals("one", conf.getString("name"));
		// Setters on the pooled conf, and on a Param nested in it, are expected to fail with
		// AssertionError.
		assertThrows(AssertionError.class, () -> conf.setString("name", "x"));
		assertThrows(AssertionError.class, () -> conf.getParam("sub").setInt("n", 2));
		assertEquals(1, (int) ConfPool.getConf(m_key + "g").getInt("n"));
		assertEquals(1, (int) ConfPool.getConf(m_key + "b").getInt("n"));

		write(file, "{name:\"two\"}");
		new File(file).setLastModified(System.currentTimeMillis() + 1000); // ConfPool goes by the file's time
		write(global, "{n:2}");
		write(broken, "{n:");
		Thread.sleep(31000); // ConfPool looks at a file at most every 30 s
		assertEquals("two", ConfPool.getConf(m_key).getString("name"));
		assertEquals(2, (int) ConfPool.getConf(m_key + "g").getInt("n"));
		assertEquals(1, (int) ConfPool.getConf(m_key + "b").getInt("n")); // a broken file keeps the last good conf
	}

	@Test
	public void faiConfigLocatesEachKindOfConf() throws Exception {
		write(FaiConfig.getGlobalConfigPath(4, m_key + "global"), "{at:\"global\"}");
		ConfPool.setFaiConfigGlobalConf(m_key + "global", 4);
		assertEquals("global", ConfPool.getConf(m_key + "global").getString("at"));
		ConfPool.setFaiConfigDeverConf(m_key + "missing", 4, "bob");
		// A dever conf whose file was never written gives null rather than an empty Param.
		assertNull(ConfPool.getConf(m_key + "missing"));
	}
}
