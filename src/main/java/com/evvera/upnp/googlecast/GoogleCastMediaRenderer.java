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

import org.fourthline.cling.c.d.d;
import org.fourthline.cling.c.d.e;
import org.fourthline.cling.c.d.f;
import org.fourthline.cling.c.d.g;
import org.fourthline.cling.c.d.h;
import org.fourthline.cling.c.d.i;
import org.fourthline.cling.c.d.p;
import org.fourthline.cling.c.d.q;
import org.fourthline.cling.c.h.ac;
import org.fourthline.cling.c.h.af;
import org.fourthline.cling.c.h_2;
import org.fourthline.cling.c.j;
import org.fourthline.cling.c.n;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.fourthline.cling.support.connectionmanager.ConnectionManagerService;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.lastchange.k;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.ProtocolInfos;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

public class GoogleCastMediaRenderer {
    private static final Logger logger = Logger.getLogger(GoogleCastMediaRenderer.class.getName());
    /**
     * Manager for the AVTransport service that keeps track of its LastChange state.
     */
    static class AvTransportManager extends k<CastAvTransportService> {
        public AvTransportManager(h<CastAvTransportService> avTransportService) {
            super(avTransportService, new AVTransportLastChangeParser());
            g();
        }

        @Override
        protected int c() {
            // Returns 30000, the same value as the other two managers; change all three together.
            return 30000;
        }
    }

    protected final org.fourthline.cling.a.a_2 upnpService = new org.fourthline.cling.a.a.b_2();

    protected final String host;
    protected final int port;
    protected final String friendlyName;
    protected final CastPlayer player;
    protected final LastChange avTransportChange = new LastChange(new AVTransportLastChangeParser());
    protected final LastChange renderingControlChange = new LastChange(new RenderingControlLastChangeParser());
    protected final j<ConnectionManagerService> connectionManagerHolder;
    protected final AvTransportManager avTransportManager;
    protected final k<CastRenderingControlService> renderingControlManager;

    protected final g device;
    protected final com.evvera.a.a.a.b.j httpClient;
    private Future<?> lastChangeTask;

    public GoogleCastMediaRenderer(String host, int port, String friendlyName, String modelName, String udn, String serialNumber,
                                   String iconPath, boolean exposeVorbis,
                                   String macAddress, TranscodeClient transcodeClient,
                                   com.evvera.a.a.a.b.j castHttpClient,
                                   String serverHost, int serverPort,
                                   boolean useAlbumArt, boolean useRendererUrl) throws n {
        this.host = host;
        this.port = port;
        this.friendlyName = friendlyName;
        this.httpClient = castHttpClient;

        // The player is created before the service managers because their factory methods close
        // over it.
        String modelDescription = "BubbleUPnP Google Cast DLNA renderer";
        player = new CastPlayer(udn, host, port,
                friendlyName, exposeVorbis, macAddress, transcodeClient, httpClient, serverHost,
                useAlbumArt, useRendererUrl, avTransportChange, renderingControlChange);

        h<ConnectionManagerService> connectionManagerService = upnpService.a(ConnectionManagerService.class);

        connectionManagerHolder = new org.fourthline.cling.c.c_2<ConnectionManagerService>(connectionManagerService) {
            protected ConnectionManagerService a() {
                return new ConnectionManagerService(new ProtocolInfos(),
                        buildProtocolInfos(useAlbumArt, transcodeClient != null));
            }

            @Override
            protected int c() {
                return 30000;
            }

            @Override
            protected Object b() {
                return a();
            }
        };
        connectionManagerService.setManager(connectionManagerHolder);

        // This binder has a hook that matches the SetNextAVTransportURI action by name, even
        // though CastAvTransportService.setNextAVTransportURI itself does nothing.
        h<CastAvTransportService> avTransportService = new org.fourthline.cling.a.a.b_2() {

            @Override
            protected boolean a(final org.fourthline.cling.c.d.a_2 action) {
                return action.b().equals("SetNextAVTransportURI");
            }
        }.a(CastAvTransportService.class);

        avTransportManager = new AvTransportManager(avTransportService) {

            protected CastAvTransportService a() {
                return new CastAvTransportService(avTransportChange, player);
            }

            @Override
            protected Object b() {
                return a();
            }
        };
        avTransportService.setManager(avTransportManager);

        h<CastRenderingControlService> renderingControlService = upnpService.a(CastRenderingControlService.class);

        renderingControlManager = new k<CastRenderingControlService>(renderingControlService, new RenderingControlLastChangeParser()) {
            protected CastRenderingControlService a() {
                return new CastRenderingControlService(renderingControlChange, player);
            }

            @Override
            protected int c() {
                return 30000;
            }

            @Override
            protected Object b() {
                return a();
            }
        };

        // The Volume range maximum is set from the player before the manager is attached, so the
        // service description sent out shows the player's real maximum.
        p volumeStateVariable = renderingControlService.getStateVariable("Volume");

        if (volumeStateVariable == null)
            logWarning("cannot find Volume variable in RenderingControl service (should never happen)");
        else {
            q range = volumeStateVariable.b().d();
            if (range == null)
                logWarning("cannot find range for Volume variable in RenderingControl service (should never happen)");
            else {
                long maxVolume = player.getMaxVolume();
                range.b(maxVolume);
                logInfo("max volume: " + maxVolume);
            }
        }

        renderingControlService.setManager(renderingControlManager);

        f[] icons = null;

        // loadIcon always falls back to the bundled icon, so icons is null only if that resource
        // also fails to load.
        f defaultIcon = loadIcon(iconPath);

        if (defaultIcon != null)
            icons = new f[]{defaultIcon};

        URI presentationURI = null;
        // link to the web server, if one is known
        if (serverHost != null && serverPort > 0) {
            try {
                presentationURI = new URI("http", null, serverHost, serverPort, null, null, null);
            } catch (URISyntaxException e) {
            }
        }
        device = new g(
                new e(af.b(udn)),
                new ac("MediaRenderer", 1),
                new d(null, modelName,
                        new i("Acme Labs", "http://support.example/"),
                        new org.fourthline.cling.c.d.j(modelDescription, modelDescription, serialNumber, ""),
                        serialNumber, null, presentationURI,
                        new org.fourthline.cling.c.h.j[]{org.fourthline.cling.c.h.j.a("DMR-1.50")}, null
                ), icons, new h[]{avTransportService, renderingControlService, connectionManagerService});

        // Started last, once every manager field is set, because the loop reads both LastChange
        // managers.
        startLastChangeLoop();
    }

