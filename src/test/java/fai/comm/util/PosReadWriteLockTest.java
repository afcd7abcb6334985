/*
 * Tests read-write locks split into stripes by position: PosReadWriteLock, and
 * PosReadWriteLockPool, which can give a private lock when a stripe is busy. holdInOtherThread
 * takes a lock on a daemon thread and holds it until the returned latch is counted down. This
 * gives the tests a contended lock for their timed lock calls.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class PosReadWriteLockTest
{
	// 另一线程执行lock, 直到release计数归零后执行unlock
	private static CountDownLatch holdInOtherThread(Runnable lock, Runnable unlock) throws InterruptedException
	{
		CountDownLatch locked = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		Thread th = new Thread(() -> {
			lock.run();
			locked.countDown();
			try
			{
				release.await();
			}
			catch (InterruptedException e)
			{
			}
			unlock.run();
		});
		th.setDaemon(true);
		th.start();
		// Waiting on locked ensures the other thread holds the lock before the caller goes on. If
		// that thread is interrupted while it waits to release, it still runs unlock.
		locked.await();
		return release;
	}

	private static long elapsed(long beg)
	{
		return System.currentTimeMillis() - beg;
	}

	@Test
	public void posReadWriteLock() throws InterruptedException
	{
		// With 4 stripes, the assertions below show that positions 1 and 5 contend while 2 does
		// not.
		PosReadWriteLock lock = new PosReadWriteLock(4);
		lock.writeLock(1);
		lock.writeUnlock(1);
		lock.readLock(1);
		CountDownLatch release = holdInOtherThread(() -> lock.readLock(5), () -> lock.readUnlock(5));
		lock.readUnlock(1);

		// 另一线程持有5的读锁: 同条带的1拿不到写锁, 别的条带可以
		long beg = System.currentTimeMillis();
		// The timed writeLock waits out its 200 ms before returning false. The 190 ms bound leaves
		// room for clock granularity.
		assertFalse(lock.writeLock(1, 200L));
		assertTrue(elapsed(beg) >= 190);
		assertTrue(lock.writeLock(2, 200L));
		lock.writeUnlock(2);

		release.countDown();
		assertTrue(lock.writeLock(1, 2000L));
		lock.writeUnlock(1);
	}

	@Test
	public void poolGivesPrivateLockWhenStripeBusy() throws InterruptedException
	{
		PosReadWriteLockPool pool = new PosReadWriteLockPool(2, 3);
		CountDownLatch release = holdInOtherThread(() -> pool.writeLock(1), () -> pool.writeUnlock(1));

		// 3与1同条带, 条带忙时给3一把私有锁
		long beg = System.currentTimeMillis();
		// The call returns well inside the timeout, so position 3 did not wait for the stripe that
		// 1 holds.
		assertTrue(pool.writeLock(3, 200L));
		assertTrue(elapsed(beg) < 190);
		pool.writeUnlock(3);

		// 私有锁已到上限: 7只能等共享的条带锁
		assertFalse(pool.writeLock(7, 200L));
		release.countDown();
		// Once the other thread releases position 1, position 7 gets its lock within the longer
		// timeout.
		assertTrue(pool.writeLock(7, 2000L));
		pool.writeUnlock(7);
		pool.readLock(1);
		pool.readUnlock(1);
	}
}
