/*
 * Keeps one Cast v2 connection and receiver app session per device, and maps UPnP AVTransport and
 * RenderingControl actions onto it. setMediaUri only builds and stores the LOAD request; play
 * sends it, and later play, pause and seek act on the loaded media session. Two locks split the
 * work: actionLock serializes actions across their device round trips, while the object monitor
 * guards the cached state that castv2 callbacks update and that publishTransport and publishVolume
 * push to LastChange. A failed request, an error event or the app session vanishing clears the
 * connection fields and falls back to STOPPED, so the next action reconnects.
 */
package com.evvera.upnp.googlecast;

import com.evvera.castv2.session.CastSender;
import com.evvera.castv2.session.DefaultMediaReceiver;
import com.evvera.castv2.utils.ResultCallback;
import com.evvera.castv2.utils.SingleCallback;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.MimeTypes;
import com.evvera.common.utils.TimeSource;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.XmlPayload;
import com.evvera.upnp.media.TranscodeClient;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.Resource;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.apache.http.client.HttpClient;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

/**
 * The Cast device behind a GoogleCastMediaRenderer. The URI the AVTransport is given is loaded, when
 * played, into the device's media receiver app over Cast v2 (castv2's CastSender, DefaultMediaReceiver
 * and its MediaChannel); the media and receiver status the device sends back is kept here and
 * published to the LastChange of the AVTransport and RenderingControl services.
 * <p>
 * Actions run one at a time and wait for the device's answer; the device's status arrives on the
 * castv2 read thread, which only takes this object's monitor.
 */
public class CastPlayer {
    private static final Logger logger = Logger.getLogger(CastPlayer.class.getName());

    /**
     * The receiver every Cast device has; used when the configured receiver app cannot be launched.
     */
    static final String DEFAULT_MEDIA_RECEIVER_APP_ID = "CC1AD845";
    /**
     * UPnP volumes run from 0 to MAX_VOLUME, while device levels run from 0.0 to 1.0. For example,
     * 37 is sent as 0.37, and a device level of 0.374 reads back as Math.round(37.4) = 37.
     */
    static final int MAX_VOLUME = 100;
    /**
     * Every await gives up after this many ms with a TimeoutException, which connectionFailed
     * treats as a dead connection.
     */
    static final long REQUEST_TIMEOUT_MS = 10000;

    /**
     * Audio types the Cast receiver cannot play: sent through this server's /chromecast/transcode
     * when a TranscodeClient is given (GoogleCastMediaRenderer offers them only then).
     */
    static final List<String> TRANSCODED_MIME_TYPES = Arrays.asList("audio/x-ms-wma", "audio/x-dff", "audio/x-dsf",
            "audio/opus", "audio/x-aiff", "audio/x-ape", "audio/x-monkeysaudio", "audio/x-wavpack", "audio/x-musepack",
            "audio/x-tak", "audio/amr", "audio/x-pn-realaudio");

    final String udn;
    final String host;
    final int port;
    final String friendlyName;
    final boolean isGroup;
    final String receiverAppId;
    final TranscodeClient transcodeClient;
    final HttpClient httpClient;
    final String serverHost;
    final boolean enableVideo;
    final boolean enableAlbumArt;
    final LastChange avTransportLastChange;
    final LastChange renderingControlLastChange;
    /**
     * Copy-on-write, so setMediaUri can iterate without locking while listeners are added.
     */
    final List<AbstractRenderer.Factory> listeners = new CopyOnWriteArrayList<>();

    /**
     * Held for the whole of an action, device round trips included.
     */
    private final ReentrantLock actionLock = new ReentrantLock();

    // the connection: set under actionLock, cleared also by the device's status and errors
    private volatile CastSender sender;
    private volatile DefaultMediaReceiver receiver;
    /**
     * The launched app's session id. Each receiver status's applications list is searched for it
     * to notice when the app is gone.
     */
    private String receiverSessionId;

