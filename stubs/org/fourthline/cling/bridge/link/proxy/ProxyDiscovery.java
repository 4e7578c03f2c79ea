/*
 * Replacement for Cling's bridge module (not served anywhere): the bridge's registry listener, which provides the
 * combined descriptors proxies of the registry's devices are made of.
 */
package org.fourthline.cling.bridge.link.proxy;

import java.util.logging.Logger;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.jupnp.binding.xml.DescriptorBindingException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.DefaultRegistryListener;

public class ProxyDiscovery extends DefaultRegistryListener {

    private static final Logger log = Logger.getLogger(ProxyDiscovery.class.getName());

    private final BridgeUpnpService upnpService;

    public ProxyDiscovery(BridgeUpnpService upnpService) {
        this.upnpService = upnpService;
    }

    public BridgeUpnpService getUpnpService() {
        return upnpService;
    }

    /**
     * @param udn the device in the registry to proxy
     * @param tag makes the proxy's UDN differ from the device's (one proxy per tag)
     * @return the combined descriptor of the proxy, null when the registry has no such device
     */
    public String getProxyDeviceDescriptor(String udn, String tag) {
        Device device = upnpService.getRegistry().getDevice(UDN.valueOf(udn), false);
        if (device == null)
            return null;
        try {
            return upnpService.getConfiguration().getCombinedDescriptorBinder().write(device, tag);
        } catch (DescriptorBindingException e) {
            log.warning("cannot describe device " + udn + ": " + e);
            return null;
        }
    }
}
