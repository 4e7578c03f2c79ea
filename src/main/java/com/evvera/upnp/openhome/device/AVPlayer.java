/*
 * Adapts a UPnP AV renderer to the OpenHome renderer interface. Commands such as play, pause,
 * stop, seek and volume go through an AvRenderer. Renderer callbacks for volume, mute and position
 * are cached in fields and passed on to the single listener of each kind. Transport-state changes
 * reach onTransportStateChanged through a Playlist listener, which decides whether a track ended
 * and then moves to the URI stored by setNextUri, either by running play on a single playback
 * thread or by only notifying. play, pause and stop hold the AVTransport lock, send the action and
 * poll until the expected state is reported, recording it through setTransportState.
 */
package com.evvera.upnp.openhome.device;

import com.evvera.common.utils.HttpCalls;
import com.evvera.common.utils.MimeTypes;
import com.evvera.common.utils.NetFileUtils;
import com.evvera.common.utils.Stopwatch;
import com.evvera.common.utils.TaskExecutors;
import com.evvera.common.utils.TaskRunner;
import com.evvera.common.utils.TimeSource;
import com.evvera.upnp.av.AvRenderer;
import com.evvera.upnp.av.service.AVTransportService;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.BadXmlException;
import com.evvera.upnp.common.XmlPayload;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.LinnDSListener;
import com.evvera.upnp.linn.LinnPlayback;
import com.evvera.upnp.linn.LinnPlayback.TransportState;
import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.evvera.upnp.linn.davaar.DavaarOAuthService;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.openhome.OpenHomeDevice.RendererBase;
import com.evvera.upnp.openhome.OpenHomeRenderer;
import com.evvera.upnp.playlist.Playlist;
import com.evvera.upnp.servlets.FfmpegPCMDecodeServlet;
import com.evvera.upnp.utils.DlnaProfileRegistry;
import com.evvera.upnp.utils.action.SyncActionCallback;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.MimeTypeInfo;
import com.evvera.upnp.utils.didl.ProtocolInfoException;
import com.evvera.upnp.utils.didl.Resource;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import org.seamless.util.Throwables;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.support.model.TransportAction;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Registered with the AvRenderer in the constructor as its LinnDSListener; several of those
 * callbacks are left empty here.
 */
public class AVPlayer implements LinnDSListener, OpenHomeRenderer  {

    private static final Logger LOG = Logger.getLogger(AVPlayer.class.getName());

    AvRenderer renderer;
    /**
     * Each add*Listener method replaces the listener held here, so only the last registered one of
     * each kind is called; every use checks for null.
     */
    VolumeListener volumeListener;
    StateListener trackListener;
    PositionListener positionListener;
    LengthListener lengthListener;
    MetadataListener metadataListener;
    /**
     * May be null; the transcoding factory is installed only when it is non-null and has an FFmpeg
     * service, and transcodeUrlMetadata relies on that.
     */
    final RendererBase options;

    /**
     * Written by renderer callbacks and read by the getters on other threads, hence volatile.
     */
    volatile long volume;
    volatile long duration;
    volatile long position;
    volatile boolean muted;

    /**
     * Last state recorded by setTransportState, starting as null; play reads it to choose between
     * resume and restart, and onTransportStateChanged reads it to detect the end of a track.
     */
    TransportState transportState;

    TransportListener transportListener;
    /**
     * Forwards state changes from the renderer's playback info into onTransportStateChanged.
     */
    class TransportListener extends Playlist.Listener {
        @Override
        public void onStateChanged(TransportState newState) {
            onTransportStateChanged(newState);
        }
    }

    /**
     * currentUri and currentMetadata hold the values after UrlRewriter rewriting; play sends these
     * to the renderer.
     */
    String currentUri;
    String currentMetadata;
    /**
     * A null nextUri means there is no item to advance to when the current track ends.
     */
    String nextUri;
    String nextMetadata;
    /**
     * When false, setNextUri still stores the next item locally but does not hand it to the
     * renderer.
     */
    boolean gaplessEnabled;
    /**
     * When true, a track advances only if the renderer still reports currentUri as its track URI,
     * so a stop after another controller loaded different content does not advance.
     */
    boolean detectExternalStop;
    /**
     * Set by pause() on gapless renderers so that a Paused event within 1000 ms is taken as a
     * requested pause and not as the end of a track.
     */
    Stopwatch pauseTimer;
    // started when play has the renderer playing: the Stopped event of its own Stop can arrive after that
    Stopwatch restartTimer;