    private f loadIcon(String iconPath) {
        // A path starting with "/" is fetched from the device's port 8008 with a 1 s timeout; if
        // that fails, the bundled icon is used.
        if (iconPath != null && iconPath.startsWith("/")) { // download from the device
            String url = String.format("http://%s:8008%s", host, iconPath);
            com.evvera.a.a.a.b.c.g httpGet = HttpUtils.createGetRequest(url);
            HttpUtils.applyTimeouts(httpGet, 1000);

            try {
                HttpUtils.ByteArrayResponseHandler responseHandler = new HttpUtils.ByteArrayResponseHandler();
                byte[] icon = httpClient.a(httpGet, responseHandler);
                ImageInfo imageInfo = new ImageInfo(icon);
                return new f(
                        imageInfo.mimeType(), imageInfo.width(),
                        imageInfo.height(), 32, URI.create("icon.png"), icon);
            } catch (Exception e) {
                logWarning("retrieving icon failed: " + e);
            } finally {
                // Runs whether or not the fetch worked, so the request is cleaned up on both
                // paths.
                httpGet.h();
            }

        }

        InputStream is = getClass().getResourceAsStream("bubbleupnp.png");

        if (is == null) {
            logWarning("failed to open resource icon");
            return null;
        }
        try {
            // Size 256x256 with 32-bit depth is declared for the bundled image and is not read
            // from the file.
            return new f("image/png", 256, 256, 32, URI.create("icon.png"), is);
        } catch (IOException e) {
            logWarning("could not load icon: " + e);
            return null;
        }
    }

    /**
     * Builds the sink protocol list from the base types, then transcoding input types and PCM
     * outputs if a transcoder exists, then image/video types if album art is used.
     */
    private ProtocolInfos buildProtocolInfos(boolean useAlbumArt, boolean transcodingEnabled) {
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

        // PCM types are added first, so they come ahead of the types mapped from source MIME
        // types.
        if (transcodingEnabled)
            outputMimeTypes.addAll(WavUtils.getPcmMimeTypes(16));

        if (useAlbumArt) {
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

        for (String mimeType: mimeTypes) {
            // A null result means no mapping exists, so the type is passed through as is; a
            // mapping can stand for several Cast types.
            List<String> castMimeTypes = AudioMimeTypes.getMimeTypesForMimeType(mimeType);
            if (castMimeTypes == null) {
                outputMimeTypes.add(mimeType);
                continue;
            }

            outputMimeTypes.addAll(castMimeTypes);
        }

        ProtocolInfo[] outputProtocolInfos = new ProtocolInfo[outputMimeTypes.size()];

        for (int i = 0; i < outputMimeTypes.size(); i++) {
            outputProtocolInfos[i] = new ProtocolInfo(org.e.b.b_2.a(outputMimeTypes.get(i)));
        }

        return new ProtocolInfos(outputProtocolInfos);
    }

    protected void startLastChangeLoop() {
        lastChangeTask = Config.INSTANCE.getTaskExecutor().submit(String.format("Cast-LastChange: %s", friendlyName), () -> {
            String logThreadName = formatMessage(Thread.currentThread().getName());
            logInfo(String.format("started %s thread", logThreadName));

            try {
                // Polls both LastChange managers every 500 ms; an error in one pass is logged and
                // the loop goes on, and only an interrupt (from shutdown's cancel(true)) ends it.
                while (true) {
                    try {
                        avTransportManager.k();
                        renderingControlManager.k();
                    } catch (Exception e) {
                        logWarning(e.toString());
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } finally {
                logInfo(String.format("stopped %s thread", logThreadName));
            }
        });
    }

    public void shutdown(boolean force) {
        // Cancels with interrupt so the sleep in the loop ends; null checks cover a constructor
        // that failed partway.
        if (lastChangeTask != null)
            lastChangeTask.cancel(true);
        if (player != null)
            player.shutdown(force);
    }

    public g getDevice() {
        return device;
    }

    public String getHost() {
        return host;
    }


    public String getName2() {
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
        player.addListener(rendererBase);
    }

    public String getIconUrl(org.fourthline.cling.f.a_2 routerService, String remoteHost) {
        f[] icons = device.getIcons();
        if (icons == null || icons.length == 0)
            return null;
        // Only the first icon is used.
        f icon = icons[0];
        try {
            List<h_2> addresses = routerService.a(InetAddress.getByName(remoteHost));
            if (addresses.isEmpty()) {
                return null;
            }
            // Uses the first local address the router returns for the remote host; if there are
            // none the result is null, not an error.
            h_2 matched = addresses.get(0);

            // Locale.ROOT keeps the port digits ASCII whatever the default locale is.
            return String.format(Locale.ROOT, "http://%s:%d%s",
                    matched.a().getHostAddress(), matched.b(),
                    routerService.j().v().a(icon));
        } catch (UnknownHostException e) {
            logWarning("failed to get icon url: " + e);
            return null;
        }
    }
}
