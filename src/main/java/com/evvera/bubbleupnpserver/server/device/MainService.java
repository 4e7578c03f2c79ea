package com.evvera.bubbleupnpserver.server.device;

import com.evvera.bubbleupnpserver.server.Constants;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.common.json.JsonUtils;

import java.util.Locale;
import java.util.logging.Logger;

import org.b.c_2;
import org.fourthline.cling.a.a.d;
import org.fourthline.cling.a.a.f;
import org.fourthline.cling.a.a.g;
import org.fourthline.cling.a.a.h;
import org.fourthline.cling.a.a.i;
import org.fourthline.cling.a.a.j;
import org.fourthline.cling.a.a.k;

/**
 * UPnP service exposing the server's LAN base URL and version information as read-only state
 * variables.
 */
@g(a = @h(a = "bubblesoftapps-com", b = "Main"), b = @i(a = "bubblesoftapps-com", b = "Main", c = 1))
@k(a = {
        @j(a = "BaseLanURL", i = false),
        @j(a = "VersionInfo", i = false),
})
public class MainService {
    private final static Logger log = Logger.getLogger(MainService.class.getName());
    String versionInfo;

    @d(b = @f(a = "BaseLanURL"))
    public String getBaseLanURL() {

        Options options = Main.getInstance().getOptions();
        String address;

        // Inside a request context, the address the request arrived on is preferred over the
        // configured LAN IP.
        if(org.fourthline.cling.d.b.a_2.b()) {
            address = org.fourthline.cling.d.b.a_2.a().getLocalAddress();
        }
        else {
            address = options.getLANIPAddress();
        }

        String url = String.format(Locale.ROOT, "http://%s:%d", address, options.getHttpPort());
        // A root context path adds nothing, so the URL does not end with a trailing slash.
        if(!"/".equals(options.getWebContextPath())) {
            url += options.getWebContextPath();
        }

        return url;
    }

    @d(b = @f(a = "VersionInfo"))
    public String getVersionInfo() {
        // Builds a JSON object containing the version string, a fixed version code and the
        // serialized server info.
        c_2 o = new c_2();
        o.b("currentVersionString", Constants.APP_VERSION);
        o.b("currentVersionCode", 96);
        o.b("serverInfo", JsonUtils.toJson(Main.getInstance().getServerInfo()));
        return o.toString();
    }
}
