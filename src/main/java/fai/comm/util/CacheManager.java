/*
 * Wraps a pooled Redis connection with typed cache operations: plain strings, serialized Param
 * records stored whole or as fields of a hash keyed by record id, lists and sets. Each public
 * method borrows a connection through getJedis and hands it back in a finally block. It uses
 * release on the normal path, or releaseBroken after an exception, and then nulls the local
 * reference so the finally release does nothing. Many reads and writes reset the key's TTL to
 * m_expireSeconds. Decoded records must carry the paramKey the caller expects, or the read fails.
 * When a record write fails, the whole key is deleted through del(key); if that delete fails, the
 * key is marked in the STATUS_KEY hash, and later successful writes clear the mark through
 * removeStatus.
 */
package fai.comm.util;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Every connection taken from getJedis must go back to the pool exactly once, through release or
 * releaseBroken. Callers that hold it in a Ref rely on those methods nulling Ref.value, so that a
 * second hand-back becomes a no-op.
 */
public class CacheManager
{
	/**
	 * Name of the Redis hash whose fields are cache keys that del(key) failed to remove, each
	 * valued with the millisecond time written by recordStatus; removeStatus deletes a key's field
	 * after a successful write or delete.
	 */
	public static final String STATUS_KEY = "dirty-key";

	/**
	 * Millisecond thresholds for logTime: a call is logged when its whole duration exceeds
	 * TOTAL_TIME or its Redis round trip exceeds CACHE_TIME.
	 */
	public static final int TOTAL_TIME = 200;
	public static final int CACHE_TIME = 50;
	/**
	 * Records per hash-write batch in putInfoList; lpush with a list only logs when this size is
	 * exceeded.
	 */
	public static final int BULK_MAX_ARG_LEN = 500000;

	/**
	 * Names of the entries the Param-based constructor reads from its configuration Param.
	 */
	public static final class Cfg
	{
		public static final String NAME = "name";
		public static final String IP = "ip";
		public static final String PORT = "port";
		public static final String MAX_ACTIVE = "maxActive";
		public static final String MIN_IDLE = "minIdle";
		public static final String MAX_IDLE = "maxIdle";
		public static final String EXPIRE = "expire";
		public static final String TIMEOUT = "timeout";
	}

	/**
	 * Sets up the pool limits and connection tests before creating the pool; the seconds argument
	 * becomes the TTL that most methods apply after touching a key.
	 */
	public CacheManager(String ip, int port, int timeout, int maxActive, int maxIdle, int minIdle, // 网络参数
			boolean testOnBorrow, boolean testOnReturn, // redis参数
			int seconds)// 数据参数
	{
		m_config.setMaxTotal(maxActive);
		m_config.setMaxIdle(maxIdle);
		m_config.setMinIdle(minIdle);
		m_config.setTestOnBorrow(testOnBorrow);
		m_config.setTestOnReturn(testOnReturn);

		// The pool is created with a fixed 5000 ms socket timeout.
		m_jedisPool = new redis.clients.jedis.JedisPool(m_config, ip, port, 5 * 1000);
		m_expireSeconds = seconds;
	}

	/**
	 * Builds the cache from a configuration Param, testing connections on borrow but not on
	 * return.
	 */
	public CacheManager(String svr_name, Param cacheParam)
	{
		// A missing EXPIRE falls back to 30 * 1000 = 30000, which is stored as the TTL in seconds.
		this(cacheParam.getString(Cfg.IP),// ip
				cacheParam.getInt(Cfg.PORT),// port
				cacheParam.getInt(Cfg.TIMEOUT, 5 * 1000),// timeout
				cacheParam.getInt(Cfg.MAX_ACTIVE),// maxActive
				cacheParam.getInt(Cfg.MAX_IDLE),// maxIdle
				cacheParam.getInt(Cfg.MIN_IDLE),// minIdle
				true, /* testOnBorrow */ false,/* testOnReturn */
				cacheParam.getInt(Cfg.EXPIRE, 30 * 1000));// 数据参数

		// A NAME entry in the configuration overrides svr_name; the resulting name appears in
		// every log line and alarm.
		m_svr_name = cacheParam.getString(Cfg.NAME, svr_name);
		// Fills the shared EMPTY_MAP that putInfoList(true, ...) writes as the marker for an empty
		// record set.
		EMPTY_MAP.put("", "");
	}

	/**
	 * Borrows a connection and returns it only if it reports connected; otherwise it returns null
	 * after logging. A null result means the caller has nothing to release.
	 */
	public Jedis getJedis()
	{
		Jedis jedis = null;
		try
		{
			jedis = m_jedisPool.getResource();
			if (jedis == null)
			{
				Log.logErr("no jedis available err;svr=%s;", m_svr_name);
				return null;
			}

			// A connection the pool hands out disconnected is not usable, so it is returned as
			// broken to make the pool discard it rather than lend it again.
			if (jedis.isConnected())
				return jedis;

			Log.logErr("no jedis available err;svr=%s;", m_svr_name);
			Oss.logAlarm("svr=" + m_svr_name + ";no jedis available err");
			m_jedisPool.returnBrokenResource(jedis);
		}
		catch (Exception e)
		{
			Log.logErr(e, " get jedis instance err;svr=%s;", m_svr_name);
			Oss.logAlarm("svr=" + m_svr_name + " get jedis instance err");

			if (jedis != null)
				m_jedisPool.returnBrokenResource(jedis);
		}

		return null;
	}

	/**
	 * Returns a healthy connection to the pool; null is ignored, which lets finally blocks call
	 * this after a catch has already nulled the reference.
	 */
	public void release(Jedis jedis)
	{
		try
		{
			if (jedis != null)
				m_jedisPool.returnResource(jedis);
		}
		catch (Exception e)
		{
			Log.logErr(e, "release jedis conn err;svr=%s;", m_svr_name);
			Oss.logAlarm("svr=" + m_svr_name + "; release jedis conn err");
		}
	}

	/**
	 * Returns a connection that failed mid-command so the pool destroys it instead of reusing it.
	 */
	public void releaseBroken(Jedis jedis)
	{
		try
		{
			if (jedis != null)
				m_jedisPool.returnBrokenResource(jedis);
		}
		catch (Exception e)
		{
			Log.logErr(e, "release jedis conn err;svr=%s;", m_svr_name);
			Oss.logAlarm("svr=" + m_svr_name + "; release jedis conn err");
		}
	}

	/**
	 * Ref-based release used where a connection is handed back early, as in getParam and hmget,
	 * and the finally block must not hand it back again.
	 */
	public void release(Ref<Jedis> ref)
	{
		try
		{
			if (ref == null)
				return;

			Jedis jedis = ref.value;
			if (jedis != null)
			{
				m_jedisPool.returnResource(jedis);
				// Clearing the Ref after returning the connection turns any later release or
				// releaseBroken on the same Ref into a no-op, so the connection cannot go back to
				// the pool twice.
				ref.value = null;
			}
		}
		catch (Exception e)
		{
			Log.logErr(e, "release jedis conn err;svr=%s;", m_svr_name);
			Oss.logAlarm("svr=" + m_svr_name + "; release jedis conn err");
		}
	}

	/**
	 * Same as release(Ref) but destroys the connection; after an early release Ref.value is null
	 * and this does nothing.
	 */
	public void releaseBroken(Ref<Jedis> ref)
	{
		try
		{
			if (ref == null)
				return;

			Jedis jedis = ref.value;
			if (jedis != null)
			{
				m_jedisPool.returnBrokenResource(jedis);
				ref.value = null;
			}
		}
		catch (Exception e)
		{
			Log.logErr(e, "release jedis conn err;svr=%s;", m_svr_name);
			Oss.logAlarm("svr=" + m_svr_name + "; release jedis conn err");
		}
	}

	/**
	 * Stores the key with an empty value and no dirty-mark handling.
	 */
	public boolean set(String key)
	{
		return set(key, "");
	}

	/**
	 * Plain set that leaves any STATUS_KEY mark for the key untouched.
	 */
	public boolean set(String key, String value)
	{
		return set(key, value, false);
	}

	/**
	 * Writes a string value and resets its TTL; returns true only when SET replies OK.
	 */
	public boolean set(String key, String value, boolean handleDirty)
	{
		if (key == null || value == null)
		{
			Log.logErr("arg err;svr=%s;", m_svr_name);
			return false;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
			return false;

		try
		{
			// EXPIRE is sent after SET, so the key's TTL is m_expireSeconds whatever TTL it had
			// before.
			boolean code = jedis.set(key, value).equals("OK");
			jedis.expire(key, m_expireSeconds);

			return code;
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			// Nulling the local makes the finally release a no-op and makes removeStatus borrow a
			// fresh connection instead of using the broken one.
			jedis = null;

			Log.logErr(e, "set err;svr=%s;", m_svr_name);
			return false;
		}
		finally
		{
			// Clearing the dirty mark runs even when the write failed.
			if (handleDirty)
				removeStatus(jedis, key);

			release(jedis);
		}
	}

	/**
	 * Unlike most methods here, read failures surface as exceptions: a null key throws
	 * IllegalArgumentException and a missing connection throws JedisConnectionException. A missing
	 * key yields null without refreshing any TTL.
	 */
	public String get(String key) throws Exception
	{
		if (key == null)
		{
			Log.logErr("arg err;svr=%s;", m_svr_name);
			throw new IllegalArgumentException();
		}

		Jedis jedis = getJedis();
		if (jedis == null)
			throw new JedisConnectionException("jedis is null");

		try
		{
			return jedis.get(key);
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "get err;svr=%s;", m_svr_name);
			throw e;
		}
		finally
		{
			release(jedis);
		}
	}

	/**
	 * Stores a serialized Param only if the key is absent; returns true only when this call
	 * created the key.
	 */
	public boolean setnxParam(String key, Param param, int paramKey, ParamDef def)
	{
		long s = System.currentTimeMillis();
		boolean flag = false;

		if (key != null && param != null && def != null)
		{
			FaiBuffer buf = new FaiBuffer();
			// toBuffer returns 0 on success; any other code aborts before a connection is
			// borrowed.
			int rt = param.toBuffer(buf, paramKey, def);

			// The buffer's backing array can be longer than the data written, so only bytes up to
			// limit() are stored.
			byte[] bytearr = Arrays.copyOfRange(buf.buffer().array(), 0, buf.buffer().limit());

			if (rt != 0)
			{
				Log.logErr("set to buffer err;svr=%s", m_svr_name);
				return false;
			}

			Jedis jedis = getJedis();
			if (jedis == null)
			{
				Log.logErr("no jedis conn available;svr=%s", m_svr_name);
				return false;
			}

			try
			{
				Long res = jedis.setnx(key.getBytes(), bytearr);
				// SETNX replies 1 only when it created the key, so an existing value keeps its own
				// TTL and the call returns false.
				if (res == 1)
				{
					jedis.expire(key, m_expireSeconds);
					flag = true;
				}
			}
			catch (Exception e)
			{
				releaseBroken(jedis);
				jedis = null;

				Log.logErr(e, "setnxParam err;key=%s;svr=%s", key, m_svr_name);
				flag = false;
			}
			finally
			{
				release(jedis);
			}

			long e = System.currentTimeMillis();
			logTime("setnxParam ", key, e - s, 0);
			return flag;
		}

		Log.logErr("arg err;svr=%s", m_svr_name);
		return false;
	}

