/*
 * Forwards requests for the Super Media Server's device to the first active stream server of the
 * UPnP stack. service rejects the request when the server is not running or no streamer is active.
 * Otherwise it stores both as request attributes. proxyHttpURI reads those attributes, so it
 * relies on service having set them first. It maps the incoming path onto the device's namespace
 * and builds the absolute target URL on the streamer.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.mediaserver.SuperMediaServer;
import com.evvera.common.SystemSleepManager;
import com.evvera.upnp.servlets.Config;
import com.evvera.upnp.servlets.ProxyServlet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpURI;
import org.jupnp.model.Namespace;
import org.jupnp.model.NetworkAddress;
import org.jupnp.transport.RouterException;

public class SuperMediaServerProxyServlet extends ProxyServlet {

    public SuperMediaServerProxyServlet(String webContextPath, SystemSleepManager sleepManager) {
        super(webContextPath, sleepManager);
    }

    private static final Logger LOG = Logger.getLogger(SuperMediaServerProxyServlet.class.getName());

    @Override
    protected String getServletName() {
        return "SuperMediaServerProxyServlet";
    }

    @Override
    protected HttpURI proxyHttpURI(HttpServletRequest request, String scheme, String serverName, int serverPort, String uri) throws MalformedURLException {
        // The context-path-prefixed form is used for the namespace check and the target. The raw
        // uri is used for the descriptor match and in messages.
        String path = Main.getInstance().getOptions().makeContextPath(uri);
        SuperMediaServer supermediaServer = (SuperMediaServer) request.getAttribute("server");
        try {
            Namespace namespace = Main.getInstance().getUpnpService().getConfiguration().getNamespace();
            URI uriObj;

            // The device description is served from the namespace descriptor path. Every other
            // path must start with the device's namespace path, or it is rejected.
            if (uri.equals("/SuperMediaServer/DeviceDescription.xml"))
                uriObj = namespace.getDescriptorPath(supermediaServer.getDevice());
            else {
                // A plain string prefix check against the namespace path.
                if (!path.startsWith(namespace.getPath(supermediaServer.getDevice()).toString())) {
                    String message = "invalid path: " + uri;
                    LOG.warning(message);
                    throw new MalformedURLException(message);
                }

                uriObj = new URI(path);
            }

            NetworkAddress streamer = (NetworkAddress) request.getAttribute("activeStreamer");
            // The target is the same path on the streamer's own address and port.
            URI remoteUri = org.jupnp.util.URIUtil.createAbsoluteURL(streamer.getAddress(), streamer.getPort(), uriObj).toURI();
            LOG.info(String.format("proxy URL: %s => %s", uri, remoteUri));
            // Config.INSTANCE.rewriteURL is applied after the absolute URL is built and before the
            // HttpURI is created.
            String proxyURI = Config.INSTANCE.rewriteURL(remoteUri.toString());
            return new HttpURI(proxyURI);
        } catch (Exception e) {
            throw new MalformedURLException(e.getMessage());
        }
    }

    @Override
    public void service(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        // Looked up on every request, so a server that stops is reported straight away.
        SuperMediaServer supermediaServer = Main.getInstance().getBridge().getSuperMediaServer();
        String reason;
        if (supermediaServer == null) {
            reason = "Super Media Server is not runnning";
            LOG.warning(reason);
            ((HttpServletResponse)response).sendError(HttpServletResponse.SC_NOT_FOUND, reason);
            return;
        }

        List activeStreamers = getActiveStreamServers();
        // An empty list, including the one returned when the router fails, leads to a 412
        // response.
        if (activeStreamers.size() == 0) {
            reason = "No active streamer";
            LOG.warning(reason);
            ((HttpServletResponse)response).sendError(HttpServletResponse.SC_PRECONDITION_FAILED, reason);
            return;
        }

        request.setAttribute("server", supermediaServer);
        // Only the first stream server is used; any others are ignored.
        request.setAttribute("activeStreamer", activeStreamers.get(0));

        super.service(request, response);
    }

    /** @return the stream servers of the UPnP stack, none when the router cannot tell */
    private static List<NetworkAddress> getActiveStreamServers() {
        try {
            return Main.getInstance().getUpnpService().getRouter().getActiveStreamServers((InetAddress) null);
        } catch (RouterException e) {
            LOG.warning("cannot get the active stream servers: " + e);
            return java.util.Collections.emptyList();
        }
    }
}
