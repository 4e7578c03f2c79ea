/*
 * Publishes one Cast device on UPnP as a DLNA MediaRenderer built from a CastPlayer and three
 * jUPnP local services. The constructor creates the player first, then binds AVTransport,
 * RenderingControl and ConnectionManager, each with a manager whose factory builds its
 * implementation, the first two around that same player. The AVTransport and RenderingControl
 * LastChange objects go to both the player and their services, and a background loop fires both
 * managers every 500 ms. shutdown stops that loop and the player, and the device's setup info is
 * fetched over HTTP on first use and cached.
 */
package com.evvera.upnp.googlecast;

import com.evvera.common.utils.AudioMimeTypes;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.ImageInfo;
import com.evvera.common.utils.WavUtils;
import com.evvera.upnp.media.TranscodeClient;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.servlets.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableAllowedValueRange;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.NetworkAddress;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

public class GoogleCastMediaRenderer {
    private static final Logger logger = Logger.getLogger(GoogleCastMediaRenderer.class.getName());
    /**
     * Calls init() in its constructor, so the factory of the subclass below runs while the
     * renderer is still being built; player and avTransportChange must already be assigned by
     * then. Locking the service waits up to 30 s.
     */
    static class AvTransportManager extends LastChangeAwareServiceManager<CastAvTransportService> {
        public AvTransportManager(LocalService<CastAvTransportService> avTransportService) {
            super(avTransportService, new AVTransportLastChangeParser());
            init();
        }

        @Override
        protected int getLockTimeoutMillis() {
            return 30000;
        }
    }

    /**
     * Reads annotated service classes into jUPnP service metadata; AVTransport is read with its
     * own binder instead.
     */
    protected final org.jupnp.binding.LocalServiceBinder serviceBinder = new org.jupnp.binding.annotations.AnnotationLocalServiceBinder();

    protected final String host;
    protected final int port;
    protected final String friendlyName;
    protected final CastPlayer player;
    /**
     * Each LastChange is handed both to the player and to the matching service implementation, so
     * both sides share one change buffer per service.
     */
    protected final LastChange avTransportChange = new LastChange(new AVTransportLastChangeParser());
    protected final LastChange renderingControlChange = new LastChange(new RenderingControlLastChangeParser());
    protected final ServiceManager<ConnectionManagerService> connectionManagerHolder;
    protected final AvTransportManager avTransportManager;
    protected final LastChangeAwareServiceManager<CastRenderingControlService> renderingControlManager;

    protected final LocalDevice device;
    protected final org.apache.http.client.HttpClient httpClient;
    /**
     * Handle of the loop task started by startLastChangeLoop; shutdown cancels it.
     */
    private Future<?> lastChangeTask;

