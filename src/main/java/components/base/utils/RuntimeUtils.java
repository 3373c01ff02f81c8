/*
 * Collects facts about the running JVM, operating system and user once, from system properties and
 * environment variables, into a lazily created shared instance that also carries feature switches
 * read from prefixed system properties. A list of PackageInfo records, numbered by insertion
 * order, is filled on demand from loaded packages, the Java runtime or a database driver, and is
 * looked up by package name. Static helpers edit the system class loader's URL list through
 * reflection, and instance methods set the machine clock, flush disks and report CPU, memory and
 * disk figures to a Logger. The OS checks rely on init having filled osName and osArch, which both
 * factory methods do before returning.
 */
package components.base.utils;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.OperatingSystemMXBean;

import components.base.mapper.DateTimeAdapter;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;

import jdk.internal.loader.URLClassPath;

/**
 * Lets JAXB marshal the whole object, with the public fields and the package list written as
 * elements.
 */
@XmlRootElement
public class RuntimeUtils {
	/**
	 * Shared instance created by getInstance; getNewInstance never reads or replaces it.
	 */
	private static RuntimeUtils instance = null;

	public String osArch;
	public String osName;
	public String osVersion;
	public String userDir;
	public String userHome;
	public String userName;
	/* environment on windows only, default null */
	public String userDataDir;
	/* environment on windows only, default null */
	public String appDataDir;
	public String javaVersion;
	public String javaSpecVersion;
	public String javaMajorVersion;
	public String javaVendor;
	public String javaHome;
	public String javaClassPath;
	public String dbDriverVersion;
	/**
	 * Filled only by the add methods, which append; each entry's packageId is the list size plus
	 * one at insert time, so ids run 1, 2, 3 in insertion order.
	 */
	public List<PackageInfo> packages = new ArrayList<PackageInfo>();

	/**
	 * All switches start false, and init sets one to true only when its property equals exactly
	 * "true", so "TRUE" or "yes" leave it false.
	 */
	public boolean useDevGUI = false;
	public boolean skipMailout = false;
	public boolean skipTrack = false;
	public boolean skipAMQ = false;
	public boolean skipSync = false;
	public boolean syncMailout = false;
	public boolean logRestRequests = false;
	public boolean logRestParams = false;
	public boolean blankTonerSerialOID = false;
	public boolean ignoreAlertLevels = false;
	public boolean enableSNMPDataInjecting = false;
	/**
	 * Empty means no implementation was chosen; init replaces it only with a non-empty property
	 * value.
	 */
	public String snmpImplementation = "";

	/**
	 * Inner, non-static class, so every record is tied to the RuntimeUtils that created it through
	 * one of the add methods.
	 */
	public class PackageInfo {
		public int packageId;
		public String packageName;
		public String specificationTitle;
		public String specificationVersion;
		public String specificationVendor;
		public String implementationTitle;
		public String implementationVersion;

		/**
		 * With implementationVersion "2.1", specificationVendor "b7" and specificationVersion
		 * "1.0" this yields "2.1 #b7 (1.0)"; with a null or empty vendor it yields the bare
		 * implementationVersion, which may itself be null.
		 */
		public String getImplementationFullVersion() {
			if (StringUtils.isNullOrEmpty(specificationVendor)) {
				return implementationVersion;
			}
			else {
				return implementationVersion + " #" + specificationVendor + " (" + specificationVersion + ")";
			}
		}

		/**
		 * Pairs with the getter so a bean mapper treats implementationFullVersion as a read-write
		 * property; any value passed in is discarded.
		 */
		public void setImplementationFullVersion(String dummy) {
			/* do nothing */
		}

		public String implementationVendor;
		public String implementationDate;

		@Override
		public String toString() {
			// Null fields are left out, and packageId and implementationDate are never shown.
			return "PackageInfo ["
					+ (packageName != null ? "packageName=" + packageName + ", " : "")
					+ (specificationTitle != null ? "specificationTitle=" + specificationTitle
							+ ", " : "")
					+ (specificationVersion != null ? "specificationVersion=" + specificationVersion
							+ ", " : "")
					+ (specificationVendor != null ? "specificationVendor=" + specificationVendor
							+ ", " : "")
					+ (implementationTitle != null ? "implementationTitle=" + implementationTitle
							+ ", " : "")
					+ (implementationVersion != null ? "implementationVersion="
							+ implementationVersion + ", " : "")
					+ (implementationVendor != null ? "implementationVendor=" + implementationVendor
							: "") + "]";
		}

	}

