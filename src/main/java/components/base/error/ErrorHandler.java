/*
 * Logs an exception at SEVERE, with its stack trace, on the shared logger.
 */
package components.base.error;

import components.base.log.LogManager;

import java.util.logging.Level;

public class ErrorHandler {

	public static void handleException(Exception e) {
		LogManager.logger.getLog().log(Level.SEVERE, e.toString(), e);
	}
}
