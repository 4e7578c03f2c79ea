/*
 * Media-namespace client that keeps the latest media status map and offers load, status, play,
 * pause, stop and seek requests. Each request goes through RequestChannel.request. Replies and
 * broadcast MEDIA_STATUS messages both pass through handleStatus, which stores the first entry of
 * the status list in the status field and only then runs the follow-up step. PLAY, PAUSE, STOP and
 * SEEK copy mediaSessionId from that stored status, so until a status has arrived they fail with
 * "No media session". Closing the channel detaches the broadcast listener and issues a STOP.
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
import java.util.logging.Logger;

public class MediaChannel extends RequestChannel {

    @SuppressWarnings("unused")
    private final static Logger logger = Logger.getLogger(MediaChannel.class.getName());

    /**
     * Latest media status entry, null until the first non-empty status list arrives; read by
     * sendRequest for the session id and passed to callers and "status" listeners.
     */
    Map status;

    /**
     * Keeps the first element of a status list: for [{mediaSessionId: 1.0, ...}, {...}] the field
     * becomes the first map and the callback runs. A non-list, an empty list or a non-map first
     * element leaves the field unchanged and skips the callback, so the caller's callback is not
     * invoked in those cases.
     */
    private void handleStatus(Object status, Runnable callback) {
        if (!(status instanceof List)) {
            logger.warning("handleStatus: not a List: " + status);
            return;
        }
        List<?> statusList = (List) status;
        if (statusList.isEmpty())
            return;

        status = statusList.get(0);
        if (!(status instanceof Map)) {
            logger.warning("handleStatus: not a Map: " + status);
            return;
        }
        this.status = (Map) status;
        if (callback != null)
            callback.run();
    }

    public MediaChannel(CastSocket socket, String sourceId, String destinationId) {
        super(socket, sourceId, destinationId, "urn:x-cast:com.google.cast.media");

        PairCallback<Map, Boolean> messageCallback = new PairCallback<Map, Boolean>() {
            @Override
            protected void onValues(Map data, Boolean isBroadcast) {
                // Messages addressed directly to this sender are left to the per-request listeners
                // added by RequestChannel.request.
                if (!isBroadcast)
                    return;
                if ("MEDIA_STATUS".equals(data.get("type"))) {
                    handleStatus(data.get("status"), () -> {
                        // status here is the field just set by handleStatus, not the raw list from
                        // the message.
                        MediaChannel.this.emit("status", status);
                    });
                }
            }
        };

        VoidCallback closeCallback = new VoidCallback() {
            @Override
            protected void onComplete() {
                MediaChannel.this.removeListener("message", messageCallback);
                // stop goes through sendRequest, so a STOP message is sent only when a status has
                // been stored.
                stop(null);
            }
        };

        on("message", messageCallback);
        once("close", closeCallback);

    }

    public void getStatus(final ResultCallback<Map> callback) {
        Map msg = new HashMap();
        msg.put("type", "GET_STATUS");


        request(msg, new ResponseCallback() {
            @Override
            protected void onResult(Exception error, Map result) {
                if (error != null) {
                    Callbacks.invoke(callback, error);
                    return;
                }
                // The caller gets the stored status map; if the reply carries no usable status
                // list, the callback is not invoked.
                handleStatus(result.get("status"), () -> {
                    Callbacks.invoke(callback, null, status);
                });
            }
        });
    }

    public void load(Map<String, Object> media, final ResultCallback<Map> callback) {
        Map msg = new HashMap();
        msg.put("type", "LOAD");
        msg.put("media", media);
        // autoplay is always sent as true with the media description.
        msg.put("autoplay", true);

        request(msg, new ResponseCallback() {
            @Override
            protected void onResult(Exception error, Map result) {
                if (error != null) {
                    Callbacks.invoke(callback, error);
                    return;
                }
                // LOAD_FAILED and LOAD_CANCELLED replies become errors before any status parsing;
                // any other reply type counts as success if it holds a usable status list.
                Object type = result.get("type");
                if ("LOAD_FAILED".equals(type)) {
                    Callbacks.invoke(callback, new Exception("Load failed"));
                    return;
                }
                if ("LOAD_CANCELLED".equals(type)) {
                    Callbacks.invoke(callback, new Exception("Load cancelled"));
                    return;
                }
                handleStatus(result.get("status"), () -> {
                    Callbacks.invoke(callback, null, status);
                });
            }
        });
    }


    private void sendRequest(Map<String, Object> msg, final ResultCallback<Map> callback) {
        if (status == null) {
            logger.warning("sessionRequest: ignoring request: current session is null");
            Callbacks.invoke(callback, new Exception("No media session"));
            return;
        }

        // Gson parses JSON numbers into Double, so the stored session id is a Double and is sent
        // back as an int.
        msg.put("mediaSessionId", ((Double) status.get("mediaSessionId")).intValue());

        request(msg, new ResponseCallback() {
            @Override
            protected void onResult(Exception error, Map result) {
                if (error != null) {
                    Callbacks.invoke(callback, error);
                    return;
                }

                handleStatus(result.get("status"), () -> {
                    Callbacks.invoke(callback, null, status);
                });
            }
        });
    }


    public void play(final ResultCallback<Map> callback) {
        Map msg = new HashMap();
        msg.put("type", "PLAY");
        sendRequest(msg, callback);
    }

    public void pause(final ResultCallback<Map> callback) {
        Map msg = new HashMap();
        msg.put("type", "PAUSE");
        sendRequest(msg, callback);
    }

    public void stop(final ResultCallback<Map> callback) {
        Map msg = new HashMap();
        msg.put("type", "STOP");
        sendRequest(msg, callback);
    }

    public void seek(double currentTime, final ResultCallback<Map> callback) {
        Map msg = new HashMap();
        msg.put("type", "SEEK");
        // currentTime is placed in the SEEK message as given, together with the session id added
        // by sendRequest.
        msg.put("currentTime", currentTime);
        sendRequest(msg, callback);
    }

}
