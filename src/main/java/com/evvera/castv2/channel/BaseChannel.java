/*
 * Wraps one NamespaceChannel opened on a CastSocket and re-emits its events as this object's own,
 * so subclasses can listen for "message" and "close" on themselves. Each incoming message is
 * forwarded with its broadcast flag. A "close" on the underlying channel closes it and then emits
 * "close" here. send and close pass straight through to the underlying channel.
 */
package com.evvera.castv2.channel;

import com.evvera.events.EventEmitter;
import com.evvera.castv2.socket.CastSocket;
import com.evvera.castv2.socket.NamespaceChannel;
import com.evvera.castv2.utils.PairCallback;
import com.evvera.castv2.utils.VoidCallback;

public class BaseChannel extends EventEmitter implements Channel {

    NamespaceChannel channel;

    public BaseChannel(CastSocket socket, String sourceId, String destinationId, String namespace) {
        PairCallback<Object, Boolean> messageCallback = new PairCallback<Object, Boolean>() {
            @Override
            protected void onValues(Object data, Boolean isBroadcast) {
                BaseChannel.this.emit("message", data, isBroadcast);
            }
        };

        VoidCallback closeCallback = new VoidCallback() {
            @Override
            protected void onComplete() {
                channel.close();
                BaseChannel.this.emit("close", (Object) null);
            }
        };

        // The callbacks read the channel field, which is assigned here before they are registered,
        // so it is set whenever they run.
        channel = socket.openChannel(sourceId, destinationId, namespace);
        channel.on("message", messageCallback);
        channel.once("close", closeCallback);
    }

    public void send(Object data) {
        channel.send(data);
    }

    public void close() {
        channel.close();
    }
}
