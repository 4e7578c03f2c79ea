package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;
import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.ProxyFor;

/**
 * A media server found on the LAN; its options are changed through MediaServerDeviceOptionsRequest.
 */
@ProxyFor(MediaServerClientDevice.class)
public interface MediaServerClientDeviceProxy extends EntityProxy {
    String getId();
    String getUDN();
    String getFriendlyName();
    String getIconURL();
    /**
     * To change these options, edit them in a MediaServerDeviceOptionsRequest context and call
     * persist() there.
     */
    MediaServerDeviceOptionsProxy getOptions();
}
