/*
 * Replacement for Cling's bridge module (not served anywhere): the links of a bridge (endpoints registered through
 * LinkResource) with the proxy devices they put in the registry, and the bridge's device discovery.
 */
package org.fourthline.cling.bridge.link;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.link.proxy.ProxyDiscovery;
import org.jupnp.model.meta.LocalDevice;

public class LinkManager {

    private static final Logger log = Logger.getLogger(LinkManager.class.getName());

    private final BridgeUpnpService upnpService;
    private final ProxyDiscovery deviceDiscovery;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final Map<String, List<LocalDevice>> proxies = new ConcurrentHashMap<>();

    public LinkManager(BridgeUpnpService upnpService) {
        this(upnpService, new ProxyDiscovery(upnpService));
    }

    public LinkManager(BridgeUpnpService upnpService, ProxyDiscovery deviceDiscovery) {
        this.upnpService = upnpService;
        this.deviceDiscovery = deviceDiscovery;
        // proxy devices execute their actions through this service's control point
        upnpService.getConfiguration().getCombinedDescriptorBinder().setUpnpService(upnpService);
    }

    public BridgeUpnpService getUpnpService() {
        return upnpService;
    }

    public ProxyDiscovery getDeviceDiscovery() {
        return deviceDiscovery;
    }

    public List<Endpoint> getEndpoints() {
        return new ArrayList<>(endpoints.values());
    }

    public Endpoint getEndpoint(String id) {
        return endpoints.get(id);
    }

    /** @return true when the endpoint is new */
    public boolean register(Endpoint endpoint) {
        return endpoints.put(endpoint.getId(), endpoint) == null;
    }

    /** Removes the link and the proxies it registered. @return false when it was not linked */
    public boolean deregister(String endpointId) {
        Endpoint endpoint = endpoints.remove(endpointId);
        List<LocalDevice> devices = proxies.remove(endpointId);
        if (devices != null) {
            for (LocalDevice device : devices)
                upnpService.getRegistry().removeDevice(device);
        }
        return endpoint != null;
    }

    public void addProxy(Endpoint endpoint, LocalDevice proxy) {
        proxies.computeIfAbsent(endpoint.getId(), id -> new CopyOnWriteArrayList<>()).add(proxy);
    }

    /** @return the proxy of this link with this UDN, removed from the link, or null */
    public LocalDevice removeProxy(Endpoint endpoint, String udn) {
        List<LocalDevice> devices = proxies.get(endpoint.getId());
        if (devices == null)
            return null;
        for (LocalDevice device : devices) {
            if (device.getIdentity().getUdn().getIdentifierString().equals(udn)) {
                devices.remove(device);
                return device;
            }
        }
        return null;
    }

    /** Drops every link and its proxies; the wrapped UPnP service keeps running. */
    public void shutdown() {
        for (String id : new ArrayList<>(endpoints.keySet()))
            deregister(id);
        log.fine("bridge links shut down");
    }
}
