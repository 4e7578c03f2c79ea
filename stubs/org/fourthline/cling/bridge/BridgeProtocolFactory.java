/*
 * Replacement for Cling's bridge module (not served anywhere): the protocols of a bridge run against its
 * BridgeUpnpService, so descriptors served through the gateway carry the bridge's namespace.
 */
package org.fourthline.cling.bridge;

import org.jupnp.protocol.ProtocolFactoryImpl;

public class BridgeProtocolFactory extends ProtocolFactoryImpl {

    public BridgeProtocolFactory(BridgeUpnpService upnpService) {
        super(upnpService);
    }
}
