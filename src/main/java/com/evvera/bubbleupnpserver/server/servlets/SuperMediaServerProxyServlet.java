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

import org.eclipse.jetty.c.r;
import org.fourthline.cling.c.g_2;
import org.fourthline.cling.c.h_2;

public class SuperMediaServerProxyServlet extends ProxyServlet {

    public SuperMediaServerProxyServlet(String version, SystemSleepManager sleepManager) {
        super(version, sleepManager);
    }

    private static final Logger LOG = Logger.getLogger(SuperMediaServerProxyServlet.class.getName());

    @Override
    protected String getServletName() {
        return "SuperMediaServerProxyServlet";
    }

    @Override
    protected r proxyHttpURI(HttpServletRequest request, String scheme, String serverName, int serverPort, String uri) throws MalformedURLException {
        String path = Main.getInstance().getOptions().makeContextPath(uri);
        SuperMediaServer supermediaServer = (SuperMediaServer) request.getAttribute("server");
        try {
            g_2 namespace = Main.getInstance().getUpnpService().i().v();
            URI uriObj;

            // The device description is resolved through the namespace; every other path must lie
            // under the device's namespace prefix.
            if (uri.equals("/SuperMediaServer/DeviceDescription.xml"))
                uriObj = namespace.b(supermediaServer.getDevice());
            else {
                // Paths outside the device namespace are rejected so the proxy cannot reach
                // arbitrary URLs on the streamer.
                if (!path.startsWith(namespace.a(supermediaServer.getDevice()).toString())) {
                    String message = "invalid path: " + uri;
                    LOG.warning(message);
                    throw new MalformedURLException(message);
                }

                uriObj = new URI(path);
            }

            h_2 streamer = (h_2) request.getAttribute("activeStreamer");
            // Host and port come from the streamer, and the path comes from uriObj.
            URI remoteUri = org.e.b.e.a(streamer.a(), streamer.b(), uriObj).toURI();
            LOG.info(String.format("proxy URL: %s => %s", uri, remoteUri));
            String proxyURI = Config.INSTANCE.rewriteURL(remoteUri.toString());
            return new r(proxyURI);
        } catch (Exception e) {
            throw new MalformedURLException(e.getMessage());
        }
    }

    @Override
    public void service(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        SuperMediaServer supermediaServer = Main.getInstance().getBridge().getSuperMediaServer();
        String reason;
        if (supermediaServer == null) {
            reason = "Super Media Server is not runnning";
            LOG.warning(reason);
            ((HttpServletResponse)response).a(404, reason);
            return;
        }

        List activeStreamers = Main.getInstance().getUpnpService().g().a((InetAddress) null);
        // 412 is returned when no streamer is active, as opposed to the 404 returned when the
        // server is missing.
        if (activeStreamers.size() == 0) {
            reason = "No active streamer";
            LOG.warning(reason);
            ((HttpServletResponse)response).a(412, reason);
            return;
        }

        request.setAttribute("server", supermediaServer);
        // Only the first active streamer is used when several exist.
        request.setAttribute("activeStreamer", activeStreamers.get(0));

        super.service(request, response);
    }
}