    // what the AVTransport was given
    private URI uri;
    private String uriMetadata;
    /**
     * The LOAD request built by buildMedia. It is kept until the next setMediaUri, so play can
     * load it again after the media session ended.
     */
    private Map<String, Object> media;
    // the device's state, guarded by this
    private boolean loaded;
    /**
     * Taken from the LOAD answer; onMediaStatus ignores statuses carrying a different id.
     */
    private Object mediaSessionId;
    private TransportState transportState = TransportState.NO_MEDIA_PRESENT;
    private double positionSec;
    /**
     * Wall-clock time at which positionSec was reported, the base from which getPositionSec
     * extrapolates.
     */
    private long positionTimeMillis;
    private double playbackRate;
    /**
     * -1 means unknown, which durationString reports as 00:00:00.
     */
    private double durationSec = -1;
    private double volumeLevel;
    private boolean muted;
    /**
     * Once set, connectSender refuses to open a connection. It is never cleared, so a shut-down
     * player stays unusable.
     */
    private boolean shutdown;

    /**
     * The arguments are named after the values GoogleCastMediaRenderer's caller passes in those
     * places.
     */
    public CastPlayer(String udn, String host, int port, String friendlyName, boolean isGroup,
                      String receiverAppId, TranscodeClient transcodeClient, HttpClient httpClient, String serverHost,
                      boolean enableVideo, boolean enableAlbumArt, LastChange avTransportLastChange,
                      LastChange renderingControlLastChange) {
        this.udn = udn;
        this.host = host;
        this.port = port;
        this.friendlyName = friendlyName;
        this.isGroup = isGroup;
        this.receiverAppId = receiverAppId;
        this.transcodeClient = transcodeClient;
        this.httpClient = httpClient;
        this.serverHost = serverHost;
        this.enableVideo = enableVideo;
        this.enableAlbumArt = enableAlbumArt;
        this.avTransportLastChange = avTransportLastChange;
        this.renderingControlLastChange = renderingControlLastChange;
        // Publishes the initial NO_MEDIA_PRESENT state and zero volume, so subscribers see values
        // before any contact with the device.
        publishTransport();
        publishVolume();
    }

    /**
     * A listener may rewrite the URI and metadata before they go to the device.
     */
    public void addListener(AbstractRenderer.Factory listener) {
        listeners.add(listener);
    }

    public long getMaxVolume() {
        return MAX_VOLUME;
    }

    public void setMediaUri(URI uri, String metadata) throws Exception {
        String url = uri.toString();
        String didl = metadata;
        // Each listener sees the URL and metadata as rewritten by the listeners before it; a null
        // payload leaves them unchanged.
        for (AbstractRenderer.Factory listener : listeners) {
            XmlPayload payload = listener.rewriteUrlMetadata(url, didl);
            if (payload != null) {
                url = payload.name;
                didl = payload.xml;
            }
        }
        // Built before taking actionLock, so an HTTP content-type lookup or an unsupported type
        // fails without touching the current state or the device.
        Map<String, Object> newMedia = buildMedia(url, didl);

        actionLock.lock();
        try {
            // The previous media is stopped on the device first. A failure there is only logged,
            // so a new URI can still be set.
            if (isLoaded()) {
                try {
                    stopMedia();
                } catch (Exception e) {
                    logWarning("stopping the previous media failed: " + e);
                }
            }
            // connects and launches the receiver app now, so an unreachable device fails this action
            connect();
            synchronized (this) {
                // The original uri and metadata are kept for UPnP queries, while media carries the
                // listener-rewritten URL that goes to the device.
                this.uri = uri;
                this.uriMetadata = metadata;
                this.media = newMedia;
                // With loaded false, the next play sends a LOAD of the new media instead of
                // resuming the old one.
                loaded = false;
                transportState = TransportState.STOPPED;
                positionSec = 0;
                playbackRate = 0;
                durationSec = -1;
                publishTransport();
            }
        } finally {
            actionLock.unlock();
        }
    }

