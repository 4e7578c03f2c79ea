/*
 * Narrows a CastSocket to one source id, destination id and namespace. It filters the socket's
 * "message" events down to that triple and emits them as "message", with the JSON payload parsed
 * into a map and a broadcast flag. Outgoing Maps are encoded to JSON by Gson before the socket
 * sends them, and other data is passed unchanged. Emitting "close" detaches the socket listener.
 */
package com.evvera.castv2.socket;

import com.evvera.events.EventEmitter;
import com.evvera.castv2.utils.QuadCallback;
import com.evvera.castv2.utils.VoidCallback;
import com.google.gson.Gson;

import java.util.Map;

public class NamespaceChannel extends EventEmitter {


    CastSocket socket;
    String sourceId;
    String destinationId;
    String namespace;
    Gson gson = new Gson();


    public NamespaceChannel(CastSocket socket, String sourceId, String destinationId, String namespace) {
        this.socket = socket;
        this.sourceId = sourceId;
        this.destinationId = destinationId;
        this.namespace = namespace;


        QuadCallback<String, String, String, Object> messageCallback = new QuadCallback<String, String, String, Object>() {
            @Override
            public void onValues(String sourceId, String destinationId, String namespace, Object data) {
                // incoming messages come from our destination and are addressed to us (or broadcast)
                if (!NamespaceChannel.this.destinationId.equals(sourceId))
                    return;
                if (!NamespaceChannel.this.sourceId.equals(destinationId) && !"*".equals(destinationId))
                    return;
                if (!NamespaceChannel.this.namespace.equals(namespace))
                    return;
                // The broadcast flag is true only for destination "*"; the payload is parsed
                // before the emit, so a non-string payload throws from this listener.
                NamespaceChannel.this.emit("message", fromJson(data), "*".equals(destinationId));
            }
        };

        VoidCallback closeCallback = new VoidCallback() {
            @Override
            public void onComplete() {
                // Close only removes this listener; the socket stays open for other channels.
                NamespaceChannel.this.socket.removeListener("message", messageCallback);
            }
        };

        socket.on("message", messageCallback);
        once("close", closeCallback);
    }

    public void send(Object data) {
        socket.send(sourceId, destinationId, namespace, toJson(data));
    }

    /**
     * Only emits "close"; the listeners registered with once, here and in BaseChannel, do the
     * cleanup.
     */
    public void close() {
        emit("close", (Object) null);
    }

    public Object toJson(Object data) {
        if (data instanceof Map)
            return gson.toJson(data);
        // Strings pass through unchanged, which is how the channels' prebuilt JSON messages are
        // sent.
        return data;
    }

    public Object fromJson(Object data) {
        if (!(data instanceof String))
            throw new RuntimeException("Unsupported channel data type: " + data.getClass());
        // Parsing into LinkedTreeMap makes JSON numbers arrive as Double and nested objects as
        // further maps, so {"type":"PING"} gives a map whose type is PING.
        return gson.fromJson((String) data, com.google.gson.internal.LinkedTreeMap.class);
    }


}
