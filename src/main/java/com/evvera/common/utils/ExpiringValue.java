/*
 * Holds a value with an expiry instant fixed at construction as the real-time clock plus ttl
 * milliseconds; getValue still returns the value after expiry.
 */
package com.evvera.common.utils;

public class ExpiringValue<T> {
    T value;
    long expiresAt;
    public ExpiringValue(T value, int ttl) {
        this.value = value;
        expiresAt = TimeSource.INSTANCE.realtimeMillis() + ttl;
    }
    public boolean isExpired() {
        // Expired only once the clock is strictly past the instant, so a ttl of 0 is not yet
        // expired in the same millisecond.
        return TimeSource.INSTANCE.realtimeMillis() > expiresAt;
    }

    public T getValue() {
        return value;
    }

}
