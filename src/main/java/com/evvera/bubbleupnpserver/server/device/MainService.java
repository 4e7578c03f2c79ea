/*
 * Exposes a custom UPnP service bound through jUPnP annotations, with two actions that return
 * strings. One returns the base URL of this server's web interface, as seen from the caller's
 * network side. The other returns version and server information encoded as JSON. Configuration
 * comes from the Main singleton at each call, so changes to the options show up without rebinding.
 */
package com.evvera.bubbleupnpserver.server.device;

import com.evvera.bubbleupnpserver.server.All;
import com.evvera.bubbleupnpserver.server.Constants;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.common.json.JsonUtils;

import java.util.Locale;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;
import org.jupnp.model.profile.RemoteClientInfo;

@UpnpService(serviceId = @UpnpServiceId(namespace = "bubblesoftapps-com", value = "Main"), serviceType = @UpnpServiceType(namespace = "bubblesoftapps-com", value = "Main", version = 1))
@UpnpStateVariables(value = {
        @UpnpStateVariable(name = "BaseLanURL", datatype = "string", sendEvents = false),
        @UpnpStateVariable(name = "VersionInfo", datatype = "string", sendEvents = false),
})
public class MainService {
    private final static Logger log = Logger.getLogger(MainService.class.getName());
    String versionInfo;

    @UpnpAction(out = @UpnpOutputArgument(name = "BaseLanURL"))
    public String getBaseLanURL(RemoteClientInfo remoteClientInfo) {

        Options options = Main.getInstance().getOptions();
        String address;

        // When client info is present, the local address the request arrived on is used, so the
        // URL matches the interface the client can reach. Otherwise the configured LAN IP is used.
        if(remoteClientInfo != null) {
            address = remoteClientInfo.getLocalAddress().getHostAddress();
        }
        else {
            address = options.getLANIPAddress();
        }

        String url = String.format(Locale.ROOT, "http://%s:%d", address, options.getHttpPort());
        if(!"/".equals(options.getWebContextPath())) {
            url += options.getWebContextPath();
        }

        return url;
    }

    @UpnpAction(out = @UpnpOutputArgument(name = "VersionInfo"))
    public String getVersionInfo() {
        // The JSON has three keys: currentVersionString, currentVersionCode, and serverInfo, which
        // is the server info converted to JSON.
        JSONObject o = new JSONObject();
        o.put("currentVersionString", Constants.APP_VERSION);
        o.put("currentVersionCode", All.APP_VERSION_CODE);
        o.put("serverInfo", JsonUtils.toJson(Main.getInstance().getServerInfo()));
        return o.toString();
    }
}
