/*
 * Holds one shared instance whose getLog returns the java.util.logging logger named
 * components.base.
 */
package components.base.log;

import java.util.logging.Logger;

public class LogManager {

	public static final LogManager logger = new LogManager();

	private final Logger log = Logger.getLogger("components.base");

	public Logger getLog() {
		return log;
	}
}