    public void play() throws AVTransportException {
        actionLock.lock();
        try {
            Map<String, Object> toLoad;
            synchronized (this) {
                if (media == null)
                    throw new AVTransportException(ErrorCode.ACTION_FAILED, "no media");
                // null means the media is already loaded, so play only resumes it.
                toLoad = loaded ? null : media;
            }
            if (toLoad == null) {
                DefaultMediaReceiver r = connect();
                // The device answers a play command with a media status, which is applied like any
                // other status.
                onMediaStatus(this.<Map>await(r::play));
                return;
            }
            DefaultMediaReceiver r = connect();
            synchronized (this) {
                // TRANSITIONING is published before the LOAD round trip, which may take up to
                // REQUEST_TIMEOUT_MS.
                transportState = TransportState.TRANSITIONING;
                publishTransport();
            }
            Map status = await(cb -> r.load(toLoad, cb));
            synchronized (this) {
                // mediaSessionId is set before onMediaStatus runs, so the LOAD answer's own status
                // is not rejected as belonging to an older session.
                loaded = true;
                mediaSessionId = status == null ? null : status.get("mediaSessionId");
            }
            onMediaStatus(status);
        } catch (AVTransportException e) {
            throw e;
        } catch (Exception e) {
            // Only timeouts and lost connections drop the connection; a load the device merely
            // refused keeps it.
            connectionFailed(e);
            synchronized (this) {
                // A failed load reverts TRANSITIONING to STOPPED. If a device status has already
                // moved the state on, that state is kept.
                if (!loaded && transportState == TransportState.TRANSITIONING) {
                    transportState = TransportState.STOPPED;
                    publishTransport();
                }
            }
            throw new AVTransportException(ErrorCode.ACTION_FAILED, e.toString());
        } finally {
            actionLock.unlock();
        }
    }

    public void pause() throws AVTransportException {
        mediaCommand(DefaultMediaReceiver::pause);
    }

    public void stop() throws Exception {
        actionLock.lock();
        try {
            if (isLoaded())
                stopMedia();
        } finally {
            actionLock.unlock();
        }
    }

    public void seek(int millis) throws AVTransportException {
        // Cast seeks in seconds: 90500 ms becomes 90.5.
        mediaCommand((r, cb) -> r.seek(millis / 1000.0, cb));
    }

    /**
     * Sends a command to the loaded media and applies the media status the device answers.
     */
    private void mediaCommand(BiConsumer<DefaultMediaReceiver, ResultCallback<Map>> command) throws AVTransportException {
        actionLock.lock();
        try {
            if (!isLoaded())
                throw new AVTransportException(ErrorCode.ACTION_FAILED, "nothing is playing");
            DefaultMediaReceiver r = connect();
            onMediaStatus(this.<Map>await(cb -> command.accept(r, cb)));
        } catch (AVTransportException e) {
            throw e;
        } catch (Exception e) {
            connectionFailed(e);
            throw new AVTransportException(ErrorCode.ACTION_FAILED, e.toString());
        } finally {
            actionLock.unlock();
        }
    }

