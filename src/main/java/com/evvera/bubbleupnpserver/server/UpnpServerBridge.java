/*
 * Runs the server side of the bridge. Start first asks the router's connection service for TCP
 * port mappings of the HTTP and HTTPS ports. It then builds the bridge service, whose link manager
 * uses a BridgeProxyDiscovery, registers the local media-server devices, starts Cast discovery
 * over mDNS on each bind address, and starts the web server. Stop undoes these steps and removes
 * the mappings the router confirmed. Resolved Cast services become renderer devices in the bridge
 * registry, with the per-device work handed to an executor. A connectivity test posts the
 * credentials and a test URL to an external checker and returns its reply.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.device.ServerDevice;
import com.evvera.bubbleupnpserver.server.mediaserver.SuperMediaServer;
import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;
import com.evvera.bubbleupnpserver.server.servlets.BroadcastEventSourceServlet;
import com.evvera.castv2.socket.CastSocket;
import com.evvera.common.utils.BytesCodec;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.ProxyUrlResolver;
import com.evvera.common.utils.TaskRunner;
import com.evvera.upnp.googlecast.GoogleCastMediaRenderer;
import com.evvera.upnp.media.TranscodeClient;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.eclipse.jetty.server.Connector;
import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.BridgeUpnpServiceConfiguration;
import org.fourthline.cling.bridge.link.LinkManager;
import org.fourthline.cling.bridge.link.proxy.ProxyDiscovery;
import org.jupnp.UpnpService;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.ValidationException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.registry.RegistrationException;
import org.jupnp.support.igd.callback.PortMappingAdd;
import org.jupnp.support.igd.callback.PortMappingDelete;
import org.jupnp.support.model.PortMapping;

public class UpnpServerBridge implements Bridge {
    private static final Logger log = Logger.getLogger(UpnpServerBridge.class.getName());

    protected final UpnpService upnpService;
    protected Options options;
    /**
     * Router connection service used for port mapping; when it is null, adding and removing
     * mappings are skipped.
     */
    protected Service service;

    /**
     * Holds only the mappings whose add succeeded. Access synchronizes on the list itself, because
     * success callbacks from the control point may run on other threads.
     */
    protected List<PortMapping> portMappings = new ArrayList<>();

    /**
     * Created with the bridge object, shared with discovery and the web server, and written back
     * to its file in stop().
     */
    protected ProxyUrlResolver urlCache = new PersistentUrlEncoder(new File(Main.getInstance().getUserAppDir(), "urlcache.dat"));

    public UpnpServerBridge(UpnpService upnpService) {
        this.upnpService = upnpService;
    }

    public UpnpService getUpnpService() {
        return upnpService;
    }

    public synchronized Service getService() {
        return service;
    }

    public synchronized BridgeUpnpService getBridgeUpnpService() {
        return bridge;
    }

    @Override
    public synchronized BridgeProxyDiscovery getDeviceDiscovery() {
        // The cast holds because createLinkManager builds its link manager around a
        // BridgeProxyDiscovery. The bridge must be set, that is between start and stop.
        return (BridgeProxyDiscovery) bridge.getLinkManager().getDeviceDiscovery();
    }


    public synchronized BubbleHttpServer getWebServer() {
        return webServer;
    }

    /**
     * Running means a bridge object exists; stop() sets it back to null.
     */
    public synchronized boolean isRunning() {
        return getBridgeUpnpService() != null;
    }

    /**
     * Uses the shared client first; checkConnection falls back to a one-off client only when the
     * connection is refused.
     */
    public String testConnection(String scheme) {
        return checkConnection(scheme, Main.getInstance().getHttpClient());
    }

    private String testConnectionViaFallback(String scheme) {
        // A fresh client serves a single test, and its connection manager is shut down in the
        // finally block so nothing outlives the call.
        HttpClient fallbackHttpClient = new DefaultHttpClient();

        try {
            log.info("using fallback server for connectivity test");
            return checkConnection(scheme, fallbackHttpClient);
        } finally {
            fallbackHttpClient.getConnectionManager().shutdown();
        }
    }


    /**
     * Returns the checker's reply code as text (for example "200" on success), the raw reply when
     * it is not a number, or an error message. It needs options set by start().
     */
    private String checkConnection(String scheme, HttpClient httpClient) {
        if (options.getWANHostname() == null)
            return "Not connected to the Internet";

        // Identity comparison: any client other than the shared one counts as the fallback.
        boolean usingFallbackHttpClient = httpClient != Main.getInstance().getHttpClient();

        if ("https".equals(scheme)) {
            if (webServer.getSslErrorMessage() != null)
                return webServer.getSslErrorMessage();

            // the default HttpClient can only test https when it supports TLS
            if (!usingFallbackHttpClient && !Main.getInstance().isTLSHttpClient())
                return "unable to perform test";
        }

        String testUrl = String.format(Locale.US, "%s://%s:%d%s", scheme, options.getWANHostname(),
                scheme.equals("http") ? options.getHttpPort() : options.getHttpsPort(),
                options.makeContextPath("/res/connectiontest"));

        // A configured checker URL always wins; otherwise the URL depends on whether the fallback
        // client is in use.
        final String connectionTestUrl = options.getConnectivityCheckUrl() != null ? options.getConnectivityCheckUrl() : usingFallbackHttpClient ? "https://fallback-check.example/connectiontest2" :
                "https://connection-check.example:58052/connectiontest2";

        HttpPost post = new HttpPost(connectionTestUrl);

        HttpUtils.applyTimeouts(post, 30000);

        try {
            // The body is three newline-separated lines, in this order: the encoded login, the
            // encoded password and the encoded test URL.
            String params = String.format("%s\n%s\n%s", BytesCodec.encode(options.getLogin().getBytes("UTF-8")),
                    BytesCodec.encode(options.getPassword().getBytes("UTF-8")),
                    BytesCodec.encode(testUrl.getBytes("UTF-8")));

            post.setEntity(new StringEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return "internal error 3"; // should never happen
        }

        String result = null;
        try {
            // BasicResponseHandler returns the body for a 2xx status and throws
            // HttpResponseException for a status of 300 or more.
            String replyStr = httpClient.execute(post, new BasicResponseHandler());

            log.info(String.format("connection test to %s => %s", testUrl, replyStr));

            try {
                // The body is itself a status code reported by the checker. Success and failure
                // are only logged here, and both are returned as text, e.g. "404".
                int replyCode = Integer.parseInt(replyStr);
                if (replyCode == 200) {
                    log.info(String.format("connection test to %s successful", testUrl));
                } else {
                    log.info(String.format(Locale.US, "connection test to %s failed code=%d", testUrl, replyCode));
                }
                result = String.valueOf(replyCode);
            } catch (NumberFormatException e) {
                log.severe(String.format("connection test to %s failed: %s", testUrl, replyStr));
                // A non-numeric body is passed to the caller as the message.
                return replyStr;
            }
        } catch (HttpHostConnectException e) {
            log.info("error connecting to connection test URL: " + e);
            // Only a refused connection is retried, once, with the fallback client. A refusal
            // there ends here, because usingFallbackHttpClient is then true.
            if (!usingFallbackHttpClient) {
                return testConnectionViaFallback(scheme);
            }

            return "cannot reach external server to perform test (try again later)";
        } catch (HttpResponseException e) {
            log.info("error connecting to : " + connectionTestUrl + ": " + e);
            return "connectivity server returned error: " + e.getMessage();
        } catch (SocketTimeoutException e) {
            log.info("error reading from : " + connectionTestUrl + ": " + e);
            return "connectivity server read timeout: " + e;
        } catch (ConnectTimeoutException e) {
            log.info("error connecting to : " + connectionTestUrl + ": " + e);
            return "connectivity server connect timeout: " + e;
        } catch (IOException e) {
            log.info("IO error from : " + connectionTestUrl + ": " + e);
            return "connectivity server error: " + e;
        } finally {
            // Abort releases the request's connection whatever the outcome.
            post.abort();
        }

        // Non-null here only through the numeric branch.
        return result;
    }


    /**
     * Null while stopped; start assigns it, and stop shuts it down and clears it.
     */
    protected BridgeImpl bridge;
    protected BubbleHttpServer webServer;
    /**
     * Created once and passed to discovery and the web server on every start.
     */
    protected final BroadcastEventSourceServlet eventSourceServlet = new BroadcastEventSourceServlet();
    protected SuperMediaServer superMediaServer;
    protected ServerDevice bubbleUpnpDevice;

    /**
     * Fails fast when already running. The options and service are stored first, because the
     * mapping calls and the bridge pieces below read them.
     */
    public synchronized void start(Options options, Service service) throws MalformedURLException {
        if (isRunning())
            throw new IllegalStateException("Bridge is already running");

        this.options = options;
        this.service = service;

        // Both ports are mapped to the same external port on the LAN address. The requests run
        // asynchronously and are skipped when no router service was given.
        mapPort(options.getLANIPAddress(), options.getHttpPort());
        mapPort(options.getLANIPAddress(), options.getHttpsPort());

        try {
            String url = "http://" +
                    (options.getWANHostname() == null ? options.getLANIPAddress() : options.getWANHostname()) +
                    ":" + options.getHttpPort();

            bridge = new BridgeImpl(upnpService, new BridgeUpnpServiceConfiguration(new URL(url), options.makeContextPath("/res"), null) {

                @Override
                public boolean isExported(Device remoteDeviceIdentity) {
                    // A device is exported only when discovery knows it as a media server whose
                    // own options mark it exported; unknown devices are not exported.
                    MediaServerClientDevice mediaServer = getDeviceDiscovery().getMediaServerByDevice(remoteDeviceIdentity);
                    return mediaServer != null && mediaServer.getOptions().getIsExported();
                }
            }) {
                @Override
                protected LinkManager createLinkManager() {

                    // getDeviceDiscovery is overridden to return the BridgeProxyDiscovery passed
                    // here, which is what the outer getDeviceDiscovery casts to.
                    return new LinkManager(this, new BridgeProxyDiscovery(this, UpnpServerBridge.this.options,
                            UpnpServerBridge.this.urlCache, UpnpServerBridge.this.eventSourceServlet)) {
                        public BridgeProxyDiscovery getProxyDiscovery() {
                            return (BridgeProxyDiscovery) super.getDeviceDiscovery();
                        }

                        @Override
                        public ProxyDiscovery getDeviceDiscovery() {
                            return getProxyDiscovery();
                        }
                    };
                }
            };

            // This must come after the bridge is assigned, because the super media server is built
            // from getDeviceDiscovery().
            startSuperMediaServer();

            // Either flag skips the local ServerDevice; the log names which flag applied.
            if (options.getDisableChromecastSupport() || options.getDisableChromecastTranscodingDiscovery()) {
                log.info(String.format("Google Cast transcoding %s disabled by configuration",
                        options.getDisableChromecastSupport() ? "support" : "discovery"
                        ));
            } else {
                startBubbleUpnpDevice();
            }

            if (options.getDisableGoogleCastDiscovery()) {
                log.info("Google Cast device discovery disabled by configuration");
            } else {
                // A static flag, so it affects every Cast socket, not just those of this start.
                CastSocket.debug = options.getLogGoogleCastMessages();
                startGoogleCastDiscovery();
            }

            webServer = new BubbleHttpServer(options, bridge, urlCache, eventSourceServlet);
            try {
                // A connector failure is only logged; start continues without a working web
                // server.
                webServer.startConnectors();
            } catch (Exception e) {
                log.warning("error starting Web Server: " + e);
            }

            // Maintenance starts last, after every consumer of the discovery is in place.
            getDeviceDiscovery().startDiscoveryMaintenance();
        } catch (Exception e) {
            org.seamless.util.Throwables.rethrowIfNullPointer(e);
            // On failure only the web server is stopped here before the exception goes up.
            if (webServer != null) {
                try {
                    webServer.stop();
                } catch (Exception webEx) {
                    log.severe("Could not shut down bridge webserver: " + webEx.toString());
                }
            }
            // Precise rethrow: e is effectively final, so only MalformedURLException has to be
            // declared.
            throw e;
        }
    }

    /**
     * Null means Cast discovery is stopped; queued tasks check it and drop events that arrive
     * after a stop.
     */
    List<JmDNS> jmDnsInstances = null;

    /**
     * renderersById is only touched inside tasks run by executor. renderersByDevice is also read
     * from listener threads and findGoogleCastRenderer(), hence the concurrent map.
     */
    Map<String, GoogleCastMediaRenderer> renderersById = new HashMap<>();
    Map<Device, GoogleCastMediaRenderer> renderersByDevice = new ConcurrentHashMap<>();

    @Override
    public GoogleCastMediaRenderer findGoogleCastRenderer(Device device) {
        return renderersByDevice.get(device);
    }

    /**
     * Runs the per-event work of the Cast listener, as well as the final clearing of
     * renderersById.
     */
    TaskRunner executor = TaskRunner.create();

    /**
     * A single instance is registered with every JmDNS instance, so events from all interfaces
     * share the same maps.
     */
    private class GoogleCastServiceListener implements ServiceListener {
        /**
         * The device id is the first run of 32 letters or digits in the service name.
         */
        private final Pattern serviceIdPattern = Pattern.compile("[a-zA-Z0-9]{32}");

        private class PropertyException extends Exception {

            public PropertyException(String message) {
                super(message);
            }
        }

        public String getServiceType() {
            return "_googlecast._tcp.local.";
        }

        String getProperty(ServiceInfo info, String propName) throws PropertyException {
            return getProperty(info, propName, true);
        }

        /**
         * For a required property a missing value throws PropertyException. Otherwise a warning is logged
         * and null is returned.
         */
        String getProperty(ServiceInfo info, String propName, boolean required) throws PropertyException {
            String propValue = info.getPropertyString(propName);

            if (StringUtils.isEmpty(propValue)) {
                final String message = String.format("bad or missing property name=%s, value=%s", propName, propValue);
                if (required)
                    throw new PropertyException(message);
                else
                    log.warning(message);
                return null;
            }
            return propValue;
        }

        /**
         * Returns null when the name holds no such run; callers then ignore the event.
         */
        private String extractServiceId(ServiceEvent event) {
            final String qualifiedName = event.getName();
            String id;

            final Matcher matcher = serviceIdPattern.matcher(qualifiedName);
            if (matcher.find()) {
                id = matcher.group();
            } else {
                id = null;
                log.warning("extractIdFromServiceEvent: cannot extract id from: " + qualifiedName);
            }

            return id;
        }

        @Override
        public void serviceResolved(final ServiceEvent event) {
            final ServiceInfo info = event.getInfo();
            if (info == null)
                return;

            // Checked on the listener thread, which is why the device map is concurrent. Once 30
            // renderers are known, new ones are refused.
            if (renderersByDevice.size() >= 30) {
                log.warning("serviceResolved: too many Google Cast renderers: not adding: " + info);
                return;
            }

            final String id = extractServiceId(event);
            if (id == null)
                return;

            // The rest runs on the executor, which keeps renderersById confined to its tasks.
            executor.runLater(new Runnable() {
                @Override
                public void run() {
                    // discovery was stopped in the meantime
                    if (jmDnsInstances == null)
                        return;

                    GoogleCastMediaRenderer renderer = null;

                    try {
                        // Only IPv4 addresses are used; services that resolve without one are
                        // skipped.
                        final Inet4Address address = info.getInet4Address();

                        if (address == null) {
                            log.warning("serviceResolved: null ipv4 address");
                            return;
                        }

                        final String addressStr = address.getHostAddress();

                        if (StringUtils.isEmpty(addressStr)) {
                            log.warning("serviceResolved: empty ipv4 address");
                            return;
                        }

                        final int port = info.getPort();

                        // An id already known means a repeat resolve, so nothing is created twice.
                        renderer = renderersById.get(id);
                        if (renderer != null)
                            return;

                        // The friendly name and model are required, so a missing value ends in the
                        // PropertyException handler. One specific name is discarded outright.
                        final String name = getProperty(info, "fn");
                        if ("POCOPHONE F1".equals(name)) {
                            log.warning("discarding: " + name);
                            return;
                        }

                        // The icon name is optional and may be null.
                        final String iconName = getProperty(info, "ic", false);
                        final String model = getProperty(info, "md");
                        // isGroup and isUltra come from fixed model strings, never both true; any
                        // other model leaves both false.
                        final boolean isGroup = "Chromecast Audio".equals(model) || "Google Cast Group".equals(model);
                        final boolean isUltra = "Chromecast Ultra".equals(model) || "Chromecast".equals(model);

                        TranscodeClient transcodeClient = null;
                        if (options.isAudioTranscodingAvailable()) {
                            // Transcoding needs a web server connector matching the device's
                            // address. Without one the renderer is created with no transcode
                            // client.
                            final Connector connector = Main.getInstance().getBridge().getWebServer().findConnectorForIp(addressStr);
                            if (connector == null) {
                                log.warning("failed to find a connector for transcoding support");
                            } else {
                                transcodeClient = new TranscodeClient(Main.getInstance().getHttpClient(),
                                        connector.getHost(), connector.getPort());
                            }
                        }

                        // Album art: group models always get false, the isUltra models always get
                        // true, and every other model follows the global option.
                        final boolean enableAa;
                        if (isGroup) {
                            enableAa = false;
                        } else if (isUltra) {
                            enableAa = true;
                        } else {
                            enableAa = Main.getInstance().getOptions().getEnableGoogleCastAlbumArt();
                        }

                        // Traced case by case, this enables video for every model that is not a
                        // group; group models get no video.
                        final boolean enableVideo = "SHIELD Android TV".equals(model) || isUltra || !isGroup;

                        // The display name gets a " (DLNA)" suffix, e.g. "Living Room" becomes
                        // "Living Room (DLNA)". Stream callbacks use the LAN IP and HTTP port from
                        // the global options.
                        renderer = new GoogleCastMediaRenderer(addressStr, port, name, String.format("%s %s", name, "(DLNA)"),
                                id, Constants.APP_VERSION, iconName, isGroup,
                                "YOUR_CAST_APP_ID",
                                transcodeClient, Main.getInstance().getHttpClient(),
                                Main.getInstance().getOptions().getLANIPAddress(), Main.getInstance().getOptions().getHttpPort(),
                                enableVideo, enableAa);

                        renderer.addOpenHomeListener(getDeviceDiscovery().createOpenHomeDelegate(renderer.getDevice()));
                        // Both maps are filled before registration, so findGoogleCastRenderer can
                        // answer as soon as the registry announces the device.
                        renderersById.put(id, renderer);
                        renderersByDevice.put(renderer.getDevice(), renderer);
                        bridge.getRegistry().addDevice(renderer.getDevice());
                        log.info(String.format("Google Cast device added: %s, id: %s, serviceInfoName: %s\n\n%s\n\n",
                                name, id, event.getName(), info)
                        );
                    } catch (ValidationException | PropertyException | RegistrationException e) {
                        log.warning(String.format(Locale.ROOT, "failed to create Google Cast UPnP AV device: error: %s, id: %s, info name: %s",
                                e, id, info.getName()));
                        // Only a registration failure leaves map entries and a built renderer
                        // behind; they are removed and the renderer is shut down.
                        if (e instanceof RegistrationException) {
                            renderersByDevice.remove(renderer.getDevice());
                            renderersById.remove(id);
                            renderer.shutdown(true);
                        }
                    }
                }
            });
        }


        @Override
        public void serviceRemoved(final ServiceEvent event) {
            final String qualifiedName = event.getName();

            // the service is still known under this name
            if (event.getDNS().getServiceInfo(getServiceType(), qualifiedName) != null) {
                return;
            }

            final String id = extractServiceId(event);
            if (id == null)
                return;

            executor.runLater(new Runnable() {
                @Override
                public void run() {
                    if (jmDnsInstances == null)
                        return;

                    // Removing by id first means a repeated removal event finds nothing and does
                    // nothing.
                    GoogleCastMediaRenderer renderer = renderersById.remove(id);
                    if (renderer != null) {
                        renderersByDevice.remove(renderer.getDevice());
                        upnpService.getRegistry().removeDevice(renderer.getDevice());
                        renderer.shutdown(true);
                        log.info("Google Cast device removed: " + renderer.getFriendlyName());
                    }
                }
            });
        }

        @Override
        public void serviceAdded(final ServiceEvent event) {
            // serviceResolved does the work: the resolution is asked for, in case the answer did not bring it
            event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1);
        }
    }

    private void startGoogleCastDiscovery() {
        // The list is created before any listener is added, so tasks queued by early events see
        // discovery as running.
        jmDnsInstances = new ArrayList<>();

        for (InetAddress bindInterface : BubbleHttpServer.getBindAddresses(bridge)) {

            try {
                // One JmDNS per bind address of the bridge. A failure on one interface is logged
                // and the rest still start.
                JmDNS jmDns = JmDNS.create(bindInterface, bindInterface.getHostAddress());

                log.info("started Google Cast device discovery on network interface: " + bindInterface);

                jmDns.addServiceListener(serviceListener.getServiceType(), serviceListener);

                jmDnsInstances.add(jmDns);
            } catch (IOException e) {
                log.warning(String.format("failed to start Google Cast device discovery on network interface: %s: %s", bindInterface, e));
            }
        }
    }

    GoogleCastServiceListener serviceListener = new GoogleCastServiceListener();

    /**
     * Does nothing when discovery is not running. Renderers are shut down before their JmDNS
     * instances close.
     */
    private void stopGoogleCastDiscovery() {
        if (jmDnsInstances == null)
            return;

        for (GoogleCastMediaRenderer renderer : renderersByDevice.values()) {
            renderer.shutdown(true);
        }

        final Logger logger = Logger.getLogger(javax.jmdns.impl.JmDNSImpl.class.getName());
        // The JmDNS logger is raised to FINE while closing; setting it back to null makes it
        // inherit its parent's level again.
        logger.setLevel(Level.FINE);

        for (JmDNS jmDnsInstance : jmDnsInstances) {
            jmDnsInstance.removeServiceListener(serviceListener.getServiceType(), serviceListener);
            try {
                IOUtils.closeQuietly(jmDnsInstance);
            } catch (AssertionError e) {
                log.warning("close JmDNS failed: " + e);
            }

            log.info("stopped Google Cast device discovery on network interface: " + jmDnsInstance.getName());
        }

        logger.setLevel(null);
        // Cleared before the maps are emptied, so tasks still queued return without touching them.
        jmDnsInstances = null;

        // A later start finds every Cast device again: none stays known, nor in the registry.
        for (GoogleCastMediaRenderer renderer : renderersByDevice.values())
            upnpService.getRegistry().removeDevice(renderer.getDevice());
        renderersByDevice.clear();
        // The clear goes through the executor, so this map is still only touched by its tasks.
        executor.run(renderersById::clear);
    }


    /**
     * Requires the bridge to exist, because it reads getDeviceDiscovery().
     */
    public void startSuperMediaServer() {
        try {
            superMediaServer = new SuperMediaServer(getDeviceDiscovery(), options.getSuperMediaServerFriendlyName());
            upnpService.getRegistry().addDevice(superMediaServer.getLocalDevice());
            log.info("created Super Media Server local device");
        } catch (ValidationException e) {
            log.warning("cannot create Super Media Server local device: " + e);
        }
    }

    public void startBubbleUpnpDevice() {
        // The guard makes repeated calls add the device only once.
        if (bubbleUpnpDevice != null) {
            log.warning("BubbleUPnP Server local device already added");
            return;
        }

        try {
            bubbleUpnpDevice = new ServerDevice();
            upnpService.getRegistry().addDevice(bubbleUpnpDevice.getLocalDevice());
            log.info("created BubbleUPnP Server local device");
        } catch (ValidationException e) {
            log.warning("cannot create BubbleUPnP Server local device: " + e);
        }
    }

    public void stopBubbleUpnpDevice() {
        if (bubbleUpnpDevice == null) {
            log.warning("BubbleUPnP Server local device already removed");
            return;
        }

        // The field is cleared after removal so that a later startBubbleUpnpDevice adds a new
        // device.
        upnpService.getRegistry().removeDevice(bubbleUpnpDevice.getLocalDevice());
        bubbleUpnpDevice = null;
        log.info("removed BubbleUPnP Server local device");
    }

    /**
     * Not synchronized. The order is Cast discovery, URL cache, web server, local devices, bridge
     * discovery and shutdown, then port mappings. blocking decides whether each mapping removal
     * waits for the router.
     */
    public void stop(boolean blocking) {
        stopGoogleCastDiscovery();

        urlCache.save();

        if (webServer != null) {
            try {
                webServer.stop();
            } catch (Exception e) {
                log.warning("failed to close webs server: " + e);
            }
            webServer = null;
        }

        // the local devices of this start leave the registry, so that a later start adds them once
        if (superMediaServer != null) {
            upnpService.getRegistry().removeDevice(superMediaServer.getLocalDevice());
            superMediaServer = null;
        }
        if (bubbleUpnpDevice != null)
            stopBubbleUpnpDevice();

        if (bridge != null) {
            getDeviceDiscovery().stopDiscoveryMaintenance();
            getDeviceDiscovery().stop(upnpService.getRegistry());
            bridge.shutdown();
            bridge = null;
        }

        // Locks the list, since add callbacks may still arrive from the control point.
        synchronized (portMappings) {
            for (PortMapping mapping : portMappings) {
                removePortMapping(mapping, blocking);
            }
            // The list is emptied even when a removal fails, so a failed removal is not retried by
            // a later stop.
            portMappings.clear();
        }
    }

    /**
     * Builds an enabled TCP mapping with the same internal and external port and a lease duration
     * of 0.
     */
    protected PortMapping createPortMapping(String address, int port) {
        PortMapping mapping = new PortMapping();

        mapping.setProtocol(PortMapping.Protocol.TCP);
        mapping.setEnabled(true);
        mapping.setInternalPort(new UnsignedIntegerTwoBytes(port));
        mapping.setExternalPort(new UnsignedIntegerTwoBytes(port));
        mapping.setInternalClient(address);
        mapping.setLeaseDurationSeconds(new UnsignedIntegerFourBytes(0L));
        mapping.setDescription("BubbleUPnP Server");

        return mapping;
    }

    protected void mapPort(String address, int port) {
        addPortMapping(createPortMapping(address, port));
    }

    /**
     * The request is asynchronous. Only a successful add is recorded for later removal; failures
     * and exceptions are only logged, so start is never interrupted.
     */
    protected void addPortMapping(final PortMapping mapping) {
        if (getService() == null)
            return;

        try {
            getUpnpService().getControlPoint().execute(new PortMappingAdd(getService(), mapping) {

                @Override
                public void success(ActionInvocation invocation) {
                    synchronized (portMappings) {
                        portMappings.add(mapping);
                    }
                    log.info("Added port mapping: " + mapping.getProtocol() + "/" + mapping.getExternalPort());
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    log.warning("Port mapping failed: " + defaultMsg);
                }
            });
        } catch (Throwable e) {
            log.warning("failure to execute AddPortMapping action: " + e);
        }
    }

    /**
     * With blocking set, the callback runs on the calling thread after the control point is
     * attached; otherwise it is queued on the control point.
     */
    protected void removePortMapping(final PortMapping mapping, boolean blocking) {
        if (getService() == null)
            return;

        final ActionCallback callback = new PortMappingDelete(getService(), mapping) {

            @Override
            public void success(ActionInvocation invocation) {
                log.info("Removed port mapping: " + mapping.getProtocol() + "/" + mapping.getExternalPort());
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                // A missing entry counts as already removed and is not logged as a failure.
                if (invocation.getFailure().getErrorCode() == 714) // NoSuchEntryInArray
                    return;
                log.warning("Port mapping removal failed: " + defaultMsg);
            }
        };

        if (blocking) {
            callback.setControlPoint(getUpnpService().getControlPoint());
            callback.run();
        } else {
            getUpnpService().getControlPoint().execute(callback);
        }
    }

    public SuperMediaServer getSuperMediaServer() {
        return superMediaServer;
    }

    public ProxyUrlResolver getUrlCache() {
        return urlCache;
    }


    /**
     * Returns the input unchanged when stopped. A stream URL whose host is not the LAN IP but
     * whose port is the HTTP port is rewritten to the LAN IP.
     */
    public String rewriteNatLoopbackUrl(String url) {
        if (!isRunning())
            return url;

        // nat loopback: a stream URL pointing at our WAN address is rewritten to the LAN address
        try {
            URL url2 = new URL(url);

            String path = url2.getPath();

            if (!options.getLANIPAddress().equals(url2.getHost()) &&
                    url2.getPort() == options.getHttpPort() &&
                    path != null && path.startsWith("/stream")) {

                // expected path: /stream/<segment>/<id>
                String[] arr = path.split("/");
                // Example: "/stream/a/x" splits into "", "stream", "a", "x", four parts. It is
                // rewritten only if the cache parses "x" as a proxy path.
                if (arr != null && arr.length == 4 && urlCache.parseProxyPath(arr[3], false) != null) {
                    // Only the host changes; the protocol, port and file part, including any
                    // query, are kept.
                    String newUrl = new URL(url2.getProtocol(), options.getLANIPAddress(), url2.getPort(), url2.getFile()).toString();

                    log.info(String.format("nat loopback: %s => %s", url2, newUrl));
                    return newUrl;
                }
            }
        } catch (MalformedURLException e) {
            log.warning("bad url: " + e);
        }

        // Reached when nothing matched or the URL was malformed; either way the input comes back
        // as given.
        return url;
    }
}
