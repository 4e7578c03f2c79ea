/*
 * Wraps an existing UPnP service so the bridge layer can use it: the control point, registry and
 * router all come from that service, while the link manager and the bridge configuration belong to
 * this wrapper. On construction, the link manager's device discovery is registered as a registry
 * listener. Remote devices already present are then replayed to it, so the discovery sees both
 * earlier and later devices.
 */
package com.evvera.bubbleupnpserver.server;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.BridgeUpnpServiceConfiguration;
import org.fourthline.cling.bridge.BridgeProtocolFactory;
import org.fourthline.cling.bridge.link.LinkManager;
import org.jupnp.UpnpService;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;

public class BridgeImpl implements BridgeUpnpService {

    private final UpnpService upnpService;
    private final BridgeUpnpServiceConfiguration bridgeConfig;
    private final LinkManager linkManager;

    public BridgeImpl(UpnpService upnpService, BridgeUpnpServiceConfiguration bridgeConfig) {
        this.upnpService = upnpService;
        this.bridgeConfig = bridgeConfig;
        // Both fields are assigned before this call, so an overriding createLinkManager can read
        // them; the listener registration below needs linkManager to be set.
        this.linkManager = createLinkManager();
        getRegistry().addListener(linkManager.getDeviceDiscovery());
        // the devices found before the bridge was made are announced to its discovery as well
        for (RemoteDevice device : getRegistry().getRemoteDevices())
            linkManager.getDeviceDiscovery().remoteDeviceAdded(getRegistry(), device);
    }

    /**
     * Hook for subclasses, which can return another LinkManager; it runs inside the constructor.
     */
    protected LinkManager createLinkManager() {
        return new LinkManager(this);
    }


    @Override
    public LinkManager getLinkManager() {
        return linkManager;
    }

    @Override
    public ControlPoint getControlPoint() {
        return upnpService.getControlPoint();
    }

    @Override
    public ProtocolFactory getProtocolFactory() {
        // A new BridgeProtocolFactory is built on every call rather than cached.
        return new BridgeProtocolFactory(this);
    }

    @Override
    public Registry getRegistry() {
        return upnpService.getRegistry();
    }

    @Override
    public Router getRouter() {
        return upnpService.getRouter();
    }

    @Override
    public void shutdown() {
        // Only the link manager is shut down here; the wrapped UPnP service is left running.
        getLinkManager().shutdown();
    }

    @Override
    public BridgeUpnpServiceConfiguration getConfiguration() {
        return bridgeConfig;
    }

}
