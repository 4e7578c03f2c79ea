/*
 * Replacement for Cling's bridge module (not served anywhere): configuration of a bridge. Its namespace puts the
 * UPnP resources under the gateway's context path (the GatewayFilter serves them there), it decides which devices
 * the gateway exports and it reads combined descriptors into proxy devices. The transports are the program's
 * (Jetty7UpnpServiceConfiguration).
 */
package org.fourthline.cling.bridge;

import java.net.URL;

import org.fourthline.cling.bridge.link.proxy.CombinedDescriptorBinder;
import org.jupnp.model.Namespace;
import org.jupnp.model.meta.Device;
import org.jupnp.transport.impl.jetty7.Jetty7UpnpServiceConfiguration;

public class BridgeUpnpServiceConfiguration extends Jetty7UpnpServiceConfiguration {

    private final URL localBaseURL;
    private final Namespace namespace;
    private final CombinedDescriptorBinder combinedDescriptorBinder = new CombinedDescriptorBinder(this);

    /**
     * @param localBaseURL the URL other hosts reach this bridge's web server at
     * @param contextPath  the context path of the gateway, e.g. "/res"
     * @param credentials  credentials to require from linked bridges; none is checked, the program passes null
     */
    public BridgeUpnpServiceConfiguration(URL localBaseURL, String contextPath, String credentials) {
        this.localBaseURL = localBaseURL;
        this.namespace = new Namespace(contextPath);
    }

    public URL getLocalBaseURL() {
        return localBaseURL;
    }

    @Override
    public Namespace getNamespace() {
        return namespace;
    }

    /** @return whether the gateway exposes this device (descriptors, actions); all by default */
    public boolean isExported(Device device) {
        return true;
    }

    public CombinedDescriptorBinder getCombinedDescriptorBinder() {
        return combinedDescriptorBinder;
    }
}
