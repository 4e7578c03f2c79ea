package com.evvera.castv2.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Utility class for converting CAST-DEVICE-CAPABILITIES and User-Agent headers
 * to CastDeviceCapabilities
 */
public class CastUtils {
    private final static Logger logger = Logger.getLogger(CastUtils.class.getName());

    static Gson gson = new Gson();
    /**
     * Keyed by UDN and never evicted. Access goes only through the synchronized getCapabilities.
     */
    static Map<String, CastDeviceCapabilities> capabilitiesCache = new HashMap<String, CastDeviceCapabilities>();

    public static class CastDeviceCapabilities {
        public boolean bluetooth_supported;
        public boolean hi_res_audio_supported;
        private transient boolean linuxArmWorkaround;

        public boolean getLinuxArmWorkaround() {
            return linuxArmWorkaround;
        }

        private transient boolean legacyFirmware;

        public boolean getLegacyFirmware() {
            return legacyFirmware;
        }

        /**
         * A first-generation Chromecast: the legacy firmware line.
         */
        public boolean isCCv1() {
            return legacyFirmware;
        }

        /**
         * Devices that stutter on multichannel Opus: the ones that take the Linux ARM workaround.
         */
        public boolean hasOpusStutterBug() {
            return linuxArmWorkaround;
        }

        /**
         * Returns null if either header is missing or the JSON does not parse.
         */
        public static CastDeviceCapabilities fromHeaders(String capabilitiesHeader, String userAgentHeader) {
            if (capabilitiesHeader == null) {
                logger.warning("could not find header CAST-DEVICE-CAPABILITIES in request");
                return null;
            }

            if (userAgentHeader == null) {
                logger.warning("could not find header User-Agent in request");
                return null;
            }

            CastDeviceCapabilities capabilities;
            try {
                // Gson returns null for an empty or "null" header.
                capabilities = gson.fromJson(capabilitiesHeader, CastDeviceCapabilities.class);
            } catch (JsonSyntaxException e) {
                logger.warning("could not create json: " + e);
                return null;
            }
            if (capabilities == null)
                return null;

            // Matched by substring anywhere in the User-Agent.
            capabilities.legacyFirmware = userAgentHeader.contains("1.29.10");
            // Set only for devices reporting no bluetooth support whose User-Agent contains "Linux
            // armv7l".
            capabilities.linuxArmWorkaround = !capabilities.bluetooth_supported && userAgentHeader.contains("Linux armv7l");
            return capabilities;
        }
    }

    /**
     * Convert CAST-DEVICE-CAPABILITIES and User-Agent headers to
     * CastDeviceCapabilities. If udn is not null, a successful conversion will
     * update a static in-memory cache. If udn is not null but the headers
     * cannot be converted, return the entry in the in-memory cache.
     */

    public synchronized static CastDeviceCapabilities getCapabilities(String udn,
                                                                      String capabilitiesHeader, String userAgentHeader) {
        CastDeviceCapabilities capabilities = CastDeviceCapabilities.fromHeaders(capabilitiesHeader, userAgentHeader);
        // The cache is only a fallback. Fresh headers always win and overwrite the cached entry.
        if (capabilities == null) {
            if (udn == null) {
                logger.info("failed to get cast device capabilities from cache: no UDN to query");
                return null;
            }

            capabilities = capabilitiesCache.get(udn);
            if (capabilities == null)
                logger.info("failed to get cast device capabilities from cache: not in cache");
            else {
                logger.info("got cast device capabilities from cache");
            }
            return capabilities;
        }

        if (udn != null)
            capabilitiesCache.put(udn, capabilities);
        return capabilities;
    }
}
