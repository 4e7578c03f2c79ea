package com.evvera.bubbleupnpserver.server.device;

import com.evvera.bubbleupnpserver.server.Constants;
import com.evvera.upnp.common.GuardedActionCallback;

import java.util.logging.Logger;

import org.fourthline.cling.a.a.b_2;
import org.fourthline.cling.c.d.d;
import org.fourthline.cling.c.d.e;
import org.fourthline.cling.c.d.g;
import org.fourthline.cling.c.d.h;
import org.fourthline.cling.c.d.i;
import org.fourthline.cling.c.d.j;
import org.fourthline.cling.c.h.af;
import org.fourthline.cling.c.n;

/**
 * Local UPnP device that advertises the single Main service of this server.
 */
public class ServerDevice {
    private final static Logger log = Logger.getLogger(ServerDevice.class.getName());

    protected final g localDevice;

    public g getLocalDevice() {
        return localDevice;
    }

    public ServerDevice() throws n {
        h mainService = new b_2().a(MainService.class);

        // Each action call gets a fresh MainService instance, so no state persists between calls.
        mainService.setManager(new GuardedActionCallback(mainService) {
            protected MainService createService() {
                return new MainService();
            }

            @Override
            protected Object getService() {
                return createService();
            }
        });

        final String name = "BubbleUPnP Server Services";
        localDevice = new g(
                new e(af.b(Constants.APP_PACKAGE + getClass().getName())),
                org.fourthline.cling.c.h.g.a,
                new d(name,
                        new i("Acme Apps", "http://acme-apps.example/bubbleupnpserver/"),
                        new j(name, name, Constants.APP_VERSION)),
                new h[]{mainService}
        );

        localDevice.setAdvertising(true);
    }
}
