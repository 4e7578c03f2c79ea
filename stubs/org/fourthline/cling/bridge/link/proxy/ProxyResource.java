/*
 * Replacement for Cling's bridge module (not served anywhere): the proxies a linked bridge puts here. PUT
 * <gateway>/link/{EndpointId}/proxy/{UDN} with a combined descriptor registers a proxy of that device, DELETE removes
 * it.
 */
package org.fourthline.cling.bridge.link.proxy;

import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.Constants;
import org.fourthline.cling.bridge.link.Endpoint;
import org.jupnp.model.meta.LocalDevice;

@Path("/link/{EndpointId}/proxy/{UDN}")
public class ProxyResource {

    private static final Logger log = Logger.getLogger(ProxyResource.class.getName());

    @Context
    protected ServletContext servletContext;

    protected BridgeUpnpService getUpnpService() {
        return (BridgeUpnpService) servletContext.getAttribute(Constants.ATTR_UPNP_SERVICE);
    }

    @PUT
    @Consumes({MediaType.TEXT_XML, MediaType.APPLICATION_XML})
    public Response putProxy(@PathParam("EndpointId") String endpointId, @PathParam("UDN") String udn, String descriptor) {
        BridgeUpnpService upnpService = getUpnpService();
        Endpoint endpoint = upnpService == null ? null : upnpService.getLinkManager().getEndpoint(endpointId);
        if (endpoint == null)
            return Response.status(Response.Status.NOT_FOUND).build();
        try {
            ProxyLocalDevice proxy = upnpService.getConfiguration().getCombinedDescriptorBinder().read(descriptor, endpoint);
            if (!proxy.getOriginalUdn().getIdentifierString().equals(udn))
                return Response.status(Response.Status.BAD_REQUEST).build();
            removeProxy(upnpService, endpoint, proxy.getIdentity().getUdn().getIdentifierString());
            upnpService.getRegistry().addDevice(proxy);
            upnpService.getLinkManager().addProxy(endpoint, proxy);
            return Response.status(Response.Status.CREATED).build();
        } catch (Exception e) {
            log.warning("cannot add proxy of " + udn + " from " + endpoint + ": " + e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
        }
    }

    @DELETE
    public Response deleteProxy(@PathParam("EndpointId") String endpointId, @PathParam("UDN") String udn) {
        BridgeUpnpService upnpService = getUpnpService();
        Endpoint endpoint = upnpService == null ? null : upnpService.getLinkManager().getEndpoint(endpointId);
        if (endpoint == null)
            return Response.status(Response.Status.NOT_FOUND).build();
        // the path names the original device: remove the proxies of it that this link put here
        boolean removed = false;
        for (LocalDevice device : upnpService.getRegistry().getLocalDevices()) {
            if (device instanceof ProxyLocalDevice && ((ProxyLocalDevice) device).getEndpoint() == endpoint
                    && ((ProxyLocalDevice) device).getOriginalUdn().getIdentifierString().equals(udn)) {
                removed |= removeProxy(upnpService, endpoint, device.getIdentity().getUdn().getIdentifierString());
            }
        }
        return Response.status(removed ? Response.Status.OK : Response.Status.NOT_FOUND).build();
    }

    private static boolean removeProxy(BridgeUpnpService upnpService, Endpoint endpoint, String proxyUdn) {
        LocalDevice previous = upnpService.getLinkManager().removeProxy(endpoint, proxyUdn);
        return previous != null && upnpService.getRegistry().removeDevice(previous);
    }
}