	/**
	 * Instances come only from getInstance or getNewInstance, both of which call init before
	 * handing the object out.
	 */
	private RuntimeUtils() {
	}

	/**
	 * Reads each value once; nothing is refreshed later, so property changes made after this call
	 * are not seen by this instance. userDataDir and appDataDir stay null where those environment
	 * variables are unset.
	 */
	private void init() {
		osArch = System.getProperty("os.arch");
		osName = System.getProperty("os.name");
		osVersion = System.getProperty("os.version");
		userDir = System.getProperty("user.dir");
		userHome = System.getProperty("user.home");
		userName = System.getProperty("user.name");
		userDataDir = System.getenv("APPDATA");
		appDataDir = System.getenv("ALLUSERSPROFILE");
		javaVersion = System.getProperty("java.version");
		javaVendor = System.getProperty("java.vendor");
		javaHome = System.getProperty("java.home");
		javaClassPath = System.getProperty("java.class.path");
		// This holds the class file format version, such as "52.0", not the number from
		// java.version.
		javaMajorVersion = System.getProperty("java.class.version");
		javaSpecVersion = System.getProperty("java.specification.version");
		if (System.getProperty("simpleclicks.useDevGUI", "false").equals("true")) {
			useDevGUI = true;
		}
		if (System.getProperty("simpleclicks.skipTrack", "false").equals("true")) {
			skipTrack = true;
		}
		if (System.getProperty("simpleclicks.skipMailout", "false").equals("true")) {
			skipMailout = true;
		}
		if (System.getProperty("simpleclicks.skipSync", "false").equals("true")) {
			skipSync = true;
		}
		if (System.getProperty("simpleclicks.syncMailout", "false").equals("true")) {
			syncMailout = true;
		}
		if (System.getProperty("simpleclicks.logRestRequests", "false").equals("true")) {
			logRestRequests = true;
		}
		if (System.getProperty("simpleclicks.logRestParams", "false").equals("true")) {
			logRestParams = true;
		}
		if (System.getProperty("simpleclicks.skipAMQ", "false").equals("true")) {
			skipAMQ = true;
		}
		if (System.getProperty("simpleclicks.blankTonerSerialOID", "false").equals("true")) {
			blankTonerSerialOID = true;
		}
		if (System.getProperty("simpleclicks.ignoreAlertLevels", "false").equals("true")) {
			ignoreAlertLevels = true;
		}
		if (System.getProperty("simpleclicks.enableSNMPDataInjecting", "false").equals("true")) {
			enableSNMPDataInjecting = true;
		}
		// The property is read twice; the check keeps the empty default when the property is
		// absent or empty.
		if (!StringUtils.isNullOrEmpty(System.getProperty("simpleclicks.snmpImplementation", ""))) {
			snmpImplementation = System.getProperty("simpleclicks.snmpImplementation", "");
		}
	}

	/**
	 * Package.getPackages returns only packages already defined for the caller's class loader. The
	 * prefix test also drops names like "javax" or "sunw". Every call appends again, so a second
	 * call adds duplicate entries with new ids.
	 */
	public void addCustomPackages() {
		Package[] packages = Package.getPackages();
		for (Package pkg : packages) {
			String name = pkg.getName();
			if (!name.startsWith("sun") && !name.startsWith("java")) {
				addPackage(pkg);
			}
		}
	}

	/**
	 * Loading the package's Version class first makes the package defined even if no other class
	 * of it was loaded yet. If that class does not exist, the fallback finds the package only when
	 * it is already defined, and otherwise nothing is added.
	 */
	public void addPackage(String pkgName) {
		try {
			addPackage(Class.forName(pkgName + ".Version").getPackage());
		} catch (ClassNotFoundException e) {
			Package pkg = Package.getPackage(pkgName);
			if (pkg != null) {
				addPackage(pkg);
			}
		}
	}

