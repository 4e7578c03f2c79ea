/*
 * AvRenderer against a real renderer (gmediarender): the AVTransport state reaches the renderer's playlist through
 * LastChange events, and the RenderingControl volume through the volume scaling path. Runs inside ../shared/netns-run.
 * A renderer with a 0..65535 volume range (built in memory) reads a set volume back on the 0..100 scale.
 */
package com.evvera.upnp.av;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvera.upnp.linn.LinnPlayback.TransportState;
import com.evvera.upnp.playlist.Playlist;
import com.evvera.upnp.servlets.Config;
import com.evvera.upnp.servlets.TaskOnlyConfig;
import static com.evvera.upnp.UpnpTestSupport.discover;
import static com.evvera.upnp.UpnpTestSupport.silentWav;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;


import org.junit.jupiter.api.Test;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableAllowedValueRange;
import org.jupnp.model.meta.StateVariableTypeDetails;
import org.jupnp.model.types.Datatype;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.transport.impl.jetty7.Jetty7UpnpServiceConfiguration;

class AvRendererTest {

    @Test
    void transportStateAndVolumeFollowTheRenderersLastChangeEvents() throws Exception {
        // Config.INSTANCE is a static shared by every test in the JVM, so it is set before any
        // renderer code runs.
        Config.INSTANCE = new TaskOnlyConfig();
        // Port 0 takes a free port, which is read back from getAddress() to build the media URL;
        // backlog 0 leaves the queue length to the system.
        HttpServer media = HttpServer.create(new InetSocketAddress("10.77.0.1", 0), 0);
        media.createContext("/silence.wav", exchange -> {
            // A fresh 60-second WAV is built for each request, and the exchange is closed after
            // the body is written so the renderer sees the response end.
            byte[] wav = silentWav(60);
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, wav.length);
            exchange.getResponseBody().write(wav);
            exchange.close();
        });
        media.start();
        UDN udn = new UDN(UUID.randomUUID());
        // The random UDN passed with -u is what discover() matches, so only this renderer process
        // is picked up. Output is discarded so a full pipe cannot stall the process.
        Process gmediarender = new ProcessBuilder("gmediarender", "-I", "v0", "--gstout-audiosink=fakesink",
                "-u", udn.getIdentifierString(), "-f", "AvRenderer Test")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        UpnpService upnpService = new UpnpServiceImpl(new Jetty7UpnpServiceConfiguration());
        try {
            upnpService.startup();
            // discover() blocks until the device with this UDN is known to the control point, so
            // both capability checks see a fully described device.
            AvRenderer renderer = new AvRenderer(upnpService.getControlPoint(), discover(upnpService, udn));
            assertTrue(renderer.isGmediarender());
            assertTrue(renderer.isControllable());

            assertTrue(renderer.activate(false));
            // the subscription's first LastChange event has been applied once its position info is cached
            for (int i = 0; i < 200 && renderer.getPositionInfo() == null; i++)
                Thread.sleep(100);
            assertNotNull(renderer.getPositionInfo(), "no LastChange event from the renderer");

            // The queue decouples the listener, which is called on the event thread, from the test
            // thread that takes the states off it.
            BlockingQueue<TransportState> states = new LinkedBlockingQueue<>();
            renderer.getPlaybackInfo().addListener(new Playlist.Listener() {
                @Override
                public void onStateChanged(TransportState state) {
                    states.add(state);
                }
            });
            // replayed on adding: the state of that first event, NO_MEDIA_PRESENT or STOPPED
            assertEquals(TransportState.Stopped, states.poll());

            // The URL uses the ephemeral port of the media server started above.
            renderer.setAvTransportUri(null, "http://10.77.0.1:" + media.getAddress().getPort() + "/silence.wav", null, false);
            renderer.getAvTransport().play();
            // Skipping Stopped and Transitioning lets stale or intermediate events pass before
            // Playing is expected.
            assertEquals(TransportState.Playing, nextStateOtherThan(TransportState.Stopped, states));

            renderer.getAvTransport().stop();
            assertEquals(TransportState.Stopped, nextStateOtherThan(TransportState.Playing, states));

            // RenderingControl's LastChange reported a volume on the renderer's 0..100 scale
            for (int i = 0; i < 100 && renderer.getVolume() < 0; i++)
                Thread.sleep(100);
            assertTrue(renderer.getVolume() >= 0 && renderer.getVolume() <= renderer.getMaxVolume(), "volume " + renderer.getVolume());
            assertTrue(renderer.deactivate());
        } finally {
            // The control point is shut down before the renderer is killed, and waitFor() makes
            // sure the process has exited before the media server stops.
            upnpService.shutdown();
            gmediarender.destroy();
            gmediarender.waitFor();
            media.stop(0);
        }
    }

    @Test
    void volumeOnA65535ScaleReadsBackAsTheRequestedPercent() throws Exception {
        // UI2 with the allowed range 0..65535 is the only input that gives this renderer its
        // volume scale.
        StateVariable<RemoteService> volume = new StateVariable<>("Volume", new StateVariableTypeDetails(
                Datatype.Builtin.UI2.getDatatype(), null, null, new StateVariableAllowedValueRange(0, 65535)));
        RemoteService renderingControl = new RemoteService(new UDAServiceType("RenderingControl"), new UDAServiceId("RenderingControl"),
                URI.create("/rc.xml"), URI.create("/rc/control"), URI.create("/rc/event"), null, new StateVariable[] {volume});
        // No control point is passed; the device carries only the in-memory RenderingControl
        // service built above.
        AvRenderer renderer = new AvRenderer(null, new RemoteDevice(new RemoteDeviceIdentity(new UDN(UUID.randomUUID()), 1800,
                new URL("http://10.77.0.2/desc.xml"), null, null), new UDADeviceType("MediaRenderer"), new DeviceDetails("Scaled"),
                renderingControl));

        renderer.setVolume(32767L); // 50 scaled up by the multiplier 655.35
        // 32767 / 655.35 ≈ 49.9992, so reading back 50 requires the conversion to round, since
        // truncation would give 49.
        assertEquals(50, renderer.getVolume());
    }

    /**
     * Each poll waits up to 20 s. On a timeout it returns null, which is neither the previous
     * state nor Transitioning, so the loop ends and the caller's assertEquals fails on null.
     */
    private static TransportState nextStateOtherThan(TransportState previous, BlockingQueue<TransportState> states)
            throws InterruptedException {
        TransportState state;
        do {
            state = states.poll(20, SECONDS);
        } while (state == previous || state == TransportState.Transitioning);
        return state;
    }

}
