/*
 * The server's own discovery of Cast devices: the Cast device stand-in announced over mDNS on the LAN becomes a UPnP
 * renderer of the server, and goes when the device goes. Starts UPnP and mDNS: runs inside ../shared/netns-run.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import castdevice.CastDeviceStandIn;

class CastDiscoveryTest {

    @TempDir
    Path dir;

    @Test
    void castDeviceOnTheLanBecomesARendererOfTheServer() throws Exception {
        // The device sits on the router address. The server's renderer for it carries the "
        // (DLNA)" suffix that the waits below look for.
        CastDeviceStandIn device = new CastDeviceStandIn(InetAddress.getByName("10.77.0.2"), "Living Room", "Chromecast",
                "0123456789abcdef0123456789abcdef", 8009, 8008, List.of("CC1AD845"));
        device.start();
        try {
            Main.main(new String[]{"-dataDir", dir.toString(), "-lanIp", "10.77.0.1", "-httpPort", "58093",
                    "-httpsPort", "58094", "-disableUPnPPortForwarding"});
            Main main = Main.getInstance();
            assertTrue(waitFor(() -> hasRenderer(main, "Living Room (DLNA)")), "Cast renderer not registered");

            device.stop();
            assertTrue(waitFor(() -> !hasRenderer(main, "Living Room (DLNA)")), "Cast renderer not removed");
        } finally {
            // This runs even on the success path, so stop is called on the device a second time
            // there.
            device.stop();
            Main.getInstance().stop();
        }
    }

    private static boolean hasRenderer(Main main, String friendlyName) {
        // The Cast device shows up as one of the server's own local UPnP devices, not as a remote
        // one.
        return main.getUpnpService().getRegistry().getLocalDevices().stream()
                .anyMatch(d -> friendlyName.equals(d.getDetails().getFriendlyName()));
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 300 × 100 ms = 30 s. The result is the condition checked once more after the
        // loop ends.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        return condition.getAsBoolean();
    }
}
