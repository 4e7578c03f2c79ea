/*
 * The program started through Main, beside a real router (miniupnpd, an IGD:2) for the port mapping: its own UPnP
 * device, the web server with its login and the WAN rule, under a web context path other than "/", the restart
 * on an outside edit of configuration.xml, then the stop.
 * Starts UPnP: runs inside ../shared/netns-run (LAN address 10.77.0.1; 10.77.0.2 plays the LAN's router).
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvera.bubbleupnpserver.server.device.ServerDevice;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.NetworkAddress;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

    /**
     * HTTPS takes the next port, HTTP_PORT + 1. Both ports fall inside the 1024-65535 range that
     * the router's allow rule accepts, so both mappings can succeed.
     */
    private static final int HTTP_PORT = 58095;
    /**
     * The web UI lives under the "/bridge" context path that start passes to Main, so requests to
     * the bare root would not reach it.
     */
    private static final String BASE = "http://10.77.0.1:" + HTTP_PORT + "/bridge/";

    @TempDir
    static Path dir;

    static Process router;

    /**
     * The order matters: the firewall chains must exist before miniupnpd writes rules into them,
     * and the router must be announcing before Main starts looking for a gateway to map its ports
     * on.
     */
    @BeforeAll
    static void start() throws Exception {
        // the router's own firewall tables, then the router: miniupnpd announces InternetGatewayDevice:2
        Files.writeString(dir.resolve("router.nft"), "table inet filter\ndelete table inet filter\n"
                + "table inet filter {\n chain miniupnpd { }\n chain prerouting_miniupnpd { }\n chain postrouting_miniupnpd { }\n}\n");
        // Declaring the table before deleting it keeps the delete from failing when the table is
        // absent, so every run starts with the same empty chains.
        assertEquals(0, new ProcessBuilder("nft", "-f", dir.resolve("router.nft").toString()).inheritIO().start().waitFor());
        Files.writeString(dir.resolve("miniupnpd.conf"), "ext_ifname=v1\nlistening_ip=v0\nport=5555\next_ip=11.22.33.44\n"
                + "enable_natpmp=no\nsecure_mode=no\nuuid=3d3cec3a-8cf0-11e0-98ee-001a6bd2d07b\n"
                + "allow 1024-65535 10.77.0.0/24 1024-65535\ndeny 0-65535 0.0.0.0/0 0-65535\n");
        // With -d the router stays in the foreground, so this Process object tracks it and can
        // destroy it later.
        router = new ProcessBuilder("miniupnpd", "-d", "-f", dir.resolve("miniupnpd.conf").toString(),
                "-P", dir.resolve("miniupnpd.pid").toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("miniupnpd.log").toFile()).start();
        // No readiness check is made; the fixed pause gives the router time to bind and start
        // announcing.
        Thread.sleep(500);

        // Unlike the other tests, UPnP port forwarding stays enabled here, because the first test
        // checks the mappings on this router.
        Main.main(new String[]{"-dataDir", dir.resolve("data").toString(), "-lanIp", "10.77.0.1",
                "-httpPort", String.valueOf(HTTP_PORT), "-httpsPort", String.valueOf(HTTP_PORT + 1),
                "-webContextPath", "/bridge", "-disableGoogleCastDiscovery"});
    }

    @AfterAll
    static void stopRouter() throws Exception {
        // The test waits for the process to exit so it is gone before the temporary directory is
        // removed.
        router.destroy();
        router.waitFor();
    }

    private static String routerRules() throws Exception {
        // The rule for a mapped port appears in this chain as "dport <port>", which the tests
        // search for.
        Process nft = new ProcessBuilder("nft", "list", "chain", "inet", "filter", "prerouting_miniupnpd").start();
        return IOUtils.toString(nft.getInputStream(), StandardCharsets.UTF_8);
    }

    /** @return the status and the body of a GET from this address, with these credentials if not null */
    private static String get(String url, String fromIp, String password) throws Exception {
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        // When password is null the provider stays empty, so a 401 challenge cannot be answered
        // and the caller's status is returned as is.
        if (password != null)
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("Admin", password));
        // Binding the local address makes the server see the request as coming from fromIp. That
        // is how the tests play a remote caller arriving through the router.
        RequestConfig config = RequestConfig.custom().setLocalAddress(InetAddress.getByName(fromIp)).build();
        try (CloseableHttpClient client = HttpClientBuilder.create().setDefaultCredentialsProvider(credentials)
                .setDefaultRequestConfig(config).build()) {
            HttpResponse response = client.execute(new HttpGet(url));
            // The status is put first so callers can test with startsWith("200 ").
            return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
        }
    }

    @Test
    @Order(1)
    void startsMapsItsPortsOnTheRouterAndServesItsDevice() throws Exception {
        Main main = Main.getInstance();
        assertTrue(new File(main.getUserAppDir(), "configuration.xml").isFile());

        // the router confirms the mappings of the HTTP and HTTPS ports
        UpnpServerBridge bridge = main.getBridge();
        // Polls for up to 50 × 100 ms = 5 s until both mappings, HTTP and HTTPS, are confirmed.
        for (int i = 0; i < 50 && bridge.portMappings.size() < 2; i++)
            Thread.sleep(100);
        assertEquals(2, bridge.portMappings.size());
        assertTrue(routerRules().contains("dport " + HTTP_PORT), routerRules());

        LocalDevice device = main.getUpnpService().getRegistry().getLocalDevices().stream()
                .filter(d -> d.getType().equals(ServerDevice.DEVICE_TYPE)).findFirst().orElseThrow();
        // The description URL is built from the port of the first active stream server plus the
        // descriptor path that the jUPnP namespace gives for the device.
        NetworkAddress streamServer = main.getUpnpService().getRouter().getActiveStreamServers(null).get(0);
        String description = get("http://10.77.0.1:" + streamServer.getPort()
                + main.getUpnpService().getConfiguration().getNamespace().getDescriptorPath(device), "10.77.0.1", null);
        assertTrue(description.startsWith("200 ") && description.contains("urn:bubblesoftapps-com:service:Main:1"), description);
    }

    @Test
    @Order(2)
    void remoteCallersLogInAndNeedTheWanRule() throws Exception {
        Options options = Main.getInstance().getOptions();
        options.setCredentials("Admin", "test-password");
        // The new login reaches the running web server only through updateLoginService.
        Main.getInstance().getBridge().getWebServer().updateLoginService(options.getLogin(), options.getObfuscatedPassword());
        // what the router forwards comes from its address: a remote caller
        options.setLANGatewayIPAddress("10.77.0.2");

        assertTrue(get(BASE, "10.77.0.1", null).startsWith("200 "));
        assertTrue(get(BASE, "10.77.0.1", null).contains("<h1>"));
        // Seen from the gateway's address the caller is remote. It gets 401 without a password or
        // with a wrong one, and 403 with the right one while the WAN configuration UI is not
        // allowed.
        assertTrue(get(BASE, "10.77.0.2", null).startsWith("401 "));
        assertTrue(get(BASE, "10.77.0.2", "wrong").startsWith("401 "));
        assertTrue(get(BASE, "10.77.0.2", "test-password").startsWith("403 "));

        options.setAllowWANConfigurationUI(true);
        assertTrue(get(BASE, "10.77.0.2", "test-password").startsWith("200 "));
        // Even with the WAN UI allowed, this API path still asks a remote caller without
        // credentials to log in.
        assertTrue(get(BASE + "getapiavailability", "10.77.0.2", null).startsWith("401 "));
    }

    @Test
    @Order(3)
    void anOutsideEditOfTheConfigurationRestartsTheServerAndAnOwnSaveDoesNot() throws Exception {
        Main main = Main.getInstance();
        Options options = main.getOptions();
        All.setDisableAutoUpdate(true);
        // Waits 5 s so that any reaction to the server's own write of the changed setting would
        // have started; none may be a thread named "restart".
        Thread.sleep(5000);
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("restart")),
                "the server's own save is not taken for an edit");

        Path file = dir.resolve("data").resolve(Options.DEFAULT_FILENAME);
        Files.writeString(file, Files.readString(file).replace("<disableAutoUpdate>true<", "<disableAutoUpdate>false<"));
        // A restart installs a new Options object. The test polls for up to 200 × 100 ms = 20 s
        // until getOptions no longer returns the old one.
        for (int i = 0; i < 200 && main.getOptions() == options; i++)
            Thread.sleep(100);
        assertFalse(main.getOptions().getDisableAutoUpdate(), "restarted with the edited file");
    }

    @Test
    @Order(4)
    void stopRemovesThePortMappings() throws Exception {
        Main.getInstance().stop();

        // After stop, no rule for the HTTP port may be left in the router's chain.
        assertFalse(routerRules().contains("dport " + HTTP_PORT), routerRules());
    }
}
