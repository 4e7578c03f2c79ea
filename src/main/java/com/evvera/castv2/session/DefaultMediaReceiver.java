/*
 * Wraps the media channel of a launched media receiver session. After the base constructor
 * connects, it creates a media channel on the same transport, re-emits that channel's status
 * messages as this object's "status" event, and forwards playback commands to it. A one-time
 * "close" listener detaches and closes the media channel and sets mediaChannel to null. The
 * commands must therefore be called before the receiver is closed.
 */
package com.evvera.castv2.session;

import com.evvera.castv2.channel.MediaChannel;
import com.evvera.castv2.client.CastClient;
import com.evvera.castv2.utils.ResultCallback;
import com.evvera.castv2.utils.SingleCallback;
import com.evvera.castv2.utils.VoidCallback;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Manages a media receiver application.
 */
public class DefaultMediaReceiver extends CastApplication {

    private final static Logger logger = Logger.getLogger(DefaultMediaReceiver.class.getName());

    MediaChannel mediaChannel;

    public DefaultMediaReceiver(CastClient client, Map params) {
        super(client, params);

        // Created only after super() has run, since createChannel uses the client and transport id
        // that the base constructor stored.
        mediaChannel = createChannel(MediaChannel.class);

        final SingleCallback<Map> statusCallback = new SingleCallback<Map>() {
            @Override
            protected void onValue(Map status) {
                DefaultMediaReceiver.this.emit("status", status);
            }
        };

        VoidCallback closeCallback = new VoidCallback() {
            @Override
            protected void onComplete() {

                // Locks the receiver so that a second close event sees the null field and only
                // logs, instead of closing the channel twice.
                synchronized (DefaultMediaReceiver.this) {
                    if (mediaChannel == null) {

                        logger.warning("DefaultMediaReceiver already closed");
                        return;
                    }

                    mediaChannel.removeListener("status", statusCallback);
                    mediaChannel.close();
                    mediaChannel = null;
                }
            }
        };

        mediaChannel.on("status", statusCallback);
        once("close", closeCallback);

    }

    public void getStatus(ResultCallback<Map> callback) {
        mediaChannel.getStatus(callback);
    }

    public void load(Map<String, Object> media,
                     ResultCallback<Map> callback) {
        this.mediaChannel.load(media, callback);
    }

    public void play(ResultCallback<Map> callback) {
        this.mediaChannel.play(callback);
    }

    public void pause(ResultCallback<Map> callback) {
        this.mediaChannel.pause(callback);
    }

    public void stop(ResultCallback<Map> callback) {
        this.mediaChannel.stop(callback);
    }

    public void seek(double seconds, ResultCallback<Map> callback) {
        this.mediaChannel.seek(seconds, callback);
    }
}
