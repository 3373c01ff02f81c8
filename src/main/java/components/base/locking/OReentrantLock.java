/*
 * Extends ReentrantLock with diagnostics for locks that stay held. The holder getters read the
 * stack of the thread that owns the lock through the protected getOwner. getOLock waits in
 * five-minute rounds and logs a warning with both stack traces after each timeout.
 */
package components.base.locking;

import components.base.log.LogManager;
import components.base.utils.TraceUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.bind.annotation.XmlTransient;

public class OReentrantLock extends ReentrantLock {

	private static final int deadLockWarningMinutes = 5;

	/**
	 * XmlTransient keeps these getter-shaped diagnostics out of JAXB binding.
	 */
	@XmlTransient
	public String getHolder(int level)
	{
		if (this.getOwner() != null)
		{
			StackTraceElement[] st=this.getOwner().getStackTrace();
			// Level 0 reads index 1, so the owner's topmost frame is skipped; a higher level goes
			// that many frames further down.
			StackTraceElement e = st[level + 1];
			if (e != null) return e.getMethodName() + " Line: " + e.getLineNumber();
		}
		return "";
	}

	@XmlTransient
	public String getHolderStackTrace()
	{
		if (this.getOwner() != null)
		{
			StringBuilder sb = new StringBuilder();
		  	StackTraceElement[] stackTrace = this.getOwner().getStackTrace();
		  	for (StackTraceElement element : stackTrace)
		  	{
		  	    sb.append(element.toString());
		  	    sb.append("\n");
		  	}
		  	return sb.toString();
		}
		return "";
	}

	@XmlTransient
	public String getCallerStackTrace()
	{
		// Returns the current thread's stack, not the owner's, and only while some thread owns the
		// lock; otherwise it returns an empty string.
		if (this.getOwner() != null)
		{
			StringBuilder sb = new StringBuilder();
		  	StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		  	for (StackTraceElement element : stackTrace)
		  	{
		  	    sb.append(element.toString());
		  	    sb.append("\n");
		  	}
		  	return sb.toString();		  	
		}
		return "";
	}

	public void getOLock()
	{
		try {
			// Each failed five-minute tryLock logs a warning and retries, so the loop ends only
			// once the lock is held. Because the lock is reentrant, a thread that already owns it
			// succeeds at once.
			while ( !this.tryLock(deadLockWarningMinutes, TimeUnit.MINUTES))
			{
				//make logmessage
				LogManager.logger.getLog().warning("possible deadlock: can't get Lock for " + deadLockWarningMinutes + " Minutes " +
						TraceUtils.getMethodName(1) + 
						" currentTrace: " + TraceUtils.getStackTrace() +
						" holdertrace: "  + getHolderStackTrace());
			}
		} catch (InterruptedException e) {
			//keep the interrupt for the caller and still return holding the lock
			Thread.currentThread().interrupt();
			// Unlike the loop, this wait has no timeout and logs no warnings.
			this.lock();
		}
	}
}
