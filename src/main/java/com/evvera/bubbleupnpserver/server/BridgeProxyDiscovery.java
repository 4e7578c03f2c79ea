package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;
import com.evvera.bubbleupnpserver.server.model.RendererClientDevice;
import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.evvera.bubbleupnpserver.server.servlets.BroadcastEventSourceServlet;
import com.evvera.bubbleupnpserver.server.servlets.StreamProxyServlet;
import com.evvera.common.utils.BitUtils;
import com.evvera.common.utils.DefaultTextCodec;
import com.evvera.common.utils.ProxyUrlResolver;
import com.evvera.common.utils.TaskExecutors;
import com.evvera.common.utils.TaskRunner;
import com.evvera.common.utils.UrlUtils;
import com.evvera.jacra.ACRA;
import com.evvera.upnp.common.XmlPayload;
import com.evvera.upnp.av.AvRenderer;
import com.evvera.upnp.googlecast.GoogleCastMediaRenderer;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.openhome.device.BubbleDevice;
import com.evvera.upnp.media.StreamCapabilities;
import com.evvera.upnp.media.TranscodeClient;
import com.evvera.upnp.servlets.FFMPEGCapabilities;
import com.evvera.upnp.utils.DlnaProfileRegistry;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.DIDLObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.fourthline.cling.bridge.link.Endpoint;
import org.fourthline.cling.bridge.link.proxy.ProxyDiscovery;
import org.fourthline.cling.bridge.link.proxy.ProxyLocalDevice;
import org.apache.commons.text.StringEscapeUtils;
import org.fourthline.cling.bridge.ActionInterceptors;
import org.fourthline.cling.bridge.BridgeUpnpService;
import org.jupnp.model.DiscoveryOptions;
import org.jupnp.model.ValidationException;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.registry.Registry;
import org.jupnp.transport.RouterException;

/*
how it works:

- an UPnP Media Server device detected:
    - a ResultRewriter listener is added to its Browse and Search actions
    - if the Media Server is set to be proxified, a proxy UPNP local device is registered

- an UPnP Media Renderer device detected:
    - if the Media Renderer is set to be enabled, an OpenHome device is registered
 */

public class BridgeProxyDiscovery extends ProxyDiscovery {
    private static final Logger logger = Logger.getLogger(BridgeProxyDiscovery.class.getName());
    /**
     * Supplies the HTTP port, context paths, maintenance interval and ffmpeg capability flags used
     * throughout.
     */
    final Options                               options;
    /**
     * Builds the stream and proxy URLs that point back at this server, and is handed to every
     * ResultRewriter created by interceptAction.
     */
    final ProxyUrlResolver                  urlBuilder;
    /**
     * Receives only the "mediaServerListChanged" and "rendererListChanged" broadcasts.
     */
    final BroadcastEventSourceServlet serverEventNotifier;
    /**
     * Null until startDiscoveryMaintenance creates it and null again after
     * stopDiscoveryMaintenance; both methods use that null state to decide whether a task is
     * running.
     */
    protected ScheduledExecutorService maintenanceExecutor;
    /**
     * Every registry add and remove callback and stop() run their work here instead of on the
     * caller's thread; stop() uses runAndWait so that work already queued finishes before the
     * teardown.
     */
    private TaskRunner serialTaskRunner = TaskRunner.create();

    /**
     * Filled only by addDiscoveredMediaServer, which receives remote devices alone, and emptied by
     * remoteDeviceRemoved; the public getters iterate it from outside the runner.
     */
    Map<RemoteDevice, MediaServerClientDevice> mediaServerDevices = new ConcurrentHashMap<RemoteDevice, MediaServerClientDevice>();
    /**
     * Keyed by Device rather than RemoteDevice, because localDeviceAdded also adds local renderers
     * here.
     */
    Map<Device, RendererClientDevice> rendererDevices = new ConcurrentHashMap<Device, RendererClientDevice>();

    public BridgeProxyDiscovery(BridgeUpnpService bridge, Options options, ProxyUrlResolver urlBuilder, BroadcastEventSourceServlet serverEventNotifier) {
        super(bridge);
        this.options = options;
        this.urlBuilder = urlBuilder;
        this.serverEventNotifier = serverEventNotifier;
    }