    public GoogleCastMediaRenderer(String host, int port, String friendlyName, String upnpFriendlyName, String udn, String serialNumber,
                                   String iconPath, boolean isGroup,
                                   String receiverAppId, TranscodeClient transcodeClient,
                                   org.apache.http.client.HttpClient castHttpClient,
                                   String serverHost, int serverPort,
                                   boolean enableVideo, boolean enableAlbumArt) throws ValidationException {
        this.host = host;
        this.port = port;
        this.friendlyName = friendlyName;
        this.httpClient = castHttpClient;

        // Used as both the model name and the model description.
        String modelDescription = "BubbleUPnP Google Cast DLNA renderer";
        player = new CastPlayer(udn, host, port,
                friendlyName, isGroup, receiverAppId, transcodeClient, httpClient, serverHost,
                enableVideo, enableAlbumArt, avTransportChange, renderingControlChange);

        LocalService<ConnectionManagerService> connectionManagerService = serviceBinder.read(ConnectionManagerService.class);

        // Offers no source formats and the sink formats from buildProtocolInfos, which depend on
        // video being enabled and on a transcoder being given.
        connectionManagerHolder = new org.jupnp.model.DefaultServiceManager<ConnectionManagerService>(connectionManagerService) {
            protected ConnectionManagerService createService() {
                return new ConnectionManagerService(new ProtocolInfos(),
                        buildProtocolInfos(enableVideo, transcodeClient != null));
            }

            @Override
            protected int getLockTimeoutMillis() {
                return 30000;
            }

            @Override
            protected ConnectionManagerService createServiceInstance() {
                return createService();
            }
        };
        // Links the service metadata to the manager that supplies and locks its implementation.
        connectionManagerService.setManager(connectionManagerHolder);

        // This binder leaves SetNextAVTransportURI out of the bound service, so the action is not
        // advertised.
        LocalService<CastAvTransportService> avTransportService = new org.jupnp.binding.annotations.AnnotationLocalServiceBinder() {

            @Override
            protected boolean isActionExcluded(final org.jupnp.model.meta.Action action) {
                return action.getName().equals("SetNextAVTransportURI");
            }
        }.read(CastAvTransportService.class);

        avTransportManager = new AvTransportManager(avTransportService) {

            protected CastAvTransportService createService() {
                return new CastAvTransportService(avTransportChange, player);
            }

            @Override
            protected CastAvTransportService createServiceInstance() {
                return createService();
            }
        };
        avTransportService.setManager(avTransportManager);

        LocalService<CastRenderingControlService> renderingControlService = serviceBinder.read(CastRenderingControlService.class);

        // Same factory pattern as AVTransport, except that this manager does not call init() when
        // it is constructed.
        renderingControlManager = new LastChangeAwareServiceManager<CastRenderingControlService>(renderingControlService, new RenderingControlLastChangeParser()) {
            protected CastRenderingControlService createService() {
                return new CastRenderingControlService(renderingControlChange, player);
            }

            @Override
            protected int getLockTimeoutMillis() {
                return 30000;
            }

            @Override
            protected CastRenderingControlService createServiceInstance() {
                return createService();
            }
        };

        // The annotated Volume range gets the player's maximum in place, before the manager is set
        // and the device built; a missing variable or range is only logged and the annotated range
        // stays.
        StateVariable volumeStateVariable = renderingControlService.getStateVariable("Volume");

        if (volumeStateVariable == null)
            logWarning("cannot find Volume variable in RenderingControl service (should never happen)");
        else {
            StateVariableAllowedValueRange range = volumeStateVariable.getTypeDetails().getAllowedValueRange();
            if (range == null)
                logWarning("cannot find range for Volume variable in RenderingControl service (should never happen)");
            else {
                long maxVolume = player.getMaxVolume();
                setMaximum(range, maxVolume);
                logInfo("max volume: " + maxVolume);
            }
        }

        renderingControlService.setManager(renderingControlManager);

        // Stays null when no icon loads, giving a device with no icons, for which getIconUrl
        // returns null.
        Icon[] icons = null;

        Icon defaultIcon = loadIcon(iconPath);

        if (defaultIcon != null)
            icons = new Icon[]{defaultIcon};

        URI presentationURI = null;
        // link to the web server, if one is known
        if (serverHost != null && serverPort > 0) {
            try {
                presentationURI = new URI("http", null, serverHost, serverPort, null, null, null);
            } catch (URISyntaxException e) {
            }
        }
        // The UDN is derived from udn by jUPnP rather than used as the text itself; the device
        // declares DLNA DMR-1.50 and carries the three services bound above.
        device = new LocalDevice(
                new DeviceIdentity(UDN.uniqueSystemIdentifier(udn)),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(null, upnpFriendlyName,
                        new ManufacturerDetails("Acme Labs", "http://support.example/"),
                        new org.jupnp.model.meta.ModelDetails(modelDescription, modelDescription, serialNumber, ""),
                        serialNumber, null, presentationURI,
                        new org.jupnp.model.types.DLNADoc[]{org.jupnp.model.types.DLNADoc.valueOf("DMR-1.50")}, null
                ), icons, new LocalService[]{avTransportService, renderingControlService, connectionManagerService});

        // Started last because the loop fires both LastChange managers, which must already exist.
        startLastChangeLoop();
    }

