package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.model.MediaServerDeviceOptions;
import com.google.web.bindery.requestfactory.shared.InstanceRequest;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.Service;

/**
 * Changes a media server's options: edit the proxy in this context, then persist() saves them.
 */
@Service(MediaServerDeviceOptions.class)
public interface MediaServerDeviceOptionsRequest extends RequestContext {
    /**
     * Saves the proxy it is called on. Only changes made to a proxy edited in this same context
     * are sent.
     */
    InstanceRequest<MediaServerDeviceOptionsProxy, Void> persist();
}
