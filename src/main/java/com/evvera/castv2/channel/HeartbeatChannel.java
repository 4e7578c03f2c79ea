/*
 * Answers each PING message on the heartbeat namespace with a PONG, and stops answering once the
 * channel closes.
 */
package com.evvera.castv2.channel;

import com.evvera.castv2.socket.CastSocket;
import com.evvera.castv2.utils.PairCallback;
import com.evvera.castv2.utils.VoidCallback;

import java.util.Map;
import java.util.logging.Logger;

public class HeartbeatChannel extends BaseChannel {

    @SuppressWarnings("unused")
    private final static Logger logger = Logger.getLogger(HeartbeatChannel.class.getName());

    public HeartbeatChannel(CastSocket socket) {
        // Source and destination are the same fixed id, so NamespaceChannel only passes on
        // messages sent from that id and addressed to it or broadcast.
        super(socket, "Tr@n$p0rt-0", "Tr@n$p0rt-0", "urn:x-cast:com.google.cast.tp.heartbeat");

        PairCallback<Map, Boolean> messageCallback = new PairCallback<Map, Boolean>() {
            @Override
            protected void onValues(Map data, Boolean broadcast) {
                if ("PING".equals(data.get("type")))
                    send("{\"type\":\"PONG\"}");
            }
        };

        VoidCallback closeCallback = new VoidCallback() {
            @Override
            protected void onComplete() {
                // Detaching on close stops PONG replies once the underlying channel has closed.
                HeartbeatChannel.this.removeListener("message", messageCallback);
            }
        };
        on("message", messageCallback);
        once("close", closeCallback);
    }
}
