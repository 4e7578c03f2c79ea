/*
 * Media servers through the server, against a real minidlna serving an MP3, a FLAC and a JPEG made by ffmpeg: the
 * rewritten listings, the /stream proxy and its transcodes, the proxy device, the aggregate media server, the /res
 * gateway and the URL tokens across a restart. Starts UPnP: runs inside ../shared/netns-run (LAN address 10.77.0.1).
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.text.StringEscapeUtils;
import org.jupnp.model.NetworkAddress;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MediaServersThroughTheServerTest {

    static final int PORT = 58095;
    /**
     * Every rewritten resource URL must start with this prefix, followed by a category path such
     * as audio/, image/ or video/.
     */
    static final String STREAM = "http://10.77.0.1:" + PORT + "/stream/";

    @TempDir
    static Path dir;
    static Process minidlna;
    static MediaServerClientDevice minidlnaServer;

    static void run(String... command) throws Exception {
        // Redirecting to a file truncates it, so run.log holds only the output of the latest
        // command. The joined command becomes the failure message.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("run.log").toFile()).start();
        assertEquals(0, p.waitFor(), String.join(" ", command));
    }

    @BeforeAll
    static void start() throws Exception {
        Path media = Files.createDirectories(dir.resolve("media"));
        // ffmpeg's lavfi generators make the media: a 3 s 440 Hz tone as 192 kbit/s MP3, a 3 s 660
        // Hz tone as FLAC, and a single 320x240 test frame as JPEG.
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-b:a", "192k", media.resolve("tone.mp3").toString());
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=660:duration=3", media.resolve("tone.flac").toString());
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1", media.resolve("picture.jpg").toString());
        Files.createDirectories(dir.resolve("db"));
        // With inotify off, minidlna indexes only when it starts, and -R rebuilds its database so
        // the files just made are included. The trailing "" ends the file with a newline.
        Path conf = Files.write(dir.resolve("minidlna.conf"), String.join("\n", "network_interface=v0", "port=8200",
                "media_dir=" + media, "db_dir=" + dir.resolve("db"), "log_dir=" + dir.resolve("db"), "inotify=no",
                "friendly_name=TestMini", "").getBytes(StandardCharsets.UTF_8));
        minidlna = new ProcessBuilder("minidlnad", "-d", "-R", "-f", conf.toString(), "-P", dir.resolve("pid").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("minidlna.log").toFile()).start();

        // Port forwarding and Cast discovery are off, so only LAN UPnP discovery runs.
        Main.main(new String[]{"-dataDir", dir.resolve("data").toString(), "-lanIp", "10.77.0.1", "-httpPort", String.valueOf(PORT),
                "-disableUPnPPortForwarding", "-disableGoogleCastDiscovery"});
        // Polls for up to 300 × 100 ms = 30 s until discovery lists a media server named TestMini.
        for (int i = 0; i < 300 && minidlnaServer == null; i++) {
            Thread.sleep(100);
            for (MediaServerClientDevice server : Main.getInstance().getBridge().getDeviceDiscovery().getMediaServers()) {
                if ("TestMini".equals(server.getFriendlyName()))
                    minidlnaServer = server;
            }
        }
        assertNotNull(minidlnaServer, "minidlna not discovered");
    }

    @AfterAll
    static void stop() {
        Main.getInstance().stop();
        // minidlna stays null if setup failed before the process started.
        if (minidlna != null)
            minidlna.destroy();
    }

    static HttpURLConnection open(String url, String method, String contentType, String body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // headers holds name/value pairs, so an odd count would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2)
            connection.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    static byte[] get(String url, String expectedType, String... headers) throws IOException {
        HttpURLConnection connection = open(url, "GET", null, null, headers);
        assertEquals(200, connection.getResponseCode(), url);
        // A null expectedType skips the Content-Type check.
        if (expectedType != null)
            assertTrue(connection.getContentType().startsWith(expectedType), url + ": " + connection.getContentType());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static String browseArgs(String objectId) {
        // The object ID is escaped because aggregate-server IDs are built as "<udn>|<id>" and are
        // placed into raw XML. A RequestedCount of 0 asks ContentDirectory for all children.
        return "<ObjectID>" + StringEscapeUtils.escapeXml10(objectId) + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag>"
                + "<Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>";
    }

    /** Browse through the UPnP stack's stream server, as a control point of the LAN does; returns the DIDL. */
    static String soapBrowse(Device device, String objectId) throws Exception {
        return soap(device, "Browse", browseArgs(objectId));
    }

    static String soap(Device device, String action, String args) throws Exception {
        Service service = device.findService(new UDAServiceId("ContentDirectory"));
        // The URL is aimed at the first active stream server, using the control path that the
        // namespace gives for the ContentDirectory service.
        NetworkAddress streamer = Main.getInstance().getUpnpService().getRouter().getActiveStreamServers(null).get(0);
        String url = "http://" + streamer.getAddress().getHostAddress() + ":" + streamer.getPort()
                + Main.getInstance().getUpnpService().getConfiguration().getNamespace().getControlPath(service);
        String type = service.getServiceType().toString();
        HttpURLConnection connection = open(url, "POST", "text/xml; charset=\"utf-8\"",
                "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                        + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + type + "\">"
                        + args + "</u:" + action + "></s:Body></s:Envelope>",
                "SOAPACTION", "\"" + type + "#" + action + "\"");
        assertEquals(200, connection.getResponseCode());
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // DOTALL lets the match span line breaks inside the result. The DIDL is XML-escaped inside
        // the envelope, so it is unescaped before being returned.
        Matcher matcher = Pattern.compile("<Result>(.*)</Result>", Pattern.DOTALL).matcher(body);
        assertTrue(matcher.find(), body);
        return StringEscapeUtils.unescapeXml(matcher.group(1));
    }

    /** Browse through the /res gateway, as a remote client does. */
    static HttpURLConnection gatewayBrowse(String objectId) throws IOException {
        String udn = minidlnaServer.getDevice().getIdentity().getUdn().getIdentifierString();
        // The gateway identifies the media server by minidlna's UDN and takes form-encoded
        // arguments. objectId is not URL-encoded, which is enough for "64".
        return open("http://10.77.0.1:" + PORT + "/res/dev/" + udn + "/svc/upnp-org/ContentDirectory/action/Browse", "POST",
                "application/x-www-form-urlencoded", "ObjectID=" + objectId + "&BrowseFlag=BrowseDirectChildren&Filter=*"
                        + "&StartingIndex=0&RequestedCount=0&SortCriteria=");
    }

    static List<String> resources(String didl) {
        List<String> urls = new ArrayList<>();
        // The text of each res element is unescaped so that URLs with a query string, where "&"
        // appears as "&amp;", compare equal to the ones the tests build.
        Matcher matcher = Pattern.compile("<res[^>]*>([^<]*)</res>").matcher(didl);
        while (matcher.find())
            urls.add(StringEscapeUtils.unescapeXml(matcher.group(1)));
        return urls;
    }

    /**
     * Returns the first URL containing part. If none does, the AssertionError lists all of them.
     */
    static String find(List<String> urls, String part) {
        for (String url : urls) {
            if (url.contains(part))
                return url;
        }
        throw new AssertionError(part + " not in " + urls);
    }

    /**
     * Filled by the Order-1 test with the gateway's listing of "64"; every later test compares
     * against it.
     */
    static String didl;

    @Test
    @Order(1)
    void browseThroughTheGatewayIsRewrittenToStreamUrls() throws Exception {
        HttpURLConnection connection = gatewayBrowse("64");
        assertEquals(200, connection.getResponseCode());
        String form = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The reply is form-encoded too. "Result=" is 7 characters long, so substring(7) is the
        // URL-encoded DIDL.
        for (String pair : form.split("&")) {
            if (pair.startsWith("Result="))
                didl = URLDecoder.decode(pair.substring(7), "UTF-8");
        }
        List<String> urls = resources(didl);
        assertTrue(urls.stream().allMatch(url -> url.startsWith(STREAM)), urls.toString());
        find(urls, STREAM + "image/");
        String mp3 = find(urls, ".mp3");
        assertTrue(mp3.startsWith(STREAM + "audio/"), mp3);
        // Besides the MP3 itself, the listing must offer the same stream URL with ?format=s16be
        // and with ?format=wav.
        assertTrue(urls.contains(mp3 + "?format=s16be") && urls.contains(mp3 + "?format=wav"), urls.toString());
    }

    @Test
    @Order(2)
    void streamUrlsServeTheMediaAndItsTranscodes() throws Exception {
        List<String> urls = resources(didl);
        Path media = dir.resolve("media");
        String mp3 = find(urls, ".mp3");
        String flac = find(urls, ".flac");
        assertArrayEquals(Files.readAllBytes(media.resolve("tone.mp3")), get(mp3, "audio/mpeg"));
        // The FLAC's Content-Type is not checked; only its bytes must match the file.
        assertArrayEquals(Files.readAllBytes(media.resolve("tone.flac")), get(flac, null));
        assertArrayEquals(Files.readAllBytes(media.resolve("picture.jpg")), get(find(urls, ".jpg"), "image/jpeg"));

        byte[] mp3Transcode = get(flac + "?format=mp3", "audio/mpeg");
        // The FLAC-to-MP3 transcode must be over 10000 bytes and begin with an "ID3" tag.
        assertTrue(mp3Transcode.length > 10000 && new String(mp3Transcode, 0, 3, StandardCharsets.ISO_8859_1).equals("ID3"));
        byte[] wav = get(mp3 + "?format=wav", "audio/wav");
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.ISO_8859_1));
        // The bound 44100 × 4 × 2 = 352800 bytes is 2 s of 16-bit stereo, which a 3 s tone must
        // exceed.
        assertTrue(wav.length > 44100 * 4 * 2, "about 3 s of 44.1 kHz stereo: " + wav.length);

        // the seekable transcode is written to the cache, then served from there
        byte[] seekable = get(flac + "?format=mp3&seekable", "audio/mpeg");
        File[] cached = dir.resolve("data").resolve("cache").toFile().listFiles((d, name) -> name.endsWith(".mp3"));
        // Exactly one .mp3 may be in the cache, so the plain transcode above left no file there.
        assertEquals(1, cached.length);
        assertArrayEquals(Files.readAllBytes(cached[0].toPath()), seekable);
        assertArrayEquals(seekable, get(flac + "?format=mp3&seekable", "audio/mpeg"));
    }

    @Test
    @Order(2)
    void wavFromAnOffsetEndsAtItsContentLength() throws Exception {
        URL url = new URL(find(resources(didl), ".mp3") + "?format=wav");
        try (Socket socket = new Socket(url.getHost(), url.getPort())) {
            // HTTP/1.0 asks for an unchunked body that ends when the connection closes, which lets
            // readAllBytes read the whole response.
            socket.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.0\r\nRange: bytes=200044-\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // ISO_8859_1 maps each byte to one character, so string lengths count bytes.
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            int body = response.indexOf("\r\n\r\n") + 4;
            Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(response);
            assertTrue(response.startsWith("HTTP/1.1 206") && length.find(), response.substring(0, body));
            // The body after the header block must be exactly Content-Length bytes long.
            assertEquals(Long.parseLong(length.group(1)), response.length() - body);
        }
    }

    @Test
    @Order(2)
    void videoTranscodeTakesOnlyOptionsWithTheirValueFromArgs() throws Exception {
        // The same stream token under video/ reaches the video transcode.
        String video = find(resources(didl), ".mp3").replace(STREAM + "audio/", STREAM + "video/");
        // The args are URL-encoded; here each option is followed by its value.
        assertTrue(get(video + "?args=-map%200%20-ab%2064000", null).length > 10000);
        // a value without its option would be an output file of ffmpeg
        assertEquals(412, open(video + "?args=-ab%2064000%2064000", "GET", null, null).getResponseCode());
    }

    @Test
    @Order(2)
    void audioItemWhoseMimeTypeDoesNotParseIsStillRewritten() throws Exception {
        Service cds = minidlnaServer.getDevice().findService(new UDAServiceId("ContentDirectory"));
        ActionInvocation invocation = new ActionInvocation(cds.getAction("Browse"));
        // The protocolInfo MIME type is just "audio", with no subtype.
        invocation.setOutput("Result", "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>t</dc:title>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class><res protocolInfo=\"http-get:*:audio:DLNA.ORG_OP=01\" "
                + "sampleFrequency=\"44100\">http://10.77.0.1:8200/MediaItems/1.mp3</res></item></DIDL-Lite>");
        // The rewriter is run directly on the invocation, with the bridge's URL cache and options,
        // and no network round trip.
        new ResultRewriter(Main.getInstance().getBridge().getUrlCache(), Main.getInstance().getOptions()).afterExecute(invocation);
        assertTrue(((String) invocation.getOutput("Result").getValue()).contains("?format=wav"));
    }

    @Test
    @Order(3)
    void scaledImageIsNotServedWhileItIsWritten() throws Exception {
        // A large 3000x2000 image at the highest JPEG quality makes the scaled file take long
        // enough to write that a second request can arrive while it is incomplete.
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=3000x2000", "-frames:v", "1", "-q:v", "1", dir.resolve("big.jpg").toString());
        byte[] big = Files.readAllBytes(dir.resolve("big.jpg"));
        // Port 0 picks a free port. Any path returns the big image with its exact length.
        HttpServer source = HttpServer.create(new InetSocketAddress("10.77.0.1", 0), 0);
        source.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, big.length);
            exchange.getResponseBody().write(big);
            exchange.close();
        });
        source.start();
        String url = Main.getInstance().getBridge().getUrlCache().buildUrl("10.77.0.1", PORT, "/stream/image",
                "http://10.77.0.1:" + source.getAddress().getPort() + "/big.jpg", "image/jpeg", false) + "?w=2400";
        File cache = dir.resolve("data").resolve("cache").toFile();
        // Counts the cached JPEGs first, so a new file shows that the scaled copy has started to
        // be written.
        int jpegs = cache.list((d, name) -> name.endsWith(".jpg")).length;
        CompletableFuture<byte[]> first = CompletableFuture.supplyAsync(() -> {
            try {
                return get(url, "image/jpeg");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // a second request as soon as the scaled image's file is there
        while (!first.isDone() && cache.list((d, name) -> name.endsWith(".jpg")).length == jpegs)
            Thread.sleep(1);
        // The second request, sent while the file is being written, must get the same complete
        // bytes as the first.
        assertArrayEquals(get(url, "image/jpeg"), first.get());
        source.stop(0);
    }

    @Test
    @Order(3)
    void imageUrlWithAWidthIsScaled() throws Exception {
        byte[] jpeg = get(find(resources(didl), ".jpg") + "?w=100", "image/jpeg");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        // With ?w=100 the returned image is exactly 100 pixels wide.
        assertEquals(100, image.getWidth());
    }

    @Test
    @Order(4)
    void proxifiedMediaServerGetsAProxyDeviceThatAnswersBrowse() throws Exception {
        // Marking the server as proxified must create a local proxy device and register it with
        // the UPnP registry.
        minidlnaServer.getOptions().setIsProxyfied(true);
        Device proxy = minidlnaServer.getLocalProxyDevice();
        assertNotNull(proxy);
        assertNotNull(Main.getInstance().getUpnpService().getRegistry().getDevice(proxy.getIdentity().getUdn(), true));

        List<String> urls = resources(soapBrowse(proxy, "64"));
        // Browsing the proxy over SOAP must give the same resource URLs as the gateway did.
        assertEquals(resources(didl), urls);
    }

    @Test
    @Order(5)
    void aggregateMediaServerListsTheServersAndAnswersBrowse() throws Exception {
        Device sms = Main.getInstance().getBridge().getSuperMediaServer().getLocalDevice();
        assertNotNull(Main.getInstance().getUpnpService().getRegistry().getDevice(sms.getIdentity().getUdn(), true));
        // The description is fetched over the program's HTTP port with a User-Agent and a Basic
        // Authorization header, and must name the aggregate device's UDN.
        String description = new String(get("http://10.77.0.1:" + PORT + "/SuperMediaServer/DeviceDescription.xml", "text/xml",
                "User-Agent", "foobar2000/2.0", "Authorization", "Basic " + Base64.getEncoder().encodeToString("Admin:admin".getBytes())),
                StandardCharsets.UTF_8);
        assertTrue(description.contains(sms.getIdentity().getUdn().toString()), description);

        Main.getInstance().getOptions().setSuperServerMaxAudioBitrate(0); // no cap: the gateway's listing
        String udn = minidlnaServer.getDevice().getIdentity().getUdn().getIdentifierString();
        String root = soapBrowse(sms, "0");
        // The root lists each media server as a container with ID "<udn>|0"; items below it get
        // IDs of the form "<udn>|<id>".
        assertTrue(root.contains("id=\"" + udn + "|0\"") && root.contains("TestMini"), root);
        String items = soapBrowse(sms, udn + "|64");
        assertTrue(items.contains("parentID=\"" + udn + "|64\""), items);
        assertEquals(resources(didl), resources(items));

        // A search from the root for audio items must find the MP3 and the FLAC but not the JPEG,
        // each with an ID carrying minidlna's UDN.
        String found = soap(sms, "Search", "<ContainerID>0</ContainerID><SearchCriteria>upnp:class derivedfrom &quot;object.item.audioItem&quot;"
                + "</SearchCriteria><Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>");
        List<String> urls = resources(found);
        assertTrue(found.contains("id=\"" + udn + "|"), found);
        assertTrue(urls.contains(find(resources(didl), ".mp3")) && urls.contains(find(resources(didl), ".flac")), urls.toString());
        assertTrue(urls.stream().noneMatch(url -> url.contains(".jpg")), urls.toString());
    }

    @Test
    @Order(6)
    void aggregateMediaServerListsTheCappedTranscodeFirstForAudioAboveTheBitrateCap() throws Exception {
        Device sms = Main.getInstance().getBridge().getSuperMediaServer().getLocalDevice();
        // A cap of 128 sets the bitrate attribute of the capped entry to 128 × 1000 / 8 = 16000,
        // in bytes per second.
        Main.getInstance().getOptions().setSuperServerMaxAudioBitrate(128);
        for (boolean losslessOnly : new boolean[]{false, true}) {
            Main.getInstance().getOptions().setSuperServerMaxAudioBitrateLosslessOnly(losslessOnly);
            List<String> expected = new ArrayList<>();
            // The capped ?bitrate=128 URL goes before its source. The FLAC is always capped, and
            // the 192 kbit/s MP3 is capped only when the cap is not limited to lossless audio. The
            // ?format= variants end in neither .flac nor .mp3, so they stay as they are.
            for (String url : resources(didl)) {
                if (url.endsWith(".flac") || !losslessOnly && url.endsWith(".mp3"))
                    expected.add(url + "?bitrate=128");
                expected.add(url);
            }
            String items = soapBrowse(sms, minidlnaServer.getDevice().getIdentity().getUdn().getIdentifierString() + "|64");
            assertEquals(expected, resources(items));
            assertTrue(items.contains("<res protocolInfo=\"http-get:*:audio/mpeg:*\" bitrate=\"16000\""), items);
        }
    }

    @Test
    @Order(6)
    void onlyAnExportedMediaServerIsReachableThroughTheGateway() throws Exception {
        minidlnaServer.getOptions().setIsExported(false);
        try {
            // Without the export flag the gateway answers 404. The finally block restores the flag
            // so the later tests still reach the server.
            assertEquals(404, gatewayBrowse("64").getResponseCode());
        } finally {
            minidlnaServer.getOptions().setIsExported(true);
        }
        assertEquals(200, gatewayBrowse("64").getResponseCode());
    }

    static boolean serving(String url) {
        try {
            // Any HTTP status means the server is listening. A refused connection gives an
            // IOException and so false.
            return open(url, "HEAD", null, null).getResponseCode() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    @Order(7)
    void streamUrlStillResolvesAfterARestart() throws Exception {
        UpnpServerBridge bridge = Main.getInstance().getBridge();
        String mp3 = find(resources(didl), ".mp3");

        // Polls for up to 100 × 100 ms = 10 s until a new bridge is in place and the old MP3 URL
        // answers again.
        Main.getInstance().restart(0);
        for (int i = 0; i < 100 && (Main.getInstance().getBridge() == bridge || !serving(mp3)); i++)
            Thread.sleep(100);

        // The URL token made before the restart still resolves to the same file, and urlcache.dat
        // must exist in the data directory.
        assertArrayEquals(Files.readAllBytes(dir.resolve("media").resolve("tone.mp3")), get(mp3, "audio/mpeg"));
        assertTrue(new File(dir.resolve("data").toFile(), "urlcache.dat").exists());
    }
}
