/*
 * Compile-only stand-in for the Android library's Jetty logger (to Android's log), set by the web server on the
 * Android runtime only (never on a JVM).
 */
package com.evvera.android.utils;

import org.eclipse.jetty.util.log.JavaUtilLog;

public class JettyAndroidLog extends JavaUtilLog {
}
