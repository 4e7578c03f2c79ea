/*
 * Tests whether flags contains every bit of mask; a zero mask always passes.
 */
package com.evvera.common.utils;

public class BitUtils {
    public static boolean hasAllFlags(int flags, int mask) {
        return (flags & mask) == mask;
    }
}