	/**
	 * Serializes and stores a Param through the private overload, holding the connection in a Ref
	 * so the failure path can destroy it and clear the reference in one step.
	 */
	public boolean setParam(String key, Param param, int paramKey, ParamDef def, boolean handleDirty)
	{
		long s = System.currentTimeMillis();
		boolean flag = false;

		if (key != null && param != null && def != null)
		{
			Jedis jedis = getJedis();
			if (jedis == null)
			{
				Log.logErr("no jedis conn available;svr=%s", m_svr_name);
				return false;
			}

			Ref<Jedis> ref = new Ref<Jedis>(jedis);
			try
			{
				flag = setParam(key, ref, param, paramKey, def);
			}
			catch (Exception e)
			{
				releaseBroken(ref);

				Log.logErr(e, "set err;key=%s;svr=%s", key, m_svr_name);
				flag = false;
			}
			finally
			{
				// After releaseBroken the Ref holds null, so removeStatus borrows its own
				// connection for the STATUS_KEY update.
				if (handleDirty)
					removeStatus(ref.value, key);

				release(ref);
			}

			long e = System.currentTimeMillis();
			logTime("set info ", key, e - s, 0);
			return flag;
		}

		Log.logErr("arg err;svr=%s", m_svr_name);
		return false;
	}

	/**
	 * Default form clears the key's dirty mark after writing.
	 */
	public boolean setParam(String key, Param param, int paramKey, ParamDef def)
	{
		return setParam(key, param, paramKey, def, true);
	}

	/**
	 * Does the SET on the caller's connection; on a non-OK reply it deletes the key with del,
	 * which borrows a second connection. Redis errors propagate to the caller, which owns the
	 * connection.
	 */
	private boolean setParam(String key, Ref<Jedis> jedisRef, Param param, int paramKey, ParamDef def)
			throws Exception
	{
		long s = System.currentTimeMillis();
		boolean flag = false;

		if (key != null && param != null && def != null)
		{
			FaiBuffer buf = new FaiBuffer();
			int rt = param.toBuffer(buf, paramKey, def);
			if (rt != 0)
			{
				Log.logErr("set to buffer err;svr=%s", m_svr_name);
				return false;
			}

			Jedis jedis = jedisRef.value;

			byte[] bytearr = Arrays.copyOfRange(buf.buffer().array(), 0, buf.buffer().limit());
			String res = jedis.set(key.getBytes(), bytearr);

			if (res.equals("OK"))
			{
				jedis.expire(key, m_expireSeconds);
				flag = true;
			}

			if (!flag)
				del(key);

			long e = System.currentTimeMillis();
			logTime("set info ", key, e - s, 0);
			return flag;
		}

		Log.logErr("arg err;svr=%s", m_svr_name);
		return false;
	}

	/**
	 * Reads and decodes a Param stored with setParam. It throws on a null key or missing
	 * connection, returns null when the key is absent or empty, and returns null when decoding
	 * fails or the stored paramKey differs.
	 */
	public Param getParam(String key, int paramKey, ParamDef def)
	{
		if (key == null)
			throw new JedisDataException("arg err");

		Jedis jedis = getJedis();
		Param param = null;

		if (jedis == null)
			throw new JedisConnectionException("no jedis available");

		Ref<Jedis> ref = new Ref<Jedis>(jedis);
		try
		{
			long s = System.currentTimeMillis();
			long s1 = System.currentTimeMillis();

			byte[] res = jedis.get(key.getBytes());
			// Returning here leaves the connection in the Ref, and the finally block hands it
			// back.
			if (res == null || res.length == 0)
				return null;

			jedis.expire(key, m_expireSeconds);

			// The connection goes back to the pool before decoding, so it is not held while the
			// bytes are parsed; the Ref is nulled so the catch and finally blocks skip it.
			release(ref);

			long e1 = System.currentTimeMillis();

			ByteBuffer buf = ByteBuffer.wrap(res);
			Ref<Integer> keyRef = new Ref<Integer>();

			param = new Param();
			int rt = param.fromBuffer(buf, keyRef, def);

			// The decoded record carries the paramKey it was written with; a different key means
			// the bytes belong to another record type and the result is discarded.
			if (rt != 0 || keyRef.value.intValue() != paramKey)
			{
				param = null;
				Log.logErr("getParam err;svr=%s", m_svr_name);
			}

			long e = System.currentTimeMillis();
			logTime("getParam ", key, e - s, e1 - s1);
		}
		catch (JedisException e)
		{
			releaseBroken(ref);

			Log.logErr(e, "getParam err;svr=%s", m_svr_name);
			throw e;
		}
		catch (Exception e)
		{
			releaseBroken(ref);

			Log.logErr(e, "getParam err;svr=%s", m_svr_name);
			return param;
		}
		finally
		{
			release(ref);
		}

		return param;
	}

	/**
	 * Default form clears the key's dirty mark after the write.
	 */
	public boolean updateParam(String key, ParamUpdater updater, int paramKey, ParamDef def)
	{
		return updateParam(key, updater, paramKey, def, true);
	}

	/**
	 * Read-modify-write on a whole-value Param: getParam, then the updater, then setParam. A
	 * missing key, a decode failure or a thrown exception all give false, and the finally block
	 * then deletes the key.
	 */
	public boolean updateParam(String key, ParamUpdater updater, int paramKey, ParamDef def, boolean handleDirty)
	{
		long s = System.currentTimeMillis();
		boolean flag = false;

		if (updater == null || key == null)
		{
			Log.logErr("arg err;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			Param param = getParam(key, paramKey, def);
			if (param == null)
			{
				flag = false;
				return flag;
			}

			// The Param returned by the updater is what gets written back.
			Param data = updater.update(param, false);

			flag = setParam(key, data, paramKey, def, handleDirty);
		}
		catch (Exception e)
		{
			Log.logErr(e, "updateSingle err;key=%s;svr=%s", key, m_svr_name);
			flag = false;
		}
		finally
		{
			// Runs for every false outcome, including the case where the key was simply absent.
			if (!flag)
			{
				del(key);
				Log.logErr("updateSingle err;key=%s;svr=%s", key, m_svr_name);
			}
		}

		long e = System.currentTimeMillis();
		logTime("updateSingle ", key, e - s, 0);

		return flag;
	}

	// -----------------------------------list access interface---------------------------------------
	public boolean setList(String key, FaiList list, int paramKey, ParamDef def, boolean handleDirty)
	{
		// Serializes a list before borrowing a connection, then stores it through the private
		// setList using the same Ref-based failure handling as setParam.
		long s = System.currentTimeMillis();
		boolean flag = false;

		if (key != null && list != null && def != null)
		{
			FaiBuffer buf = new FaiBuffer();
			int rt = list.toBuffer(buf, paramKey, def);
			if (rt != 0)
			{
				Log.logErr("list to buffer err;svr=%s", m_svr_name);
				return false;
			}

			byte[] bytearr = Arrays.copyOfRange(buf.buffer().array(), 0, buf.buffer().limit());

			Jedis jedis = getJedis();
			if (jedis == null)
			{
				Log.logErr("no jedis conn available;svr=%s", m_svr_name);
				return false;
			}

			Ref<Jedis> jedisRef = new Ref<Jedis>(jedis);
			try
			{
				flag = setList(key, jedisRef, bytearr, paramKey, def);
			}
			catch (Exception e)
			{
				Log.logErr(e, "set list err;key=%s;svr=%s", key, m_svr_name);
				flag = false;

				releaseBroken(jedisRef);
			}
			finally
			{
				if (handleDirty)
					removeStatus(jedisRef.value, key);

				release(jedisRef);
			}

			long e = System.currentTimeMillis();
			logTime("set list ", key, e - s, 0);
			return flag;
		}

		Log.logErr("arg err;svr=%s", m_svr_name);
		return false;
	}

	/**
	 * Default form clears the key's dirty mark after the write.
	 */
	public boolean setList(String key, FaiList list, int paramKey, ParamDef def)
	{
		return setList(key, list, paramKey, def, true);
	}

	private boolean setList(String key, Ref<Jedis> jedisRef, byte[] bytearr, int paramKey, ParamDef def)
			throws Exception
	{
		// SET on the caller's connection; a non-OK reply deletes the key through del on a separate
		// connection. Exceptions propagate to the caller.
		long s = System.currentTimeMillis();
		boolean flag = false;

		if (key != null && bytearr != null && def != null)
		{
			Jedis jedis = jedisRef.value;
			String res = jedis.set(key.getBytes(), bytearr);

			if (res.equals("OK"))
			{
				jedis.expire(key, m_expireSeconds);
				flag = true;
			}

			if (!flag)
			{
				del(key);
				Log.logErr("set err;key=%s;svr=%s", key, m_svr_name);
			}

			long e = System.currentTimeMillis();
			logTime("set list ", key, e - s, 0);
			return flag;
		}

		Log.logErr("arg err;svr=%s", m_svr_name);
		return false;
	}

	/**
	 * Returns null when no connection is available rather than throwing; read errors are rethrown
	 * after the connection is destroyed.
	 */
	public FaiList getList(String key, int paramKey, ParamDef def) throws Exception
	{
		Jedis jedis = getJedis();
		FaiList list = null;

		if (jedis == null)
		{
			Log.logErr(" no jedis available;svr=%s", m_svr_name);
			return null;
		}

		Ref<Jedis> jedisRef = new Ref<Jedis>(jedis);

		try
		{
			list = getList(key, jedisRef, paramKey, def);
		}
		catch (Exception e)
		{
			releaseBroken(jedisRef);

			Log.logErr(e, "get list err;svr=%s", m_svr_name);
			throw e;

		}
		finally
		{
			release(jedisRef);
		}

		return list;
	}

	public FaiList getList(String key, Ref<Jedis> jedisRef, int paramKey, ParamDef def) throws Exception
	{
		// Reads and decodes a list on the caller's connection. When a value is found, the
		// connection goes back to the pool and Ref.value is nulled before decoding. When the key
		// is missing or the arguments are bad, the connection stays with the caller.
		long s = System.currentTimeMillis();

		FaiList list = new FaiList();

		if (key == null || def == null)
		{
			Log.logErr("get  arg err;svr=%s", m_svr_name);
			return null;
		}

		Jedis jedis = jedisRef.value;
		long s1 = System.currentTimeMillis();

		byte[] res = jedis.get(key.getBytes());
		if (res == null || res.length == 0)
			return null;

		jedis.expire(key, m_expireSeconds);

		release(jedisRef);

		long e1 = System.currentTimeMillis();

		ByteBuffer buf = ByteBuffer.wrap(res);
		Ref<Integer> keyRef = new Ref<Integer>();

		int rt = list.fromBuffer(buf, keyRef, def);

		// A decode failure or a paramKey mismatch gives null rather than a partly filled list.
		if (rt != 0 || keyRef.value.intValue() != paramKey)
		{
			list = null;
			Log.logErr("getList err;svr=%s", m_svr_name);
		}

		long e = System.currentTimeMillis();
		logTime("get list ", key, e - s, e1 - s1);

		return list;
	}

	/**
	 * Like set but also requires EXPIRE to reply 1, so the result is true only when both the value
	 * and its TTL were applied.
	 */
	public boolean setAndExpire(String key, String value)
	{
		if (value == null || key == null)
		{
			Log.logErr("arg err;svr=%s;", m_svr_name);
			return false;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("no jedis available;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			boolean code = jedis.set(key, value).equals("OK");
			boolean res = (jedis.expire(key, m_expireSeconds) == 1);

			return code && res;
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "set err;svr=%s;", m_svr_name);
			return false;
		}
		finally
		{
			release(jedis);
		}
	}

	/**
	 * Sets the value only if absent and applies no TTL, so the key persists until removed.
	 */
	public boolean setnx(String key, String value)
	{
		if (value == null || key == null)
		{
			Log.logErr("set err;svr=%s;", m_svr_name);
			return false;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("no jedis available;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			return jedis.setnx(key, value) == 1;
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "setnx err;svr=%s;", m_svr_name);
			return false;
		}
		finally
		{
			release(jedis);
		}
	}

	/**
	 * Reads a string without resetting its TTL. It returns 0 on success, with ref.value left null
	 * when the key is absent, and -1 on a null key, a missing connection or a Redis error.
	 */
	public int getInfoNoExpire(String key, Ref<String> ref)
	{
		int rt = -1;

		if (key == null)
		{
			Log.logErr("get err;svr=%s;", m_svr_name);
			return rt;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("no jedis available;svr=%s", m_svr_name);
			return rt;
		}

		try
		{
			ref.value = jedis.get(key);
			return 0;
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "CacheManager get err;svr=%s;", m_svr_name);
			return rt;
		}
		finally
		{
			release(jedis);
		}
	}

