/*
 * Read-write lock that can print the current stack of the thread holding its write lock, one frame
 * per line.
 */
package components.base.locking;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.bind.annotation.XmlTransient;

public class OReentrantReadWriteLock extends ReentrantReadWriteLock {

	@XmlTransient
	public String getHolderStackTrace()
	{
		Thread owner = this.getOwner();
		// getOwner is null when the write lock is free or only readers hold it, so the result is
		// empty.
		if (owner != null)
		{
			StringBuilder sb = new StringBuilder();
			for (StackTraceElement element : owner.getStackTrace())
			{
				sb.append(element.toString());
				sb.append("\n");
			}
			return sb.toString();
		}
		return "";
	}
}
