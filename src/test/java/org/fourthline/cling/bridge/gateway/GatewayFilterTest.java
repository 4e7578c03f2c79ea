/*
 * The bridge's gateway on a Jetty 7.6 on 127.0.0.1, set up as the program's web server sets up its /res context:
 * the connection test answers 200, a local device's description comes through the GatewayFilter with the gateway's
 * URLs, and a proxy of that device executes its action on the original, also when a client calls it through the
 * gateway, and its events are the original's; a proxy of a real renderer (gmediarender) executes on the renderer.
 * Runs inside ../shared/netns-run.
 */
package org.fourthline.cling.bridge.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.evvera.bubbleupnpserver.server.BridgeImpl;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.fourthline.cling.bridge.ActionInterceptor;
import org.fourthline.cling.bridge.ActionInterceptors;
import org.fourthline.cling.bridge.BridgeUpnpServiceConfiguration;
import org.fourthline.cling.bridge.Constants;
import org.fourthline.cling.bridge.link.Endpoint;
import org.fourthline.cling.bridge.link.LinkResource;
import org.fourthline.cling.bridge.link.proxy.ProxyLocalDevice;
import org.fourthline.cling.bridge.link.proxy.ProxyResource;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.junit.jupiter.api.Test;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.message.header.UDNHeader;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.transport.impl.jetty7.Jetty7UpnpServiceConfiguration;

class GatewayFilterTest {

    @org.jupnp.binding.annotations.UpnpService(
            serviceId = @UpnpServiceId("Echo"), serviceType = @UpnpServiceType(value = "Echo", version = 1))
    public static class EchoService {
        @UpnpStateVariable(name = "Text", sendEvents = false)
        private String text = "";

        @UpnpStateVariable(name = "Result", sendEvents = false)
        private String result = "";

        @UpnpStateVariable(name = "LastText")
        private String lastText = "";

        private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

        public PropertyChangeSupport getPropertyChangeSupport() {
            return propertyChangeSupport;
        }

