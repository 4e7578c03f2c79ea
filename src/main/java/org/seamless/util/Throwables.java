package org.seamless.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 *
 * It's often handy to run down the "cause" hierarchy to find the "root cause" for some condition. This class provides
 * that helper. It also has some helper methods for dealing with thrown objects.
 *
 */
public class Throwables {
	/**
	 * Get the root cause for the supplied Throwable.
	 *
	 * @param t
	 *            the companion Throwable
	 * @return the root cause of the companion
	 */
	public static Throwable getRootCause(Throwable t) {
		// Null is rejected here, so getRootMessage(null) throws rather than returning null through
		// getSafeMessage.
		if (t == null) {
			throw new IllegalArgumentException("Cannot unwrap null throwable");
		}
		// rootCause probes one step ahead while t keeps the last non-null cause. A throwable with
		// no cause is its own root.
		Throwable rootCause = t;
		while (rootCause != null) {
			rootCause = rootCause.getCause();
			if (rootCause != null) {
				t = rootCause;
			}
		}
		return t;
	}

	/**
	 * If the supplied exception is a NullPointerException, print its stack trace and rethrow it.
	 *
	 * @param t
	 *            the exception to test
	 */
	public static void rethrowIfNullPointer(final Throwable t) {
		if (t instanceof NullPointerException) {
			// The trace is printed to standard error first. The same instance is then rethrown, so
			// its stack trace is kept.
			t.printStackTrace();
			throw (NullPointerException) t;
		}
	}

	/**
	 * Given an object, get a stack trace.
	 *
	 * @param t
	 *            the companion Throwable
	 * @return the stack trace based on the companion object
	 */
	public static String getStackTraceAsString(final Throwable t) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		// Flushing pushes any buffered output into the StringWriter before it is read.
		pw.flush();
		return sw.toString();
	}

	/**
	 * Get a safe message from the supplied Throwable. If the throwable is null, then a null string is returned. If the
	 * throwable has no message, then the throwable's toString output is returned. Otherwise, the throwable's message
	 * is returned.
	 *
	 * @param t
	 *            the companion throwable
	 * @return the throwable's message
	 */
	public static String getSafeMessage(final Throwable t) {
		if (t == null) {
			return null;
		}
		// A message-less throwable falls back to toString, which gives at least the class name.
		return t.getMessage() == null ? t.toString() : t.getMessage();
	}

	/**
	 * Get the root cause's message from the supplied throwable, using {@link #getSafeMessage(Throwable)}
	 *
	 * @param throwable
	 *            the throwable to evaluate
	 * @return a root message from the throwable
	 */
	public static String getRootMessage(final Throwable throwable) {
		return getSafeMessage(getRootCause(throwable));
	}

}
