/*
 * Connection-namespace channel that sends CONNECT and CLOSE messages and turns an incoming CLOSE
 * message into a "disconnect" event; its message listener is removed when this channel emits
 * "close".
 */
package com.evvera.castv2.channel;

import com.evvera.castv2.socket.CastSocket;
import com.evvera.castv2.utils.PairCallback;
import com.evvera.castv2.utils.VoidCallback;

import java.util.Map;

public class ConnectionChannel extends BaseChannel {

    public ConnectionChannel(CastSocket socket, String sourceId, String destinationId) {
        super(socket, sourceId, destinationId, "urn:x-cast:com.google.cast.tp.connection");

        PairCallback<Map, Boolean> messageCallback = new PairCallback<Map, Boolean>() {
            @Override
            protected void onValues(Map data, Boolean isBroadcast) {
                // data is the JSON map parsed by NamespaceChannel; only its type field is read,
                // and any other type is ignored.
                if ("CLOSE".equals(data.get("type")))
                    ConnectionChannel.this.emit("disconnect", (Object) null);
            }
        };

        VoidCallback closeCallback = new VoidCallback() {
            @Override
            protected void onComplete() {
                ConnectionChannel.this.removeListener("message", messageCallback);
            }
        };

        // These listeners are added after super() has wired the underlying channel, so they get
        // every message that BaseChannel forwards from here on.
        on("message", messageCallback);
        once("close", closeCallback);
    }

    public void connect() {
        // The payload is a ready JSON String, so NamespaceChannel sends it without Gson encoding.
        send("{\"type\":\"CONNECT\"}");
    }

    public void disconnect() {
        send("{\"type\":\"CLOSE\"}");
    }
}