    /**
     * Returns true only when the device has a ContentDirectory service and has been wrapped and
     * stored; a refused root type or a missing service returns false and changes nothing.
     */
    private boolean addDiscoveredMediaServer(final RemoteDevice device) {
        // Two root device types are refused before their services are looked at.
        if (device.getType().implementsVersion(AvRenderer.ZONE_PLAYER_TYPE)) {
            logger.warning("excluding Sonos ZonePlayer root device");
            return false;
        }

        if (device.getType().implementsVersion(AvRenderer.AIOS_DEVICE_TYPE)) {
            logger.warning("excluding Denon AIOS root device");
            return false;
        }

        // A device without ContentDirectory is not taken as a media server, although addDeviceTree
        // may already have taken it as a renderer.
        RemoteService cds = device.findService(new UDAServiceId("ContentDirectory"));
        if (cds == null)
            return false;

        // add a ResultRewriter listener to the Browse and Search actions

        interceptAction(cds, "Browse");
        // interceptAction logs and returns false when an action is absent; that result is ignored,
        // so a server without Search is still added.
        interceptAction(cds, "Search");
        logger.info(String.format("%s: added interceptor", device.getDetails().getFriendlyName()));

        final MediaServerClientDevice mediaServerDevice = new MediaServerClientDevice(device);
        // The listener reacts only to "MediaServerProxyfied": a true new value creates the proxy
        // device and false removes it; every other property is just logged.
        mediaServerDevice.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                logger.fine(String.format("property change: %s: %s", evt.getPropertyName(), evt.getNewValue()));

                MediaServerClientDevice device = (MediaServerClientDevice) evt.getSource();

                if (evt.getPropertyName().equals("MediaServerProxyfied")) {
                    if (((Boolean)evt.getNewValue()))
                        addLocalProxyDevice(device);
                    else
                        removeLocalProxyDevice(device);
                }

            }
        });

        // Stored before the proxy is attempted, so the server stays listed even if proxy creation
        // fails.
        mediaServerDevices.put(device, mediaServerDevice);

        // addLocalProxyDevice logs, cleans up and then throws a RuntimeException; swallowing it
        // here keeps the server tracked and still lets the list-change event go out.
        if (mediaServerDevice.getOptions().getIsProxyfied()) {
            try {
                addLocalProxyDevice(mediaServerDevice);
            } catch (RuntimeException e) {
            }
        }
        notifyMediaServerListChanged();

        return true;
    }

    /**
     * Returns true when the device ends up tracked as a renderer, including when it was tracked
     * already, and false when it is refused.
     */
    public boolean addDiscoveredAVRenderer(Device device) {
        if (device.getType().implementsVersion(AvRenderer.ZONE_PLAYER_TYPE)) {
            logger.warning("excluding Sonos ZonePlayer root device");
            return false;
        }

        if (device.getType().implementsVersion(AvRenderer.HOME_AUTOMATION_GATEWAY_TYPE)) {
            logger.warning("excluding HomeAutomationGateway root device");
            return false;
        }

        if (device.getType().implementsVersion(AvRenderer.AIOS_DEVICE_TYPE)) {
            logger.warning("excluding Denon AIOS root device");
            return false;
        }

        // abort if there's no rendering control
        UDAServiceId serviceId = new UDAServiceId("RenderingControl");
        Service renderingControlService = device.findService(serviceId);
        if (renderingControlService == null)
            return false;

        // A renderer whose manufacturer URI string equals one fixed value is refused, even when it
        // has RenderingControl.
        URI uri = device.getDetails().getManufacturerDetails().getManufacturerURI();
        if (uri != null && "http://www.linn.co.uk".equals(uri.toString())) {
            return false;
        }

        // A repeat call returns true without creating a second wrapper or listener, so
        // localDeviceAdded can still go on to set discovery options.
        if (rendererDevices.get(device) != null) {
            logger.warning("!!!! addDiscoveredAVRenderer: not adding already added device: "+ device.getDetails().getFriendlyName());
            return true;
        }

        // The wrapper gets the service's control point, so it can send actions to the device it
        // wraps.
        final RendererClientDevice rendererDevice = new RendererClientDevice(device, getUpnpService().getControlPoint());
        rendererDevice.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                logger.fine(String.format("property change: %s: %s", evt.getPropertyName(), evt.getNewValue()));

                RendererClientDevice device = (RendererClientDevice) evt.getSource();
                // Only "OpenHomeEnable" is acted on; its Boolean new value picks between creating
                // and removing the OpenHome renderer.
                if (evt.getPropertyName().equals("OpenHomeEnable")) {
                    boolean openHomeEnable = (Boolean) evt.getNewValue();

                    if (openHomeEnable)
                        addOpenHomeRenderer(device);
                    else
                        removeOpenHomeRenderer(device);
                }

            }
        });

        // Stored before the OpenHome renderer is attempted, so a failed creation still leaves the
        // renderer listed.
        rendererDevices.put(device, rendererDevice);
        logger.info(String.format("added Renderer device: %s", rendererDevice.getFriendlyName()));

        // addOpenHomeRenderer rethrows any failure as a RuntimeException after logging and
        // cleanup; catching it here keeps the renderer tracked and still sends the list-change
        // event.
        if (rendererDevice.getOptions().getOpenHomeEnable()) {
            try {
                addOpenHomeRenderer(rendererDevice);
            } catch (RuntimeException e) {
            }
        }

        notifyRendererListChanged();

        return true;
    }

    @Override
    public void remoteDeviceAdded(final Registry registry, final RemoteDevice device) {
        // The profile registration runs at once on the calling thread, while the device-tree walk
        // waits its turn on the serial runner.
        DlnaProfileRegistry.register(device);

        serialTaskRunner.run(new Runnable() {
            // Depth first: each device is tried as a renderer and then as a media server,
            // independently, before its embedded devices are visited. For example, a root with two
            // embedded devices gets three renderer checks and three media-server checks.
            void addDeviceTree(RemoteDevice device) {
                addDiscoveredAVRenderer(device);
                addDiscoveredMediaServer(device);

                for (RemoteDevice childDevice: device.getEmbeddedDevices())
                    addDeviceTree(childDevice);
            }
            @Override
            public void run() {
                addDeviceTree(device);
            }
        });
    }

    @Override
    public void localDeviceAdded(final Registry registry, final LocalDevice device) {
        // Local devices are only tried as renderers, and their embedded devices are not walked.
        DlnaProfileRegistry.register(device);

        serialTaskRunner.run(new Runnable() {
            @Override
            public void run() {
                if (!addDiscoveredAVRenderer(device)) {
                    return;
                }

                RendererClientDevice rendererClient = rendererDevices.get(device);
                // Only renderer wrappers that report the cast-based AV renderer flag go on; any
                // other local renderer keeps its default discovery options.
                if (rendererClient == null || !rendererClient.isGoogleCastUPnPAVRenderer()) {
                    return;
                }

                // jUPnP's DiscoveryOptions takes an advertised flag, so the saved enable option
                // decides whether the registry advertises this local device.
                registry.setDiscoveryOptions(device.getIdentity().getUdn(), new DiscoveryOptions(rendererClient.getOptions().getEnableGoogleCastUPnPAV()));
            }
        });
    }

    @Override
    public void localDeviceRemoved(final Registry registry, final LocalDevice device) {
        serialTaskRunner.run(new Runnable() {
            @Override
            public void run() {
                // The superclass handling runs first, inside the runner, so it stays in order with
                // the add callbacks.
                BridgeProxyDiscovery.super.localDeviceRemoved(registry, device);

                // Only the renderer map is checked, because a local device never enters the media
                // server map.
                RendererClientDevice rendererDevice = rendererDevices.remove(device);
                if (rendererDevice != null) {
                    removeOpenHomeRenderer(rendererDevice);
                    notifyRendererListChanged();
                    logger.info(String.format("removed Renderer device: %s", rendererDevice.getFriendlyName()));
                    return;
                }
            }
        });
    }


    /**
     * Does nothing when no proxy exists. Otherwise it removes the proxy from the registry and
     * clears the wrapper's reference, so a later addLocalProxyDevice is not refused by its own
     * guard.
     */
    public void removeLocalProxyDevice(MediaServerClientDevice mediaServerDevice) {
        if (mediaServerDevice.getLocalProxyDevice() == null)
            return;

        LocalDevice previousLocalDevice = mediaServerDevice.getLocalProxyDevice();
        if (previousLocalDevice != null)
            getUpnpService().getRegistry().removeDevice(previousLocalDevice);

        mediaServerDevice.setLocalProxyDevice(null);

        logger.info("removed local proxy device: " + previousLocalDevice.getDetails().getFriendlyName());
    }

    @Override
    public void beforeShutdown(Registry registry) {
        for (RendererClientDevice rendererDevice : rendererDevices.values())
            removeOpenHomeRenderer(rendererDevice, true);
    }

    private void removeOpenHomeRenderer(RendererClientDevice rendererDevice) {
        removeOpenHomeRenderer(rendererDevice, false);
    }

    /**
     * The order is: shut the OpenHome device down, remove its local device from the registry
     * unless gracefulShutdown is true, then clear the wrapper's reference so addOpenHomeRenderer
     * accepts a new one.
     */
    private void removeOpenHomeRenderer(RendererClientDevice rendererDevice, boolean gracefulShutdown) {
        OpenHomeDevice openHomeRenderer = rendererDevice.getOpenHomeRenderer();
        if (openHomeRenderer == null)
            return;
        openHomeRenderer.shutdown();

        LocalDevice device = openHomeRenderer.getDevice();
        if (device != null) {
            if (!gracefulShutdown)
                getUpnpService().getRegistry().removeDevice(device);
        }

        rendererDevice.setOpenHomeRenderer(null);

        logger.info(String.format("removed OpenHome device: %s", device.getDetails().getFriendlyName()));
    }

    /**
     * Reads a proxy descriptor for the remote server's UDN into a local device and registers it.
     * On any exception it clears the wrapper's proxy, logs, sends a silent report unless the
     * descriptor was missing, and rethrows a RuntimeException that carries only the message.
     */
    public void addLocalProxyDevice(MediaServerClientDevice mediaServerDevice)  {
        if (mediaServerDevice.getLocalProxyDevice() != null) {
            logger.warning("not adding local proxy device: remote device has already a local proxy device");
            return;
        }

        Device remoteDevice = mediaServerDevice.getDevice();
        String deviceName = remoteDevice.getDetails().getFriendlyName();
        boolean noDescriptorFound = false;
        try {
            URL originServerUrl = new URL(String.format(Locale.US, "http://127.0.0.1:%d", options.getHttpPort()));

            // Every attempt uses a fresh random endpoint id.
            Endpoint endpoint = new Endpoint(UUID.randomUUID().toString(), originServerUrl, null);
            String udn = remoteDevice.getIdentity().getUdn().getIdentifierString();
            String descriptor = getProxyDeviceDescriptor(udn, "proxy");

            // A null or empty descriptor is still passed to read; the flag only decides whether an
            // exception that follows is sent as a silent report.
            if (descriptor == null || descriptor.length() == 0) {
                noDescriptorFound = true;
            }

            ProxyLocalDevice proxyDevice = getUpnpService().getConfiguration().getCombinedDescriptorBinder().read(descriptor, endpoint);

            getUpnpService().getRegistry().addDevice(proxyDevice);

            // Set only after the registry has accepted the device, so removeLocalProxyDevice finds
            // it later.
            mediaServerDevice.setLocalProxyDevice(proxyDevice);
            logger.info(String.format("created local proxy device '%s'", deviceName));

        } catch (Exception e) {
            // Resets the wrapper so that it holds no proxy device before the exception is
            // rethrown.
            removeLocalProxyDevice(mediaServerDevice);

            if (e instanceof ValidationException)
                logger.warning(String.format("%s: could not create proxy device: %s: %s", deviceName, e, ((ValidationException)e).getErrors()));
            else
                logger.warning(String.format("%s: could not create proxy device: %s", deviceName, e));

            if (!noDescriptorFound) {
                ACRA.handleSilentException(e);
            }


            throw new RuntimeException("could not create proxy Media Server: " + e.getMessage());
        }
    }

    /**
     * Asks the bridge's web server for a host address that the given device can reach. It returns
     * null when no web server exists, and then every URL builder in OpenHomeDeviceProxy returns
     * null or falls back to the original URL.
     */
    private String getRoutableLocalStreamAddress(Device remoteDevice)
    {
        BubbleHttpServer webServer = Main.getInstance().getBridge().getWebServer();
        if (webServer == null) {
            logger.warning("getRoutableLocalStreamAddress: no web server");
            return null;
        }

        return webServer.findRoutableHost(remoteDevice);
    }


    /**
     * Public factory for the same delegate that addOpenHomeRenderer builds inline.
     */
    public OpenHomeDevice.RendererBase createOpenHomeDelegate(Device remoteDevice) {
        return new OpenHomeDeviceProxy(remoteDevice);
    }


    /**
     * The delegate that lets an OpenHome renderer fronting a device play through this server:
     * stream and proxy URLs point at the routable local address, and incoming URLs and DIDL
     * metadata are rewritten to match.
     */
    class OpenHomeDeviceProxy extends OpenHomeDevice.RendererBase {
        /**
         * A separate DefaultTextCodec used only to decode proxy path segments in
         * rewriteUrlMetadata; the outer urlBuilder builds the URLs.
         */
        ProxyUrlResolver urlResolver = new DefaultTextCodec();
        /**
         * A transcode client aimed at loopback on the configured port and context path. Its
         * capability flag is true only when both the ffmpeg and ffprobe bits are set.
         */
        TranscodeClient.FfmpegService ffmpegService = new TranscodeClient(null,
                String.format(Locale.ROOT, "http://%s:%d%s", "127.0.0.1", options.getHttpPort(), options.makeContextPath("")),
                new StreamCapabilities(options.getHttpPort(), BitUtils.hasAllFlags(options.getFFMPEGCapabilities(),
                        FFMPEGCapabilities.FFMPEG_FOUND | FFMPEGCapabilities.FFPROBE_FOUND))).getService();

        public OpenHomeDeviceProxy(Device remoteDevice) {
            super(remoteDevice);
        }

        @Override
        public TranscodeClient.FfmpegService getFfmpegService() {
            return ffmpegService;
        }

        @Override
        public TranscodeClient.FfmpegService getRadioSource() {
            // Radio playback uses the same transcode service as other streams.
            return getFfmpegService();
        }

        @Override
        public String getRequestProfile() {
            return null;
        }

        public String getStreamAddress() {
            // Looked up again on every call, so each URL uses the address the web server reports
            // at that moment.
            return getRoutableLocalStreamAddress(device);
        }

        /**
         * Returns null when no routable address exists. The path is the context path for "/stream"
         * followed by "/" and the stream type name for the UPnP class; a non-null format is
         * appended as "?format=", so with format "mp3" the result ends in "?format=mp3".
         */
        @Override
        public String buildUrl(String url, int upnpClassId, String mimeType, String format) {
            String streamAddress = getStreamAddress();
            if (streamAddress == null)
                return null;

            String streamUrl = urlBuilder.buildUrl(streamAddress, options.getHttpPort(),
                    String.format("%s/%s", options.makeContextPath("/stream"), StreamProxyServlet.getStreamTypeName(upnpClassId)), url, mimeType, false);
            // The '?' is added as is, without checking whether streamUrl already has a query.
            if (format != null)
                streamUrl = String.format("%s?format=%s", streamUrl, format);
            return streamUrl;
        }

        /**
         * Never returns null when url is not null: without a routable address, or when the builder
         * returns null, the original URL is returned unchanged.
         */
        @Override
        public String makeExternalProxyUrl(String url, String mimeType) {
            String redirectorProxyUrl = null;
            String streamAddress = getStreamAddress();
            if (streamAddress != null)
                redirectorProxyUrl = urlBuilder.buildUrl(streamAddress, options.getHttpPort(),
                        options.makeContextPath("/proxy"), url, mimeType, true);

            if (redirectorProxyUrl == null)
                redirectorProxyUrl = url;

            return redirectorProxyUrl;
        }

        /**
         * Handles two path shapes: "/extractstreamurl" and "/proxy/redirectorproxy/". Any other
         * path, and any URI, DIDL or decode failure, gives null.
         */
        @Override
        public XmlPayload rewriteUrlMetadata(String url, String metadata) {
            URI uri;
            try {
                uri = new URI(url);
            } catch (URISyntaxException e) {
                logger.warning("bad URI: " + e);
                return null;
            }

            XmlPayload payload = null;
            String path = uri.getPath();
            // An opaque URI such as "mailto:x" has no path and gives null.
            if (path == null)
                return null;

            if (path.startsWith("/extractstreamurl")) {
                String streamAddress = getStreamAddress();
                if (streamAddress == null)
                    return null;
                // Only the host and port change, to the routable address and the configured HTTP
                // port; the path and query stay as they were.
                String newUrl = UrlUtils.replaceHostPort(url, null, streamAddress, options.getHttpPort(), false);
                // The metadata holds the URL XML-escaped, so both sides are escaped before
                // replacing; "a?x=1&y=2" is matched as "a?x=1&amp;y=2".
                String newMetadata = metadata.replace(StringEscapeUtils.escapeXml10(uri.toString()), StringEscapeUtils.escapeXml10(newUrl));

                payload = new XmlPayload(newUrl, newMetadata);
            } else if (path.startsWith("/proxy/redirectorproxy/")) {

                DIDLLite didl;
                try {
                    didl = DIDLLite.create(metadata);
                } catch (Exception e) {
                    logger.warning("cannot created DIDL: " + e);
                    return null;
                }

                // Only the first DIDL item is used, and its UPnP class picks the stream type.
                if (didl.getItems().isEmpty()) {
                    logger.warning("no item in DIDL: " + metadata);
                    return null;
                }

                DIDLItem item = didl.getItems().get(0);

                // "/proxy/redirectorproxy/ENC" splits into "", "proxy", "redirectorproxy" and
                // "ENC", which is four segments. An encoded part that itself contains '/' yields
                // more than four segments and is refused.
                String segments[] = path.split("/");
                if (segments.length != 4) {
                    logger.warning("redirect or proxy: missing path segments in stream URL: " + path);
                    return null;
                }

                ProxyUrlResolver.ProxyPath proxyPath = urlResolver.parseProxyPath(segments[3], true);
                if (proxyPath == null) {
                    logger.warning("redirect or proxy: cannot decode url: " + segments[3]);
                    return null;
                }

                try {
                    String redirectUrl = proxyPath.getUrl();
                    URL redirectLocalUrl = new URL(redirectUrl);
                    // A target on loopback at "/extractstreamurl" is rebuilt with the running HTTP
                    // port, keeping its protocol, host and file (the path plus the query).
                    if ("127.0.0.1".equals(redirectLocalUrl.getHost()) && "/extractstreamurl".equals(redirectLocalUrl.getPath()))
                        redirectUrl = new URL(redirectLocalUrl.getProtocol(), redirectLocalUrl.getHost(), Main.getInstance().getOptions().getHttpPort(), redirectLocalUrl.getFile()).toString();

                    // The URL is rebuilt as a "/stream" URL for the item's class, with no MIME
                    // type and no format.
                    String newUrl = buildUrl(redirectUrl, item.getUpnpClassId(), null, null);
                    String newMetadata = metadata.replace(StringEscapeUtils.escapeXml10(uri.toString()), StringEscapeUtils.escapeXml10(newUrl));

                    // rewrite the album art url as well
                    String albumArtUrl = item.getAlbumArtURI();
                    // The album art URI gets the same split and decode and is rebuilt as an image
                    // stream. Its failures are only logged, and the track URL rewrite is kept.
                    if (albumArtUrl != null) {
                        try {
                            String albumArtPath = new URI(albumArtUrl).getPath();
                            if (albumArtPath != null && albumArtPath.startsWith("/proxy/redirectorproxy/")) {
                                String segments2[] = albumArtPath.split("/");
                                if (segments2.length == 4) {
                                    proxyPath = urlResolver.parseProxyPath(segments2[3], true);
                                    if (proxyPath == null) {
                                        logger.warning("redirect or proxy: cannot decode url: " + segments2[3]);
                                    } else {
                                        String newUrl2 = buildUrl(proxyPath.getUrl(), DIDLObject.ITEM_IMAGE, null, null);
                                        newMetadata = newMetadata.replace(StringEscapeUtils.escapeXml10(albumArtUrl), StringEscapeUtils.escapeXml10(newUrl2));
                                    }
                                } else
                                    logger.warning("redirect or proxy: missing path segments in stream URL: " + albumArtPath);
                            }
                        } catch (URISyntaxException e) {
                            logger.warning("bad URI: " + e);
                        }
                    }

                    payload = new XmlPayload(newUrl, newMetadata);

                } catch (MalformedURLException e) {
                    logger.warning("invalid url: " + e);
                }
            }

            // The owner UDN is stripped from any payload produced by either branch.
            if (payload != null)
                payload.stripOwnerUdn();

            return payload;
        }
    }

    /**
     * Persists a renderer's OpenHome track id, shuffle and repeat in its RendererDeviceOptions,
     * saving the whole options store after each change. The playlist file is "<udn>.dpl" in the
     * OpenHome playlist directory, so a UDN of "abc" maps to "<dir>/abc.dpl"; without a directory
     * the path is null.
     */
    static class OpenHomePlaylistSettings implements OpenHomeDevice.ConfigPersister {
        final RendererDeviceOptions rendererOptions;
        final String deviceUdn;

        public OpenHomePlaylistSettings(RendererDeviceOptions rendererOptions, String deviceUdn) {
            this.rendererOptions = rendererOptions;
            this.deviceUdn = deviceUdn;
        }

        private void saveOptions() {
            Main.getInstance().getOptions().save();
        }

        @Override
        public void saveTrackId(long trackId) {
            rendererOptions.setOpenHomeTrackId(trackId);
            saveOptions();
        }

        @Override
        public void saveShuffle(boolean value) {
            rendererOptions.setOpenHomeShuffle(value);
            saveOptions();
        }

        @Override
        public void saveRepeat(boolean value) {
            rendererOptions.setOpenHomeRepeat(value);
            saveOptions();
        }

        @Override
        public String getPlaylistFilePath() {
            File playlistDir = Main.getInstance().getOpenHomePlaylistDir();
            if (playlistDir == null)
                return null;
            return new File(playlistDir, deviceUdn + ".dpl").getPath();
        }
    }

    /**
     * Builds an OpenHome device in front of the renderer, applies the saved options, restores the
     * saved playlist, links the device to the wrapper and registers it. Any Throwable undoes the
     * link and is rethrown as a RuntimeException that carries only the message.
     */
    private void addOpenHomeRenderer(RendererClientDevice rendererDevice) {
        if (rendererDevice.getOpenHomeRenderer() != null) {
            logger.warning("not adding OpenHome renderer: remote device has already one");
            return;
        }

        Device device = rendererDevice.getDevice();
        RendererDeviceOptions rendererOptions = rendererDevice.getOptions();

        String googleCastModel = null;
        String googleCastFirmware = null;

        // Returns null for devices with no matching cast renderer, in which case model and
        // firmware are passed as null.
        GoogleCastMediaRenderer googleCastMediaRenderer = Main.getInstance().getBridge().findGoogleCastRenderer(device);

        if (googleCastMediaRenderer != null) {
            googleCastModel = googleCastMediaRenderer.getModelName();
            googleCastFirmware = googleCastMediaRenderer.getFirmwareVersion();
        }

        try {
            OpenHomeDeviceProxy proxy = new OpenHomeDeviceProxy(device);


            BubbleDevice bubbleDevice = BubbleDevice.create(getUpnpService().getControlPoint(), device, googleCastModel,
                    rendererOptions.getOpenHomeRoom(), rendererOptions.getOpenHomeName(), Constants.APP_VERSION, googleCastFirmware, proxy, rendererDevice.getOptions(), Main.getInstance().getHttpClient());

            // Eventing, polling interval, gapless playback and external-stop detection come
            // straight from the per-renderer options.
            bubbleDevice.setUseEventing(rendererOptions.getOpenHomeUseEventing());
            bubbleDevice.setPollInterval(rendererOptions.getOpenHomeTimeTaskPollingIntervalMs());
            bubbleDevice.setGaplessEnabled(rendererOptions.getOpenHomeEnableGapless());
            bubbleDevice.setDetectExternalStop(rendererOptions.getOpenHomeDetectExternalStop());

            // Audio quality is set separately for two streaming service domains, each from its own
            // option.
            bubbleDevice.setAudioQuality("qobuz.com",     rendererOptions.getOpenHomeQobuzAudioQuality());
            bubbleDevice.setAudioQuality("tidalhifi.com", rendererOptions.getOpenHomeTidalAudioQuality());

            // decoding
            bubbleDevice.setFFmpegAudioDecoding(rendererOptions.getOpenHomeFFmpegAudioDecoding());
            bubbleDevice.setFFmpegTranscodeFormat(rendererOptions.getOpenHomeFFmpegTranscodeFormat());
            bubbleDevice.setFFmpegReplayGainMode(rendererOptions.getOpenHomeFFmpegReplayGainMode());
            bubbleDevice.setFFmpegAudioFilter(rendererOptions.getOpenHomeFFmpegAudioFilter());
            bubbleDevice.setFFmpegMaxSamplerate(rendererOptions.getOpenHomeFFmpegMaxSamplerate());
            bubbleDevice.setFFmpegDownmixMultichannelToStereo(rendererOptions.getOpenHomeFFmpegDownmixMultichannelToStereo());
            bubbleDevice.setFFmpegConvert24BitTo16Bit(rendererOptions.getOpenHomeFFmpegConvert24BitTo16Bit());

            // Keyed by the UDN of the new local OpenHome device, not the remote renderer's, so the
            // playlist file follows the local device.
            OpenHomePlaylistSettings settings = new OpenHomePlaylistSettings(rendererOptions, bubbleDevice.getDevice().getIdentity().getUdn().getIdentifierString());

            String playlistName = settings.getPlaylistFilePath();
            // With no playlist directory nothing is loaded, but the persister is still attached.
            if (playlistName != null) {
                long trackId = rendererDevice.getOptions().getOpenHomeTrackId();

                // The saved track id, shuffle and repeat are applied only after load reports a
                // loaded playlist; a track id of -1 means none was saved and leaves the current
                // track alone.
                if (bubbleDevice.load(playlistName, getUpnpService().getRegistry())) {
                    String deviceName = bubbleDevice.getDevice().getDetails().getFriendlyName();
                    logger.info(String.format("%s: loaded playlist: %s", deviceName, playlistName));
                    if (trackId != -1) {
                        bubbleDevice.setTrackId(trackId);
                        logger.info(String.format("%s: track id: %s", deviceName, trackId));
                    }
                    bubbleDevice.setShuffle(rendererOptions.getOpenHomeShuffle());
                    bubbleDevice.setRepeat(rendererOptions.getOpenHomeRepeat());
                    logger.info(String.format("%s: shuffle: %s, repeat: %s", deviceName, rendererOptions.getOpenHomeShuffle(), rendererOptions.getOpenHomeRepeat()));
                }
            }

            bubbleDevice.setConfigPersister(settings);

            // Linked before the registry add, so if addDevice throws, the catch's
            // removeOpenHomeRenderer can find the device and shut it down.
            rendererDevice.setOpenHomeRenderer(bubbleDevice);

            getUpnpService().getRegistry().addDevice(bubbleDevice.getDevice());
            logger.info(String.format("created OpenHome device: %s", bubbleDevice.getDevice().getDetails().getFriendlyName()));
        } catch (Throwable e) {
            removeOpenHomeRenderer(rendererDevice);

            String deviceName = device.getDetails().getFriendlyName();
            if (e instanceof ValidationException)
                logger.warning(String.format("%s: could not create OpenHome device: %s: %s", deviceName, e, ((ValidationException)e).getErrors()));
            else
                logger.warning(String.format("%s: could not create OpenHome device: %s", deviceName, e));


            throw new RuntimeException("could not create OpenHome Renderer: " + e.getMessage());
        }
    }

    @Override
    public void remoteDeviceRemoved(final Registry registry, final RemoteDevice device) {

        serialTaskRunner.run(new Runnable() {
            @Override
            public void run() {
                // The superclass handling runs first, inside the runner, so removals stay in order
                // with the queued adds.
                BridgeProxyDiscovery.super.remoteDeviceRemoved(registry, device);

                boolean deviceRemoved = false;

                MediaServerClientDevice mediaServerDevice = mediaServerDevices.remove(device);
                if (mediaServerDevice != null) {
                    removeLocalProxyDevice(mediaServerDevice);
                    notifyMediaServerListChanged();
                    logger.info(String.format("removed Media Server device: %s", mediaServerDevice.getFriendlyName()));
                    deviceRemoved = true;
                }

                RendererClientDevice rendererDevice = rendererDevices.remove(device);
                if (rendererDevice != null) {
                    removeOpenHomeRenderer(rendererDevice);
                    notifyRendererListChanged();
                    logger.info(String.format("removed Renderer device: %s", rendererDevice.getFriendlyName()));
                    deviceRemoved = true;
                }

                if (!deviceRemoved)
                    logger.warning("could not remove device (not found): " + device.getDetails().getFriendlyName());
            }
        });
    }

    private void notifyMediaServerListChanged() {
        // The event name is the whole message; listeners have to re-read the list themselves.
        serverEventNotifier.broadcast("mediaServerListChanged");
    }


    private void notifyRendererListChanged() {
        serverEventNotifier.broadcast("rendererListChanged");
    }

    /**
     * Attaches a new ResultRewriter to the named action on each call, and returns false with a
     * warning when the service has no such action.
     */
    public boolean interceptAction(Service service, String actionName) {
        String deviceName = service.getDevice().getDetails().getFriendlyName();
        Action action = service.getAction(actionName);
        if (action == null) {
            logger.warning(deviceName + ": can't find action " + actionName);
            return false;
        }

        ActionInterceptors.add(action, new ResultRewriter(urlBuilder, options));

        return true;
    }

    public List<MediaServerClientDevice> getMediaServers() {
        // Copies the values at call time; the Arrays.asList result is fixed-size, so add and
        // remove on it throw.
        MediaServerClientDevice[] array = new MediaServerClientDevice[mediaServerDevices.size()];
        return Arrays.asList(mediaServerDevices.values().toArray(array));
    }

    /**
     * A raw list of the current renderer wrappers, copied when called.
     */
    public List getRenderers() {
        return Arrays.asList(rendererDevices.values().toArray());
    }

    /**
     * A linear scan that returns the first wrapper with an equal id, or null.
     */
    public MediaServerClientDevice getMediaServerById(String id) {
        for (MediaServerClientDevice mediaServerDevice: mediaServerDevices.values()) {
            if (mediaServerDevice.getId().equals(id))
                return mediaServerDevice;
        }
        return null;
    }

    public RendererClientDevice getRendererById(String id) {
        for (RendererClientDevice rendererDevice: rendererDevices.values()) {
            if (rendererDevice.getId().equals(id))
                return rendererDevice;
        }
        return null;
    }

    /**
     * Null for devices that were never accepted as media servers.
     */
    public MediaServerClientDevice getMediaServerByDevice(Device device) {
        return mediaServerDevices.get(device);
    }

    /**
     * Does nothing when a task is already running or the interval is 0. The interval, in seconds,
     * is both the first delay and the gap after each pass ends, so 300 means the first check comes
     * at 300 s and each later one 300 s after the previous pass finishes.
     */
    public void startDiscoveryMaintenance() {
        if (maintenanceExecutor != null) {
            logger.warning("discovery maintenance task already started");
            return;
        }

        if (options.getDiscoveryMaintenanceInterval() == 0) {
            logger.info("discovery maintenance disabled");
            return;
        }

        maintenanceExecutor = TaskExecutors.newScheduledExecutor("BridgeProxyDiscovery-Maintenance");

        maintenanceExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                List<RemoteDevice> toRemove = new ArrayList<RemoteDevice>();

                for (RemoteDevice device : getUpnpService().getRegistry().getRemoteDevices()) {
                    // shutdownNow interrupts the worker, and this check lets a stop end a pass
                    // between devices.
                    if (Thread.currentThread().isInterrupted()) {
                        logger.warning("discovery maintenance thread interrupted");
                        return;
                    }

                    String deviceName = device.getDetails().getFriendlyName();
                    StreamRequestMessage getRequest = new StreamRequestMessage(UpnpRequest.Method.GET, device.getIdentity().getDescriptorURL());
                    // Only a missing response marks a device; any response, even one with an error
                    // status, keeps it.
                    if (send(getRequest) == null) {
                        logger.warning("maintenance: device descriptor retrieval failed, no response: " + deviceName);
                        toRemove.add(device);
                    }
                }

                for (RemoteDevice device : toRemove) {
                    getUpnpService().getRegistry().removeDevice(device);
                    logger.warning("maintenance: removed unresponding device: " + device.getDetails().getFriendlyName());
                }
            }
        }, options.getDiscoveryMaintenanceInterval(), options.getDiscoveryMaintenanceInterval(), TimeUnit.SECONDS);

        logger.info("started discovery maintenance task, interval=" + options.getDiscoveryMaintenanceInterval());
    }

    /** @return the response, null when there is none (the router could not send the request either) */
    private StreamResponseMessage send(StreamRequestMessage request) {
        try {
            return getUpnpService().getRouter().send(request);
        } catch (RouterException e) {
            logger.warning("cannot send " + request + ": " + e);
            return null;
        }
    }

    public void stopDiscoveryMaintenance() {
        if (maintenanceExecutor == null) {
            logger.warning("discovery maintenance task already stopped");
            return;
        }
        // Interrupts a pass that is running; clearing the field lets startDiscoveryMaintenance
        // start again.
        maintenanceExecutor.shutdownNow();
        maintenanceExecutor = null;

        logger.info("stopped discovery maintenance task");
    }

    /**
     * The bridge stops: registry events no longer reach this discovery, and the local devices it made
     * (OpenHome renderers, media server proxies) leave the registry, so that a later start makes them once.
     */
    public void stop(Registry registry) {
        // Removed first, so no new registry events are queued behind the teardown.
        registry.removeListener(this);
        try {
            // after the registry events already queued
            serialTaskRunner.runAndWait(new Runnable() {
                @Override
                public void run() {
                    // Uses the non-graceful path, so each OpenHome device is also removed from the
                    // registry. The maps keep their wrappers.
                    for (RendererClientDevice rendererDevice : rendererDevices.values())
                        removeOpenHomeRenderer(rendererDevice);
                    for (MediaServerClientDevice mediaServerDevice : mediaServerDevices.values())
                        removeLocalProxyDevice(mediaServerDevice);
                }
            });
        } catch (InterruptedException e) {
            // When interrupted while waiting, this returns without knowing whether the teardown
            // finished, and restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

}