	/**
	 * Linear, case-sensitive search returning the first match or null. Every stored packageName is
	 * non-null, since it comes from Package.getName or a literal.
	 */
	public PackageInfo getPackage(String pkgName) {
		for (PackageInfo info : packages) {
			if (info.packageName.equals(pkgName)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Copies the manifest attributes as they are; any of them is null when the jar manifest lacks
	 * it.
	 */
	private void addPackage(Package pkg) {
		PackageInfo pi = new PackageInfo();
		pi.packageId = packages.size() + 1;
		pi.packageName = pkg.getName();
		pi.implementationTitle = pkg.getImplementationTitle();
		pi.implementationVendor = pkg.getImplementationVendor();
		pi.implementationVersion = pkg.getImplementationVersion();
		pi.specificationTitle = pkg.getSpecificationTitle();
		pi.specificationVendor = pkg.getSpecificationVendor();
		pi.specificationVersion = pkg.getSpecificationVersion();
		packages.add(pi);
	}

	/**
	 * Needs javaVendor, which init fills. With vendor "Example Corporation" and version
	 * "1.8.0_151" the version becomes "Example/1.8.0_151".
	 */
	public void addJavaPackage() {
		PackageInfo pi = new PackageInfo();
		pi.packageId = packages.size() + 1;
		pi.packageName = "Java Runtime";
		pi.implementationTitle = "Java Runtime";
		pi.implementationVersion = javaVendor.replace(" Corporation", "") + "/" + javaVersion;
		packages.add(pi);
	}

	/**
	 * Stores the name and version it is given; the dbDriverVersion field is left untouched.
	 */
	public void addDBDriverPackage(String driverName, String driverVersion) {
		PackageInfo pi = new PackageInfo();
		pi.packageId = packages.size() + 1;
		pi.packageName = "DB Driver";
		pi.implementationTitle = driverName;
		pi.implementationVersion = driverVersion;
		packages.add(pi);
	}

	/**
	 * Synchronized so that concurrent first calls create and initialize a single instance; its
	 * flags reflect the properties as they were at that first call.
	 */
	public static synchronized RuntimeUtils getInstance() {
		if (instance == null) {
			instance = new RuntimeUtils();
			instance.init();
		}
		return instance;
	}

	/**
	 * Builds a separate object with its own empty package list that reads the properties as they
	 * are now, leaving the shared instance as it was.
	 */
	public static RuntimeUtils getNewInstance() {
		RuntimeUtils instance = new RuntimeUtils();
		instance.init();
		return instance;
	}

	@Override
	public String toString() {
		// Only a subset is printed: of the flags, just useDevGUI appears.
		return "RuntimeUtils [" + (osArch != null ? "osArch=" + osArch + ", " : "")
				+ (osName != null ? "osName=" + osName + ", " : "")
				+ (osVersion != null ? "osVersion=" + osVersion + ", " : "")
				+ (userDir != null ? "userDir=" + userDir + ", " : "")
				+ (userHome != null ? "userHome=" + userHome + ", " : "")
				+ (userName != null ? "userName=" + userName + ", " : "")
				+ (appDataDir != null ? "appDataDir=" + appDataDir + ", " : "")
				+ (userDataDir != null ? "userDataDir=" + userDataDir + ", " : "")
				+ (javaVersion != null ? "javaVersion=" + javaVersion + ", " : "")
				+ (javaVendor != null ? "javaVendor=" + javaVendor + ", " : "")
				+ (javaHome != null ? "javaHome=" + javaHome + ", " : "")
				+ (packages != null ? "packages=" + packages + ", " : "") + "useDevGUI="
				+ useDevGUI + "]";
	}

	/**
	 * Case-insensitive substring test on os.name, so "Windows 10" matches.
	 */
	public boolean isWindows() {
		return osName.toLowerCase().indexOf("win") >= 0;
	}

	public boolean isMac() {
		return osName.toLowerCase().indexOf("mac") >= 0;
	}

	/**
	 * "Linux" matches through "nux" and "AIX" through "aix".
	 */
	public boolean isUnix() {
		return (osName.toLowerCase().indexOf("nix") >= 0
				|| osName.toLowerCase().indexOf("nux") >= 0 || osName
					.toLowerCase().indexOf("aix") >= 0);
	}

	public boolean isSolaris() {
		return osName.toLowerCase().indexOf("sunos") >= 0;
	}

	/**
	 * Needs an arch string containing "arm": "arm" matches, "aarch64" does not.
	 */
	public boolean isRaspberry() {
		return isUnix() && osArch.toLowerCase().indexOf("arm") >= 0;
	}

	/**
	 * The first matching check wins, Windows before Mac, Unix and Solaris; "err" is returned when
	 * none match.
	 */
	public String getOS() {
		if (isWindows()) {
			return "win";
		}
		else if (isMac()) {
			return "osx";
		}
		else if (isUnix()) {
			return "uni";
		}
		else if (isSolaris()) {
			return "sol";
		}
		else {
			return "err";
		}
	}

	/**
	 * Reads the private "ucp" field of the system class loader, and that object's private "path"
	 * list, by reflection, then removes the entry equal to the jar's URL. Nothing happens if the
	 * URL is absent, and classes already loaded from the jar stay loaded.
	 */
	public static void removeLibrary(File jar) throws Exception {
		URL url = jar.toURI().toURL();
		URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
		Class<URLClassLoader> urlClass = URLClassLoader.class;
		Field ucpField = urlClass.getDeclaredField("ucp");
		ucpField.setAccessible(true);
		URLClassPath ucp = (URLClassPath) ucpField.get(urlClassLoader);
		Class<URLClassPath> ucpClass = URLClassPath.class;
		Field pathsField = ucpClass.getDeclaredField("path");
		pathsField.setAccessible(true);
		ArrayList<?> urls = (ArrayList<?>) pathsField.get(ucp);
		urls.remove(url);
	}

	/**
	 * Same reflective access as removeLibrary. The entry whose file part contains oldJar is
	 * removed; if several contain it, the last one found is removed. The new jar is then appended,
	 * so it is searched after all the other entries.
	 */
	public static String exchangeLibrary(File jar, String oldJar) throws Exception {
		URL url = jar.toURI().toURL();
		URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
		Class<URLClassLoader> urlClass = URLClassLoader.class;
		Field ucpField = urlClass.getDeclaredField("ucp");
		ucpField.setAccessible(true);
		URLClassPath ucp = (URLClassPath) ucpField.get(urlClassLoader);
		Class<URLClassPath> ucpClass = URLClassPath.class;
		Field pathsField = ucpClass.getDeclaredField("path");
		pathsField.setAccessible(true);
		@SuppressWarnings("unchecked")
		ArrayList<URL> urls = (ArrayList<URL>) pathsField.get(ucp);
		URL remove = null;
		for (URL ur : urls) {
			if (ur.getFile().contains(oldJar)) {
				remove = ur;
			}
		}
		if (remove != null) {
			urls.remove(remove);
		}
		urls.add(url);
		// Returns every remaining entry joined with ";", trailing one included: /a/x.jar and
		// /b/y.jar give "/a/x.jar;/b/y.jar;". The raw path keeps escapes, so a space stays "%20".
		String cp = "";
		for (URL ur : urls) {
			cp += new File(ur.toURI().getRawPath()) + ";";
		}
		return cp;
	}

	/**
	 * Returns early when the URL is already listed; otherwise it calls the protected addURL
	 * reflectively. Synchronized so two callers cannot both pass the check and add the same jar
	 * twice. Reflection failures are rethrown wrapped in a plain Exception.
	 */
	public static synchronized void loadLibrary(File jar) throws Exception {
		try {
			URLClassLoader loader = (URLClassLoader) ClassLoader.getSystemClassLoader();
			URL url = jar.toURI().toURL();
			for (URL it : Arrays.asList(loader.getURLs())) {
				if (it.equals(url)) {
					return;
				}
			}
			Method method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class });
			method.setAccessible(true);
			method.invoke(loader, new Object[] { url });
		} catch (NoSuchMethodException | IllegalAccessException | MalformedURLException | InvocationTargetException  e) {
			throw new Exception(e);
		}
	}

	/**
	 * Blocks until a weak reference to a fresh, unreachable object is cleared, which shows that at
	 * least one collection ran; each pass requests a collection and finalization.
	 */
	public static void gc() {
		Object obj = new Object();
		WeakReference<Object> ref = new WeakReference<Object>(obj);
		obj = null;
		while (ref.get() != null) {
			System.gc();
			System.runFinalization();
		}
	}

	/**
	 * Unix is tried before Windows; on any other system the call does nothing.
	 */
	public void setMaschineDate(Date date) throws Exception {
		if (isUnix()) {
			setUnixDate(date);
		}
		else if (isWindows()) {
			setWindowsDate(date);
		}
	}

	/**
	 * The date is formatted by DateTimeAdapter and passed to "date --set". The call blocks until
	 * the command ends, and its exit status is not checked.
	 */
	public void setUnixDate(Date date) throws Exception {
		String dateString = new DateTimeAdapter().marshal(date);
		Process p = Runtime.getRuntime().exec(new String[] { "date", "--set", dateString });
		p.waitFor();
	}

	/**
	 * Runs two commands in order, date then time, formatted as yyyy-MM-dd and 24-hour HH:mm:ss in
	 * the default time zone; each is awaited and neither exit status is checked.
	 */
	public void setWindowsDate(Date date) throws Exception {
		Process p = Runtime.getRuntime().exec(
				new String[] { "cmd", "/C", "date", new SimpleDateFormat("yyyy-MM-dd").format(date) });
		p.waitFor();
		p = Runtime.getRuntime().exec(
				new String[] { "cmd", "/C", "time", new SimpleDateFormat("HH:mm:ss").format(date) });
		p.waitFor();
	}

	/**
	 * Runs "sync" and waits for it only when isRaspberry holds; elsewhere nothing is done.
	 */
	public void flushDisk() throws Exception {
		ProcessBuilder builder = null;
		if (isRaspberry()) {
			builder = new ProcessBuilder("sync");
			Process process = builder.start();
			process.waitFor();
		}
	}

	public HotSpotDiagnosticMXBean getVMBean() {
		return ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
	}

	/* in KB */
	public long getPhysicalMemory() {
		// Memory getters convert bytes to KB with integer division, so fractions are dropped.
		return ((OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean()).getTotalPhysicalMemorySize() / 1024;
	}

	/* in KB */
	public long getComittedMemory() {
		return ((OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean()).getCommittedVirtualMemorySize() / 1024;
	}

	/* in KB */
	public long getFreePhysicalMemory() {
		return ((OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean()).getFreePhysicalMemorySize() / 1024;
	}

	/* in KB */
	public long getJVMMaxMemory() {
		return Runtime.getRuntime().maxMemory() / 1024;
	}

	/* in KB */
	public long getJVMTotalMemory() {
		return Runtime.getRuntime().totalMemory() / 1024;
	}

	/* in KB */
	public long getJVMAllocatedFreeMemory() {
		return Runtime.getRuntime().freeMemory() / 1024;
	}

	/* in KB */
	public long getJVMUsedMemory() {
		// Heap in use is what is reserved minus what is free within it.
		return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024;
	}

	/* in KB */
	public long getJVMTotalFreeMemory() {
		// Headroom the heap can still use: max minus used. With 1024 MB max, 512 MB total and 112
		// MB free, used is 400 MB and this gives 624 MB.
		return (Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime
				.getRuntime().freeMemory())) / 1024;
	}

	/**
	 * The JDK reports a load between 0.0 and 1.0, or a negative value when it is unavailable.
	 */
	public double getProcessCpuLoad() {
		return ((OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean()).getProcessCpuLoad();
	}

	public double getSystemCpuLoad() {
		return ((OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean()).getSystemCpuLoad();
	}

	/**
	 * Converts nanoseconds to whole minutes, truncated: 150 seconds of CPU gives 2.
	 */
	public long getProcessCpuTime() {
		return ((OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean()).getProcessCpuTime()
				/ (60 * 1000000000l);
	}

	public void logCPUUsageStats(Logger logger) {
		logger.info("CPU Usage, Total CPUs:" + Runtime.getRuntime().availableProcessors()
				+ ",  System load: " + getSystemCpuLoad() + ", Process load: " + getProcessCpuLoad()
				+ ", Process CPU Time: " + getProcessCpuTime());
	}

	/**
	 * The KB getters are divided by 1024 again, so each MB figure is truncated twice.
	 */
	public void logJVMMemoryStats(Logger logger) {
		logger.info("JVM Memory (MB), Total:" + getJVMTotalMemory() / 1024 + ",  Max: "
				+ (getJVMMaxMemory() / 1024) + ", Available: " + (getJVMTotalFreeMemory() / 1024)
				+ ", Allocated (used): " + getJVMUsedMemory() / 1024 + ", Allocated (free): "
				+ getJVMAllocatedFreeMemory() / 1024);
	}

	public void logPhysicalMemoryStats(Logger logger) {
		logger.info("Physical Memory (MB), Total: " + getPhysicalMemory() / 1024 + ", Free: "
				+ getFreePhysicalMemory() / 1024 + ", Committed: " + getComittedMemory() / 1024);
	}

	/**
	 * Bytes are divided down to MB; an undefined max of -1 prints as 0.
	 */
	public void logHeapMemoryUsageStats(Logger logger) {
		MemoryUsage usage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		logger.info("Heap Memory (MB),  Initial: " + usage.getInit() / 1024 / 1024 + ", Max: "
				+ usage.getMax() / 1024 / 1024 + ", Used : " + usage.getUsed() / 1024 / 1024
				+ ", Committed: " + usage.getCommitted() / 1024 / 1024);
	}

	public void logNonHeapMemoryUsageStats(Logger logger) {
		MemoryUsage usage = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
		logger.info("Non Heap Memory (KB),  Initial: " + usage.getInit() / 1024 + ", Max: "
				+ usage.getMax() / 1024 + ", Used: " + usage.getUsed() / 1024 + ", Committed: "
				+ usage.getCommitted() / 1024);
	}

	/**
	 * One line per memory pool, with its peak usage since start or the last reset.
	 */
	public void logPeakMemoryUsageStats(Logger logger) {
		Iterator<MemoryPoolMXBean> iter = ManagementFactory.getMemoryPoolMXBeans().iterator();
		while (iter.hasNext()) {
			MemoryPoolMXBean pool = iter.next();
			String result = "";
			result += pool.getName() + ": ";
			MemoryUsage usage = pool.getPeakUsage();
			result += "Peak Memory (MB),  Initial: " + usage.getInit() / 1024 / 1024 + ", Max: "
					+ usage.getMax() / 1024 / 1024 + ", Used: " + usage.getUsed() / 1024 / 1024
					+ ", Committed: " + usage.getCommitted() / 1024 / 1024;
			logger.info(result);
		}
	}

	/**
	 * Only pools that support a collection usage threshold are logged; the others are skipped
	 * silently.
	 */
	public void logCollectionMemoryUsageStats(Logger logger) {
		Iterator<MemoryPoolMXBean> iter = ManagementFactory.getMemoryPoolMXBeans().iterator();
		while (iter.hasNext()) {
			MemoryPoolMXBean pool = iter.next();
			if (pool.isCollectionUsageThresholdSupported()) {
				String result = "";
				result += pool.getName() + ": ";
				MemoryUsage usage = pool.getCollectionUsage();
				result += "Collection Memory (MB),  Initial: " + usage.getInit() / 1024 / 1024
						+ ", Max: " + usage.getMax() / 1024 / 1024 + ", Used: " + usage.getUsed()
						/ 1024 / 1024 + ", Committed: " + usage.getCommitted() / 1024 / 1024;
				logger.info(result);
			}
		}
	}

	public void logUsedMemoryUsageStats(Logger logger) {
		Iterator<MemoryPoolMXBean> iter = ManagementFactory.getMemoryPoolMXBeans().iterator();
		while (iter.hasNext()) {
			MemoryPoolMXBean pool = iter.next();
			String result = "";
			result += pool.getName() + ": ";
			MemoryUsage usage = pool.getUsage();
			result += "Used Memory (MB),  Initial: " + usage.getInit() / 1024 / 1024 + ", Max: "
					+ usage.getMax() / 1024 / 1024 + ", Used: " + usage.getUsed() / 1024 / 1024
					+ ", Committed: " + usage.getCommitted() / 1024 / 1024;
			logger.info(result);
		}
	}

	/**
	 * Logs up to three lines per pool: current, peak and, where supported, after-collection usage,
	 * each only when that usage is not null.
	 */
	public void logPoolMemoryUsageStats(Logger logger) {
		Iterator<MemoryPoolMXBean> iter = ManagementFactory.getMemoryPoolMXBeans().iterator();
		while (iter.hasNext()) {
			MemoryPoolMXBean pool = iter.next();
			MemoryUsage usage = pool.getUsage();
			if (usage != null) {
				logger.info(pool.getName() + ": Used Memory (MB),  Initial: " + usage.getInit()
						/ 1024 / 1024 + ", Max: " + usage.getMax() / 1024 / 1024 + ", Used: "
						+ usage.getUsed() / 1024 / 1024 + ", Committed: " + usage.getCommitted()
						/ 1024 / 1024);
			}
			usage = pool.getPeakUsage();
			if (usage != null) {
				logger.info(pool.getName() + ": Peak Memory (MB),  Initial: " + usage.getInit()
						/ 1024 / 1024 + ", Max: " + usage.getMax() / 1024 / 1024 + ", Used: "
						+ usage.getUsed() / 1024 / 1024 + ", Committed: " + usage.getCommitted()
						/ 1024 / 1024);
			}
			if (pool.isCollectionUsageThresholdSupported()) {
				usage = pool.getCollectionUsage();
				if (usage != null) {
					logger.info(pool.getName() + ": Collection Memory (MB),  Initial: "
							+ usage.getInit() / 1024 / 1024 + ", Max: " + usage.getMax() / 1024
							/ 1024 + ", Used: " + usage.getUsed() / 1024 / 1024 + ", Committed: "
							+ usage.getCommitted() / 1024 / 1024);
				}
			}
		}
	}

	/**
	 * Returns [total, usable, free] in MB for the file system holding the working directory, cast
	 * to int; entries stay 0 if an exception occurs.
	 */
	public int[] getDiskSpaceStats() {
		int[] stats = new int[3];
		try {
			File file = new File("./");
			stats[0] = (int) (file.getTotalSpace() / 1024 / 1024);
			stats[1] = (int) (file.getUsableSpace() / 1024 / 1024);
			stats[2] = (int) (file.getFreeSpace() / 1024 / 1024);
		} catch (Exception e) {
			/* ignore */
		}
		return stats;
	}

	/**
	 * Same three figures as getDiskSpaceStats, logged in MB without the int cast.
	 */
	public void logDiskSpaceStats(Logger logger) {
		File file = new File("./");
		logger.info("Disk space (MB), " + " Total: " + file.getTotalSpace() / 1024 / 1024
				+ ", Usable: " + file.getUsableSpace() / 1024 / 1024 + ", Free: "
				+ file.getFreeSpace() / 1024 / 1024);
		file = null;
	}

	/**
	 * Synchronized so that concurrent calls on one instance do not interleave their blocks. Any
	 * exception ends the block quietly, leaving whatever lines were already written.
	 */
	public synchronized void logMemoryStats(Logger logger) {
		try {
			logger.info("-------------------------------------------------------------------------------------------------------------------------");
			logPhysicalMemoryStats(logger);
			logJVMMemoryStats(logger);
			logHeapMemoryUsageStats(logger);
			logNonHeapMemoryUsageStats(logger);
			logPoolMemoryUsageStats(logger);
			logDiskSpaceStats(logger);
			logger.info("-------------------------------------------------------------------------------------------------------------------------");
		} catch (Exception e) {
		}
	}

	/**
	 * Returns 1 when version2 is newer, -1 when it is older, and 0 when equal. Build numbers
	 * decide only when both are given and buildNo2 is larger; otherwise the four version parts
	 * decide in order. "1.8.0_151" against "1.8.0_161" reaches the fourth part, where 161 > 151
	 * gives 1.
	 */
	public int compareJREVersion(String version1, String buildNo1, String version2, String buildNo2) {
		if (!StringUtils.isNullOrEmpty(buildNo1) && !StringUtils.isNullOrEmpty(buildNo2)) {
			if (Float.parseFloat(buildNo2) > Float.parseFloat(buildNo1)) {
				return 1;
			}
		}
		String[] p2 = getJREVersionSplit(version2);
		String[] p1 = getJREVersionSplit(version1);
		if (Integer.parseInt(p2[0]) < Integer.parseInt(p1[0])) {
			return -1;
		}
		if (Integer.parseInt(p2[0]) > Integer.parseInt(p1[0])) {
			return 1;
		}
		if (Integer.parseInt(p2[1]) < Integer.parseInt(p1[1])) {
			return -1;
		}
		if (Integer.parseInt(p2[1]) > Integer.parseInt(p1[1])) {
			return 1;
		}
		if (Integer.parseInt(p2[2]) < Integer.parseInt(p1[2])) {
			return -1;
		}
		if (Integer.parseInt(p2[2]) > Integer.parseInt(p1[2])) {
			return 1;
		}
		if (Integer.parseInt(p2[3]) < Integer.parseInt(p1[3])) {
			return -1;
		}
		if (Integer.parseInt(p2[3]) > Integer.parseInt(p1[3])) {
			return 1;
		}
		return 0;
	}

	/**
	 * "1.8.0_151" splits to ["1","8","0","151"]. The version needs an underscore and at least
	 * three dotted parts, or the indexing here or in the caller throws.
	 */
	private String[] getJREVersionSplit(String version) {
		String[] split1 = version.split("_");
		String[] split2 = split1[0].split("\\.");
		String[] split3 = new String[] { split1[1] };
		return StringUtils.concat(split2, split3);
	}
}
