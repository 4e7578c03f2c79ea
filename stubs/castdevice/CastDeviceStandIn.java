/*
 * Stand-in for a Google Cast device (a Chromecast is not rebuilt here), to run the server's Cast renderer against.
 * It answers the Cast v2 protocol on TLS port 8009: connection, heartbeat, receiver (status, launch of the apps it
 * knows, stop, volume) and media (load, play, pause, stop, seek, status; the position advances while playing and a
 * WAV file ends at its length); it fetches what it is told to load. It serves its setup info and icon on HTTP port
 * 8008 and announces itself over mDNS as _googlecast._tcp.local. with the TXT keys id, fn, md and ic.
 *
 *   java -cp <program classpath> castdevice.CastDeviceStandIn -address 10.77.0.2 [-name "Living Room"]
 *        [-model Chromecast] [-id <32 hex digits>] [-port 8009] [-httpPort 8008] [-apps CC1AD845,...]
 */
package castdevice;

import com.evvera.castv2.CastProtos;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Unlike a real Cast device, it renders nothing: a load only fetches the start of the content, and
 * playback is a clock that advances while the state is PLAYING.
 */
public class CastDeviceStandIn {
    private static final Logger logger = Logger.getLogger(CastDeviceStandIn.class.getName());

    static final String CONNECTION_NS = "urn:x-cast:com.google.cast.tp.connection";
    static final String HEARTBEAT_NS = "urn:x-cast:com.google.cast.tp.heartbeat";
    static final String RECEIVER_NS = "urn:x-cast:com.google.cast.receiver";
    static final String MEDIA_NS = "urn:x-cast:com.google.cast.media";
    static final String SERVICE_TYPE = "_googlecast._tcp.local.";
    static final String DEFAULT_MEDIA_RECEIVER = "CC1AD845";
    static final String FIRMWARE = "1.56.500000";
    static final String ICON_PATH = "/setup/icon.png";

    final InetAddress address;
    final String name;
    final String model;
    final String id;
    final int port;
    final int httpPort;
    final Set<String> appIds;
    final Gson gson = new Gson();
    final List<Connection> connections = new CopyOnWriteArrayList<>();

    SSLServerSocket server;
    HttpServer http;
    JmDNS jmdns;
    ExecutorService connectionThreads;
    ScheduledExecutorService timer;

    // receiver and media state, guarded by this
    double volumeLevel = 0.5;
    boolean muted;
    String appId;
    String sessionId;
    String transportId;
    int transportCounter;
    int mediaSessionId;
    Map<String, Object> media;
    String playerState = "IDLE";
    String idleReason;
    double position;
    long positionTime;
    Double duration;

