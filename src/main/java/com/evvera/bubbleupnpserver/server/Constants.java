package com.evvera.bubbleupnpserver.server;

/**
 * Fixed values of the server: its version, reported to clients and used in URLs, and its package
 * name, the salt of the server device's UDN.
 */
public class Constants {
    /**
     * Clients see this value and it is built into URLs, so changing it changes both.
     */
    public static final String APP_VERSION = "1.0";

    /**
     * The server device's UDN is salted with this, so a new value gives the device a new UDN.
     */
    public static final String APP_PACKAGE = "com.evvera.bubbleupnpserver";

    /**
     * Encoded Basic-auth credentials of the vendor web services (decoded with PasswordCodec). The
     * values are hidden and not part of this source: the empty arrays stand in for them.
     */
    public static final byte[] WEB_SERVICES_LOGIN = new byte[0];

    public static final byte[] WEB_SERVICES_PASSWORD = new byte[0];
}
