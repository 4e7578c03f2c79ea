package com.evvera.bubbleupnpserver.server.servlets;

import com.sun.a.u;
import com.sun.a.y;

public interface MyKernel32 extends u {
    MyKernel32 INSTANCE = y.load("kernel32", MyKernel32.class, com.sun.a.c.e.UNICODE_OPTIONS);

    public static final long ES_SYSTEM_REQUIRED = 1;
    public static final long ES_AWAYMODE_REQUIRED = 0x00000040;
    public static final long ES_CONTINUOUS = 0x80000000L;

    com.sun.a.b.a.a_2.a_3 SetThreadExecutionState(com.sun.a.b.a.a_2.a_3 input);
}