    private final TaskRunner taskRunner = TaskRunner.create();
    /**
     * Single thread, so at most one play of the next item runs at a time, outside the synchronized
     * event handler.
     */
    private final ExecutorService executor;

    @Override
    public void setGaplessEnabled(boolean b) {
        gaplessEnabled = b;
        logInfo("enabled gapless: " + b);
    }

    @Override
    public void setDetectExternalStop(boolean b) {
        detectExternalStop = b;
        logInfo("detect external stop: " + b);
    }


    /**
     * Throws if the renderer cannot be controlled. The transcoding factory is installed only when
     * options provide an FFmpeg service, because transcodeUrlMetadata needs that service.
     */
    public AVPlayer(ControlPoint controlPoint, Device device, String friendlyName, RendererBase options) throws Exception {
        renderer = new AvRenderer(controlPoint, device);
        if(!renderer.isControllable()) {
            throw new Exception("UPnP AV renderer cannot be controlled. If this is a WMP renderer make sure you enabled remote control in WMP.");
        }
        this.options = options;

        if(friendlyName != null) {
            renderer.setFriendlyName(friendlyName);
        }

        // Eventing for AVTransport starts off; setUseEventing can turn it back on later.
        renderer.setControlled(true);
        renderer.setAvTransportEventing(false);

        renderer.addListener(this);

        transportListener = new TransportListener();
        renderer.getPlaybackInfo().addListener(transportListener);

        renderer.activate(false);

        // Transcoding defaults come from the renderer's reported capabilities; the setters further
        // down can override them.
        maxSamplerate = renderer.getMaxSampleRate();
        convertTo16Bit = !renderer.supports24Bit();
        downmixToStereo = !renderer.supportsMultichannel();

        if(options != null && options.getFfmpegService() != null) {
            renderer.setFactory(new AbstractRenderer.Factory(null) {
                @Override
                public XmlPayload rewriteUrlMetadata(String uri, String metadata) {
                    return transcodeUrlMetadata(uri, metadata);
                }
            });
        }
        String playbackThreadName = String.format("AVPlayer-Playback-%s", renderer.getFriendlyName());
        executor = TaskExecutors.newSingleThreadExecutor(playbackThreadName);
    }