    private Icon loadIcon(String iconPath) {
        if (iconPath != null && iconPath.startsWith("/")) { // download from the device
            String url = String.format("http://%s:8008%s", host, iconPath);
            org.apache.http.client.methods.HttpGet httpGet = HttpUtils.createGetRequest(url);
            HttpUtils.applyTimeouts(httpGet, 1000);

            try {
                HttpUtils.ByteArrayResponseHandler responseHandler = new HttpUtils.ByteArrayResponseHandler();
                byte[] icon = httpClient.execute(httpGet, responseHandler);
                // Type and size come from the downloaded bytes; the colour depth is always given
                // as 32.
                ImageInfo imageInfo = new ImageInfo(icon);
                return new Icon(
                        imageInfo.mimeType(), imageInfo.width(),
                        imageInfo.height(), 32, "icon.png", icon);
            } catch (Exception e) {
                logWarning("retrieving icon failed: " + e);
            } finally {
                // Runs after the successful return too, so the connection is released either way.
                httpGet.releaseConnection();
            }

        }

        // Looked up relative to this class's package; declared as 256 by 256 without reading its
        // real size.
        InputStream is = getClass().getResourceAsStream("bubbleupnp.png");

        if (is == null) {
            logWarning("failed to open resource icon");
            return null;
        }
        try {
            return new Icon("image/png", 256, 256, 32, "icon.png", is);
        } catch (IOException e) {
            logWarning("could not load icon: " + e);
            return null;
        }
    }

    /**
     * Builds the sink protocol list from the base types, then transcoding input types and PCM
     * outputs if a transcoder exists, then image/video types if video is enabled.
     */
    private ProtocolInfos buildProtocolInfos(boolean enableVideo, boolean transcodingEnabled) {
        List<String> mimeTypes = new ArrayList<>(Arrays.asList(
                        "video/mp4",
                        "audio/x-flac",
                        "audio/x-wav",
                        "audio/mpeg",
                        "audio/mp1",
                        "audio/aac",
                        "audio/m4a",
                        "audio/mp4",
                        "audio/vorbis",
                        "audio/x-ogg",
                        "audio/x-scpls"
                ));

        if (transcodingEnabled)
            mimeTypes.addAll(Arrays.asList("audio/x-ms-wma",
                    "audio/x-dff",
                    "audio/x-dsf",
                    "audio/opus",
                    "audio/x-aiff",
                    "audio/x-ape",
                    "audio/x-monkeysaudio",
                    "audio/x-wavpack",
                    "audio/x-musepack",
                    "audio/x-tak",
                    "audio/amr",
                    "audio/x-pn-realaudio"
            ));

        List<String> outputMimeTypes = new ArrayList<>();

        // PCM output types, when added, come first in the final list, ahead of all mapped input
        // types.
        if (transcodingEnabled)
            outputMimeTypes.addAll(WavUtils.getPcmMimeTypes(16));

        if (enableVideo) {
            mimeTypes.addAll(Arrays.asList(
                            "image/gif",
                            "image/bmp",
                            "image/jpeg",
                            "image/png",
                            "video/webm",
                            "video/x-matroska"
                    )
            );
        }

        // Each listed type is replaced by the types AudioMimeTypes maps it to, or kept as is when
        // it has no mapping; duplicates are not removed.
        for (String mimeType: mimeTypes) {
            List<String> castMimeTypes = AudioMimeTypes.getMimeTypesForMimeType(mimeType);
            if (castMimeTypes == null) {
                outputMimeTypes.add(mimeType);
                continue;
            }

            outputMimeTypes.addAll(castMimeTypes);
        }

        ProtocolInfo[] outputProtocolInfos = new ProtocolInfo[outputMimeTypes.size()];

        for (int i = 0; i < outputMimeTypes.size(); i++) {
            outputProtocolInfos[i] = new ProtocolInfo(org.jupnp.util.MimeType.valueOf(outputMimeTypes.get(i)));
        }

        return new ProtocolInfos(outputProtocolInfos);
    }

    protected void startLastChangeLoop() {
        // Each pass fires AVTransport then RenderingControl changes and sleeps 500 ms; an
        // exception while firing is logged and the loop carries on.
        lastChangeTask = Config.INSTANCE.getTaskExecutor().submit(String.format("Cast-LastChange: %s", friendlyName), () -> {
            String logThreadName = formatMessage(Thread.currentThread().getName());
            logInfo(String.format("started %s thread", logThreadName));

            try {
                while (true) {
                    try {
                        avTransportManager.fireLastChange();
                        renderingControlManager.fireLastChange();
                    } catch (Exception e) {
                        logWarning(e.toString());
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // Interruption, as from shutdown's cancel(true), ends the loop; an
                        // interrupt that arrives while firing is seen at the next sleep if the
                        // flag is still set.
                        break;
                    }
                }
            } finally {
                // Logged in finally, so it appears however the task ends.
                logInfo(String.format("stopped %s thread", logThreadName));
            }
        });
    }

