/*
 * Replacement for Cling's bridge module (not served anywhere): names of the servlet context attributes the bridge's
 * filter and resources read.
 */
package org.fourthline.cling.bridge;

public class Constants {

    /** the BridgeUpnpService served by the gateway */
    public static final String ATTR_UPNP_SERVICE = "org.fourthline.cling.bridge.upnpService";

    /** the program's options */
    public static final String ATTR_OPTIONS = "org.fourthline.cling.bridge.options";
}
