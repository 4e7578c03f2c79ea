/*
 * Compile-only stand-in for Android's android.os.Build: only the members the program reads, on its Android-only
 * code paths. On a JVM the API level reads as 0.
 * It has no ID field on purpose: Android detection (NetFileUtils, org.seamless.util.Platform, jUPnP's ModelUtil) reads
 * Build.ID and must keep failing on a JVM.
 */
package android.os;

public final class Build {
    private Build() {
    }

    public static final class VERSION {
        /**
         * Fixed at 0, so every check against VERSION_CODES fails, unlike a device's real API
         * level.
         */
        public static final int SDK_INT = 0;

        private VERSION() {
        }
    }

    public static final class VERSION_CODES {
        public static final int P = 28;
        public static final int Q = 29;
        public static final int TIRAMISU = 33;

        private VERSION_CODES() {
        }
    }
}
