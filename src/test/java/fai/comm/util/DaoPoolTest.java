/*
 * Tests DaoPool against a live MariaDB: lending and taking back Dao objects, the cap on lent
 * connections, and statistics written as JSON lines. Pools are built either through
 * DaoTest.newPool or from a Param config whose host, port and credentials come from system
 * properties with local defaults. Each test destroys its pools at the end so their connections
 * close.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

// DaoPool against the MariaDB that .ci/mariadb starts (see DaoTest.newPool)
public class DaoPoolTest {
	/**
	 * Builds the Param form of the same connection settings DaoTest.newPool passes as arguments,
	 * with the given cap on pool size.
	 */
	private static Param cfg(int maxSize) {
		return new Param().setInt(DaoPool.Cfg.MAX_SIZE, maxSize)
				.setString(DaoPool.Cfg.IP, System.getProperty("fai.test.db.host", "127.0.0.1"))
				.setInt(DaoPool.Cfg.PORT, Integer.getInteger("fai.test.db.port", 3307))
				.setString(DaoPool.Cfg.DB, System.getProperty("fai.test.db.database", "fai_test"))
				.setString(DaoPool.Cfg.USER, System.getProperty("fai.test.db.user", "fai_test"))
				.setString(DaoPool.Cfg.PWD, System.getProperty("fai.test.db.password", "fai_test"));
	}

	@Test
	public void poolLendsAndTakesBackConnections() {
		DaoPool pool = DaoTest.newPool("DaoPoolTest", 3);
		Dao a = pool.getDao();
		Dao b = pool.getDao();
		assertNotNull(a);
		assertNotSame(a, b);
		assertEquals(2, pool.getUsedSize());
		a.close();
		assertEquals(1, pool.getUsedSize());
		// The Dao that was closed is lent out again as the same object rather than a new one.
		assertSame(a, pool.getDao());
		// After destory the used count is zero even though a and b were never closed again.
		pool.destory();
		assertEquals(0, pool.getUsedSize());
		assertNull(a.executeQuery("select 1")); // its connection is closed

		DaoPool cfgPool = new DaoPool("DaoPoolTestCfg", cfg(1));
		Dao c = cfgPool.getDao();
		assertEquals(1, (int) c.executeQuery("select 1 as one").get(0).getInt("one"));
		c.close();
		cfgPool.destory();
	}

	@Test
	public void fullPoolGivesNullUntilADaoIsClosed() {
		DaoPool pool = DaoTest.newPool("DaoPoolTestFull", 2);
		Dao a = pool.getDao();
		assertNotNull(pool.getDao());
		// With a cap of 2 and two Daos out, a third request gives null instead of a new
		// connection.
		assertNull(pool.getDao());
		a.close();
		assertSame(a, pool.getDao());
		pool.destory();
	}

	@Test
	public void statisticsAreWrittenAsJsonLines() throws Exception {
		String name = "DaoPoolTestStat" + System.nanoTime();
		// Statistics are switched on with both frequencies at 1 and a slow time of 200, which the
		// 0.5 s sleep query must exceed to be logged as slow.
		Param cfg = cfg(2).setBoolean(DaoPool.Cfg.OPEN_STATISTICSER, true).setInt(DaoPool.Cfg.LOW_FREQUENCY, 1)
				.setInt(DaoPool.Cfg.MIDDLE_FREQUENCY, 1).setInt(DaoPool.Cfg.SLOW_TIME, 200);
		DaoPool pool = new DaoPool(name, cfg);
		Dao dao = pool.getDao();
		assertNotNull(dao.executeQuery("select sleep(0.5)"));
		// A missing table makes MariaDB report error 1146, which the statistics must record as an
		// execute exception.
		assertNull(dao.executeQuery("select * from test_no_such_table"));
		dao.close();

		int calls = 0;
		boolean slow = false;
		boolean failed = false;
		File dir = new File("/home/faier/logs/fdp/monitor");
		// The records may not be written yet, so the loop rereads the files up to 100 times, 100
		// ms apart, until all three findings are seen.
		for (int i = 0; i < 100 && !(calls == 2 && slow && failed); i++) {
			Thread.sleep(100);
			// calls is recounted from zero each round because every file is reread whole; slow and
			// failed only ever turn true.
			calls = 0;
			for (File f : dir.listFiles((d, n) -> n.startsWith("db_"))) {
				for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
					Param p = Param.parseParam(line);
					if (p == null || !name.equals(p.getString(DaoStatSourcer.Info.SERVER_NAME))) {
						continue;
					}
					calls += p.getInt(DaoStatSourcer.ServStatInfo.CallCntInfo.READ_CALL_CNT, 0);
					Integer type = p.getInt(DaoStatSourcer.ExpStatInfo.EXP_TYPE);
					String sql = p.getString(DaoStatSourcer.ExpStatInfo.ExecuteSlowInfo.SQL, "");
					slow |= type != null && type == DaoStatSourcer.ExpStatInfo.ExpType.EXECUTE_SLOW && sql.contains("sleep");
					failed |= type != null && type == DaoStatSourcer.ExpStatInfo.ExpType.EXECUTE_EXP
							&& p.getInt(DaoStatSourcer.ExpStatInfo.ExecuteExpInfo.ERR_CODE) == 1146;
				}
			}
		}
		pool.destory();
		// Two read calls are expected: the sleep query and the failing query.
		assertEquals(2, calls);
		assertTrue(slow);
		assertTrue(failed);
	}
}
