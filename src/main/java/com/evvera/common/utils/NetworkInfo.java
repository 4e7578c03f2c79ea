/*
 * Builds a plain-text diagnostic report of every network interface on the host. For each interface
 * it lists the name, parent, addresses, interface addresses, sub-interfaces, flags, hardware
 * address and MTU. Failures are written into the report as messages with stack traces instead of
 * being thrown, so the method always returns a string.
 */
package com.evvera.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

public class NetworkInfo
{   
    public static String dumpNetworkInterfaces()
    {
        Enumeration<NetworkInterface> networkInterfaceEnumeration;
        StringBuilder buf = new StringBuilder();
        try {
            // If listing interfaces fails, the returned report holds only the failure message and
            // stack trace.
            networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            buf.append(String.format("failure: %s\n\n", e));
            StringWriter stackWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stackWriter));
            buf.append(stackWriter);
            return buf.toString();
        }

        // A null enumeration is reported as text instead of letting Collections.list throw.
        if (networkInterfaceEnumeration == null) {
            buf.append("NetworkInterface.getNetworkInterfaces() returned no interfaces (null)");
            return buf.toString();
        }

        for (NetworkInterface netint : Collections.list(networkInterfaceEnumeration)) {
            try {
                // A SocketException on one interface is caught here so the remaining interfaces
                // are still listed. Text already appended for that interface stays in front of the
                // failure message.
                appendInterfaceInfo(buf, netint);
            } catch (SocketException e) {
                buf.append(String.format("failure: %s\n\n", e));
                StringWriter stackWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(stackWriter));
                buf.append(stackWriter);
            }
            buf.append("\n\n");
        }
        return buf.toString();
    }

    /**
     * Appends to the caller's buffer in a fixed order: name, parent, InetAddresses,
     * InterfaceAddresses, sub-interfaces, then the flag queries. Any of the flag queries can throw
     * SocketException after earlier sections have been written.
     */
    protected static void appendInterfaceInfo(StringBuilder buf, NetworkInterface intf) throws SocketException
    {
        buf.append(String.format("Name: %s\n", intf.getName()));

        if (intf.getParent() != null)
            buf.append(String.format("Parent Info:%s\n", intf.getParent()));

        for (InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {
            if (inetAddress == null) {
                buf.append("skipping null InetAddress\n");
                continue;
            }
            buf.append(String.format("InetAddress: %s\n", inetAddress));
            buf.append(String.format("  type: %s\n", inetAddress.getClass().getName()));
            buf.append(String.format("  loopback? %s\n", inetAddress.isLoopbackAddress()));
            buf.append(String.format("  link-local? %s\n", inetAddress.isLinkLocalAddress()));
        }

        for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses()) {
            if (interfaceAddress == null) {
                buf.append("skipping null InterfaceAddress\n");
                continue;
            }
            buf.append(" Interface Address\n");
            buf.append(String.format("  Address: %s\n", interfaceAddress.getAddress()));
            buf.append(String.format("  Broadcast: %s\n", interfaceAddress.getBroadcast()));
        }

        for (NetworkInterface subIntf : Collections.list(intf.getSubInterfaces())) {
            if (subIntf == null) {
                buf.append("skipping null NetworkInterface sub-interface\n");
                continue;
            }
            buf.append(String.format("\tSub Interface Display name: %s\n", subIntf.getDisplayName()));
            buf.append(String.format("\tSub Interface Name: %s\n", subIntf.getName()));
        }

        buf.append(String.format("Up? %s\n", intf.isUp()));
        buf.append(String.format("Supports multicast? %s\n", intf.supportsMulticast()));
        buf.append(String.format("Virtual? %s\n", intf.isVirtual()));
        buf.append(String.format("Loopback? %s\n", intf.isLoopback()));
        buf.append(String.format("PointToPoint? %s\n", intf.isPointToPoint()));
        // Arrays.toString prints "null" when the interface reports no hardware address, as
        // loopback interfaces commonly do.
        buf.append(String.format("Hardware address: %s\n", Arrays.toString(intf.getHardwareAddress())));
        buf.append(String.format("MTU: %s\n", intf.getMTU()));
    }
}
