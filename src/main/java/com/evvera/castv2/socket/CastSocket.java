/*
 * Client for the Cast framing over TLS, where each frame is a 4-byte big-endian length followed by
 * a protobuf CastMessage. connect opens the socket, wraps it in a SocketHolder and starts a single
 * read thread that turns frames into "packet" events; the packet listener parses them and emits
 * "message" with source, destination, namespace and the binary or UTF-8 payload. Read and write
 * failures go through handleIoError, which emits "error" and then "close" on the holder; the
 * holder's close listener clears transport and emits "close" on the socket. send builds a message
 * and writes one frame, and does nothing once transport is null.
 */
package com.evvera.castv2.socket;

import com.evvera.events.EventEmitter;
import com.evvera.castv2.CastProtos;
import com.evvera.castv2.utils.ByteBufferUtils;
import com.evvera.castv2.utils.SingleCallback;
import com.evvera.castv2.utils.VoidCallback;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class CastSocket extends EventEmitter {

    private final static Logger logger = Logger.getLogger(CastSocket.class.getName());

    /**
     * Static, so one switch turns payload logging on or off for every socket.
     */
    public static boolean debug;
    /**
     * Set after a successful connect and cleared by the close handling; send and handleIoError
     * check it before using the socket.
     */
    SocketHolder transport;

    /**
     * Single-thread executor running the read loop; disconnect shuts it down and clears the field.
     */
    ExecutorService readExecutor;

    synchronized public void connect(String host, int port) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        final SingleCallback<byte[]> packetCallback = new SingleCallback<byte[]>() {

            @Override
            public void onValue(byte[] data) {
                try {
                    CastProtos.CastMessage message = CastProtos.CastMessage.parseFrom(data);

                    if (CastSocket.debug) {
                        logger.info(String.format("recv message: sourceId=%s destinationId=%s namespace=%s data=%s",
                            message.getSourceId(), message.getDestinationId(), message.getNamespace(),
                            message.getPayloadType() == CastProtos.CastMessage.PayloadType.BINARY ? "<binary>" : message.getPayloadUtf8()));
                    }

                    // A frame with any other protocol version is reported as an error and ends the
                    // connection.
                    if (message.getProtocolVersion() != CastProtos.CastMessage.ProtocolVersion.CASTV2_1_0) {
                        CastSocket.this.emit("error", new Exception("Unsupported protocol version: " + message.getProtocolVersion()));
                        disconnect();
                        return;
                    }

                    // The payload type picks the last argument: a ByteString for BINARY, otherwise
                    // the UTF-8 string.
                    CastSocket.this.emit("message", message.getSourceId(), message.getDestinationId(), message.getNamespace(),
                        message.getPayloadType() == CastProtos.CastMessage.PayloadType.BINARY ? message.getPayloadBinary() : message.getPayloadUtf8());

                } catch (InvalidProtocolBufferException e) {
                    CastSocket.this.emit("error", e);
                }
            }
        };

        final SingleCallback<Exception> errorCallback = new SingleCallback<Exception>() {

            @Override
            public void onValue(Exception error) {
                logger.warning(String.format("error: %s", error));
                CastSocket.this.emit("error", error);
            }
        };

        final VoidCallback closeCallback = new VoidCallback() {
            @Override
            public void onComplete() {

                logger.warning("connection closed");
                // Java monitors are reentrant, so taking the socket's lock here also works when
                // this runs inside handleIoError, which already holds it.
                synchronized (CastSocket.this) {
                    transport.removeListener("error", errorCallback);
                    transport = null;
                    // Removing the packet listener means a later connect, which registers a new
                    // one, does not get packets parsed twice.
                    CastSocket.this.removeListener("packet", packetCallback);
                    CastSocket.this.emit("close", (Object) null);
                }
            }
        };




        // A zero or negative port falls back to 8009.
        if (port <= 0)
            port = 8009;

        logger.info(String.format(Locale.ROOT, "connecting to %s:%d ...", host, port));

        TrustManager trustManager = new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] certs,
                                           String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certs,
                                           String authType) {
            }
        };

        // Install the all-trusting trust manager
        SSLContext sc = SSLContext.getInstance("SSL");

        sc.init(null, new TrustManager[]{trustManager}, new SecureRandom());


        // The socket is created unconnected so that connect can apply a 10000 ms timeout.
        final SSLSocket socket = (SSLSocket) sc.getSocketFactory().createSocket();

        try {
            socket.connect(new InetSocketAddress(host, port), 10000);
            socket.startHandshake();
        } catch (IOException e) {
            // On failure the socket is closed before rethrowing, and no transport or read thread
            // has been set up yet.
            IOUtils.closeQuietly(socket);
            throw e;
        }

        logger.info(String.format(Locale.ROOT, "connected to %s:%d", host, port));

        transport = new SocketHolder(socket);

        transport.on("error", errorCallback);
        transport.once("close", closeCallback);
        // The packet listener sits on this socket and is fed by the read loop's "packet" events.
        on("packet", packetCallback);

        readExecutor = Executors.newSingleThreadExecutor(new BasicThreadFactory.Builder().namingPattern(String.format(Locale.ROOT, "Client-CastSocketRead: %s:%d", host, port)).build());
        readExecutor.execute(() -> {

                String threadName =  Thread.currentThread().getName();
                logger.info(String.format("%s thread started", threadName));
                // Reused for each frame: rewind resets its position and readFully fills its
                // backing array with the next 4 length bytes.
                ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
                lengthBuffer.order(ByteOrder.BIG_ENDIAN);

                try {

                    InputStream inputStream = socket.getInputStream();

                    while(!Thread.currentThread().isInterrupted()) {
                        lengthBuffer.rewind();
                        IOUtils.readFully(inputStream, lengthBuffer.array());
                        // The length is read as unsigned big-endian: bytes 00 00 01 00 give 256,
                        // so the next 256 bytes form one message.
                        int length = (int) ByteBufferUtils.readUnsignedInt(lengthBuffer);

                        byte[] bytes = new byte[length];
                        // readFully blocks until the whole frame has arrived and throws
                        // EOFException if the stream ends first, which leads to handleIoError
                        // below.
                        IOUtils.readFully(inputStream, bytes);
                        emit("packet", bytes);
                    }
                    // disconnect() interrupted this thread and closed the socket: close as on a read error
                    handleIoError(new IOException("disconnected"));
                } catch (IOException e) {
                    handleIoError(e);
                }
            logger.info(String.format("%s thread stopped", threadName));
                });

    }

    /**
     * Synchronized with send and disconnect, so transport is checked and used under one lock; a
     * failure after the close handling finds transport null and only logs a warning.
     */
    synchronized protected void handleIoError(IOException e) {
        if (transport == null) {
            logger.warning("WTF: socket aready closed!");
            return;
        }

        transport.emit("error", e);

        // Checked again because listeners run during the error emit may already have led to the
        // close handling, which clears transport.
        if (transport != null) {
            transport.emit("close", (Object) null);
        }
    }

    synchronized public void disconnect() {
        logger.info("closing connection ...");

        // Closing the socket makes the blocked read fail, so the read thread reports the close
        // through handleIoError.
        if (transport != null)
            IOUtils.closeQuietly(transport.getSocket());

        if (readExecutor != null) {
            // shutdownNow interrupts the read thread; the close events come from that thread, not
            // from this method.
            readExecutor.shutdownNow();
            readExecutor = null;
        }
    }

    /**
     * Closes the connection; the read thread then emits "close".
     */
    public void close() {
        disconnect();
    }

    /**
     * Synchronized so transport cannot be cleared between the null check and the write in
     * writeFrame.
     */
    synchronized public void send(String sourceId, String destinationId, String namespace, Object data) {
        if (transport == null) {
            logger.warning("not sending message: client closed");
            return;
        }

        CastProtos.CastMessage.Builder builder = CastProtos.CastMessage.newBuilder()
            .setProtocolVersion(CastProtos.CastMessage.ProtocolVersion.CASTV2_1_0)
            .setSourceId(sourceId)
            .setDestinationId(destinationId)
            .setNamespace(namespace);

        // byte[] data goes out as a BINARY payload; anything else is cast to String, so any other
        // type throws ClassCastException.
        if (data instanceof byte[]) {
            builder.setPayloadType(CastProtos.CastMessage.PayloadType.BINARY);
            builder.setPayloadBinary(ByteString.copyFrom((byte[]) data));
        } else {
            builder.setPayloadType(CastProtos.CastMessage.PayloadType.STRING);
            builder.setPayloadUtf8((String) data);
        }

        CastProtos.CastMessage message = builder.build();

        if (CastSocket.debug) {
            logger.info(String.format("send message: sourceId=%s destinationId=%s namespace=%s data=%s",
                message.getSourceId(), message.getDestinationId(), message.getNamespace(),
                message.getPayloadType() == CastProtos.CastMessage.PayloadType.BINARY ? "<binary>" : message.getPayloadUtf8()));
        }

        writeFrame(message.toByteArray());
    }

    private void writeFrame(byte[] encodedMsg) {
        // The frame is the 4-byte length followed by the message: a 300-byte message gives a
        // 304-byte buffer starting 00 00 01 2C.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4 + encodedMsg.length);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        ByteBufferUtils.writeUnsignedInt(byteBuffer, encodedMsg.length);
        byteBuffer.put(encodedMsg);
        try {
            // A single write sends the length and the body together.
            transport.getSocket().getOutputStream().write(byteBuffer.array());
        } catch (IOException e) {
            handleIoError(e);
        }
    }

    /**
     * Each call returns a new channel listening on this socket's "message" events; channels are
     * neither tracked nor reused here.
     */
    public NamespaceChannel openChannel(String sourceId, String destinationId, String namespace) {
        return new NamespaceChannel(this, sourceId, destinationId, namespace);
    }
}
