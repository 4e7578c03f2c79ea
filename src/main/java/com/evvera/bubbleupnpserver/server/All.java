package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.model.AppDescription;
import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;
import com.evvera.bubbleupnpserver.server.model.RendererClientDevice;
import com.evvera.bubbleupnpserver.server.model.VideoTranscodeProfile;
import com.evvera.qobuz.QobuzClient;
import com.evvera.upnp.openhome.service.QobuzCredentialsProvider;
import com.evvera.upnp.servlets.ChromecastTranscodeServlet;
import com.evvera.upnp.servlets.ChromecastTranscodeServlet.GPUTranscodeTestException;
import com.evvera.upnp.servlets.ChromecastTranscodeServlet.GPUTranscodingMethod;
import com.evvera.upnp.servlets.Config;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * The service of the web admin's RequestFactory (shared.AllRequest): each method here is an
 * operation of /gwtRequest, done on the running server's options and bridge.
 */
public class All {
    private static final Logger log = Logger.getLogger(All.class.getName());

    /** the version code of this server, the one MainService reports */
    public static final int APP_VERSION_CODE = 96;

    /** the XML-RPC method of the update server that returns the description of the latest version */
    static final String UPDATE_METHOD = "update.getAppDescription";

    /**
     * Used for both the connection and the reply timeout. The daily check runs on the single
     * periodic-jobs thread, so a slow update server holds up the other periodic jobs for that
     * long.
     */
    private static final int UPDATE_CHECK_TIMEOUT_MS = 30000;

    /** the last description read from the update server, null before the first successful check */
    private static AppDescription updateDescription;

    private static Options options() {
        return Main.getInstance().getOptions();
    }

    /** @throws IllegalStateException when the server is not running */
    private static UpnpServerBridge bridge() {
        // Null after a failed start, and between stop() and start() during a restart. The admin
        // calls then get an IllegalStateException rather than a NullPointerException.
        UpnpServerBridge bridge = Main.getInstance().getBridge();
        if (bridge == null)
            throw new IllegalStateException("server not running");
        return bridge;
    }

    public static Options getOptions() {
        return options();
    }

    public static List<MediaServerClientDevice> getMediaServerDevices() {
        return bridge().getDeviceDiscovery().getMediaServers();
    }

    @SuppressWarnings("unchecked")
    public static List<RendererClientDevice> getRendererDevices() {
        return bridge().getDeviceDiscovery().getRenderers();
    }

    @SuppressWarnings("unchecked")
    public static List<VideoTranscodeProfile> getVideoTranscodeProfiles() {
        return options().getVideoTranscodeProfiles();
    }

    public static List<GPUTranscodingMethod> getGPUTranscodingMethods() {
        // A new list over the map's values, in the map's iteration order, because the request
        // returns a List.
        return new ArrayList<>(ChromecastTranscodeServlet.getGPUTranscodingMethods().values());
    }

    /**
     * Asks the outside checker to call this server back at its WAN address.
     *
     * @param protocol "http" or "https"
     * @return the HTTP code of the call-back ("200": reachable), or an error text
     */
    public static String doExternalConnectivityTest(String protocol) {
        return bridge().testConnection(protocol);
    }

    /**
     * Stops the server and starts it again after the given seconds.
     */
    public static void restart(int after) {
        Main.getInstance().restart(after);
    }

    public static void kill() {
        Main.getInstance().kill();
    }

    /**
     * Saves the admin login and password; the web server asks for them from the next request on.
     */
    public static void setCredentials(String name, String password) {
        Options options = options();
        options.setCredentials(name, password);
        bridge().getWebServer().updateLoginService(options.getLogin(), options.getObfuscatedPassword());
    }

    public static void setFirstRunDone() {
        options().setFirstRun(false);
    }

    public static void setAllowWANConfigurationUI(boolean allow) {
        options().setAllowWANConfigurationUI(allow);
    }

    public static void setAllowWANConnections(boolean allow) {
        options().setAllowWANConnections(allow);
    }

    public static void setEnableAccessLog(boolean enable) {
        options().setEnableAccessLog(enable);
        // The setting is saved and also applied to the running web server.
        bridge().getWebServer().setAccessLogEnabled(enable);
    }

    public static void setWANHostname(String hostname) {
        options().setWANHostname(hostname);
    }

    public static void setSuperServerMaxAudioBitrate(int bitrate) {
        options().setSuperServerMaxAudioBitrate(bitrate);
    }

    public static void setSuperServerMaxAudioBitrateLosslessOnly(boolean maxAudioBitrateLosslessOnly) {
        options().setSuperServerMaxAudioBitrateLosslessOnly(maxAudioBitrateLosslessOnly);
    }

    public static void setHighResAudioTranscodeConvertTo16Bit(boolean convert) {
        options().setHighResAudioTranscodeConvertTo16Bit(convert);
    }

    public static void setAllowGPUTranscoding(boolean allow) {
        options().setAllowGPUTranscoding(allow);
    }

    /**
     * Saves the setting and starts or stops the log files at once.
     */
    public static void setEnableLogToFile(boolean enable) throws IOException {
        options().setEnableLogToFile(enable);
        Main.getInstance().setUpLogging();
    }

