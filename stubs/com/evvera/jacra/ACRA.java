/*
 * Stand-in for the crash reporter the program reports unexpected errors to (not published). Off Android there is
 * nowhere to send a report: the error is logged, and nothing is thrown.
 */
package com.evvera.jacra;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ACRA {
    private static final Logger log = Logger.getLogger(ACRA.class.getName());

    public static void handleSilentException(Throwable e) {
        log.log(Level.WARNING, "silent exception", e);
    }
}