    public void shutdown(boolean force) {
        // Cancelling with interruption wakes the loop from its sleep; force is passed on to the
        // player.
        if (lastChangeTask != null)
            lastChangeTask.cancel(true);
        if (player != null)
            player.shutdown(force);
    }

    public LocalDevice getDevice() {
        return device;
    }

    public String getHost() {
        return host;
    }


    public String getFriendlyName() {
        return friendlyName;
    }

    private String formatMessage(String msg) {
        return String.format("%s: %s", friendlyName, msg);
    }

    private void logWarning(String msg) {
        logger.warning(formatMessage(msg));
    }

    private void logInfo(String msg) {
        logger.info(formatMessage(msg));
    }

    public void addOpenHomeListener(OpenHomeDevice.RendererBase rendererBase) {
        // The OpenHome renderer is registered as a listener of the player, not of the UPnP
        // services.
        player.addListener(rendererBase);
    }

    public String getIconUrl(org.jupnp.transport.Router router, String remoteHost) {
        // Only the first icon is used, served through the first stream server jUPnP reports for
        // the remote host.
        Icon[] icons = device.getIcons();
        if (icons == null || icons.length == 0)
            return null;
        Icon icon = icons[0];
        try {
            List<NetworkAddress> addresses = router.getActiveStreamServers(InetAddress.getByName(remoteHost));
            // An empty list gives null, as do no icons and a failed host lookup or router call.
            if (addresses.isEmpty()) {
                return null;
            }
            NetworkAddress matched = addresses.get(0);

            return String.format(Locale.ROOT, "http://%s:%d%s",
                    matched.getAddress().getHostAddress(), matched.getPort(),
                    router.getConfiguration().getNamespace().getIconPath(icon));
        } catch (UnknownHostException | org.jupnp.transport.RouterException e) {
            logWarning("failed to get icon url: " + e);
            return null;
        }
    }

    private GoogleCastUtils.Config config;
    /**
     * A separate flag, not config being null, marks the fetch as done, so a failed fetch is cached
     * as null and never retried.
     */
    private boolean configRead;

    /**
     * The device's setup info, read once on first use; null when the device did not give it.
     */
    private synchronized GoogleCastUtils.Config getConfig() {
        // Synchronized so concurrent first calls make a single request and all see its result.
        if (!configRead) {
            config = GoogleCastUtils.fetchConfig(httpClient, host);
            configRead = true;
        }
        return config;
    }

    /**
     * The Cast model, e.g. "Chromecast Audio"; null if unknown.
     */
    public String getModelName() {
        GoogleCastUtils.Config config = getConfig();
        // Null when the fetch failed or the reply had no device_info.
        return config == null || config.device_info == null ? null : config.device_info.model_name;
    }

    /**
     * The Cast firmware (build revision), e.g. "1.56.500000"; null if unknown.
     */
    public String getFirmwareVersion() {
        GoogleCastUtils.Config config = getConfig();
        // Null when the fetch failed or the reply had no build_info.
        return config == null || config.build_info == null ? null : config.build_info.cast_build_revision;
    }

    /**
     * The Cast device's own name, without the " (DLNA)" of the UPnP renderer.
     */
    public String getDisplayName() {
        return friendlyName;
    }

    /**
     * jUPnP's allowed value range is immutable: its maximum is set in place, before the service is
     * described.
     */
    private static void setMaximum(StateVariableAllowedValueRange range, long maximum) {
        try {
            // The private field named maximum is written through reflection; any failure becomes
            // an IllegalStateException that aborts the renderer's constructor.
            java.lang.reflect.Field field = StateVariableAllowedValueRange.class.getDeclaredField("maximum");
            field.setAccessible(true);
            field.setLong(range, maximum);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot set the maximum of " + range, e);
        }
    }
}