        @UpnpAction(out = @UpnpOutputArgument(name = "Result"))
        public String echo(@UpnpInputArgument(name = "Text") String text) {
            String previous = lastText;
            lastText = text;
            propertyChangeSupport.firePropertyChange("LastText", previous, text);
            return "echo " + text;
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void gatewayServesConnectionTestAndLocalDeviceAndProxiesActions() throws Exception {
        UpnpService upnpService = new UpnpServiceImpl(new Jetty7UpnpServiceConfiguration());
        Server server = new Server();
        try {
            upnpService.startup();
            SelectChannelConnector connector = new SelectChannelConnector();
            connector.setHost("127.0.0.1");
            connector.setPort(0);
            server.addConnector(connector);
            connector.open();
            String base = "http://127.0.0.1:" + connector.getLocalPort();
            BridgeImpl bridge = new BridgeImpl(upnpService,
                    new BridgeUpnpServiceConfiguration(new URL(base), "/res", null));

            ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            context.setContextPath("/res");
            context.getServletContext().setAttribute(Constants.ATTR_UPNP_SERVICE, bridge);
            ServletHolder rest = new ServletHolder(new HttpServletDispatcher());
            rest.setInitParameter("resteasy.resources", ConnectionTestResource.class.getName() + ","
                    + ActionResource.class.getName() + "," + LinkResource.class.getName() + ","
                    + ProxyResource.class.getName());
            context.addServlet(rest, "/*");
            context.addFilter(new FilterHolder(new GatewayFilter()), "/*", 1);
            server.setHandler(context);
            server.start();

            LocalService<EchoService> echo = new AnnotationLocalServiceBinder().read(EchoService.class);
            echo.setManager(new DefaultServiceManager<>(echo, EchoService.class));
            UDN udn = new UDN("gateway-test-device");
            LocalDevice device = new LocalDevice(new DeviceIdentity(udn), new UDADeviceType("EchoDevice", 1),
                    new DeviceDetails("Echo Device"), echo);
            upnpService.getRegistry().addDevice(device);

            assertEquals(200, get(base + "/res/connectiontest").status);
            Reply description = get(base + "/res/dev/" + udn.getIdentifierString() + "/desc");
            assertEquals(200, description.status);
            assertTrue(description.body.contains("<friendlyName>Echo Device</friendlyName>"), description.body);
            assertTrue(description.body.contains("<controlURL>/res/dev/" + udn.getIdentifierString()
                    + "/svc/upnp-org/Echo/action</controlURL>"), description.body);
            assertEquals(404, get(base + "/res/dev/no-such-device/desc").status);

            // a proxy of the device, executing on the original with the interceptors of the original's action
            List<String> intercepted = new ArrayList<>();
            ActionInterceptors.add(echo.getAction("Echo"), new ActionInterceptor() {
                @Override
                public void beforeExecute(ActionInvocation<Service> invocation) {
                    intercepted.add("before " + invocation.getInput("Text"));
                }

                @Override
                public void afterExecute(ActionInvocation<Service> invocation) {
                    intercepted.add("after " + invocation.getOutput("Result") + " samsung=" + ActionResource.isSamsungTV()
                            + " from " + ActionResource.getRemoteIPAddress());
                    invocation.setOutput("Result", invocation.getOutput("Result") + "!");
                }
            });
            String combined = bridge.getLinkManager().getDeviceDiscovery().getProxyDeviceDescriptor(udn.getIdentifierString(), "proxy");
            ProxyLocalDevice proxy = bridge.getConfiguration().getCombinedDescriptorBinder()
                    .read(combined, new Endpoint("test", new URL(base), null));
            assertNotEquals(udn, proxy.getIdentity().getUdn());
            upnpService.getRegistry().addDevice(proxy);

            LocalService proxyService = proxy.findService(new UDAServiceId("Echo"));
            ActionInvocation invocation = new ActionInvocation(proxyService.getAction("Echo"));
            invocation.setInput("Text", "hello");
            new ActionCallback.Default(invocation, upnpService.getControlPoint()).run();
            assertNull(invocation.getFailure());
            assertEquals("echo hello!", invocation.getOutput("Result").getValue());
            assertEquals(List.of("before hello", "after echo hello samsung=false from null"), intercepted);

            // a client calls the proxy through the gateway: SOAP, answered by the original
            intercepted.clear();
            HttpURLConnection soap = (HttpURLConnection) new URL(base + "/res/dev/"
                    + proxy.getIdentity().getUdn().getIdentifierString() + "/svc/upnp-org/Echo/action").openConnection();
            soap.setRequestMethod("POST");
            soap.setDoOutput(true);
            soap.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            soap.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:Echo:1#Echo\"");
            soap.setRequestProperty("User-Agent", "DLNADOC/1.50 SEC_HHP_[TV] Samsung/1.0 UPnP/1.0");
            soap.getOutputStream().write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                    + "<u:Echo xmlns:u=\"urn:schemas-upnp-org:service:Echo:1\"><Text>tv</Text></u:Echo>"
                    + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
            assertEquals(200, soap.getResponseCode());
            String soapReply = new String(soap.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(soapReply.contains("<Result>echo tv!</Result>"), soapReply);
            assertEquals(List.of("before tv", "after echo tv samsung=true from 127.0.0.1"), intercepted);

            // the proxy's events are the original's
            BlockingQueue<Object> lastTexts = new LinkedBlockingQueue<>();
            SubscriptionCallback subscription = new SubscriptionCallback(proxyService, 600) {
                @Override
                protected void established(GENASubscription s) {
                }

                @Override
                protected void ended(GENASubscription s, CancelReason reason, UpnpResponse response) {
                }

                @Override
                protected void eventReceived(GENASubscription s) {
                    lastTexts.add(((Map<String, StateVariableValue>) s.getCurrentValues()).get("LastText").getValue());
                }

                @Override
                protected void eventsMissed(GENASubscription s, int numberOfMissedEvents) {
                }

                @Override
                protected void failed(GENASubscription s, UpnpResponse response, Exception e, String message) {
                    lastTexts.add(new AssertionError(message, e));
                }
            };
            upnpService.getControlPoint().execute(subscription);
            assertEquals("tv", lastTexts.poll(10, TimeUnit.SECONDS));
            Object changed = null;
            for (int i = 0; i < 10 && changed == null; i++) { // the subscription listens once its initial event is sent
                ActionInvocation direct = new ActionInvocation(echo.getAction("Echo"));
                direct.setInput("Text", "changed " + i);
                new ActionCallback.Default(direct, upnpService.getControlPoint()).run();
                changed = lastTexts.poll(1, TimeUnit.SECONDS);
            }
            assertTrue(String.valueOf(changed).startsWith("changed "), String.valueOf(changed));
            subscription.end();

            // the same action through the gateway's REST resource, as a linked bridge forwards it
            intercepted.clear();
            HttpURLConnection form = (HttpURLConnection) new URL(base + "/res/dev/" + udn.getIdentifierString()
                    + "/svc/upnp-org/Echo/action/Echo").openConnection();
            form.setRequestMethod("POST");
            form.setDoOutput(true);
            form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            form.getOutputStream().write("Text=a+b".getBytes(StandardCharsets.UTF_8));
            assertEquals(200, form.getResponseCode());
            assertEquals("Result=echo+a+b%21", new String(form.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(List.of("before a b", "after echo a b samsung=false from 127.0.0.1"), intercepted);

            upnpService.getRegistry().removeDevice(device);
            ActionInvocation orphan = new ActionInvocation(proxyService.getAction("Echo"));
            orphan.setInput("Text", "again");
            new ActionCallback.Default(orphan, upnpService.getControlPoint()).run();
            assertTrue(orphan.getFailure().getMessage().contains("cannot execute"), orphan.getFailure().getMessage());
        } finally {
            server.stop();
            upnpService.shutdown();
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void proxyOfRemoteRendererExecutesOnIt() throws Exception {
        UDN udn = new UDN(UUID.randomUUID());
        Process renderer = new ProcessBuilder("gmediarender", "-I", "v0", "--gstout-audiosink=fakesink",
                "-u", udn.getIdentifierString(), "-f", "Proxied Renderer")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        UpnpService upnpService = new UpnpServiceImpl(new Jetty7UpnpServiceConfiguration());
        try {
            upnpService.startup();
            BridgeImpl bridge = new BridgeImpl(upnpService,
                    new BridgeUpnpServiceConfiguration(new URL("http://127.0.0.1:1"), "/res", null));
            RemoteDevice device = null;
            for (int i = 0; i < 30 && device == null; i++) { // the renderer may still be starting
                upnpService.getControlPoint().search(new UDNHeader(udn));
                Thread.sleep(1000);
                device = upnpService.getRegistry().getRemoteDevice(udn, true);
            }
            assertNotNull(device, "gmediarender not discovered");

            String combined = bridge.getLinkManager().getDeviceDiscovery().getProxyDeviceDescriptor(udn.getIdentifierString(), "proxy");
            ProxyLocalDevice proxy = bridge.getConfiguration().getCombinedDescriptorBinder()
                    .read(combined, new Endpoint("test", new URL("http://127.0.0.1:1"), null));
            assertEquals("Proxied Renderer", proxy.getDetails().getFriendlyName());
            upnpService.getRegistry().addDevice(proxy);

            LocalService avTransport = proxy.findService(new UDAServiceId("AVTransport"));
            ActionInvocation invocation = new ActionInvocation(avTransport.getAction("GetTransportInfo"));
            invocation.setInput("InstanceID", new UnsignedIntegerFourBytes(0));
            new ActionCallback.Default(invocation, upnpService.getControlPoint()).run();
            assertNull(invocation.getFailure());
            assertNotNull(invocation.getOutput("CurrentTransportState").getValue());
        } finally {
            upnpService.shutdown();
            renderer.destroy();
            renderer.waitFor();
        }
    }

    private static Reply get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        Reply reply = new Reply();
        reply.status = connection.getResponseCode();
        try (InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            reply.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return reply;
    }

    private static class Reply {
        int status;
        String body;
    }
}