    public static void setX264Preset(String x264Preset) {
        options().setX264Preset(x264Preset);
    }

    public static void setHighResAudioTranscodeMode(int mode) {
        options().setHighResAudioTranscodeMode(mode);
    }

    public static void setEnableAVTranscoding(boolean allow) {
        // The option stores the opposite flag, so true here saves "disabled" as false.
        options().setDisableAudioVideoTranscoding(!allow);
    }

    /**
     * @return false also when no renderer has this UDN
     */
    public static Boolean getRendenderSupportsGapless(String rendererUDN) {
        RendererClientDevice renderer = bridge().getDeviceDiscovery().getRendererById(rendererUDN);
        // An unknown UDN counts as no gapless support, not as an error.
        return renderer != null && renderer.isGaplessSupported();
    }

    public static void setDisableAutoUpdate(boolean disable) {
        options().setDisableAutoUpdate(disable);
    }

    /**
     * @return the version of the update found by the last check, null when there is none
     */
    public static String getUpdateVersion() {
        // updateDescription is only ever replaced by another description and never cleared, so it
        // is non-null once hasUpdate() is true.
        return hasUpdate() ? updateDescription.getVersion() : null;
    }

    /**
     * Whether the last check found a version newer than this one.
     */
    public static Boolean hasUpdate() {
        // The field is read once, so the null check and the comparison use the same description
        // even if a check replaces it meanwhile.
        AppDescription description = updateDescription;
        // Versions are compared by versionCode, not by the version text. For example, 97 is an
        // update over 96, but an equal code is not.
        return description != null && description.getVersionCode() > APP_VERSION_CODE;
    }

    /**
     * Reads the description of the latest version from the update server (-updateCheckUrl), an
     * XML-RPC struct with version, versionCode, changelog and downloadURL.
     *
     * @return whether there is a newer version; false also when there is no update server or it
     * cannot be read
     */
    public static Boolean doUpdateCheck() {
        String url = options().getUpdateCheckUrl();
        if (url == null) {
            log.info("no update server configured");
            return false;
        }

        try {
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            config.setServerURL(new URL(url));
            config.setConnectionTimeout(UPDATE_CHECK_TIMEOUT_MS);
            config.setReplyTimeout(UPDATE_CHECK_TIMEOUT_MS);

            XmlRpcClient client = new XmlRpcClient();
            client.setConfig(config);

            // The method takes no parameters.
            Object reply = client.execute(UPDATE_METHOD, new Object[0]);
            // A reply that is not a struct throws ClassCastException, which the catch below
            // handles, leaving the previous description in place.
            updateDescription = new AppDescription((HashMap) reply);
            log.info(String.format("update check: latest version %s (%d)", updateDescription.getVersion(),
                    updateDescription.getVersionCode()));
        } catch (Exception e) {
            // Any failure (bad URL, timeout, XML-RPC fault) keeps the last description. This call
            // returns false, but hasUpdate() may still report an earlier result.
            log.warning("update check failed: " + e);
            return false;
        }
        return hasUpdate();
    }

    public static Boolean isQobuzAvailable() {
        return QobuzCredentialsProvider.isValidAppId(new QobuzClient().getAppId());
    }

    /**
     * Saves the setting, then adds or removes the device that advertises Google Cast transcoding
     * on the LAN (unless its advertisement is disabled).
     */
    public static void setEnableChromecastTranscoding(boolean enable) {
        Options options = options();
        options.setDisableChromecastSupport(!enable);

        // With the LAN advertisement disabled, enabling only saves the setting. The device is
        // stopped only when disabling.
        if (enable && !options.getDisableChromecastTranscodingDiscovery())
            bridge().startBubbleUpnpDevice();
        else if (!enable)
            bridge().stopBubbleUpnpDevice();
    }

    /**
     * Runs the GPU encode test of each method ffmpeg offers, then looks for the method to use
     * again.
     *
     * @return one line per method, then the method in use or why there is none
     */
    public static String getGPUTranscodingTestReport() {
        StringBuilder report = new StringBuilder();

        for (GPUTranscodingMethod method : ChromecastTranscodeServlet.getGPUTranscodingMethods().values()) {
            String result;
            try {
                // A test that throws is reported as "not tested" with its reason, and the
                // remaining methods are still tested.
                result = Config.INSTANCE.doGPUTranscodeTest(method, null) ? "OK" : "failed";
            } catch (GPUTranscodeTestException e) {
                result = "not tested: " + e.getMessage();
            }
            // One line per method: "<display name> (<name>): OK", "failed" or "not tested:
            // <reason>".
            report.append(String.format("%s (%s): %s\n", method.getDisplayName(), method.getName(), result));
        }

        try {
            // The last line holds the method chosen after the tests, or the reason there is none.
            report.append("GPU transcoding method: ").append(Config.INSTANCE.getGPUTranscodingMethod(true).getDisplayName());
        } catch (GPUTranscodeTestException e) {
            report.append("no GPU transcoding: ").append(e.getMessage());
        }
        return report.toString();
    }

    public static void setGPUTranscodingMethod(String gpuTranscodingMethod) {
        options().setGPUTranscodingMethod(gpuTranscodingMethod);
    }
}
