package com.evvera.bubbleupnpserver.server;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.DiscoveryOptions;
import org.jupnp.model.meta.LocalDevice;

/**
 * The UPnP service of the server, which also turns the advertising of its Google Cast renderers on and off.
 */
public class ServerUpnpService extends UpnpServiceImpl {

    private final GoogleCastManager googleCastManager = new GoogleCastManager();

    public ServerUpnpService(UpnpServiceConfiguration configuration) {
        super(configuration);
    }

    public GoogleCastManager getGoogleCastManager() {
        return googleCastManager;
    }

    /**
     * The UPnP AV renderers the server registers for Google Cast devices.
     */
    public class GoogleCastManager {

        /**
         * Advertises the renderer on the LAN, or stops advertising it. The change is announced at
         * once (alive or byebye), not at the next advertisement of the registry.
         */
        public void setUPnPAVEnabled(LocalDevice device, boolean enabled) {
            // The registry's own later advertising follows the new setting; the notification below
            // tells controllers right away.
            getRegistry().setDiscoveryOptions(device.getIdentity().getUdn(), new DiscoveryOptions(enabled));

            // The notification is sent on the async executor, so the caller does not wait on the
            // network.
            getConfiguration().getAsyncProtocolExecutor().execute(enabled ?
                    getProtocolFactory().createSendingNotificationAlive(device) :
                    getProtocolFactory().createSendingNotificationByebye(device));
        }
    }
}
