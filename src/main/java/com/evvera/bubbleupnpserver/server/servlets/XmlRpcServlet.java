/*
 * Apache XML-RPC servlet whose handler mapping exposes the BridgeXmlRpc methods under the handler
 * name upnpbridge, so calls are named upnpbridge.<method>.
 */
package com.evvera.bubbleupnpserver.server.servlets;

public class XmlRpcServlet extends org.apache.xmlrpc.webserver.XmlRpcServlet {

    @Override
    protected org.apache.xmlrpc.server.XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws org.apache.xmlrpc.XmlRpcException {
        org.apache.xmlrpc.server.XmlRpcServerConfigImpl serverConfig = (org.apache.xmlrpc.server.XmlRpcServerConfigImpl) getXmlRpcServletServer().getConfig();
        // The cast expects the server config to be an XmlRpcServerConfigImpl. The settings require
        // a request content length and let server exceptions be returned to the client.
        serverConfig.setContentLengthOptional(false);
        serverConfig.setEnabledForExceptions(true);

        org.apache.xmlrpc.server.PropertyHandlerMapping phm = new org.apache.xmlrpc.server.PropertyHandlerMapping();
        phm.addHandler("upnpbridge", BridgeXmlRpc.class);
        return phm;
    }

}
