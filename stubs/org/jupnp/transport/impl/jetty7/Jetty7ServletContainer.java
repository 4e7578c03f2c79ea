/*
 * Replacement for Cling's Jetty-7 servlet container: jUPnP's JettyServletContainer needs Jetty 9. This one serves
 * jUPnP's UPnP servlet (its blocking one, as Jetty 7.6 has the servlet API 2.5) on a Jetty 7.6 server of its own,
 * for ServletStreamServerImpl.
 */
package org.jupnp.transport.impl.jetty7;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.transport.spi.ServletContainerAdapter;

public class Jetty7ServletContainer implements ServletContainerAdapter {

    private static final Logger log = Logger.getLogger(Jetty7ServletContainer.class.getName());

    private final Server server = new Server();

    @Override
    public void setExecutorService(ExecutorService executorService) {
        // Jetty keeps its own thread pool: its acceptor and selector threads would hold the UPnP executor's threads
    }

    /**
     * Unlike Cling's container, which starts a connector added while the server runs, this one
     * leaves it unstarted until the server starts.
     */
    @Override
    public synchronized int addConnector(String host, int port) throws IOException {
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost(host);
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);
        return connector.getLocalPort();
    }

    @Override
    public synchronized void registerServlet(String contextPath, Servlet servlet) {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.addServlet(new ServletHolder(servlet), contextPath + "/*");
        server.setHandler(context);
    }

    @Override
    public synchronized void startIfNotRunning() {
        if (server.isStarted() || server.isStarting()) return;
        try {
            server.start();
        } catch (Exception e) {
            throw new RuntimeException("cannot start the UPnP stream server", e);
        }
    }

    @Override
    public synchronized void stopIfRunning() {
        if (server.isStopped() || server.isStopping()) return;
        try {
            server.stop();
        } catch (Exception e) {
            log.warning("cannot stop the UPnP stream server: " + e);
        }
    }
}
