/*
 * Stand-in for Java 8's application class loader, which was a URLClassLoader; on Java 17 it is not.
 * Set it with -Djava.system.class.loader=jdk8.AppClassLoader so that RuntimeUtils.loadLibrary,
 * exchangeLibrary and removeLibrary find a URLClassLoader. It starts with no URLs of its own and
 * leaves everything else to its parent, the JVM's own application class loader.
 */
package jdk8;

import java.net.URL;
import java.net.URLClassLoader;

public class AppClassLoader extends URLClassLoader {

	public AppClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}
}
