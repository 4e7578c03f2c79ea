/*
 * jUPnP's network address factory with the lookup the project needs made public (Cling's had it): which address the
 * UPnP stack is bound to lies in the subnet of a given address. Part of the replacement of Cling's Jetty-7 transports.
 */
package org.jupnp.transport.impl.jetty7;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jupnp.transport.impl.NetworkAddressFactoryImpl;

public class SubnetNetworkAddressFactory extends NetworkAddressFactoryImpl {

    public SubnetNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        super(streamListenPort, multicastResponsePort);
    }

    /** @return the bind address in the subnet of the IP address given as bytes, or null */
    public InetAddress getBindAddressInSubnetOf(byte[] address) {
        try {
            return getBindAddressInSubnetOf(InetAddress.getByAddress(address));
        } catch (UnknownHostException e) {
            return null; // neither 4 nor 16 bytes
        }
    }
}
