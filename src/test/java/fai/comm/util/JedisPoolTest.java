/*
 * Checks the JedisPool wrapper against a running Redis: its size limit, reuse of returned
 * connections, replacement of broken or disconnected ones, a null result when the server cannot be
 * reached, and that destory ends the thread the pool starts.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import redis.clients.jedis.Jedis;

// 需要Redis: 见.ci/redis, 地址取系统属性fai.test.redis.host/fai.test.redis.port
public class JedisPoolTest
{
	static final String HOST = System.getProperty("fai.test.redis.host", "127.0.0.1");
	static final int PORT = Integer.getInteger("fai.test.redis.port", 6380);

	@Test
	public void getAndReturnResources()
	{
		JedisPool pool = new JedisPool("test", 2, HOST, PORT);
		String key = "test:jedispool:" + System.nanoTime();
		try
		{
			Jedis a = pool.getResource();
			Jedis b = pool.getResource();
			assertEquals(2, pool.getUsedSize());
			a.setex(key, 60, "v");
			assertEquals("v", b.get(key));
			// With both slots in use, getResource returns null rather than waiting.
			assertNull(pool.getResource());

			pool.returnResource(a);
			assertEquals(1, pool.getUsedSize());
			// A returned connection is handed out again as the same object.
			assertSame(a, pool.getResource());
			// returnBrokenResource disconnects the connection and frees its slot, so the next call
			// opens a new one.
			pool.returnBrokenResource(b);
			assertFalse(b.isConnected());
			Jedis c = pool.getResource();
			assertNotSame(b, c);
			assertEquals("v", c.get(key));
			assertEquals(2, pool.getUsedSize());
		}
		finally
		{
			pool.destory();
		}
		// After destory, no connection counts as used.
		assertEquals(0, pool.getUsedSize());
	}

	// 断掉的空闲连接不再给出; 连不上时给null
	@Test
	public void skipsDisconnectedAndUnreachable()
	{
		Param cfg = new Param();
		cfg.setInt(JedisPool.Cfg.MAX_SIZE, 3);
		cfg.setString(JedisPool.Cfg.IP, HOST);
		cfg.setInt(JedisPool.Cfg.PORT, PORT);
		JedisPool pool = new JedisPool("test", cfg);
		try
		{
			Jedis a = pool.getResource();
			a.disconnect();
			pool.returnResource(a);
			Jedis b = pool.getResource();
			assertNotSame(a, b);
			assertEquals("PONG", b.ping());
			assertEquals(1, pool.getUsedSize());
		}
		finally
		{
			pool.destory();
		}

		// Nothing listens on port 1, so getResource returns null instead of throwing.
		JedisPool down = new JedisPool("test-down", 3, "127.0.0.1", 1, 500);
		assertNull(down.getResource());
	}

	// destory后监视线程也结束
	@Test
	public void destoryStopsTheMonitor() throws InterruptedException
	{
		// The threads started by the constructor are found as the difference between two snapshots
		// of live threads taken before and after it.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		JedisPool pool = new JedisPool("test", 2, HOST, PORT);
		Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		assertFalse(started.isEmpty());
		pool.destory();
		for (Thread th : started)
		{
			// Each thread gets up to 2 seconds to end after destory.
			th.join(2000);
			assertFalse(th.isAlive());
		}
	}
}