    @Override
    public void shutdown() {
        // Detaches from the renderer before shutting the playback executor down, so new state
        // events stop queuing plays of the next item while it shuts down.
        renderer.deactivate();
        renderer.getPlaybackInfo().removeListener(transportListener);
        renderer.removeListener(this);
        TaskExecutors.shutdownExecutor(executor, 2000L);
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getVolume() {
        return volume;
    }

    @Override
    public long getMaxVolume() {
        return renderer.getMaxVolume();
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public String getProtocolInfo() {
        // Builds one protocol-info entry per renderer MIME type, e.g. [audio/mpeg, audio/flac]
        // gives "http-get:*:audio/mpeg:*,http-get:*:audio/flac:*"; an empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (String mimeType : renderer.getMimeTypes()) {
            sb.append(sb.length() == 0 ? "" : ",").append("http-get:*:").append(mimeType).append(":*");
        }
        return sb.toString();
    }

    @Override
    public void setVolume(long val) throws ActionException {
            // The cast to int truncates values outside the int range.
            renderer.setVolume((int)val);
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public void setMuted(boolean val) throws ActionException  {
        renderer.setMute(val);
    }

    @Override public boolean isGaplessSupported() {
        return renderer.supportsSetNextPlayItem();
    }

    @Override public void addVolumeListener(VolumeListener volumeListener) {
        this.volumeListener = volumeListener;
    }

    @Override public void addPositionListener(PositionListener positionListener) {
        this.positionListener = positionListener;
    }

    @Override public void addLengthListener(LengthListener lengthListener) {
        this.lengthListener = lengthListener;
    }

    @Override public void addStateListener(StateListener trackListener) {
        this.trackListener = trackListener;
    }

    @Override public void addMetadataListener(MetadataListener metadataListener) {
        this.metadataListener = metadataListener;
    }

    @Override public String getUri()  {
        return renderer.getUri();
    }

    @Override
    public void onDavaarStatus(LinnDS linnDS, String s, DavaarCredentialsService.Status status) {}

    @Override
    public void onServiceStatus(LinnDS linnDS, DavaarOAuthService.ServiceStatusResult serviceStatusResult) {

    }

    @Override
    public void onStandbyChanged(boolean standby) {}

    @Override
    public void onEnabledChanged(boolean enabled) {

    }

    @Override
    public void onItemChanged(DIDLItem item) {

    }

    @Override
    public void onDetailsChanged(InfoService.Details details) {

    }

    @Override
    public void onVolumeChanged(long volume) {
        // The value is cached before notifying, so a listener that calls getVolume sees the new
        // value.
        this.volume = volume;
        if(volumeListener != null) {
            volumeListener.onVolumeChanged(this.volume);
        }
    }

    @Override
    public void onMuteChanged(boolean muted) {
        this.muted = muted;
        if(volumeListener != null) {
            volumeListener.onMuteChanged(muted);
        }
    }

    @Override
    public void onPositionChanged(long position, long duration) {
        // The duration goes to both listeners, while only positionListener also receives the
        // position.
        this.duration = duration;
        this.position = position;
        if(positionListener != null) {
            positionListener.OnPlayingPositionChanged(position);
            positionListener.OnPlayingLengthChanged(duration);
        }
        if(lengthListener != null) {
            lengthListener.OnPlayingLengthChanged(duration);
        }
    }

    @Override
    public void onSourceChanged(Source source, LinnPlayback linnPlayback) {

    }

    @Override
    public void onShuffleChanged(boolean shuffle) {
    }

    @Override
    public void onActionsChanged(TransportAction[] actions) {
    }

    @Override
    public void onBadXml(BadXmlException e) {
    }

    @Override
    public int getFlags() {
        return 65535;
    }

    /**
     * Synchronized on the same monitor as play, pause, stop, setUri and setNextUri, so an event
     * that arrives while play is polling for up to 15 s waits until play returns.
     */
    synchronized protected void onTransportStateChanged(TransportState newState) {

        // waitForTransportState records states it sees through polling, so the renderer's later
        // event for the same state is dropped here and does not count as a state change.
        if (newState == transportState) {
            return;
        }

        // A track counts as ended when the renderer goes from Playing or Transitioning to Stopped,
        // or to Paused on a gapless renderer. The Paused case applies only if no pause was
        // requested through pause() in the last 1000 ms (pauseTimer null or older), so a pause we
        // asked for is not taken as end of track.
        if((newState == LinnPlayback.TransportState.Stopped || (newState == LinnPlayback.TransportState.Paused && renderer.supportsGapless() && (pauseTimer == null || pauseTimer.getElapsedMillis() > 1000))) &&
                (transportState == LinnPlayback.TransportState.Playing || transportState == LinnPlayback.TransportState.Transitioning))  {
            // track ended normally

            if (restartTimer != null && restartTimer.getElapsedMillis() < 2000 && isRendererPlaying()) {
                // A Stopped or Paused event within 2000 ms of a play that reached Playing is
                // checked against a fresh GetTransportInfo; if that reports Playing or
                // Transitioning, the event is dropped and transportState is left unchanged.
                logInfo("ignoring a Stopped event of the last restart: the renderer is playing");
                return;
            }

            // Defaults to true, so with detectExternalStop off, or with no position info or track
            // URI, the track advances.
            boolean canTrackAdvance = true;
            AVTransportService.PositionInfo positionInfo;

            positionInfo = renderer.getPositionInfo();

            if(detectExternalStop) {
                if(positionInfo == null) {
                    logInfo("track advance enabled: null PositionInfo");
                }
                else if(positionInfo.trackURI == null) {
                    logInfo("track advance enabled: null trackURI");
                }
                else {
                    // For example, if another control point loaded a different URI, the reported
                    // trackURI does not equal currentUri and the advance is skipped.
                    canTrackAdvance = positionInfo.trackURI.equals(currentUri);
                }
            }

            if (!canTrackAdvance) {
                // The state is still recorded at the end of the method, so listeners see the stop.
                logInfo(String.format("track advance disabled: %s != %s", positionInfo.trackURI, currentUri));
            }
            else if (nextUri != null) {
                // Makes the next item current, passing it through the UrlRewriter again, before it
                // is started or announced.
                setUri(nextUri, nextMetadata);

                if (!renderer.isGaplessTransportStateChange()) {
                    // Clears the next item so a later end of track does not start it a second
                    // time; with gapless active this also sends a null next item to the renderer.
                    setNextUri(null, null);
                    // Playback runs on the single playback thread, so this synchronized handler
                    // returns and releases the lock. play is synchronized too and polls the
                    // renderer for seconds. play's waits record the new state, which is why
                    // this path returns without calling setTransportState.
                    executor.execute(() -> {
                        // play(true) starts the new currentUri from the beginning; onTrackAdvance
                        // is sent only after play succeeds.
                        logInfo("playing next item");
                        try {
                            play(true);
                            taskRunner.run(() -> {
                                if (trackListener != null) {
                                    trackListener.onTrackAdvance();
                                }
                            });
                        } catch (Exception e) {
                            logWarning(String.format("cannot play next item: %s: %s", currentUri, e.getMessage()));
                            //execution of above play might be interrupted during shutdown
                            if (!(e instanceof SyncActionCallback.InterruptedActionException))
                                setTransportState(newState);
                        }
                    });
                    return;
                }
                //for DLNA-only, do not call play (start another task) but notify
                LOG.info("gapless TransportState change");
                if (trackListener != null) {
                    trackListener.onTrackAdvance();
                }
            } else {
                logInfo("no next item to play");
            }
        }
        // Reached for every change that did not return earlier, including changes that are not an
        // end of track, such as Stopped to Playing.
        setTransportState(newState);
    }

    /**
     * Maps a change to listener calls: Paused to Playing or Transitioning gives
     * onPausedChanged(false), Stopped to Playing gives onStoppedChanged(false), Paused gives
     * onPausedChanged(true), and any other state gives onStoppedChanged(true).
     */
    private void notifyTransportChanged(TransportState oldState, TransportState newState) {
        if (trackListener == null) {
            return;
        }

        switch (newState) {
            case Transitioning:
            case Playing:
                if(oldState == LinnPlayback.TransportState.Paused) {
                    trackListener.onPausedChanged(false);
                } else  {
                    trackListener.onStoppedChanged(false);
                }
                return;
            case Paused:
                trackListener.onPausedChanged(true);
                return;
            default:
                    trackListener.onStoppedChanged(true);
        }
    }

    /**
     * Notifies before assigning so notifyTransportChanged can compare against the old state;
     * re-entered from waitForTransportState while play, pause or stop already hold the monitor.
     */
    private synchronized void setTransportState(TransportState newState) {
        if (transportState == newState) {
            return;
        }

        logInfo("TransportState: " + newState);

        notifyTransportChanged(transportState, newState);

        if  (metadataListener != null) {
            // The metadata listener hears only about Playing and Stopped, and receives the current
            // URI and metadata with them.
            if (newState == LinnPlayback.TransportState.Playing || newState == LinnPlayback.TransportState.Stopped) {
                metadataListener.onMetadataChanged(currentUri, currentMetadata, newState);
            }
        }

        transportState = newState;
    }

    /**
     * Any ActionException counts as not playing, so the Stopped event is then handled as an end of
     * track.
     */
    private boolean isRendererPlaying() {
        try {
            TransportState ts = fetchTransportState();
            return ts == LinnPlayback.TransportState.Playing || ts == LinnPlayback.TransportState.Transitioning;
        } catch (ActionException e) {
            return false;
        }
    }

    private TransportState fetchTransportState() throws ActionException {
        // Uppercases with Locale.ROOT so the mapping to TransportState does not depend on the
        // default locale.
        return  AvRenderer.toTransportState(renderer.getAvTransport().getTransportInfo(5000).transportState.toUpperCase(Locale.ROOT));
    }

    /**
     * Polls every 100 ms until the state matches; the deadline is checked only after a sleep, so
     * at least one fetch happens, and 15000 ms allows about 150 polls plus the time of each call.
     * On success it records the state itself, which makes the renderer's own event for that state
     * a duplicate.
     */
    private void waitForTransportState(TransportState desiredTransportState, int timeoutMs) throws ActionException {
        long waitUntil = TimeSource.INSTANCE.realtimeMillis() + timeoutMs;

        logInfo(String.format("waitForTransportState: waiting for %s", desiredTransportState));

        TransportState ts;
        do {
            ts = fetchTransportState();
            if (ts == desiredTransportState) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                // play catches this subtype and skips unlocking AVTransport.
                throw new SyncActionCallback.InterruptedActionException(String.format("interrupted waiting for %s", desiredTransportState));
            }
            if (TimeSource.INSTANCE.realtimeMillis() > waitUntil) {
                String s = String.format("timeout waiting for %s", desiredTransportState);
                logInfo(s);
                throw new ActionException(ErrorCode.ACTION_FAILED, s);
            }
        } while (true);
        logInfo(String.format("waitForTransportState: done waiting for %s", desiredTransportState));
        setTransportState(desiredTransportState);
    }

    /**
     * 0 never rewrites; 2 always rewrites; 1 rewrites when the decode changed the audio or the
     * renderer lacks the source content type; any other value rewrites only when the audio changed
     * (see the check after the decode request).
     */
    int transcodeMode = 0; // disabled
    boolean convertTo16Bit;
    boolean downmixToStereo;
    String replayGain = "drop";
    String audioFilter;

    /**
     * 0 takes L16 and WAV support from the renderer's MIME types, 1 forces WAV, 2 forces L16;
     * other values leave both flags at their defaults.
     */
    int wavMode = 0; //auto
    int maxSamplerate;

    /**
     * These settings apply from the next transcodeUrlMetadata call; URIs already rewritten are not
     * redone.
     */
    public void setMaxSamplerate(int maxSamplerate) {
        this.maxSamplerate = maxSamplerate;
    }

    public void setConvert24BitTo16Bit(boolean b) {
        convertTo16Bit = b;
    }

    public void setDownmixToStereo(boolean b) {
        downmixToStereo = b;
    }

    public void setReplayGain(String gain) {
        replayGain = gain;
    }

    public void setAudioFilter(String audioFilter) {
        this.audioFilter = audioFilter;
    }

    public void setTranscodeMode(int mode) {
        transcodeMode = mode;
    }

    public void setWavMode(int val) {
        wavMode = val;
    }

    @Override
    public String getDefaultRequestProfile() {
        return renderer.getUdn();
    }

    /**
     * A null return means the URL and metadata are used unchanged; each failure logs and returns
     * null instead of throwing.
     */
    private XmlPayload transcodeUrlMetadata(String url, String metadata)  {
        if(transcodeMode == 0) {
            return null;
        }

        DIDLLite didl;

        try {
            didl = DIDLLite.create(metadata);
        } catch (Exception e) {
            LOG.warning("rewriteUrlMetadataFFmpegTranscode: cannot create DIDL: " + e);
            return null;
        }

        if (didl.getItems().isEmpty()) {
            LOG.warning("rewriteUrlMetadataFFmpegTranscode: no item in DIDL: " + metadata);
            return null;
        }

        // Only the first DIDL item is considered.
        DIDLItem item = (DIDLItem) didl.getItems().get(0);
        // A video item on a renderer without video support is reclassified to the music class
        // before the audio check below.
        if (item.isVideo() && !renderer.supportsVideo()) {
            LOG.info("rewriteUrlMetadataFFmpegTranscode: item changed from video to music class");
            item.setUpnpClassId(DIDLItem.ITEM_MUSIC);
        }
        if (!item.isAudio()) {
            return null;
        }

        // Audio Cast items are not transcoded
        if("audio_cast".equals(item.getId())) {
            LOG.info("rewriteUrlMetadataFFmpegTranscode: not handling Audio Cast item");
            return null;
        }

        Resource resource = item.findResource(url);
        if(resource == null) {
            LOG.warning("rewriteUrlMetadataFFmpegTranscode: no resource found");
            return null;
        }

        // The content type stays null when the protocol info cannot be parsed; the extension is
        // then taken from the resource URI instead of the MIME type.
        String contentType = null;
        try {
            contentType = new MimeTypeInfo(resource.getProtocolInfo()).getContentType();
        } catch (ProtocolInfoException e) {
            LOG.info("rewriteUrlMetadataFFmpegTranscode: " + Throwables.getSafeMessage(e));
        }

        List<String> mimeTypes = renderer.getMimeTypes();

        FfmpegPCMDecodeServlet.FFmpegPCMDecodeParams params = new FfmpegPCMDecodeServlet.FFmpegPCMDecodeParams();
        FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo decodeInfo;

        params.convert24BitTo16Bit = convertTo16Bit;
        params.convertMonoToStereo = true;
        params.downmixMultichannelToStereo = downmixToStereo;
        params.ext = contentType == null ? NetFileUtils.getFileExtension(resource.getURI()) : MimeTypes.toExtension(contentType);
        params.forcedSamplerate = -1;
        params.maxSamplerate = maxSamplerate;
        params.defaultSamplerate = params.maxSamplerate;
        // ReplayGain mode and filter come from the setters; the item's own track gain and peak are
        // used only when the metadata carries them.
        params.padEndOfTrack = true;
        params.replaygain = replayGain;
        // use the item's ReplayGain track gain and peak, if any
        DIDLItem.ReplayGainMetadata replayGainMetadata = item.getReplayGainMetadata();
        if(replayGainMetadata != null) {
            params.forcedTrackGain = replayGainMetadata.trackGain;
            params.trackPeak = replayGainMetadata.trackPeak;
        }
        params.audioFilter = audioFilter;
        params.soxResamplePrecision = Integer.parseInt("28");
        params.url = url;
        params.itemId = item.getId();
        params.rendererIpAddress = renderer.getHost();
        params.rendererUdn = renderer.getUdn();
        params.supportsL24 = renderer.supportsL24();

        // In auto mode, lowercase "audio/l16" and "audio/wav" must appear exactly in the
        // renderer's list.
        switch (wavMode){
            case 0:
                params.supportsL16 = mimeTypes.contains("audio/l16");
                params.supportsWAV = mimeTypes.contains("audio/wav");
                break;
            case 1:
                params.supportsL16 = false;
                params.supportsWAV = true;
                break;
            case 2:
                params.supportsL16 = true;
                params.supportsWAV = false;
                break;
        }

        final String uri;

        try {
            // The decode request is made before deciding whether to rewrite, because the decision
            // needs decodeInfo.isAudioChanged.
            decodeInfo = HttpCalls.execute(options.getFfmpegService().buildRequest(params));
        } catch (IOException e) {
            LOG.warning(String.format("rewriteUrlMetadataFFmpegTranscode failed: %s", Throwables.getSafeMessage(e)));
            return null;
        }

        // contains is an exact match, so the content type is lowercased first, e.g. "audio/FLAC"
        // then matches "audio/flac".
        boolean playbackContentTypeSupported = contentType != null && mimeTypes.contains(contentType.toLowerCase(Locale.ROOT));
        // For example, in mode 1 an unchanged audio/flac that the renderer lists returns null,
        // while an unchanged type the renderer does not list is rewritten.
        if (!decodeInfo.isAudioChanged && transcodeMode != 2 && (playbackContentTypeSupported || transcodeMode != 1)) {
            return null;
        }

        // The resource is changed in place to describe the decoder output, so the item's new DIDL
        // carries the decode URL and its format.
        String newProtocolInfo = DlnaProfileRegistry.getProtocolInfo(decodeInfo.contentType).toString();
        resource.setProtocolInfo(newProtocolInfo);
        resource.setBitsPerSample((long) decodeInfo.bitsPerSample);
        resource.setSampleFrequency((long) decodeInfo.samplerate);
        resource.setNrAudioChannels((long) decodeInfo.channels);
        // The DIDL bitrate attribute is in bytes per second, matching bytesPerSecond.
        resource.setBitrate((long) decodeInfo.bytesPerSecond);
        resource.setURI(decodeInfo.decodeUrl);

        try {
            return new XmlPayload(decodeInfo.decodeUrl, item.toDIDL(null));
        } catch (Exception e) {
            LOG.warning("rewriteUrlMetadataFFmpegTranscode: toDIDL error: " + e);
            return null;
        }
    }

    /**
     * <p>
     * Starts the current item, or resumes it when paused and restart is false.
     * </p>
     *
     * @param restart whether to start the item from the beginning, or resume from pause
     * @throws org.jupnp.model.action.ActionException  if AVTransport.play action error occurred
     * @throws java.io.IOException upon error reading resources
     */
    @Override
    synchronized public void play(boolean restart) throws IOException, ActionException, XmlPullParserException {
        boolean interrupted = false;
        // The AVTransport lock is held from here until the finally block, across stop, URI setting
        // and play.
        AVTransportService avTransport = renderer.getAvTransport();
        try {
            avTransport.lock();

            // Resumes only when not restarting and the recorded state is Paused; otherwise the
            // full stop, set URI, play sequence follows.
            if(!restart && transportState == LinnPlayback.TransportState.Paused) {
                avTransport.play();
                waitForTransportState(LinnPlayback.TransportState.Playing, 15000);
                return;
            }

            // Parsed from currentMetadata, which already holds any UrlRewriter output.
            DIDLItem item = DIDLItem.fromDIDL(currentMetadata);

            try {
                avTransport.stop();
                waitForTransportState(LinnPlayback.TransportState.Stopped, 15000);
            } catch (ActionException actionFailure) {
                // A failed Stop is logged and play carries on; the UPnP error code is appended
                // unless it is -1.
                String msg = actionFailure.getMessage();
                if (actionFailure.getErrorCode() != -1) {
                    msg += String.format(Locale.ROOT, " (code: %d)", actionFailure.getErrorCode());
                }
                logWarning("play: Stop action failed: " + msg);
            }

            renderer.setAvTransportUri(item, currentUri, null, false);

            int delay;

            // Delay between setting the URI and sending Play depends on the renderer kind: none,
            // AvRenderer.defaultTimeout, 1000 ms, or 100 ms by default.
            if (renderer.isBubbleUpnp()) {
                delay = 0;
            } else if (renderer.isXbox360()) {
                delay = AvRenderer.defaultTimeout;
            } else if (renderer.isSonyBluray()) {
                delay = 1000;
            } else {
                delay = 100;
            }

            if (delay > 0) {
                logInfo(String.format("play: waiting %s ms...", delay));
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                    throw new SyncActionCallback.InterruptedActionException("play: delay interrupted");
                }
            }

            avTransport.play();

            waitForTransportState(LinnPlayback.TransportState.Playing, 15000);
            // Started only after Playing is confirmed, so onTransportStateChanged can drop a late
            // Stopped from the Stop sent above.
            restartTimer = new Stopwatch();

        } catch (SyncActionCallback.InterruptedActionException e) {
            // The interruption is rethrown after being flagged so the finally block leaves the
            // lock held.
            LOG.info("AVPlayer.play interrupted");
            interrupted = true;
            throw e;
        }
        finally {
            //do not unlock in case the execution is interrupted during the shutdown
            if(!interrupted) {
                avTransport.unlock();
            }
        }
    }