	/**
	 * Status-code form of lpush: 0 on success, -1 on bad arguments, no connection or an error,
	 * instead of throwing.
	 */
	@Deprecated
	public int LPush(String key, String value)
	{
		int rt = -1;

		if (value == null || key == null)
		{
			Log.logErr("LPush err;svr=%s;", m_svr_name);
			return rt;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("no jedis available;svr=%s", m_svr_name);
			return rt;
		}

		try
		{
			long res = jedis.lpush(key, value);
			if (res <= 0)
				return 0;

			jedis.expire(key, m_expireSeconds);
			return 0;
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "Lpush err;svr=%s;", m_svr_name);
			return rt;
		}
		finally
		{
			release(jedis);
		}
	}

	/**
	 * Pushes one value to the head of a list and resets the TTL; failures throw rather than return
	 * a code.
	 */
	public int lpush(String key, String value) throws JedisException, IllegalArgumentException
	{
		if (key == null)
		{
			Log.logErr("arg err;svr=%s;", m_svr_name);
			throw new IllegalArgumentException();
		}

		Jedis jedis = getJedis();
		if (jedis == null)
			throw new JedisConnectionException("jedis is null");

		try
		{
			long res = jedis.lpush(key, value);
			if (res <= 0)
				return 0;

			jedis.expire(key, m_expireSeconds);
			return 0;
		}
		catch (JedisException e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "lpush err;svr=%s;", m_svr_name);
			throw e;
		}
		finally
		{
			release(jedis);
		}
	}

	/**
	 * Pushes every value in one pipelined round trip; since each LPUSH goes to the head,
	 * ["a","b","c"] ends up as c, b, a. The TTL is reset after the sync.
	 */
	public int lpush(String key, FaiList<String> valueList) throws JedisException, IllegalArgumentException
	{
		if (key == null || valueList == null)
		{
			Log.logErr("arg err;svr=%s;", m_svr_name);
			throw new IllegalArgumentException();
		}

		Jedis jedis = getJedis();
		if (jedis == null)
			throw new JedisConnectionException("jedis is null");

		// Oversized lists are only logged and are still pushed in full.
		if (valueList.size() > BULK_MAX_ARG_LEN)
		{
			Log.logErr("list too long;size = " + valueList.size());

		}
		try
		{
			// Pipelined commands are buffered and sent together at sync(), so a Redis error
			// surfaces there as a JedisException.
			Pipeline pipe = jedis.pipelined();

			for (String value : valueList)
			{
				pipe.lpush(key, value);
			}

			pipe.sync();

			jedis.expire(key, m_expireSeconds);
			return 0;
		}
		catch (JedisException e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "lpush err;svr=%s;", m_svr_name);
			throw e;
		}
		finally
		{
			release(jedis);
		}
	}

	/**
	 * Trims the list to the inclusive range [start, end]; Redis errors are rethrown after the
	 * connection is destroyed.
	 */
	public int ltrim(String key, long start, long end) throws JedisException, IllegalArgumentException
	{
		if (key == null)
		{
			Log.logErr("arg err;svr=%s;", m_svr_name);
			throw new IllegalArgumentException();
		}

		Jedis jedis = getJedis();
		if (jedis == null)
			throw new JedisConnectionException("jedis is null");

		try
		{
			String res = jedis.ltrim(key, start, end);
			if (res.equals("OK"))
				return 0;

			jedis.expire(key, m_expireSeconds);
			return 0;
		}
		catch (JedisException e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "get err;svr=%s;", m_svr_name);
			throw e;
		}
		finally
		{
			release(jedis);
		}
	}

	/**
	 * Copies the inclusive range [start, end] into listRef and resets the TTL; returns 0 or
	 * throws.
	 */
	public int lrange(String key, long start, long end, Ref<List<String>> listRef) throws JedisException,
			IllegalArgumentException
	{
		if (key == null)
		{
			Log.logErr("arg err;svr=%s;", m_svr_name);
			throw new IllegalArgumentException();
		}

		Jedis jedis = getJedis();
		if (jedis == null)
			throw new JedisConnectionException("jedis is null");

		try
		{
			List<String> res = jedis.lrange(key, start, end);
			jedis.expire(key, m_expireSeconds);
			listRef.value = res;

			return 0;
		}
		catch (JedisException e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "lrange err;svr=%s;", m_svr_name);
			throw e;
		}
		finally
		{
			release(jedis);
		}
	}

	/**
	 * Trims a list to its head and returns that head; an absent key returns 0 with listRef left
	 * unchanged.
	 */
	public int getLatestList(String key, long size, Ref<List<String>> listRef) throws JedisException,
			IllegalArgumentException
	{
		int rt = -1;

		if (key == null)
		{
			Log.logErr("arg err;svr=%s;", m_svr_name);
			throw new IllegalArgumentException();
		}

		Jedis jedis = getJedis();
		if (jedis == null)
			throw new JedisConnectionException("jedis is null");

		try
		{
			if (!jedis.exists(key))
				return 0;

			// Indexes are inclusive, so size 9 keeps elements 0 to 9, that is ten elements, and
			// the lrange below returns those same ten.
			String value = jedis.ltrim(key, 0, size);

			if (!value.equals("OK"))
				return rt;

			List<String> res = jedis.lrange(key, 0, size);
			jedis.expire(key, m_expireSeconds);
			listRef.value = res;

			return 0;
		}
		catch (JedisException e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "getLatestList err;svr=%s;", m_svr_name);
			throw e;
		}
		finally
		{
			release(jedis);
		}
	}

	/**
	 * Adds a member and resets the TTL. Returns -6 without touching the TTL when SADD reports
	 * nothing added, meaning the member was already present.
	 */
	public int sadd(String key, String value) throws JedisException, IllegalArgumentException
	{
		if (key == null)
		{
			Log.logErr("arg err;svr=%s;", m_svr_name);
			throw new IllegalArgumentException();
		}

		Jedis jedis = getJedis();
		if (jedis == null)
			throw new JedisConnectionException("jedis is null");

		try
		{
			Long res = jedis.sadd(key, value);
			if (res == 0)
			{
				return -6;
			}

			jedis.expire(key, m_expireSeconds);
			return 0;
		}
		catch (JedisException e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "sadd err;svr=%s;", m_svr_name);
			throw e;
		}
		finally
		{
			release(jedis);
		}
	}

	/**
	 * Removes a member; returns -3, without a TTL reset, when SREM removed nothing because the
	 * member was not in the set.
	 */
	public int srem(String key, String value) throws JedisException, IllegalArgumentException
	{
		if (key == null)
		{
			Log.logErr("arg err;svr=%s;", m_svr_name);
			throw new IllegalArgumentException();
		}

		Jedis jedis = getJedis();
		if (jedis == null)
			throw new JedisConnectionException("jedis is null");

		try
		{
			Long res = jedis.srem(key, value);
			if (res == 0)
			{
				return -3;
			}

			jedis.expire(key, m_expireSeconds);
			return 0;
		}
		catch (JedisException e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "srem err;svr=%s;", m_svr_name);
			throw e;
		}
		finally
		{
			release(jedis);
		}
	}

	/**
	 * Copies the set into setRef and resets the TTL; an absent key yields the empty set Redis
	 * returns.
	 */
	public int smembers(String key, Ref<Set<String>> setRef) throws JedisException, IllegalArgumentException
	{
		if (key == null)
		{
			Log.logErr("arg err;svr=%s;", m_svr_name);
			throw new IllegalArgumentException();
		}

		Jedis jedis = getJedis();
		if (jedis == null)
			throw new JedisConnectionException("jedis is null");

		try
		{
			Set<String> res = jedis.smembers(key);
			setRef.value = res;

			jedis.expire(key, m_expireSeconds);
			return 0;
		}
		catch (JedisException e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "smembers err;svr=%s;", m_svr_name);
			throw e;
		}
		finally
		{
			release(jedis);
		}
	}

	/**
	 * Puts the member count in ref, 0 for an absent key, and resets the TTL.
	 */
	public int scard(String key, Ref<Long> ref) throws JedisException, IllegalArgumentException
	{
		if (key == null)
		{
			Log.logErr("arg err;svr=%s;", m_svr_name);
			throw new IllegalArgumentException();
		}

		Jedis jedis = getJedis();
		if (jedis == null)
			throw new JedisConnectionException("jedis is null");

		try
		{
			Long res = jedis.scard(key);
			ref.value = res;

			jedis.expire(key, m_expireSeconds);
			return 0;
		}
		catch (JedisException e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "scard err;svr=%s;", m_svr_name);
			throw e;
		}
		finally
		{
			release(jedis);
		}
	}

	/**
	 * Sets an explicit TTL; a null key and a missing connection throw, while a Redis error returns
	 * null.
	 */
	public Long expire(byte[] key, int seconds)
	{
		if (key == null)
		{
			Log.logErr("expire err;svr=%s;", m_svr_name);
			throw new IllegalArgumentException();
		}

		Jedis jedis = getJedis();
		if (jedis == null)
			throw new JedisConnectionException("jedis is null");

		try
		{
			return jedis.expire(key, seconds);
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "expire err;svr=%s;", m_svr_name);
			return null;
		}
		finally
		{
			release(jedis);
		}
	}

	/**
	 * String-key form of expire with the same null-on-error behaviour.
	 */
	public Long expire(String key, int seconds)
	{
		if (key == null)
		{
			Log.logErr("expire err;svr=%s;", m_svr_name);
			throw new IllegalArgumentException();
		}

		Jedis jedis = getJedis();
		if (jedis == null)
			throw new JedisConnectionException("jedis is null");

		try
		{
			return jedis.expire(key, seconds);
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "expire err;svr=%s;", m_svr_name);
			return null;
		}
		finally
		{
			release(jedis);
		}
	}

	/**
	 * Reads one whole-value Param. It returns null for bad arguments, no connection, an absent
	 * key, or a decode or paramKey mismatch, and resets the TTL when a value is found.
	 */
	public Param getInfo(String key, int paramKey, ParamDef def)
	{
		long s = System.currentTimeMillis();

		long s1 = 0;
		long e1 = 0;

		Param param = new Param();

		if (key == null || def == null)
		{
			Log.logErr("getInfo  arg err;svr=%s", m_svr_name);
			return null;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{

			Log.logErr("getInfo no jedis available;svr=%s", m_svr_name);
			return null;
		}

		try
		{
			s1 = System.currentTimeMillis();

			byte[] res = jedis.get(key.getBytes());
			if (res == null || res.length == 0)
				return null;

			jedis.expire(key, m_expireSeconds);

			// The connection goes back before decoding; nulling it keeps the catch and finally
			// blocks from handing it back twice.
			release(jedis);
			jedis = null;

			e1 = System.currentTimeMillis();

			ByteBuffer buf = ByteBuffer.wrap(res);
			Ref<Integer> keyRef = new Ref<Integer>();

			int rt = param.fromBuffer(buf, keyRef, def);

			if (rt != 0 || keyRef.value.intValue() != paramKey)
			{
				param = null;
				Log.logErr("getInfo err;svr=%s", m_svr_name);
			}
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "getInfo err;svr=%s", m_svr_name);
		}
		finally
		{
			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime("get info ", key, e - s, e1 - s1);

		return param;
	}

	/**
	 * Reads one record from a hash by its id field, with the same null cases as the whole-value
	 * getInfo.
	 */
	@SuppressWarnings("unchecked")
	public Param getInfo(String key, String id, int paramKey, ParamDef def)
	{
		long s = System.currentTimeMillis();

		long s1 = 0;
		long e1 = 0;

		Param param = new Param();

		if (key == null || id == null || def == null)
		{
			Log.logErr("getInfo  arg err;svr=%s", m_svr_name);
			return null;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{

			Log.logErr("getInfo no jedis available;svr=%s", m_svr_name);
			return null;
		}

		try
		{
			s1 = System.currentTimeMillis();

			byte[] res = jedis.hget(key.getBytes(), id.getBytes());
			if (res == null || res.length == 0)
				return null;

			jedis.expire(key, m_expireSeconds);

			release(jedis);
			jedis = null;

			e1 = System.currentTimeMillis();

			ByteBuffer buf = ByteBuffer.wrap(res);
			Ref<Integer> keyRef = new Ref<Integer>();

			int rt = param.fromBuffer(buf, keyRef, def);

			if (rt != 0 || keyRef.value.intValue() != paramKey)
			{
				param = null;
				Log.logErr("getInfo err;svr=%s", m_svr_name);
			}
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "getInfo err;svr=%s", m_svr_name);
		}
		finally
		{
			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime("get info ", key, e - s, e1 - s1);

		return param;
	}

	/**
	 * Filters the records of a hash through the matcher. It returns null when the hash is absent,
	 * empty or unreadable, and an empty list when nothing matches.
	 */
	public FaiList<Param> getInfo(String key, ParamMatcher matcher, int paramKey, ParamDef def)
	{
		FaiList<Param> list = new FaiList<Param>();
		if (key == null || matcher == null || def == null)
		{
			Log.logErr("getInfo by matcher arg err;svr=%s", m_svr_name);
			return null;
		}

		try
		{
			FaiList<Param> res = getInfoList(key, paramKey, def);
			if (res == null || res.isEmpty())
				return null;

			for (Param param : res)
			{
				if (matcher.match(param))
					list.add(param);
			}
		}
		catch (Exception e)
		{
			Log.logErr(e, "getInfo by matcher err;svr=%s", m_svr_name);
		}
		return list;
	}

	/**
	 * Int ids are stored as their decimal string, so id 42 reads the field "42".
	 */
	public Param getInfo(String key, int id, int paramKey, ParamDef def)
	{
		return getInfo(key, id + "", paramKey, def);
	}

	/**
	 * Reads every record of a hash, distinguishing a cached empty set from a key that is not
	 * cached.
	 */
	@SuppressWarnings("unchecked")
	public FaiList<Param> getInfoList(boolean cacheNotFound, String key, int paramKey, ParamDef def)
	{
		long s = System.currentTimeMillis();

		long s1 = 0;
		long e1 = 0;

		Param param = new Param();
		FaiList<Param> list = new FaiList<Param>();

		if (key == null || def == null)
		{
			Log.logErr("getInfoList  arg err;svr=%s", m_svr_name);
			return null;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("getInfoList no jedis conn available;svr=%s", m_svr_name);
			return null;
		}

		try
		{
			s1 = System.currentTimeMillis();

			Map<byte[], byte[]> map = jedis.hgetAll(key.getBytes());
			e1 = System.currentTimeMillis();

			if (map == null || map.size() == 0)
				return null;

			// A one-field hash is read again with string keys to check for the EMPTY_MAP marker
			// that putInfoList(true, ...) writes for an empty set. On a match, an empty list is
			// returned, while a missing key gives null; this path returns without resetting the
			// TTL.
			if (cacheNotFound && map.size() == 1)
			{
				Map<String, String> tmp = jedis.hgetAll(key);
				if (tmp != null && tmp.get("") != null && tmp.get("").equals(""))
					return new FaiList<Param>();// 空表示object不存在
			}

			jedis.expire(key, m_expireSeconds);

			release(jedis);
			jedis = null;

			// Every record must decode with the expected paramKey; one bad field makes the whole
			// result null instead of a partial list.
			for (Iterator<Map.Entry<byte[], byte[]>> iterator = map.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry<byte[], byte[]> entry = iterator.next();

				byte[] val = entry.getValue();

				ByteBuffer buf = ByteBuffer.wrap(val);
				Ref<Integer> keyRef = new Ref<Integer>();

				param = new Param();

				int rt = param.fromBuffer(buf, keyRef, def);

				if (rt != 0 || keyRef.value.intValue() != paramKey)
				{
					param = null;
					list = null;
					Log.logErr("getInfoList err;svr=%s", m_svr_name);
					return list;
				}

				list.add(param);
			}
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "getInfoList err;svr=%s", m_svr_name);
			return null;
		}
		finally
		{
			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime("get info list ", key, e - s, e1 - s1);
		return list;
	}

	/**
	 * Reads every record of a hash with no empty-marker check, so a marker hash would fail to
	 * decode and give null.
	 */
	@SuppressWarnings("unchecked")
	public FaiList<Param> getInfoList(String key, int paramKey, ParamDef def)
	{
		long s = System.currentTimeMillis();

		long s1 = 0;
		long e1 = 0;

		Param param = new Param();
		FaiList<Param> list = new FaiList<Param>();

		if (key == null || def == null)
		{
			Log.logErr("getInfoList  arg err;svr=%s", m_svr_name);
			return null;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("getInfoList no jedis conn available;svr=%s", m_svr_name);
			return null;
		}

		try
		{
			s1 = System.currentTimeMillis();

			Map<byte[], byte[]> map = jedis.hgetAll(key.getBytes());
			e1 = System.currentTimeMillis();

			if (map == null || map.size() == 0)
				return null;

			jedis.expire(key, m_expireSeconds);

			release(jedis);
			jedis = null;

			for (Iterator<Map.Entry<byte[], byte[]>> iterator = map.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry<byte[], byte[]> entry = iterator.next();

				byte[] val = entry.getValue();

				ByteBuffer buf = ByteBuffer.wrap(val);
				Ref<Integer> keyRef = new Ref<Integer>();

				param = new Param();

				int rt = param.fromBuffer(buf, keyRef, def);

				if (rt != 0 || keyRef.value.intValue() != paramKey)
				{
					param = null;
					list = null;
					Log.logErr("getInfoList err;svr=%s", m_svr_name);
					return list;
				}

				list.add(param);
			}
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr("getInfoList err;svr=%s", m_svr_name);
			return null;
		}
		finally
		{
			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime("get info list ", key, e - s, e1 - s1);
		return list;
	}

	// 只获取hashkey没有value
	public Set<String> getIdInfo(String key)
	{
		// Returns the hash's field names, which are the record ids, without reading values. An
		// absent or empty hash gives null; a non-empty one resets the TTL.
		long s = System.currentTimeMillis();

		long s1 = 0;
		long e1 = 0;

		Set<String> set = new HashSet<String>();

		if (key == null)
		{
			Log.logErr("getIdInfo  arg err;svr=%s", m_svr_name);
			return null;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("getIdInfo no jedis conn available;svr=%s", m_svr_name);
			return null;
		}

		try
		{
			s1 = System.currentTimeMillis();

			set = jedis.hkeys(key);
			e1 = System.currentTimeMillis();

			if (set == null || set.size() == 0)
				return null;

			jedis.expire(key, m_expireSeconds);
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr("getIdInfo err;svr=%s", m_svr_name);
			return null;
		}
		finally
		{
			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime("get getIdInfo list ", key, e - s, e1 - s1);
		return set;
	}

	/**
	 * Replaces a hash's whole content with the given records, keyed by each record's id field. An
	 * empty list is stored as the EMPTY_MAP marker, so getInfoList(true, ...) can later report it
	 * as cached-but-empty.
	 */
	public boolean putInfoList(boolean cacheNotFound, String key, String id, byte idType, FaiList<Param> list,
			int paramKey, ParamDef def)
	{
		if (key == null || list == null || def == null)
		{
			Log.logErr("putInfo arg err;svr=%s", m_svr_name);
			return false;
		}

		long s = System.currentTimeMillis();
		long s1 = 0;
		long e1 = 0;

		Jedis jedis = null;

		try
		{
			Map<byte[], byte[]> map = new HashMap<byte[], byte[]>();
			FaiList<Map<byte[], byte[]>> dataList = new FaiList<Map<byte[], byte[]>>();

			// 分批存放避免jedis超长
			int index = 0;
			// Records are grouped into maps of at most BULK_MAX_ARG_LEN fields: with 1,200,000
			// records, indexes 0, 500000 and 1000000 each start a new map, giving batches of
			// 500000, 500000 and 200000.
			for (Param param : list)
			{
				if (index % BULK_MAX_ARG_LEN == 0)
				{
					map = new HashMap<byte[], byte[]>();
					dataList.add(map);
				}

				FaiBuffer buf = new FaiBuffer();
				int rt = param.toBuffer(buf, paramKey, def);
				if (rt != 0)
				{
					Log.logErr("putInfolist tobuffer err;svr=%s", m_svr_name);
					return false;
				}

				byte[] res = Arrays.copyOfRange(buf.buffer().array(), 0, buf.buffer().limit());
				// A record whose id cannot be resolved, because idType is neither int nor string,
				// aborts the whole write before any connection is borrowed.
				byte[] idByte = getParamId(param, id, idType);

				if (idByte == null)
					return false;

				map.put(idByte, res);

				index++;
			}

			s1 = System.currentTimeMillis();

			jedis = getJedis();
			if (jedis == null)
			{
				Log.logErr("putInfo list no jedis conn available;svr=%s", m_svr_name);
				return false;
			}

			int totalSize = 0;
			// DEL, the HMSET batches and EXPIRE are queued in one MULTI/EXEC, so other clients see
			// either the old hash or the new one with its TTL, never the key between the delete
			// and the writes.
			Transaction t = jedis.multi();

			t.del(key.getBytes());

			if (list.isEmpty())
			{
				t.hmset(key, EMPTY_MAP);
			}
			else
			{
				for (Map<byte[], byte[]> tmpMap : dataList)
				{
					t.hmset(key.getBytes(), tmpMap);
					totalSize += tmpMap.size();
				}
				t.hmset(key.getBytes(), map);
			}

			t.expire(key, m_expireSeconds);
			t.exec();

			// More than one batch means more than BULK_MAX_ARG_LEN records; this is logged with
			// the total count.
			if (dataList.size() > 1)
			{
				Log.logErr("ldkldk put too more elements to hash table... size=" + totalSize);
			}

			e1 = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "put info list err;key=%s;svr=%s", key, m_svr_name);
			return false;
		}
		finally
		{
			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime("put info list ", key, e - s, e1 - s1);

		return true;
	}

	/**
	 * Same replacement as the cacheNotFound form but rejects an empty list, so no empty marker is
	 * ever written by it.
	 */
	public boolean putInfoList(String key, String id, byte idType, FaiList<Param> list, int paramKey, ParamDef def)
	{
		if (key == null || list == null || list.isEmpty() || def == null)
		{
			Log.logErr(" putInfo arg err;svr=%s", m_svr_name);
			return false;
		}

		long s = System.currentTimeMillis();
		long s1 = 0;
		long e1 = 0;

		Jedis jedis = null;
		FaiList<Map<byte[], byte[]>> dataList = new FaiList<Map<byte[], byte[]>>();

		try
		{
			Map<byte[], byte[]> map = new HashMap<byte[], byte[]>();
			// 分批存放避免jedis超长
			int index = 0;
			for (Param param : list)
			{
				if (index % BULK_MAX_ARG_LEN == 0)
				{
					map = new HashMap<byte[], byte[]>();
					dataList.add(map);
				}
				FaiBuffer buf = new FaiBuffer();
				int rt = param.toBuffer(buf, paramKey, def);
				if (rt != 0)
				{
					Log.logErr("putInfolist tobuffer err;svr=%s", m_svr_name);
					return false;
				}

				byte[] res = Arrays.copyOfRange(buf.buffer().array(), 0, buf.buffer().limit());
				byte[] idByte = getParamId(param, id, idType);
				if (idByte == null)
					return false;

				map.put(idByte, res);
				index++;
			}

			s1 = System.currentTimeMillis();

			jedis = getJedis();
			if (jedis == null)
			{
				Log.logErr("putInfo list no jedis conn available;svr=%s", m_svr_name);
				return false;
			}
			Transaction t = jedis.multi();

			t.del(key.getBytes());
			int totalSize = 0;
			for (Map<byte[], byte[]> tmpMap : dataList)
			{
				t.hmset(key.getBytes(), tmpMap);
				totalSize += tmpMap.size();
			}

			t.expire(key, m_expireSeconds);
			t.exec();

			if (dataList.size() > 1)
				Log.logErr("ldkldk put too more elements to hash table... size=" + totalSize);

			e1 = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "put info list err;key=%s;svr=%s", key, m_svr_name);
			return false;
		}
		finally
		{
			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime("put info list ", key, e - s, e1 - s1);
		return true;
	}

	/**
	 * Replacement on a caller-owned connection: nothing is released here and Redis errors
	 * propagate, leaving the caller to destroy the connection.
	 */
	public boolean putInfoList(Jedis jedis, String key, String id, byte idType, FaiList<Param> list, int paramKey,
			ParamDef def) throws Exception
	{
		if (key == null || list == null || list.isEmpty() || def == null)
		{
			Log.logErr("putInfo arg err;svr=%s", m_svr_name);
			return false;
		}

		if (jedis == null)
		{
			Log.logErr("putInfo list no jedis conn available;svr=%s", m_svr_name);
			return false;
		}

		long s = System.currentTimeMillis();
		FaiList<Map<byte[], byte[]>> dataList = new FaiList<Map<byte[], byte[]>>();

		Map<byte[], byte[]> map = new HashMap<byte[], byte[]>();

		// 分批存放避免jedis超长
		int index = 0;
		for (Param param : list)
		{
			if (index % BULK_MAX_ARG_LEN == 0)
			{
				map = new HashMap<byte[], byte[]>();
				dataList.add(map);
			}
			FaiBuffer buf = new FaiBuffer();
			int rt = param.toBuffer(buf, paramKey, def);
			if (rt != 0)
			{
				Log.logErr("putInfolist tobuffer err;svr=%s", m_svr_name);
				return false;
			}

			byte[] res = Arrays.copyOfRange(buf.buffer().array(), 0, buf.buffer().limit());
			byte[] idByte = getParamId(param, id, idType);

			if (idByte == null)
				return false;

			map.put(idByte, res);
			index++;
		}

		long s1 = System.currentTimeMillis();

		Transaction t = jedis.multi();

		t.del(key.getBytes());

		int totalSize = 0;
		for (Map<byte[], byte[]> tmpMap : dataList)
		{
			t.hmset(key.getBytes(), tmpMap);
			totalSize += tmpMap.size();
		}

		t.expire(key, m_expireSeconds);
		t.exec();

		if (dataList.size() > 1)
			Log.logErr("ldkldk put too more elements to hash table... size=" + totalSize);

		long e1 = System.currentTimeMillis();

		long e = System.currentTimeMillis();
		logTime("put info list ", key, e - s, e1 - s1);

		return true;
	}

	/**
	 * Default form appends only when the hash is already cached.
	 */
	public boolean appendInfoList(String key, String id, byte idType, FaiList<Param> list, int paramKey, ParamDef def)
	{
		return appendInfoList(key, id, idType, list, paramKey, def, true);
	}

	/**
	 * Adds or overwrites records in an existing hash in one MULTI/EXEC with an EXPIRE. On success
	 * the dirty mark is cleared; on failure the whole key is deleted.
	 */
	public boolean appendInfoList(String key, String id, byte idType, FaiList<Param> list, int paramKey,
			ParamDef def, boolean checkExist)
	{
		boolean flag = false;
		if (key == null || list == null || list.isEmpty() || def == null)
		{
			Log.logErr("putInfo arg err;svr=%s", m_svr_name);
			return false;
		}

		long s = System.currentTimeMillis();
		long s1 = 0;
		long e1 = 0;

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("appendInfo list no jedis conn available;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			// exists also resets the TTL of a present key. With checkExist false, the records are
			// written even when this creates a new, partial hash.
			if (checkExist)
				flag = exists(jedis, key.getBytes());
			else
				flag = true;

			if (flag)
			{
				Map<byte[], byte[]> map = new HashMap<byte[], byte[]>();

				for (Param param : list)
				{
					FaiBuffer buf = new FaiBuffer();
					int rt = param.toBuffer(buf, paramKey, def);
					if (rt != 0)
					{
						Log.logErr("putInfolist tobuffer err;svr=%s", m_svr_name);
						flag = false;
						return flag;
					}

					byte[] res = Arrays.copyOfRange(buf.buffer().array(), 0, buf.buffer().limit());

					byte[] idByte = getParamId(param, id, idType);

					if (idByte == null)
					{
						flag = false;
						return flag;
					}

					map.put(idByte, res);
				}

				s1 = System.currentTimeMillis();

				Transaction t = jedis.multi();

				t.hmset(key.getBytes(), map);
				t.expire(key, m_expireSeconds);
				t.exec();

				e1 = System.currentTimeMillis();

				long e = System.currentTimeMillis();
				logTime("append info list ", key, e - s, e1 - s1);
				return true;
			}
			else
			{
				// An absent hash is left alone and reported as success, since nothing cached can
				// be stale.
				flag = true;
				return flag;
			}
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "put info list err;key=%s;svr=%s", key, m_svr_name);
			flag = false;
			return flag;
		}
		finally
		{
			// Runs after the returns above; a false outcome deletes the key so readers miss and
			// reload instead of seeing partial data.
			if (flag)
				removeStatus(jedis, key);
			else
			{
				Log.logErr("putInfoList err;key=%s;svr=%s", key, m_svr_name);
				del(key);
			}

			release(jedis);
		}
	}


	/**
	 * Default form clears the dirty mark on success and deletes the key on failure.
	 */
	public boolean putInfo(String key, Param param, int paramKey, ParamDef def)
	{
		return putInfo(key, param, paramKey, def, true);
	}

	/**
	 * Stores a whole-value Param with SET and resets its TTL. With handleDirtyData false, neither
	 * the mark removal nor the failure delete runs.
	 */
	public boolean putInfo(String key, Param param, int paramKey, ParamDef def, boolean handleDirtyData)
	{
		long s = System.currentTimeMillis();

		boolean flag = false;
		if (key == null || param == null || def == null)
		{
			Log.logErr("putInfo arg err;svr=%s", m_svr_name);
			return false;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("putInfo no jedis conn available;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			FaiBuffer buf = new FaiBuffer();
			int rt = param.toBuffer(buf, paramKey, def);
			if (rt != 0)
			{
				Log.logErr("CacheManager putInfo to buffer err;svr=%s", m_svr_name);
				return false;
			}

			byte[] bytearr = Arrays.copyOfRange(buf.buffer().array(), 0, buf.buffer().limit());
			String res = jedis.set(key.getBytes(), bytearr);

			if (res.equals("OK"))
			{
				jedis.expire(key, m_expireSeconds);
				flag = true;
			}
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "putInfo err;key=%s;svr=%s", key, m_svr_name);
			flag = false;
		}
		finally
		{
			if (handleDirtyData)
			{
				if (flag)
					removeStatus(jedis, key);
				else
				{
					Log.logErr("CacheManager putInfo failed;key=%s;svr=%s", key, m_svr_name);
					del(key);
				}
			}

			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime("put info ", key, e - s, 0);

		return flag;
	}

	/**
	 * Writes one record into an existing hash. An absent hash returns true without writing,
	 * because a single field would create a hash that getInfoList would return as if it held every
	 * record.
	 */
	public boolean putInfo(String key, String id, Param param, int paramKey, ParamDef def)
	{
		long s = System.currentTimeMillis();

		boolean flag = false;
		if (key == null || param == null || id == null || def == null)
		{
			Log.logErr("putInfo arg err;svr=%s", m_svr_name);
			return false;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("putInfo no jedis conn available;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			flag = exists(jedis, key.getBytes());
			if (!flag)
			{
				flag = true;
				return flag;
			}

			FaiBuffer buf = new FaiBuffer();
			int rt = param.toBuffer(buf, paramKey, def);
			if (rt != 0)
			{
				Log.logErr("putInfolist tobuffer err;svr=%s", m_svr_name);
				return false;
			}

			byte[] bytearr = Arrays.copyOfRange(buf.buffer().array(), 0, buf.buffer().limit());
			Transaction t = jedis.multi();

			// The EXISTS inside the transaction re-checks the key at execution time, since it may
			// have expired or been deleted after the check above.
			t.exists(key.getBytes());
			t.hset(key.getBytes(), id.getBytes(), bytearr);

			List<Object> resList = t.exec();
			if (resList == null || resList.size() != 2)
				return (flag = false);

			// Success needs the key to exist and HSET to reply 1, which Redis gives only for a
			// field that was not there before. Any other outcome reaches the finally block, which
			// deletes the whole key.
			if ((Boolean) (resList.get(0)) && (Long) (resList.get(1)) == 1)
				flag = true;
			else
				flag = false;
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "putInfo failed;key=%s;svr=%s", key, m_svr_name);
			flag = false;
		}
		finally
		{
			if (flag)
				removeStatus(jedis, key);
			else
			{
				Log.logErr("putInfo failed;key=%s;svr=%s", key, m_svr_name);
				del(key);
			}

			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime("put info ", key, e - s, 0);

		return flag;
	}

	/**
	 * Int ids are stored as their decimal string.
	 */
	public boolean putInfo(String key, int id, Param param, int paramKey, ParamDef def)
	{
		return putInfo(key, id + "", param, paramKey, def);
	}

	/**
	 * Adds a record with HSET without checking that the hash exists and without resetting the TTL;
	 * HSET replies 1 only for a new field, so an id that is already present gives false and
	 * deletes the key.
	 */
	public boolean appendInfo(String key, String id, Param param, int paramKey, ParamDef def)
	{
		long s = System.currentTimeMillis();

		boolean flag = false;
		if (key == null || param == null || id == null || def == null)
		{
			Log.logErr("putInfo arg err;svr=%s", m_svr_name);
			return false;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("putInfo no jedis conn available;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			FaiBuffer buf = new FaiBuffer();
			int rt = param.toBuffer(buf, paramKey, def);
			if (rt != 0)
			{
				Log.logErr("putInfolist tobuffer err;svr=%s", m_svr_name);
				return false;
			}

			byte[] bytearr = Arrays.copyOfRange(buf.buffer().array(), 0, buf.buffer().limit());
			long hsetRt = jedis.hset(key.getBytes(), id.getBytes(), bytearr);

			flag = (hsetRt == 1);

			return flag;
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "appendInfo failed;key=%s;svr=%s", key, m_svr_name);
			flag = false;
		}
		finally
		{
			if (flag)
			{
				removeStatus(jedis, key);
			}
			else
			{
				Log.logErr("appendInfo failed;key=%s;svr=%s", key, m_svr_name);
				del(key);
			}

			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime("put info ", key, e - s, 0);

		return flag;
	}

	// 添加或者修改指定id的一条数据,若id对应的原数据存在;则更新;否则添加此记录
	public boolean replaceInfo(String key, String id, Param data, int paramKey, ParamDef def)
	{
		// Upserts one record. An absent hash gets the field written directly, creating a one-field
		// hash; a present hash gets DEL of the field and then HSET inside a transaction.
		long s = System.currentTimeMillis();

		boolean flag = false;
		if (id == null || data == null || key == null)
		{
			Log.logErr("replaceInfo arg err;svr=%s", m_svr_name);
			return false;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("replaceInfo no jedis available;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			// 获取param字节数组
			FaiBuffer buf = new FaiBuffer();
			int rt = data.toBuffer(buf, paramKey, def);
			// An encoding failure returns false, so the finally block deletes the key.
			if (rt != 0)
				return false;

			byte[] bytearr = Arrays.copyOfRange(buf.buffer().array(), 0, buf.buffer().limit());

			byte[] keybytes = key.getBytes();

			// 判断是否存在数据
			flag = (exists(jedis, keybytes));
			if (!flag)
			{
				long hsetRt = jedis.hset(key.getBytes(), id.getBytes(), bytearr);
				flag = (hsetRt == 1);
				return flag;
			}

			Transaction t = jedis.multi();

			t.exists(keybytes);
			// Deleting the field first makes the following HSET reply 1 even when the id already
			// existed, which the reply check below requires.
			t.hdel(keybytes, id.getBytes());
			t.hset(keybytes, id.getBytes(), bytearr);

			List<Object> resList = t.exec();
			if (resList == null || resList.size() != 3)
				flag = false;

			if ((Boolean) (resList.get(0)) && (Long) (resList.get(2)) == 1)
				flag = true;
			else
				flag = false;
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "replaceInfo err;key=%s;svr=%s", key, m_svr_name);
			flag = false;
		}
		finally
		{
			if (flag)
				removeStatus(jedis, key);
			else
			{
				del(key);
				Log.logErr("replaceInfo err;key=%s;svr=%s", key, m_svr_name);
			}

			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime("replaceInfo ", key, e - s, 0);

		return flag;
	}

	/**
	 * Int ids are stored as their decimal string.
	 */
	public boolean updateSingle(String key, int id, ParamUpdater updater, int paramKey, ParamDef def)
	{
		return updateSingle(key, id + "", updater, paramKey, def);
	}

	/**
	 * Read-modify-write of one hash record on a single connection: the private getInfo, then the
	 * updater, then the private putInfo. A missing record or any failure deletes the whole key.
	 */
	public boolean updateSingle(String key, String id, ParamUpdater updater, int paramKey, ParamDef def)
	{
		long s = System.currentTimeMillis();
		boolean flag = false;

		if (id == null || updater == null || key == null)
		{
			Log.logErr("updateSingle arg err;svr=%s", m_svr_name);
			return false;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("updateSingle no jedis available;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			Param param = getInfo(jedis, key, id, paramKey, def);
			if (param == null)
			{
				flag = false;
				return flag;
			}

			Param data = updater.update(param, false);

			// The private putInfo requires both the hash and the field to exist at execution time,
			// so a record removed between the read and the write gives false.
			flag = putInfo(jedis, key, id, data, paramKey, def);
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "updateSingle err;key=%s;svr=%s", key, m_svr_name);
			flag = false;
		}
		finally
		{
			if (flag)
				removeStatus(jedis, key);
			else
			{
				del(key);
				Log.logErr("updateSingle err;key=%s;svr=%s", key, m_svr_name);
			}

			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime("updateSingle ", key, e - s, 0);

		return flag;
	}

	/**
	 * Applies the updater to every record the matcher accepts and rewrites the whole hash,
	 * carrying non-matching records unchanged.
	 */
	public boolean update(String key, String id, byte idType, ParamUpdater updater, ParamMatcher matcher, int paramKey,
			ParamDef def)
	{
		long s = System.currentTimeMillis();
		boolean flag = false;

		if (updater == null || updater.isEmpty() || matcher == null || matcher.isEmpty() || key == null)
		{
			Log.logErr("updateSingle arg err;svr=%s", m_svr_name);
			return false;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("updateSingle no jedis available;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			// The private getInfoList returns an empty list for an absent hash, which is reported
			// as success with nothing written.
			FaiList<Param> list = getInfoList(jedis, key, paramKey, def);
			if (list == null)
			{
				flag = false;
				return flag;
			}

			if (list.isEmpty())
			{
				flag = true;
				return flag;
			}

			FaiList<Param> tmp = new FaiList<Param>();
			for (Param param : list)
			{
				if (matcher.match(param))
				{
					Param data = updater.update(param, false);
					tmp.add(data);
				}
				else
				{
					tmp.add(param);
				}
			}

			// Uses the caller-owned putInfoList, so the DEL and re-write happen in one transaction
			// on this same connection.
			flag = putInfoList(jedis, key, id, idType, tmp, paramKey, def);
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "updateSingle err;key=%s;svr=%s", key, m_svr_name);
			flag = false;
		}
		finally
		{
			if (flag)
				removeStatus(jedis, key);
			else
			{
				del(key);
				Log.logErr("updateSingle err;key=%s;svr=%s", key, m_svr_name);
			}

			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime("update by matcher", key, e - s, 0);

		return flag;
	}

	/**
	 * Deletes several keys in one DEL. STATUS_KEY is not touched; the result is false only on a
	 * missing connection or a Redis error.
	 */
	public boolean del(String... keys)
	{
		Jedis jedis = getJedis();
		boolean flag = false;
		if (jedis == null)
		{
			Log.logErr(" jedis no conn err;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			jedis.del(keys);
			flag = true;
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;
		}
		finally
		{
			release(jedis);
		}

		return flag;
	}

	/**
	 * Deletes one key and keeps STATUS_KEY in step: success clears the key's mark, and failure
	 * calls recordStatus. Many failure paths in this class call it, so a key that cannot be
	 * removed stays marked as dirty.
	 */
	public boolean del(String key)
	{
		Jedis jedis = getJedis();
		boolean flag = true;
		if (jedis == null)
		{
			Log.logErr(" del key err;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			Transaction t = jedis.multi();
			t.exists(key);
			t.del(key);

			List<Object> resList = t.exec();
			if (resList == null || resList.size() != 2)
				flag = false;

			// Success is either the key existed and DEL removed 1 key, or the key did not exist.
			// For example, existed=false with 0 deleted gives true, while existed=true with 0
			// deleted gives false.
			if (((Boolean) (resList.get(0))) && ((Long) (resList.get(1))) == 1 || !((Boolean) (resList.get(0))))
				flag = true;
			else
				flag = false;
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "del key err;key=%s;svr=%s", key, m_svr_name);
			return (flag = false);
		}
		finally
		{
			if (flag)
				removeStatus(jedis, key);
			else
			{
				recordStatus(key);
				Log.logErr("delSingle err;key=%s;svr=%s", key, m_svr_name);
			}

			release(jedis);
		}

		return flag;
	}

	/**
	 * Removes one record from a hash. An absent field gives false, so the finally block deletes
	 * the whole key.
	 */
	public boolean delSingle(String key, String id, int paramKey, ParamDef def)
	{
		long s = System.currentTimeMillis();
		boolean flag = false;

		if (id == null || key == null || def == null)
		{
			Log.logErr("delSingle arg err;svr=%s", m_svr_name);
			return false;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("delSingle no jedis conn available;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			boolean exists = jedis.hexists(key.getBytes(), id.getBytes());
			if (!exists)
			{
				flag = false;
				return flag;
			}

			flag = (jedis.hdel(key.getBytes(), id.getBytes()) == 1);
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "delSingle err;key=%s", key);
			flag = false;
		}
		finally
		{
			if (flag)
				removeStatus(jedis, key);
			else
			{
				del(key);
				Log.logErr("delSingle err;key=%s;svr=%s", key, m_svr_name);
			}

			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime("delSingle ", key, e - s, 0);

		return flag;
	}

	public boolean delSingle(String key, int id, int paramKey, ParamDef def)
	{
		return delSingle(key, id + "", paramKey, def);
	}

	/**
	 * Removes every record the matcher accepts, with all HDELs queued in one transaction; a hash
	 * with no records returns true.
	 */
	public boolean del(String key, String id, byte idType, ParamMatcher matcher, int paramKey, ParamDef def)
	{
		long s = System.currentTimeMillis();
		boolean flag = false;

		if (matcher == null || matcher.isEmpty() || key == null || def == null)
		{
			Log.logErr("del by matcher err;svr=%s", m_svr_name);
			return false;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("del by matcher conn available;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			FaiList<Param> list = getInfoList(jedis, key, paramKey, def);
			Log.logDbg("1111111111111111111 cache list :%s;", list);
			if (list == null || list.isEmpty())
			{
				flag = true;
				return flag;
			}

			Transaction t = jedis.multi();

			for (Param param : list)
			{
				Log.logDbg("1111111111111111111 param :%s;", param);
				if (matcher.match(param))
				{
					Log.logDbg("1111111111111111111 cache param :%s;", param);
					// Fields are addressed by the id read from each record, so id and idType must
					// match how putInfoList stored them.
					t.hdel(key.getBytes(), getParamId(param, id, idType));
				}
			}

			// Each queued HDEL must reply 1; with no matches the reply list is empty and the
			// result stays true.
			List<Object> resList = t.exec();
			flag = true;
			for (Object res : resList)
			{
				if ((Long) res != 1)
				{
					flag = false;
					break;
				}
			}
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "del by matcher err;key=%s", key);
			flag = false;
		}
		finally
		{
			if (flag)
				removeStatus(jedis, key);
			else
			{
				del(key);
				Log.logErr("del by matcher err;key=%s;svr=%s", key, m_svr_name);
			}

			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime("del by matcher  ", key, e - s, 0);

		return flag;
	}

	/**
	 * Removes hash fields by integer id in one transaction. Every HDEL must reply 1, and a null id
	 * stops queuing and forces false, so for [3, null, 5] only 3 is deleted and the key is then
	 * removed entirely.
	 */
	public boolean delByIdList(String key, FaiList<Integer> idList)
	{
		long s = System.currentTimeMillis();
		boolean flag = false;

		if (idList == null || idList.isEmpty() || key == null)
		{
			Log.logErr("delByIdList err;svr=%s", m_svr_name);
			return false;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("delByIdList conn available;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			Transaction t = jedis.multi();

			flag = true;
			for (Integer id : idList)
			{
				if (id == null)
				{
					flag = false;
					break;
				}

				t.hdel(key.getBytes(), (id + "").getBytes());
			}

			List<Object> resList = t.exec();
			for (Object res : resList)
			{
				if ((Long) res != 1)
				{
					flag = false;
					break;
				}
			}
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "delByIdList err;key=%s", key);
			flag = false;
		}
		finally
		{
			if (flag)
				removeStatus(jedis, key);
			else
			{
				del(key);
				Log.logErr("delByIdList err;key=%s;svr=%s", key, m_svr_name);
			}

			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime("delSingle ", key, e - s, 0);

		return flag;
	}

	/**
	 * Checks presence and resets the TTL of a present key.
	 */
	public boolean exists(String key)
	{
		boolean flag = false;
		if (key == null)
		{
			Log.logErr("arg err;svr=%s", m_svr_name);
			return false;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("no jedis conn available;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			flag = jedis.exists(key);
			if (flag)
				jedis.expire(key, m_expireSeconds);
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "exists err;svr=%s", m_svr_name);
			return flag;
		}
		finally
		{
			release(jedis);
		}

		return flag;
	}

	/**
	 * Checks presence without touching the TTL.
	 */
	public boolean existsNotExpire(String key)
	{
		boolean flag = false;
		if (key == null)
		{
			Log.logErr("arg err;svr=%s", m_svr_name);
			return false;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("no jedis conn available;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			flag = jedis.exists(key);
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "exists err;svr=%s", m_svr_name);
			return (flag = false);
		}
		finally
		{
			release(jedis);
		}

		return flag;
	}

	/**
	 * Byte-key form of exists, also resetting the TTL.
	 */
	public boolean exists(byte[] key)
	{
		boolean flag = false;
		if (key == null)
		{
			Log.logErr("arg err;svr=%s", m_svr_name);
			return false;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("no jedis available;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			flag = jedis.exists(key);
			if (flag)
				jedis.expire(key, m_expireSeconds);
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "exists err");
			return flag;
		}
		finally
		{
			release(jedis);
		}

		return flag;
	}

	/**
	 * Finds keys containing the aid with KEYS, then deletes one by one only those where the aid
	 * appears as a whole number.
	 */
	public boolean delByAid(int aid)
	{
		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("delByAid no jedis available");
			return false;
		}

		try
		{
			Set<String> set = jedis.keys("*" + aid + "*");

			Log.logStd("invoke keys cmd key=" + aid);

			if (set == null)
				return (false);

			// 只删aid作为整个数字出现的key, 不删含更长数字的key
			Pattern aidPattern = Pattern.compile("(^|\\D)" + aid + "(\\D|$)");
			// For aid 12, KEYS "*12*" returns both "info-12" and "info-123"; the pattern matches
			// the first and skips the second, because a digit follows 12.
			for (Iterator<String> iterator = set.iterator(); iterator.hasNext();)
			{
				String val = iterator.next();
				if (aidPattern.matcher(val).find())
					jedis.del(val);
			}
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "delByAid err");
			return (false);
		}
		finally
		{
			release(jedis);
		}

		return (true);
	}

	/**
	 * Deletes every key whose name contains the given text, with no number-boundary check; glob
	 * characters such as * or ? inside it are interpreted by KEYS rather than matched literally.
	 */
	public boolean delBy(String keys)
	{
		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("delByAid no jedis available");
			return false;
		}

		try
		{
			Set<String> set = jedis.keys("*" + keys + "*");

			Log.logStd("invoke keys cmd key=" + keys);

			if (set == null)
				return (false);

			for (Iterator<String> iterator = set.iterator(); iterator.hasNext();)
			{
				String val = iterator.next();
				jedis.del(val);
			}
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "delByAid err");
			return (false);
		}
		finally
		{
			release(jedis);
		}

		return (true);
	}

	/**
	 * Marks a cache key as dirty in STATUS_KEY with the current millisecond time; a Redis error
	 * raises an alarm after the connection is destroyed.
	 */
	public void recordStatus(String cacheKey)
	{
		Jedis jedis = getJedis();
		boolean flag = true;

		if (jedis == null)
		{
			Log.logErr("no jedis available;svr=%s", m_svr_name);
			return;
		}

		try
		{
			jedis.hset(STATUS_KEY, cacheKey, System.currentTimeMillis() + "");
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr(e, "record err;svr=%s", m_svr_name);
			flag = false;
			return;
		}
		finally
		{
			release(jedis);

			// The catch block's return still passes through this finally block, so the alarm fires
			// after the broken connection is handed back.
			if (!flag)
				Oss.logAlarm("recordStatus failed;key=" + cacheKey + ";svr=" + m_svr_name);
		}
	}

	/**
	 * Clears a key's dirty mark. A connection passed in is used and left for the caller to
	 * release; when it is null, a fresh one is borrowed and released here.
	 */
	private void removeStatus(Jedis jedis, String cacheKey)
	{
		boolean flag = false;
		boolean brokenFlag = false;

		Jedis jedis_new = jedis;
		if (jedis_new == null)
		{
			brokenFlag = true;

			jedis_new = getJedis();
			if (jedis_new == null)
			{
				Log.logErr("no jedis conn available");
				return;
			}
		}

		try
		{
			// HDEL replies 0 when the key had no mark, which is logged as a failure even though no
			// mark remains.
			flag = (jedis_new.hdel(STATUS_KEY, cacheKey) == 1);
			if (!flag)
			{
				Log.logErr("removeStatus failed;key=%s;svr=%s", cacheKey, m_svr_name);
			}
		}
		catch (Exception e)
		{
			releaseBroken(jedis_new);
			jedis_new = null;

			Oss.logAlarm("removeStatus failed;key=" + cacheKey + ";svr=" + m_svr_name);
			return;
		}
		finally
		{
			// Only a connection borrowed here is released here; after a catch it is null and this
			// does nothing.
			if (brokenFlag)
				release(jedis_new);
		}
	}

	private void removeStatus(String cacheKey)
	{
		boolean flag = false;

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("jedis is null,removeStatus err;");
			return;
		}

		try
		{
			flag = (jedis.hdel(STATUS_KEY, cacheKey) == 1);
			if (!flag)
				Log.logErr("removeStatus failed;key=%s;svr=%s", cacheKey, m_svr_name);
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Oss.logAlarm("removeStatus failed;key=" + cacheKey + ";svr=" + m_svr_name);
			return;
		}
		finally
		{
			release(jedis);
		}
	}

	/**
	 * Reads one hash record on the caller's connection, resetting the TTL when found. It returns
	 * null for a missing field or a decode or paramKey mismatch, and Redis errors propagate.
	 */
	private Param getInfo(Jedis jedis, String key, String id, int paramKey, ParamDef def) throws Exception
	{
		Param param = new Param();

		byte[] res = jedis.hget(key.getBytes(), id.getBytes());
		if (res == null || res.length == 0)
			return null;

		jedis.expire(key, m_expireSeconds);

		ByteBuffer buf = ByteBuffer.wrap(res);
		Ref<Integer> keyRef = new Ref<Integer>();
		int rt = param.fromBuffer(buf, keyRef, def);

		if (rt != 0 || keyRef.value.intValue() != paramKey)
		{
			param = null;
			Log.logErr("getInfo err;svr=%s", m_svr_name);
		}

		return param;
	}

	/**
	 * Reads every record of a hash on the caller's connection. An absent hash gives an empty list,
	 * not null; null means bad arguments or an undecodable record.
	 */
	@SuppressWarnings("unchecked")
	private FaiList<Param> getInfoList(Jedis jedis, String key, int paramKey, ParamDef def) throws Exception
	{
		long s = System.currentTimeMillis();

		Param param = new Param();
		FaiList<Param> list = new FaiList<Param>();

		if (key == null || def == null)
		{
			Log.logErr("arg err;svr=%s", m_svr_name);
			return null;
		}

		if (jedis == null)
		{
			Log.logErr("no jedis conn available;svr=%s", m_svr_name);
			return null;
		}

		long s1 = System.currentTimeMillis();
		Map<byte[], byte[]> map = jedis.hgetAll(key.getBytes());
		long e1 = System.currentTimeMillis();

		if (map == null || map.size() == 0)
			return list;

		for (Iterator<Map.Entry<byte[], byte[]>> iterator = map.entrySet().iterator(); iterator.hasNext();)
		{
			Map.Entry<byte[], byte[]> entry = iterator.next();

			byte[] val = entry.getValue();

			ByteBuffer buf = ByteBuffer.wrap(val);
			Ref<Integer> keyRef = new Ref<Integer>();

			param = new Param();
			int rt = param.fromBuffer(buf, keyRef, def);
			if (rt != 0 || keyRef.value.intValue() != paramKey)
			{
				param = null;
				list = null;
				Log.logErr("CacheManager getInfoList err;svr=%s", m_svr_name);
				return list;
			}

			list.add(param);
		}

		long e = System.currentTimeMillis();
		logTime("get info list ", key, e - s, e1 - s1);

		return list;
	}

	/**
	 * Reads the record's id field as the hash field name. Int ids become decimal text, so 7
	 * becomes "7"; other types give null, which makes callers abort the write.
	 */
	private byte[] getParamId(Param param, String id, byte idType)
	{
		byte[] res = null;
		// 1: int id, 6: string id
		switch (idType)
		{
		case Var.Type.INT:
			res = (param.getInt(id) + "").getBytes();
			break;

		case Var.Type.STRING:
			res = (param.getString(id)).getBytes();
			break;

		default:
			break;
		}

		return res;
	}

	/**
	 * Replaces an existing record in one transaction. True needs the hash to exist, HDEL to reply
	 * 1 because the field was present, and HSET to reply 1, so a missing hash or field gives
	 * false.
	 */
	private boolean putInfo(Jedis jedis, String key, String id, Param param, int paramKey, ParamDef def)
			throws Exception
	{
		boolean flag = false;
		if (key == null || param == null || id == null || def == null)
			return false;

		if (jedis == null)
			return false;

		FaiBuffer buf = new FaiBuffer();
		int rt = param.toBuffer(buf, paramKey, def);
		if (rt != 0)
			return false;

		byte[] bytearr = Arrays.copyOfRange(buf.buffer().array(), 0, buf.buffer().limit());
		Transaction t = jedis.multi();

		t.exists(key.getBytes());
		t.hdel(key.getBytes(), id.getBytes());
		t.hset(key.getBytes(), id.getBytes(), bytearr);

		List<Object> resList = t.exec();
		if (resList == null || resList.size() != 3)
			flag = false;

		if ((Boolean) (resList.get(0)) && (Long) (resList.get(1)) == 1 && (Long) (resList.get(2)) == 1)
			flag = true;
		else
			flag = false;

		return flag;
	}

	/**
	 * Returns all fields of a string hash and resets its TTL; an absent or empty hash, bad
	 * arguments or an error give null.
	 */
	public Map<String, String> hgetAll(String key)
	{
		long s = System.currentTimeMillis();

		long s1 = 0;
		long e1 = 0;

		Map<String, String> map = new HashMap<String, String>();

		if (key == null)
		{
			Log.logErr("arg err;svr=%s", m_svr_name);
			return null;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("no jedis conn available;svr=%s", m_svr_name);
			return null;
		}

		try
		{
			s1 = System.currentTimeMillis();
			map = jedis.hgetAll(key);
			e1 = System.currentTimeMillis();

			if (map == null || map.size() == 0)
				return null;

			jedis.expire(key, m_expireSeconds);
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr("hgetAll err;svr=%s", m_svr_name);
			return null;
		}
		finally
		{
			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime(" hgetAll ", key, e - s, e1 - s1);
		return map;
	}

	/**
	 * Returns the per-wid ParamCache2, creating it on first request.
	 */
	public ParamCache2 getInfoCache(int wid)
	{
		ParamCache2 cache = m_infoCache.get(wid);
		if (cache != null)
			return (cache);

		synchronized (m_infoCache)
		{
			// The second lookup under the lock makes callers that passed the first check together
			// share the instance the first of them created.
			cache = m_infoCache.get(wid);
			if (cache != null)
				return (cache);

			cache = new ParamCache2();
			m_infoCache.put(wid, cache);
			return (cache);
		}
	}

	/**
	 * Default form clears the key's dirty mark.
	 */
	public boolean hset(String key, String field, String value)
	{
		return hset(key, field, value, true);
	}

	/**
	 * Writes one field and resets the TTL. The result is true whenever no exception occurs,
	 * whether the field was new or overwritten.
	 */
	public boolean hset(String key, String field, String value, boolean handleDirty)
	{
		long s = System.currentTimeMillis();

		long s1 = 0;
		long e1 = 0;

		boolean flag = false;

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("no jedis conn available;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			s1 = System.currentTimeMillis();

			jedis.hset(key, field, value);
			jedis.expire(key, m_expireSeconds);
			flag = true;
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr("hset err;svr=%s", m_svr_name);
			return false;
		}
		finally
		{
			if (handleDirty)
			{
				removeStatus(jedis, key);
			}

			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime(" hset ", key, e - s, e1 - s1);

		return flag;
	}

	/**
	 * Reads one field and resets the TTL. Bad arguments or no connection throw, but a Redis error
	 * is logged and returns null, the same as a missing field.
	 */
	public String hget(String key, String field) throws IllegalArgumentException, JedisConnectionException
	{
		long s = System.currentTimeMillis();

		long s1 = 0;
		long e1 = 0;

		String res = null;

		if (key == null || field == null)
			throw new IllegalArgumentException("arg err");

		Jedis jedis = getJedis();
		if (jedis == null)
			throw new JedisConnectionException("no jedis available");

		try
		{
			s1 = System.currentTimeMillis();

			res = jedis.hget(key, field);
			jedis.expire(key, m_expireSeconds);
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr("hget err;svr=%s", m_svr_name);
		}
		finally
		{
			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime(" hget ", key, e - s, e1 - s1);

		return res;
	}

	/**
	 * Default form clears the key's dirty mark.
	 */
	public boolean hmset(String key, Map<String, String> data)
	{
		return hmset(key, data, true);
	}

	/**
	 * Writes several fields and resets the TTL; the result is true only for an OK reply, and
	 * EXPIRE is sent either way.
	 */
	public boolean hmset(String key, Map<String, String> data, boolean handleDirty)
	{
		long s = System.currentTimeMillis();

		long s1 = 0;
		long e1 = 0;

		boolean flag = false;
		if (key == null)
		{
			Log.logErr("arg err;svr=%s", m_svr_name);
			return false;
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("no jedis conn available;svr=%s", m_svr_name);
			return false;
		}

		try
		{
			s1 = System.currentTimeMillis();

			String res = jedis.hmset(key, data);
			e1 = System.currentTimeMillis();

			if (res.equals("OK"))
				flag = true;

			jedis.expire(key, m_expireSeconds);
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr("hmset err;svr=%s", m_svr_name);
			return false;
		}
		finally
		{
			if (handleDirty)
				removeStatus(jedis, key);

			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime(" hmset ", key, e - s, e1 - s1);
		return flag;
	}

	/**
	 * Reads several fields in order, with null for missing ones, and resets the TTL; errors are
	 * rethrown.
	 */
	public List<String> hmget(String key, String... fields) throws Exception
	{
		long s = System.currentTimeMillis();

		long s1 = 0;
		long e1 = 0;

		List<String> list = null;
		if (key == null)
		{
			Log.logErr("arg err;svr=%s", m_svr_name);
			throw new IllegalArgumentException("arg err");
		}

		Jedis jedis = getJedis();
		if (jedis == null)
			throw new JedisConnectionException("no jedis conn available");

		try
		{
			s1 = System.currentTimeMillis();

			list = jedis.hmget(key, fields);
			jedis.expire(key, m_expireSeconds);
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr("hmget err;svr=%s", m_svr_name);
			throw e;
		}
		finally
		{
			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime(" hmget ", key, e - s, e1 - s1);
		return list;
	}
	
	
	/**
	 * Reads and decodes several hash records in the order of fields. Any record that fails to
	 * decode or has another paramKey makes the whole call throw.
	 */
	@SuppressWarnings("unchecked")
	public FaiList<Param> hmget(String key,int paramKey,ParamDef def, String... fields) throws Exception
	{
		long s = System.currentTimeMillis();

		long s1 = 0;
		long e1 = 0;

		List<byte[]> list = null;
		FaiList<Param> resList = null;
		
		if (key == null)
		{
			Log.logErr("arg err;svr=%s", m_svr_name);
			throw new IllegalArgumentException("key is null");
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("no jedis conn available;svr=%s", m_svr_name);
			throw new JedisConnectionException("no jedis conn available");
		}

		Ref<Jedis> ref = new Ref<Jedis>(jedis);
		try
		{
			s1 = System.currentTimeMillis();

			int argLen = fields.length;
			byte[][] byteArr = new byte[argLen][];
			for (int i = 0; i < argLen; i++)
			{
				byteArr[i] = fields[i].getBytes();
			}

			list = jedis.hmget(key.getBytes(), byteArr);
			jedis.expire(key, m_expireSeconds);

			// The connection goes back before decoding, and the nulled Ref makes the catch and
			// finally blocks skip it.
			release(ref);

			resList = new FaiList<Param>();

			for (byte[] b : list)
			{
				// Missing fields add null, so result index i always corresponds to fields[i].
				if (b == null)
				{
					resList.add(null);
					continue;
				}
				
				ByteBuffer buf = ByteBuffer.wrap(b);
				Ref<Integer> keyRef = new Ref<Integer>();

				Param param = new Param();
				buf.rewind();
				int rt = param.fromBuffer(buf, keyRef, def);
				if (rt == 0 && keyRef.value.intValue() == paramKey)
					resList.add(param);
				else
					throw new Exception("fromBuffer Exception");
			}

		}
		catch (Exception e)
		{
			releaseBroken(ref);

			Log.logErr("hmget err;svr=%s", m_svr_name);
			
			throw e;
		}
		finally
		{
			release(ref);
		}

		long e = System.currentTimeMillis();
		logTime(" hmget ", key, e - s, e1 - s1);
		return resList;
	}

	/**
	 * Returns the field count, 0 for an absent key, without resetting the TTL.
	 */
	public int hlen(String key) throws Exception
	{
		long s = System.currentTimeMillis();

		long s1 = 0;
		long e1 = 0;

		Long res = (long) 0;
		if (key == null)
		{
			Log.logErr("arg err;svr=%s", m_svr_name);
			throw new IllegalArgumentException("key is null");
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("no jedis conn available;svr=%s", m_svr_name);
			throw new JedisConnectionException("no jedis conn available");
		}

		try
		{
			s1 = System.currentTimeMillis();

			res = jedis.hlen(key);
			e1 = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr("hlen err;svr=%s", m_svr_name);
			throw e;
		}
		finally
		{
			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime(" hlen ", key, e - s, e1 - s1);
		return res.intValue();
	}

	/**
	 * Default form leaves the dirty mark untouched.
	 */
	public Long hdel(String key, String hashKey) throws Exception
	{
		return hdel(key, hashKey, false);
	}

	/**
	 * Deletes one field and returns HDEL's count, 1 if removed and 0 if absent; errors are
	 * rethrown.
	 */
	public Long hdel(String key, String hashKey, boolean handleDirty) throws Exception
	{
		long s = System.currentTimeMillis();

		long s1 = 0;
		long e1 = 0;

		Long res = null;
		if (key == null || hashKey == null)
		{
			Log.logErr("arg err;svr=%s", m_svr_name);
			throw new IllegalArgumentException("key is null");
		}

		Jedis jedis = getJedis();
		if (jedis == null)
		{
			Log.logErr("no jedis conn available;svr=%s", m_svr_name);
			throw new JedisConnectionException("no jedis conn available");
		}

		try
		{
			s1 = System.currentTimeMillis();
			res = jedis.hdel(key, hashKey);
			e1 = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			releaseBroken(jedis);
			jedis = null;

			Log.logErr("hdel err;svr=%s", m_svr_name);
			throw e;
		}
		finally
		{
			if (handleDirty)
				removeStatus(jedis, key);

			release(jedis);
		}

		long e = System.currentTimeMillis();
		logTime(" hdel ", key, e - s, e1 - s1);
		return res;
	}

	// ---------------private methods-----------------------
	private boolean exists(Jedis jedis, byte[] key)
	{
		// Presence check on the caller's connection that also resets the TTL of a present key.
		boolean flag = false;
		flag = jedis.exists(key);
		if (flag)
			jedis.expire(key, m_expireSeconds);

		return flag;
	}

	private void logTime(String name, String key, long totalTime, long cacheTime)
	{
		// Logs only slow calls: totalTime 250 with cacheTime 10 is logged, as is 150 with 60,
		// while 150 with 40 is not. Callers that pass 0 for cacheTime are judged by total time
		// alone.
		if (totalTime > TOTAL_TIME || cacheTime > CACHE_TIME)
		{
			Log.logStd("%s;key=%s;totalTime=%d;cacheTime=%d;svr=%s", name, key, totalTime, cacheTime, m_svr_name);
		}
	}

	/**
	 * TTL in seconds applied by the methods above.
	 */
	public int getExpireTime()
	{
		return m_expireSeconds;
	}

	/**
	 * Closes the pool and its connections; no method here should be used afterwards.
	 */
	public void destory()
	{
		if (m_jedisPool != null)
			m_jedisPool.destroy();
	}

	/**
	 * Source of every connection, created in the first constructor.
	 */
	private redis.clients.jedis.JedisPool m_jedisPool;
	/**
	 * TTL in seconds given to keys after writes and many reads.
	 */
	private int m_expireSeconds = 0;
	/**
	 * Service name used in log lines and alarms.
	 */
	private String m_svr_name = "";
	/**
	 * Per-wid caches handed out by getInfoCache; writes to it happen under its own lock.
	 */
	private Map<Integer, ParamCache2> m_infoCache = new HashMap<Integer, ParamCache2>();
	/**
	 * Holds the single marker entry written for an empty record set; it is filled by the
	 * Param-based constructor.
	 */
	public static final Map<String, String> EMPTY_MAP = new HashMap<String, String>();

	public static final String NOT_FOUND_TEMPLATE = "##FAISCO-NOT-FOUND##";

	/**
	 * Field initializers run before the constructor body, so this config exists when the
	 * constructor sets the pool limits on it.
	 */
	private JedisPoolConfig m_config = new JedisPoolConfig();
}
