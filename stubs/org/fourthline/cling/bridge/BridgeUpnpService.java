/*
 * Replacement for Cling's bridge module (not served anywhere): the UPnP service of a bridge, with its own
 * configuration (base URL and namespace of the /res gateway) and the link manager.
 */
package org.fourthline.cling.bridge;

import org.fourthline.cling.bridge.link.LinkManager;
import org.jupnp.UpnpService;

public interface BridgeUpnpService extends UpnpService {

    @Override
    BridgeUpnpServiceConfiguration getConfiguration();

    LinkManager getLinkManager();

    /** A bridge wraps a UPnP service that is already running: there is nothing to start. */
    @Override
    default void startup() {
    }
}
