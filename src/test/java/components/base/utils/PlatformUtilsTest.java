/*
 * Runs PlatformUtils against the real Linux host. It installs an init script in /etc/init.d,
 * registers it with update-rc.d, then starts, stops and restarts it and writes a heap-size file;
 * it also checks that date text can be read by GNU date. The service test needs root and a
 * SysV-init layout. Each run uses a service name with nanoTime in it, so leftovers from an earlier
 * run cannot clash.
 */
package components.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import components.base.mapper.DateTimeAdapter;

public class PlatformUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String run(String... command) throws Exception {
		// Merging stderr into stdout lets one read take in all the output; reading it before
		// waitFor keeps the child from blocking on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		process.waitFor();
		return out;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
	}

	@Test
	public void installsAndRunsAServiceFromItsScript() throws Exception {
		String name = "cbtest" + System.nanoTime();
		File scripts = tmp.newFolder("scripts");
		File state = new File(tmp.getRoot(), "state");
		new File(scripts, "linux").mkdir();
		// The script writes its first argument into the state file, so each service call leaves
		// its action ("start" or "stop") there for the test to read.
		Files.write(new File(scripts, "linux/" + name).toPath(), ("#!/bin/sh\n### BEGIN INIT INFO\n# Provides: " + name
				+ "\n# Required-Start:\n# Required-Stop:\n# Default-Start: 2 3 4 5\n# Default-Stop: 0 1 6\n"
				+ "# Short-Description: components.base test service\n### END INIT INFO\necho \"$1\" > " + state + "\n")
				.getBytes(StandardCharsets.UTF_8));
		File initScript = new File("/etc/init.d/" + name);
		try {
			PlatformUtils.updateScripts(scripts.getPath(), name);
			assertTrue(initScript.canExecute());
			PlatformUtils.installService(tmp.getRoot().getPath(), "Test", "test service", "Main", name, "app.jar", "256");
			// From Default-Start 2 3 4 5, runlevel 2 is expected to gain a start link named S, two
			// digits and the service name.
			assertTrue(Arrays.stream(new File("/etc/rc2.d").list()).anyMatch(link -> link.matches("S\\d\\d" + name)));
			assertEquals(0, PlatformUtils.startService(tmp.getRoot().getPath(), name));
			assertEquals("start", read(state));
			assertEquals(0, PlatformUtils.stopService(tmp.getRoot().getPath(), name));
			assertEquals("stop", read(state));
			assertEquals(0, PlatformUtils.restartService(tmp.getRoot().getPath(), name));
			assertEquals("start", read(state));
		} finally {
			// The links and the script are removed in finally even when an assertion fails; -f
			// lets update-rc.d remove the links while the script still exists.
			run("update-rc.d", "-f", name, "remove");
			initScript.delete();
		}
	}

	@Test
	public void setHeapSizeWritesTheConfigFile() throws Exception {
		// The config folder must exist first, since the value is expected to land in
		// config/heapsize as plain text; updateServiceHeap then overwrites it.
		File config = tmp.newFolder("config");
		PlatformUtils.setHeapSize(tmp.getRoot().getPath(), "Test", "test service", "Main", "svc", "app.jar", 2048);
		assertEquals("2048", read(new File(config, "heapsize")));
		PlatformUtils.updateServiceHeap(tmp.getRoot().getPath(), "svc", 512);
		assertEquals("512", read(new File(config, "heapsize")));
	}

	@Test
	public void dateTextIsReadBackByGnuDate() throws Exception {
		Date date = new Date(1765359000000L);
		String text = new DateTimeAdapter().marshal(date);
		// The marshalled text must give the same epoch seconds when GNU date reads it, and it must
		// unmarshal back to an equal Date.
		assertEquals(String.valueOf(date.getTime() / 1000), run("date", "-d", text, "+%s"));
		assertEquals(date, new DateTimeAdapter().unmarshal(text));
	}
}
