/*
 * Checks RuntimeUtils: flags taken from system properties, the package-version list, adding and
 * swapping jars in the system class loader, memory, CPU and disk figures, and the comparison of
 * JRE versions. getNewInstance builds a fresh object, so properties set just before it are seen,
 * while getInstance must return the same object each time. Some assertions fix the host to Linux.
 * The jar test needs the system class loader to be a URLClassLoader.
 */
package components.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuntimeUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runtimeFlagsAndPlatform() {
		// The properties are set before getNewInstance so the new instance reads them. "yes" is
		// expected to give false, and skipTrack, which is never set, stays false.
		System.setProperty("simpleclicks.skipSync", "true");
		System.setProperty("simpleclicks.useDevGUI", "yes");
		System.setProperty("simpleclicks.snmpImplementation", "snmp4j");
		try {
			RuntimeUtils runtime = RuntimeUtils.getNewInstance();
			assertTrue(runtime.skipSync);
			assertFalse(runtime.useDevGUI);
			assertFalse(runtime.skipTrack);
			assertEquals("snmp4j", runtime.snmpImplementation);
			assertEquals(System.getProperty("java.version"), runtime.javaVersion);
			// The host is expected to be Linux, reported by getOS as "uni" and by toString as
			// osName=Linux.
			assertEquals("uni", runtime.getOS());
			assertTrue(runtime.toString().contains("osName=Linux, "));
			assertTrue(PlatformUtils.isUnix());
			assertFalse(PlatformUtils.isWindows() || PlatformUtils.isMac() || PlatformUtils.isSolaris());
			assertSame(RuntimeUtils.getInstance(), RuntimeUtils.getInstance());
		} finally {
			// The properties are cleared in finally so instances built by later tests do not see
			// them.
			System.clearProperty("simpleclicks.skipSync");
			System.clearProperty("simpleclicks.useDevGUI");
			System.clearProperty("simpleclicks.snmpImplementation");
		}
	}

	@Test
	public void packageVersions() {
		RuntimeUtils runtime = RuntimeUtils.getNewInstance();
		// A package that is present gets a version entry, while a name that matches nothing gives
		// null from getPackage.
		runtime.addPackage("junit.runner");
		assertEquals("4.13.2", runtime.getPackage("junit.runner").getImplementationFullVersion());
		runtime.addPackage("no.such.pkg");
		assertNull(runtime.getPackage("no.such.pkg"));
		runtime.addJavaPackage();
		// The Java Runtime entry is expected to end with "/" and the java.version string.
		assertTrue(runtime.getPackage("Java Runtime").implementationVersion.endsWith("/" + runtime.javaVersion));
		runtime.addDBDriverPackage("PostgreSQL JDBC", "42.7");
		RuntimeUtils.PackageInfo driver = runtime.getPackage("DB Driver");
		assertEquals(3, driver.packageId);
		assertEquals("42.7", driver.getImplementationFullVersion());
		// Once a vendor and a specification version are set, the full version is expected as
		// "version #vendor (specVersion)", e.g. "42.7 #pg (4.2)"; without them it is the bare
		// "42.7".
		driver.specificationVendor = "pg";
		driver.specificationVersion = "4.2";
		assertEquals("42.7 #pg (4.2)", driver.getImplementationFullVersion());
		runtime.addCustomPackages();
		// addCustomPackages is expected to take in this project's package but not the platform's
		// java.lang.
		assertNotNull(runtime.getPackage("components.base.utils"));
		assertNull(runtime.getPackage("java.lang"));
	}

	private File jar(String name, String resource) throws Exception {
		File jar = new File(tmp.getRoot(), name);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// Each jar holds one entry whose content is the jar name, so getResource on the entry
			// name shows whether the jar is on the loader's path.
			out.putNextEntry(new ZipEntry(resource));
			out.write(name.getBytes());
		}
		return jar;
	}

	private static List<URL> loaderUrls() {
		// The cast throws ClassCastException unless the JVM's system class loader is a
		// URLClassLoader; getURLs then lists the jars added to it.
		return Arrays.asList(((URLClassLoader) ClassLoader.getSystemClassLoader()).getURLs());
	}

	@Test
	public void loadsExchangesAndRemovesJars() throws Exception {
		File first = jar("plugin-first.jar", "first-resource.txt");
		File second = jar("plugin-second.jar", "second-resource.txt");
		URL firstUrl = first.toURI().toURL();
		URL secondUrl = second.toURI().toURL();

		RuntimeUtils.loadLibrary(first);
		// The same jar is loaded twice, yet its URL is expected only once among the loader's URLs.
		RuntimeUtils.loadLibrary(first);
		assertNotNull(ClassLoader.getSystemClassLoader().getResource("first-resource.txt"));
		assertEquals(1, loaderUrls().stream().filter(firstUrl::equals).count());

		// exchangeLibrary finds the old jar by file name, takes it out and adds the new one. The
		// class path it returns is expected to list the new path followed by ";" and to no longer
		// name the old one.
		String classPath = RuntimeUtils.exchangeLibrary(second, first.getName());
		assertTrue(classPath.contains(second.getPath() + ";"));
		assertFalse(classPath.contains(first.getPath()));
		assertTrue(loaderUrls().contains(secondUrl));
		assertFalse(loaderUrls().contains(firstUrl));

		RuntimeUtils.removeLibrary(second);
		assertFalse(loaderUrls().contains(secondUrl));
	}

	@Test
	public void memoryCpuAndDiskStatistics() {
		RuntimeUtils runtime = RuntimeUtils.getInstance();
		List<String> lines = new ArrayList<String>();
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				lines.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
		runtime.logMemoryStats(logger);
		assertTrue(lines.get(0).startsWith("-----"));
		// The physical-memory figure printed as MB is getPhysicalMemory() divided by 1024, e.g.
		// 8388608 gives 8192.
		assertTrue(lines.get(1).startsWith("Physical Memory (MB), Total: " + runtime.getPhysicalMemory() / 1024));
		assertTrue(lines.get(2).startsWith("JVM Memory (MB), Total:"));
		assertTrue(lines.get(3).startsWith("Heap Memory (MB),  Initial: "));
		assertTrue(lines.get(4).startsWith("Non Heap Memory (KB),  Initial: "));
		assertTrue(lines.get(lines.size() - 2).startsWith("Disk space (MB),  Total: "));
		assertTrue(lines.get(lines.size() - 1).startsWith("-----"));
		// The lines are cleared so that index 0 is the first line written by logCPUUsageStats.
		lines.clear();
		runtime.logCPUUsageStats(logger);
		runtime.logPeakMemoryUsageStats(logger);
		runtime.logCollectionMemoryUsageStats(logger);
		runtime.logUsedMemoryUsageStats(logger);
		assertTrue(lines.get(0).startsWith("CPU Usage, Total CPUs:" + Runtime.getRuntime().availableProcessors()));
		assertTrue(lines.stream().anyMatch(line -> line.contains(": Collection Memory (MB)")));

		int[] disk = runtime.getDiskSpaceStats();
		// Index 0 is the total and must be positive, and indexes 1 and 2 must not exceed it.
		assertTrue(disk[0] > 0 && disk[1] <= disk[0] && disk[2] <= disk[0]);
		assertTrue(runtime.getFreePhysicalMemory() <= runtime.getPhysicalMemory());
		assertTrue(runtime.getJVMUsedMemory() <= runtime.getJVMTotalMemory());
		assertTrue(runtime.getJVMTotalMemory() <= runtime.getJVMMaxMemory());
		assertTrue(runtime.getJVMTotalFreeMemory() > 0 && runtime.getComittedMemory() > 0);
		// The CPU loads are fractions no greater than 1; there is no lower bound, since these
		// readings can be negative when unavailable.
		assertTrue(runtime.getProcessCpuLoad() <= 1 && runtime.getSystemCpuLoad() <= 1 && runtime.getProcessCpuTime() >= 0);
		RuntimeUtils.gc();
		// The MaxHeapSize option read from the VM bean is expected to match Runtime.maxMemory as
		// text.
		assertEquals(String.valueOf(Runtime.getRuntime().maxMemory()), runtime.getVMBean().getVMOption("MaxHeapSize").getValue());
	}

	@Test
	public void comparesJava8Versions() {
		RuntimeUtils runtime = RuntimeUtils.getInstance();
		// The result is 1 when the first version is older and −1 when it is newer, and null and ""
		// in the second and fourth arguments act alike. 1.9.0_1 beats 1.8.0_999, so the minor
		// version outranks the update number.
		assertEquals(1, runtime.compareJREVersion("1.8.0_181", null, "1.8.0_201", null));
		assertEquals(-1, runtime.compareJREVersion("1.8.0_201", "", "1.8.0_181", ""));
		assertEquals(0, runtime.compareJREVersion("1.8.0_181", null, "1.8.0_181", null));
		assertEquals(-1, runtime.compareJREVersion("1.9.0_1", null, "1.8.0_999", null));
		// When both extra arguments are set, they decide the result: "11" against "12" gives 1
		// even though 201 is newer than 181.
		assertEquals(1, runtime.compareJREVersion("1.8.0_201", "11", "1.8.0_181", "12"));
	}
}
