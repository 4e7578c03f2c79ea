/*
 * The UPnP service configuration of the program, replacing Cling's Jetty-7 transports: jUPnP's default stream client
 * and server need Jetty 9, these run on java.net.http and the project's Jetty 7.6. It keeps the network address
 * factory it creates (jUPnP's Router has no getter for it).
 */
package org.jupnp.transport.impl.jetty7;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

public class Jetty7UpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    private volatile SubnetNetworkAddressFactory networkAddressFactory;

    @Override
    public StreamClient createStreamClient() {
        return new JdkStreamClient(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(
                new Jetty7ServletContainer(), networkAddressFactory.getStreamListenPort())) {
            @Override
            protected javax.servlet.Servlet createBlockingServlet(org.jupnp.transport.Router router) {
                return new ResponseSentServlet(router, configuration);
            }
        };
    }

    @Override
    protected SubnetNetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        networkAddressFactory = new SubnetNetworkAddressFactory(streamListenPort, multicastResponsePort);
        return networkAddressFactory;
    }

    /** @return the factory the router uses since the service started, null before */
    public SubnetNetworkAddressFactory getNetworkAddressFactory() {
        return networkAddressFactory;
    }
}
