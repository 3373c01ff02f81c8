/*
 * Checks three lock wrappers, ReadWriteLockObject, ReadWriteLockList and OReentrantLock, through
 * their own methods. A helper starts a second thread that takes a lock and then waits on a latch,
 * so the test thread can probe a lock that someone else owns and then let it go. Two latches fix
 * the order: the lock is taken before any probe, and it is released before the test joins the
 * holder and checks that it is free again.
 */
package components.base.locking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class LockingTest {

	/* takes a lock in another thread, which holds it until release counts down */
	private static Thread holdInThread(Runnable lock, Runnable unlock, CountDownLatch release) throws InterruptedException {
		// holdInThread returns only once this latch has been counted down after lock.run() has
		// finished, so the probes cannot race the other thread and find the lock still free.
		CountDownLatch held = new CountDownLatch(1);
		Thread thread = new Thread(() -> holdingThread(lock, unlock, held, release), "holder");
		thread.start();
		held.await();
		return thread;
	}

	private static void holdingThread(Runnable lock, Runnable unlock, CountDownLatch held, CountDownLatch release) {
		lock.run();
		held.countDown();
		try {
			// The holder blocks here until the test counts release down; if it is interrupted, the
			// wait ends and the catch falls through, so unlock still runs.
			release.await();
		} catch (InterruptedException e) {
		}
		unlock.run();
	}

	@Test
	public void writeLockInOneThreadKeepsOthersOut() throws Exception {
		ReadWriteLockObject object = new ReadWriteLockObject();
		CountDownLatch release = new CountDownLatch(1);
		Thread holder = holdInThread(() -> {
			// Runnable cannot throw a checked exception, so the InterruptedException from
			// getWriteLock is caught and dropped inside the lambda.
			try {
				object.getWriteLock();
			} catch (InterruptedException e) {
			}
		}, object::releaseWriteLock, release);
		assertTrue(object.isWriteLocked());
		// Another thread holds the write lock, so both try calls are expected to return false
		// instead of blocking the test thread.
		assertFalse(object.tryReadLocked());
		assertFalse(object.tryWriteLocked());
		// The holder trace is expected to show holdingThread, the frame in the other thread that
		// took the lock.
		assertTrue(object.lock.getHolderStackTrace().contains("holdingThread"));
		release.countDown();
		// join waits until unlock has run in the holder, so the next assertion cannot see the lock
		// still held.
		holder.join();
		assertFalse(object.isWriteLocked());

		ReadWriteLockObject free = new ReadWriteLockObject();
		assertEquals("", free.lock.getHolderStackTrace());
		assertTrue(free.tryReadLocked());
		free.releaseReadLock();
		assertTrue(free.tryWriteLocked());
		assertTrue(free.isWriteLocked());
		free.releaseWriteLock();
		assertFalse(free.isWriteLocked());
	}

	@Test
	public void listLocksWithTheCallersLogger() throws Exception {
		List<String> lines = new ArrayList<String>();
		Logger log = Logger.getAnonymousLogger();
		log.setUseParentHandlers(false);
		log.setLevel(Level.FINEST);
		log.addHandler(new Handler() {
			public void publish(LogRecord record) {
				lines.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
		ReadWriteLockList<String> list = new ReadWriteLockList<String>();
		// Each acquire that is given a logger logs two lines (request, got) and each such release
		// logs one, which makes 2+1+2+1 = 6 for these four calls. The calls without a logger log
		// nothing, and each line reads action, class simple name, calling method.
		list.getWriteLock(log);
		list.add("a");
		list.releaseWriteLock(log);
		list.getReadLock(log);
		assertEquals("a", list.get(0));
		list.releaseReadLock(log);
		list.getReadLock();
		list.releaseReadLock();
		list.getWriteLock();
		list.releaseWriteLock();
		assertEquals("request writelock ReadWriteLockList listLocksWithTheCallersLogger", lines.get(0));
		assertEquals("got writelock ReadWriteLockList listLocksWithTheCallersLogger", lines.get(1));
		assertEquals("release readlock ReadWriteLockList listLocksWithTheCallersLogger", lines.get(5));
		assertEquals(6, lines.size());
		// A free write lock and zero readers show that every get in this test was paired with a
		// release.
		assertFalse(list.lock.isWriteLocked());
		assertEquals(0, list.lock.getReadLockCount());
	}

	@Test
	public void reentrantLockTellsWhoHoldsIt() throws Exception {
		OReentrantLock lock = new OReentrantLock();
		// While nobody holds the lock, both the holder at level 0 and the holder trace are empty
		// strings.
		assertEquals("", lock.getHolder(0));
		assertEquals("", lock.getHolderStackTrace());
		CountDownLatch release = new CountDownLatch(1);
		Thread holder = holdInThread(lock::getOLock, lock::unlock, release);
		assertTrue(lock.isLocked());
		assertFalse(lock.tryLock());
		assertTrue(lock.getHolderStackTrace().contains("holdingThread"));
		// The caller trace belongs to the thread that is asking, here the test method, while the
		// holder trace belongs to the other thread.
		assertTrue(lock.getCallerStackTrace().contains("reentrantLockTellsWhoHoldsIt"));
		// The holder entry is expected to end in " Line: " and a number, which may be negative
		// because a stack frame can report no line number.
		assertTrue(lock.getHolder(0).matches(".+ Line: -?\\d+"));
		release.countDown();
		holder.join();
		lock.getOLock();
		assertTrue(lock.isHeldByCurrentThread());
		lock.unlock();
		// With the interrupt flag set, getOLock is still expected to take the lock and leave the
		// flag set; Thread.interrupted() both checks the flag and clears it, so the thread ends
		// the test uninterrupted.
		Thread.currentThread().interrupt();
		lock.getOLock();
		assertTrue(Thread.interrupted());
		assertTrue(lock.isHeldByCurrentThread());
		lock.unlock();
	}
}
