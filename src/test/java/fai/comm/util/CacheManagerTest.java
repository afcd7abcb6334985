/*
 * Integration tests that run CacheManager against a live Redis server. setUp builds a manager with
 * a 60 second expiry, and each test gets a key prefix unique to that run via nanoTime. tearDown
 * deletes every key under the prefix with delBy and closes the pool. Params are encoded with a
 * ParamDef mapping id to 1 and name to 2 and stored under KEY. The tests cover plain strings,
 * Params, hashes of Params keyed by an id field, lists, sets, raw hashes, deleting by aid or
 * prefix, and the CacheCleaner thread.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

// 需要Redis: 见.ci/redis, 地址取系统属性fai.test.redis.host/fai.test.redis.port
public class CacheManagerTest
{
	private static final String HOST = JedisPoolTest.HOST;
	private static final int PORT = JedisPoolTest.PORT;
	private static final int KEY = 5;

	private CacheManager m_cm;
	private String m_pre; // 本次测试的key前缀
	private ParamDef m_def;

	@Before
	public void setUp()
	{
		Param cfg = new Param();
		cfg.setString(CacheManager.Cfg.IP, HOST);
		cfg.setInt(CacheManager.Cfg.PORT, PORT);
		cfg.setInt(CacheManager.Cfg.MAX_ACTIVE, 4);
		cfg.setInt(CacheManager.Cfg.MAX_IDLE, 2);
		cfg.setInt(CacheManager.Cfg.MIN_IDLE, 0);
		cfg.setInt(CacheManager.Cfg.EXPIRE, 60);
		m_cm = new CacheManager("test", cfg);
		m_pre = "test:" + System.nanoTime() + ":";
		m_def = new ParamDef();
		m_def.add("id", 1);
		m_def.add("name", 2);
	}

	@After
	public void tearDown()
	{
		m_cm.delBy(m_pre);
		m_cm.destory();
	}

	/**
	 * Borrows a raw Jedis from the manager's pool and returns it in finally. The Redis TTL is in
	 * seconds: -1 means no expiry, -2 means no key.
	 */
	private long ttl(String key)
	{
		Jedis jedis = m_cm.getJedis();
		try
		{
			return jedis.ttl(key);
		}
		finally
		{
			m_cm.release(jedis);
		}
	}

	private static Param p(int id, String name)
	{
		return new Param().setInt("id", id).setString("name", name);
	}

	private static FaiList<Param> list(Param... ps)
	{
		return new FaiList<Param>(Arrays.asList(ps));
	}

	private static ParamUpdater name(String name)
	{
		return new ParamUpdater(new Param().setString("name", name));
	}

	/**
	 * Flattens each Param to id plus name, so p(1, "x") becomes "1x" and results compare as sets
	 * regardless of hash order.
	 */
	private static Set<Object> names(FaiList<Param> list)
	{
		Set<Object> set = new HashSet<Object>();
		for (Param p : list)
			set.add(p.getInt("id") + p.getString("name"));
		return set;
	}

	@Test
	public void stringsAndKeys() throws Exception
	{
		String k = m_pre + "s";
		assertTrue(m_cm.set(k, "v"));
		assertEquals("v", m_cm.get(k));
		// set applies the configured EXPIRE of 60 seconds.
		assertTrue(ttl(k) > 0 && ttl(k) <= 60);
		assertFalse(m_cm.setnx(k, "w"));
		assertTrue(m_cm.setnx(m_pre + "n", "w"));
		assertEquals("w", m_cm.get(m_pre + "n"));
		assertTrue(m_cm.setAndExpire(m_pre + "e", "x"));
		assertTrue(ttl(m_pre + "e") > 0);
		assertTrue(m_cm.exists(k));
		// expire returns Redis's count: 1 when the key exists, 0 when it is missing, as checked
		// again below.
		assertEquals(Long.valueOf(1), m_cm.expire(k, 100));
		assertTrue(ttl(k) > 60);
		assertTrue(m_cm.del(k));
		assertFalse(m_cm.exists(k));
		assertNull(m_cm.get(k));
		assertEquals(Long.valueOf(0), m_cm.expire(k, 100));
		assertFalse(m_cm.del((String) null));

		// A second manager built with the positional constructor reads a key written through m_cm,
		// so both reach the same server.
		CacheManager cm2 = new CacheManager(HOST, PORT, 3000, 2, 1, 0, true, false, 30);
		try
		{
			assertEquals("w", cm2.get(m_pre + "n"));
			assertEquals(30, cm2.getExpireTime());
		}
		finally
		{
			cm2.destory();
		}
	}

	@Test
	public void paramAndList() throws Exception
	{
		String k = m_pre + "p";
		assertTrue(m_cm.setParam(k, p(1, "a"), KEY, m_def));
		assertEquals(p(1, "a"), m_cm.getParam(k, KEY, m_def));
		// Reading with a different int key gives null, so reads must pass the same KEY used when
		// writing.
		assertNull(m_cm.getParam(k, KEY + 1, m_def));
		assertFalse(m_cm.setnxParam(k, p(2, "b"), KEY, m_def));
		assertTrue(m_cm.setnxParam(m_pre + "p2", p(2, "b"), KEY, m_def));
		assertEquals(p(2, "b"), m_cm.getParam(m_pre + "p2", KEY, m_def));
		assertTrue(m_cm.updateParam(k, name("z"), KEY, m_def));
		assertEquals(p(1, "z"), m_cm.getParam(k, KEY, m_def));
		// Updating a missing key returns false and does not create it.
		assertFalse(m_cm.updateParam(m_pre + "none", name("z"), KEY, m_def));
		assertNull(m_cm.getParam(m_pre + "none", KEY, m_def));

		FaiList<Param> list = list(p(1, "a"), p(2, "b"));
		assertTrue(m_cm.setList(m_pre + "l", list, KEY, m_def));
		assertEquals(list, m_cm.getList(m_pre + "l", KEY, m_def));
		assertNull(m_cm.getList(m_pre + "none", KEY, m_def));
	}

	@Test
	public void infoListAsHash()
	{
		String k = m_pre + "h";
		// The list is stored as a hash whose field is each Param's INT id, so getInfo finds a row
		// by "2" or by 3.
		assertTrue(m_cm.putInfoList(k, "id", Var.Type.INT, list(p(1, "a"), p(2, "b")), KEY, m_def));
		assertTrue(m_cm.appendInfoList(k, "id", Var.Type.INT, list(p(3, "c")), KEY, m_def));
		assertEquals(3, m_cm.getInfoList(k, KEY, m_def).size());
		assertEquals(p(2, "b"), m_cm.getInfo(k, "2", KEY, m_def));
		assertEquals(p(3, "c"), m_cm.getInfo(k, 3, KEY, m_def));
		assertEquals(list(p(1, "a")), m_cm.getInfo(k, new ParamMatcher("name", ParamMatcher.EQ, "a"), KEY, m_def));

		assertTrue(m_cm.putInfo(k, "4", p(4, "d"), KEY, m_def));
		assertTrue(m_cm.appendInfo(k, "5", p(5, "e"), KEY, m_def));
		assertTrue(m_cm.replaceInfo(k, "1", p(1, "x"), KEY, m_def));
		assertTrue(m_cm.updateSingle(k, 2, name("y"), KEY, m_def));
		// The updater is applied only to rows matching id >= 4, which are rows 4 and 5.
		assertTrue(m_cm.update(k, "id", Var.Type.INT, name("w"), new ParamMatcher("id", ParamMatcher.GE, 4), KEY, m_def));
		assertEquals(new HashSet<Object>(Arrays.asList("1x", "2y", "3c", "4w", "5w")),
				names(m_cm.getInfoList(k, KEY, m_def)));

		assertTrue(m_cm.delSingle(k, "3", KEY, m_def));
		assertTrue(m_cm.delByIdList(k, new FaiList<Integer>(Arrays.asList(4, 5))));
		assertEquals(new HashSet<Object>(Arrays.asList("1x", "2y")), names(m_cm.getInfoList(k, KEY, m_def)));
	}

	// 只在已缓存时追加; 改不成的缓存整个删掉, 下次重新加载
	@Test
	public void infoEditsKeepTheCacheConsistent()
	{
		String k = m_pre + "h";
		// On a key that is not cached, appendInfoList and putInfo both return true yet leave
		// nothing in Redis.
		assertTrue(m_cm.appendInfoList(k, "id", Var.Type.INT, list(p(1, "a")), KEY, m_def));
		assertTrue(m_cm.putInfo(k, "1", p(1, "a"), KEY, m_def));
		assertFalse(m_cm.exists(k));

		m_cm.putInfoList(k, "id", Var.Type.INT, list(p(1, "a")), KEY, m_def);
		// Each failing edit below returns false and also deletes the whole key, checked by exists
		// after each one.
		assertFalse(m_cm.delSingle(k, "9", KEY, m_def));
		assertFalse(m_cm.exists(k));
		m_cm.putInfoList(k, "id", Var.Type.INT, list(p(1, "a")), KEY, m_def);
		assertFalse(m_cm.updateSingle(k, "9", name("z"), KEY, m_def));
		assertFalse(m_cm.exists(k));
		m_cm.putInfoList(k, "id", Var.Type.INT, list(p(1, "a")), KEY, m_def);
		// Appending an id that is already present fails.
		assertFalse(m_cm.appendInfo(k, "1", p(1, "b"), KEY, m_def));
		assertFalse(m_cm.exists(k));
		m_cm.putInfoList(k, "id", Var.Type.INT, list(p(1, "a")), KEY, m_def);
		// One missing id (9) in the list fails the whole call.
		assertFalse(m_cm.delByIdList(k, new FaiList<Integer>(Arrays.asList(1, 9))));
		assertFalse(m_cm.exists(k));
		m_cm.putInfoList(k, "id", Var.Type.INT, list(p(1, "a")), KEY, m_def);
		assertFalse(m_cm.del(k, "name", Var.Type.STRING, new ParamMatcher("id", ParamMatcher.EQ, 1), KEY, m_def));
		assertFalse(m_cm.exists(k));

		// 替换一个还没有的id: 加上这条, 缓存留着
		m_cm.putInfoList(k, "id", Var.Type.INT, list(p(1, "a")), KEY, m_def);
		assertTrue(m_cm.replaceInfo(k, "2", p(2, "b"), KEY, m_def));
		assertEquals(2, m_cm.getInfoList(k, KEY, m_def).size());
	}

	// 写不成时报false: 字段已在, 或Redis拒写(内存满)
	@Test
	public void failedWritesReportFalse()
	{
		String k = m_pre + "h";
		m_cm.putInfoList(k, "id", Var.Type.INT, list(p(1, "a")), KEY, m_def);
		// putInfo with an id that is already present returns false rather than overwriting.
		assertFalse(m_cm.putInfo(k, "1", p(1, "b"), KEY, m_def));
		Jedis jedis = m_cm.getJedis();
		// configGet returns a name and value pair, so get(1) is the value, and the finally block
		// restores it so later tests do not run with a 1-byte limit.
		String maxmemory = jedis.configGet("maxmemory").get(1);
		jedis.configSet("maxmemory", "1");
		try
		{
			assertFalse(m_cm.putInfo(m_pre + "p", p(1, "a"), KEY, m_def));
			assertFalse(m_cm.appendInfo(m_pre + "a", "1", p(1, "a"), KEY, m_def));
		}
		finally
		{
			jedis.configSet("maxmemory", maxmemory);
			m_cm.release(jedis);
		}
	}

	@Test
	public void listsSetsAndHashes() throws Exception
	{
		String l = m_pre + "l";
		Ref<List<String>> listRef = new Ref<List<String>>();
		// These list and set methods return status codes: 0 for success, -6 for adding a member
		// already in the set, -3 for removing a missing one.
		assertEquals(0, m_cm.lpush(l, "a"));
		assertTrue(ttl(l) > 0);
		m_cm.LPush(m_pre + "L", "a");
		assertTrue(ttl(m_pre + "L") > 0);
		assertEquals(0, m_cm.lpush(l, new FaiList<String>(Arrays.asList("b", "c", "d"))));
		// lpush prepends, so after "a" then b, c, d the list is d, c, b, a; trimming to 0..2 keeps
		// d, c, b.
		assertEquals(0, m_cm.ltrim(l, 0, 2));
		assertEquals(0, m_cm.lrange(l, 0, -1, listRef));
		assertEquals(Arrays.asList("d", "c", "b"), listRef.value);
		// A count of 1 returns indices 0 through 1, which are the two newest.
		assertEquals(0, m_cm.getLatestList(l, 1, listRef));
		assertEquals(Arrays.asList("d", "c"), listRef.value);

		String s = m_pre + "s";
		Ref<Set<String>> setRef = new Ref<Set<String>>();
		Ref<Long> cntRef = new Ref<Long>();
		assertEquals(0, m_cm.sadd(s, "x"));
		assertEquals(-6, m_cm.sadd(s, "x"));
		assertEquals(0, m_cm.sadd(s, "y"));
		assertEquals(0, m_cm.srem(s, "x"));
		assertEquals(-3, m_cm.srem(s, "x"));
		assertEquals(0, m_cm.smembers(s, setRef));
		assertEquals(new HashSet<String>(Arrays.asList("y")), setRef.value);
		assertEquals(0, m_cm.scard(s, cntRef));
		assertEquals(Long.valueOf(1), cntRef.value);

		String h = m_pre + "h";
		Map<String, String> data = new HashMap<String, String>();
		data.put("f2", "2");
		data.put("f3", "3");
		assertTrue(m_cm.hset(h, "f1", "1"));
		assertEquals("1", m_cm.hget(h, "f1"));
		assertTrue(m_cm.hmset(h, data));
		// hmget keeps positions and gives null for a missing field.
		assertEquals(Arrays.asList("2", "3", null), m_cm.hmget(h, "f2", "f3", "f9"));
		assertEquals(3, m_cm.hlen(h));
		assertEquals(Long.valueOf(1), m_cm.hdel(h, "f1"));
		assertEquals(data, m_cm.hgetAll(h));

		int aid = 100000 + (int) (System.nanoTime() % 800000);
		// This picks an aid whose digits do not occur in m_pre, so the prefix itself cannot
		// contain that number.
		while (m_pre.contains(aid + ""))
			aid += 2;
		m_cm.set(m_pre + "aid:" + aid + ":x", "1");
		m_cm.set(m_pre + "aid:" + (aid + 1) + ":x", "1");
		// With aid 123456 this key holds 1234560; it must survive, which shows delByAid matches
		// the whole number and not a prefix of it.
		m_cm.set(m_pre + "aid:" + aid + "0:x", "1");
		assertTrue(m_cm.delByAid(aid));
		assertFalse(m_cm.exists(m_pre + "aid:" + aid + ":x"));
		assertTrue(m_cm.exists(m_pre + "aid:" + (aid + 1) + ":x"));
		assertTrue(m_cm.exists(m_pre + "aid:" + aid + "0:x"));
		assertTrue(m_cm.delBy(m_pre));
		assertFalse(m_cm.exists(l) || m_cm.exists(s) || m_cm.exists(h));
	}

	// 标记脏的key由CacheCleaner删掉; 写过缓存(清了标记)或刚标记的留下
	@Test
	public void cacheCleanerDeletesDirtyKeys() throws Exception
	{
		String dirty = m_pre + "dirty";
		String written = m_pre + "written";
		String fresh = m_pre + "fresh";
		m_cm.set(dirty, "1");
		// recordStatus marks a key as dirty in the STATUS_KEY hash; the setParam below clears the
		// mark for written.
		m_cm.recordStatus(dirty);
		m_cm.recordStatus(written);
		assertTrue(m_cm.setParam(written, p(1, "a"), KEY, m_def));
		// The sleep makes the dirty and written marks more than a second older than fresh's mark.
		Thread.sleep(1100);
		m_cm.set(fresh, "1");
		m_cm.recordStatus(fresh);

		Thread th = new Thread(new CacheCleaner(m_cm, 60 * 1000));
		th.setDaemon(true);
		th.start();
		// The cleaner's first pass has about two seconds (20 polls of 100 ms) to remove dirty.
		for (int i = 0; i < 20 && m_cm.exists(dirty); i++)
			Thread.sleep(100);
		assertFalse(m_cm.exists(dirty));
		assertNull(m_cm.hget(CacheManager.STATUS_KEY, dirty));
		assertTrue(m_cm.exists(written));
		assertTrue(m_cm.exists(fresh));
		// fresh's mark is a field of STATUS_KEY, not a key under m_pre, so tearDown's delBy would
		// not remove it.
		m_cm.hdel(CacheManager.STATUS_KEY, fresh);
	}

	// 池里唯一的连接断了: 还给池, 下次取新的; 清理线程下个周期再试
	@Test(timeout = 10000)
	public void disconnectedJedisIsNotKept() throws Exception
	{
		String dirty = m_pre + "dirty";
		CacheManager cm = new CacheManager(HOST, PORT, 3000, 1, 1, 0, false, false, 60);
		try
		{
			Jedis jedis = cm.getJedis();
			jedis.disconnect();
			cm.release(jedis);
			// After a disconnected Jedis is released, the next getJedis gives null and the one
			// after that gives a new connection.
			assertNull(cm.getJedis());
			jedis = cm.getJedis();
			jedis.set(dirty, "1");
			// The dirty mark is written directly with the raw connection, which is then dropped
			// before the cleaner starts.
			jedis.hset(CacheManager.STATUS_KEY, dirty, "0");
			jedis.disconnect();
			cm.release(jedis);

			Thread th = new Thread(new CacheCleaner(cm, 500));
			th.setDaemon(true);
			th.start();
			// The polling goes through m_cm, a separate pool, for up to three seconds, which is
			// several of the cleaner's 500 ms cycles.
			for (int i = 0; i < 30 && m_cm.exists(dirty); i++)
				Thread.sleep(100);
			assertFalse(m_cm.exists(dirty));
		}
		finally
		{
			cm.destory();
		}
	}
}
