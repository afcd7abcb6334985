/*
 * Runs IdBuilder and its keyed variants against a live database, on tables dropped and recreated
 * before each test from the idBuilder.sql resource with its placeholders filled in. Tests build
 * ids in sequence, then check with a new builder, which must read the stored value from the table
 * rather than rely on any state held by the first one.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// the id builders on tables made from the shipped idBuilder.sql, in the MariaDB of .ci/mariadb
public class IdBuilderTest {
	private DaoPool m_pool;
	private Dao m_dao;

	@Before
	public void setUp() throws Exception {
		m_pool = DaoTest.newPool("IdBuilderTest", 2);
		m_dao = m_pool.getDao();
		// A null Dao means no connection; the message names the script that starts the database.
		assertNotNull("no MariaDB: run bash .ci/mariadb", m_dao);
		// Dropping the tables first lets each test start empty even when an earlier run left rows
		// behind.
		for (String t : new String[] {"test_idb_idBuilder", "test_idbapp_idBuilder", "test_idb_idBuilderForGameId", "test_idb_idBuilderForZhuliId"}) {
			assertEquals(0, m_dao.executeUpdate("drop table if exists " + t));
		}
		String sql;
		try (InputStream in = IdBuilder.class.getResourceAsStream("idBuilder.sql")) {
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Comment lines are blanked before splitting on ;, so a semicolon inside a comment cannot
		// cut a statement; the placeholders become the test table prefixes.
		sql = sql.replaceAll("(?m)^--.*$", "").replace("<prefix>", "test_idb").replace("<appidPrefix>", "test_idbapp");
		for (String stmt : sql.split(";")) {
			if (!stmt.trim().isEmpty()) {
				assertEquals(stmt, 0, m_dao.executeUpdate(stmt));
			}
		}
	}

	@After
	public void tearDown() {
		m_dao.close();
		m_pool.destory();
	}

	@Test
	public void idBuilderBuildsGetsUpdatesRestoresClears() {
		IdBuilder b = new IdBuilder("test_idb", 1);
		assertEquals(1, (int) b.build(7, m_dao));
		assertEquals(2, (int) b.build(7, m_dao));
		assertEquals(3, (int) b.build(7, m_dao));
		assertEquals(1, (int) b.build(8, m_dao));
		assertEquals(3, (int) new IdBuilder("test_idb", 1).get(7, m_dao)); // from the table
		assertEquals(10, (int) b.update(7, 10, m_dao));
		assertEquals(5, (int) b.update(7, 5, m_dao)); // lower: the table keeps 10
		assertEquals(11, (int) new IdBuilder("test_idb", 1).build(7, m_dao));
		// restore, unlike update, does lower the stored value, so after 4 a fresh builder builds
		// 5.
		assertEquals(4, (int) b.restore(7, 4, m_dao));
		assertEquals(5, (int) new IdBuilder("test_idb", 1).build(7, m_dao));
		// clear returns 0 and resets the sequence, so the next build starts again at 1.
		assertEquals(0, b.clear(7, m_dao));
		assertEquals(1, (int) b.build(7, m_dao));
	}

	@Test
	public void keyedBuildersCountPerKey() {
		IdBuilderForAppid app = new IdBuilderForAppid("test_idbapp", 1);
		assertEquals(1, (int) app.build("x", m_dao));
		assertEquals(2, (int) app.build("x", m_dao));
		assertEquals(1, (int) app.build("y", m_dao));

		// The second constructor argument is the first value built: the game builder starts at 100
		// and counts separately for each (1,10), (1,11) and (2,10) pair.
		IdBuilderForGameId game = new IdBuilderForGameId("test_idb", 100);
		assertEquals(100, (int) game.build(1, 10, m_dao));
		assertEquals(101, (int) game.build(1, 10, m_dao));
		assertEquals(100, (int) game.build(1, 11, m_dao));
		assertEquals(100, (int) game.build(2, 10, m_dao));

		IdBuilderForZhuliId zl = new IdBuilderForZhuliId("test_idb", 1);
		assertEquals(1, (int) zl.build(1, 10, m_dao));
		assertEquals(2, (int) zl.build(1, 10, m_dao));
		assertEquals(1, (int) zl.build(1, 11, m_dao));
		assertEquals(3, (int) new IdBuilderForZhuliId("test_idb", 1).build(1, 10, m_dao)); // from the table
	}
}
