package com.evvera.bubbleupnpserver.server;

import com.evvera.upnp.googlecast.GoogleCastMediaRenderer;

import org.jupnp.model.meta.Device;

/**
 * What the device models ask the running bridge: the client devices it discovered and the Google
 * Cast renderers it created.
 */
public interface Bridge {

    /** the discovery that holds the media server and renderer client devices */
    BridgeProxyDiscovery getDeviceDiscovery();

    /** @return the Google Cast renderer standing for this device, or null */
    GoogleCastMediaRenderer findGoogleCastRenderer(Device device);
}
