/*
 * Plays a Cast device against the castv2 client: a loopback TLS server, keyed by a
 * keytool-generated certificate, exchanges CastMessage protobufs, each framed by a 4-byte
 * big-endian length. makeServerKey builds the shared TLS context once, and listen starts accepting
 * on a background thread before each test. Each test connects a client and then takes the accepted
 * socket from the future. read and write then move one frame at a time, so each test reads exactly
 * the frames the client is expected to send. The tests cover the connect, heartbeat, launch and
 * join sequence, the matching of replies to requestIds, and a close event that carries an error.
 */
package com.evvera.castv2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvera.castv2.channel.ReceiverChannel;
import com.evvera.castv2.client.CastClient;
import com.evvera.castv2.session.CastSender;
import com.evvera.castv2.session.DefaultMediaReceiver;
import com.evvera.castv2.utils.ResultCallback;
import com.evvera.castv2.utils.SingleCallback;
import com.evvera.castv2.utils.VoidCallback;
import com.evvera.events.EventEmitter;
import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Talks to the castv2 client from a loopback TLS server that frames CastMessages like a Cast device.
 */
class CastProtocolTest {

    /**
     * The namespace strings are compared against those of frames the client sends and used for
     * frames written back.
     */
    static final String RECEIVER_NS = "urn:x-cast:com.google.cast.receiver";
    static final String CONNECTION_NS = "urn:x-cast:com.google.cast.tp.connection";
    static final String HEARTBEAT_NS = "urn:x-cast:com.google.cast.tp.heartbeat";

    /**
     * Built once in makeServerKey and shared by every test.
     */
    static SSLContext serverContext;

    /**
     * Per-test state: the listening socket, the pending accept, and the accepted connection, which
     * stays null unless a test takes it.
     */
    SSLServerSocket server;
    Future<SSLSocket> accepted;
    SSLSocket device;

    /**
     * The keystore lives in a class-wide temporary directory; keytool from the running JDK
     * generates an EC key pair in PKCS12 format that is valid for two days.
     */
    @BeforeAll
    static void makeServerKey(@TempDir Path dir) throws Exception {
        String keystore = dir.resolve("device.p12").toString();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "device", "-keyalg", "EC", "-dname", "CN=device", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", keystore, "-storepass", "secret", "-keypass", "secret")
            .redirectErrorStream(true).start();
        // Error output is merged into standard output, and draining all of it before waitFor keeps
        // keytool from blocking on a full pipe.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        serverContext = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source make the context use the defaults; the
        // server only presents its own key.
        serverContext.init(kmf.getKeyManagers(), null, null);
    }

    @BeforeEach
    void listen() throws Exception {
        // Port 0 picks a free port; the backlog of 1 and the loopback address are enough for the
        // single client.
        server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Accept and handshake run on another thread so the test thread can call connect
        // meanwhile; the future yields the socket only after the TLS handshake.
        accepted = Executors.newSingleThreadExecutor().submit(() -> {
            SSLSocket s = (SSLSocket) server.accept();
            // A 10-second read timeout makes a frame that never arrives fail the read instead of
            // hanging the test.
            s.setSoTimeout(10000);
            s.startHandshake();
            return s;
        });
    }

    @AfterEach
    void closeServer() throws Exception {
        // device is null when no test took the accepted socket.
        if (device != null)
            device.close();
        server.close();
    }

    @Test
    void senderConnectsLaunchesAndJoinsTheApplication() throws Exception {
        CastSender sender = new CastSender();
        sender.connect("127.0.0.1", server.getLocalPort());
        device = accepted.get(10, TimeUnit.SECONDS);

        // The first frame must be CONNECT from sender-0 to receiver-0 on the connection namespace.
        CastProtos.CastMessage connect = read();
        assertEquals(CONNECTION_NS, connect.getNamespace());
        assertEquals("sender-0", connect.getSourceId());
        assertEquals("receiver-0", connect.getDestinationId());
        assertEquals("CONNECT", json(connect).get("type"));

        // the heartbeat channel answers a PING with a PONG
        write("Tr@n$p0rt-0", "Tr@n$p0rt-0", HEARTBEAT_NS, "{\"type\":\"PING\"}");
        assertEquals("PONG", json(read()).get("type"));

        CompletableFuture<DefaultMediaReceiver> joined = new CompletableFuture<>();
        // The callback completes the future with the app or the error, so the test thread can wait
        // with a timeout.
        sender.launch("CC1AD845", DefaultMediaReceiver.class, new ResultCallback<DefaultMediaReceiver>() {
            @Override
            protected void onResult(Exception error, DefaultMediaReceiver app) {
                if (error != null)
                    joined.completeExceptionally(error);
                else
                    joined.complete(app);
            }
        });
        CastProtos.CastMessage launch = read();
        Map<?, ?> request = json(launch);
        assertEquals(RECEIVER_NS, launch.getNamespace());
        assertEquals("LAUNCH", request.get("type"));
        assertEquals("CC1AD845", request.get("appId"));
        // Gson reads numbers as Double, hence the intValue; echoing the launch's requestId lets
        // the client match this status to the launch, and transportId web-5 is the transport the
        // app then joins.
        write("receiver-0", "sender-0", RECEIVER_NS, "{\"type\":\"RECEIVER_STATUS\",\"requestId\":" + ((Double) request.get("requestId")).intValue()
            + ",\"status\":{\"applications\":[{\"appId\":\"CC1AD845\",\"sessionId\":\"s-1\",\"transportId\":\"web-5\"}]}}");

        DefaultMediaReceiver app = joined.get(10, TimeUnit.SECONDS);
        // The joined app carries the transportId taken from the status.
        assertEquals("web-5", app.getParams().get("transportId"));
        // After joining, the client opens a connection to the app's transport from a source id
        // beginning with "client-".
        CastProtos.CastMessage appConnect = read();
        assertEquals(CONNECTION_NS, appConnect.getNamespace());
        assertEquals("web-5", appConnect.getDestinationId());
        assertTrue(appConnect.getSourceId().startsWith("client-"));

        sender.close();
        // Closing the sender closes the TLS connection, so the device side reaches end of stream
        // and readInt throws EOFException.
        assertThrows(EOFException.class, () -> new DataInputStream(device.getInputStream()).readInt());
    }

