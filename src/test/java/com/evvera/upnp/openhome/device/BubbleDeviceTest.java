/*
 * The OpenHome renderer that BridgeProxyDiscovery puts in front of a plain UPnP AV renderer, here in front of a real
 * one (gmediarender): tracks inserted through the OpenHome Playlist service play on the renderer, Next moves to the
 * second track (the one after it is queued on the renderer for gapless playback), the Volume service sets the
 * renderer's volume, a Play at once after a Pause still moves on to the next track at the end of the track, and a
 * GENA subscriber to the Playlist service gets the IdArray of the inserts. Runs inside ../shared/netns-run. The
 * renderer's audio sink is "fakesink sync=true", which plays in real time and ends each track.
 */
package com.evvera.upnp.openhome.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvera.upnp.common.XmlPayload;
import com.evvera.upnp.media.TranscodeClient;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.servlets.Config;
import com.evvera.upnp.servlets.TaskOnlyConfig;
import static com.evvera.upnp.UpnpTestSupport.discover;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Supplier;



import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.transport.impl.jetty7.Jetty7UpnpServiceConfiguration;

class BubbleDeviceTest {

    @TempDir
    Path dir;

    @Test
    void playlistPlaysAndSkipsOnAvRendererAndSetsItsVolume() throws Exception {
        Config.INSTANCE = new TaskOnlyConfig();
        // The first two tones last 8 s so the end of the second is reached within a 20 s wait; the
        // third lasts 30 s so it is still playing when Stop is sent.
        String[] tracks = {tone("one.wav", 440, 8), tone("two.wav", 660, 8), tone("three.wav", 880, 30)};
        HttpServer http = HttpServer.create(new InetSocketAddress("10.77.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool()); // the renderer keeps reading a track while it asks for the next
        http.createContext("/", exchange -> {
            // Dropping the leading slash maps a request for /one.wav onto the file one.wav in the
            // temp directory.
            byte[] body = Files.readAllBytes(dir.resolve(exchange.getRequestURI().getPath().substring(1)));
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // For a HEAD request -1 sends headers with no body; otherwise the exact length is
            // sent.
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!"HEAD".equals(exchange.getRequestMethod()))
                    out.write(body);
            }
        });
        // NOTIFY bodies arrive on HttpServer worker threads while the test thread scans the list,
        // hence the copy-on-write list.
        List<String> events = new CopyOnWriteArrayList<>();
        // This context is more specific than "/", so GENA NOTIFY requests to the subscription
        // callback land here rather than in the file handler.
        http.createContext("/event", exchange -> {
            events.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        String base = "http://10.77.0.1:" + http.getAddress().getPort() + "/";

        UDN udn = new UDN(UUID.randomUUID());
        // The UDN passed with -u lets discover() find this renderer process.
        Process gmediarender = new ProcessBuilder("gmediarender", "-I", "v0", "--gstout-audiopipe", "fakesink sync=true",
                "-u", udn.getIdentifierString(), "-f", "Test Renderer")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        UpnpService upnpService = new UpnpServiceImpl(new Jetty7UpnpServiceConfiguration());
        BubbleDevice bubbleDevice = null;
        try {
            upnpService.startup();
            RemoteDevice renderer = discover(upnpService, udn);

            // URLs are passed through unchanged and no transcoding or radio service is given, so
            // the renderer fetches the WAVs straight from the test server.
            OpenHomeDevice.RendererBase proxy = new OpenHomeDevice.RendererBase(renderer) {
                @Override
                public String buildUrl(String url, int upnpClassId, String mimeType, String format) {
                    return url;
                }

                @Override
                public TranscodeClient.FfmpegService getFfmpegService() {
                    return null;
                }

                @Override
                public TranscodeClient.FfmpegService getRadioSource() {
                    return null;
                }

                @Override
                public String getRequestProfile() {
                    return null;
                }

                @Override
                public String makeExternalProxyUrl(String url, String mimeType) {
                    return url;
                }

                @Override
                public XmlPayload rewriteUrlMetadata(String url, String metadata) {
                    return null;
                }
            };
            bubbleDevice = BubbleDevice.create(upnpService.getControlPoint(), renderer, null, "Room", "Name", "1.0", null,
                    proxy, null, HttpClients.createDefault());
            bubbleDevice.setUseEventing(false); // the default: no AVTransport events, the renderer is polled every 2 s
            // Polling every 500 ms instead of 2 s lets state changes show within the waits below.
            bubbleDevice.setPollInterval(500);
            // Gapless makes the proxy queue the following track as the renderer's NextURI, which
            // is checked once playback starts.
            bubbleDevice.setGaplessEnabled(true);
            bubbleDevice.setDetectExternalStop(false);
            // The playlist file is named after the renderer's UDN; the persister saves nothing
            // else, so only this file shows that the playlist was stored.
            File playlistFile = dir.resolve(udn.getIdentifierString() + ".dpl").toFile();
            bubbleDevice.setConfigPersister(new OpenHomeDevice.ConfigPersister() {
                @Override
                public String getPlaylistFilePath() {
                    return playlistFile.getPath();
                }

                @Override
                public void saveTrackId(long trackId) {
                }

                @Override
                public void saveShuffle(boolean value) {
                }

                @Override
                public void saveRepeat(boolean value) {
                }
            });
            // The proxy's device goes on the same registry, so this one UpnpService both serves
            // its OpenHome services and invokes their actions.
            upnpService.getRegistry().addDevice(bubbleDevice.getDevice());

            Service<?, ?> playlist = bubbleDevice.getDevice().findService(new ServiceId("av-openhome-org", "Playlist"));
            Service<?, ?> volume = bubbleDevice.getDevice().findService(new ServiceId("av-openhome-org", "Volume"));
            Service<?, ?> avTransport = renderer.findService(new UDAServiceId("AVTransport"));
            Service<?, ?> renderingControl = renderer.findService(new UDAServiceId("RenderingControl"));

            // The SUBSCRIBE goes by hand to the stream server on the first bind address, at the
            // event path the namespace gives for the Playlist service. Its CALLBACK points at the
            // /event context above and asks for a 300-second subscription.
            InetAddress address = ((Jetty7UpnpServiceConfiguration) upnpService.getConfiguration()).getNetworkAddressFactory()
                    .getBindAddresses().next();
            HttpResponse<Void> subscribed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://"
                    + address.getHostAddress() + ":" + upnpService.getRouter().getActiveStreamServers(address).get(0).getPort()
                    + upnpService.getConfiguration().getNamespace().getEventSubscriptionPath(playlist)))
                    .method("SUBSCRIBE", HttpRequest.BodyPublishers.noBody()).header("CALLBACK", "<" + base + "event>")
                    .header("NT", "upnp:event").header("TIMEOUT", "Second-300").build(), HttpResponse.BodyHandlers.discarding());
            assertEquals(200, subscribed.statusCode());

            // AfterId 0 inserts at the head of the empty playlist. Each later insert goes after
            // the previous NewId, giving the order one, two, three. The ids are kept as returned
            // so they compare equal to later Id outputs.
            Object first = invoke(upnpService, playlist, "Insert", "AfterId", new UnsignedIntegerFourBytes(0),
                    "Uri", base + tracks[0], "Metadata", didl(base + tracks[0], "one")).getOutput("NewId").getValue();
            Object second = invoke(upnpService, playlist, "Insert", "AfterId", first,
                    "Uri", base + tracks[1], "Metadata", didl(base + tracks[1], "two")).getOutput("NewId").getValue();
            Object third = invoke(upnpService, playlist, "Insert", "AfterId", second, "Uri", base + tracks[2],
                    "Metadata", didl(base + tracks[2], "three")).getOutput("NewId").getValue();
            // The Array output is wrapped in the element tag to match how it appears in the event
            // body.
            String idArray = "<IdArray>" + invoke(upnpService, playlist, "IdArray").getOutput("Array") + "</IdArray>";
            waitFor(() -> events.stream().anyMatch(event -> event.contains(idArray)));

            invoke(upnpService, playlist, "Play");
            waitFor(() -> "PLAYING".equals(rendererState(upnpService, avTransport))
                    && (base + tracks[0]).equals(rendererUri(upnpService, avTransport)));
            waitFor(() -> "Playing".equals(value(upnpService, playlist, "TransportState")));
            waitFor(() -> (base + tracks[1]).equals(rendererNextUri(upnpService, avTransport))); // gapless: queued on the renderer
            // Playback started from the first inserted track.
            assertEquals(first, invoke(upnpService, playlist, "Id").getOutput("Value").getValue());

            invoke(upnpService, playlist, "Next");
            waitFor(() -> "PLAYING".equals(rendererState(upnpService, avTransport))
                    && (base + tracks[1]).equals(rendererUri(upnpService, avTransport)));
            Thread.sleep(2000); // the renderer's reports of the skip have arrived: still on the second track
            assertEquals(base + tracks[1], rendererUri(upnpService, avTransport));
            assertEquals(second, invoke(upnpService, playlist, "Id").getOutput("Value").getValue());

            // The OpenHome Volume value 23 is read back from the renderer's own RenderingControl,
            // which shows it was passed on as 23.
            invoke(upnpService, volume, "SetVolume", "Value", new UnsignedIntegerFourBytes(23));
            assertEquals("23", invoke(upnpService, renderingControl, "GetVolume", "InstanceID", new UnsignedIntegerFourBytes(0),
                    "Channel", "Master").getOutput("CurrentVolume").toString());

            invoke(upnpService, playlist, "Pause");
            waitFor(() -> "Paused".equals(value(upnpService, playlist, "TransportState")));
            invoke(upnpService, playlist, "Play"); // within a second of the pause: the renderer's poll never sees it
            waitFor(() -> "Playing".equals(value(upnpService, playlist, "TransportState")));
            assertEquals(base + tracks[1], rendererUri(upnpService, avTransport)); // Playing, not Buffering, on the second track
            // The second track is 8 s long, so the move to the third falls well within the 20 s
            // wait.
            waitFor(() -> third.equals(invoke(upnpService, playlist, "Id").getOutput("Value").getValue())
                    && (base + tracks[2]).equals(rendererUri(upnpService, avTransport))); // at the end of the second track, not the third

            // Both the renderer's AVTransport state and the OpenHome TransportState must reach
            // stopped.
            invoke(upnpService, playlist, "Stop");
            waitFor(() -> "STOPPED".equals(rendererState(upnpService, avTransport)));
            waitFor(() -> "Stopped".equals(value(upnpService, playlist, "TransportState")));

            // The persisted playlist holds the track URLs, so their file names appear in it once
            // it has been written.
            waitFor(() -> playlistFile.exists() && read(playlistFile).contains(tracks[1]));
            assertTrue(read(playlistFile).contains(tracks[0]));
        } finally {
            // The proxy is shut down before the UPnP stack, then the renderer process is killed
            // and reaped before the HTTP server stops.
            if (bubbleDevice != null)
                bubbleDevice.shutdown();
            upnpService.shutdown();
            gmediarender.destroy();
            gmediarender.waitFor();
            http.stop(0);
        }
    }

    /**
     * ffmpeg writes a sine tone of the given frequency and length into the temp directory. The
     * bare file name is returned, so it can be appended both to the base URL and to the temp
     * directory path.
     */
    private String tone(String name, int frequency, int seconds) throws Exception {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "sine=frequency=" + frequency + ":duration=" + seconds, dir.resolve(name).toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, ffmpeg.waitFor());
        return name;
    }

    /**
     * The title doubles as the DIDL item id, so each track's metadata has its own id.
     */
    private static String didl(String url, String title) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"" + title + "\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>" + title + "</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<res protocolInfo=\"http-get:*:audio/wav:*\">" + url + "</res></item></DIDL-Lite>";
    }

    /**
     * Inputs are name, value pairs, and no InstanceID is added, so AVTransport and
     * RenderingControl callers pass it themselves. An odd count fails at inputs[i + 1]. The
     * invocation is returned so callers read the outputs they need.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static ActionInvocation<?> invoke(UpnpService upnpService, Service<?, ?> service, String action, Object... inputs) {
        ActionInvocation invocation = new ActionInvocation(service.getAction(action));
        for (int i = 0; i < inputs.length; i += 2)
            invocation.setInput((String) inputs[i], inputs[i + 1]);
        new ActionCallback.Default(invocation, upnpService.getControlPoint()).run();
        assertNull(invocation.getFailure(), action);
        return invocation;
    }

    /**
     * For actions whose single output is Value, such as TransportState and Id, read as a string.
     */
    private static String value(UpnpService upnpService, Service<?, ?> service, String action) {
        return invoke(upnpService, service, action).getOutput("Value").toString();
    }

    /**
     * The renderer's own AVTransport state, as PLAYING or STOPPED, read straight from gmediarender
     * rather than through the proxy.
     */
    private static String rendererState(UpnpService upnpService, Service<?, ?> avTransport) {
        return invoke(upnpService, avTransport, "GetTransportInfo", "InstanceID", new UnsignedIntegerFourBytes(0))
                .getOutput("CurrentTransportState").toString();
    }

    private static String rendererUri(UpnpService upnpService, Service<?, ?> avTransport) {
        return invoke(upnpService, avTransport, "GetMediaInfo", "InstanceID", new UnsignedIntegerFourBytes(0))
                .getOutput("CurrentURI").toString();
    }

    /**
     * NextURI is what the proxy queued on the renderer for gapless playback.
     */
    private static String rendererNextUri(UpnpService upnpService, Service<?, ?> avTransport) {
        return invoke(upnpService, avTransport, "GetMediaInfo", "InstanceID", new UnsignedIntegerFourBytes(0))
                .getOutput("NextURI").toString();
    }

    /**
     * Any read failure gives an empty string, so a waitFor on the file keeps polling until it
     * exists.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The condition is tried up to 100 times at 200 ms intervals, which is 20 s. Any assertion
     * error thrown by an action inside the condition fails the test at once and is not retried.
     */
    private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.get())
                return;
            Thread.sleep(200);
        }
        assertTrue(condition.get(), "condition not met in 20 s");
    }

}