    /**
     * <p>
     * Pauses playback. To continue, use play(false)
     * </p>
     *
     * @see #play(boolean)
     * @throws org.jupnp.model.action.ActionException  if AVTransport.pause action error occurred
     */
    @Override
    public synchronized void pause() throws ActionException {
        try {
            renderer.getAvTransport().lock();

            // The timer starts before the pause is sent, so the Paused event that follows is
            // already within the 1000 ms window.
            if (renderer.supportsGapless()) {
                taskRunner.run(() ->
                        pauseTimer = new Stopwatch()
                );
            }
            // The pause request itself goes through renderer.pause(). The method then waits up
            // to 15 s for Paused.
            renderer.pause();
            waitForTransportState(LinnPlayback.TransportState.Paused, 15000);
        } catch (ActionException e) {
            if (renderer.supportsGapless()) {
                // Clearing the timer on failure lets a later Paused event count as the end of a
                // track again.
                taskRunner.run(() -> pauseTimer = null);
            }
            throw e;
        }
        finally {
            // Unlocks on success and on failure.
            renderer.getAvTransport().unlock();
        }
    }

    /**
     * @see #play(boolean)
     * @throws org.jupnp.model.action.ActionException  if AVTransport.stop action error occurred
     */
    @Override
    public synchronized void stop() throws ActionException {
        try {
            renderer.getAvTransport().lock();
            renderer.getAvTransport().stop();
            // The wait records Stopped through setTransportState, not onTransportStateChanged, so
            // a requested stop never runs the track-advance logic; the renderer's own Stopped
            // event then matches and is dropped.
            waitForTransportState(LinnPlayback.TransportState.Stopped, 15000);
        }
        finally {
            renderer.getAvTransport().unlock();
        }
    }

