/*
 * Stand-in for the platform helper the update description asks (not published): whether this platform's
 * distribution (the update's "-distrib.zip") can be installed. It can on a JVM, not on Android.
 */
package org.platform.util;

import com.evvera.common.utils.NetFileUtils;

public class PlatformUtils {

    public static boolean isDistribAvailable() {
        return !NetFileUtils.isAndroid;
    }
}
