/*
 * Formats durations given in seconds or milliseconds as colon-separated text, parses that text
 * back to whole seconds, and separately turns bytes into lowercase hex.
 */
package com.evvera.common.utils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class TimeFormat {

    public static String format(long seconds) {
        return formatDuration(seconds, false, false);
    }

    public static String formatMillis(long ms) {
        // 61005 ms gives "0:01:01.005".
        return String.format(Locale.ROOT, "%s.%03d", formatDuration(ms / 1000, true, true), ms % 1000);
    }

    /**
     * Hours appear when nonzero or requested, and then minutes always get two digits. Without
     * hours, showZeroHours alone decides the padding. For example, 125 gives "2:05", 3725 gives
     * "1:02:05" and -65 gives "-1:05".
     */
    public static String formatDuration(long seconds, boolean showHours, boolean showZeroHours) {
        StringBuilder formatted = new StringBuilder();
        boolean negative = false;

        if (seconds < 0) {
            negative = true;
            seconds = -seconds;
        }

        long hours = seconds / 3600;
        if (hours != 0 || showHours) {
            showZeroHours = true;
            formatted.append(hours).append(":");
            seconds = seconds % 3600;
        }

        long minutes = seconds / 60;
        if (minutes < 10 && showZeroHours) {
            formatted.append("0");
        }
        formatted.append(minutes).append(":");
        seconds = seconds % 60;

        if (seconds < 10)
            formatted.append("0");
        formatted.append(seconds);

        if (negative)
            formatted.insert(0, "-");

        return formatted.toString();
    }

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Each byte becomes two characters, high nibble first. The unsigned shift and the mask keep
     * negative bytes within the table, e.g. (byte) 0xAB gives "ab".
     */
    public static String toHex(byte[] data) {
        char[] buffer = new char[data.length * 2];

        int i = 0;
        for (int idx = 0; idx < data.length; idx++) {
            buffer[i++] = HEX_DIGITS[(data[idx] >>> 4) & 0x0F];
            buffer[i++] = HEX_DIGITS[data[idx] & 0x0F];
        }

        return new String(buffer);
    }

    /**
     * Takes H:M:S with an optional fraction after the seconds, and the fraction is dropped:
     * "0:01:01.005" gives 61. A leading "-" or a part count other than three gives -1; empty parts
     * are skipped by split, so "1::2" also gives -1. A non-numeric part throws
     * NumberFormatException.
     */
    public static long parse(String formatted) {
        if (formatted.startsWith("-")) return -1;
        String[] parts = StringUtils.split(formatted, ':');
        if (parts.length != 3) return -1;

        int pos;

        if ((pos = parts[2].indexOf(".")) != -1)
            parts[2] = parts[2].substring(0, pos);

        return Long.parseLong(parts[0]) * 3600 +
                Long.parseLong(parts[1]) * 60 +
                Long.parseLong(parts[2]);
    }
}
