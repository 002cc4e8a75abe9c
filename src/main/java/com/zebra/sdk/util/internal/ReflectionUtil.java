/*
 * Uses reflection to reach SDK classes that are loaded by name or members that are not public. It
 * lists the classes of a package, finds a USB printer address by serial number, reads USB
 * connection attributes, tests connection types, builds images and constructs card connection
 * reestablishers. The package scan runs from getClassesInPackageExtending through
 * getClassesInPackage to getClasses. getClasses reads either the jar or the classpath directories,
 * recursing through findClasses for directories. The methods share no state. A failure in the
 * single-purpose helpers either becomes an IOException carrying the cause's message or yields a
 * default of empty string, false or null.
 */
package com.zebra.sdk.util.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionReestablisher;
import com.zebra.sdk.comm.UsbConnection;
import com.zebra.sdk.graphics.ZebraImageI;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.UsbDiscoverer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ReflectionUtil {

	/**
	 * Walks a directory tree of compiled classes, building each class name from the package name
	 * plus the file name. Each subdirectory extends the package name by its own name, so
	 * dir/sub/A.class under package p loads p.sub.A. A missing directory gives an empty list.
	 */
	private static List<Class<?>> findClasses(File directory, String packageName) throws ClassNotFoundException {
		List<Class<?>> classes = new ArrayList<>();
		if (!directory.exists()) {
			return classes;
		}
		File[] files = directory.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				classes.addAll(findClasses(file, packageName + "." + file.getName()));
			} else if (file.getName().endsWith(".class")) {
				// Strips the six-character ".class" suffix before loading; Class.forName
				// initializes the class, and any name that cannot be loaded aborts the whole scan
				// with ClassNotFoundException.
				classes.add(Class
						.forName(packageName + '.' + file.getName().substring(0, file.getName().length() - 6)));
			}
		}
		return classes;
	}

	/**
	 * Resolves the package path through the context class loader, then reads class names either
	 * from the archive that holds the package or from every classpath directory that contains it.
	 */
	private static Class<?>[] getClasses(String packageName) throws ClassNotFoundException, IOException {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		String path = packageName.replace('.', '/');
		URL packageURL = classLoader.getResource(path);
		List<Class<?>> classes = new ArrayList<>();
		// Only the first resource found for the path decides the branch and, in the jar case, the
		// single archive that is scanned.
		if (packageURL.getProtocol().equals("jar")) {
			String jarFileName;
			JarFile jf;
			Enumeration<JarEntry> jarEntries;
			String entryName;

			// build jar file name, then loop through zipped entries
			jarFileName = URLDecoder.decode(packageURL.getFile(), "UTF-8");
			// The decoded file part looks like file:/lib/app.jar!/com/x, so the text after the
			// five-character "file:" and before the "!" gives /lib/app.jar.
			jarFileName = jarFileName.substring(5, jarFileName.indexOf("!"));
			jf = new JarFile(jarFileName);
			try {
				jarEntries = jf.entries();
				while (jarEntries.hasMoreElements()) {
					entryName = jarEntries.nextElement().getName();
					// Keeps entries under the package path that are more than five characters
					// longer than it, which drops the package's own directory entry; classes in
					// nested subpackages also match the prefix and are included.
					if (entryName.startsWith(path) && entryName.length() > path.length() + 5) {
						if (entryName.endsWith(".class")) {
							entryName = entryName.replace('/', '.');
							// Slashes become dots and the ".class" suffix is removed, so
							// com/x/A.class loads as com.x.A.
							classes.add(Class.forName(entryName.substring(0, entryName.length() - 6)));
						}
					}
				}
			} finally {
				// Closing in finally releases the archive even when loading a class throws midway.
				jf.close();
			}
		} else {
			// loop through directories in classpath
			List<File> dirs = new ArrayList<>();
			Enumeration<URL> dirEnumeration = classLoader.getResources(path);
			while (dirEnumeration.hasMoreElements()) {
				URL directory = dirEnumeration.nextElement();
				// Decoded as in the jar case, so %20 becomes a space again; a '+' stays a '+'.
				dirs.add(new File(URLDecoder.decode(directory.getFile().replace("+", "%2B"), "UTF-8")));
			}
			for (File dir : dirs) {
				classes.addAll(findClasses(dir, packageName));
			}
		}
		return classes.toArray(new Class[classes.size()]);
	}

	public static Set<Class<?>> getClassesInPackage(String packageName) throws ClassNotFoundException, IOException {
		// The HashSet removes classes reported twice, for example by two classpath directories,
		// and keeps no order.
		return new HashSet<>(Arrays.asList(getClasses(packageName)));
	}

	public static Set<Class<?>> getClassesInPackageExtending(String packageName, Class<?> parent)
			throws ClassNotFoundException, IOException {
		Set<Class<?>> result = getClassesInPackage(packageName);
		for (Iterator<Class<?>> it = result.iterator(); it.hasNext();) {
			Class<?> c = it.next();
			// Interfaces carry the abstract modifier, so they are removed along with abstract
			// classes; parent itself stays when it is concrete.
			if (Modifier.isAbstract(c.getModifiers()) || !parent.isAssignableFrom(c))
				it.remove();
		}
		return result;
	}

	/**
	 * Invokes UsbDiscoverer's static getZebraUsbPrinters with a null receiver and returns the
	 * ADDRESS entry of the first printer whose SERIAL_NUMBER matches ignoring case. When nothing
	 * matches or the call fails, the result is the empty string, with the failure printed.
	 */
	public static String getSymbolicNameFromSerialNumber(String serialNumber) {
		String usbAddress = "";
		try {
			Method method = UsbDiscoverer.class.getDeclaredMethod("getZebraUsbPrinters");
			DiscoveredPrinter[] printers = (DiscoveredPrinter[]) method.invoke(null);
			for (DiscoveredPrinter printer : printers) {
				Map<String, String> discoveryData = printer.getDiscoveryDataMap();

				String usbSerialNumber = discoveryData.get("SERIAL_NUMBER");
				if (serialNumber.equalsIgnoreCase(usbSerialNumber)) {
					usbAddress = discoveryData.get("ADDRESS");
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return usbAddress;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, String> invokeUsbConnection_getConnectionAttributes(Connection connection) throws IOException {
		Map<String, String> printerInfo = null;
		try {
			Method getConnectionAttributesMethod = UsbConnection.class.getDeclaredMethod("getConnectionAttributes");
			// setAccessible lets the call go through even when the method is not public. A result
			// that is not a Map gives null.
			getConnectionAttributesMethod.setAccessible(true);
			Object printerInfoObject = getConnectionAttributesMethod.invoke(connection);
			if(printerInfoObject instanceof Map<?,?>) {
				printerInfo = (Map<String, String>) printerInfoObject;
			}
		} catch (Exception e) {
			// For an InvocationTargetException the cause is the exception thrown inside the
			// invoked method, so its message is the one reported.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new IOException(cause.getLocalizedMessage(), e);
		}
		return printerInfo;
	}
	
	public static boolean isUsbConnection(Connection connection) {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		boolean output = false;
		try {
			// Loading by name through the context loader makes the test return false, rather than
			// fail, when the class cannot be loaded there.
			Class<?> usbClass = classLoader.loadClass("com.zebra.sdk.comm.UsbConnection");
			output = usbClass.isInstance(connection);
		} catch(Exception ignore) {
		}
		return output;
	}
	
	
	public static boolean isDriverConnection(Connection connection) {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		boolean output = false;
		try {
			Class<?> driverClass = classLoader.loadClass("com.zebra.sdk.comm.DriverPrinterConnection");
			output = driverClass.isInstance(connection);
		} catch(Exception ignore) {
		}
		return output;
	}

	/**
	 * Calls the static getImage(String) of the factory loaded by name, passing null as the
	 * receiver; any failure, including one inside getImage, is rethrown as an IOException.
	 */
	public static ZebraImageI invokeZebraImageFactory_getImage(String filepath) throws IOException {
		Class<?> zifClass;
		ZebraImageI image = null;
		Method getImageMethod = null;
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		
		try {
			zifClass = classLoader.loadClass("com.zebra.sdk.graphics.ZebraImageFactory");
			getImageMethod = zifClass.getMethod("getImage", String.class);
			image = (ZebraImageI)getImageMethod.invoke(null, filepath);
		} catch (Exception e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new IOException(cause.getLocalizedMessage(), e);
		}
		return image;
	}
	
	/**
	 * Same lookup and error handling as the path variant, but selects the getImage overload taking
	 * an InputStream.
	 */
	public static ZebraImageI invokeZebraImageFactory_getImage(InputStream inputStream) throws IOException {
		Class<?> zifClass;
		ZebraImageI image = null;
		Method getImageMethod = null;
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		
		try {
			zifClass = classLoader.loadClass("com.zebra.sdk.graphics.ZebraImageFactory");
			getImageMethod = zifClass.getMethod("getImage", InputStream.class);
			image = (ZebraImageI)getImageMethod.invoke(null, inputStream);
		} catch (Exception e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new IOException(cause.getLocalizedMessage(), e);
		}
		return image;
	}
	
	/**
	 * Uses the declared (Connection, Long) constructor, so the long timeout is boxed to Long for
	 * newInstance. Any failure yields null, which callers must check for.
	 */
	public static ConnectionReestablisher loadTcpCardConnectionReestablisher(Connection connection, long timeout) {
		ConnectionReestablisher connReest = null;
		try {
			Class<?> reestablisherClass = Class.forName("com.zebra.sdk.common.card.comm.internal.TcpCardConnectionReestablisher");
			Constructor<?> cons = reestablisherClass.getDeclaredConstructor(Connection.class,Long.class);
			cons.setAccessible(true);
			connReest = (ConnectionReestablisher)cons.newInstance(connection, timeout);
		} catch (Exception e) {
		}
		return connReest;
	}
	
	/**
	 * Same construction as the TCP variant with the USB reestablisher class; null on any failure.
	 */
	public static ConnectionReestablisher loadUsbCardConnectionReestablisher(Connection connection, long timeout) {
		ConnectionReestablisher connReest = null;
		try {
			Class<?> reestablisherClass = Class.forName("com.zebra.sdk.common.card.comm.internal.UsbCardConnectionReestablisher");
			Constructor<?> cons = reestablisherClass.getDeclaredConstructor(Connection.class,Long.class);
			cons.setAccessible(true);
			connReest = (ConnectionReestablisher)cons.newInstance(connection, timeout);
		} catch (Exception e) {
		}
		return connReest;
	}
}
