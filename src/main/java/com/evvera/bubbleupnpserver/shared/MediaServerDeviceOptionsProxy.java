/*
 * Client view of one media server's options. A proxy read from a response is frozen, so call
 * edit() in a MediaServerDeviceOptionsRequest context before using the setters.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.model.MediaServerDeviceOptions;
import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.ProxyFor;

@ProxyFor(MediaServerDeviceOptions.class)
public interface MediaServerDeviceOptionsProxy extends EntityProxy {
    String getId();
    String getUdn();
    boolean getIsExported();
    void setIsExported(boolean b);
    boolean getIsProxyfied();
    void setIsProxyfied(boolean b);
}
