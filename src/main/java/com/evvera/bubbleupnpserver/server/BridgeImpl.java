package com.evvera.bubbleupnpserver.server;

import org.fourthline.cling.bridge.link.LinkManager;

/**
 * Bridge that delegates most services to the wrapped UPnP service while owning its own
 * LinkManager.
 */
public class BridgeImpl implements org.fourthline.cling.bridge.d {

    private final org.fourthline.cling.b_2 upnpService;
    private final org.fourthline.cling.bridge.e bridgeConfig;
    private final LinkManager linkManager;

    public BridgeImpl(org.fourthline.cling.b_2 upnpService, org.fourthline.cling.bridge.e bridgeConfig) {
        this.upnpService = upnpService;
        this.bridgeConfig = bridgeConfig;
        // The link manager must exist before its device discovery is registered in the next line.
        this.linkManager = createLinkManager();
        f().a(linkManager.getDeviceDiscovery());
    }

    protected LinkManager createLinkManager() {
        return new LinkManager(this);
    }

    @Override
    public org.fourthline.cling.bridge.e b() {
        return bridgeConfig;
    }

    @Override
    public LinkManager c() {
        return linkManager;
    }

    @Override
    public org.fourthline.cling.b.b_2 d() {
        return upnpService.d();
    }

    @Override
    public org.fourthline.cling.d.b_2 e() {
        // A new instance is created on every call.
        return new org.fourthline.cling.bridge.b_2(this);
    }

    @Override
    public org.fourthline.cling.e.d f() {
        return upnpService.f();
    }

    @Override
    public org.fourthline.cling.f.a_2 g() {
        return upnpService.g();
    }

    @Override
    public void h() {
        // Shutdown only stops the link manager; the wrapped UPnP service keeps running.
        c().shutdown();
    }

    @Override
    public org.fourthline.cling.c_2 i() {
        // Returns the bridge configuration as the service configuration.
        return b();
    }

}
