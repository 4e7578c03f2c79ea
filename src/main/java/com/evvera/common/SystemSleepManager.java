/*
 * Counts the active holders. The first acquire asks Windows to stay awake, and the release of the
 * last holder sends ES_CONTINUOUS alone, which clears that request. Both methods synchronize on
 * the instance. Each state change is queued to a single daemon thread, so changes run in order and
 * never block the caller.
 */
package com.evvera.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import com.evvera.bubbleupnpserver.server.servlets.MyKernel32;
import com.sun.jna.platform.win32.WinDef;

/**
 * Keeps Windows from sleeping while at least one stream is served; does nothing elsewhere or when
 * disabled (-disablePreventWindowsSleep).
 */
public class SystemSleepManager {
    private static final Logger logger = Logger.getLogger(SystemSleepManager.class.getName());

    private final boolean enabled;
    /**
     * Number of current holders. It stays at zero when the manager is disabled.
     */
    private int count;
    // SetThreadExecutionState applies to the calling thread: every call is made on this one
    private ExecutorService kernelThread;

    public SystemSleepManager(boolean disabled) {
        enabled = !disabled && org.seamless.util.Platform.isWindows();
        if (enabled) {
            // The thread is a daemon, so it does not keep the JVM running.
            kernelThread = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "SystemSleepManager");
                t.setDaemon(true);
                return t;
            });
        }
    }

    public synchronized void acquire() {
        // Because the increment is applied after the test, only the change from 0 to 1 makes a
        // native call; three acquires give one call.
        if (enabled && count++ == 0) {
            setState(MyKernel32.ES_CONTINUOUS | MyKernel32.ES_SYSTEM_REQUIRED | MyKernel32.ES_AWAYMODE_REQUIRED);
        }
    }

    public synchronized void release() {
        // The count > 0 test makes an extra release a no-op instead of driving the count below
        // zero.
        if (enabled && count > 0 && --count == 0) {
            setState(MyKernel32.ES_CONTINUOUS);
        }
    }

    private void setState(long flags) {
        kernelThread.execute(() -> {
            try {
                MyKernel32.INSTANCE.SetThreadExecutionState(new WinDef.DWORD(flags));
            } catch (Throwable e) {
                // A failed native call is only logged, and the count stays as it was.
                logger.warning("SetThreadExecutionState failed: " + e);
            }
        });
    }
}