    public synchronized long getVolume() {
        return Math.round(volumeLevel * MAX_VOLUME);
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public void setVolume(long volume) throws Exception {
        // Clamped, then scaled: 150 becomes 1.0, -5 becomes 0.0, and 42 becomes 0.42.
        double level = Math.max(0, Math.min(MAX_VOLUME, volume)) / (double) MAX_VOLUME;
        actionLock.lock();
        try {
            // Volume and mute act on the receiver itself, so only the connection is needed, not a
            // launched app.
            CastSender s = connectSender();
            onVolume(this.<Map>await(cb -> s.setVolume(level, cb)));
        } catch (Exception e) {
            connectionFailed(e);
            throw e;
        } finally {
            actionLock.unlock();
        }
    }

    public void setMuted(boolean mute) throws Exception {
        actionLock.lock();
        try {
            CastSender s = connectSender();
            onVolume(this.<Map>await(cb -> s.setMuted(mute, cb)));
        } catch (Exception e) {
            connectionFailed(e);
            throw e;
        } finally {
            actionLock.unlock();
        }
    }

    public synchronized MediaInfo getMediaInfo() {
        if (uri == null)
            return new MediaInfo();
        // Always reported as one track, with the duration the device last reported.
        return new MediaInfo(uri.toString(), uriMetadata, new UnsignedIntegerFourBytes(1), durationString(),
                StorageMedium.NETWORK);
    }

    public synchronized TransportInfo getTransportInfo() {
        return new TransportInfo(transportState);
    }

    public synchronized PositionInfo getPositionInfo() {
        if (uri == null)
            return new PositionInfo();
        String position = ModelUtil.toTimeString((long) getPositionSec());
        // Relative and absolute position are given the same value, since the single track is the
        // whole media.
        return new PositionInfo(1, durationString(), uriMetadata, uri.toString(), position, position,
                Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * While loading, Stop and Pause are offered as when playing. NO_MEDIA_PRESENT offers no
     * action.
     */
    public synchronized TransportAction[] getCurrentTransportActions() {
        switch (transportState) {
            case PLAYING:
            case TRANSITIONING:
                return new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
            case PAUSED_PLAYBACK:
                return new TransportAction[]{TransportAction.Play, TransportAction.Stop, TransportAction.Seek};
            case STOPPED:
                return new TransportAction[]{TransportAction.Play};
            default:
                return new TransportAction[0];
        }
    }

    /**
     * Closes the connection to the device; without force, the receiver app is stopped first.
     */
    public void shutdown(boolean force) {
        actionLock.lock();
        try {
            synchronized (this) {
                // Set first, so any later action fails in connectSender instead of reconnecting.
                shutdown = true;
            }
            if (!force && sender != null && receiver != null) {
                try {
                    CastSender s = sender;
                    DefaultMediaReceiver r = receiver;
                    // The receiver app is stopped on the device. A failure there is only logged,
                    // and the connection is closed either way.
                    this.<List<Map>>await(cb -> s.stopApplication(r, cb));
                } catch (Exception e) {
                    logWarning("stopping the receiver app failed: " + e);
                }
            }
            disconnect();
        } finally {
            actionLock.unlock();
        }
    }

    private synchronized boolean isLoaded() {
        return loaded;
    }

    private void stopMedia() throws Exception {
        // Read once, because the castv2 thread may clear receiver at any moment.
        DefaultMediaReceiver r = receiver;
        try {
            if (r != null)
                onMediaStatus(this.<Map>await(r::stop));
        } catch (Exception e) {
            connectionFailed(e);
            throw e;
        } finally {
            // Local state is reset even when the device request fails, so this player always ends
            // stopped. STOPPED is set only when media exists, which keeps NO_MEDIA_PRESENT
            // otherwise.
            synchronized (this) {
                loaded = false;
                if (media != null)
                    transportState = TransportState.STOPPED;
                positionSec = 0;
                playbackRate = 0;
                publishTransport();
            }
        }
    }

    private CastSender connectSender() throws Exception {
        // The fast path reads the volatile field without the monitor. Callers hold actionLock, so
        // meanwhile only the castv2 thread can change it, and only to null.
        if (sender != null)
            return sender;
        synchronized (this) {
            if (shutdown)
                throw new IllegalStateException("shut down");
        }
        CastSender s = new CastSender();
        // Both handlers are registered before connect and receive s, so events from a sender that
        // has since been replaced can be told apart.
        s.on("status", new SingleCallback<Map<String, Object>>() {
            @Override
            protected void onValue(Map<String, Object> status) {
                onReceiverStatus(s, status);
            }
        });
        s.on("error", new SingleCallback<Exception>() {
            @Override
            protected void onValue(Exception error) {
                onConnectionError(s, error);
            }
        });
        s.connect(host, port);
        // Published only after connect succeeds; a failed connect throws with sender still null.
        sender = s;
        return s;
    }

    /**
     * The media receiver app, launched on the device if this player has none: the configured app,
     * else the default media receiver.
     */
    private DefaultMediaReceiver connect() throws Exception {
        // A receiver cleared by an error event or by the app session ending makes this launch the
        // app again.
        if (receiver != null)
            return receiver;
        CastSender s = connectSender();
        DefaultMediaReceiver r;
        try {
            r = this.<DefaultMediaReceiver>await(cb -> s.launch(receiverAppId, DefaultMediaReceiver.class, cb));
        } catch (Exception e) {
            // There is nothing to fall back to when the default app itself was the one that
            // failed, so the error is rethrown.
            if (DEFAULT_MEDIA_RECEIVER_APP_ID.equals(receiverAppId))
                throw e;
            logWarning(String.format("launching receiver app %s failed (%s), using the default media receiver", receiverAppId, e));
            r = this.<DefaultMediaReceiver>await(cb -> s.launch(DEFAULT_MEDIA_RECEIVER_APP_ID, DefaultMediaReceiver.class, cb));
        }
        DefaultMediaReceiver launched = r;
        launched.on("status", new SingleCallback<Map>() {
            @Override
            protected void onValue(Map status) {
                // Statuses from a receiver that has been replaced or cleared are dropped.
                if (receiver == launched)
                    onMediaStatus(status);
            }
        });
        synchronized (this) {
            // The session id comes from the launch parameters; onReceiverStatus looks for it in
            // later statuses.
            receiverSessionId = (String) launched.getParams().get("sessionId");
            receiver = launched;
        }
        logInfo("receiver app session: " + receiverSessionId);
        return launched;
    }

    private void connectionFailed(Exception e) {
        // Counts as a lost connection when the request timed out, an error event already cleared
        // sender, or the message says Not connected. Other failures, such as an error answer from
        // the device, keep the connection.
        if (e instanceof TimeoutException || sender == null || e.getMessage() != null && e.getMessage().contains("Not connected")) {
            logWarning("dropping the connection after: " + e);
            disconnect();
        }
    }

    private void disconnect() {
        CastSender s;
        // Fields are cleared under the monitor, but close is called after leaving it, since the
        // castv2 callbacks take that monitor too.
        synchronized (this) {
            s = sender;
            sender = null;
            receiver = null;
            receiverSessionId = null;
            loaded = false;
            // NO_MEDIA_PRESENT stays as it is, because there is no media to be stopped.
            if (transportState != TransportState.NO_MEDIA_PRESENT)
                transportState = TransportState.STOPPED;
            playbackRate = 0;
            publishTransport();
        }
        if (s != null)
            s.close();
    }

    private void onConnectionError(CastSender s, Exception error) {
        logWarning("connection error: " + error);
        synchronized (this) {
            // An error from a sender that is no longer current changes nothing, and that sender is
            // not closed here.
            if (sender != s)
                return;
            sender = null;
            receiver = null;
            receiverSessionId = null;
            loaded = false;
            if (transportState != TransportState.NO_MEDIA_PRESENT)
                transportState = TransportState.STOPPED;
            playbackRate = 0;
            publishTransport();
        }
        s.close();
    }

    private synchronized void onReceiverStatus(CastSender s, Map<String, Object> status) {
        if (s != sender || status == null)
            return;
        // The receiver status's volume is applied even before any app has been launched.
        Object volume = status.get("volume");
        if (volume instanceof Map)
            onVolume((Map) volume);
        // With no launched app session, there is nothing to look for in the applications list.
        if (receiverSessionId == null)
            return;
        boolean running = false;
        Object applications = status.get("applications");
        if (applications instanceof List) {
            for (Object application : (List) applications) {
                if (application instanceof Map && receiverSessionId.equals(((Map) application).get("sessionId")))
                    running = true;
            }
        }
        if (!running) {
            // another sender took the device over: the receiver app and its media are gone
            logInfo("receiver app session ended: " + receiverSessionId);
            receiver = null;
            receiverSessionId = null;
            loaded = false;
            if (media != null)
                transportState = TransportState.STOPPED;
            playbackRate = 0;
            publishTransport();
        }
    }

    private synchronized void onVolume(Map volume) {
        if (volume == null)
            return;
        // Each value is taken only when present with the right type, so a partial update keeps the
        // other value.
        if (volume.get("level") instanceof Number)
            volumeLevel = ((Number) volume.get("level")).doubleValue();
        if (volume.get("muted") instanceof Boolean)
            muted = (Boolean) volume.get("muted");
        publishVolume();
    }

    private synchronized void onMediaStatus(Map status) {
        // a status of an earlier media session (e.g. the one stopped for this load) is old news
        if (status == null || mediaSessionId != null && status.get("mediaSessionId") != null
                && !mediaSessionId.equals(status.get("mediaSessionId")))
            return;
        if (status.get("currentTime") instanceof Number) {
            positionSec = ((Number) status.get("currentTime")).doubleValue();
            // The report time is kept with the position, so getPositionSec can advance it while
            // playing.
            positionTimeMillis = TimeSource.INSTANCE.realtimeMillis();
        }
        Object mediaInfo = status.get("media");
        if (mediaInfo instanceof Map && ((Map) mediaInfo).get("duration") instanceof Number)
            durationSec = ((Number) ((Map) mediaInfo).get("duration")).doubleValue();
        String playerState = (String) status.get("playerState");
        if ("PLAYING".equals(playerState)) {
            transportState = TransportState.PLAYING;
            // A missing playbackRate counts as normal speed, 1.
            playbackRate = status.get("playbackRate") instanceof Number ? ((Number) status.get("playbackRate")).doubleValue() : 1;
        } else if ("BUFFERING".equals(playerState)) {
            transportState = TransportState.TRANSITIONING;
            playbackRate = 0;
        } else if ("PAUSED".equals(playerState)) {
            transportState = TransportState.PAUSED_PLAYBACK;
            playbackRate = 0;
        } else if ("IDLE".equals(playerState)) {
            // the media session has ended (finished, stopped, failed): a new Play loads it again
            transportState = TransportState.STOPPED;
            loaded = false;
            playbackRate = 0;
            // After a finished track the position goes back to 0; after a stop or an error the
            // last position is kept.
            if ("FINISHED".equals(status.get("idleReason")))
                positionSec = 0;
        }
        publishTransport();
    }

    private double getPositionSec() {
        double position = positionSec;
        // Callers hold the monitor. Example: 30 s reported at rate 1 and read 2500 ms later gives
        // 32.5 s. With a 31 s duration, the result is capped to 31.
        if (playbackRate > 0)
            position += playbackRate * (TimeSource.INSTANCE.realtimeMillis() - positionTimeMillis) / 1000.0;
        if (durationSec > 0)
            position = Math.min(position, durationSec);
        return position;
    }

    private String durationString() {
        // Rounded to whole seconds: 215.6 s gives 00:03:36.
        return durationSec < 0 ? "00:00:00" : ModelUtil.toTimeString(Math.round(durationSec));
    }

    private synchronized void publishTransport() {
        String uriString = uri == null ? "" : uri.toString();
        String metadata = uriMetadata == null ? "" : uriMetadata;
        String duration = durationString();
        // All variables are set together under instance id 0, whatever changed. NumberOfTracks is
        // 0 only while no URI is set.
        avTransportLastChange.setEventedValue(0,
                new AVTransportVariable.TransportState(transportState),
                new AVTransportVariable.CurrentTransportActions(getCurrentTransportActions()),
                new AVTransportVariable.AVTransportURI(uri),
                new AVTransportVariable.CurrentTrackURI(uri),
                new AVTransportVariable.AVTransportURIMetaData(metadata),
                new AVTransportVariable.CurrentTrackMetaData(metadata),
                new AVTransportVariable.CurrentMediaDuration(duration),
                new AVTransportVariable.CurrentTrackDuration(duration),
                new AVTransportVariable.NumberOfTracks(new UnsignedIntegerFourBytes(uriString.isEmpty() ? 0 : 1)));
    }

    private synchronized void publishVolume() {
        // The volume is published as the rounded 0 to 100 value from getVolume.
        renderingControlLastChange.setEventedValue(0,
                new RenderingControlVariable.Volume(new ChannelVolume(Channel.Master, (int) getVolume())),
                new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, muted)));
    }

    /**
     * The LOAD media of url: content type from the metadata's resource, else from the URL or the
     * server; titles and, with album art enabled, the cover from the metadata.
     */
    Map<String, Object> buildMedia(String url, String didl) throws Exception {
        DIDLItem item = null;
        if (didl != null && !didl.isEmpty()) {
            try {
                // Only the first DIDL-Lite item is used. Unparsable metadata is logged, and the
                // media is then built from the URL alone.
                List<DIDLItem> items = DIDLLite.create(didl).getItems();
                if (!items.isEmpty())
                    item = items.get(0);
            } catch (Exception e) {
                logWarning("cannot parse metadata: " + e);
            }
        }

        String mimeType = null;
        if (item != null) {
            // The resource whose URL matches is preferred; otherwise the first resource is used.
            Resource resource = item.findResource(url);
            if (resource == null && !item.getResources().isEmpty())
                resource = item.getResources().get(0);
            if (resource != null && resource.getProtocolInfo() != null) {
                try {
                    mimeType = new ProtocolInfo(resource.getProtocolInfo()).getContentFormat();
                } catch (RuntimeException e) {
                    logWarning("bad protocolInfo: " + resource.getProtocolInfo());
                }
            }
        }
        // An empty or * content format gives no type, so the type is looked up from the URL, then
        // by asking the server with a 5000 ms timeout.
        if (mimeType == null || mimeType.isEmpty() || "*".equals(mimeType))
            mimeType = MimeTypes.getMimeTypeFromUrl(url);
        if (mimeType == null && httpClient != null)
            mimeType = HttpUtils.getContentType(httpClient, url, null, 5000);
        if (mimeType == null)
            throw new Exception("unknown content type: " + url);
        mimeType = mimeType.toLowerCase(Locale.ROOT);

        // Images count as video here, so both need enableVideo.
        boolean video = mimeType.startsWith("video/") || mimeType.startsWith("image/");
        if (video && !enableVideo)
            throw new Exception("video and images are not enabled for this device: " + mimeType);

        String contentId = url;
        String contentType = mimeType;
        if (transcodeClient != null && TRANSCODED_MIME_TYPES.contains(mimeType)) {
            contentId = String.format(Locale.ROOT, "%s/chromecast/transcode?url=%s&ext=%s&deviceUDN=%s",
                    transcodeClient.getBaseUrl(), encode(url), encode(MimeTypes.toExtension(mimeType)), encode(udn));
            contentType = "audio/wav";
        }

        Map<String, Object> metadata = new HashMap<>();
        // metadataType 4, 1 and 3 are the Cast photo, movie and music track metadata types.
        if (mimeType.startsWith("image/"))
            metadata.put("metadataType", 4);
        else if (mimeType.startsWith("video/"))
            metadata.put("metadataType", 1);
        else
            metadata.put("metadataType", 3);
        if (item != null) {
            putIfNotNull(metadata, "title", item.getTitle());
            putIfNotNull(metadata, "artist", item.getArtist());
            putIfNotNull(metadata, "albumName", item.getAlbum());
            if (enableAlbumArt && item.getAlbumArtURI() != null) {
                List<Map<String, Object>> images = new ArrayList<>();
                Map<String, Object> image = new HashMap<>();
                image.put("url", item.getAlbumArtURI());
                images.add(image);
                metadata.put("images", images);
            }
        }

        Map<String, Object> media = new HashMap<>();
        media.put("contentId", contentId);
        media.put("contentType", contentType);
        // BUFFERED marks a stream of known length, as opposed to LIVE.
        media.put("streamType", "BUFFERED");
        media.put("metadata", metadata);
        return media;
    }

    private static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null)
            map.put(key, value);
    }

    private static String encode(String s) {
        // A null becomes an empty parameter value rather than failing.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /**
     * Sends a request through castv2 and waits for its callback.
     */
    private <T> T await(Consumer<ResultCallback<T>> request) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // The callback may run on the castv2 thread; the future hands its error or value back to
        // the thread waiting here.
        request.accept(new ResultCallback<T>() {
            @Override
            protected void onResult(Exception error, T value) {
                if (error != null)
                    result.completeExceptionally(error);
                else
                    result.complete(value);
            }
        });
        try {
            // A TimeoutException after REQUEST_TIMEOUT_MS reaches the caller even though the
            // request may still be answered later.
            return result.get(REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // The callback's own exception is unwrapped, so callers and connectionFailed see its
            // original type and message, such as Not connected.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private void logWarning(String msg) {
        logger.warning(String.format("%s: %s", friendlyName, msg));
    }

    private void logInfo(String msg) {
        logger.info(String.format("%s: %s", friendlyName, msg));
    }
}
