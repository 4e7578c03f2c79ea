/*
 * A local device's evented state reaches a GENA subscriber that subscribes over HTTP through the Jetty 7 stream
 * server: the initial event after SUBSCRIBE, and a NOTIFY on each change.
 */
package org.jupnp.transport.impl.jetty7;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;

import com.sun.net.httpserver.HttpServer;

class LocalDeviceEventsTest {

    @org.jupnp.binding.annotations.UpnpService(serviceId = @UpnpServiceId("Level"), serviceType = @UpnpServiceType("Level"))
    public static class Level {
        private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

        @UpnpStateVariable(defaultValue = "0", sendEvents = true)
        private int value;

        public PropertyChangeSupport getPropertyChangeSupport() {
            return propertyChangeSupport;
        }

        @UpnpAction
        public void setValue(@UpnpInputArgument(name = "NewValue") int newValue) {
            int old = value;
            value = newValue;
            propertyChangeSupport.firePropertyChange("Value", old, newValue);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void subscriberGetsInitialEventAndChanges() throws Exception {
        BlockingQueue<String> notifications = new LinkedBlockingQueue<>();
        HttpServer subscriber = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        subscriber.createContext("/event", exchange -> {
            notifications.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        subscriber.start();
        Jetty7UpnpServiceConfiguration configuration = new Jetty7UpnpServiceConfiguration();
        org.jupnp.UpnpService upnpService = new UpnpServiceImpl(configuration);
        try {
            upnpService.startup();
            LocalService<Level> service = new AnnotationLocalServiceBinder().read(Level.class);
            service.setManager(new DefaultServiceManager<>(service, Level.class));
            LocalDevice device = new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier("events test")),
                    new UDADeviceType("Dimmer"), new DeviceDetails("Events Test"), service);
            upnpService.getRegistry().addDevice(device);

            InetAddress address = configuration.getNetworkAddressFactory().getBindAddresses().next();
            int port = upnpService.getRouter().getActiveStreamServers(address).get(0).getPort();
            URI eventUrl = URI.create("http://" + address.getHostAddress() + ":" + port
                    + configuration.getNamespace().getEventSubscriptionPath(service));
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(eventUrl)
                    .method("SUBSCRIBE", HttpRequest.BodyPublishers.noBody())
                    .header("CALLBACK", "<http://127.0.0.1:" + subscriber.getAddress().getPort() + "/event>")
                    .header("NT", "upnp:event").header("TIMEOUT", "Second-300").build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode());

            assertTrue(notifications.poll(10, SECONDS).contains("<Value>0</Value>"));
            service.getManager().getImplementation().setValue(7);
            assertTrue(notifications.poll(10, SECONDS).contains("<Value>7</Value>"));
        } finally {
            upnpService.shutdown();
            subscriber.stop(0);
        }
    }
}
