/*
 * Static helpers that read the host's OS name, architecture and version once, when the class
 * loads, and use them to pick a branch for each task. The tasks are flushing the disk, copying
 * init scripts, setting the clock, and stopping, starting, installing or resizing a service. Each
 * task launches an external process and waits for it to finish. On Unix hosts the service tasks
 * call the system `service` and `update-rc.d` tools. On Windows they run an executable under
 * systemPath named serviceName plus "64.exe" or "32.exe", chosen by is64Bit, with a
 * "//XX/serviceName" command argument.
 */
package components.base.utils;

import components.base.mapper.DateTimeAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlatformUtils {
	
	/**
	 * These are read once at class initialisation, so changing the system properties later has no
	 * effect on any check below.
	 */
	static String osName=System.getProperty("os.name");
	static String osArch=System.getProperty("os.arch");
	static String osVersion=System.getProperty("os.version");

	public static boolean isWindows() {
		// This is a substring match on the lowercased name, so any os.name containing "win"
		// counts, for example "Windows 10".
		return (osName.toLowerCase().indexOf("win") >= 0);
	}

	
	public static boolean isRaspberry() {
		// This needs both a Unix name and an arch containing "arm", so an ARM JVM on Windows is
		// not treated as a Raspberry.
		return isUnix() && (osArch.toLowerCase().indexOf("arm") >= 0);
	}
	
	public static boolean is64Bit() {
		// os.arch is the JVM's architecture, so "amd64" gives true and "x86" gives false even on a
		// 64-bit OS.
		return osArch.toLowerCase().indexOf("64") >= 0;
	}

	public static boolean isMac() {
		return (osName.toLowerCase().indexOf("mac") >= 0);
	}

	public static boolean isUnix() {
		// "nix" matches names such as "Unix", "nux" matches "Linux" and "aix" matches "AIX"; a
		// name like "Mac OS X" matches none of them.
		return (osName.toLowerCase().indexOf("nix") >= 0 || osName.toLowerCase().indexOf("nux") >= 0 || osName.toLowerCase().indexOf("aix") >= 0);
	}

	public static boolean isSolaris() {
		return (osName.toLowerCase().indexOf("sunos") >= 0);
	}

	
	public static void flushDisk() throws Exception {
		//	execute sync and wait for disk flush
		ProcessBuilder builder=null;
		// Only Raspberry hosts run sync; on every other host this method does nothing.
		if (isRaspberry()) {
			//	run sync to flush file writes
			builder=new ProcessBuilder("sync");
			Process process=builder.start();
			//	wait for process to run
			process.waitFor();							
		}
	}

	public static void updateScripts(String scriptPath, String serviceName) throws Exception {

		ProcessBuilder builder=null;
		
		//	check if there are service scripts available
		if (FileUtils.exists(scriptPath)) {
			// Raspberry is tested before isUnix because every Raspberry also passes isUnix, and
			// the order routes it to the rpi scripts.
			if (isRaspberry()) {
				//	raspberries
				if (FileUtils.exists(scriptPath+"/rpi") && FileUtils.exists(scriptPath+"/rpi/"+serviceName)) {
					//	copy the file to linux
					FileUtils.copy(scriptPath+"/rpi/"+serviceName,"/etc/init.d/"+serviceName,true);
					//	give execute permissions
					builder=new ProcessBuilder("chmod","+x","/etc/init.d/"+serviceName);
					Process process=builder.start();
					process.waitFor();
					// Unlike the Linux branch below, a systemctl failure here is not caught and
					// propagates to the caller.
					builder=new ProcessBuilder("systemctl","daemon-reload");
					process=builder.start();
					process.waitFor();
				}
			} else if (isUnix()) {
				//	normal linux
				if (FileUtils.exists(scriptPath+"/linux") && FileUtils.exists(scriptPath+"/linux/"+serviceName)) {
					//	copy the file to linux
					FileUtils.copy(scriptPath+"/linux/"+serviceName,"/etc/init.d/"+serviceName,true);
					//	give execute permissions
					builder=new ProcessBuilder("chmod","+x","/etc/init.d/"+serviceName);
					Process process=builder.start();
					process.waitFor();
					//	try deploy on systemctl anyway
					try {
						// A host without systemctl makes start() throw; that exception is
						// swallowed so the copy and chmod still count as done.
						builder=new ProcessBuilder("systemctl","daemon-reload");
						process=builder.start();
						process.waitFor();					
					} catch (Exception e) {
						//	ignore systemctl error
					}
				}
			}
		}
	}

	public static void setMaschineDate(Date date) throws Exception {
		// Hosts matching neither check, such as macOS, return without changing the date.
		if (isUnix()) {
			//	unix based systems
			setUnixDate(date);
			
		} else if (isWindows()) {
			//	windows
			setWindowsDate(date);
		} 
	}
	
	public static void setUnixDate(Date date) throws Exception {
		DateTimeAdapter adapter=new DateTimeAdapter();
		// The marshalled text goes straight to `date --set`, so its format must be one the date
		// command accepts; the exit code is not checked.
		String dateString = adapter.marshal(date);
    	Process p = Runtime.getRuntime().exec(new String[] { "date", "--set", dateString });	
    	p.waitFor();
	}
	
	public static void setWindowsDate(Date date) throws Exception {
		// Date and time are set by two separate cmd calls, both formatted in the JVM's default
		// time zone, with HH giving a 24-hour clock.
		Process p1 = Runtime.getRuntime().exec(new String[] { "cmd", "/C", "date", new SimpleDateFormat("yyyy-MM-dd").format(date)});	
    	p1.waitFor();
    	Process p2 = Runtime.getRuntime().exec(new String[] { "cmd", "/C", "time", new SimpleDateFormat("HH:mm:ss").format(date)});	
    	p2.waitFor();
	}
	
	public static int restartService(String systemPath, String serviceName) throws Exception {
		// The exit code from stopping is discarded; only the start result is returned.
		stopService(systemPath, serviceName);
		//	wait for the service to stop
		Thread.sleep(10000);
		return startService(systemPath, serviceName);
	}
	
	public static int stopService(String systemPath, String serviceName) throws Exception {
		ProcessBuilder builder=null;		
		// The builder is assigned only on Unix or Windows hosts, so callers must run on one of
		// them before start() is reached.
		if (isUnix()) {
			//	unix and rpi
			builder=new ProcessBuilder("service", serviceName, "stop");
			
		} else if (isWindows()) {
			if (is64Bit()) {
				//	windows 64bit
				builder = new ProcessBuilder(systemPath + "/" + serviceName+"64.exe","//SS/" + serviceName);
			} else {
				//	windows 32bit
				builder = new ProcessBuilder(systemPath + "/" + serviceName+"32.exe","//SS/" + serviceName);
			}
		} 
		Process process=builder.start();
		process.waitFor();
		//	give some time
		Thread.sleep(1000);
		// exitValue is safe to call here because waitFor has already returned. The one-second
		// sleep runs before it, not after.
		return process.exitValue();
	}
	
	public static int startService(String systemPath, String serviceName) throws Exception {
		ProcessBuilder builder=null;		
		if (isUnix()) {
			//	unix and rpi
			builder=new ProcessBuilder("service", serviceName, "start");
			
		} else if (isWindows()) {
			if (is64Bit()) {
				//	windows 64bit
				builder = new ProcessBuilder(systemPath + "/" + serviceName+"64.exe","//ES/" + serviceName);
			} else {
				//	windows 32bit
				builder = new ProcessBuilder(systemPath + "/" + serviceName+"32.exe","//ES/" + serviceName);
			}
		} 
		Process process=builder.start();
		process.waitFor();
		return process.exitValue();
	}
	
	
	public static void installService(String systemPath, String displayName, String description, String startClass, String serviceName, String jarName, String vmMx) throws Exception {
		ProcessBuilder builder=null;

		// On Unix, only the service name is registered with update-rc.d defaults. The display
		// name, description, class, jar and heap arguments are used only on Windows.
		if (isUnix()) {
			//	unix and rpi
			builder=new ProcessBuilder("update-rc.d", serviceName, "defaults");
			Process process=builder.start();
			process.waitFor();
		} else if (isWindows()) {
			//	windows 64 bit
			if (is64Bit()) {
				//	delete the service so it can be re-installed
				builder = new ProcessBuilder(systemPath + "/" + serviceName+"64.exe","//DS/" + serviceName);
				// The old service is deleted first and its exit code ignored, so a fresh install
				// also works when no service exists yet.
				Process process=builder.start();
				process.waitFor(); 

				//	now install the system service
				Thread.sleep(1000);
				// Each path and text value is wrapped in literal quotes. Start and stop both use
				// startClass, calling its start and stop methods, and the JVM is taken from the
				// server jvm.dll under systemPath\jre.
				builder = new ProcessBuilder(systemPath + "\\" + serviceName +"64.exe",
						 "//IS/" + serviceName, 
						 "--Startup", "auto", 
						 "--StartMode", "jvm", 
						 "--DisplayName", "\""+displayName+"\"", 
						 "--Description", "\""+description+"\"", 
						 "--StartClass", startClass, 
						 "--StartMethod", "start", 
						 "--StopMode", "jvm", 
						 "--StopClass", startClass, 
						 "--StopMethod", "stop", 
						 "--Jvm", "\""+systemPath + "\\jre\\bin\\server\\jvm.dll\"", 
						 "--LogPath", "\""+systemPath + "\\log\"",
						 "--LogPrefix", serviceName,
						 "--Classpath", "\""+systemPath + "\\" + jarName+"\"",
						 "--JvmMx", vmMx);
				process=builder.start();
				process.waitFor();

			} else {
				//	windows 32 bit
				//	delete the service so it can be re-installed
				builder = new ProcessBuilder(systemPath + "/" + serviceName+"32.exe","//DS/" + serviceName);
				Process process=builder.start();
				process.waitFor(); 

				//	now install the system service
				Thread.sleep(1000);
				// The 32-bit install differs from the 64-bit one in its executable suffix, in
				// using forward slashes for the executable path and in loading the client jvm.dll.
				builder = new ProcessBuilder(systemPath + "/" + serviceName +"32.exe",
						 "//IS/" + serviceName, 
						 "--Startup", "auto", 
						 "--StartMode", "jvm", 
						 "--DisplayName", "\""+displayName+"\"", 
						 "--Description", "\""+description+"\"", 
						 "--StartClass", startClass, 
						 "--StartMethod", "start", 
						 "--StopMode", "jvm", 
						 "--StopClass", startClass, 
						 "--StopMethod", "stop", 
						 "--Jvm", "\""+systemPath + "\\jre\\bin\\client\\jvm.dll\"", 
						 "--LogPath", "\""+systemPath + "\\log\"",
						 "--LogPrefix", serviceName,
						 "--Classpath", "\""+systemPath + "\\" + jarName+"\"",
						 "--JvmMx", vmMx);
				process=builder.start();
				process.waitFor();
			}
		}

		//	give some time
		Thread.sleep(1000);
	}
	
	public static void updateServiceHeap(String systemPath, String serviceName, long heapsize) throws Exception {
		ProcessBuilder builder=null;
		// On Unix the full heapsize is written as text to systemPath/config/heapsize. Redirect.to
		// truncates the file, so its old value is replaced.
		if (isUnix()) {
			//	new max heap size as text
			String vmMx= Long.toString(heapsize);
			//	create a new process
			builder = new ProcessBuilder("echo", vmMx);
			//	write the heap size to the config file
			ProcessBuilder.Redirect redirect=ProcessBuilder.Redirect.to(new File(systemPath + "/config/heapsize"));
			// echo's standard output goes to the file instead of the pipe, so nothing needs to be
			// read from the process.
			builder.redirectOutput(redirect);
			Process process=builder.start();
			//	wait for this process to be done
			process.waitFor();
		} else if (isWindows()) {
			//	compute heap memory at 80%
			String vmMx=Long.toString((heapsize/100)*80);
			if (is64Bit()) {
				//	windows 64bit
				builder = new ProcessBuilder(systemPath + "\\" + serviceName+"64.exe",
					"//US/" + serviceName, 
					"--JvmMx", vmMx,
					"--JvmOptions", "-XX:NewRatio=4");
			} else {
				//	windows 32bit
				builder = new ProcessBuilder(systemPath + "/" + serviceName+"32.exe",
					"//US/" + serviceName, 
					"--JvmMx", vmMx,
					"--JvmOptions", "-XX:NewRatio=4");
			}
			Process process=builder.start();
			process.waitFor();
		}
		
		//	give some time
		Thread.sleep(1000);
	}
	
	public static void setHeapSize(String systemPath, String displayName, String description, String startClass, String serviceName, String jarName, long vmMx) throws Exception {
		// Only systemPath, serviceName and vmMx are passed on; the other parameters are accepted
		// but unused.
		updateServiceHeap(systemPath, serviceName, vmMx);
	}
	
	public static void updateMinServiceHeap(String systemPath, String serviceName, String vmMs) throws Exception {
		ProcessBuilder builder=null;
		// The minimum heap is changed only on Windows; on other hosts the method only sleeps.
		if (isWindows()) {
			if (is64Bit()) {
				//	windows 64bit
				builder = new ProcessBuilder(systemPath + "\\" + serviceName+"64.exe",
					"//US/" + serviceName, 
					"--JvmMs", vmMs);
			} else {
				//	windows 32bit
				builder = new ProcessBuilder(systemPath + "/" + serviceName+"32.exe",
					"//US/" + serviceName, 
					"--JvmMs", vmMs);
			}
			Process process=builder.start();
			process.waitFor();
		}
		
		//	give some time
		Thread.sleep(1000);
	}
	
	public static void setMinHeapSize(String systemPath, String displayName, String description, String startClass, String serviceName, String jarName, String vmMs) throws Exception {
		// This delegates directly, ignoring displayName, description, startClass and jarName.
		updateMinServiceHeap(systemPath, serviceName, vmMs);
	}
	
}
