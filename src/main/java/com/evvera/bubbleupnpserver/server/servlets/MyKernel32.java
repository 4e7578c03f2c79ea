/*
 * JNA binding to the Windows kernel32 library exposing SetThreadExecutionState, loaded once into
 * INSTANCE with Unicode options.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface MyKernel32 extends Library {
    MyKernel32 INSTANCE = Native.load("kernel32", MyKernel32.class, com.sun.jna.win32.W32APIOptions.UNICODE_OPTIONS);

    /**
     * Execution-state flags are combined with bitwise OR before being wrapped in a DWORD; for
     * example, ES_CONTINUOUS | ES_SYSTEM_REQUIRED is 0x80000001.
     */
    public static final long ES_SYSTEM_REQUIRED = 1;
    public static final long ES_AWAYMODE_REQUIRED = 0x00000040;
    public static final long ES_CONTINUOUS = 0x80000000L;

    com.sun.jna.platform.win32.WinDef.DWORD SetThreadExecutionState(com.sun.jna.platform.win32.WinDef.DWORD input);
}
