package fai.comm.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ParamCacheTest
{
	private static Param p(int id, String name)
	{
		return new Param().setInt("id", id).setString("name", name);
	}

	private static FaiList<Param> list(Param... ps)
	{
		FaiList<Param> list = new FaiList<Param>();
		for (Param p : ps)
			list.add(p);
		return list;
	}

	private static ParamMatcher id(int id)
	{
		return new ParamMatcher("id", ParamMatcher.EQ, id);
	}

	private static ParamUpdater name(String name)
	{
		return new ParamUpdater(new Param().setString("name", name));
	}

	// 等到秒级时间比cacheTime多出seconds秒以上
	private static void waitPast(int cacheTime, int seconds) throws InterruptedException
	{
		// Times are in seconds. With cacheTime 100 and seconds 1, the wait lasts until 102000 ms.
		// The loop repeats in case sleep wakes early.
		long until = (cacheTime + seconds + 1) * 1000L;
		while (System.currentTimeMillis() < until)
			Thread.sleep(until - System.currentTimeMillis());
	}

	@Test
	public void paramCache0()
	{
		FaiList<Param> inited = new FaiList<Param>();
		// The callback sees every Param that enters the cache through put or a successful update,
		// but not a failed one. Here that is 1 + 2 = 3.
		ParamCache0 cache = new ParamCache0(param -> inited.add(param));
		Param a = p(1, "a");
		assertEquals(0, cache.put(a));
		assertSame(a, cache.get());

		assertEquals(0, cache.update(name("b")));
		assertEquals("b", cache.get().getString("name"));
		// update stores a changed copy. The Param first put is left unchanged.
		assertEquals("a", a.getString("name"));
		// -3 means nothing matched. It is also returned when the cache is empty.
		assertEquals(-3, cache.update(name("c"), id(2)));
		assertEquals(0, cache.update(name("c"), id(1)));
		assertEquals("c", cache.get().getString("name"));
		assertEquals(3, inited.size());
		assertSame(cache.get(), inited.get(2));

		cache.clear();
		assertNull(cache.get());
		assertEquals(-3, cache.update(name("d")));
	}

	@Test
	public void paramCache1()
	{
		ParamCache1 cache = new ParamCache1();
		assertEquals(0, cache.put(1, p(1, "a")));
		assertEquals(0, cache.put(list(p(2, "b"), p(3, "b")), "id"));
		// A list item without the key field gives -2, and none of the list is added.
		assertEquals(-2, cache.put(list(new Param().setString("name", "x")), "id"));
		assertEquals(3, cache.size());
		assertEquals("a", cache.get(1).getString("name"));
		assertEquals(Integer.valueOf(2), cache.get(id(2)).getInt("id"));
		assertNull(cache.get(id(9)));
		assertEquals(3, cache.getList().size());
		assertEquals(2, cache.getList(new ParamMatcher("name", ParamMatcher.EQ, "b")).size());

		assertEquals(0, cache.update(1, name("z")));
		assertEquals("z", cache.get(1).getString("name"));
		assertEquals(-3, cache.update(9, name("z")));
		// An update by matcher changes every matching entry, so both ids 2 and 3 are renamed.
		cache.update(name("y"), new ParamMatcher("name", ParamMatcher.EQ, "b"));
		assertEquals("y", cache.get(3).getString("name"));

		cache.remove(2);
		assertFalse(cache.containsKey(2));
		assertTrue(cache.containsKey(3));
		assertEquals(2, cache.size());
	}

	// 过期: ParamCache1按单条, ParamCache2/3按下一级的放入时间
	@Test
	public void expiredEntriesAreGone() throws InterruptedException
	{
		ParamCache1 cache1 = new ParamCache1(null, false, 1);
		ParamCache2 cache2 = new ParamCache2(null, false, 1);
		ParamCache3 cache3 = new ParamCache3(null, false, 1);
		cache1.put(1, p(1, "a"));
		cache2.put(1, 1, p(1, "a"));
		cache3.put(1, 1, 1, p(1, "a"));
		// Waits until more than one second past the time entry 1 was cached.
		waitPast(cache1.getCacheTime(1), 1);

		cache1.put(2, p(2, "b"));
		// 先遇到已过期的1, 仍找到未过期的2
		assertEquals(Integer.valueOf(2), cache1.get(new ParamMatcher("id", ParamMatcher.GT, 0)).getInt("id"));
		assertNull(cache1.get(1));
		assertFalse(cache1.containsKey(1));
		assertNotNull(cache1.get(2));
		assertNull(cache2.get(1, 1));
		assertFalse(cache2.containsKey(1));
		assertNull(cache3.get(1));
		assertNull(cache3.get(1, 1, 1));
	}

	@Test
	public void paramCache2And3()
	{
		ParamCache2 cache2 = new ParamCache2();
		assertEquals(0, cache2.put("k1", list(p(1, "a"), p(2, "b")), "id"));
		assertEquals(0, cache2.put("k2", 1, p(1, "c")));
		assertEquals("b", cache2.get("k1", 2).getString("name"));
		assertEquals("a", cache2.get("k1", id(1)).getString("name"));
		assertEquals(2, cache2.getList("k1").size());
		assertEquals(1, cache2.getList("k1", id(2)).size());
		assertEquals(0, cache2.update("k1", 1, name("z")));
		assertEquals("z", cache2.get("k1", 1).getString("name"));
		assertEquals(0, cache2.remove("k1", 2));
		assertNull(cache2.get("k1", 2));
		cache2.clear("k1");
		assertFalse(cache2.containsKey("k1"));
		// clear(key) drops the whole first-level key. size counts first-level keys only.
		assertEquals(1, cache2.size());

		// 设了过期时间, 未过期的get(key1)也要拿到
		ParamCache3 cache3 = new ParamCache3(null, false, 60);
		assertEquals(0, cache3.put("a", "k1", list(p(1, "a"), p(2, "b")), "id"));
		assertEquals(0, cache3.put("a", "k2", 1, p(1, "c")));
		// 查一个没有的key2不连带丢掉key1下未过期的缓存
		assertNull(cache3.get("a", "zz", 10));
		assertFalse(cache3.containsKey("a", "zz"));
		// get(key1) returns the second-level map: k1 and k2.
		assertEquals(2, cache3.get("a").size());
		assertEquals("b", cache3.get("a", "k1", 2).getString("name"));
		assertEquals("a", cache3.get("a", "k1", id(1)).getString("name"));
		assertEquals(1, cache3.getList("a", "k1", id(2)).size());
		assertEquals(0, cache3.update("a", "k2", 1, name("z")));
		assertEquals("z", cache3.get("a", "k2", 1).getString("name"));
		assertEquals(0, cache3.remove("a", "k1", 1));
		assertEquals(1, cache3.getList("a", "k1").size());
		assertTrue(cache3.containsKey("a", "k2"));
		cache3.clear("a");
		assertNull(cache3.get("a"));
		assertEquals(0, cache3.size());
	}

	@Test
	public void paramListCache0And1()
	{
		FaiList<Param> inited = new FaiList<Param>();
		ParamListCache0 cache0 = new ParamListCache0(param -> inited.add(param), true);
		assertEquals(0, cache0.put(list(p(1, "a"), p(2, "b"))));
		assertEquals(0, cache0.add(p(3, "c")));
		// add和put一样: 回调看到它, 只读缓存里的记录只读
		assertSame(cache0.get().get(2), inited.get(2));
		assertTrue(cache0.get().get(2).getReadOnly());
		assertEquals(0, cache0.update(name("z"), id(2)));
		assertEquals(-3, cache0.update(name("z"), id(9)));
		assertEquals(list(p(1, "a"), p(2, "z"), p(3, "c")), cache0.get());
		assertEquals(0, cache0.remove(id(1)));
		assertEquals(-3, cache0.remove(id(1)));
		// Each put item, the add and the one successful update reach the callback: 2 + 1 + 1 = 4.
		// Removes and failed updates do not.
		assertEquals(4, inited.size());
		assertEquals(0, cache0.update(name("y")));
		// An update with no matcher changes every record.
		assertEquals(list(p(2, "y"), p(3, "y")), cache0.get());
		cache0.clear();
		assertNull(cache0.get());

		ParamListCache1 cache1 = new ParamListCache1();
		assertEquals(0, cache1.put("k", list(p(1, "a"), p(2, "b"))));
		assertEquals(0, cache1.add("k", p(3, "b")));
		assertEquals(0, cache1.add("n", p(4, "d")));
		assertEquals(3, cache1.get("k").size());
		assertEquals(Integer.valueOf(2), cache1.getFirst("k", new ParamMatcher("name", ParamMatcher.EQ, "b")).getInt("id"));
		assertEquals(2, cache1.getList("k", new ParamMatcher("name", ParamMatcher.EQ, "b")).size());
		// An empty matcher matches every record.
		assertEquals(3, cache1.getList("k", new ParamMatcher()).size());
		assertEquals(0, cache1.update("k", name("z"), id(1)));
		assertEquals("z", cache1.getFirst("k", id(1)).getString("name"));
		assertEquals(0, cache1.remove("k", id(1)));
		assertNull(cache1.getFirst("k", id(1)));
		assertEquals(-3, cache1.update("x", name("z")));
		cache1.clear("k");
		assertNull(cache1.get("k"));
		assertEquals(1, cache1.get("n").size());
		cache1.clear();
		assertEquals(0, cache1.size());
	}

	private static boolean waitEmpty(ParamCache1 c1, ParamCache2 c2, ParamCache3 c3, ParamListCache1 lc1)
			throws InterruptedException
	{
		// Polls for up to 40 × 100 ms = 4 s before giving up.
		for (int i = 0; i < 40; i++)
		{
			if (c1.size() + c2.size() + c3.size() + lc1.size() == 0)
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void recycleDropsIdleEntries() throws InterruptedException
	{
		ParamCache1 c1 = new ParamCache1();
		ParamCache2 c2 = new ParamCache2();
		ParamCache3 c3 = new ParamCache3();
		ParamListCache1 lc1 = new ParamListCache1();
		c1.put(1, p(1, "a"));
		// Entries under string keys are recycled as well as those under int keys.
		c1.put("s", p(2, "a"));
		c2.put(1, 1, p(1, "a"));
		c3.put(1, 1, 1, p(1, "a"));
		lc1.put(1, list(p(1, "a")));
		ParamCache1 kept = new ParamCache1();
		kept.put(1, p(1, "a"));

		ParamCacheRecycle recycle = new ParamCacheRecycle("test-recycle", 1, 1, new PosReadWriteLockPool(4));
		recycle.addParamCache("c1", c1);
		recycle.addParamCache("c2", c2);
		recycle.addParamCache("c3", c3);
		recycle.addParamCache("lc1", lc1);
		// This recycler gets 3600 where the others get 1, and its entry must survive the same
		// wait.
		new ParamCacheRecycle("test-kept", 3600, 1).addParamCache("kept", kept);

		assertTrue(waitEmpty(c1, c2, c3, lc1));
		assertEquals(1, kept.size());
	}

	// 回收要先拿到key的写锁
	@Test
	public void recycleWaitsForTheKeyLock() throws InterruptedException
	{
		PosReadWriteLock lock = new PosReadWriteLock(4);
		ParamCache1 c1 = new ParamCache1();
		c1.put(5, p(5, "a"));
		// Key 5 is expected to map to position 1 of the 4 lock positions, so holding this read
		// lock blocks recycling of that key.
		lock.readLock(1);
		try
		{
			new ParamCacheRecycle("test-lock", 1, 1, lock).addParamCache("c1", c1);
			// 1.5 s is past the 1 s setting, yet the entry stays while the lock is held.
			Thread.sleep(1500);
			assertTrue(c1.containsKey(5));
		}
		finally
		{
			lock.readUnlock(1);
		}
		// Once the lock is released, the held-back entry is recycled.
		assertTrue(waitEmpty(c1, new ParamCache2(), new ParamCache3(), new ParamListCache1()));
	}
}
