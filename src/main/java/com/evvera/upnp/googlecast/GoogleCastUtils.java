/*
 * Reads a Cast device's setup info over its local HTTP port and maps the JSON reply onto small
 * Gson classes whose field names match the reply's keys.
 */
package com.evvera.upnp.googlecast;

import com.evvera.common.utils.HttpUtils;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class GoogleCastUtils {
    private static final Logger logger = Logger.getLogger(GoogleCastUtils.class.getName());

    static interface Callback {
    }

    /**
     * Gson fills fields by their exact names; keys missing from the reply leave null or false.
     */
    public static class Config {
        public String name;
        public String mac_address;
        public boolean ethernet_connected;
        public BuildInfo build_info;
        public DeviceInfo device_info;
    }

    public static class BuildInfo {
        public String cast_build_revision;
    }

    public static class DeviceInfo {
        public String model_name;
    }

    /**
     * The setup info a Cast device serves on its local HTTP port 8008 (1 s timeout); null when it
     * cannot be read.
     */
    public static Config fetchConfig(HttpClient httpClient, String host) {
        // Only name, build_info and device_info are requested, so mac_address and
        // ethernet_connected keep their defaults unless the device sends them anyway.
        String url = String.format(Locale.ROOT, "http://%s:8008/setup/eureka_info?params=name,build_info,device_info", host);
        HttpGet httpGet = HttpUtils.createGetRequest(url);
        HttpUtils.applyTimeouts(httpGet, 1000);
        try {
            byte[] body = httpClient.execute(httpGet, new HttpUtils.ByteArrayResponseHandler());
            // An empty body makes Gson return null, which callers treat like a failed read.
            return new Gson().fromJson(new String(body, StandardCharsets.UTF_8), Config.class);
        } catch (Exception e) {
            logger.warning(String.format("%s: reading device info failed: %s", host, e));
            return null;
        } finally {
            httpGet.releaseConnection();
        }
    }
}
