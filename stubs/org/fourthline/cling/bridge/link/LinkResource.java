/*
 * Replacement for Cling's bridge module (not served anywhere): the links of the bridge. GET <gateway>/link lists
 * them ("id callback" lines), PUT <gateway>/link/{EndpointId} with the callback URL of the other bridge as text links
 * it, DELETE unlinks it and removes its proxies.
 */
package org.fourthline.cling.bridge.link;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.Constants;

@Path("/link")
public class LinkResource {

    @Context
    protected ServletContext servletContext;

    protected LinkManager getLinkManager() {
        BridgeUpnpService upnpService = (BridgeUpnpService) servletContext.getAttribute(Constants.ATTR_UPNP_SERVICE);
        return upnpService == null ? null : upnpService.getLinkManager();
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response getLinks() {
        LinkManager linkManager = getLinkManager();
        if (linkManager == null)
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        StringBuilder links = new StringBuilder();
        for (Endpoint endpoint : linkManager.getEndpoints())
            links.append(endpoint.getId()).append(' ').append(endpoint.getCallback()).append('\n');
        return Response.ok(links.toString()).build();
    }

    @PUT
    @Path("/{EndpointId}")
    public Response link(@PathParam("EndpointId") String endpointId, String callback) {
        LinkManager linkManager = getLinkManager();
        if (linkManager == null)
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        URL callbackUrl;
        try {
            callbackUrl = new URL(callback.trim());
        } catch (MalformedURLException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }
        boolean created = linkManager.register(new Endpoint(endpointId, callbackUrl, null));
        return Response.status(created ? Response.Status.CREATED : Response.Status.OK).build();
    }

    @DELETE
    @Path("/{EndpointId}")
    public Response unlink(@PathParam("EndpointId") String endpointId) {
        LinkManager linkManager = getLinkManager();
        if (linkManager == null)
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        return Response.status(linkManager.deregister(endpointId) ? Response.Status.OK : Response.Status.NOT_FOUND).build();
    }
}
