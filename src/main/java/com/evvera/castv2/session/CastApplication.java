/*
 * Base for a session with one running receiver application. The constructor opens a connection
 * channel to the transport id in params, and it re-emits a channel disconnect as this object's
 * "close" event. A one-time "close" listener does the teardown, so close() and a dropped
 * connection end in the same path. A null channel field marks that teardown as done.
 */
package com.evvera.castv2.session;

import com.evvera.castv2.channel.ConnectionChannel;
import com.evvera.castv2.client.CastClient;
import com.evvera.castv2.utils.SingleCallback;
import com.evvera.castv2.utils.VoidCallback;

import java.util.Map;
import java.util.logging.Logger;

public abstract class CastApplication extends CastEndpoint {
	private final static Logger logger = Logger.getLogger(CastApplication.class.getName());

	ConnectionChannel channel; // connection
	Map<String, Object> params;

    public Map getParams() {
        return params;
    }

    public CastApplication(CastClient client, Map params) {
        // params must hold a "transportId" string, because it becomes the receiver id for every
        // channel that createChannel builds.
        super(client, generateClientId(), (String) params.get("transportId"));

        final SingleCallback<Exception> disconnectCallback = new SingleCallback<Exception>() {
            @Override
            protected void onValue(Exception error) {
                CastApplication.this.emit("close", error);
            }
        };

        VoidCallback closeCallback = new VoidCallback() {
            @Override
            protected void onComplete() {
                synchronized (CastApplication.this) {
                    if (channel == null) {
                        logger.warning("application already closed");
                        return;
                    }

                    removeListener("close", this);

                    channel.removeListener("disconnect", disconnectCallback);
                    channel.close();
                    channel = null;
                    CastApplication.this.params = null;
                    // Clears params as well, so getParams() returns null from here on, and
                    // CastSender.stopApplication uses that to skip sending a stop.
                    CastApplication.super.close();
                }
            }
        };

        this.params = params;

        channel = createChannel(ConnectionChannel.class);
        channel.connect();

        channel.on("disconnect", disconnectCallback);
        once("close", closeCallback);
    }

    @Override
    public synchronized void close() {

        if (channel != null)
            channel.disconnect();

        emit("close", (Object) null);
    }

    private static String generateClientId() {
		// A Math.random() of 0.1234567 gives 123456 and the id "client-123456", so ids run from
		// client-0 to client-999999.
		int code = (int) Math.floor(Math.random() * 1000000);

		return "client-" + code;
	}
}
