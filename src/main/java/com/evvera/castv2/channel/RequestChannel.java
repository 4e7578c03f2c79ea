/*
 * Adds request and reply matching on top of BaseChannel. Each request takes the next number from a
 * per-channel counter, writes it into the message as requestId and registers a message listener
 * that waits for a reply carrying the same id. On a match the listener removes itself, reports an
 * INVALID_REQUEST reply as an error and hands any other reply to the callback without its
 * requestId.
 */
package com.evvera.castv2.channel;

import com.evvera.events.Callbacks;
import com.evvera.castv2.socket.CastSocket;
import com.evvera.castv2.utils.PairCallback;

import java.util.Map;
import java.util.logging.Logger;

public class RequestChannel extends BaseChannel {

    @SuppressWarnings("unused")
    private final static Logger logger = Logger.getLogger(RequestChannel.class.getName());

    protected static abstract class ResponseCallback extends com.evvera.castv2.utils.ResultCallback<Map> {

    }

    /**
     * Incremented only inside the synchronized request method, so ids start at 1 and differ
     * between requests on this channel until the int wraps.
     */
    int requestCounter;

    public RequestChannel(CastSocket socket, String sourceId, String destinationId, String namespace) {
        super(socket, sourceId, destinationId, namespace);
    }

    synchronized public void request(Map<String, Object> msg, ResponseCallback callback) {
        final int id = ++requestCounter;

        PairCallback<Map, Boolean> messageCallback = new PairCallback<Map, Boolean>() {
            @Override
            protected void onValues(Map data, Boolean isBroadcast) {
                // Gson gives numbers as Double, but an id sent as a String is also accepted: "3"
                // becomes 3.0 and matches request 3. An unparsable id is logged and the message
                // ignored.
                Double requestId = null;
                Object rawId = data.get("requestId");
                if (rawId instanceof Double) {
                    requestId = ((Double) rawId);
                }else if (rawId instanceof String) {
                    try {
                        requestId = Double.valueOf((String) rawId);
                    }
                    catch(NumberFormatException e) {
                        logger.warning("bad requestId: " + rawId);
                    }
                }

                // Broadcasts and replies to other requests leave this listener in place, so it
                // keeps waiting for its own reply.
                if (requestId == null || requestId.intValue() != id)
                    return;

                // remove myself
                RequestChannel.this.removeListener("message", this);

                if ("INVALID_REQUEST".equals(data.get("type"))) {
                    Callbacks.invoke(callback, new Exception("Invalid request: " + data.get("reason")));
                    return;
                }

                // The requestId key is dropped so the caller sees only the reply's own fields.
                data.remove("requestId");
                Callbacks.invoke(callback, null, data);
            }
        };

        // The listener is attached before send, so a reply that comes back at once is still
        // matched.
        on("message", messageCallback);
        msg.put("requestId", id);

        send(msg);
    }

}
