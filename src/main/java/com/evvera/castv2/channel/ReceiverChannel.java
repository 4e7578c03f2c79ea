/*
 * Receiver-namespace client that launches and stops applications, sets volume, and re-emits
 * broadcast RECEIVER_STATUS messages as "status" events carrying the raw status object. Each
 * operation builds a message map, sends it with RequestChannel.request and unwraps one part of the
 * reply's status: the applications list for launch and stop, the volume map for volume changes.
 * Errors from request, and LAUNCH_ERROR replies, reach the caller's callback as exceptions.
 */
package com.evvera.castv2.channel;

import com.evvera.events.Callbacks;
import com.evvera.castv2.socket.CastSocket;
import com.evvera.castv2.utils.PairCallback;
import com.evvera.castv2.utils.ResultCallback;
import com.evvera.castv2.utils.VoidCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceiverChannel extends RequestChannel {

    public ReceiverChannel(CastSocket socket, String sourceId, String destinationId) {
        super(socket, sourceId, destinationId, "urn:x-cast:com.google.cast.receiver");

        PairCallback<Map, Boolean> messageCallback = new PairCallback<Map, Boolean>() {
            @Override
            protected void onValues(Map data, Boolean isBroadcast) {
                // Direct replies are handled by the per-request listeners; this listener only
                // forwards broadcasts.
                if (!isBroadcast)
                    return;

                if ("RECEIVER_STATUS".equals(data.get("type")))
                    ReceiverChannel.this.emit("status", data.get("status"));
            }
        };

        VoidCallback closeCallback = new VoidCallback() {
            @Override
            protected void onComplete() {
                ReceiverChannel.this.removeListener("message", messageCallback);
            }
        };

        on("message", messageCallback);
        once("close", closeCallback);
    }

    public void launch(String id, final ResultCallback<List<Map>> callback) {
        Map msg = new HashMap();
        msg.put("type", "LAUNCH");
        msg.put("appId", id);

        this.request(msg, new ResponseCallback() {
            @Override
            protected void onResult(Exception error, Map result) {
                if (error != null) {
                    Callbacks.invoke(callback, error);
                    return;
                }
                // A LAUNCH_ERROR reply is turned into an exception that carries the reply's reason
                // field.
                if ("LAUNCH_ERROR".equals(result.get("type"))) {
                    Callbacks.invoke(callback, new Exception("Launch failed. Reason: " + result.get("reason")));
                    return;
                }
                // For a reply {status: {applications: [...]}} the callback receives just that
                // applications list.
                Callbacks.invoke(callback, null, (List) ((Map) result.get("status")).get("applications"));
            }
        });
    }

    public void stop(String sessionId, final ResultCallback<List<Map>> callback) {
        Map msg = new HashMap();
        msg.put("type", "STOP");
        // sessionId names the running application session the receiver is asked to stop.
        msg.put("sessionId", sessionId);

        this.request(msg, new ResponseCallback() {
            @Override
            protected void onResult(Exception error, Map result) {
                if (error != null) {
                    Callbacks.invoke(callback, error);
                    return;
                }
               Callbacks.invoke(callback, null, (List) ((Map) result.get("status")).get("applications"));
            }
        });
    }

    /**
     * Sends the given partial volume map unchanged; the callback receives the volume map taken
     * from the reply's status.
     */
    private void setVolume(Map volume, final ResultCallback<Map> callback) {
        Map msg = new HashMap();
        msg.put("type", "SET_VOLUME");
        msg.put("volume", volume);

        this.request(msg, new ResponseCallback() {
            @Override
            protected void onResult(Exception error, Map result) {
                if (error != null) {
                    Callbacks.invoke(callback, error);
                    return;
                }
               Callbacks.invoke(callback, null, ((Map) result.get("status")).get("volume"));
            }
        });
    }

    public void setLevel(double level, final ResultCallback<Map> callback) {
        Map volume = new HashMap();
        // Only level is set, so muted is left out: for 0.5 the message becomes {type: SET_VOLUME,
        // volume: {level: 0.5}} plus the requestId added by request.
        volume.put("level", level);
        this.setVolume(volume, callback);
    }

    public void setMuted(boolean muted, final ResultCallback<Map> callback) {
        Map volume = new HashMap();
        // Only muted is set, so the level is left out of the message.
        volume.put("muted", muted);
        this.setVolume(volume, callback);
    }
}
