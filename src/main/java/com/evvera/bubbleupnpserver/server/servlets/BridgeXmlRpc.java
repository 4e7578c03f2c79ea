package com.evvera.bubbleupnpserver.server.servlets;

/**
 * The XML-RPC handler "upnpbridge". Nothing calls it: it offers no method.
 */
public class BridgeXmlRpc {
}
