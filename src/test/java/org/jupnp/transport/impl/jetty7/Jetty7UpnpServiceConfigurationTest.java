/*
 * The UPnP stack on the program's configuration finds a real renderer (gmediarender) through the java.net.http stream
 * client and receives its AVTransport events on the Jetty 7 stream server. Runs inside ../shared/netns-run.
 */
package org.jupnp.transport.impl.jetty7;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UDNHeader;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

class Jetty7UpnpServiceConfigurationTest {

    @Test
    void controlPointFindsRendererAndReceivesItsEvents() throws Exception {
        UDN udn = new UDN(UUID.randomUUID());
        Process renderer = new ProcessBuilder("gmediarender", "-I", "v0", "--gstout-audiosink=fakesink",
                "-u", udn.getIdentifierString(), "-f", "Test Renderer")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        UpnpService upnpService = new UpnpServiceImpl(new Jetty7UpnpServiceConfiguration());
        try {
            upnpService.startup();
            CompletableFuture<RemoteDevice> found = new CompletableFuture<>();
            upnpService.getRegistry().addListener(new DefaultRegistryListener() {
                @Override
                public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
                    if (device.getIdentity().getUdn().equals(udn)) found.complete(device);
                }
            });
            RemoteDevice device = null;
            for (int i = 0; i < 15 && device == null; i++) { // the renderer may still be starting
                upnpService.getControlPoint().search(new UDNHeader(udn));
                try {
                    device = found.get(2, SECONDS);
                } catch (TimeoutException e) {
                    // search again
                }
            }
            assertNotNull(device, "gmediarender not discovered");
            RemoteService avTransport = device.findService(new UDAServiceId("AVTransport"));

            ActionInvocation<RemoteService> invocation = new ActionInvocation<>(avTransport.getAction("GetTransportInfo"));
            invocation.setInput("InstanceID", new UnsignedIntegerFourBytes(0));
            new ActionCallback.Default(invocation, upnpService.getControlPoint()).run();
            assertNull(invocation.getFailure());
            assertNotNull(invocation.getOutput("CurrentTransportState").getValue());

            CompletableFuture<Map<?, ?>> event = new CompletableFuture<>();
            CompletableFuture<UpnpResponse> ended = new CompletableFuture<>();
            SubscriptionCallback subscription = new SubscriptionCallback(avTransport, 600) {
                @Override
                protected void established(GENASubscription s) {
                }

                @Override
                protected void ended(GENASubscription s, CancelReason reason, UpnpResponse response) {
                    ended.complete(response);
                }

                @Override
                protected void eventReceived(GENASubscription s) {
                    event.complete(s.getCurrentValues());
                }

                @Override
                protected void eventsMissed(GENASubscription s, int numberOfMissedEvents) {
                }

                @Override
                protected void failed(GENASubscription s, UpnpResponse response, Exception e, String message) {
                    event.completeExceptionally(new AssertionError(message, e));
                }
            };
            upnpService.getControlPoint().execute(subscription);
            assertTrue(event.get(20, SECONDS).containsKey("LastChange"));

            subscription.end();
            assertEquals(UpnpResponse.Status.OK.getStatusCode(), ended.get(20, SECONDS).getStatusCode());
        } finally {
            upnpService.shutdown();
            renderer.destroy();
            renderer.waitFor();
        }
    }
}
