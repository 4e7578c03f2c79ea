/*
 * The admin API at /gwtRequest, through the JVM RequestFactory client (RequestFactorySource), as the web admin uses it
 * from the Internet: the namespace gets a router at 10.77.0.2 (the default route; everything beyond the LAN is
 * unreachable) and connections to the server's 10.77.0.1 come from the router's address, so the server asks for the
 * admin login. Against a real renderer (gmediarender) and media server (minidlna), the connectivity checker and update
 * server stand-ins. Starts UPnP: runs inside ../shared/netns-run (LAN address 10.77.0.1).
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvera.bubbleupnpserver.server.model.RendererClientDevice;
import com.evvera.bubbleupnpserver.shared.AdminRequestFactory;
import com.evvera.bubbleupnpserver.shared.GPUTranscodingMethodProxy;
import com.evvera.bubbleupnpserver.shared.MediaServerClientDeviceProxy;
import com.evvera.bubbleupnpserver.shared.MediaServerDeviceOptionsProxy;
import com.evvera.bubbleupnpserver.shared.MediaServerDeviceOptionsRequest;
import com.evvera.bubbleupnpserver.shared.OptionsProxy;
import com.evvera.bubbleupnpserver.shared.RendererClientDeviceProxy;
import com.evvera.bubbleupnpserver.shared.RendererDeviceOptionsProxy;
import com.evvera.bubbleupnpserver.shared.RendererDeviceOptionsRequest;
import com.evvera.bubbleupnpserver.shared.VideoTranscodeProfileProxy;
import com.evvera.bubbleupnpserver.server.model.VideoTranscodeProfile;
import com.google.web.bindery.event.shared.SimpleEventBus;
import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.ServerFailure;
import com.google.web.bindery.requestfactory.vm.RequestFactorySource;
import com.google.web.bindery.requestfactory.vm.testing.UrlRequestTransport;

import connectivitychecker.ConnectivityCheckerStandIn;
import updateserver.UpdateServerStandIn;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminApiTest {

    /**
     * The server's HTTP connector; the checker and update server listen on the two ports after it,
     * on the router address.
     */
    static final int PORT = 58097;
    static final String ROUTER = "10.77.0.2";
    /**
     * A default route through the router plus two /1 prefixes marked unreachable. Being longer
     * than the default route, the /1 prefixes win over it for every address that no longer route
     * matches, so hosts beyond the LAN cannot be reached. start() adds these and stop() deletes
     * them.
     */
    static final String[][] ROUTES = {
            {"default", "via", ROUTER, "dev", "v0"},
            {"unreachable", "0.0.0.0/1"},
            {"unreachable", "128.0.0.0/1"},
    };
    /**
     * The kernel's local route for the server's own address, without its source value. ip()
     * appends the source after "src", so start() can point it at the router and stop() back at the
     * server.
     */
    static final String[] LOCAL_ROUTE = {"local", "10.77.0.1", "dev", "v0", "table", "local", "proto", "kernel", "scope", "host", "src"};

    @TempDir
    static Path dir;
    /**
     * Started in start() and destroyed in stop().
     */
    static Process renderer, minidlna;
    static ConnectivityCheckerStandIn checker;
    static UpdateServerStandIn updateServer;
    /**
     * Passed to gmediarender with -u, so findRenderer() and renderer() can pick out this renderer
     * by id among any others on the LAN.
     */
    static String rendererUdn = UUID.randomUUID().toString();

    /**
     * Not final: test 2 replaces them, and admin() reads them on each call, so every later test
     * logs in with the last credentials set.
     */
    static String login = "Admin", password = "bubble";

    /** @return the output of the ip command, or why it failed */
    static String ip(String command, String[] route, String... more) throws Exception {
        // Builds "ip route <command> <route...> <more...>". For example, ip("change", LOCAL_ROUTE,
        // ROUTER) ends in "src" followed by the router address.
        String[] args = new String[3 + route.length + more.length];
        args[0] = "ip";
        args[1] = "route";
        args[2] = command;
        System.arraycopy(route, 0, args, 3, route.length);
        System.arraycopy(more, 0, args, 3 + route.length, more.length);
        // Merging stderr into stdout puts ip's error text into the returned message. Reading all
        // output before waitFor() keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Null means exit status 0, which is why callers wrap ip() in assertNull; otherwise the
        // command line and its output explain the failure.
        return p.waitFor() == 0 ? null : String.join(" ", args) + ": " + output;
    }

    @BeforeAll
    static void start() throws Exception {
        for (String[] route : ROUTES)
            assertNull(ip("add", route));
        // From here on, connections to the server's LAN address take the router's address as
        // source, so the server treats the test client as remote and asks for the admin login.
        assertNull(ip("change", LOCAL_ROUTE, ROUTER));

        // Both services listen on the router address, which stays reachable through the LAN while
        // everything beyond it is unreachable.
        checker = new ConnectivityCheckerStandIn(new InetSocketAddress(ROUTER, 58098));
        checker.start();
        // Offers a version code one above the running one, so the update check in test 7 finds an
        // update named "1.1".
        updateServer = new UpdateServerStandIn(InetAddress.getByName(ROUTER), 58099, "1.1", All.APP_VERSION_CODE + 1,
                "fixes", "http://10.77.0.2/server-1.1");
        updateServer.start();

        // The fakesink audio sink lets the renderer play without a sound device. The output is
        // discarded, and the -f name is what readsTheStateOfTheServer expects.
        renderer = new ProcessBuilder("gmediarender", "-I", "v0", "--gstout-audiosink=fakesink", "-u", rendererUdn,
                "-f", "Admin Test Renderer").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Path media = Files.createDirectories(dir.resolve("media"));
        Files.createDirectories(dir.resolve("db"));
        // The media directory is empty, and the database and logs stay in the temp directory. The
        // friendly name is the one findMediaServer() and mediaServer() match on.
        Path conf = Files.write(dir.resolve("minidlna.conf"), String.join("\n", "network_interface=v0", "port=8201",
                "media_dir=" + media, "db_dir=" + dir.resolve("db"), "log_dir=" + dir.resolve("db"), "inotify=no",
                "friendly_name=AdminTestMini", "").getBytes(StandardCharsets.UTF_8));
        minidlna = new ProcessBuilder("minidlnad", "-d", "-R", "-f", conf.toString(), "-P", dir.resolve("pid").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("minidlna.log").toFile()).start();

        // The data directory under the temp directory is the one configuration() reads. Port
        // forwarding and Cast discovery are off, and the connectivity and update checks are sent
        // to the services on the router address.
        Main.main(new String[]{"-dataDir", dir.resolve("data").toString(), "-lanIp", "10.77.0.1", "-httpPort", String.valueOf(PORT),
                "-disableUPnPPortForwarding", "-disableGoogleCastDiscovery",
                "-connectivityCheckUrl", "http://" + ROUTER + ":58098/connectiontest2",
                "-updateCheckUrl", "http://" + ROUTER + ":58099/"});
        // Setting the credentials and pushing them to the web server's login service means the
        // first request from the remote-looking address already needs them.
        Main.getInstance().getOptions().setCredentials(login, password);
        Main.getInstance().getBridge().getWebServer().updateLoginService(login, Main.getInstance().getOptions().getObfuscatedPassword());

        // Polls up to 300 times at 100 ms, about 30 seconds, until discovery has found both
        // devices; the asserts below name whichever one is missing.
        for (int i = 0; i < 300 && (findRenderer() == null || findMediaServer() == null); i++)
            Thread.sleep(100);
        assertNotNull(findRenderer(), "gmediarender not discovered");
        assertNotNull(findMediaServer(), "minidlna not discovered");
    }

    @AfterAll
    static void stop() throws Exception {
        // the next tests in this namespace have no router
        ip("change", LOCAL_ROUTE, "10.77.0.1");
        // Deleted after the local route is restored, undoing start(). Return values are ignored so
        // that one failed step does not stop the rest of the cleanup.
        for (String[] route : ROUTES)
            ip("del", route);

        // The null checks cover a start() that failed part way, before every service existed.
        if (Main.getInstance() != null)
            Main.getInstance().stop();
        for (Process process : new Process[]{renderer, minidlna}) {
            if (process != null)
                process.destroy();
        }
        if (checker != null)
            checker.stop();
        if (updateServer != null)
            updateServer.stop();
    }

    /**
     * Each factory has its own transport to /gwtRequest. The authenticator on each connection
     * answers the server's login challenge with this call's login and password, rather than a
     * JVM-wide default, so a wrong-password factory and a good one can coexist.
     */
    static AdminRequestFactory connect(String login, String password) throws IOException {
        AdminRequestFactory factory = RequestFactorySource.create(AdminRequestFactory.class);
        factory.initialize(new SimpleEventBus(), new UrlRequestTransport(new URL("http://10.77.0.1:" + PORT + "/gwtRequest")) {
            @Override
            protected void configureConnection(HttpURLConnection connection) throws IOException {
                super.configureConnection(connection);
                connection.setAuthenticator(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(login, password.toCharArray());
                    }
                });
            }
        });
        return factory;
    }

    /**
     * Reads the static fields at call time, so it follows the credential change made in test 2.
     */
    static AdminRequestFactory admin() throws IOException {
        return connect(login, password);
    }

    /** fires the request; its result, or an AssertionError with the server's failure */
    static <T> T call(Request<T> request) {
        // result[0] holds the response and result[1] the failure message. An array is used because
        // the anonymous Receiver can only capture effectively final locals.
        Object[] result = new Object[2];
        request.fire(new Receiver<T>() {
            @Override
            public void onSuccess(T response) {
                result[0] = response;
            }

            @Override
            public void onFailure(ServerFailure error) {
                result[1] = error.getMessage();
            }
        });
        // The checks read result right after fire(), so they rely on the callback having run by
        // then. A failure takes precedence over any response.
        if (result[1] != null)
            throw new AssertionError(result[1]);
        // May be null, for example for requests that return nothing.
        @SuppressWarnings("unchecked") T response = (T) result[0];
        return response;
    }

    /**
     * Reads the saved configuration file, so tests can check that a setting reached disk and not
     * only memory.
     */
    static String configuration() throws IOException {
        return new String(Files.readAllBytes(dir.resolve("data").resolve(Options.DEFAULT_FILENAME)), StandardCharsets.UTF_8);
    }

    /**
     * A server-side lookup that bypasses the admin API; used to wait for discovery and to inspect
     * objects the API does not expose.
     */
    static RendererClientDevice findRenderer() {
        return Main.getInstance().getBridge().getDeviceDiscovery().getRendererById(rendererUdn);
    }

    static Object findMediaServer() {
        return Main.getInstance().getBridge().getDeviceDiscovery().getMediaServers().stream()
                .filter(server -> server.getFriendlyName().equals("AdminTestMini")).findFirst().orElse(null);
    }

    static RendererClientDeviceProxy renderer(AdminRequestFactory factory) {
        // with("options") asks RequestFactory to send the options property along; without it,
        // getOptions() on the returned proxy would not be filled in.
        List<RendererClientDeviceProxy> renderers = call(factory.all().getRendererDevices().with("options"));
        // orElseThrow fails the calling test when the API's list lacks the renderer that discovery
        // found.
        return renderers.stream().filter(r -> r.getId().equals(rendererUdn)).findFirst().orElseThrow();
    }

    static MediaServerClientDeviceProxy mediaServer(AdminRequestFactory factory) {
        List<MediaServerClientDeviceProxy> servers = call(factory.all().getMediaServerDevices().with("options"));
        return servers.stream().filter(s -> s.getFriendlyName().equals("AdminTestMini")).findFirst().orElseThrow();
    }

    @Test
    @Order(1)
    void readsTheStateOfTheServer() throws Exception {
        // Added directly to the server's options so the API has exactly one profile to list; test
        // 8 expects that same single profile after the restart.
        Main.getInstance().getOptions().addVideoTranscodeProfile(new VideoTranscodeProfile());
        AdminRequestFactory admin = admin();

        OptionsProxy options = call(admin.all().getOptions());
        assertEquals(PORT, options.getHttpPort());
        assertEquals("10.77.0.1", options.getLANIPAddress());
        // The gateway reported is the router, taken from the default route added in start().
        assertEquals(ROUTER, options.getLANGatewayIPAddress());
        assertEquals(login, options.getLogin());

        RendererClientDeviceProxy renderer = renderer(admin);
        assertEquals("Admin Test Renderer", renderer.getFriendlyName());
        assertFalse(renderer.getOptions().getOpenHomeEnable());
        assertFalse(call(admin.all().getRendenderSupportsGapless(rendererUdn)));
        assertTrue(mediaServer(admin).getOptions().getIsExported());

        List<VideoTranscodeProfileProxy> profiles = call(admin.all().getVideoTranscodeProfiles());
        assertEquals(1, profiles.size());
        // Finding the profile's id in the configuration file shows that adding it saved the
        // options.
        assertTrue(configuration().contains(profiles.get(0).getId()), "the profile is saved");

        List<GPUTranscodingMethodProxy> methods = call(admin.all().getGPUTranscodingMethods());
        assertEquals(com.evvera.upnp.servlets.ChromecastTranscodeServlet.getGPUTranscodingMethods().keySet(),
                methods.stream().map(GPUTranscodingMethodProxy::getName).collect(java.util.stream.Collectors.toSet()));
        assertFalse(call(admin.all().isQobuzAvailable()), "the Qobuz app id stays hidden");
    }

    @Test
    @Order(2)
    void refusesAWrongPasswordAndChangesTheCredentials() throws Exception {
        // The server refuses the wrong password with HTTP 401, which call() turns into an
        // AssertionError whose message carries that status.
        AssertionError refused = assertThrows(AssertionError.class,
                () -> call(connect(login, "wrong").all().getOptions()));
        assertTrue(refused.getMessage().contains("401"), refused.getMessage());

        // After the change, the old pair is refused. The fields are then updated so that admin()
        // in this and later tests uses the new pair.
        call(admin().all().setCredentials("admin2", "secret2"));
        assertThrows401(connect(login, password));
        login = "admin2";
        password = "secret2";
        assertEquals("admin2", call(admin().all().getOptions()).getLogin());
        assertTrue(configuration().contains("<login>admin2</login>"), configuration());

        call(admin().all().setAllowWANConfigurationUI(true));
        call(admin().all().setFirstRunDone());
        OptionsProxy options = call(admin().all().getOptions());
        assertTrue(options.getAllowWANConfigurationUI());
        assertFalse(options.getFirstRun());
    }

    static void assertThrows401(AdminRequestFactory factory) {
        AssertionError refused = assertThrows(AssertionError.class,
                () -> call(factory.all().getOptions()));
        assertTrue(refused.getMessage().contains("401"), refused.getMessage());
    }

    @Test
    @Order(3)
    void testsTheConnectivityThroughTheChecker() throws Exception {
        AdminRequestFactory admin = admin();
        // Before a WAN hostname is set the test fails. Once it is the server's LAN address, the
        // checker on the router can reach the server and reports HTTP status 200.
        assertEquals("Not connected to the Internet", call(admin.all().doExternalConnectivityTest("http")));

        call(admin.all().setWANHostname("10.77.0.1"));
        assertEquals("10.77.0.1", call(admin.all().getOptions()).getWANHostname());
        assertEquals("200", call(admin.all().doExternalConnectivityTest("http")));
    }

    @Test
    @Order(4)
    void changesTheLogging() throws Exception {
        AdminRequestFactory admin = admin();
        // Turning file logging off is saved as nologfile set to true, the inverse of the flag
        // sent.
        call(admin.all().setEnableAccessLog(true));
        call(admin.all().setEnableLogToFile(false));
        String configuration = configuration();
        assertTrue(configuration.contains("<enableAccessLog>true</enableAccessLog>"), configuration);
        assertTrue(configuration.contains("<nologfile>true</nologfile>"), configuration);

        // Deleting the log first, then turning file logging back on and making a call that logs,
        // shows that the setting takes effect at once and writes to log0.txt.
        Path log = dir.resolve("data").resolve("log0.txt");
        Files.deleteIfExists(log);
        call(admin.all().setEnableLogToFile(true));
        call(admin.all().setAllowGPUTranscoding(true)); // logs
        assertTrue(new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("allow GPU transcoding: true"));
    }

    @Test
    @Order(5)
    void changesTheTranscodingSettings() throws Exception {
        AdminRequestFactory admin = admin();
        call(admin.all().setX264Preset("veryfast"));
        call(admin.all().setHighResAudioTranscodeMode(1));
        call(admin.all().setHighResAudioTranscodeConvertTo16Bit(true));
        call(admin.all().setSuperServerMaxAudioBitrate(192));
        call(admin.all().setSuperServerMaxAudioBitrateLosslessOnly(false));
        // Saved inverted: enable false is read back as getDisableAudioVideoTranscoding() true. The
        // same holds for Chromecast transcoding and getDisableChromecastSupport().
        call(admin.all().setEnableAVTranscoding(false));
        call(admin.all().setAllowGPUTranscoding(false));
        call(admin.all().setGPUTranscodingMethod("vaapi"));
        call(admin.all().setEnableChromecastTranscoding(false));

        OptionsProxy options = call(admin.all().getOptions());
        assertEquals("veryfast", options.getX264Preset());
        assertTrue(options.getHighResAudioTranscodeConvertTo16Bit());
        assertEquals(192, options.getSuperServerMaxAudioBitrate());
        assertFalse(options.getSuperServerMaxAudioBitrateLosslessOnly());
        assertTrue(options.getDisableAudioVideoTranscoding());
        assertFalse(options.getAllowGPUTranscoding());
        assertEquals("vaapi", options.getGPUTranscodingMethod());
        assertTrue(options.getDisableChromecastSupport());
        String configuration = configuration();
        assertTrue(configuration.contains("<x264preset>veryfast</x264preset>"), configuration);
        assertTrue(configuration.contains("<GPUTranscodingMethod>vaapi</GPUTranscodingMethod>"), configuration);

        // The report's content depends on the machine's GPU, so only its heading is checked.
        String report = call(admin.all().getGPUTranscodingTestReport());
        assertTrue(report.contains("GPU transcoding"), report);
    }

    @Test
    @Order(6)
    void changesTheOptionsOfDevices() throws Exception {
        AdminRequestFactory admin = admin();
        // edit() gives a mutable copy of the proxy, and persist().using() sends its changes. A
        // request context is fired once, so the renderer and the media server each get their own.
        RendererDeviceOptionsRequest rendererContext = admin.rendererDeviceOptions();
        RendererDeviceOptionsProxy rendererOptions = rendererContext.edit(renderer(admin).getOptions());
        rendererOptions.setOpenHomeEnable(true);
        rendererOptions.setOpenHomeRoom("Kitchen");
        call(rendererContext.persist().using(rendererOptions));

        MediaServerDeviceOptionsRequest serverContext = admin.mediaServerDeviceOptions();
        MediaServerDeviceOptionsProxy serverOptions = serverContext.edit(mediaServer(admin).getOptions());
        serverOptions.setIsProxyfied(true);
        call(serverContext.persist().using(serverOptions));

        assertTrue(renderer(admin).getOptions().getOpenHomeEnable());
        assertEquals("Kitchen", renderer(admin).getOptions().getOpenHomeRoom());
        assertTrue(mediaServer(admin).getOptions().getIsProxyfied());
        // Enabling OpenHome makes the server build an OpenHome renderer for the device, which is
        // checked on the server side since the API does not expose it.
        assertNotNull(findRenderer().getOpenHomeRenderer(), "the OpenHome renderer is made");
        String configuration = configuration();
        assertTrue(configuration.contains("<openHomeEnable>true</openHomeEnable>"), configuration);
        assertTrue(configuration.contains("<openHomeRoom>Kitchen</openHomeRoom>"), configuration);
        assertTrue(configuration.contains("<proxified>true</proxified>"), configuration);
    }

    @Test
    @Order(7)
    void checksForAnUpdate() throws Exception {
        AdminRequestFactory admin = admin();
        // No update is known until doUpdateCheck() asks the update server from start(), which
        // offers a higher version code.
        assertFalse(call(admin.all().hasUpdate()));
        assertTrue(call(admin.all().doUpdateCheck()));
        assertTrue(call(admin.all().hasUpdate()));
        assertEquals("1.1", call(admin.all().getUpdateVersion()));

        call(admin.all().setDisableAutoUpdate(true));
        assertTrue(configuration().contains("<disableAutoUpdate>true</disableAutoUpdate>"));
    }

    @Test
    @Order(8)
    void restartsWithTheSettingsSaved() throws Exception {
        // Keeps the old bridge to detect the restart, then waits up to 10 seconds for a different
        // bridge that is running.
        UpnpServerBridge bridge = Main.getInstance().getBridge();
        call(admin().all().restart(0));
        for (int i = 0; i < 100 && (Main.getInstance().getBridge() == bridge || Main.getInstance().getBridge() == null
                || !Main.getInstance().getBridge().isRunning()); i++)
            Thread.sleep(100);
        assertTrue(Main.getInstance().getBridge() != bridge);

        OptionsProxy options = null;
        // Requests fail while the new connectors start, so the request is retried up to 100 times
        // at 100 ms.
        for (int i = 0; i < 100 && options == null; i++) {
            try {
                options = call(admin().all().getOptions());
            } catch (AssertionError e) { // the connectors are not started yet
                Thread.sleep(100);
            }
        }
        assertNotNull(options, "the server is back");
        // Values set in tests 1, 2 and 5 survive the restart, so they were read back from the
        // saved configuration.
        assertEquals("admin2", options.getLogin());
        assertEquals("veryfast", options.getX264Preset());
        assertEquals("vaapi", options.getGPUTranscodingMethod());
        assertEquals(1, call(admin().all().getVideoTranscodeProfiles()).size());
        // The first credentials are still refused after the restart, so the change made in test 2
        // was saved.
        assertThrows401(connect("Admin", "bubble"));
    }
}
