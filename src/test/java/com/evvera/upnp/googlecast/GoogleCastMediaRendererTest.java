/*
 * The Cast renderer as the server registers it for a Cast device found over mDNS (the Cast device stand-in), driven
 * by a control point through its AVTransport and RenderingControl on the program's UPnP stack. Runs inside
 * ../shared/netns-run.
 */
package com.evvera.upnp.googlecast;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import castdevice.CastDeviceStandIn;
import com.evvera.common.utils.HttpUtils;
import com.evvera.upnp.servlets.Config;
import com.evvera.upnp.servlets.TaskOnlyConfig;
import static com.evvera.upnp.UpnpTestSupport.discover;
import static com.evvera.upnp.UpnpTestSupport.silentWav;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;


import org.junit.jupiter.api.Test;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.transport.impl.jetty7.Jetty7UpnpServiceConfiguration;

class GoogleCastMediaRendererTest {

    /**
     * The name the device advertises over mDNS contains this id, and the discovery loop matches on
     * it.
     */
    static final String CAST_ID = "0123456789abcdef0123456789abcdef";
    /**
     * It gives the media length that GetMediaInfo reports as 00:00:30 and bounds the seek to
     * 0:00:29 near the end.
     */
    static final int WAV_SECONDS = 30;

    @Test
    void controlPointPlaysPausesSeeksAndSetsTheVolumeOnTheCastDevice() throws Exception {
        Config.INSTANCE = new TaskOnlyConfig();
        AtomicInteger mediaRequests = new AtomicInteger();
        HttpServer mediaServer = HttpServer.create(new InetSocketAddress("10.77.0.1", 0), 0);
        // The WAV is built once and shared; requestcounting in mediaRequests shows the device
        // really fetched the URL.
        byte[] wav = silentWav(WAV_SECONDS);
        mediaServer.createContext("/song.wav", exchange -> {
            mediaRequests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, wav.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav);
            } catch (java.io.IOException ignored) {
                // the device reads only the start
            }
        });
        mediaServer.start();
        String url = "http://10.77.0.1:" + mediaServer.getAddress().getPort() + "/song.wav";

        CastDeviceStandIn device = new CastDeviceStandIn(InetAddress.getByName("10.77.0.2"), "Kitchen", "Chromecast",
                CAST_ID, 8009, 8008, List.of("CC1AD845"));
        device.start();
        // JmDNS is bound to the server's own address so the search runs on the same network as the
        // device.
        JmDNS mdns = JmDNS.create(InetAddress.getByName("10.77.0.1"), "server");
        UpnpService rendererStack = new UpnpServiceImpl(new Jetty7UpnpServiceConfiguration());
        UpnpService controlPoint = new UpnpServiceImpl(new Jetty7UpnpServiceConfiguration());
        GoogleCastMediaRenderer renderer = null;
        try {
            ServiceInfo info = null;
            // Up to 10 rounds of a 2-second mDNS listing, about 20 s, until a service whose name
            // holds CAST_ID shows up.
            for (int i = 0; i < 10 && info == null; i++) {
                for (ServiceInfo found : mdns.list("_googlecast._tcp.local.", 2000)) {
                    if (found.getName().contains(CAST_ID))
                        info = found;
                }
            }
            assertNotNull(info, "Cast device not found over mDNS");
            // The fn TXT property is the friendly name. It gives both the display name and, with "
            // (DLNA)" appended, the UPnP friendly name checked after discovery.
            String name = info.getPropertyString("fn");

            // as UpnpServerBridge's GoogleCastServiceListener creates it (the app id is its placeholder)
            renderer = new GoogleCastMediaRenderer(info.getInet4Addresses()[0].getHostAddress(), info.getPort(), name,
                    String.format("%s %s", name, "(DLNA)"), info.getPropertyString("id"), "1.0", info.getPropertyString("ic"),
                    false, "YOUR_CAST_APP_ID", null, HttpUtils.createClient(null), "10.77.0.1", 58050, true, true);
            assertEquals("Kitchen", renderer.getDisplayName());
            assertEquals(info.getPropertyString("md"), renderer.getModelName());
            assertEquals("1.56.500000", renderer.getFirmwareVersion());
            // The first icon's 48 px width comes from the device's ic TXT property passed to the
            // constructor.
            assertEquals(48, renderer.getDevice().getIcons()[0].getWidth());

            // The renderer's device is registered on its own UPnP stack and reached from a second,
            // separate control point stack, so every action goes over the network.
            rendererStack.startup();
            rendererStack.getRegistry().addDevice(renderer.getDevice());
            controlPoint.startup();
            RemoteDevice remote = discover(controlPoint, renderer.getDevice().getIdentity().getUdn());
            assertEquals("Kitchen (DLNA)", remote.getDetails().getFriendlyName());
            RemoteService avTransport = remote.findService(new UDAServiceId("AVTransport"));
            RemoteService renderingControl = remote.findService(new UDAServiceId("RenderingControl"));
            // The Volume range is 0..100 on the UPnP side; SetVolume 40 therefore maps to the
            // device level 40 / 100 = 0.4 checked below.
            assertEquals(100, renderingControl.getStateVariable("Volume").getTypeDetails().getAllowedValueRange().getMaximum());

            String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                    + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\">"
                    + "<dc:title>Silence</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                    + "<res protocolInfo=\"http-get:*:audio/wav:*\">" + url + "</res></item></DIDL-Lite>";
            // The DIDL item gives the title, music-track class and a res element whose
            // protocolInfo names audio/wav for the same URL.
            invoke(controlPoint, avTransport, "SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", didl);
            // the placeholder app id is refused by the device: the default media receiver plays
            assertEquals("CC1AD845", device.getRunningAppId());
            assertEquals("STOPPED", invoke(controlPoint, avTransport, "GetTransportInfo").get("CurrentTransportState"));

            // what the renderer's LastChange loop sends to GENA subscribers
            CompletableFuture<Void> playingEvent = new CompletableFuture<>();
            // The listener sits on the AVTransport's LastChange property, which is the XML sent to
            // subscribers, and matches the PLAYING TransportState element in it.
            renderer.avTransportManager.getPropertyChangeSupport().addPropertyChangeListener(event -> {
                if ("LastChange".equals(event.getPropertyName()) && event.getNewValue().toString().contains("<TransportState val=\"PLAYING\"/>"))
                    playingEvent.complete(null);
            });
            invoke(controlPoint, avTransport, "Play", "Speed", "1");
            assertEquals("PLAYING", device.getPlayerState());
            assertEquals(url, device.getContentId());
            assertTrue(mediaRequests.get() > 0);
            // Waits at most 10 s for that LastChange; a timeout throws and fails the test.
            playingEvent.get(10, SECONDS);
            // After 1.5 s the device position is at least 1.4, and RelTime shows whole seconds
            // only, so it reads 00:00:01.
            Thread.sleep(1500);
            assertTrue(device.getPosition() >= 1.4);
            assertEquals("00:00:01", invoke(controlPoint, avTransport, "GetPositionInfo").get("RelTime"));

            invoke(controlPoint, avTransport, "Pause");
            assertEquals("PAUSED", device.getPlayerState());
            assertEquals("PAUSED_PLAYBACK", invoke(controlPoint, avTransport, "GetTransportInfo").get("CurrentTransportState"));

            // The target 0:00:20.5 is 20.5 s; the device keeps the fraction while RelTime below
            // drops it to 00:00:20.
            invoke(controlPoint, avTransport, "Seek", "Unit", "REL_TIME", "Target", "0:00:20.5");
            assertEquals(20.5, device.getPosition(), 0.001);
            assertEquals("00:00:20", invoke(controlPoint, avTransport, "GetPositionInfo").get("RelTime"));
            assertEquals("00:00:30", invoke(controlPoint, avTransport, "GetMediaInfo").get("MediaDuration"));

            // Volume is sent as UnsignedIntegerTwoBytes to match the UI2 state variable, and
            // GetVolume returns the same type, so the equality check compares values.
            invoke(controlPoint, renderingControl, "SetVolume", "Channel", "Master", "DesiredVolume", new UnsignedIntegerTwoBytes(40));
            assertEquals(0.4, device.getVolumeLevel(), 0.001);
            assertEquals(new UnsignedIntegerTwoBytes(40), invoke(controlPoint, renderingControl, "GetVolume", "Channel", "Master").get("CurrentVolume"));
            invoke(controlPoint, renderingControl, "SetMute", "Channel", "Master", "DesiredMute", true);
            assertTrue(device.isMuted());

            // played to its end, the device reports the media idle: the transport stops
            invoke(controlPoint, avTransport, "Seek", "Unit", "REL_TIME", "Target", "0:00:29");
            invoke(controlPoint, avTransport, "Play", "Speed", "1");
            String state = null;
            // The state is polled at most 50 × 100 ms, which is 5 s, and the loop leaves as soon
            // as it reads STOPPED.
            for (int i = 0; i < 50 && !"STOPPED".equals(state); i++) {
                Thread.sleep(100);
                state = (String) invoke(controlPoint, avTransport, "GetTransportInfo").get("CurrentTransportState");
            }
            assertEquals("STOPPED", state);
            assertEquals("IDLE", device.getPlayerState());

            // a URL the device cannot load: Play fails and the transport stays stopped
            invoke(controlPoint, avTransport, "SetAVTransportURI", "CurrentURI", url.replace("song.wav", "missing.wav"), "CurrentURIMetaData", "");
            // The action is run by hand because invoke() asserts that no failure occurred, while
            // here a failure is the expected result.
            ActionInvocation<RemoteService> play = new ActionInvocation<>(avTransport.getAction("Play"));
            play.setInput("InstanceID", new UnsignedIntegerFourBytes(0));
            play.setInput("Speed", "1");
            new ActionCallback.Default(play, controlPoint.getControlPoint()).run();
            assertNotNull(play.getFailure());
            assertEquals("STOPPED", invoke(controlPoint, avTransport, "GetTransportInfo").get("CurrentTransportState"));
        } finally {
            // The renderer is shut down only if the constructor succeeded, then both UPnP stacks,
            // mDNS, the device and the media server, in reverse order of start.
            if (renderer != null)
                renderer.shutdown(true);
            controlPoint.shutdown();
            rendererStack.shutdown();
            mdns.close();
            device.stop();
            mediaServer.stop(0);
        }
    }

    @Test
    void seekTakesOnlyRelativeTimeAndNeedsLoadedMedia() throws Exception {
        // The player is built with no network round trip in this test, so the service's checks
        // below run without any device.
        CastPlayer player = new CastPlayer("udn", "10.77.0.2", 8009, "Kitchen", false, "CC1AD845", null, null, null, true, true,
                new LastChange(new AVTransportLastChangeParser()), new LastChange(new RenderingControlLastChangeParser()));
        CastAvTransportService service = new CastAvTransportService(new LastChange(new AVTransportLastChangeParser()), player);
        UnsignedIntegerFourBytes instance = new UnsignedIntegerFourBytes(0);

        // ABS_COUNT is refused with SEEKMODE_NOT_SUPPORTED before the target is looked at.
        AVTransportException badMode = assertThrows(AVTransportException.class, () -> service.seek(instance, "ABS_COUNT", "5"));
        assertEquals(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED.getCode(), badMode.getErrorCode());
        // A malformed REL_TIME target gives the same SEEKMODE_NOT_SUPPORTED error code as an
        // unsupported unit.
        assertEquals(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED.getCode(),
                assertThrows(AVTransportException.class, () -> service.seek(instance, "REL_TIME", "1:xx")).getErrorCode());
        // A well-formed relative seek still throws, because no media has been loaded and the state
        // is NO_MEDIA_PRESENT.
        assertThrows(AVTransportException.class, () -> service.seek(instance, "REL_TIME", "0:01:23.5"));
        // 0:01:23.5 is 0 × 3600 + 1 × 60 + 23.5 = 83.5 seconds.
        assertEquals(83.5, CastAvTransportService.fromTimeString("0:01:23.5"));
        assertEquals("NO_MEDIA_PRESENT", service.getTransportInfo(instance).getCurrentTransportState().name());
    }

    /**
     * Runs the action with InstanceID 0 and the given input name, value pairs; returns its output values.
     */
    static Map<String, Object> invoke(UpnpService upnpService, RemoteService service, String action, Object... inputs) {
        ActionInvocation<RemoteService> invocation = new ActionInvocation<>(service.getAction(action));
        invocation.setInput("InstanceID", new UnsignedIntegerFourBytes(0));
        // Inputs are taken as name, value pairs; with an odd count the loop bound drops the last,
        // unpaired entry.
        for (int i = 0; i + 1 < inputs.length; i += 2)
            invocation.setInput((String) inputs[i], inputs[i + 1]);
        new ActionCallback.Default(invocation, upnpService.getControlPoint()).run();
        // The action name is the assertion message, so a failed call names itself.
        assertNull(invocation.getFailure(), action);
        Map<String, Object> output = new java.util.HashMap<>();
        // The output argument wrappers are unwrapped to their plain values, so callers compare
        // strings or UnsignedIntegerTwoBytes directly.
        invocation.getOutputMap().forEach((name, value) -> output.put(name, value.getValue()));
        return output;
    }

}
