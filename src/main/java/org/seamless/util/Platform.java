/*
 * Detects the host processor architecture and operating system from JVM system properties, and
 * Android by probing for android.os.Build through reflection. The architecture flags are computed
 * once at class initialization. The OS checks read "os.name" on each call, while isAndroid caches
 * its answer in a static field.
 */
package org.seamless.util;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

public class Platform {
	/**
	 * Value of the "os.arch" system property, or null if it cannot be read.
	 */
	public static final String osArch = getSystemProperty("os.arch");

	/**
	 * Static fields initialize in text order, so osArch is read before this check and before the
	 * later ARM flags; a null osArch makes every architecture flag false.
	 */
	public static final boolean isX64 = Arrays.asList("x86_64", "amd64").contains(osArch);
	public static final boolean isX86 = Arrays.asList("x86", "i686", "i386").contains(osArch);
	public static final boolean isIntel = isX86 || isX64;

	private static String getSystemProperty(final String name) {
		try {
			return System.getProperty(name);
		} catch (SecurityException e) {
			return null;
		}
	}

	public static boolean isLinux() {
		// Android runtimes can also report a Linux os.name, so a positive Android probe excludes
		// them here.
		return propertyStartsWith("os.name", "linux") && !isAndroid();
	}

	private static Boolean isAndroidCached;

	/**
	 * Whether this is an Android platform
	 */
	public static boolean isAndroid() {
		if (isAndroidCached == null) {
			// The cache is set to false before probing, so a missing class, an absent field or any
			// other failure leaves false cached and the probe is not retried.
			isAndroidCached = false;
			final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			try {
				final Field idField = classLoader.loadClass("android.os.Build").getField("ID");
				isAndroidCached = idField.get(null) != null;
			} catch (Throwable ignored) {
			}
		}
		return isAndroidCached;
	}

	public static boolean isWindows() {
		return propertyStartsWith("os.name", "win");
	}

	public static boolean isMac() {
		return propertyStartsWith("os.name", "mac");
	}

	/**
	 * The "arm" prefix covers names such as "armv7l"; "aarch64" does not start with "arm" and is
	 * flagged separately.
	 */
	public static final boolean isArm32 = osArch != null && (osArch.startsWith("arm") || "aarch32".equals(osArch));
	public static final boolean isAarch64 = "aarch64".equals(osArch);
	public static final boolean isArm = isArm32 || isAarch64;

	private static boolean propertyStartsWith(final String propName, final String prefix) {
		try {
			final String name = System.getProperty(propName);
			// Trimming and lowercasing with Locale.ROOT lets "Windows 10" match "win" whatever the
			// default locale is.
			return name != null && name.trim().toLowerCase(Locale.ROOT).startsWith(prefix);
		} catch (Throwable ignored) {
			return false;
		}
	}

}