    public CastDeviceStandIn(InetAddress address, String name, String model, String id, int port, int httpPort, Collection<String> appIds) {
        this.address = address;
        this.name = name;
        this.model = model;
        this.id = id;
        this.port = port;
        this.httpPort = httpPort;
        this.appIds = new LinkedHashSet<>(appIds);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("-name", "Cast Stand-in");
        options.put("-model", "Chromecast");
        options.put("-id", UUID.randomUUID().toString().replace("-", ""));
        options.put("-port", "8009");
        options.put("-httpPort", "8008");
        options.put("-apps", DEFAULT_MEDIA_RECEIVER);
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("-"))
                throw new IllegalArgumentException("unknown argument: " + args[i]);
            options.put(args[i], args[i + 1]);
        }
        if (!options.containsKey("-address"))
            throw new IllegalArgumentException("usage: -address <ip> [-name n] [-model m] [-id i] [-port p] [-httpPort p] [-apps a,b]");
        CastDeviceStandIn device = new CastDeviceStandIn(InetAddress.getByName(options.get("-address")), options.get("-name"),
                options.get("-model"), options.get("-id"), Integer.parseInt(options.get("-port")),
                Integer.parseInt(options.get("-httpPort")), Arrays.asList(options.get("-apps").split(",")));
        device.start();
        Runtime.getRuntime().addShutdownHook(new Thread(device::stop));
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        server = (SSLServerSocket) selfSignedContext().getServerSocketFactory().createServerSocket(port, 10, address);
        connectionThreads = Executors.newCachedThreadPool();
        connectionThreads.execute(this::acceptLoop);

        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleWithFixedDelay(this::checkFinished, 200, 200, TimeUnit.MILLISECONDS);

        http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
        http.createContext("/setup/eureka_info", this::serveInfo);
        http.createContext(ICON_PATH, this::serveIcon);
        http.start();

        Map<String, String> txt = new HashMap<>();
        txt.put("id", id);
        txt.put("fn", name);
        txt.put("md", model);
        txt.put("ic", ICON_PATH);
        txt.put("ve", "05");
        jmdns = JmDNS.create(address, address.getHostAddress());
        // Real Cast devices publish more TXT keys than these five, such as ca, st and rs, so a
        // sender that reads those finds them missing here.
        jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, model.replace(' ', '-') + "-" + id, port, 0, 0, txt));
        logger.info(String.format("Cast device stand-in \"%s\" (%s, id %s) on %s:%d, http %d", name, model, id,
                address.getHostAddress(), port, httpPort));
    }

    public void stop() {
        try {
            if (jmdns != null) {
                jmdns.unregisterAllServices();
                jmdns.close();
            }
        } catch (IOException e) {
            logger.warning("closing mDNS: " + e);
        }
        if (http != null)
            http.stop(0);
        if (timer != null)
            timer.shutdownNow();
        try {
            if (server != null)
                server.close();
        } catch (IOException ignored) {
        }
        for (Connection connection : connections)
            connection.close();
        if (connectionThreads != null)
            connectionThreads.shutdownNow();
    }

    public synchronized double getVolumeLevel() {
        return volumeLevel;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized String getRunningAppId() {
        return appId;
    }

    public synchronized String getPlayerState() {
        return playerState;
    }

    public synchronized String getContentId() {
        return media == null ? null : (String) media.get("contentId");
    }

    public synchronized double getPosition() {
        return currentPosition();
    }

    private SSLContext selfSignedContext() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=" + id);
        long now = System.currentTimeMillis();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 2 * 86400000L), subject, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())));
        char[] password = "device".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("device", keyPair.getPrivate(), password, new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Connection connection = new Connection(server.accept());
                connections.add(connection);
                connectionThreads.execute(connection::readLoop);
            } catch (IOException e) {
                if (!server.isClosed())
                    logger.warning("accept: " + e);
            }
        }
    }

    class Connection {
        final Socket socket;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    CastProtos.CastMessage message = CastProtos.CastMessage.parseFrom(frame);
                    if (message.getPayloadType() == CastProtos.CastMessage.PayloadType.STRING)
                        handle(this, message);
                }
            } catch (IOException e) {
                // the sender went away
            } finally {
                connections.remove(this);
                close();
            }
        }

        synchronized void send(String sourceId, String destinationId, String namespace, Map<String, Object> payload) {
            byte[] frame = CastProtos.CastMessage.newBuilder()
                    .setProtocolVersion(CastProtos.CastMessage.ProtocolVersion.CASTV2_1_0)
                    .setSourceId(sourceId).setDestinationId(destinationId).setNamespace(namespace)
                    .setPayloadType(CastProtos.CastMessage.PayloadType.STRING).setPayloadUtf8(gson.toJson(payload))
                    .build().toByteArray();
            try {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeInt(frame.length);
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @SuppressWarnings("unchecked")
    void handle(Connection connection, CastProtos.CastMessage message) {
        Map<String, Object> request = gson.fromJson(message.getPayloadUtf8(), Map.class);
        String type = String.valueOf(request.get("type"));
        String source = message.getDestinationId();
        Reply reply = (ns, payload) -> {
            payload.put("requestId", request.get("requestId") instanceof Number ? ((Number) request.get("requestId")).intValue() : 0);
            connection.send(source, message.getSourceId(), ns, payload);
        };
        switch (message.getNamespace()) {
            case HEARTBEAT_NS:
                if ("PING".equals(type))
                    connection.send(source, message.getSourceId(), HEARTBEAT_NS, map("type", "PONG"));
                break;
            case RECEIVER_NS:
                if ("receiver-0".equals(source))
                    handleReceiver(type, request, reply);
                break;
            case MEDIA_NS:
                handleMedia(source, type, request, reply);
                break;
            default:
                // CONNECT and CLOSE of virtual connections need no answer
                break;
        }
    }

    interface Reply {
        void send(String namespace, Map<String, Object> payload);
    }

    private void handleReceiver(String type, Map<String, Object> request, Reply reply) {
        synchronized (this) {
            switch (type) {
                case "GET_STATUS":
                    break;
                case "LAUNCH":
                    String launchId = String.valueOf(request.get("appId"));
                    // Only app IDs given with -apps launch, by default just the Default Media
                    // Receiver; any other gets LAUNCH_ERROR NOT_FOUND, where a real device
                    // launches any registered receiver app.
                    if (!appIds.contains(launchId)) {
                        reply.send(RECEIVER_NS, map("type", "LAUNCH_ERROR", "reason", "NOT_FOUND"));
                        return;
                    }
                    if (!launchId.equals(appId)) {
                        resetMedia();
                        appId = launchId;
                        sessionId = UUID.randomUUID().toString();
                        transportId = "web-" + (++transportCounter);
                    }
                    break;
                case "STOP":
                    if (sessionId == null || !sessionId.equals(request.get("sessionId"))) {
                        reply.send(RECEIVER_NS, map("type", "INVALID_REQUEST", "reason", "INVALID_SESSION_ID"));
                        return;
                    }
                    resetMedia();
                    appId = null;
                    sessionId = null;
                    transportId = null;
                    break;
                case "SET_VOLUME":
                    Map<?, ?> volume = (Map<?, ?>) request.get("volume");
                    if (volume != null && volume.get("level") instanceof Number)
                        volumeLevel = Math.max(0, Math.min(1, ((Number) volume.get("level")).doubleValue()));
                    if (volume != null && volume.get("muted") instanceof Boolean)
                        muted = (Boolean) volume.get("muted");
                    break;
                default:
                    reply.send(RECEIVER_NS, map("type", "INVALID_REQUEST", "reason", "INVALID_COMMAND"));
                    return;
            }
            reply.send(RECEIVER_NS, receiverStatus());
            if (!"GET_STATUS".equals(type))
                broadcast("receiver-0", RECEIVER_NS, receiverStatus());
        }
    }

    @SuppressWarnings("unchecked")
    private void handleMedia(String destination, String type, Map<String, Object> request, Reply reply) {
        synchronized (this) {
            if (transportId == null || !transportId.equals(destination))
                return;
        }
        if ("LOAD".equals(type)) {
            // fetched like a device would, outside the lock: a WAV file gives the duration
            Map<String, Object> newMedia = (Map<String, Object>) request.get("media");
            Double length;
            try {
                length = fetch((String) newMedia.get("contentId"));
            } catch (Exception e) {
                logger.warning("load failed: " + e);
                reply.send(MEDIA_NS, map("type", "LOAD_FAILED"));
                return;
            }
            synchronized (this) {
                media = new HashMap<>(newMedia);
                duration = length;
                if (length != null)
                    media.put("duration", length);
                mediaSessionId++;
                idleReason = null;
                position = request.get("currentTime") instanceof Number ? ((Number) request.get("currentTime")).doubleValue() : 0;
                positionTime = System.currentTimeMillis();
                playerState = Boolean.FALSE.equals(request.get("autoplay")) ? "PAUSED" : "PLAYING";
                mediaChanged(reply);
            }
            return;
        }
        synchronized (this) {
            if ("GET_STATUS".equals(type)) {
                reply.send(MEDIA_NS, mediaStatus());
                return;
            }
            Object requestSession = request.get("mediaSessionId");
            if (media == null || "IDLE".equals(playerState) || !(requestSession instanceof Number)
                    || ((Number) requestSession).intValue() != mediaSessionId) {
                reply.send(MEDIA_NS, map("type", "INVALID_REQUEST", "reason", "INVALID_MEDIA_SESSION_ID"));
                return;
            }
            position = currentPosition();
            positionTime = System.currentTimeMillis();
            switch (type) {
                case "PLAY":
                    playerState = "PLAYING";
                    break;
                case "PAUSE":
                    playerState = "PAUSED";
                    break;
                case "STOP":
                    playerState = "IDLE";
                    idleReason = "CANCELLED";
                    break;
                case "SEEK":
                    if (request.get("currentTime") instanceof Number)
                        position = Math.max(0, ((Number) request.get("currentTime")).doubleValue());
                    if (duration != null)
                        position = Math.min(position, duration);
                    break;
                default:
                    reply.send(MEDIA_NS, map("type", "INVALID_REQUEST", "reason", "INVALID_COMMAND"));
                    return;
            }
            mediaChanged(reply);
        }
    }

    private void mediaChanged(Reply reply) {
        logger.info(String.format(Locale.ROOT, "media: %s at %.1f s: %s", playerState, position, media.get("contentId")));
        reply.send(MEDIA_NS, mediaStatus());
        broadcast(transportId, MEDIA_NS, mediaStatus());
    }

    private synchronized void checkFinished() {
        // Only a WAV load yields a duration, so any other media stays PLAYING without end, where a
        // real device goes IDLE with FINISHED when the stream ends.
        if ("PLAYING".equals(playerState) && duration != null && currentPosition() >= duration) {
            position = duration;
            playerState = "IDLE";
            idleReason = "FINISHED";
            broadcast(transportId, MEDIA_NS, mediaStatus());
        }
    }

    private double currentPosition() {
        if (!"PLAYING".equals(playerState))
            return position;
        double now = position + (System.currentTimeMillis() - positionTime) / 1000.0;
        return duration == null ? now : Math.min(now, duration);
    }

    private void resetMedia() {
        media = null;
        duration = null;
        playerState = "IDLE";
        idleReason = null;
        position = 0;
    }

    private void broadcast(String source, String namespace, Map<String, Object> payload) {
        payload.put("requestId", 0);
        for (Connection connection : connections)
            connection.send(source, "*", namespace, payload);
    }

    private Map<String, Object> receiverStatus() {
        List<Object> applications = new ArrayList<>();
        if (appId != null) {
            applications.add(map("appId", appId, "displayName", DEFAULT_MEDIA_RECEIVER.equals(appId) ? "Default Media Receiver" : appId,
                    "sessionId", sessionId, "transportId", transportId, "statusText", "Ready To Cast",
                    "namespaces", Arrays.asList(map("name", MEDIA_NS), map("name", CONNECTION_NS))));
        }
        Map<String, Object> status = map("applications", applications, "volume", map("level", volumeLevel, "muted", muted));
        return map("type", "RECEIVER_STATUS", "status", status);
    }

    private Map<String, Object> mediaStatus() {
        List<Object> status = new ArrayList<>();
        if (media != null) {
            Map<String, Object> entry = map("mediaSessionId", mediaSessionId, "playbackRate", 1, "playerState", playerState,
                    "currentTime", currentPosition(), "supportedMediaCommands", 15, "media", media,
                    "volume", map("level", volumeLevel, "muted", muted));
            if (idleReason != null)
                entry.put("idleReason", idleReason);
            status.add(entry);
        }
        return map("type", "MEDIA_STATUS", "status", status);
    }

    /**
     * Reads the start of url; returns the length in seconds of a WAV file, else null.
     */
    private Double fetch(String url) throws IOException {
        // Reads at most the first 4096 bytes and then closes the stream, where a real device keeps
        // reading and plays the whole content.
        HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
        request.setConnectTimeout(5000);
        request.setReadTimeout(5000);
        int status = request.getResponseCode();
        if (status >= 400)
            throw new IOException("HTTP " + status + " for " + url);
        byte[] head;
        try (InputStream in = request.getInputStream()) {
            head = in.readNBytes(4096);
        }
        ByteBuffer wav = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        if (head.length < 12 || !"RIFF".equals(new String(head, 0, 4, StandardCharsets.US_ASCII))
                || !"WAVE".equals(new String(head, 8, 4, StandardCharsets.US_ASCII)))
            return null;
        long byteRate = 0;
        for (int chunk = 12; chunk + 8 <= head.length; ) {
            String chunkId = new String(head, chunk, 4, StandardCharsets.US_ASCII);
            long size = wav.getInt(chunk + 4) & 0xffffffffL;
            if ("fmt ".equals(chunkId) && chunk + 16 <= head.length)
                byteRate = wav.getInt(chunk + 16) & 0xffffffffL;
            else if ("data".equals(chunkId))
                return byteRate == 0 ? null : size / (double) byteRate;
            chunk += 8 + size + (size & 1);
        }
        return null;
    }

    private void serveInfo(HttpExchange exchange) throws IOException {
        // A real device serves many more eureka_info fields; this one serves only the name, a
        // fixed build revision, the model and a fixed manufacturer.
        Map<String, Object> info = map("name", name, "build_info", map("cast_build_revision", FIRMWARE),
                "device_info", map("model_name", model, "manufacturer", "Stand-in"));
        respond(exchange, "application/json", gson.toJson(info).getBytes(StandardCharsets.UTF_8));
    }

    private void serveIcon(HttpExchange exchange) throws IOException {
        // Draws the same 48 by 48 checkerboard on every request, in place of a device image.
        BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 48; y++)
                icon.setRGB(x, y, (x / 12 + y / 12) % 2 == 0 ? Color.DARK_GRAY.getRGB() : Color.WHITE.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(icon, "png", png);
        respond(exchange, "image/png", png.toByteArray());
    }

    private static void respond(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
