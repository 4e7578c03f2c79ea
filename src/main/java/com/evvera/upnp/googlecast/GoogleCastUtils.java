package com.evvera.upnp.googlecast;

import java.util.logging.Logger;

public class GoogleCastUtils {
    private static final Logger logger = Logger.getLogger(GoogleCastUtils.class.getName());

    /**
     * Has no members.
     */
    static interface Callback {
    }

    public static class Config {
        public String name;
        public String mac_address;
        /**
         * Field names use underscores, matching the keys of the config data they hold.
         */
        public boolean ethernet_connected;
    }
}
