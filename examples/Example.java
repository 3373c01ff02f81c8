/*
 * Prints the OS and Java version and logs memory statistics, then copies files from the folder in
 * the first argument to the one in the second, prints each returned path, and posts the copied
 * count to the webhook URL in the third argument.
 */
import components.base.google.ChatHook;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;

import java.util.List;
import java.util.logging.Logger;

/* java -cp target/classes examples/Example.java <source folder> <target folder> <webhook url> */
public class Example {

	public static void main(String[] args) throws Exception {
		RuntimeUtils runtime = RuntimeUtils.getInstance();
		System.out.println("OS: " + runtime.getOS() + ", Java: " + runtime.javaVersion);
		runtime.logMemoryStats(Logger.getLogger("example"));

		// At least three arguments are needed; with fewer, args[0] here or args[2] below throws
		// ArrayIndexOutOfBoundsException.
		List<String> copied = FileUtils.copyNew(args[0], args[1], true, true, null);
		for (String path : copied) {
			System.out.println("copied " + path);
		}

		boolean sent = new ChatHook().sendHookMessage("copied " + copied.size() + " files", args[2]);
		System.out.println("webhook answered 200: " + sent);
	}
}
