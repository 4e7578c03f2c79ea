package com.evvera.common.utils;

import java.util.regex.Pattern;

/**
 * Validates dotted IPv4 addresses: four decimal numbers from 0 to 255.
 */
public class IpAddressValidator {
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    public boolean isValid(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }
}
