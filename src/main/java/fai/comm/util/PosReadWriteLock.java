/*
 * Stripes a fixed set of ReentrantReadWriteLocks over int keys: a key picks the lock at key modulo
 * the array length, so different keys can share one lock. Each lock call must be paired with the
 * unlock of the same kind for the same key, and the lock calls log a line when acquiring took more
 * than LOG_TIME ms.
 */
package fai.comm.util;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 读写锁
 * new ReentrantReadWriteLock()
 * reentrant:可重入的
 * nonfair:当锁可用的时候，一个线程可能会在有等待时间更长的线程情况下闯入成功。
 */
public class PosReadWriteLock {
	
	private ReentrantReadWriteLock[] m_locks;
	public static final int LOG_TIME = 300;
	
	public PosReadWriteLock(int length) {
		m_locks = new ReentrantReadWriteLock[length];
		for (int i = 0; i < length; i++) {
			m_locks[i] = new ReentrantReadWriteLock();
		}
		// The field initializer of m_length runs before this constructor body, so this assignment
		// is the value kept.
		m_length = length;
	}
	
	private int m_length = 0;
	public int length() {
		return m_length;
	}
	
	/**
	 * E.g. 8 locks and key 19 give index 3; a negative key gives a negative remainder and so an
	 * invalid index, so keys must be non-negative.
	 */
	public int pos(int key) {
		return key % m_locks.length;
	}
	
	/** 获取读锁 */
	public void readLock(int key) {
		int pos =pos(key);
		long begTime = System.currentTimeMillis();
		m_locks[pos].readLock().lock();
		long endTime = System.currentTimeMillis();
		long times=endTime-begTime;
		if(times>LOG_TIME) {
			Log.logStd("Lock readLock  %s ms;key=%s;", (endTime - begTime),key);
		}
	}
	
	/** 释放读锁*/
	public void readUnlock(int key) {
		int pos =pos(key);
		m_locks[pos].readLock().unlock();
	}
	
	/** 获取写锁*/
	public void writeLock(int key) {
		int pos = pos(key);
		long begTime = System.currentTimeMillis();
		m_locks[pos].writeLock().lock();
		long endTime = System.currentTimeMillis();
		long times = (endTime - begTime);
		if(times > LOG_TIME) {
			Log.logStd("Lock writeLock  %s ms;key=%s;", (endTime - begTime),key);
		}
	}
	
	/**
	 * 获取写锁
	 * @param key 主键
	 * @param timeout 超时,毫秒
	 */
	public boolean writeLock(int key, long timeout) {
		boolean res = false;
		long begTime = System.currentTimeMillis();
		long endTime = 0;
		int pos = pos(key);
		try {
			// Waits at most timeout ms; an interrupt or other exception counts as failure and
			// returns false, in which case the caller holds no lock and must not unlock.
			res = m_locks[pos].writeLock().tryLock(timeout, TimeUnit.MILLISECONDS);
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
	
	/**  获取写锁，返回加锁时间 */
	@Deprecated
	public long writeLock(int key, int flow) {
		int pos =pos(key);
		m_locks[pos].writeLock().lock();
		// Returns the acquisition time for the matching deprecated writeUnlock, which logs when
		// the lock was held over 1000 ms.
		return Calendar.getInstance().getTimeInMillis();
	}
	
	/**  释放写锁*/
	@Deprecated
	public void writeUnlock(int key,int flow,long useTime,String func) {
		int pos =pos(key);
		m_locks[pos].writeLock().unlock();
		long end = Calendar.getInstance().getTimeInMillis();
		useTime = end - useTime;
		if(useTime > 1000) {
			Log.logStd(" lock use; flow=%s;useTime=%s;func=%s;", flow, useTime, func);
		}
	}
	
	/** 释放写锁*/
	public void writeUnlock(int key) {
		int pos =pos(key);
		m_locks[pos].writeLock().unlock();
	}
}
