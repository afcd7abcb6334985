/*
 * Hands out read/write locks per int key from coreSize shared locks, adding dedicated locks up to
 * maxSize in total when a key's shared lock is busy. LockManager records in m_lockMap which lock
 * each key got, and every later lock and unlock for that key goes through that entry. A lock call
 * either receives the lock already taken by the manager's tryLock (lockRef set to true) or blocks
 * on the returned lock outside the manager's monitor, so one waiting thread does not stall lookups
 * for other keys.
 */
package fai.comm.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 读写锁
 */
public class PosReadWriteLockPool {
	
	private LockManager lockManager;
	private static final int LOG_TIME = 300;
	
	/**
	 * maxSize等于coreSize
	 * @param coreSize
	 */
	public PosReadWriteLockPool(int coreSize) {
		this(coreSize, coreSize);
	}
	
	public PosReadWriteLockPool(int coreSize, int maxSize) {
		// maxSize must be at least coreSize; equal values mean no dedicated lock is ever created.
		if(coreSize<=0||maxSize<=0||maxSize<coreSize) {
			Log.logErr("arg err coreSize=%d;maxSize=%d;",coreSize,maxSize);
			throw new IllegalArgumentException();
		}
		lockManager=new LockManager();
		lockManager.init(coreSize, maxSize);
	}
	
	private class LockManager {
		private ConcurrentHashMap<Integer, ReentrantReadWriteLock> m_lockMap;
		private List<ReentrantReadWriteLock> m_locks;
		/**
		 * Counts all locks, starting at coreSize, e.g. coreSize 4 and maxSize 6 allow two
		 * dedicated locks.
		 */
		private int nowSize=0;
		private int maxSize;
		private int coreSize;
		
		public LockManager() {
			m_lockMap = new ConcurrentHashMap<Integer, ReentrantReadWriteLock>();
			m_locks = new ArrayList<>();
		}
		
		private int pos(int key) {
			return key % coreSize;
		}
		
		public void init(int coreSize, int maxSize) {
			for (int i = 0; i < coreSize; i++) {
				m_locks.add(new ReentrantReadWriteLock());
			}
			this.coreSize=coreSize;
			this.maxSize=maxSize;
			this.nowSize=coreSize;
		}
		
		/**
		 * Runs under the manager monitor, which getWriteLock and getReadLock already hold; returns
		 * null once nowSize reaches maxSize.
		 */
		public synchronized ReentrantReadWriteLock createNewLock(int key) {
			if(nowSize<maxSize) {
				ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
				ReentrantReadWriteLock oldLock = m_lockMap.putIfAbsent(key, lock);
				if(oldLock != null) {
					System.out.println("oldLock;key="+key+";map="+m_lockMap);
					return oldLock;
				}
				nowSize++;
				return lock;
			}else {
				return null;
			}
		}
		
		/**
		 * 获取锁
		 * @param key
		 * @param lockRef 已在此处加上写锁时置为true
		 * @return
		 */
		public  ReentrantReadWriteLock getWriteLock(int key,Ref<Boolean> lockRef) {
			int index=pos(key);
			synchronized (this) {
				// Nothing removes entries from m_lockMap, so once a key is mapped it keeps the
				// same lock and every later call returns it here.
				ReentrantReadWriteLock lock = m_lockMap.get(key);
				if(lock!=null) {
					//调用过写锁,但是不一定调用过读锁
					return lock;
				}else {
					 lock = m_locks.get(index);
					// tryLock does not wait; on success the lock is already held for the caller,
					// and lockRef tells the caller not to lock again.
					boolean tryLock = lock.writeLock().tryLock();
					if(tryLock) {
						lockRef.value = true;
						m_lockMap.put(key, lock);
						return lock;
					}else {
						//尝试生成新锁
						ReentrantReadWriteLock newLock = createNewLock(key);
						if(newLock!=null) {
							return newLock;
						}else {
							//已达上限,使用共享的锁
							m_lockMap.putIfAbsent(key, lock);
							return lock;
						}
					}
				}
			}
		}
		
		public synchronized void writeUnLock(int key) {
			ReentrantReadWriteLock lock = m_lockMap.get(key);
			// Precondition: the key was locked through this pool before; otherwise there is no map
			// entry to unlock.
			lock.writeLock().unlock();
		}
		
		public synchronized void readUnLock(int key) {
			ReentrantReadWriteLock lock = m_lockMap.get(key);
			lock.readLock().unlock();
		}
		
		public  ReentrantReadWriteLock getReadLock(int key,Ref<Boolean> lockRef) {
			synchronized (this) {
				ReentrantReadWriteLock lock = m_lockMap.get(key);
				if(lock!=null) {
					//调用过写锁,但是不一定调用过读锁
					return lock;
				}else {
					int index=pos(key);
					lock = m_locks.get(index);
					boolean tryLock = lock.readLock().tryLock();
					if(tryLock) {
						lockRef.value = true;
						m_lockMap.put(key, lock);
						return lock;
					}else {
						//尝试生成新锁
						ReentrantReadWriteLock newLock = createNewLock(key);
						if(newLock!=null) {
							return newLock;
						}else {
							//已达上限,使用共享的锁
							m_lockMap.putIfAbsent(key, lock);
							return lock;
						}
					}
				}
			}
		}
	}
	
	/**
	 *  获取写锁
	 */
	public void writeLock(int key) {
		Ref<Boolean> lockRef = new Ref<Boolean>(false);
		ReentrantReadWriteLock writeLock = lockManager.getWriteLock(key,lockRef);
		// Blocking happens here, outside the manager's monitor.
		if(!lockRef.value) {
			writeLock.writeLock().lock();
		}
	}
	
	/**
	 * 获取写锁
	 * @param key 主键
	 * @param timeout 超时,毫秒
	 */
	public boolean writeLock(int key, long timeout) {
		Ref<Boolean> lockRef = new Ref<Boolean>(false);
		ReentrantReadWriteLock lock = lockManager.getWriteLock(key,lockRef);
		// The lock was already taken by tryLock inside getWriteLock, so no wait or timing is
		// needed.
		if(lockRef.value) {
			return true;
		}
		boolean res = false;
		long begTime = System.currentTimeMillis();
		long endTime = 0;
		try {
			res = lock.writeLock().tryLock(timeout, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			res = false;
		}
		endTime = System.currentTimeMillis();
		long times = (endTime - begTime);
		if(!res) {
			Log.logErr("err;wait lock timeout;key=%s;over time %s ms", key, timeout);
		}
		if(times > LOG_TIME) {
			Log.logStd("Lock writeLock  %s ms;key=%s;", (endTime - begTime),key);
		}
		return res;
	}
	
	/**
	 *  获取读锁
	 */
	public void readLock(int key) {
		Ref<Boolean> lockRef = new Ref<Boolean>(false);
		ReentrantReadWriteLock readLock = lockManager.getReadLock(key,lockRef);
		if(!lockRef.value) {
			readLock.readLock().lock();
		}
	}
	
	/**
	 * 释放写锁
	 * @param key
	 */
	public void writeUnlock(int key) {
		lockManager.writeUnLock(key);
	}
	
	/**
	 * 释放读锁
	 * @param key
	 */
	public void readUnlock(int key) {
		lockManager.readUnLock(key);
	}
}
