/*
 * Replacement for Cling's bridge module (not served anywhere): POST <gateway>/dev/{UDN}/svc/{ns}/{id}/action/{name}
 * with the input arguments as form parameters executes the action on the device in the registry (if the bridge
 * exports it) through the control point and answers its output arguments as a form. Also tells which client sent
 * the HTTP request this thread is serving (the statics), for code that runs while an action executes.
 */
package org.fourthline.cling.bridge.gateway;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.fourthline.cling.bridge.ActionInterceptors;
import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.Constants;
import org.jupnp.http.RequestInfo;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.profile.ClientInfo;
import org.jupnp.model.profile.RemoteClientInfo;
import org.jupnp.model.types.InvalidValueException;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.UDN;
import org.jupnp.transport.impl.ServletConnection;

@Path("/dev/{UDN}/svc/{ServiceIdNamespace}/{ServiceId}/action/{ActionName}")
public class ActionResource {

    private static final ThreadLocal<RemoteClientInfo> currentRequest = new ThreadLocal<>();

    @Context
    protected ServletContext servletContext;

    @Context
    protected HttpServletRequest request;

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Response executeAction(@PathParam("UDN") String udn,
                                  @PathParam("ServiceIdNamespace") String serviceIdNamespace,
                                  @PathParam("ServiceId") String serviceId,
                                  @PathParam("ActionName") String actionName,
                                  MultivaluedMap<String, String> form) {
        BridgeUpnpService upnpService = (BridgeUpnpService) servletContext.getAttribute(Constants.ATTR_UPNP_SERVICE);
        Device device = upnpService == null ? null : upnpService.getRegistry().getDevice(UDN.valueOf(udn), false);
        if (device == null || !upnpService.getConfiguration().isExported(device))
            return Response.status(Response.Status.NOT_FOUND).build();
        Service service = device.findService(new ServiceId(serviceIdNamespace, serviceId));
        Action action = service == null ? null : service.getAction(actionName);
        if (action == null)
            return Response.status(Response.Status.NOT_FOUND).build();

        RemoteClientInfo clientInfo = createClientInfo(request);
        ActionInvocation invocation = new ActionInvocation(action, clientInfo);
        try {
            if (form != null) {
                for (String name : form.keySet())
                    invocation.setInput(name, form.getFirst(name));
            }
        } catch (InvalidValueException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }
        runForRequest(clientInfo, () -> ActionInterceptors.execute(invocation, upnpService.getControlPoint()));

        if (invocation.getFailure() != null) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(invocation.getFailure().getErrorCode() + " " + invocation.getFailure().getMessage())
                    .type(MediaType.TEXT_PLAIN).build();
        }
        StringBuilder output = new StringBuilder();
        for (ActionArgumentValue value : invocation.getOutput()) {
            if (output.length() > 0)
                output.append('&');
            output.append(encode(value.getArgument().getName())).append('=').append(encode(value.toString()));
        }
        return Response.ok(output.toString(), MediaType.APPLICATION_FORM_URLENCODED).build();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return the client of a servlet request, as the UPnP stack describes its clients */
    public static RemoteClientInfo createClientInfo(HttpServletRequest request) {
        UpnpHeaders headers = new UpnpHeaders();
        for (Object name : Collections.list(request.getHeaderNames())) {
            for (Object value : Collections.list(request.getHeaders((String) name)))
                headers.add((String) name, (String) value);
        }
        return new RemoteClientInfo(new ServletConnection(request), headers);
    }

    /**
     * Runs the task with the given client as the client of the request this thread serves (when it is a remote
     * client; otherwise the one already set stays).
     */
    public static void runForRequest(ClientInfo clientInfo, Runnable task) {
        RemoteClientInfo previous = currentRequest.get();
        if (clientInfo instanceof RemoteClientInfo)
            currentRequest.set((RemoteClientInfo) clientInfo);
        try {
            task.run();
        } finally {
            if (previous == null)
                currentRequest.remove();
            else
                currentRequest.set(previous);
        }
    }

    private static String header(String name) {
        RemoteClientInfo info = currentRequest.get();
        if (info == null)
            return null;
        return info.getRequestHeaders().getFirstHeader(name);
    }

    private static String userAgent() {
        return header("User-Agent");
    }

    /** @return whether the request comes from a Samsung TV's media player */
    public static boolean isSamsungTV() {
        String userAgent = userAgent();
        String clientInfo = header("X-AV-Client-Info");
        return userAgent != null && (userAgent.contains("SEC_HHP") || userAgent.toLowerCase(Locale.ROOT).contains("samsung"))
                || clientInfo != null && clientInfo.toLowerCase(Locale.ROOT).contains("samsung");
    }

    public static boolean isPS3Action() {
        return currentRequest.get() != null && RequestInfo.isPS3Request(userAgent(), header("X-AV-Client-Info"));
    }

    public static boolean isXbox360Action() {
        return currentRequest.get() != null && RequestInfo.isXbox360Request(userAgent(), header("Server"));
    }

    public static boolean isAndroidBubbleUPnPAction() {
        return currentRequest.get() != null && RequestInfo.isAndroidBubbleUPnPRequest(userAgent());
    }

    /** @return the IP address the request comes from, null when this thread serves none */
    public static String getRemoteIPAddress() {
        RemoteClientInfo info = currentRequest.get();
        InetAddress address = info == null ? null : info.getRemoteAddress();
        return address == null ? null : address.getHostAddress();
    }
}
