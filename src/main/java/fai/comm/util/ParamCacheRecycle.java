/*
 * Runs a background daemon thread that periodically evicts stale entries from registered parameter
 * caches. Each constructor starts its own thread over this instance's queue, optionally with a
 * single read-write lock or a lock pool that guards removal of Integer keys. Callers register
 * caches through addParamCache at any time. Once per interval the thread walks the queue, picks a
 * recycle routine by each cache's runtime type, and removes keys whose last access is at least
 * cacheSeconds old. Per-cache and total counts are logged and reported after each pass.
 */
package fai.comm.util;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class ParamCacheRecycle
{
	/**
	 * The m_list field initializer has already run when a constructor body executes, so the thread
	 * gets the same non-null queue that addParamCache later fills. The thread is a daemon, so it
	 * does not keep the JVM alive.
	 */
	public ParamCacheRecycle(String name, int cacheSeconds, int cacheRecycleIntervalSeconds)
	{
		Thread th = new Thread(new RecycleThread(name, cacheSeconds, cacheRecycleIntervalSeconds, m_list));
		th.setDaemon(true);
		th.start();
	}
	
	/**
	 * Same as above, but while an Integer key is removed, that key is write-locked through the
	 * given lock.
	 */
	public ParamCacheRecycle(String name, int cacheSeconds, int cacheRecycleIntervalSeconds, PosReadWriteLock lock)
	{
		Thread th = new Thread(new RecycleThread(name, cacheSeconds, cacheRecycleIntervalSeconds, lock, m_list));
		th.setDaemon(true);
		th.start();
	}
	
	/**
	 * Lock pool variant: each Integer key is write-locked through the pool during its removal.
	 */
	public ParamCacheRecycle(String name, int cacheSeconds, int cacheRecycleIntervalSeconds, PosReadWriteLockPool lockPool)
	{
		Thread th = new Thread(new RecycleThread(name, cacheSeconds, cacheRecycleIntervalSeconds, lockPool, m_list));
		th.setDaemon(true);
		th.start();
	}
	
	/**
	 * Nothing checks for duplicates, so a cache added twice is visited twice per pass and counted
	 * twice in the totals. A cache of a type not handled in run stays in the queue, counts as size
	 * 0 and is never recycled.
	 */
	public void addParamCache(String name, Object cache)
	{
		Info info = new Info();
		info.name = name;
		info.cache = cache;
		m_list.add(info);
	}
	
	private class Info
	{
		public String name;
		public Object cache;
	}
	
	private class RecycleThread implements Runnable
	{
		public RecycleThread(String name, int cacheSeconds, int cacheRecycleIntervalSeconds, LinkedBlockingQueue<Info> list)
		{
			m_name = name;
			m_cacheSeconds = cacheSeconds;
			m_cacheRecycleIntervalSeconds = cacheRecycleIntervalSeconds;
			m_list = list;
		}
		
		public RecycleThread(String name, int cacheSeconds, int cacheRecycleIntervalSeconds,
				PosReadWriteLock lock, LinkedBlockingQueue<Info> list)
		{
			m_name = name;
			m_cacheSeconds = cacheSeconds;
			m_cacheRecycleIntervalSeconds = cacheRecycleIntervalSeconds;
			m_lock = lock;
			m_list = list;
		}
		
		public RecycleThread(String name, int cacheSeconds, int cacheRecycleIntervalSeconds,
				PosReadWriteLockPool lockPool, LinkedBlockingQueue<Info> list)
		{
			m_name = name;
			m_cacheSeconds = cacheSeconds;
			m_cacheRecycleIntervalSeconds = cacheRecycleIntervalSeconds;
			m_lockPool = lockPool;
			m_list = list;
		}
		
		@Override
		public void run()
		{
			Log.logStd("cache recycle started;name=%s;cacheSeconds=%d;cacheRecycleIntervalSeconds=%d;", m_name, m_cacheSeconds, m_cacheRecycleIntervalSeconds);
			
			// An interval of zero or less ends the thread at once, so no registered cache is ever
			// recycled.
			if(m_cacheRecycleIntervalSeconds <= 0)
			{
				Log.logStd("cache recycle disabled.");
				return;
			}
			
			long cacheRecycleInterval = m_cacheRecycleIntervalSeconds*1000;
			int now;
			Info info;
			Object cache;
			while(true)
			{
				try
				{
					// A failed or interrupted sleep is only logged, and the pass still runs.
					Thread.sleep(cacheRecycleInterval);
				}
				catch(Exception exp)
				{
					Log.logErr(exp, "cache recycle sleep error");
				}
				
				try
				{
					now = (int)(System.currentTimeMillis()/1000);
					int cacheSize;
					int totalCacheSize = 0;
					int recycleSize;
					int totalRecycleSize = 0;
					int maxCacheSize = 0;
					// The size is taken before iterating. The queue's iterator is weakly
					// consistent, so caches added during a pass may or may not be visited.
					int listSize = m_list.size();
					for(Iterator<Info> iter=m_list.iterator(); iter.hasNext();)
					{
						cacheSize = 0;
						recycleSize = 0;
						info = iter.next();
						cache = info.cache;
						if(cache instanceof ParamCache1)
						{
							ParamCache1 cache1 = (ParamCache1)cache;
							cacheSize = cache1.size();
							recycleSize = recycleCache1(now, info.name, cache1);
						}
						else if(cache instanceof ParamCache2)
						{
							ParamCache2 cache2 = (ParamCache2)cache;
							cacheSize = cache2.size();
							recycleSize = recycleCache2(now, info.name, cache2);
						}
						else if(cache instanceof ParamCache3)
						{
							ParamCache3 cache3 = (ParamCache3)cache;
							cacheSize = cache3.size();
							recycleSize = recycleCache3(now, info.name, cache3);
						}
						else if(cache instanceof ParamListCache1)
						{
							ParamListCache1 cache1 = (ParamListCache1)cache;
							cacheSize = cache1.size();
							recycleSize = recycleListCache1(now, info.name, cache1);
						}
						
						// cacheSize was read before recycling, so left is cacheSize minus
						// recycleSize. For example, 120 entries with 20 expired log
						// rec=20;left=100.
						if(cacheSize > maxCacheSize)
						{
							maxCacheSize = cacheSize;
						}
						
						totalCacheSize += cacheSize;
						totalRecycleSize += recycleSize;
						
						Log.log(Log.Level.DTL, "%s cache recycle;rec=%d;left=%d;", info.name, recycleSize, (cacheSize-recycleSize));
					}

					Log.logStd("total cache recycle;name=%s;rec=%d;cache=%d;list=%d;max=%d;", m_name, totalRecycleSize, (totalCacheSize - totalRecycleSize), listSize, maxCacheSize);
					Oss.logOss2(5, m_name, totalRecycleSize, totalCacheSize - totalRecycleSize, listSize, maxCacheSize);
				}
				catch(Exception exp)
				{
					// An exception ends only the current pass: an alarm is raised, and the loop
					// sleeps and tries again.
					Oss.logAlarm("cache-recycle-error-" + m_name);
					Log.logErr(exp, "cache-recycle-error");
				}
			}
		}
		
		/**
		 * Returns how many keys were judged expired, and a negative m_cacheSeconds disables this.
		 * A key expires when its access time is positive and now minus that time is at least
		 * m_cacheSeconds. With m_cacheSeconds=600, a key last seen at 1000 is kept at now=1599 and
		 * removed at now=1600. Keys with an access time of 0 or less are always skipped.
		 */
		private int recycleCache1(int now, String name, ParamCache1 cache)
		{
			if(m_cacheSeconds < 0)
			{
				return 0;
			}
			
			int recycleSize = 0;
			int accessTime;
			boolean needLock;
			Set<Object> keySet = cache.keySet();
			for(Object key : keySet)
			{
				accessTime = cache.getAccessTime(key);
				if(accessTime <= 0)
				{
					continue;
				}
				if((now-accessTime)<m_cacheSeconds)
				{
					continue;
				}
				
				recycleSize++;
				Log.logDbg("%s cache recycle;key=%s;now=%d;last=%d;", name, key, now, accessTime);
				needLock = false;
				// Only Integer keys are locked, because both lock types take an Integer. Keys of
				// other types are removed without a lock.
				if(key instanceof Integer)
				{
					if(m_lock != null || m_lockPool != null)
					{
						needLock = true;
					}
				}
				
				try
				{
					if(needLock)
					{
						if(m_lock != null)
						{
							m_lock.writeLock((Integer)key);
						}
						
						if(m_lockPool != null)
						{
							m_lockPool.writeLock((Integer)key);
						}
					}
					
					// The removal runs under the key's write lock, and the finally block releases
					// that lock even if remove throws.
					cache.remove(key);
				}
				finally
				{
					if(needLock)
					{
						if(m_lock != null)
						{
							m_lock.writeUnlock((Integer)key);
						}
						
						if(m_lockPool != null)
						{
							m_lockPool.writeUnlock((Integer)key);
						}
					}
				}
			}
			
			return recycleSize;
		}
		
		/**
		 * Same selection and locking rules as recycleCache1, but entries are dropped with
		 * clear(key) instead of remove(key).
		 */
		private int recycleCache2(int now, String name, ParamCache2 cache)
		{
			if(m_cacheSeconds < 0)
			{
				return 0;
			}
			
			int recycleSize = 0;
			int accessTime;
			boolean needLock;
			Set<Object> keySet = cache.keySet();
			for(Object key : keySet)
			{
				accessTime = cache.getAccessTime(key);
				if(accessTime <= 0)
				{
					continue;
				}
				if((now-accessTime)<m_cacheSeconds)
				{
					continue;
				}
				
				recycleSize++;
				Log.logDbg("%s cache recycle;key=%s;now=%d;last=%d;", name, key, now, accessTime);
				needLock = false;
				if(key instanceof Integer)
				{
					if(m_lock != null || m_lockPool != null)
					{
						needLock = true;
					}
				}
				
				try
				{
					if(needLock)
					{
						if(m_lock != null)
						{
							m_lock.writeLock((Integer)key);
						}
						
						if(m_lockPool != null)
						{
							m_lockPool.writeLock((Integer)key);
						}
					}
					
					cache.clear(key);
				}
				finally
				{
					if(needLock)
					{
						if(m_lock != null)
						{
							m_lock.writeUnlock((Integer)key);
						}
						
						if(m_lockPool != null)
						{
							m_lockPool.writeUnlock((Integer)key);
						}
					}
				}
			}
			
			return recycleSize;
		}
		
		/**
		 * Same rules as recycleCache2, applied to ParamCache3.
		 */
		private int recycleCache3(int now, String name, ParamCache3 cache)
		{
			if(m_cacheSeconds < 0)
			{
				return 0;
			}
			
			int recycleSize = 0;
			int accessTime;
			boolean needLock;
			Set<Object> keySet = cache.keySet();
			for(Object key : keySet)
			{
				accessTime = cache.getAccessTime(key);
				if(accessTime <= 0)
				{
					continue;
				}
				if((now-accessTime)<m_cacheSeconds)
				{
					continue;
				}
				
				recycleSize++;
				Log.logDbg("%s cache recycle;key=%s;now=%d;last=%d;", name, key, now, accessTime);
				needLock = false;
				if(key instanceof Integer)
				{
					if(m_lock != null || m_lockPool != null)
					{
						needLock = true;
					}
				}
				
				try
				{
					if(needLock)
					{
						if(m_lock != null)
						{
							m_lock.writeLock((Integer)key);
						}
						
						if(m_lockPool != null)
						{
							m_lockPool.writeLock((Integer)key);
						}
					}
					
					cache.clear(key);
				}
				finally
				{
					if(needLock)
					{
						if(m_lock != null)
						{
							m_lock.writeUnlock((Integer)key);
						}
						
						if(m_lockPool != null)
						{
							m_lockPool.writeUnlock((Integer)key);
						}
					}
				}
			}
			
			return recycleSize;
		}

		/**
		 * Same rules again. Here the lock decision comes before logging, so the debug line can
		 * include it.
		 */
		private int recycleListCache1(int now, String name, ParamListCache1 cache)
		{
			if(m_cacheSeconds < 0)
			{
				return 0;
			}
			
			int recycleSize = 0;
			int accessTime;
			boolean needLock;
			Set<Object> keySet = cache.keySet();
			for(Object key : keySet)
			{
				accessTime = cache.getAccessTime(key);
				if(accessTime <= 0)
				{
					continue;
				}
				if((now-accessTime)<m_cacheSeconds)
				{
					continue;
				}
				
				needLock = false;
				if(key instanceof Integer)
				{
					if(m_lock != null || m_lockPool != null)
					{
						needLock = true;
					}
				}
				
				recycleSize++;
				Log.logDbg("%s cache recycle;key=%s;now=%d;last=%d;lock=%s;", name, key, now, accessTime, needLock);
				
				try
				{
					if(needLock)
					{
						if(m_lock != null)
						{
							m_lock.writeLock((Integer)key);
						}
						
						if(m_lockPool != null)
						{
							m_lockPool.writeLock((Integer)key);
						}
					}
					
					cache.clear(key);
				}
				finally
				{
					if(needLock)
					{
						if(m_lock != null)
						{
							m_lock.writeUnlock((Integer)key);
						}
						
						if(m_lockPool != null)
						{
							m_lockPool.writeUnlock((Integer)key);
						}
					}
				}
			}
			
			return recycleSize;
		}
		
		private String m_name;
		private LinkedBlockingQueue<Info> m_list;
		/**
		 * The default of -1 would disable recycling, but every constructor overwrites it.
		 */
		private int m_cacheSeconds = -1;
		private int m_cacheRecycleIntervalSeconds = 3600;
		/**
		 * At most one of m_lock and m_lockPool is set, depending on which outer constructor
		 * created the thread.
		 */
		private PosReadWriteLock m_lock;
		private PosReadWriteLockPool m_lockPool;
	}
	
	/**
	 * Shared between addParamCache callers and the recycle thread. LinkedBlockingQueue allows
	 * concurrent add and iteration without extra locking.
	 */
	private LinkedBlockingQueue<Info> m_list = new LinkedBlockingQueue<Info>();
}