    @Test
    void responsesReachTheRequestWithTheirRequestIdOnce() throws Exception {
        // The client is used on its own, with a ReceiverChannel built by hand for the sender-0 and
        // receiver-0 ids.
        CastClient client = new CastClient();
        client.connect("127.0.0.1", server.getLocalPort());
        device = accepted.get(10, TimeUnit.SECONDS);
        ReceiverChannel channel = new ReceiverChannel(client, "sender-0", "receiver-0");

        Recorder first = new Recorder();
        Recorder second = new Recorder();
        channel.stop("s-1", first);
        channel.stop("s-2", second);
        // The two stop requests carry requestIds 1 and 2 in the order they were sent; Gson gives
        // them as 1.0 and 2.0.
        assertEquals(1.0, json(read()).get("requestId"));
        assertEquals(2.0, json(read()).get("requestId"));

        CompletableFuture<Object> broadcast = new CompletableFuture<>();
        // The status broadcast, written last with requestId 0 and destination "*", acts as a
        // barrier: frames arrive in order on one connection, so once it is seen the earlier
        // replies have been handled.
        channel.on("status", new SingleCallback<Object>() {
            @Override
            protected void onValue(Object status) {
                broadcast.complete(status);
            }
        });
        // answered out of order; the second request is refused; the first answer comes twice
        write("receiver-0", "sender-0", RECEIVER_NS, "{\"type\":\"INVALID_REQUEST\",\"requestId\":2,\"reason\":\"INVALID_SESSION_ID\"}");
        String status = "{\"type\":\"RECEIVER_STATUS\",\"requestId\":1,\"status\":{\"applications\":[{\"sessionId\":\"s-2\"}]}}";
        write("receiver-0", "sender-0", RECEIVER_NS, status);
        write("receiver-0", "sender-0", RECEIVER_NS, status);
        write("receiver-0", "*", RECEIVER_NS, "{\"type\":\"RECEIVER_STATUS\",\"requestId\":0,\"status\":{}}");
        broadcast.get(10, TimeUnit.SECONDS);

        // The first request answered twice still has its callback run only once, with no error and
        // with the list of applications as its result.
        assertEquals(1, first.calls.get());
        assertNull(first.error);
        assertEquals("s-2", first.result.get(0).get("sessionId"));
        assertEquals(1, second.calls.get());
        // An INVALID_REQUEST reply becomes an exception whose message is "Invalid request: "
        // followed by the reason.
        assertEquals("Invalid request: INVALID_SESSION_ID", second.error.getMessage());
        client.close();
    }

    @Test
    void closeCallbackRunsWhenCloseCarriesAnError() {
        // Uses an EventEmitter directly, with no connection.
        EventEmitter application = new EventEmitter();
        AtomicInteger closed = new AtomicInteger();
        application.once("close", new VoidCallback() {
            @Override
            protected void onComplete() {
                closed.incrementAndGet();
            }
        });
        // The emitted Exception argument must not stop the VoidCallback's onComplete, and once
        // means it runs a single time.
        application.emit("close", new Exception("connection closed by the device"));
        assertEquals(1, closed.get());
    }

    /**
     * Counts calls and keeps the last error and result; atomic and volatile fields let the test
     * thread read values set by callbacks that may run on another thread.
     */
    static class Recorder extends ResultCallback<List<Map>> {
        final AtomicInteger calls = new AtomicInteger();
        volatile Exception error;
        volatile List<Map> result;

        @Override
        protected void onResult(Exception error, List<Map> result) {
            this.error = error;
            this.result = result;
            calls.incrementAndGet();
        }
    }

    /**
     * A new DataInputStream each time loses nothing between calls because it adds no buffer; the
     * length prefix sizes the array that readFully fills.
     */
    CastProtos.CastMessage read() throws Exception {
        DataInputStream in = new DataInputStream(device.getInputStream());
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        CastProtos.CastMessage message = CastProtos.CastMessage.parseFrom(frame);
        // Every frame the client sends in these tests must have a string payload.
        assertEquals(CastProtos.CastMessage.PayloadType.STRING, message.getPayloadType());
        return message;
    }

    /**
     * Builds a CASTV2_1_0 message with a string payload and frames it with the same 4-byte length
     * prefix that read expects.
     */
    void write(String sourceId, String destinationId, String namespace, String payload) throws Exception {
        byte[] frame = CastProtos.CastMessage.newBuilder()
            .setProtocolVersion(CastProtos.CastMessage.ProtocolVersion.CASTV2_1_0)
            .setSourceId(sourceId).setDestinationId(destinationId).setNamespace(namespace)
            .setPayloadType(CastProtos.CastMessage.PayloadType.STRING).setPayloadUtf8(payload)
            .build().toByteArray();
        DataOutputStream out = new DataOutputStream(device.getOutputStream());
        out.writeInt(frame.length);
        out.write(frame);
        out.flush();
    }

    static Map<?, ?> json(CastProtos.CastMessage message) {
        // Gson maps JSON numbers to Double, which is why tests compare requestIds with 1.0 or cast
        // to Double.
        return new Gson().fromJson(message.getPayloadUtf8(), Map.class);
    }
}
