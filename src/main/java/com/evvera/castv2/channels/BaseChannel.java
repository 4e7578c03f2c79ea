package com.evvera.castv2.channels;

import com.b.a.b.c_2;
import com.evvera.castv2.socket.CastSocket;
import com.evvera.castv2.socket.NamespaceChannel;
import com.evvera.castv2.utils.PairCallback;
import com.evvera.castv2.utils.VoidCallback;

public class BaseChannel extends c_2 {

    NamespaceChannel channel;

    public BaseChannel(CastSocket socket, String sourceId, String destinationId, String namespace) {
        PairCallback<Object, Boolean> messageCallback = new PairCallback<Object, Boolean>() {
            @Override
            protected void onValues(Object data, Boolean isBroadcast) {
                BaseChannel.this.a("message", data, isBroadcast);
            }
        };

        VoidCallback closeCallback = new VoidCallback() {
            @Override
            protected void onComplete() {
                channel.close();
                BaseChannel.this.a("close", (Object) null);
            }
        };

        channel = socket.openChannel(sourceId, destinationId, namespace);
        channel.a("message", messageCallback);
        channel.b("close", closeCallback);
    }

    public void send(Object data) {
        channel.send(data);
    }

    public void close() {
        channel.close();
    }
}