    /**
     * Optional; when null, URIs and metadata are stored unchanged.
     */
    UrlRewriter urlRewriter;

    /**
     * Returns null for "no rewrite", including when the rewriter throws an ActionException.
     */
    XmlPayload rewriteUrlMetadata(String url, String metadata) {
        if (urlRewriter != null) {
            try {
                return urlRewriter.rewriteUrlMetadata(renderer, url, metadata);
            } catch (ActionException e) {
                LOG.warning("rewriteUrlMetadata failed: " + e);
                return null;
            }
        }
        return null;
    }

    /**
     * Only stores the item; the renderer receives it on the next play.
     */
    @Override
    synchronized public void setUri(String uri, String metadata) {
            currentUri = uri;
            currentMetadata = metadata;

        XmlPayload payload = rewriteUrlMetadata(currentUri, currentMetadata);
        if (payload != null) {
            currentUri = payload.name;
            currentMetadata = payload.xml;
        }

        try {
            // The selected item is parsed from the metadata argument as passed in; if parsing
            // throws, DIDLItem.NullItem is selected.
            renderer.getPlaybackInfo().setSelectedItem(DIDLItem.fromDIDL(metadata));
        } catch (Exception ignored) {
            renderer.getPlaybackInfo().setSelectedItem(DIDLItem.NullItem);
        }
    }

