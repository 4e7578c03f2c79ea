/*
 * Entry point of the admin RequestFactory. Each method creates a new request context for one kind
 * of call.
 */
package com.evvera.bubbleupnpserver.shared;

import com.google.web.bindery.requestfactory.shared.RequestFactory;

/**
 * The web admin's RequestFactory, served at /gwtRequest.
 */
public interface AdminRequestFactory extends RequestFactory {
    AllRequest all();

    MediaServerDeviceOptionsRequest mediaServerDeviceOptions();

    RendererDeviceOptionsRequest rendererDeviceOptions();
}
