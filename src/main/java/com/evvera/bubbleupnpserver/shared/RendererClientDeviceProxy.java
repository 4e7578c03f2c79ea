/*
 * Client view of one discovered renderer. Every field is read only, and getOptions is the way to
 * reach the editable options entity.
 */
package com.evvera.bubbleupnpserver.shared;

import com.evvera.bubbleupnpserver.server.model.RendererClientDevice;
import com.google.web.bindery.requestfactory.shared.EntityProxy;
import com.google.web.bindery.requestfactory.shared.ProxyFor;

/**
 * A renderer found on the LAN; its options are changed through RendererDeviceOptionsRequest.
 */
@ProxyFor(RendererClientDevice.class)
public interface RendererClientDeviceProxy extends EntityProxy {
    String getId();
    String getUDN();
    String getFriendlyName();
    String getIconURL();
    String getRendererDisplayName();
    /**
     * Boxed Boolean, so it may arrive as null, unlike isGaplessSupported.
     */
    Boolean isGoogleCastUPnPAVRenderer();
    boolean isGaplessSupported();
    RendererDeviceOptionsProxy getOptions();
}
