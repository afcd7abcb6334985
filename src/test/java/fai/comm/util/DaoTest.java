/*
 * Tests Dao's query builders and raw SQL against a live MariaDB table, test_dao, which setUp drops
 * and recreates before every test with a column of each type the Dao maps. Each test gets one Dao
 * from a three-connection pool, and tearDown closes it and destroys the pool. Helpers build a
 * name-equality SelectArg and read one column ordered by id, so results can be compared in insert
 * order. Writes are expected to return 0 on success and a nonzero code on failure, while failing
 * queries give null.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Dao against the MariaDB that .ci/mariadb starts; -Dfai.test.db.host/port/database/user/password point elsewhere
public class DaoTest {
	/**
	 * Shared with DaoPoolTest; each connection setting can be pointed elsewhere through a system
	 * property, else it defaults to a local server on port 3307.
	 */
	static DaoPool newPool(String name, int maxSize) {
		return new DaoPool(name, maxSize, System.getProperty("fai.test.db.host", "127.0.0.1"),
				Integer.getInteger("fai.test.db.port", 3307), System.getProperty("fai.test.db.database", "fai_test"),
				System.getProperty("fai.test.db.user", "fai_test"), System.getProperty("fai.test.db.password", "fai_test"));
	}

	private static final String T = "test_dao";
	private DaoPool m_pool;
	private Dao m_dao;

	@Before
	public void setUp() {
		m_pool = newPool("DaoTest", 3);
		m_dao = m_pool.getDao();
		// A null Dao means no database could be reached, which fails every test here with the hint
		// message.
		assertNotNull("no MariaDB: run bash .ci/mariadb", m_dao);
		// Dropping first keeps a table left by an earlier failed run from breaking the create.
		assertEquals(0, m_dao.executeUpdate("drop table if exists " + T));
		assertEquals(0, m_dao.executeUpdate("create table " + T + " (id int auto_increment primary key, name varchar(32),"
				+ " cnt int, big bigint, score double, ctime datetime, day date, tm time, data blob)"));
	}

	@After
	public void tearDown() {
		m_dao.close();
		m_pool.destory();
	}

	private static Param row(String name, int cnt) {
		return new Param().setString("name", name).setInt("cnt", cnt);
	}

	private static Dao.SelectArg byName(String name) {
		Dao.SelectArg arg = new Dao.SelectArg();
		arg.table = T;
		arg.searchArg.matcher = new ParamMatcher("name", ParamMatcher.EQ, name);
		return arg;
	}

	/**
	 * Ordering by id gives rows in insert order, so lists compare by position; an SQL NULL comes
	 * back as a null element.
	 */
	private static List<Object> column(Dao dao, String col) {
		List<Object> values = new ArrayList<>();
		for (Param p : dao.executeQuery("select " + col + " from " + T + " order by id")) {
			values.add(p.getObject(col));
		}
		return values;
	}

	@Test
	public void readsAndWritesWithoutSql() {
		Calendar when = Calendar.getInstance();
		// clear drops the current milliseconds and other fields, so the datetime read back
		// compares equal to this instant.
		when.clear();
		when.set(2024, Calendar.MARCH, 5, 6, 7, 8);
		Param a = row("a", 1).setLong("big", 1L << 40).setDouble("score", 1.5).setCalendar("ctime", when)
				.setCalendar("day", when).setCalendar("tm", when).setBuffer("data", ByteBuffer.wrap(new byte[] {1, 2, 3}));
		Ref<Integer> autoId = new Ref<>();
		assertEquals(0, m_dao.insertReturnAutoId(T, a, autoId));
		assertEquals(0, m_dao.insert(T, row("b", 2)));
		assertEquals(0, m_dao.insert(T, row("c", 3)));

		// the second of cnt>=1 in descending cnt, and how many there are
		Dao.SelectArg arg = new Dao.SelectArg();
		arg.table = T;
		arg.searchArg.matcher = new ParamMatcher("cnt", ParamMatcher.GE, 1);
		arg.searchArg.cmpor = new ParamComparator("cnt", true);
		// start counts from 0: sorted by cnt descending the rows are c 3, b 2, a 1, so start 1
		// with limit 1 gives b, while totalSize still counts all 3 matches.
		arg.searchArg.start = 1;
		arg.searchArg.limit = 1;
		arg.searchArg.totalSize = new Ref<>();
		FaiList<Param> page = m_dao.select(arg);
		assertEquals(1, page.size());
		assertEquals("b", page.get(0).getString("name"));
		assertEquals(3, (int) arg.searchArg.totalSize.value);

		// each column type read back into its Param type
		Param first = m_dao.selectFirst(byName("a"));
		assertEquals(autoId.value, first.getInt("id"));
		assertEquals(Long.valueOf(1L << 40), first.getLong("big"));
		assertEquals(1.5, first.getDouble("score"), 0);
		// A datetime column keeps both date and time, so the whole instant must match.
		assertEquals(when.getTime(), first.getCalendar("ctime").getTime());
		// A date column comes back at midnight of the same day.
		Calendar day = first.getCalendar("day");
		assertEquals(Arrays.asList(2024, Calendar.MARCH, 5, 0), Arrays.asList(day.get(Calendar.YEAR),
				day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.HOUR_OF_DAY)));
		// A time column is checked only for hour, minute and second.
		Calendar tm = first.getCalendar("tm");
		assertEquals(Arrays.asList(6, 7, 8), Arrays.asList(tm.get(Calendar.HOUR_OF_DAY), tm.get(Calendar.MINUTE), tm.get(Calendar.SECOND)));
		ByteBuffer data = first.getBuffer("data");
		// The backing array may be longer than the data, so only the bytes up to limit are
		// compared.
		assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOf(data.array(), data.limit()));
		assertEquals(Boolean.TRUE, m_dao.exist(byName("c")));
		assertEquals(Boolean.FALSE, m_dao.exist(byName("x")));

		// replace swaps the whole row; replace with an updater inserts, then updates
		assertEquals(0, m_dao.replace(T, new Param().setInt("id", autoId.value).setString("name", "a2")));
		ParamUpdater inc = new ParamUpdater();
		inc.add("cnt", ParamUpdater.INC, 10);
		// The first replace with an updater inserts id 50 with cnt 1; the second finds id 50 and
		// applies INC 10, giving 11.
		assertEquals(0, m_dao.replace(T, new Param().setInt("id", 50).setString("name", "r").setInt("cnt", 1), inc));
		assertEquals(0, m_dao.replace(T, new Param().setInt("id", 50).setString("name", "r").setInt("cnt", 1), inc));

		// The updater sets name to B and adds 5 to cnt, so b's cnt 2 becomes 7.
		ParamUpdater upd = new ParamUpdater(new Param().setString("name", "B"));
		upd.add("cnt", ParamUpdater.INC, 5);
		Ref<Integer> rows = new Ref<>();
		assertEquals(0, m_dao.update(T, upd, new ParamMatcher("name", ParamMatcher.EQ, "b"), rows));
		assertEquals(1, (int) rows.value);
		// Only c with cnt 3 is deleted, since a2's NULL cnt does not satisfy the comparison and B
		// has 7 and r has 11.
		assertEquals(0, m_dao.delete(T, new ParamMatcher("cnt", ParamMatcher.LT, 5)));
		assertEquals(Arrays.asList("a2", "B", "r"), column(m_dao, "name"));
		assertEquals(Arrays.asList(null, 7, 11), column(m_dao, "cnt"));
	}

	@Test
	public void deleteAndUpdateNeedAMatcher() {
		assertEquals(0, m_dao.insert(T, row("a", 1)));
		// Delete and update without a real condition are refused with a nonzero code, so the
		// single row stays.
		assertNotEquals(0, m_dao.delete(T, null));
		assertNotEquals(0, m_dao.delete(T, new ParamMatcher()));
		assertNotEquals(0, m_dao.update(T, new ParamUpdater(row("b", 2)), null));
		assertEquals(Arrays.asList("a"), column(m_dao, "name"));
	}

	@Test
	public void selectFirstReturnNullMarksNullColumns() {
		assertEquals(0, m_dao.insert(T, row("n", 1)));
		// With true, SQL NULL columns hold a Null marker; with no matching row it gives null,
		// while the one-argument form gives an empty Param.
		Param p = m_dao.selectFirst(byName("n"), true);
		assertTrue(p.getObject("score") instanceof Null);
		assertTrue(p.getObject("ctime") instanceof Null);
		assertNull(m_dao.selectFirst(byName("x"), true));
		assertTrue(m_dao.selectFirst(byName("x")).isEmpty());
	}

	@Test
	public void sqlErrorsGiveNullOrAnErrno() {
		assertNull(m_dao.executeQuery("select * from test_no_such_table"));
		Dao.SelectArg arg = byName("a");
		arg.table = "test_no_such_table";
		assertNull(m_dao.selectFirst(arg)); // not an empty Param: callers tell "no row" from "failed"
		assertEquals(0, m_dao.insert(T, new Param().setInt("id", 1)));
		// Inserting id 1 twice breaks the primary key; getSqlErrno then holds MariaDB's
		// duplicate-entry code 1062.
		assertNotEquals(0, m_dao.insert(T, new Param().setInt("id", 1)));
		assertEquals(1062, m_dao.getSqlErrno());
		assertNull(m_dao.getTableColumnList("test_no_such_table"));
	}

	@Test
	public void aNullLastValueIsLeftOut() {
		Param a = row("a", 1).setInt("big", 0);
		// Index 2 is big, the last entry; with its value nulled the insert still succeeds without
		// that column.
		a.get(2).second = null;
		assertEquals(0, m_dao.insert(T, a));
		Param b = new Param().setInt("id", 7).setString("name", "b").setInt("cnt", 2);
		// Here index 2 is cnt, the last entry, used both by the plain replace and by the replace
		// with an updater.
		b.get(2).second = null;
		assertEquals(0, m_dao.replace(T, b));
		ParamUpdater inc = new ParamUpdater();
		inc.add("cnt", ParamUpdater.INC, 1);
		assertEquals(0, m_dao.replace(T, b, inc));
		assertEquals(Arrays.asList("a", "b"), column(m_dao, "name"));
	}

	@Test
	public void backupReplacesOnlyTheBackupField() {
		assertEquals(0, m_dao.executeUpdate("drop table if exists test_bkp_src, test_bkp"));
		assertEquals(0, m_dao.executeUpdate("create table test_bkp_src (aid int, gid int, gid2 int)"));
		assertEquals(0, m_dao.executeUpdate("create table test_bkp (aid int, gid int, gid2 int)"));
		assertEquals(0, m_dao.executeUpdate("insert into test_bkp_src values (1, 7, 8)"));
		// The copied row keeps aid and gid2 as they were, and only gid takes the value 5.
		assertEquals(0, m_dao.batchInsertBkp("test_bkp_src", "test_bkp", 1, "gid", 5));
		assertEquals("[{\"aid\":1,\"gid\":5,\"gid2\":8}]", m_dao.executeQuery("select * from test_bkp").toJson());
		assertEquals(0, m_dao.executeUpdate("drop table test_bkp_src, test_bkp"));
	}

	@Test
	public void batchWrites() {
		FaiList<Param> list = new FaiList<>(Arrays.asList(row("a", 1), row("b", 2)));
		assertEquals(0, m_dao.batchInsert(T, list));
		FaiList<Param> more = new FaiList<>(Arrays.asList(row("c", 3), row("d", 4)));
		FaiList<Integer> ids = new FaiList<>();
		// a and b took ids 1 and 2, so c and d get 3 and 4; with the last flag true the entries of
		// more end up null, as the next check expects.
		assertEquals(0, m_dao.batchInsertReturnIdList(T, more, ids, true));
		assertEquals(Arrays.asList(3, 4), ids);
		assertEquals(Arrays.asList(null, null), more);

		// one statement; each row's values are bound in the order of its keys
		ParamUpdater upd = new ParamUpdater(new Param().setInt("cnt", 0));
		ParamMatcher matcher = new ParamMatcher("name", ParamMatcher.EQ, "");
		FaiList<Param> changes = new FaiList<>(Arrays.asList(new Param().setInt("cnt", 10).setString("name", "a"),
				new Param().setInt("cnt", 40).setString("name", "d")));
		assertEquals(0, m_dao.doBatchUpdate(T, upd, matcher, changes, null, false));
		// Row a gets cnt 10 and row d gets 40, while b and c keep 2 and 3.
		assertEquals(Arrays.asList(10, 2, 3, 40), column(m_dao, "cnt"));
	}

	@Test
	public void rawSql() {
		Ref<Integer> rows = new Ref<>();
		Ref<Integer> id = new Ref<>();
		assertEquals(0, m_dao.executeUpdate("insert into " + T + "(name, cnt) values ('a', 1), ('b', 2)", rows));
		assertEquals(2, (int) rows.value);
		// The null slot is for the row count; id receives the new auto id, 3.
		assertEquals(0, m_dao.executeUpdate("insert into " + T + "(name, cnt) values ('c', 3)", null, id));
		assertEquals(3, (int) id.value);

		PreparedStatement stmt = m_dao.prepareStatement("select name from " + T + " where cnt > ? and name <> ?");
		Ref<Integer> next = new Ref<>();
		// Binds the two values from parameter index 1 on; next receives the index after the last
		// one bound, 3.
		assertEquals(0, Dao.setStmt(stmt, 1, new Vector<Object>(Arrays.asList(1, "c")), next));
		assertEquals(3, (int) next.value);
		FaiList<Param> list = m_dao.executeQuery(stmt, null);
		assertEquals(1, list.size());
		assertEquals("b", list.get(0).getString("name"));
		assertEquals(2, m_dao.executeQuery("select * from " + T + " where cnt < 3").size());
		// Column names come back in the order of the table definition.
		assertEquals(Arrays.asList("id", "name", "cnt", "big", "score", "ctime", "day", "tm", "data"), m_dao.getTableColumnList(T));
	}

	@Test
	public void transactions() {
		// With autocommit off, the first insert is undone by rollback, the second is kept by
		// commit and the third is left open.
		assertEquals(0, m_dao.setAutoCommit(false));
		assertEquals(0, m_dao.insert(T, row("gone", 1)));
		m_dao.rollback();
		assertEquals(0, m_dao.insert(T, row("kept", 2)));
		assertEquals(0, m_dao.commit());
		assertEquals(0, m_dao.insert(T, row("open", 3)));
		m_dao.close(); // rolls back what was not committed

		Dao other = m_pool.getDao();
		assertEquals(Arrays.asList("kept"), column(other, "name"));
		// The next Dao the pool lends is back in autocommit mode.
		assertTrue(other.isAutoCommit());
		other.close();

		// a commit that fails says so
		Dao lost = m_pool.getDao();
		assertEquals(0, lost.setAutoCommit(false));
		assertEquals(0, lost.insert(T, row("lost", 4)));
		m_pool.destory(); // closes its connection
		assertNotEquals(0, lost.commit());
	}
}
