/*
 * An ArrayList that carries its own read/write lock, which callers acquire and release around
 * their access; the list operations themselves take no lock. Each acquire waits in rounds of
 * deadLockWarningMinutes. After every round that times out it logs a possible-deadlock warning
 * with the current and holder stack traces, then waits again until the lock is granted. Every get
 * and release comes in two forms: one logs to the shared LogManager logger, the other to a Logger
 * the caller passes in. Each get must be paired with its matching release.
 */
package components.base.locking;

import components.base.log.LogManager;
import components.base.utils.TraceUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The JAXB annotations let the list be marshalled as an XML root element through its public
 * members.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ReadWriteLockList<T> extends ArrayList<T> {

	/**
	 * Length of one timed wait round. For example, if a lock is held for 12 minutes, a waiter logs
	 * two warnings (at 5 and 10 minutes) before it acquires the lock.
	 */
	private static final int deadLockWarningMinutes = 5;

	/**
	 * Excluded from XML binding, so only the list data is marshalled.
	 */
	@XmlTransient
	protected OReentrantReadWriteLock lock = new OReentrantReadWriteLock();

	public void getReadLock() throws InterruptedException {
		LogManager.logger.getLog().finest("request readlock " + this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
		// When tryLock times out it returns false, so the loop only warns and retries; it never
		// gives up on the lock.
		while ( !lock.readLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES))
		{
			LogManager.logger.getLog().warning("possible deadlock: can't get readlock for " + deadLockWarningMinutes + " Minute " +
					this.getClass().getSimpleName()+this.getLogId() + " " +
					TraceUtils.getMethodName(1) + 
					" currentTrace: " + TraceUtils.getStackTrace() +
					" holdertrace: "  + lock.getHolderStackTrace());
		}
		LogManager.logger.getLog().finest("got readlock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
	}

	/**
	 * Same wait-and-warn loop as getReadLock(), but all messages go to the given Logger.
	 */
	public void getReadLock(Logger log) throws InterruptedException {
		log.finest("request readlock " + this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
		while ( !lock.readLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES))
		{
			log.warning("possible deadlock: can't get readlock for " + deadLockWarningMinutes + " Minute " +
					this.getClass().getSimpleName()+this.getLogId() + " " +
					TraceUtils.getMethodName(1) + 
					" currentTrace: " + TraceUtils.getStackTrace() +
					" holdertrace: "  + lock.getHolderStackTrace());
		}
		log.finest("got readlock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
	}

	public void releaseReadLock()
	{
		// Exceptions from unlocking or logging are caught and discarded, so a release never throws
		// to its caller.
		try
		{
			lock.readLock().unlock();
			LogManager.logger.getLog().finest("release readlock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
		}
		catch (Exception e) { }
	}

	/**
	 * Same as releaseReadLock(), logging to the given Logger.
	 */
	public void releaseReadLock(Logger log)
	{
		try
		{
			lock.readLock().unlock();
			log.finest("release readlock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
		}
		catch (Exception e) { }
	}

	/**
	 * Write-lock counterpart of getReadLock(), with the same five-minute warning rounds.
	 */
	public void getWriteLock() throws InterruptedException {
		LogManager.logger.getLog().finest("request writelock " + this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
		while ( !lock.writeLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES))
		{
			LogManager.logger.getLog().warning("possible deadlock: can't get writelock for " + deadLockWarningMinutes + " Minute " +
					this.getClass().getSimpleName()+this.getLogId() + " " +
					TraceUtils.getMethodName(1) + 
					" currentTrace: " + TraceUtils.getStackTrace() +
					" holdertrace: "  + lock.getHolderStackTrace());
		}
		LogManager.logger.getLog().finest("got writelock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));		
	}

	/**
	 * Same as getWriteLock(), logging to the given Logger.
	 */
	public void getWriteLock(Logger log) throws InterruptedException {
		log.finest("request writelock " + this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
		while ( !lock.writeLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES))
		{
			log.warning("possible deadlock: can't get writelock for " + deadLockWarningMinutes + " Minute " +
					this.getClass().getSimpleName()+this.getLogId() + " " +
					TraceUtils.getMethodName(1) + 
					" currentTrace: " + TraceUtils.getStackTrace() +
					" holdertrace: "  + lock.getHolderStackTrace());
		}
		log.finest("got writelock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
	}
	
	/**
	 * Catches and discards any exception, like the read release.
	 */
	public void releaseWriteLock()
	{
		try
		{
			lock.writeLock().unlock();
			LogManager.logger.getLog().finest("release writelock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
		}
		catch (Exception e) { }
	}

	/**
	 * Same as releaseWriteLock(), logging to the given Logger.
	 */
	public void releaseWriteLock(Logger log)
	{
		try
		{
			lock.writeLock().unlock();
			log.finest("release writelock "+this.getClass().getSimpleName()+this.getLogId()+" "+TraceUtils.getMethodName(1));
		}
		catch (Exception e) { }
	}

	/**
	 * Appended to the class name in every lock log line; a subclass can override it to tell
	 * instances apart in the logs.
	 */
	public String getLogId() {
		return "";
	}

}