    /**
     * Stores and rewrites the next item, then sends it to the renderer only when gapless is
     * enabled and supported and the URI differs from currentUri.
     */
    @Override
    synchronized public void setNextUri(String uri, String metadata) {
        nextUri = uri;
        nextMetadata = metadata;
        if (nextUri != null) {
            XmlPayload payload = rewriteUrlMetadata(nextUri, nextMetadata);
            if (payload != null) {
                nextUri = payload.name;
                nextMetadata = payload.xml;
            }
        }
        // For example, a next URI equal to the current one is kept locally but not sent as the
        // next play item.
        if (!gaplessEnabled || !renderer.supportsSetNextPlayItem() || (currentUri != null && currentUri.equals(nextUri))) {
            return;
        }

        DIDLItem item = null;
        // A null URI or metadata skips parsing, so the renderer receives a null item; a parsed
        // item outside the music class is not sent.
        if (nextUri != null && nextMetadata != null) {
            try {
                item = DIDLItem.fromDIDL(nextMetadata);
                if (item == null) {
                    throw new Exception("fromDIDL retuned null");
                }
            } catch (Exception e) {
                LOG.warning("failed to create DIDL item: " + e);
                return;
            }
            if (item.getUpnpClassId() != DIDLItem.ITEM_MUSIC) {
                return;
            }
        }

        try {
            renderer.setNextPlayItem(item, nextUri);
        } catch (ActionException actionFailure) {
            LOG.warning("setNextPlayItem failed: " + actionFailure);
        }
    }

    /**
     * @param time seek position
     */
    @Override
    public void seek(long time) throws ActionException  {
        // Delegated directly, without the AVTransport lock or the object monitor that play, pause
        // and stop use.
        renderer.seek(time);
    }

    private void logInfo(String msg) {
        // Prefixes each message with the renderer's friendly name so logs from several players can
        // be told apart.
        LOG.info(String.format("%s: %s", renderer.getFriendlyName(), msg));
    }

    private void logWarning(String msg) {
        LOG.warning(String.format("%s: %s", renderer.getFriendlyName(), msg));
    }

    public void setUseEventing(boolean useEventing) {
        renderer.setAvTransportEventing(useEventing);
    }

    public void setPollInterval(int pollInterval) {
        renderer.setPollInterval(pollInterval);
    }

    @Override
    public void onVolumeLimitChanged(int maxVolumePercent) {

    }

    @Override
    public void onBalanceChanged(int balance) {

    }

    @Override
    public void setUrlRewriter(UrlRewriter urlRewriter) {
        this.urlRewriter = urlRewriter;
    }
}
