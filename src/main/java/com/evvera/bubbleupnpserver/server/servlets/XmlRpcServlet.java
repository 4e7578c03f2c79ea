package com.evvera.bubbleupnpserver.server.servlets;

public class XmlRpcServlet extends org.apache.b.g.a_2 {

    @Override
    protected org.apache.b.e.g a() {
        org.apache.b.e.m serverConfig = (org.apache.b.e.m) b().d();
        serverConfig.b(false);
        serverConfig.c(true);

        org.apache.b.e.b_2 phm = new org.apache.b.e.b_2();
        phm.b("upnpbridge", BridgeXmlRpc.class);
        return phm;
    }

}
